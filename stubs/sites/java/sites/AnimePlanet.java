// Stand-in for www.anime-planet.com: the pages and list calls the app's Anime-Planet code reads
// (AJAX sign-in with its session cookie and the #siteUser header, the users' list pages, entry
// pages with their TOKEN, characters, reviews, recommendations, top, upcoming and search tables,
// the /api/list status, update, rate and delete calls), made from the shared Catalogue and the
// per-user list state kept here. Every /images/ path answers with a generated PNG.
package sites;

import static sites.Catalogue.slug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import sites.Catalogue.Anime;
import sites.Catalogue.Cast;
import sites.Catalogue.Entry;
import sites.Catalogue.Manga;
import sites.Sessions.Session;

/**
 * Serves an imitation of the Anime-Planet site from one shared static State. handle picks a page
 * by the first path segment; image paths are answered before any cookie is read, and every other
 * request looks up the Session named by the ap_session cookie so the page frame can show who is
 * signed in. The AJAX login opens a session with a fresh token but answers only "Success", and
 * only entry pages write that token into the TOKEN script, so a client learns it from an entry
 * page before using /api/list. Those calls refuse a request whose last path segment differs from
 * the session's token, and they change a user's list while holding the State lock, so the lookup
 * and the change that follows it happen as one step. The lists start from Catalogue.LISTS with
 * scores out of 10 halved to stars, and reset puts them back and drops all sessions.
 */
public final class AnimePlanet implements Site {
    static final String BASE = "https://www.anime-planet.com";
    static final String SESSION_COOKIE = "ap_session";

    private static final State STATE = new State();

    /** The live list and session state, for tests to read and reset. */
    public static State state() {
        return STATE;
    }

