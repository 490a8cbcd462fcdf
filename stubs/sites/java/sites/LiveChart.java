// Stand-in for www.livechart.me and its image host u.livechart.me: the pages and calls the app's
// LiveChart code reads (the sign-in form with its hidden fields and the redirect to /users/edit,
// the user bar and csrf-token meta, sign-out, anime pages, the season chart, search, the users'
// library pages and the POST /library changes with their JSON reply), made from the shared
// Catalogue and the per-user library state kept here. The image host answers every path with a
// generated PNG.
package sites;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sites.Catalogue.Anime;
import sites.Sessions.Session;

public final class LiveChart implements Site {
    static final String BASE = "https://www.livechart.me";
    static final String IMAGES = "https://u.livechart.me";
    static final String SESSION_COOKIE = "_livechart_session";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);
    /** Library statuses in the order the library filters name them. */
    private static final String[] STATUSES = {"watching", "considering", "skipping", "completed"};

    /**
     * All libraries and sessions live in this one static object in memory, starting from the
     * catalogue's seed lists, so changes last only while the process runs and reset() drops them,
     * unlike the real site's stored accounts.
     */
    private static final State STATE = new State();

    /** The live library and session state, for tests to read and reset. */
    public static State state() {
        return STATE;
    }

    /** The site's library statuses that the app reads: watching, completed, considering and skipping (on hold, dropped). */
    public static String statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case CURRENT: return "watching";
            case COMPLETED: return "completed";
            case ON_HOLD:
            case DROPPED: return "skipping";
            default: return "considering";
        }
    }

    // ---- state ----

    /** One anime of a user's library. */
    public static final class LibraryEntry {
        public final int id;
        /** The status code as the app sent it (see statusCode). */
        public String status;
        public int episodesWatched;
        /** 1 to 10, or null when not rated. */
        public Integer rating;

        LibraryEntry(int id) {
            this.id = id;
        }

        public Anime anime() {
            return Catalogue.anime(id);
        }

        @Override
        public String toString() {
            return "anime " + id + " status=" + status + " episodes=" + episodesWatched + " rating=" + rating;
        }
    }

    public static final class State {
        private final UserLists<Integer, LibraryEntry> libraries = new UserLists<>();
        private final Sessions sessions = new Sessions();

        State() {
            reset();
        }

        /** Back to the catalogue's starting lists (anime only), no sessions. */
        public synchronized void reset() {
            libraries.clear();
            sessions.clear();
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                if (seed.entry.isAnime()) {
                    LibraryEntry e = new LibraryEntry(seed.entry.id);
                    e.status = statusCode(seed.status);
                    e.episodesWatched = seed.progress;
                    e.rating = seed.score > 0 ? seed.score : null;
                    libraries.put(seed.user, e.id, e);
                }
            }
        }

        /** The user's library row for that anime, or null when not in the library. */
        public synchronized LibraryEntry entry(String user, int animeId) {
            return libraries.get(user, animeId);
        }

        /** The user's library, by title. */
        public synchronized List<LibraryEntry> entries(String user) {
            return libraries.byTitle(user, e -> true, LibraryEntry::anime);
        }

        /** True while some session is signed in as the user. */
        public synchronized boolean signedIn(String user) {
            return sessions.signedIn(user);
        }

        synchronized LibraryEntry add(String user, int animeId) {
            return libraries.put(user, animeId, new LibraryEntry(animeId));
        }

        synchronized boolean remove(String user, int animeId) {
            return libraries.remove(user, animeId);
        }

        /** The session of the request's cookie, or a new anonymous one with its cookie set. */
        synchronized Session session(Exchange x) {
            return sessions.ofRequest(x, SESSION_COOKIE, 24);
        }
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "www.livechart.me".equals(host) || "livechart.me".equals(host) || "u.livechart.me".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        // Every path on the image host, including poster URLs ending in large.jpg, gets the
        // generated PNG rather than a stored picture.
        if ("u.livechart.me".equals(x.host())) {
            x.png();
            return;
        }
        List<String> p = x.segments();
        String first = p.isEmpty() ? "" : p.get(0);
        Session s = STATE.session(x);
        switch (first) {
            case "":
                home(x, s);
                return;
            case "users":
                users(x, s, p);
                return;
            case "anime":
                Anime a = p.size() == 2 ? Catalogue.anime(Exchange.toInt(p.get(1), -1)) : null;
                if (a != null) {
                    animePage(x, s, a);
                    return;
                }
                x.notFound();
                return;
            case "search":
                search(x, s);
                return;
            case "library":
                if (p.size() == 1 && x.isPost()) {
                    libraryChange(x, s);
                    return;
                }
                x.notFound();
                return;
            default:
                if (p.size() <= 2 && chart(x, s, first)) {
                    return;
                }
                x.notFound();
        }
    }

    private static void users(Exchange x, Session s, List<String> p) throws IOException {
        String second = p.size() >= 2 ? p.get(1) : "";
        if (p.size() == 2 && "login".equals(second)) {
            login(x, s);
            return;
        }
        if (p.size() == 2 && "logout".equals(second) && x.isPost()) {
            if ("delete".equals(x.form("_method")) && s.csrf.equals(x.form("authenticity_token"))) {
                s.user = null;
            }
            x.redirect(BASE + "/");
            return;
        }
        if (p.size() == 2 && "edit".equals(second)) {
            account(x, s);
            return;
        }
        Catalogue.User u = Catalogue.user(second);
        if (u != null && p.size() == 3 && "library".equals(p.get(2))) {
            library(x, s, u);
            return;
        }
        x.notFound();
    }

    // ---- page frame ----

    private static String page(Session s, String title, String body) {
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(Exchange.esc(title))
                .append(" | LiveChart.me</title>\n<meta name=\"csrf-param\" content=\"authenticity_token\">\n")
                .append("<meta name=\"csrf-token\" content=\"").append(s.csrf).append("\">\n</head><body>\n")
                .append("<nav class=\"top-bar\"><a class=\"site-title\" href=\"").append(BASE).append("/\">LiveChart.me</a>")
                .append("<div class=\"user-bar\">");
        if (s.user != null) {
            b.append("<a href=\"").append(BASE).append("/users/").append(s.user).append("/library\">My Library</a> ")
                    .append("<a href=\"").append(BASE).append("/users/edit\">").append(Exchange.esc(s.user)).append("</a>");
        } else {
            // The Sign up link has no page here: /users/signup reaches the catalogue user lookup
            // in users() and, unless a user has that name, ends in notFound, while the real site
            // lets visitors sign up.
            b.append("<a href=\"").append(BASE).append("/users/login\">Sign in</a> <a href=\"").append(BASE)
                    .append("/users/signup\">Sign up</a>");
        }
        b.append("</div></nav>\n").append(body).append("\n</body></html>\n");
        return b.toString();
    }

    private static String animeUrl(Anime a) {
        return BASE + "/anime/" + a.id;
    }

    private static String poster(Anime a) {
        return IMAGES + "/anime/" + a.id + "/poster_image/" + Integer.toHexString(a.title.hashCode()) + "/large.jpg";
    }

    private static String seasonName(Anime a) {
        return Character.toUpperCase(a.season.charAt(0)) + a.season.substring(1) + " " + a.seasonYear;
    }

    private static String episodesText(Anime a) {
        return (a.episodes > 0 ? String.valueOf(a.episodes) : "?") + (a.episodes == 1 ? " ep" : " eps");
    }

    private static String rating(Anime a) {
        return String.format(Locale.US, "%.2f", a.score);
    }

    // ---- home, sign-in ----

    private static void home(Exchange x, Session s) throws IOException {
        StringBuilder b = new StringBuilder("<main class=\"home\"><h2>Airing now</h2><ul>");
        for (Anime a : Catalogue.ANIME) {
            if (a.airing == Catalogue.Airing.CURRENT) {
                b.append("<li><a href=\"").append(animeUrl(a)).append("\">").append(Exchange.esc(a.title)).append("</a></li>");
            }
        }
        b.append("</ul></main>");
        x.html(page(s, "Anime Charts", b.toString()));
    }

    private static void login(Exchange x, Session s) throws IOException {
        String error = null;
        if (x.isPost()) {
            Catalogue.User u = Catalogue.signIn(x.form("user[email]"), x.form("user[password]"));
            if (!s.csrf.equals(x.form("authenticity_token"))) {
                error = "Your session expired, please sign in again.";
            } else if (u == null) {
                error = "Invalid email or password.";
            } else {
                s.user = u.name;
                x.redirect(BASE + "/users/edit");
                return;
            }
        }
        StringBuilder b = new StringBuilder("<main class=\"sign-in\"><h1>Sign in</h1>");
        if (error != null) {
            b.append("<div class=\"callout alert\">").append(Exchange.esc(error)).append("</div>");
        }
        b.append("<form class=\"new_user\" id=\"new_user\" action=\"").append(BASE)
                .append("/users/login\" accept-charset=\"UTF-8\" method=\"post\">")
                .append("<input name=\"utf8\" type=\"hidden\" value=\"&#x2713;\">")
                .append("<input type=\"hidden\" name=\"authenticity_token\" value=\"").append(s.csrf).append("\">")
                .append("<input type=\"email\" name=\"user[email]\" id=\"user_email\">")
                .append("<input type=\"password\" name=\"user[password]\" id=\"user_password\">")
                .append("<input name=\"user[remember_me]\" type=\"hidden\" value=\"0\">")
                .append("<input type=\"checkbox\" value=\"1\" name=\"user[remember_me]\" id=\"user_remember_me\">")
                .append("<input type=\"submit\" name=\"commit\" value=\"Sign in\">")
                .append("</form></main>");
        x.html(page(s, "Sign in", b.toString()));
    }

    private static void account(Exchange x, Session s) throws IOException {
        if (s.user == null) {
            x.redirect(BASE + "/users/login");
            return;
        }
        Catalogue.User u = Catalogue.user(s.user);
        x.html(page(s, "Account settings", "<main class=\"account\"><h1>Account settings</h1><dl><dt>Username</dt><dd>"
                + Exchange.esc(u.name) + "</dd><dt>Email</dt><dd>" + Exchange.esc(u.email) + "</dd></dl></main>"));
    }

    // ---- anime page ----

    private static void animePage(Exchange x, Session s, Anime a) throws IOException {
        StringBuilder b = new StringBuilder("<div id=\"content\"><div class=\"row\"><div class=\"column small-12\">");
        b.append("<div class=\"anime-poster\"><img data-src=\"").append(poster(a)).append("\" alt=\"\"></div>");
        b.append("<h4>").append(Exchange.esc(a.title)).append("</h4>");
        b.append("<div class=\"callout\"><div class=\"info-bar\">")
                .append("<div><div class=\"info-bar-cell-label\">Format</div><div class=\"info-bar-cell-value\">")
                .append(Exchange.esc(a.type)).append("</div></div>")
                .append("<div><div class=\"info-bar-cell-label\">Source</div><div class=\"info-bar-cell-value\">")
                .append(Exchange.esc(a.source)).append("</div></div>")
                .append("<div><div class=\"info-bar-cell-label\">Episodes</div><div class=\"info-bar-cell-value\">")
                .append(episodesText(a)).append("</div></div>")
                .append("<div><div class=\"info-bar-cell-label\">Run time</div><div class=\"info-bar-cell-value\">")
                .append(a.minutes()).append("m</div></div>")
                .append("</div></div>");
        if (a.score > 0) {
            b.append("<div class=\"rating-box\"><span class=\"rating-box--rating\">").append(rating(a))
                    .append("</span><span class=\"rating-box--out-of\">/10</span></div>");
        }
        if (a.japanese != null) {
            b.append("<div class=\"section-heading\">Original title</div><div>").append(Exchange.esc(a.japanese)).append("</div>");
        }
        b.append("<div class=\"section-heading\">Premiere</div><div><small>")
                .append(a.start == null ? "TBA" : DAY.format(a.start)).append("</small></div>");
        b.append("<div class=\"section-heading\">Studios</div><div>");
        for (String studio : a.studios) {
            // Studio links, like the tag links below, lead nowhere in this stub, where the real
            // site has studio and tag pages: /studios/… and /tags/… fall to chart() in handle(),
            // which finds no dash in the first segment and returns false, so they get notFound.
            b.append("<a href=\"").append(BASE).append("/studios/").append(Catalogue.COMPANIES.get(studio)).append("\">")
                    .append(Exchange.esc(studio)).append("</a> ");
        }
        b.append("</div><div class=\"section-heading\">Tags</div><div>");
        for (String g : a.genres) {
            b.append("<li><a href=\"").append(BASE).append("/tags/").append(Catalogue.GENRES.get(g)).append("\">")
                    .append(Exchange.esc(g)).append("</a></li>");
        }
        b.append("</div><div class=\"section-heading\">Synopsis</div><div class=\"expandable-text\">")
                .append("<div class=\"expandable-text-body\"><p>").append(Exchange.esc(a.synopsis)).append("</p></div></div>");
        if (a.trailer != null) {
            b.append("<div class=\"promotional-video\"><a href=\"https://www.youtube.com/watch?v=").append(a.trailer)
                    .append("\">PV</a></div>");
        }
        if (s.user != null) {
            LibraryEntry le = STATE.entry(s.user, a.id);
            b.append("<div class=\"library-controls\" data-anime-id=\"").append(a.id).append("\" data-library-status=\"")
                    .append(le == null ? "" : le.status).append("\" data-episodes-watched=\"")
                    .append(le == null ? 0 : le.episodesWatched).append("\"></div>");
        }
        b.append("</div></div></div>");
        x.html(page(s, a.title, b.toString()));
    }

    // ---- season chart, search ----

    /** "/fall-2026/all" (or "/2026-fall/…"): the anime of that season; false when the path is no season. */
    private static boolean chart(Exchange x, Session s, String segment) throws IOException {
        int dash = segment.indexOf('-');
        if (dash <= 0) {
            return false;
        }
        String a = segment.substring(0, dash);
        String b = segment.substring(dash + 1);
        String season = a.matches("\\d{4}") ? b : a;
        int year = Exchange.toInt(a.matches("\\d{4}") ? a : b, -1);
        if (year < 0 || !season.matches("winter|spring|summer|fall")) {
            return false;
        }
        StringBuilder h = new StringBuilder("<main class=\"chart\" data-chart-season=\"").append(season).append("-")
                .append(year).append("\">");
        for (Anime an : Catalogue.ANIME) {
            if (!season.equals(an.season) || an.seasonYear != year) {
                continue;
            }
            h.append("<article class=\"anime\" data-anime-id=\"").append(an.id).append("\"><div class=\"anime-card\">")
                    .append("<h3 class=\"main-title\"><a href=\"").append(animeUrl(an)).append("\">")
                    .append(Exchange.esc(an.title)).append("</a></h3>")
                    .append("<div class=\"poster-container\"><img data-src=\"").append(poster(an)).append("\" alt=\"\">")
                    .append("<div class=\"anime-episodes\">").append(episodesText(an)).append(" x ").append(an.minutes())
                    .append("m</div></div><div class=\"anime-info\"><ol class=\"anime-tags\">");
            for (String g : an.genres) {
                h.append("<li><a href=\"").append(BASE).append("/tags/").append(Catalogue.GENRES.get(g)).append("\">")
                        .append(Exchange.esc(g)).append("</a></li>");
            }
            h.append("</ol>");
            if (an.score > 0) {
                h.append("<div class=\"anime-avg-user-rating\">").append(rating(an)).append("</div>");
            }
            h.append("<div class=\"anime-synopsis\"><p>").append(Exchange.esc(an.synopsis)).append("</p></div></div></div></article>\n");
        }
        h.append("</main>");
        x.html(page(s, Character.toUpperCase(season.charAt(0)) + season.substring(1) + " " + year + " Anime", h.toString()));
        return true;
    }

    private static void search(Exchange x, Session s) throws IOException {
        String q = x.query("q");
        StringBuilder b = new StringBuilder("<main class=\"search\"><h1>Search results</h1><div class=\"anime-list\">");
        List<Anime> found = new ArrayList<>();
        for (Anime a : Catalogue.ANIME) {
            if (a.matches(q)) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparing(a -> a.title.toLowerCase(Locale.ROOT)));
        for (Anime a : found) {
            b.append("<li class=\"anime-item\" data-anime-id=\"").append(a.id).append("\">")
                    .append("<div class=\"anime-item-poster-wrap\"><img class=\"lazyload\" data-src=\"").append(poster(a))
                    .append("\" alt=\"\"></div><div class=\"anime-item-info\"><h5><a href=\"").append(animeUrl(a))
                    .append("\">").append(Exchange.esc(a.title)).append("</a> <span class=\"title-extra\">(")
                    .append(Exchange.esc(a.type)).append(", ").append(episodesText(a)).append(")</span></h5>")
                    .append("<div class=\"info\">").append(a.season == null ? "" : seasonName(a)).append("</div></div></li>\n");
        }
        b.append("</div></main>");
        x.html(page(s, "Search", b.toString()));
    }

    // ---- library ----

    /** The library page; the status flags in the query (watching=true, …) pick the statuses shown. */
    private static void library(Exchange x, Session s, Catalogue.User u) throws IOException {
        boolean anyFlag = false;
        for (String status : STATUSES) {
            anyFlag |= x.query(status) != null;
        }
        List<LibraryEntry> rows = new ArrayList<>();
        for (LibraryEntry le : STATE.entries(u.name)) {
            if (!anyFlag || "true".equals(x.query(le.status))) {
                rows.add(le);
            }
        }
        int perPage = 50;
        int pageNo = Math.max(1, Exchange.toInt(x.query("page"), 1));
        int from = Math.min(rows.size(), (pageNo - 1) * perPage);
        int to = Math.min(rows.size(), from + perPage);
        StringBuilder b = new StringBuilder("<main class=\"library\"><h1>").append(Exchange.esc(u.name))
                .append("'s Library</h1><div class=\"row small-up-2 medium-up-4\">");
        for (LibraryEntry le : rows.subList(from, to)) {
            Anime a = le.anime();
            b.append("<div class=\"column\"><div class=\"schedule-card ").append(le.status).append("\" data-anime-id=\"")
                    .append(a.id).append("\" data-anime-title=\"").append(Exchange.esc(a.title))
                    .append("\" data-episode-progress=\"").append(le.episodesWatched).append("\" data-episode-count=\"")
                    .append(a.episodes > 0 ? String.valueOf(a.episodes) : "").append("\">")
                    .append("<div class=\"poster\"><img data-src=\"").append(poster(a)).append("\" alt=\"\"></div>")
                    .append("<div class=\"info\"><a href=\"").append(animeUrl(a)).append("\">").append(Exchange.esc(a.title))
                    .append("</a>");
            if (le.rating != null) {
                b.append(" <span class=\"library__user-rating\">").append(le.rating).append("</span>");
            }
            b.append("</div></div></div>\n");
        }
        b.append("</div><div class=\"row expanded\"><div class=\"column pager\">");
        if (to < rows.size()) {
            StringBuilder next = new StringBuilder(BASE + "/users/" + u.name + "/library?");
            for (Map.Entry<String, List<String>> q : x.queryMap().entrySet()) {
                if (!"page".equals(q.getKey())) {
                    for (String v : q.getValue()) {
                        next.append(Exchange.urlEncode(q.getKey())).append('=').append(Exchange.urlEncode(v)).append('&');
                    }
                }
            }
            next.append("page=").append(pageNo + 1);
            b.append("<a href=\"").append(Exchange.esc(next.toString()))
                    .append("\">Next <i class=\"icon-navigate_next\"></i></a>");
        }
        b.append("</div></div></main>");
        x.html(page(s, u.name + "'s Library", b.toString()));
    }

    /**
     * POST /library: anime_id, status (blank removes the anime unless episodes_watched comes with it),
     * episodes_watched, rating (blank clears it). Needs the session's X-CSRF-Token.
     */
    private static void libraryChange(Exchange x, Session s) throws IOException {
        if (s.user == null) {
            x.json(401, Json.obj("error", "You need to sign in or sign up before continuing."));
            return;
        }
        if (!s.csrf.equals(x.header("X-CSRF-Token"))) {
            x.json(422, Json.obj("error", "Can't verify CSRF token authenticity."));
            return;
        }
        Anime a = Catalogue.anime(Exchange.toInt(x.form("anime_id"), -1));
        if (a == null) {
            x.json(404, Json.obj("error", "Anime not found."));
            return;
        }
        String status = x.form("status") == null ? "" : x.form("status");
        String episodes = x.form("episodes_watched");
        String rating = x.form("rating");
        if (!status.isEmpty() && !status.matches("watching|considering|skipping|completed")) {
            x.json(422, Json.obj("error", "Invalid status."));
            return;
        }
        int eps = episodes == null || episodes.isEmpty() ? -1 : Exchange.toInt(episodes, -2);
        int stars = rating == null || rating.isEmpty() ? 0 : Exchange.toInt(rating, -1);
        if (eps == -2 || eps < -1 || (a.episodes > 0 && eps > a.episodes) || stars < 0 || stars > 10) {
            x.json(422, Json.obj("error", "Invalid episodes or rating."));
            return;
        }
        synchronized (STATE) {
            LibraryEntry le = STATE.entry(s.user, a.id);
            if (status.isEmpty() && episodes == null) {
                STATE.remove(s.user, a.id);
                x.json(Json.obj("anime_id", a.id, "status", null, "episodes_watched", null, "rating", null));
                return;
            }
            if (le == null) {
                le = STATE.add(s.user, a.id);
                le.status = status.isEmpty() ? "watching" : status;
            } else if (!status.isEmpty()) {
                le.status = status;
            }
            if (eps >= 0) {
                le.episodesWatched = eps;
            }
            if (rating != null) {
                le.rating = stars == 0 ? null : stars;
            }
            x.json(Json.obj("anime_id", a.id, "status", le.status, "episodes_watched", le.episodesWatched,
                    "rating", le.rating));
        }
    }
}