    /** The site's list status codes: watched/read 1, watching/reading 2, dropped 3, want to 4, stalled 5. */
    public static String statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case COMPLETED: return "1";
            case CURRENT: return "2";
            case DROPPED: return "3";
            case PLANNED: return "4";
            default: return "5";
        }
    }

    private static String statusName(String code, boolean anime) {
        switch (code) {
            case "1": return anime ? "Watched" : "Read";
            case "2": return anime ? "Watching" : "Reading";
            case "3": return "Dropped";
            case "4": return anime ? "Want to Watch" : "Want to Read";
            default: return "Stalled";
        }
    }

    // ---- state ----

    /** One row of a user's anime or manga list. */
    public static final class ListEntry {
        public final String kind;
        public final int id;
        /** The status code as the app sent it (see statusCode). */
        public String status;
        /** Episodes watched or chapters read. */
        public int progress;
        public int volumes;
        /** Stars, 0 to 5 in halves. */
        public double rating;

        ListEntry(String kind, int id) {
            this.kind = kind;
            this.id = id;
        }

        public Entry entry() {
            return Catalogue.entry(kind, id);
        }

        @Override
        public String toString() {
            return kind + " " + id + " status=" + status + " progress=" + progress + " volumes=" + volumes
                    + " rating=" + rating;
        }
    }

    public static final class State {
        private final UserLists<String, ListEntry> lists = new UserLists<>();
        private final Sessions sessions = new Sessions();

        State() {
            reset();
        }

        /** Back to the catalogue's starting lists, no sessions. */
        public synchronized void reset() {
            lists.clear();
            sessions.clear();
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                ListEntry e = new ListEntry(seed.entry.kind, seed.entry.id);
                e.status = statusCode(seed.status);
                e.progress = seed.progress;
                e.volumes = seed.volumes;
                e.rating = seed.score / 2.0;
                lists.put(seed.user, UserLists.key(e.kind, e.id), e);
            }
        }

        /** The user's row for that anime or manga ("anime"/"manga"), or null when not listed. */
        public synchronized ListEntry entry(String user, String kind, int id) {
            return lists.get(user, UserLists.key(kind, id));
        }

        /** The user's rows of one kind, by title. */
        public synchronized List<ListEntry> entries(String user, String kind) {
            return lists.byTitle(user, e -> e.kind.equals(kind), ListEntry::entry);
        }

        /** True while some session is signed in as the user. */
        public synchronized boolean signedIn(String user) {
            return sessions.signedIn(user);
        }

        synchronized ListEntry add(String user, String kind, int id) {
            return lists.put(user, UserLists.key(kind, id), new ListEntry(kind, id));
        }

        synchronized boolean remove(String user, String kind, int id) {
            return lists.remove(user, UserLists.key(kind, id));
        }

        synchronized Session session(String id) {
            return sessions.get(id);
        }

        synchronized Session newSession() {
            return sessions.open(16, 0);
        }
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "www.anime-planet.com".equals(host) || "anime-planet.com".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        List<String> p = x.segments();
        String first = p.isEmpty() ? "" : p.get(0);
        if ("images".equals(first)) {
            x.png();
            return;
        }
        Session s = STATE.session(x.cookie(SESSION_COOKIE));
        switch (first) {
            case "":
                home(x, s);
                return;
            case "ajaxDelegator.php":
                if ("login".equals(x.query("mode")) && x.isPost()) {
                    login(x);
                    return;
                }
                x.notFound();
                return;
            case "login.php":
                if ("true".equals(x.query("logout"))) {
                    if (s != null) {
                        s.user = null;
                        s.token = null;
                    }
                    x.redirect(BASE + "/");
                    return;
                }
                x.html(page(s, "Log in", "<div class=\"pure-g\"><h1>Log in</h1><form id=\"loginForm\" method=\"post\" "
                        + "action=\"" + BASE + "/ajaxDelegator.php?mode=login\"><input type=\"text\" name=\"usr\">"
                        + "<input type=\"password\" name=\"pwd\"></form></div>", false));
                return;
            case "anime":
            case "manga":
                entryRoutes(x, s, first, p);
                return;
            case "characters":
                Catalogue.Character c = p.size() == 2 ? characterBySlug(p.get(1)) : null;
                if (c != null) {
                    character(x, s, c);
                    return;
                }
                x.notFound();
                return;
            case "users":
                Catalogue.User u = p.size() >= 2 ? Catalogue.user(p.get(1)) : null;
                if (u != null && p.size() == 3 && ("anime".equals(p.get(2)) || "manga".equals(p.get(2)))) {
                    userList(x, s, u, p.get(2));
                    return;
                }
                if (u != null && p.size() == 2) {
                    profile(x, s, u);
                    return;
                }
                x.notFound();
                return;
            case "api":
                api(x, s, p);
                return;
            default:
                x.notFound();
        }
    }

    private static void entryRoutes(Exchange x, Session s, String kind, List<String> p) throws IOException {
        boolean anime = "anime".equals(kind);
        if (p.size() == 2 && "all".equals(p.get(1))) {
            search(x, s, kind);
            return;
        }
        if (p.size() == 2 && (anime ? "top-anime" : "top-manga").equals(p.get(1))) {
            top(x, s, kind);
            return;
        }
        if (anime && p.size() == 3 && "seasons".equals(p.get(1)) && "upcoming".equals(p.get(2))) {
            upcoming(x, s);
            return;
        }
        Entry e = p.size() >= 2 ? bySlug(kind, p.get(1)) : null;
        if (e != null && p.size() == 2) {
            entryPage(x, s, e);
            return;
        }
        if (e != null && p.size() == 3) {
            switch (p.get(2)) {
                case "characters":
                    characters(x, s, e);
                    return;
                case "recommendations":
                    recommendations(x, s, e);
                    return;
                case "reviews":
                    reviews(x, s, e);
                    return;
                default:
                    break;
            }
        }
        x.notFound();
    }

    // ---- names, links, images ----

    private static Entry bySlug(String kind, String slug) {
        for (Entry e : "anime".equals(kind) ? Catalogue.ANIME : Catalogue.MANGA) {
            if (slug(e.title).equals(slug)) {
                return e;
            }
        }
        return null;
    }

    /** The entry named by the list API's path: its numeric id (what the app sends) or its slug. */
    private static Entry byIdOrSlug(String kind, String idOrSlug) {
        Entry e = Catalogue.entry(kind, Exchange.toInt(idOrSlug, -1));
        return e != null ? e : bySlug(kind, idOrSlug);
    }

    private static Catalogue.Character characterBySlug(String slug) {
        for (Catalogue.Character c : Catalogue.CHARACTERS) {
            if (slug(c.name).equals(slug)) {
                return c;
            }
        }
        return null;
    }

    private static String url(Entry e) {
        return BASE + "/" + e.kind + "/" + slug(e.title);
    }

    /** The cover path that the app also builds itself from a search row's tooltip data. */
    private static String cover(Entry e) {
        return BASE + "/images/" + e.kind + "/covers/" + slug(e.title) + "-" + e.id + ".jpg";
    }

    private static String characterImage(Catalogue.Character c, boolean thumb) {
        return BASE + "/images/characters/" + (thumb ? "thumbs/" : "") + slug(c.name) + ".jpg";
    }

    private static String avatar(String user) {
        return BASE + "/images/users/avatars/" + slug(user) + ".jpg";
    }

    /** "Hanazawa, Rin" gives "Rin Hanazawa", the site's name order. */
    private static String personName(Catalogue.Person p) {
        int comma = p.name.indexOf(", ");
        return comma < 0 ? p.name : p.name.substring(comma + 2) + " " + p.name.substring(0, comma);
    }

    private static String stars(double score) {
        return String.format(Locale.US, "%.2f", score / 2);
    }

    private static String halfStars(double rating) {
        return rating == Math.rint(rating) ? String.valueOf((int) rating) : String.valueOf(rating);
    }

    private static String typeText(Entry e) {
        if (e instanceof Anime) {
            Anime a = (Anime) e;
            return a.type + " (" + (a.episodes > 0 ? a.episodes + (a.episodes == 1 ? " ep" : " eps") : "? eps") + ")";
        }
        Manga m = (Manga) e;
        return "Vol: " + (m.volumes > 0 ? m.volumes : "?") + "; Ch: " + (m.chapters > 0 ? m.chapters : "?");
    }

    private static String yearText(Entry e) {
        if (e instanceof Anime && ((Anime) e).season != null) {
            Anime a = (Anime) e;
            return Character.toUpperCase(a.season.charAt(0)) + a.season.substring(1) + " " + a.seasonYear;
        }
        if (e.start == null) {
            return "TBA";
        }
        if (e.end != null && e.end.getYear() == e.start.getYear()) {
            return String.valueOf(e.start.getYear());
        }
        return e.start.getYear() + " - " + (e.end == null ? "?" : String.valueOf(e.end.getYear()));
    }

    // ---- page frame ----

    private static String page(Session s, String title, String body, boolean withToken) {
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(Exchange.esc(title))
                .append(" | Anime-Planet</title></head><body>\n<header id=\"siteHeader\"><a href=\"").append(BASE)
                .append("/\" class=\"logo\">Anime-Planet</a><div id=\"siteUser\">");
        if (s != null && s.user != null) {
            // The app strips "/users/" from this href to get the name, so it stays relative.
            b.append("<div class=\"loggedIn\"><a href=\"/users/").append(s.user).append("\">")
                    .append(Exchange.esc(s.user)).append("</a></div>");
        } else {
            b.append("<div class=\"loggedOut\"><a href=\"").append(BASE).append("/login.php\">Log in</a></div>");
        }
        b.append("</div></header>\n<div id=\"siteContainer\">\n").append(body).append("\n</div>\n");
        if (withToken) {
            b.append("<script>\nvar TOKEN = '").append(s != null && s.user != null && s.token != null ? s.token : "")
                    .append("';\n</script>\n");
        }
        b.append("</body></html>\n");
        return b.toString();
    }

    private static void home(Exchange x, Session s) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"pure-g\"><h2>Popular anime</h2><ul class=\"cardDeck\">");
        for (Anime a : Catalogue.ANIME) {
            b.append("<li class=\"card\"><a href=\"").append(url(a)).append("\">").append(Exchange.esc(a.title))
                    .append("</a></li>");
        }
        b.append("</ul></div>");
        x.html(page(s, "Anime-Planet", b.toString(), false));
    }

    // ---- sign-in ----

    private static void login(Exchange x) throws IOException {
        Catalogue.User u = Catalogue.signIn(x.form("usr"), x.form("pwd"));
        if (u == null) {
            x.text(200, "Invalid username or password.");
            return;
        }
        Session s = STATE.newSession();
        s.user = u.name;
        s.token = Sessions.token(12);
        x.setCookie(SESSION_COOKIE, s.id);
        x.text(200, "Success");
    }

    // ---- the list form shown beside every entry ----

    private static String form(Session s, Entry e) {
        boolean anime = e.isAnime();
        ListEntry le = s != null && s.user != null ? STATE.entry(s.user, e.kind, e.id) : null;
        StringBuilder b = new StringBuilder();
        b.append("<form id=\"").append(e.kind).append("Form").append(e.id).append("\" class=\"myListBar\" data-id=\"")
                .append(e.id).append("\" data-mode=\"").append(e.kind).append("\">");
        if (le != null) {
            b.append("<span class=\"display status").append(le.status).append("\">")
                    .append(statusName(le.status, anime)).append("</span>");
        } else {
            b.append("<span class=\"display\">Add to list</span>");
        }
        if (anime) {
            int eps = ((Anime) e).episodes;
            b.append("<select class=\"episodes\" name=\"episodes\" data-eps=\"").append(eps).append("\">")
                    .append(options(eps, le == null ? -1 : le.progress)).append("</select>");
        } else {
            Manga m = (Manga) e;
            b.append("<select class=\"volumes\" name=\"volumes\">")
                    .append(options(m.volumes, le == null ? -1 : le.volumes)).append("</select>");
            b.append("<select class=\"chapters\" name=\"chapters\">")
                    .append(options(m.chapters, le == null ? -1 : le.progress)).append("</select>");
        }
        b.append("<div class=\"starrating\"><div id=\"starrating").append(e.id).append("\" name=\"")
                .append(le == null ? "0" : halfStars(le.rating)).append("\"></div></div></form>");
        return b.toString();
    }

    /** Options 0..total (or up to the user's count when the total is not known yet). */
    private static String options(int total, int selected) {
        StringBuilder b = new StringBuilder();
        int max = Math.max(total, selected);
        for (int n = 0; n <= max; n++) {
            b.append("<option value=\"").append(n).append("\"").append(n == selected && n > 0 ? " selected" : "")
                    .append(">").append(n).append("</option>");
        }
        return b.toString();
    }

    // ---- entry pages ----

    private static void entryPage(Exchange x, Session s, Entry e) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("<h1 itemprop=\"name\">").append(Exchange.esc(e.title)).append("</h1>\n");
        if (e.japanese != null) {
            b.append("<h2 class=\"aka\">Alt title: ").append(Exchange.esc(e.japanese)).append("</h2>\n");
        }
        b.append("<section class=\"pure-g entryBar\">");
        b.append("<div class=\"pure-1 md-1-5\"><span class=\"type\">").append(Exchange.esc(typeText(e)))
                .append("</span></div>");
        List<String> makers = e instanceof Anime ? ((Anime) e).studios : ((Manga) e).authors;
        for (String maker : makers) {
            b.append("<div class=\"pure-1 md-1-5\"><a href=\"").append(BASE).append(e.isAnime() ? "/anime/studios/" : "/people/")
                    .append(slug(maker)).append("\">").append(Exchange.esc(maker)).append("</a></div>");
        }
        b.append("<div class=\"pure-1 md-1-5\"><span class=\"iconYear\"></span> <a href=\"").append(BASE).append("/")
                .append(e.kind).append("/all?year=").append(e.start == null ? "" : e.start.getYear()).append("\">")
                .append(Exchange.esc(yearText(e))).append("</a></div>");
        b.append("<div class=\"pure-1 md-1-5\"><div class=\"avgRating\">");
        if (e.score > 0) {
            b.append("<meta itemprop=\"ratingValue\" content=\"").append(stars(e.score)).append("\">")
                    .append("<meta itemprop=\"bestRating\" content=\"5\">");
        }
        b.append("<span>").append(e.score > 0 ? stars(e.score) + " out of 5" : "No rating").append("</span></div></div>");
        b.append("</section>\n");
        b.append("<section class=\"pure-g entrySynopsis\"><div class=\"pure-1 md-3-5\">")
                .append("<img class=\"screenshots\" src=\"").append(cover(e)).append("\" alt=\"")
                .append(Exchange.esc(e.title)).append("\">")
                .append("<div itemprop=\"description\"><p>").append(Exchange.esc(e.synopsis)).append("</p></div>")
                .append("<div class=\"tags\"><h4>Tags</h4><ul>");
        for (String g : e.genres) {
            b.append("<li itemprop=\"genre\"><a href=\"").append(BASE).append("/").append(e.kind).append("/tags/")
                    .append(slug(g)).append("\">").append(Exchange.esc(g)).append("</a></li>");
        }
        b.append("</ul></div></div><div class=\"pure-1 md-2-5\">").append(form(s, e)).append("</div></section>\n");
        b.append("<nav class=\"entryNav\"><ul><li><a href=\"").append(url(e)).append("/characters\">Characters</a></li>")
                .append("<li><a href=\"").append(url(e)).append("/reviews\">Reviews</a></li>")
                .append("<li><a href=\"").append(url(e)).append("/recommendations\">Recommendations</a></li></ul></nav>");
        x.html(page(s, e.title, b.toString(), true));
    }

    private static void characters(Exchange x, Session s, Entry e) throws IOException {
        List<Cast> main = new ArrayList<>();
        List<Cast> others = new ArrayList<>();
        for (Cast c : e.cast) {
            ("Main".equals(c.role) ? main : others).add(c);
        }
        StringBuilder b = new StringBuilder();
        b.append("<h1 itemprop=\"name\">").append(Exchange.esc(e.title)).append(" Characters</h1>\n<div class=\"pure-g\">");
        b.append("<h3 class=\"sub\">Main Characters</h3><p class=\"count\">").append(main.size()).append("</p>")
                .append(characterTable(e, main));
        if (!others.isEmpty()) {
            b.append("<h3 class=\"sub\">Secondary Characters</h3><p class=\"count\">").append(others.size())
                    .append("</p>").append(characterTable(e, others));
        }
        b.append("</div>");
        x.html(page(s, e.title + " Characters", b.toString(), false));
    }

    private static String characterTable(Entry e, List<Cast> cast) {
        StringBuilder b = new StringBuilder("<table class=\"pure-table striped\"><tbody>");
        for (Cast c : cast) {
            b.append("<tr><td class=\"tableAvatar\"><a href=\"/characters/").append(slug(c.character.name))
                    .append("\"><img src=\"").append(characterImage(c.character, true)).append("\" alt=\"\"></a></td>")
                    .append("<td class=\"tableCharInfo\"><a class=\"name\" href=\"/characters/")
                    .append(slug(c.character.name)).append("\">").append(Exchange.esc(c.character.name))
                    .append("</a></td>");
            if (e.isAnime()) {
                b.append("<td class=\"tableActors\">").append(voices(c.character)).append("</td>");
            }
            b.append("</tr>");
        }
        return b.append("</tbody></table>").toString();
    }

    private static String voices(Catalogue.Character c) {
        StringBuilder b = new StringBuilder();
        for (Catalogue.Person p : c.voices) {
            String flag = "Japanese".equals(p.language) ? "flagJP" : "English".equals(p.language) ? "flagUS" : "flagOther";
            b.append("<div class=\"").append(flag).append("\"><a href=\"").append(BASE).append("/people/")
                    .append(slug(personName(p))).append("\">").append(Exchange.esc(personName(p))).append("</a></div>");
        }
        return b.toString();
    }

    private static void character(Exchange x, Session s, Catalogue.Character c) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("<h1 itemprop=\"name\">").append(Exchange.esc(c.name)).append("</h1>\n");
        if (c.nativeName != null) {
            b.append("<h2 class=\"aka\">Aka: ").append(Exchange.esc(c.nativeName)).append("</h2>\n");
        }
        b.append("<section class=\"pure-g entryBar\">");
        for (Cast cast : c.appearances()) {
            b.append("<div class=\"pure-1 md-1-4\"><a href=\"").append(url(cast.entry)).append("\">")
                    .append(Exchange.esc(cast.entry.title)).append("</a></div>");
        }
        b.append("</section>\n<div class=\"pure-g entrySynopsis\"><div class=\"pure-1 md-1-3 mainEntry\">")
                .append("<img class=\"screenshots\" src=\"").append(characterImage(c, false)).append("\" alt=\"\"></div>")
                .append("<div class=\"pure-1 md-2-3\"><div itemprop=\"description\">");
        for (String para : c.description.split("\n")) {
            b.append("<p>").append(Exchange.esc(para)).append("</p>");
        }
        b.append("</div></div></div>\n");
        for (String kind : new String[] {"anime", "manga"}) {
            StringBuilder rows = new StringBuilder();
            for (Cast cast : c.appearances()) {
                if (cast.entry.kind.equals(kind)) {
                    rows.append("<tr><td class=\"tableTitle\"><a href=\"").append(url(cast.entry)).append("\">")
                            .append(Exchange.esc(cast.entry.title)).append("</a></td><td class=\"tableRole\">")
                            .append(Exchange.esc(cast.role)).append("</td>");
                    if ("anime".equals(kind)) {
                        rows.append("<td class=\"tableActors\">").append(voices(c)).append("</td>");
                    }
                    rows.append("</tr>");
                }
            }
            if (rows.length() > 0) {
                b.append("<h3>").append("anime".equals(kind) ? "Anime" : "Manga").append(" Roles</h3>")
                        .append("<table class=\"pure-table\"><tbody>").append(rows).append("</tbody></table>\n");
            }
        }
        x.html(page(s, c.name, b.toString(), false));
    }

    private static void recommendations(Exchange x, Session s, Entry e) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("<h1 itemprop=\"name\">").append(Exchange.esc(e.title)).append(" Recommendations</h1>\n<div id=\"recsArea\">");
        for (Catalogue.Recommendation r : e.recommendations()) {
            if (!r.to.kind.equals(e.kind)) {
                continue;
            }
            b.append("<h3 class=\"flipMain\"><a href=\"").append(url(r.to)).append("\">").append(Exchange.esc(r.to.title))
                    .append("</a></h3><div class=\"recWrapper\"><a href=\"").append(url(r.to)).append("\"><img data-src=\"")
                    .append(cover(r.to)).append("\" src=\"").append(BASE).append("/images/blank.gif\" alt=\"\"></a>")
                    .append("<ul class=\"entryBar\"><li class=\"type\">").append(Exchange.esc(typeText(r.to)))
                    .append("</li><li class=\"iconYear\">").append(Exchange.esc(yearText(r.to))).append("</li></ul>")
                    .append(form(s, r.to))
                    .append("<div class=\"cta\"><p><strong>").append(r.users).append(r.users == 1 ? " vote" : " votes")
                    .append("</strong> by <a href=\"").append(BASE).append("/users/").append(r.user).append("\">")
                    .append(Exchange.esc(r.user)).append("</a></p></div><p class=\"recText\">")
                    .append(Exchange.esc(r.text)).append("</p></div>\n");
        }
        b.append("</div>");
        x.html(page(s, e.title + " Recommendations", b.toString(), false));
    }

    private static void reviews(Exchange x, Session s, Entry e) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("<h1 itemprop=\"name\">").append(Exchange.esc(e.title)).append(" Reviews</h1>\n<div class=\"reviews\">");
        for (Catalogue.Review r : e.reviews) {
            b.append("<section id=\"review").append(r.id).append("\" class=\"pure-g\" itemprop=\"review\">")
                    .append("<div class=\"avatarHeader\"><a class=\"avatar\" href=\"").append(BASE).append("/users/")
                    .append(r.user).append("\"><img src=\"").append(avatar(r.user)).append("\" alt=\"\"></a>")
                    .append("<span itemprop=\"author\"><a itemprop=\"name\" href=\"").append(BASE).append("/users/")
                    .append(r.user).append("\">").append(Exchange.esc(r.user)).append("</a></span>")
                    .append("<span class=\"date\">").append(r.date).append("</span></div>")
                    .append("<div class=\"scores\"><div itemprop=\"ratingValue\">").append(r.rating).append("/10</div></div>")
                    .append("<div itemprop=\"reviewBody\">");
            for (String para : r.paragraphs) {
                b.append("<p>").append(Exchange.esc(para)).append("</p>");
            }
            b.append("</div></section>\n<div class=\"reviewFooter\"><a class=\"rated\" href=\"").append(url(e))
                    .append("/reviews#review").append(r.id).append("\">Helpful (").append(r.helpful).append(")</a></div>\n");
        }
        b.append("</div>");
        x.html(page(s, e.title + " Reviews", b.toString(), false));
    }

    // ---- tables: top, upcoming, search ----

    private static String tooltip(Entry e) {
        StringBuilder t = new StringBuilder();
        t.append("<h5 class=\"theme-font\">").append(Exchange.esc(e.title)).append("</h5><img src=\"").append(cover(e))
                .append("\" alt=\"\"><ul class=\"entryBar\"><li class=\"type\">").append(Exchange.esc(typeText(e)))
                .append("</li></ul>");
        if (e.score > 0) {
            t.append("<div class=\"ttRating\">").append(String.format(Locale.US, "%.1f", e.score / 2)).append("</div>");
        }
        t.append("<p>").append(Exchange.esc(e.synopsis)).append("</p>");
        return t.toString();
    }

    private static String table(Session s, List<? extends Entry> entries, boolean anime) {
        StringBuilder b = new StringBuilder("<table class=\"pure-table striped\"><thead><tr><th>Title</th>");
        b.append(anime ? "<th>Type</th><th>Year</th><th>Eps</th>" : "<th>Year</th><th>Vols/Chs</th>").append("</tr></thead><tbody>");
        for (Entry e : entries) {
            b.append("<tr><td class=\"tableTitle\"><a href=\"").append(url(e)).append("\" class=\"tooltip\" data-tooltip=\"")
                    .append(e.kind).append("\" data-tooltip-id=\"").append(e.id).append("\" title=\"")
                    .append(Exchange.esc(tooltip(e))).append("\">").append(Exchange.esc(e.title)).append("</a></td>");
            if (anime) {
                b.append("<td class=\"tableType\">").append(Exchange.esc(e.type)).append("</td>");
            }
            b.append("<td class=\"tableYear\">").append(e.start == null ? "TBA" : e.start.getYear()).append("</td>")
                    .append("<td class=\"").append(anime ? "epsRating" : "volsChRating").append("\">").append(form(s, e))
                    .append("</td></tr>\n");
        }
        return b.append("</tbody></table>").toString();
    }

    private static void top(Exchange x, Session s, String kind) throws IOException {
        List<Entry> list = new ArrayList<>();
        for (Entry e : "anime".equals(kind) ? Catalogue.ANIME : Catalogue.MANGA) {
            if (e.score > 0) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparingInt(Entry::rank));
        String title = "anime".equals(kind) ? "Top Anime" : "Top Manga";
        x.html(page(s, title, "<h1>" + title + "</h1>\n" + table(s, list, "anime".equals(kind)), false));
    }

    private static void upcoming(Exchange x, Session s) throws IOException {
        List<Entry> list = new ArrayList<>();
        for (Anime a : Catalogue.ANIME) {
            if (a.airing == Catalogue.Airing.UPCOMING) {
                list.add(a);
            }
        }
        x.html(page(s, "Upcoming Anime", "<h1>Upcoming Anime</h1>\n" + table(s, list, true), false));
    }

    private static void search(Exchange x, Session s, String kind) throws IOException {
        String q = x.query("name");
        List<Entry> list = new ArrayList<>();
        for (Entry e : "anime".equals(kind) ? Catalogue.ANIME : Catalogue.MANGA) {
            if (e.matches(q)) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparing(e -> e.title.toLowerCase(Locale.ROOT)));
        String heading = list.isEmpty() ? "No results" : list.size() + " results";
        x.html(page(s, "Browse " + kind, "<h1>" + heading + " for &quot;" + Exchange.esc(q) + "&quot;</h1>\n"
                + table(s, list, "anime".equals(kind)), false));
    }

    // ---- users ----

    private static void profile(Exchange x, Session s, Catalogue.User u) throws IOException {
        x.html(page(s, u.name, "<h1>" + Exchange.esc(u.name) + "</h1><div class=\"pure-g\"><img src=\"" + avatar(u.name)
                + "\" alt=\"\"><a href=\"" + BASE + "/users/" + u.name + "/anime\">Anime list</a> <a href=\"" + BASE
                + "/users/" + u.name + "/manga\">Manga list</a></div>", false));
    }

    private static void userList(Exchange x, Session s, Catalogue.User u, String kind) throws IOException {
        boolean anime = "anime".equals(kind);
        List<ListEntry> rows = STATE.entries(u.name, kind);
        int perPage = Math.max(1, Exchange.toInt(x.query("per_page"), 35));
        int pageNo = Math.max(1, Exchange.toInt(x.query("page"), 1));
        int from = Math.min(rows.size(), (pageNo - 1) * perPage);
        int to = Math.min(rows.size(), from + perPage);
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(Exchange.esc(u.name)).append("'s ").append(anime ? "Anime" : "Manga").append(" List</h1>\n");
        b.append("<table class=\"pure-table striped personalList\"><thead><tr><th>Title</th>")
                .append(anime ? "<th>Type</th><th>Year</th><th>Status / Eps / Rating</th>"
                        : "<th>Year</th><th>Status / Vols / Chs / Rating</th>").append("</tr></thead><tbody>");
        // The form shows the list owner's state, whoever looks at the page.
        Session owner = new Session("", null);
        owner.user = u.name;
        for (ListEntry le : rows.subList(from, to)) {
            Entry e = le.entry();
            b.append("<tr><td class=\"tableTitle\"><a href=\"").append(url(e)).append("\" class=\"tooltip\" title=\"")
                    .append(Exchange.esc(tooltip(e))).append("\">").append(Exchange.esc(e.title)).append("</a></td>");
            if (anime) {
                b.append("<td class=\"tableType\">").append(Exchange.esc(e.type)).append("</td>");
            }
            b.append("<td class=\"tableYear\">").append(e.start == null ? "TBA" : e.start.getYear()).append("</td>")
                    .append("<td class=\"").append(anime ? "epsRating" : "volsChRating").append("\">")
                    .append(form(owner, e)).append("</td></tr>\n");
        }
        b.append("</tbody></table>\n<div class=\"pagination\"><ul class=\"nav\">");
        if (to < rows.size()) {
            String next = BASE + "/users/" + u.name + "/" + kind + "?per_page=" + perPage + "&page=" + (pageNo + 1)
                    + (x.query("sort") != null ? "&sort=" + Exchange.urlEncode(x.query("sort")) : "")
                    + (x.query("mylist_view") != null ? "&mylist_view=" + Exchange.urlEncode(x.query("mylist_view")) : "");
            b.append("<li class=\"next\"><a href=\"").append(Exchange.esc(next)).append("\">Next</a></li>");
        }
        b.append("</ul></div>");
        x.html(page(s, u.name + "'s " + kind + " list", b.toString(), false));
    }

    // ---- the list API ----

    /**
     * /api/list/status/{kind}/{id}/{code}/{token} (code 0 removes), /api/list/update/anime/{id}/{eps}/{token},
     * /api/list/update/manga/{id}/{chapters}/{volumes}/{token} (a 0 count leaves that count as it is, the app sends 0
     * for the count it does not change), /api/list/rate/{kind}/{id}/{stars}/{token}.
     */
    private static void api(Exchange x, Session s, List<String> p) throws IOException {
        if (p.size() < 6 || !"list".equals(p.get(1))) {
            x.notFound();
            return;
        }
        String op = p.get(2);
        String kind = p.get(3);
        if (!"anime".equals(kind) && !"manga".equals(kind)) {
            x.notFound();
            return;
        }
        int values = "update".equals(op) && "manga".equals(kind) ? 2 : 1;
        if (!("status".equals(op) || "update".equals(op) || "rate".equals(op)) || p.size() != 5 + values + 1) {
            fail(x, "Unknown list call.");
            return;
        }
        if (s == null || s.user == null) {
            fail(x, "You must be logged in.");
            return;
        }
        if (!p.get(p.size() - 1).equals(s.token)) {
            fail(x, "Invalid token.");
            return;
        }
        Entry e = byIdOrSlug(kind, p.get(4));
        if (e == null) {
            fail(x, "No such " + kind + ".");
            return;
        }
        String value = p.get(5);
        synchronized (STATE) {
            ListEntry le = STATE.entry(s.user, kind, e.id);
            switch (op) {
                case "status":
                    if ("0".equals(value)) {
                        if (!STATE.remove(s.user, kind, e.id)) {
                            fail(x, "This " + kind + " is not on your list.");
                            return;
                        }
                        x.json(Json.obj("success", true, "id", e.id, "status", 0));
                        return;
                    }
                    if (!value.matches("[1-5]")) {
                        fail(x, "Invalid status.");
                        return;
                    }
                    if (le == null) {
                        le = STATE.add(s.user, kind, e.id);
                    }
                    le.status = value;
                    if ("1".equals(value)) {
                        // Marking an entry watched or read fills its progress when the total is known.
                        if (e instanceof Anime && ((Anime) e).episodes > 0) {
                            le.progress = ((Anime) e).episodes;
                        } else if (e instanceof Manga && ((Manga) e).chapters > 0) {
                            le.progress = ((Manga) e).chapters;
                            le.volumes = ((Manga) e).volumes;
                        }
                    }
                    break;
                case "update":
                    int progress = Exchange.toInt(value, -1);
                    int volumes = values == 2 ? Exchange.toInt(p.get(6), -1) : 0;
                    int total = e instanceof Anime ? ((Anime) e).episodes : ((Manga) e).chapters;
                    if (progress < 0 || volumes < 0 || (total > 0 && progress > total)
                            || (e instanceof Manga && ((Manga) e).volumes > 0 && volumes > ((Manga) e).volumes)) {
                        fail(x, "Invalid progress.");
                        return;
                    }
                    if (le == null) {
                        le = STATE.add(s.user, kind, e.id);
                        le.status = "2";
                    }
                    if (values == 1 || progress > 0) {
                        le.progress = progress;
                    }
                    if (values == 2 && volumes > 0) {
                        le.volumes = volumes;
                    }
                    break;
                default:
                    double rating;
                    try {
                        rating = Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        rating = -1;
                    }
                    if (rating < 0 || rating > 5 || rating * 2 != Math.rint(rating * 2)) {
                        fail(x, "Invalid rating.");
                        return;
                    }
                    if (le == null) {
                        fail(x, "This " + kind + " is not on your list.");
                        return;
                    }
                    le.rating = rating;
            }
            x.json(Json.obj("success", true, "id", e.id, "status", Exchange.toInt(le.status, 0), "progress", le.progress,
                    "volumes", le.volumes, "rating", le.rating));
        }
    }

    private static void fail(Exchange x, String message) throws IOException {
        x.json(Json.obj("success", false, "message", message));
    }
}
