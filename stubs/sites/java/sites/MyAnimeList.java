// Stand-in for myanimelist.net and cdn.myanimelist.net: the pages and JSON calls the app's
// MyAnimeList code reads (sign-in with CSRF token and session cookie, lists, entry pages,
// characters, reviews, recommendations, related entries, searches, rankings, seasons, history,
// profile, friends, notifications, list add/edit/delete), made from the shared Catalogue and the
// per-user list state kept here. The CDN host answers every image path with a generated PNG.
package sites;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sites.Catalogue.Anime;
import sites.Catalogue.Cast;
import sites.Catalogue.Entry;
import sites.Catalogue.Manga;
import sites.Sessions.Session;

public final class MyAnimeList implements Site {
    static final String BASE = "https://myanimelist.net";
    static final String CDN = "https://cdn.myanimelist.net";
    static final String SESSION_COOKIE = "MALSESSIONID";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM-dd-yy", Locale.US);
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US);
    private static final String[] ANIME_TYPES = {"TV", "OVA", "Movie", "Special", "ONA", "Music"};
    private static final String[] MANGA_TYPES = {"Manga", "Light Novel", "One-shot", "Doujinshi", "Manhwa", "Manhua", "OEL", "Novel"};
    private static final String[] RATINGS = {"G - All Ages", "PG - Children", "PG-13 - Teens 13 or older",
            "R - 17+ (violence & profanity)", "R+ - Mild Nudity", "Rx - Hentai"};
    private static final String[] SCORE_NAMES = {"Appalling", "Horrible", "Very Bad", "Bad", "Average", "Fine",
            "Good", "Very Good", "Great", "Masterpiece"};
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};

    private static final State STATE = new State();

    /** The live list and session state, for tests to read and reset. */
    public static State state() {
        return STATE;
    }

    /** The site's list status codes: watching/reading 1, completed 2, on hold 3, dropped 4, plan 6. */
    public static String statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case CURRENT: return "1";
            case COMPLETED: return "2";
            case ON_HOLD: return "3";
            case DROPPED: return "4";
            default: return "6";
        }
    }

    // ---- state ----

    /** One row of a user's anime or manga list. */
    public static final class ListEntry {
        public final String kind;
        public final int id;
        /** The status code as the app sent it (see statusCode). */
        public String status;
        public int score;
        /** Episodes watched or chapters read. */
        public int progress;
        public int volumes;
        public int repeats;
        public boolean repeating;
        public LocalDate start, finish;
        public String tags = "", notes = "";

        ListEntry(String kind, int id) {
            this.kind = kind;
            this.id = id;
        }

        public Entry entry() {
            return Catalogue.entry(kind, id);
        }

        @Override
        public String toString() {
            return kind + " " + id + " status=" + status + " score=" + score + " progress=" + progress
                    + " volumes=" + volumes + " repeats=" + repeats + " start=" + start + " finish=" + finish
                    + " tags=" + tags;
        }
    }

    /** A progress change, as the history pages show it. */
    public static final class HistoryRow {
        public final String user, kind;
        public final int id, progress;
        public final LocalDateTime when;

        HistoryRow(String user, String kind, int id, int progress, LocalDateTime when) {
            this.user = user;
            this.kind = kind;
            this.id = id;
            this.progress = progress;
            this.when = when;
        }
    }

    public static final class State {
        private final UserLists<String, ListEntry> lists = new UserLists<>();
        private final List<HistoryRow> history = new ArrayList<>();
        private final Sessions sessions = new Sessions();

        State() {
            reset();
        }

        /** Back to the catalogue's starting lists, no history beyond the seed, no sessions. */
        public synchronized void reset() {
            lists.clear();
            history.clear();
            sessions.clear();
            int n = 0;
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                ListEntry e = new ListEntry(seed.entry.kind, seed.entry.id);
                e.status = statusCode(seed.status);
                e.score = seed.score;
                e.progress = seed.progress;
                e.volumes = seed.volumes;
                e.repeats = seed.repeats;
                e.start = seed.start;
                e.finish = seed.finish;
                e.tags = seed.tags;
                e.notes = seed.notes;
                lists.put(seed.user, UserLists.key(e.kind, e.id), e);
                if (seed.status == Catalogue.ListStatus.CURRENT && seed.progress > 0) {
                    history.add(new HistoryRow(seed.user, e.kind, e.id, e.progress,
                            LocalDateTime.of(2026, 12, 12, 21, 0).minusDays(n++)));
                }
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

        /** Progress changes of the user, newest first. */
        public synchronized List<HistoryRow> history(String user, String kind) {
            List<HistoryRow> result = new ArrayList<>();
            for (HistoryRow h : history) {
                if (h.user.equalsIgnoreCase(user) && (kind == null || h.kind.equals(kind))) {
                    result.add(h);
                }
            }
            result.sort((a, b) -> b.when.compareTo(a.when));
            return result;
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

        synchronized void progressed(String user, ListEntry e, int before) {
            if (e.progress > before) {
                history.add(new HistoryRow(user, e.kind, e.id, e.progress, LocalDateTime.now()));
            }
        }

        /** The session of the request's cookie, or a new anonymous one with its cookie set. */
        synchronized Session session(Exchange x) {
            return sessions.ofRequest(x, SESSION_COOKIE, 20);
        }
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "myanimelist.net".equals(host) || "cdn.myanimelist.net".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        if ("cdn.myanimelist.net".equals(x.host())) {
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
            case "login.php":
                login(x, s);
                return;
            case "logout.php":
                logout(x, s);
                return;
            case "anime":
            case "manga":
                if (p.size() >= 4 && "season".equals(p.get(1))) {
                    season(x, s, p.get(2), p.get(3));
                    return;
                }
                if (p.size() >= 2) {
                    Entry e = Catalogue.entry(first, Exchange.toInt(p.get(1), -1));
                    if (e != null) {
                        entryPage(x, s, e, p.size() >= 4 ? p.get(3) : null);
                        return;
                    }
                }
                x.notFound();
                return;
            case "anime.php":
            case "manga.php":
                search(x, s, first.startsWith("anime") ? "anime" : "manga");
                return;
            case "topanime.php":
            case "topmanga.php":
                ranking(x, s, first.startsWith("topanime") ? "anime" : "manga");
                return;
            case "search":
                if (p.size() == 2 && "prefix.json".equals(p.get(1))) {
                    prefixSearch(x);
                    return;
                }
                x.notFound();
                return;
            case "character":
                if (p.size() >= 2 && Catalogue.character(Exchange.toInt(p.get(1), -1)) != null) {
                    character(x, s, Catalogue.character(Exchange.toInt(p.get(1), -1)));
                    return;
                }
                x.notFound();
                return;
            case "people":
                if (p.size() >= 2 && Catalogue.person(Exchange.toInt(p.get(1), -1)) != null) {
                    person(x, s, Catalogue.person(Exchange.toInt(p.get(1), -1)));
                    return;
                }
                x.notFound();
                return;
            case "profile":
                if (p.size() >= 2 && Catalogue.user(p.get(1)) != null) {
                    if (p.size() >= 3 && "friends".equals(p.get(2))) {
                        friends(x, s, Catalogue.user(p.get(1)));
                    } else {
                        profile(x, s, Catalogue.user(p.get(1)));
                    }
                    return;
                }
                x.notFound();
                return;
            case "animelist":
            case "mangalist":
                if (p.size() >= 2 && Catalogue.user(p.get(1)) != null) {
                    userList(x, s, Catalogue.user(p.get(1)), first.startsWith("anime") ? "anime" : "manga");
                    return;
                }
                x.notFound();
                return;
            case "history":
                if (p.size() >= 2 && Catalogue.user(p.get(1)) != null) {
                    history(x, s, Catalogue.user(p.get(1)), p.size() >= 3 ? p.get(2) : null);
                    return;
                }
                x.notFound();
                return;
            case "notification":
                notifications(x, s);
                return;
            case "ownlist":
                ownList(x, s, p);
                return;
            default:
                x.notFound();
        }
    }

    // ---- page frame ----

    private static String page(Session s, String title, String body) {
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(Exchange.esc(title))
                .append(" - MyAnimeList.net</title>\n<meta name=\"csrf_token\" content=\"").append(s.csrf)
                .append("\">\n</head><body>\n<div id=\"myanimelist\"><div id=\"headerSmall\"><a href=\"").append(BASE)
                .append("/\" class=\"link-mal-logo\">MyAnimeList.net</a>");
        if (s.user != null) {
            b.append("<div class=\"header-profile\"><div class=\"username\"><a href=\"").append(BASE)
                    .append("/profile/").append(s.user).append("\">").append(Exchange.esc(s.user))
                    .append("</a></div><a href=\"").append(BASE).append("/notification\">Notifications</a></div>");
        } else {
            b.append("<div class=\"header-menu-login\"><a href=\"").append(BASE)
                    .append("/login.php?from=%2F\" id=\"malLogin\">Login</a></div>");
        }
        b.append("</div>\n").append(body).append("\n</div></body></html>\n");
        return b.toString();
    }

    private static String content(String heading, String inner) {
        return "<div id=\"contentWrapper\"><h1 class=\"h1\">" + Exchange.esc(heading) + "</h1>\n<div id=\"content\">"
                + inner + "</div></div>";
    }

    private static String url(Entry e) {
        return BASE + "/" + e.kind + "/" + e.id + "/" + e.slug();
    }

    private static String image(Entry e) {
        return CDN + "/images/" + e.kind + "/" + (e.id % 10) + "/" + e.id + ".jpg";
    }

    /** A resized thumbnail path as the site writes it (the app strips the /r/WxH part and the query). */
    private static String thumb(String size, String imageUrl) {
        return imageUrl.replace(CDN + "/", CDN + "/r/" + size + "/") + "?s=" + Integer.toHexString(imageUrl.hashCode());
    }

    private static String characterUrl(Catalogue.Character c) {
        return BASE + "/character/" + c.id + "/" + c.name.replaceAll("[^A-Za-z0-9]", "_");
    }

    private static String characterImage(Catalogue.Character c) {
        return CDN + "/images/characters/" + (c.id % 10) + "/" + c.id + ".jpg";
    }

    private static String personUrl(Catalogue.Person p) {
        return BASE + "/people/" + p.id + "/" + p.name.replaceAll("[^A-Za-z0-9]", "_");
    }

    private static String personImage(Catalogue.Person p) {
        return CDN + "/images/voiceactors/" + (p.id % 10) + "/" + p.id + ".jpg";
    }

    private static String profileUrl(String user) {
        return BASE + "/profile/" + user;
    }

    private static String userImage(String user) {
        return CDN + "/images/userimages/" + Math.abs(user.toLowerCase(Locale.ROOT).hashCode() % 100000) + ".jpg";
    }

    private static String airingText(Entry e) {
        switch (e.airing) {
            case CURRENT: return e.isAnime() ? "Currently Airing" : "Publishing";
            case UPCOMING: return e.isAnime() ? "Not yet aired" : "Not yet published";
            default: return e.isAnime() ? "Finished Airing" : "Finished";
        }
    }

    private static int airingId(Entry e) {
        switch (e.airing) {
            case CURRENT: return 1;
            case UPCOMING: return 3;
            default: return 2;
        }
    }

    private static String dates(Entry e) {
        if (e.start == null) {
            return "Not available";
        }
        if (e.end != null && e.end.equals(e.start)) {
            return DAY.format(e.start);
        }
        return DAY.format(e.start) + " to " + (e.end == null ? "?" : DAY.format(e.end));
    }

    private static String score(Entry e) {
        return e.score > 0 ? String.format(Locale.US, "%.2f", e.score) : "N/A";
    }

    private static String count(int n) {
        return String.format(Locale.US, "%,d", n);
    }

    private static String seasonName(Anime a) {
        return a.season == null ? null
                : Character.toUpperCase(a.season.charAt(0)) + a.season.substring(1) + " " + a.seasonYear;
    }

    // ---- home, sign-in ----

    private static void home(Exchange x, Session s) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"widget seasonal\"><h2>Fall 2026 Anime</h2><ul>");
        for (Anime a : Catalogue.ANIME) {
            if (a.airing == Catalogue.Airing.CURRENT) {
                b.append("<li><a href=\"").append(url(a)).append("\">").append(Exchange.esc(a.title)).append("</a></li>");
            }
        }
        b.append("</ul></div>");
        if (s.user != null) {
            b.append("<div class=\"widget my-list\"><a href=\"").append(BASE).append("/animelist/").append(s.user)
                    .append("\">Anime List</a> <a href=\"").append(BASE).append("/mangalist/").append(s.user)
                    .append("\">Manga List</a></div>");
        }
        x.html(page(s, "Home", content("Welcome to MyAnimeList.net!", b.toString())));
    }

    private static void login(Exchange x, Session s) throws IOException {
        String error = null;
        if (x.isPost()) {
            String user = x.form("user_name");
            String password = x.form("password");
            Catalogue.User u = Catalogue.signIn(user, password);
            if (!s.csrf.equals(x.form("csrf_token"))) {
                error = "The request could not be verified, please reload the page.";
            } else if (u == null) {
                error = "Your username or password is incorrect.";
            } else {
                s.user = u.name;
                String from = x.query("from");
                x.redirect(BASE + (from != null && from.startsWith("/") ? from : "/"));
                return;
            }
        }
        String action = BASE + "/login.php" + (x.query("from") != null ? "?from=" + Exchange.urlEncode(x.query("from")) : "");
        StringBuilder b = new StringBuilder();
        if (error != null) {
            b.append("<div class=\"badresult\">").append(Exchange.esc(error)).append("</div>");
        }
        b.append("<form action=\"").append(Exchange.esc(action)).append("\" method=\"post\" class=\"login-form\">")
                .append("<input type=\"text\" name=\"user_name\" id=\"loginUserName\" value=\"\">")
                .append("<input type=\"password\" name=\"password\" id=\"login-password\">")
                .append("<input type=\"checkbox\" name=\"cookie\" value=\"1\" checked>")
                .append("<input type=\"hidden\" name=\"sublogin\" value=\"Login\">")
                .append("<input type=\"hidden\" name=\"submit\" value=\"1\">")
                .append("<input type=\"hidden\" name=\"csrf_token\" value=\"").append(s.csrf).append("\">")
                .append("</form>");
        x.html(page(s, "Login", content("Login", b.toString())));
    }

    private static void logout(Exchange x, Session s) throws IOException {
        if (x.isPost() && s.csrf.equals(x.form("csrf_token"))) {
            s.user = null;
        }
        x.redirect(BASE + "/");
    }

    /** Sends the login redirect unless the session is signed in; true when it is. */
    private static boolean requireUser(Exchange x, Session s) throws IOException {
        if (s.user != null) {
            return true;
        }
        x.redirect(BASE + "/login.php?from=" + Exchange.urlEncode(x.path()));
        return false;
    }

    // ---- entry pages ----

    private static void entryPage(Exchange x, Session s, Entry e, String sub) throws IOException {
        // Only the bare entry page and its characters, reviews, userrecs and (for anime) video
        // tabs are served here. Any other fourth path part gives 404, including the pics link
        // written further down and the episode link on the season page. The real site serves both
        // of those pages.
        if (sub != null && !sub.equals("characters") && !sub.equals("reviews") && !sub.equals("userrecs")
                && !(sub.equals("video") && e.isAnime())) {
            x.notFound();
            return;
        }
        ListEntry listed = s.user == null ? null : STATE.entry(s.user, e.kind, e.id);
        StringBuilder b = new StringBuilder(8192);
        b.append("<div id=\"contentWrapper\"><div class=\"h1 edit-info\"><h1 class=\"title-name h1_bold_none\">")
                .append("<span itemprop=\"name\">").append(Exchange.esc(e.title)).append("</span></h1></div>\n")
                .append("<div id=\"content\"><table width=\"100%\"><tr>\n<td class=\"borderClass\" width=\"225\" valign=\"top\">")
                .append("<div class=\"leftside\"><div style=\"text-align: center;\"><a href=\"").append(url(e))
                .append("/pics\"><img class=\"lazyloaded ac\" data-src=\"").append(image(e)).append("\" alt=\"")
                .append(Exchange.esc(e.title)).append("\"></a></div>\n");
        if (s.user != null) {
            b.append("<div class=\"user-status-block\"><span class=\"btn-add-to-list js-form-user-status-btn\">")
                    .append(listed == null ? "Add to List" : "Update").append("</span>");
            if (listed != null) {
                b.append(" <a href=\"").append(BASE).append("/ownlist/").append(e.kind).append("/").append(e.id)
                        .append("/edit\" class=\"js-ownlist-edit\">Edit Details</a>");
            }
            b.append("</div>\n");
        }
        if (sub == null) {
            b.append(sidebar(e));
        }
        b.append("</div></td>\n<td valign=\"top\" style=\"padding-left: 5px;\">\n").append(tabs(e));
        if (sub == null) {
            b.append(details(e));
        } else if (sub.equals("characters")) {
            b.append(characters(e));
        } else if (sub.equals("reviews")) {
            b.append(reviews(e));
        } else if (sub.equals("userrecs")) {
            b.append(recommendations(e));
        } else {
            b.append(video((Anime) e));
        }
        b.append("</td></tr></table></div></div>");
        x.html(page(s, e.title, b.toString()));
    }

    private static String tabs(Entry e) {
        String u = url(e);
        StringBuilder b = new StringBuilder("<div id=\"horiznav_nav\"><ul>");
        b.append("<li><a href=\"").append(u).append("\">Details</a></li>");
        b.append("<li><a href=\"").append(u).append("/characters\">Characters").append(e.isAnime() ? " &amp; Staff" : "")
                .append("</a></li>");
        b.append("<li><a href=\"").append(u).append("/reviews\">Reviews</a></li>");
        b.append("<li><a href=\"").append(u).append("/userrecs\">Recommendations</a></li>");
        if (e.isAnime()) {
            b.append("<li><a href=\"").append(u).append("/video\">Videos</a></li>");
        }
        return b.append("</ul></div>\n").toString();
    }

    private static String info(String label, String valueHtml) {
        return "<div class=\"spaceit_pad\"><span class=\"dark_text\">" + label + ":</span> " + valueHtml + "</div>\n";
    }

    private static String links(List<String> names, String base, Map<String, Integer> ids) {
        if (names.isEmpty()) {
            return "None found, <a href=\"" + BASE + "/dbchanges.php\">add some</a>";
        }
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            if (b.length() > 0) {
                b.append(", ");
            }
            Integer id = ids.get(n);
            b.append("<a href=\"").append(BASE).append(base).append(id == null ? 0 : id).append("/")
                    .append(n.replaceAll("[^A-Za-z0-9]", "_")).append("\" title=\"").append(Exchange.esc(n)).append("\">")
                    .append(Exchange.esc(n)).append("</a>");
        }
        return b.toString();
    }

    private static String sidebar(Entry e) {
        StringBuilder b = new StringBuilder("<h2>Alternative Titles</h2>\n");
        if (e.synonyms != null) {
            b.append(info("Synonyms", Exchange.esc(e.synonyms)));
        }
        if (e.japanese != null) {
            b.append(info("Japanese", Exchange.esc(e.japanese)));
        }
        if (e.english != null) {
            b.append(info("English", Exchange.esc(e.english)));
        }
        b.append("<br>\n<h2>Information</h2>\n");
        String genres = links(e.genres, "/" + e.kind + "/genre/", Catalogue.GENRES);
        if (e.isAnime()) {
            Anime a = (Anime) e;
            b.append(info("Type", "<a href=\"" + BASE + "/topanime.php?type=" + a.type.toLowerCase(Locale.ROOT) + "\">"
                    + Exchange.esc(a.type) + "</a>"));
            b.append(info("Episodes", a.episodes > 0 ? String.valueOf(a.episodes) : "Unknown"));
            b.append(info("Status", airingText(a)));
            b.append(info("Aired", dates(a)));
            if (a.season != null) {
                b.append(info("Premiered", "<a href=\"" + BASE + "/anime/season/" + a.seasonYear + "/" + a.season + "\">"
                        + seasonName(a) + "</a>"));
            }
            b.append(info("Broadcast", Exchange.esc(a.broadcast)));
            b.append(info("Producers", links(a.producers, "/anime/producer/", Catalogue.COMPANIES)));
            b.append(info("Licensors", links(a.licensors, "/anime/producer/", Catalogue.COMPANIES)));
            b.append(info("Studios", links(a.studios, "/anime/producer/", Catalogue.COMPANIES)));
            b.append(info("Source", Exchange.esc(a.source)));
            b.append(info("Genres", genres));
            b.append(info("Duration", Exchange.esc(a.duration)));
            b.append(info("Rating", Exchange.esc(a.rating)));
        } else {
            Manga m = (Manga) e;
            b.append(info("Type", "<a href=\"" + BASE + "/topmanga.php?type=" + m.type.toLowerCase(Locale.ROOT)
                    .replace(" ", "") + "\">" + Exchange.esc(m.type) + "</a>"));
            b.append(info("Volumes", m.volumes > 0 ? String.valueOf(m.volumes) : "Unknown"));
            b.append(info("Chapters", m.chapters > 0 ? String.valueOf(m.chapters) : "Unknown"));
            b.append(info("Status", airingText(m)));
            b.append(info("Published", dates(m)));
            b.append(info("Genres", genres));
            StringBuilder authors = new StringBuilder();
            int n = 0;
            for (String author : m.authors) {
                if (authors.length() > 0) {
                    authors.append(", ");
                }
                int paren = author.indexOf(" (");
                String name = paren > 0 ? author.substring(0, paren) : author;
                authors.append("<a href=\"").append(BASE).append("/people/").append(600 + m.id * 10 + n++).append("/")
                        .append(name.replaceAll("[^A-Za-z0-9]", "_")).append("\">").append(Exchange.esc(name)).append("</a>")
                        .append(paren > 0 ? Exchange.esc(author.substring(paren)) : "");
            }
            b.append(info("Authors", authors.toString()));
            b.append(info("Serialization", m.serialization == null ? "None"
                    : links(Collections.singletonList(m.serialization), "/manga/magazine/", Catalogue.MAGAZINES)));
        }
        b.append("<br>\n<h2>Statistics</h2>\n");
        b.append("<div class=\"spaceit_pad po-r js-statistics-info\"><span class=\"dark_text\">Score:</span> ")
                .append("<span itemprop=\"ratingValue\" class=\"score-label\">").append(score(e)).append("</span>")
                .append("<sup>1</sup> (scored by <span itemprop=\"ratingCount\">").append(count(e.members / 2))
                .append("</span> users)</div>\n");
        int rank = e.rank();
        b.append(info("Ranked", (rank > 0 ? "#" + rank : "N/A") + "<sup>2</sup>"));
        b.append(info("Popularity", "#" + e.popularity()));
        b.append(info("Members", count(e.members)));
        b.append(info("Favorites", count(e.favorites)));
        return b.toString();
    }

    private static String details(Entry e) {
        StringBuilder b = new StringBuilder();
        b.append("<h2>Synopsis</h2><p itemprop=\"description\"><span itemprop=\"description\">")
                .append(Exchange.esc(e.synopsis)).append("</span></p>\n");
        if (!e.relations.isEmpty()) {
            b.append("<h2>Related Entries</h2><table class=\"anime_detail_related_anime\">");
            for (Catalogue.Relation r : e.relations) {
                b.append("<tr><td class=\"ar fw-n borderClass\">").append(Exchange.esc(r.type))
                        .append(":</td><td class=\"borderClass\"><a href=\"/").append(r.target.kind).append("/")
                        .append(r.target.id).append("/").append(r.target.slug()).append("\">")
                        .append(Exchange.esc(r.target.title)).append("</a> (").append(r.target.isAnime() ? "Anime" : "Manga")
                        .append(")</td></tr>");
            }
            b.append("</table>\n");
        }
        if (e.isAnime()) {
            Anime a = (Anime) e;
            b.append("<div class=\"di-t\">");
            b.append(themes("Opening Theme", a.openings)).append(themes("Ending Theme", a.endings));
            b.append("</div>\n");
        }
        return b.toString();
    }

    private static String themes(String heading, List<String> songs) {
        StringBuilder b = new StringBuilder("<div class=\"di-tc va-t\"><h2>").append(heading).append("</h2><div class=\"theme-songs\">");
        int n = 1;
        for (String song : songs) {
            b.append("<div><span class=\"theme-song\">").append(n++).append(": ").append(Exchange.esc(song)).append("</span></div>");
        }
        if (songs.isEmpty()) {
            b.append("No theme songs have been added to this title.");
        }
        return b.append("</div></div>").toString();
    }

    private static String characters(Entry e) {
        StringBuilder b = new StringBuilder("<div class=\"js-scrollfix-bottom-rel\"><h2>Characters</h2>\n");
        for (Cast c : e.cast) {
            b.append("<table width=\"100%\"><tr>");
            b.append("<td class=\"borderClass\" width=\"27\"><div class=\"picSurround\"><a href=\"")
                    .append(characterUrl(c.character)).append("\"><img data-src=\"")
                    .append(thumb("42x62", characterImage(c.character)).replace(".jpg?", ".webp?"))
                    .append("\" alt=\"").append(Exchange.esc(c.character.name)).append("\"></a></div></td>");
            b.append("<td class=\"borderClass\"><a href=\"").append(characterUrl(c.character)).append("\">")
                    .append(Exchange.esc(c.character.name)).append("</a><div class=\"spaceit_pad\"><small>")
                    .append(Exchange.esc(c.role)).append("</small></div></td>");
            if (e.isAnime()) {
                b.append("<td class=\"borderClass\" align=\"right\"><table>");
                for (Catalogue.Person p : c.character.voices) {
                    b.append("<tr><td><a href=\"").append(personUrl(p)).append("\">").append(Exchange.esc(p.name))
                            .append("</a><br><small>").append(p.language).append("</small></td><td><div class=\"picSurround\"><a href=\"")
                            .append(personUrl(p)).append("\"><img data-src=\"").append(thumb("42x62", personImage(p)))
                            .append("\"></a></div></td></tr>");
                }
                b.append("</table></td>");
            }
            b.append("</tr></table>\n");
        }
        if (e.cast.isEmpty()) {
            b.append("<p>No characters have been added to this title.</p>");
        }
        if (e.isAnime()) {
            b.append("<h2>Staff</h2>\n");
            for (Catalogue.Staff st : e.staff) {
                b.append("<table width=\"100%\"><tr><td class=\"borderClass\" width=\"27\"><div class=\"picSurround\"><a href=\"")
                        .append(personUrl(st.person)).append("\"><img data-src=\"").append(thumb("42x62", personImage(st.person)))
                        .append("\"></a></div></td><td class=\"borderClass\"><a href=\"").append(personUrl(st.person))
                        .append("\">").append(Exchange.esc(st.person.name)).append("</a><div class=\"spaceit_pad\"><small>")
                        .append(Exchange.esc(st.job)).append("</small></div></td></tr></table>\n");
            }
        }
        return b.append("</div>").toString();
    }

    private static String reviews(Entry e) {
        StringBuilder b = new StringBuilder("<h2>Reviews</h2>\n");
        for (Catalogue.Review r : e.reviews) {
            b.append("<div class=\"borderDark\"><div class=\"spaceit\"><div class=\"mb8\"><table><tr>")
                    .append("<td valign=\"top\"><div class=\"picSurround\"><img src=\"")
                    .append(userImage(r.user).replace("/userimages/", "/userimages/thumbs/").replace(".jpg", "_thumb.jpg"))
                    .append("\"></div></td>")
                    .append("<td valign=\"top\"><a href=\"").append(profileUrl(r.user)).append("\">").append(Exchange.esc(r.user))
                    .append("</a><div class=\"lightLink spaceit\"><strong><span id=\"rhelp").append(r.id).append("\">")
                    .append(r.helpful).append("</span></strong> people found this review helpful</div></td>")
                    .append("<td valign=\"top\" align=\"right\"><div>").append(DAY.format(r.date)).append("</div></td>")
                    .append("</tr></table></div>")
                    .append("<div><table class=\"borderClass\"><tr><td><strong>Overall Rating</strong>: <strong>")
                    .append(r.rating).append("</strong></td></tr></table></div></div>")
                    .append("<div class=\"spaceit textReadability word-break pt8 mt8\">");
            List<String> paragraphs = r.paragraphs;
            b.append(Exchange.esc(paragraphs.get(0)));
            if (paragraphs.size() > 1) {
                b.append("<span id=\"review").append(r.id).append("\" style=\"display: none;\">");
                for (int k = 1; k < paragraphs.size(); k++) {
                    b.append(k > 1 ? "<br>" : "").append(Exchange.esc(paragraphs.get(k)));
                }
                b.append("</span>");
            }
            b.append("</div></div>\n");
        }
        if (e.reviews.isEmpty()) {
            b.append("<p>No reviews have been submitted for this title.</p>");
        }
        return b.toString();
    }

    private static String recommendations(Entry e) {
        StringBuilder b = new StringBuilder("<h2>Recommendations</h2>\n");
        for (Catalogue.Recommendation r : e.recommendations()) {
            b.append("<div class=\"borderClass\"><table width=\"100%\"><tr><td width=\"70\" valign=\"top\">")
                    .append("<div class=\"picSurround\"><a href=\"").append(url(r.to)).append("\"><img data-src=\"")
                    .append(thumb("50x70", image(r.to))).append("\"></a></div></td><td valign=\"top\">")
                    .append("<div><a href=\"/").append(r.to.kind).append("/").append(r.to.id).append("/").append(r.to.slug())
                    .append("\"><strong>").append(Exchange.esc(r.to.title)).append("</strong></a></div>")
                    .append("<div class=\"recommendations-user-recs-text\">").append(Exchange.esc(r.text)).append("</div>")
                    .append("<div class=\"lightLink\">recommended by <a href=\"").append(profileUrl(r.user)).append("\">")
                    .append(Exchange.esc(r.user)).append("</a></div>");
            if (r.users > 1) {
                b.append("<a class=\"js-similar-recommendations-button\" href=\"javascript:void(0);\">Read <strong>")
                        .append(r.users - 1).append("</strong> more recommendations</a>");
            }
            b.append("</td></tr></table></div>\n");
        }
        return b.toString();
    }

    private static String video(Anime a) {
        StringBuilder b = new StringBuilder("<h2>Episode Videos</h2><div class=\"promotional-video\"><section>");
        if (a.trailer != null) {
            b.append("<div class=\"video-list-outer\"><a class=\"iframe js-fancybox-video\" href=\"https://www.youtube.com/embed/")
                    .append(a.trailer).append("?enablejsapi=1&amp;autoplay=1\">PV 1</a></div>");
        } else {
            b.append("<p>No promotional videos have been added to this title.</p>");
        }
        return b.append("</section></div>").toString();
    }

    // ---- characters and people ----

    private static void character(Exchange x, Session s, Catalogue.Character c) throws IOException {
        StringBuilder b = new StringBuilder("<table width=\"100%\"><tr><td class=\"borderClass\" width=\"225\" valign=\"top\">");
        b.append("<div style=\"text-align: center;\"><a href=\"").append(characterUrl(c)).append("/pictures\"><img class=\"portrait-225x350\" src=\"")
                .append(characterImage(c)).append("\" alt=\"").append(Exchange.esc(c.name)).append("\"></a></div>");
        b.append("<div class=\"normal_header\">Animeography</div><ul>");
        for (Cast cast : c.appearances()) {
            b.append("<li><a href=\"").append(url(cast.entry)).append("\">").append(Exchange.esc(cast.entry.title))
                    .append("</a> <small>").append(Exchange.esc(cast.role)).append("</small></li>");
        }
        b.append("</ul></td>\n<td valign=\"top\" style=\"padding-left: 5px;\">");
        b.append("<div id=\"horiznav_nav\"><ul><li><a href=\"").append(characterUrl(c)).append("\">Details</a></li><li><a href=\"")
                .append(characterUrl(c)).append("/pictures\">Pictures</a></li></ul></div>");
        b.append("<div class=\"normal_header\" style=\"height: 15px;\">").append(Exchange.esc(c.name));
        if (c.nativeName != null) {
            b.append(" <span style=\"font-weight: normal;\"><small>(").append(Exchange.esc(c.nativeName)).append(")</small></span>");
        }
        b.append("</div>");
        String[] lines = c.description.split("\n");
        for (String line : lines) {
            b.append(Exchange.esc(line)).append("<br>\n");
        }
        // The app names the character with the text of every header that is a child of this cell,
        // and reads the description up to the second one: an empty header closes the description
        // and the voice actors sit one level down.
        b.append("<div class=\"normal_header\"></div><div class=\"voice-actors\"><div class=\"normal_header\">Voice Actors</div>");
        for (Catalogue.Person p : c.voices) {
            b.append("<table><tr><td class=\"borderClass\" valign=\"top\" width=\"25\"><div class=\"picSurround\"><a href=\"")
                    .append(personUrl(p)).append("\"><img data-src=\"").append(thumb("42x62", personImage(p)))
                    .append("\"></a></div></td><td class=\"borderClass\" valign=\"top\"><a href=\"").append(personUrl(p)).append("\">")
                    .append(Exchange.esc(p.name)).append("</a><br><div style=\"margin-top: 2px;\"><small>").append(p.language)
                    .append("</small></div></td></tr></table>");
        }
        if (c.voices.isEmpty()) {
            b.append("<p>No voice actors have been added to this character.</p>");
        }
        b.append("</div></td></tr></table>");
        x.html(page(s, c.name, content(c.name, b.toString())));
    }

    private static void person(Exchange x, Session s, Catalogue.Person p) throws IOException {
        // A person page here carries only the picture and the list of characters whose voices
        // include the person. The real people page also shows the person's details and staff
        // positions, none of which this stub writes.
        StringBuilder b = new StringBuilder("<div><img src=\"").append(personImage(p)).append("\"></div><ul>");
        for (Catalogue.Character c : Catalogue.CHARACTERS) {
            if (c.voices.contains(p)) {
                b.append("<li><a href=\"").append(characterUrl(c)).append("\">").append(Exchange.esc(c.name)).append("</a></li>");
            }
        }
        b.append("</ul>");
        x.html(page(s, p.name, content(p.name, b.toString())));
    }

    // ---- searches, lists of entries ----

    private static List<String> columns(Exchange x) {
        List<String> cols = new ArrayList<>(x.queryAll("c[]"));
        List<String> numbered = new ArrayList<>();
        for (Map.Entry<String, List<String>> q : x.queryMap().entrySet()) {
            if (q.getKey().matches("c\\[\\d+\\]")) {
                numbered.add(q.getKey());
            }
        }
        numbered.sort(Comparator.comparingInt(k -> Integer.parseInt(k.substring(2, k.length() - 1))));
        for (String k : numbered) {
            cols.addAll(x.queryAll(k));
        }
        if (cols.isEmpty()) {
            cols.add("a");
            cols.add("b");
            cols.add("c");
        }
        return cols;
    }

    private static String column(Entry e, String letter) {
        boolean anime = e.isAnime();
        switch (letter) {
            case "a":
                return e.type;
            case "b":
                int n = anime ? ((Anime) e).episodes : ((Manga) e).chapters;
                return n > 0 ? String.valueOf(n) : "-";
            case "c":
                return e.score > 0 ? String.format(Locale.US, "%.2f", e.score) : "N/A";
            case "d":
                return e.start == null ? "-" : SHORT.format(e.start);
            case "e":
                return e.end == null ? "-" : SHORT.format(e.end);
            case "g":
                if (anime) {
                    return count(e.members);
                }
                return ((Manga) e).volumes > 0 ? String.valueOf(((Manga) e).volumes) : "-";
            default:
                return "-";
        }
    }

    private static String columnName(boolean anime, String letter) {
        switch (letter) {
            case "a": return "Type";
            case "b": return anime ? "Eps." : "Chapters";
            case "c": return "Score";
            case "d": return "Start Date";
            case "e": return "End Date";
            case "g": return anime ? "Members" : "Volumes";
            default: return letter;
        }
    }

    private static void search(Exchange x, Session s, String kind) throws IOException {
        boolean anime = "anime".equals(kind);
        int id = Exchange.toInt(x.query("id"), -1);
        if (id > 0 && Catalogue.entry(kind, id) != null) {
            x.redirect(url(Catalogue.entry(kind, id)));
            return;
        }
        String[] types = anime ? ANIME_TYPES : MANGA_TYPES;
        StringBuilder b = new StringBuilder();
        b.append("<form id=\"advancedSearch\" method=\"get\" action=\"").append(BASE).append("/").append(kind).append(".php\">")
                .append("<input type=\"text\" name=\"q\" value=\"").append(Exchange.esc(x.query("q"))).append("\">");
        b.append("<div class=\"normal_header\">Filters</div><select id=\"filterByType\" name=\"type\"><option value=\"0\">Select type</option>");
        for (int k = 0; k < types.length; k++) {
            b.append("<option value=\"").append(k + 1).append("\">").append(types[k]).append("</option>");
        }
        b.append("</select><select id=\"score\" name=\"score\"><option value=\"0\">Select score</option>");
        for (int k = 1; k <= 10; k++) {
            b.append("<option value=\"").append(k).append("\">(").append(k).append(") ").append(SCORE_NAMES[k - 1]).append("</option>");
        }
        b.append("</select><select id=\"status\" name=\"status\"><option value=\"0\">Select status</option>");
        String[] statuses = anime ? new String[] {"Currently Airing", "Finished Airing", "Not yet aired"}
                : new String[] {"Publishing", "Finished", "Not yet published"};
        for (int k = 0; k < statuses.length; k++) {
            b.append("<option value=\"").append(k + 1).append("\">").append(statuses[k]).append("</option>");
        }
        b.append("</select>");
        if (anime) {
            b.append("<select id=\"p\" name=\"p\"><option value=\"0\">Select producer</option>");
            for (Map.Entry<String, Integer> c : Catalogue.COMPANIES.entrySet()) {
                b.append("<option value=\"").append(c.getValue()).append("\">").append(Exchange.esc(c.getKey())).append("</option>");
            }
            b.append("</select><select id=\"r\" name=\"r\"><option value=\"0\">Select rating</option>");
            for (int k = 0; k < RATINGS.length; k++) {
                b.append("<option value=\"").append(k + 1).append("\">").append(Exchange.esc(RATINGS[k])).append("</option>");
            }
            b.append("</select>");
        } else {
            b.append("<select id=\"mid\" name=\"mid\"><option value=\"0\">Select magazine</option>");
            for (Map.Entry<String, Integer> c : Catalogue.MAGAZINES.entrySet()) {
                b.append("<option value=\"").append(c.getValue()).append("\">").append(Exchange.esc(c.getKey())).append("</option>");
            }
            b.append("</select>");
        }
        b.append("<div class=\"normal_header\">Genres</div><div class=\"genre-list\">");
        for (Map.Entry<String, Integer> g : Catalogue.GENRES.entrySet()) {
            b.append("<div class=\"genre-item\"><input type=\"checkbox\" name=\"genre[]\" value=\"").append(g.getValue())
                    .append("\" id=\"genre-").append(g.getValue()).append("\"><label for=\"genre-").append(g.getValue())
                    .append("\">").append(Exchange.esc(g.getKey())).append("</label></div>");
        }
        b.append("</div><input type=\"submit\" value=\"Search\"></form>\n");

        // Every match goes into one table with no paging. The show query that the real search uses
        // to step through results 50 at a time is never read, so a request for a later page gets
        // the same full list.
        if (!x.queryMap().isEmpty()) {
            List<Entry> found = filter(x, kind);
            List<String> cols = columns(x);
            b.append("<div class=\"js-categories-seasonal js-block-list list\"><table width=\"100%\"><tr>")
                    .append("<td class=\"fw-b ac\"></td><td class=\"fw-b\">Title</td>");
            for (String c : cols) {
                b.append("<td class=\"fw-b ac\">").append(columnName(anime, c)).append("</td>");
            }
            b.append("</tr>\n");
            for (Entry e : found) {
                b.append("<tr><td class=\"borderClass bgColor0 ac va-t\" width=\"50\"><div class=\"picSurround\">")
                        .append("<a class=\"hoverinfo_trigger\" href=\"").append(url(e)).append("\"><img data-src=\"")
                        .append(thumb("50x70", image(e))).append("\" alt=\"").append(Exchange.esc(e.title))
                        .append("\"></a></div></td><td class=\"borderClass bgColor0 va-t\">")
                        .append("<a class=\"hoverinfo_trigger fw-b fl-l\" href=\"").append(url(e)).append("\"><strong>")
                        .append(Exchange.esc(e.title)).append("</strong></a><div class=\"pt4\">")
                        .append(Exchange.esc(e.synopsis.length() > 80 ? e.synopsis.substring(0, 80) + "..." : e.synopsis))
                        .append("</div></td>");
                for (String c : cols) {
                    b.append("<td class=\"borderClass ac bgColor0\">").append(Exchange.esc(column(e, c))).append("</td>");
                }
                b.append("</tr>\n");
            }
            b.append("</table></div>");
            if (found.isEmpty()) {
                b.append("<div class=\"badresult\">No titles that matched your query were found.</div>");
            }
        }
        x.html(page(s, anime ? "Anime Search" : "Manga Search", content(anime ? "Anime Search" : "Manga Search", b.toString())));
    }

    private static LocalDate dateParam(Exchange x, String y, String m, String d, boolean end) {
        int year = Exchange.toInt(x.query(y), 0);
        if (year <= 0) {
            return null;
        }
        int month = Exchange.toInt(x.query(m), 0);
        int day = Exchange.toInt(x.query(d), 0);
        LocalDate date = LocalDate.of(year, month > 0 ? month : end ? 12 : 1, 1);
        return day > 0 ? date.withDayOfMonth(Math.min(day, date.lengthOfMonth()))
                : end ? date.withDayOfMonth(date.lengthOfMonth()) : date;
    }

    private static List<Entry> filter(Exchange x, String kind) {
        boolean anime = "anime".equals(kind);
        String q = x.query("q");
        int type = Exchange.toInt(x.query("type"), 0);
        int minScore = Exchange.toInt(x.query("score"), 0);
        int status = Exchange.toInt(x.query("status"), 0);
        int producer = Exchange.toInt(x.query("p"), 0);
        int rating = Exchange.toInt(x.query("r"), 0);
        int magazine = Exchange.toInt(x.query("mid"), 0);
        LocalDate from = dateParam(x, "sy", "sm", "sd", false);
        LocalDate to = dateParam(x, "ey", "em", "ed", true);
        boolean noAdult = "1".equals(x.query("gx"));
        List<Integer> genres = new ArrayList<>();
        for (String g : x.queryAll("genre[]")) {
            int id = Exchange.toInt(g, 0);
            if (id > 0) {
                genres.add(id);
            }
        }
        String[] types = anime ? ANIME_TYPES : MANGA_TYPES;
        List<Entry> result = new ArrayList<>();
        for (Entry e : anime ? new ArrayList<Entry>(Catalogue.ANIME) : new ArrayList<Entry>(Catalogue.MANGA)) {
            if (!e.matches(q)) {
                continue;
            }
            if (type > 0 && type <= types.length && !types[type - 1].equalsIgnoreCase(e.type)) {
                continue;
            }
            if (minScore > 0 && e.score < minScore) {
                continue;
            }
            if (status > 0 && status != airingId(e)) {
                continue;
            }
            if (from != null && (e.start == null || e.start.isBefore(from))) {
                continue;
            }
            if (noAdult && anime && ((Anime) e).rating.matches("R[+x] - .*")) {
                continue;
            }
            if (to != null && (e.end == null || e.end.isAfter(to))) {
                continue;
            }
            if (anime && producer > 0) {
                Anime a = (Anime) e;
                boolean hit = false;
                for (String c : a.studios) {
                    hit |= Catalogue.COMPANIES.get(c) == producer;
                }
                for (String c : a.producers) {
                    hit |= Catalogue.COMPANIES.get(c) == producer;
                }
                if (!hit) {
                    continue;
                }
            }
            if (anime && rating > 0 && rating <= RATINGS.length) {
                String code = RATINGS[rating - 1].substring(0, RATINGS[rating - 1].indexOf(" - "));
                String own = ((Anime) e).rating;
                if (!own.substring(0, Math.max(0, own.indexOf(" - "))).equals(code)) {
                    continue;
                }
            }
            if (!anime && magazine > 0) {
                Integer mid = ((Manga) e).serialization == null ? null : Catalogue.MAGAZINES.get(((Manga) e).serialization);
                if (mid == null || mid != magazine) {
                    continue;
                }
            }
            boolean genreOk = true;
            for (int g : genres) {
                boolean has = false;
                for (String name : e.genres) {
                    has |= Catalogue.GENRES.get(name) == g;
                }
                genreOk &= has;
            }
            if (!genreOk) {
                continue;
            }
            result.add(e);
        }
        int order = Exchange.toInt(x.query("o"), 1);
        Comparator<Entry> cmp;
        switch (order) {
            case 2:
                cmp = Comparator.comparing(e -> e.start == null ? LocalDate.MAX : e.start);
                break;
            case 3:
                cmp = Comparator.comparingDouble(e -> e.score);
                break;
            case 4:
                cmp = Comparator.comparingInt(e -> e.isAnime() ? ((Anime) e).episodes : ((Manga) e).chapters);
                break;
            case 5:
                cmp = Comparator.comparing(e -> e.end == null ? LocalDate.MAX : e.end);
                break;
            case 6:
                cmp = Comparator.comparing(e -> e.type);
                break;
            case 7:
                cmp = Comparator.comparingInt(e -> e.members);
                break;
            case 9:
                cmp = Comparator.comparingInt(e -> e.id);
                break;
            default:
                cmp = Comparator.comparing(e -> e.title.toLowerCase(Locale.ROOT));
        }
        if ("1".equals(x.query("w")) || order == 9) {
            cmp = cmp.reversed();
        }
        result.sort(cmp);
        return result;
    }

    private static void ranking(Exchange x, Session s, String kind) throws IOException {
        boolean anime = "anime".equals(kind);
        String type = x.query("type") == null ? "" : x.query("type");
        List<Entry> list = new ArrayList<>();
        for (Entry e : anime ? new ArrayList<Entry>(Catalogue.ANIME) : new ArrayList<Entry>(Catalogue.MANGA)) {
            boolean keep;
            switch (type) {
                case "":
                    keep = e.score > 0;
                    break;
                case "airing":
                    keep = e.airing == Catalogue.Airing.CURRENT && e.score > 0;
                    break;
                case "upcoming":
                    keep = e.airing == Catalogue.Airing.UPCOMING;
                    break;
                case "bypopularity":
                case "favorite":
                    keep = true;
                    break;
                default:
                    keep = e.type.replace(" ", "").equalsIgnoreCase(type)
                            || (type.endsWith("s") && e.type.replace(" ", "").equalsIgnoreCase(type.substring(0, type.length() - 1)));
            }
            if (keep) {
                list.add(e);
            }
        }
        if ("bypopularity".equals(type) || "upcoming".equals(type)) {
            list.sort((a, b) -> b.members - a.members);
        } else if ("favorite".equals(type)) {
            list.sort((a, b) -> b.favorites - a.favorites);
        } else {
            list.sort((a, b) -> Double.compare(b.score, a.score));
        }
        // Every kept entry goes into one table, with ranks counting up from 1. The limit query
        // that the real top lists use to page 50 rows at a time is not read here, so no offset is
        // ever applied and the rank of a row never depends on the page asked for.
        StringBuilder b = new StringBuilder("<table class=\"top-ranking-table\"><tr class=\"table-header\"><td>Rank</td><td>Title</td><td>Score</td></tr>\n");
        int rank = 1;
        for (Entry e : list) {
            String count = anime ? (((Anime) e).episodes > 0 ? String.valueOf(((Anime) e).episodes) : "?") + " eps"
                    : (((Manga) e).volumes > 0 ? String.valueOf(((Manga) e).volumes) : "?") + " vols";
            String period = e.start == null ? "?" : MONTH.format(e.start);
            period += " - " + (e.end == null ? "" : MONTH.format(e.end));
            b.append("<tr class=\"ranking-list\"><td class=\"rank ac\"><span class=\"top-anime-rank-text\">").append(rank++)
                    .append("</span></td><td class=\"title al va-t word-break\"><a class=\"hoverinfo_trigger fl-l ml12 mr8\" href=\"")
                    .append(url(e)).append("\"><img width=\"50\" height=\"70\" alt=\"").append(Exchange.esc(e.title))
                    .append("\" data-src=\"").append(thumb("50x70", image(e))).append("\"></a><div class=\"detail\">");
            String link = "<a class=\"hoverinfo_trigger fs14 fw-b\" href=\"" + url(e) + "\">" + Exchange.esc(e.title) + "</a>";
            b.append(anime ? "<div class=\"di-ib clearfix\">" + link + "</div>" : link);
            b.append("<div class=\"information di-ib mt4\">").append(Exchange.esc(e.type)).append(" (").append(count)
                    .append(")<br>").append(period.trim()).append("<br>").append(count(e.members))
                    .append(" members</div></div></td><td class=\"score ac fs14\"><div class=\"js-top-ranking-score-col di-ib al\"><span class=\"text on score-label\">")
                    .append(score(e)).append("</span></div></td></tr>\n");
        }
        b.append("</table>");
        String title = anime ? "Top Anime" : "Top Manga";
        x.html(page(s, title, content(title, b.toString())));
    }

    private static void season(Exchange x, Session s, String year, String season) throws IOException {
        int y = Exchange.toInt(year, -1);
        String name = season.toLowerCase(Locale.ROOT);
        Map<String, List<Anime>> byType = new LinkedHashMap<>();
        String[] keys = {"TV", "OVA", "Movie", "Special", "ONA"};
        for (String k : keys) {
            byType.put(k, new ArrayList<>());
        }
        for (Anime a : Catalogue.ANIME) {
            if (a.season != null && a.seasonYear == y && a.season.equals(name)) {
                byType.computeIfAbsent(a.type, k -> new ArrayList<>()).add(a);
            }
        }
        StringBuilder b = new StringBuilder();
        int key = 1;
        for (Map.Entry<String, List<Anime>> group : byType.entrySet()) {
            b.append("<div class=\"seasonal-anime-list js-seasonal-anime-list js-seasonal-anime-list-key-").append(key++)
                    .append("\"><div class=\"anime-header\">").append(group.getKey()).append("</div>");
            for (Anime a : group.getValue()) {
                b.append("<div class=\"js-seasonal-anime seasonal-anime\"><div class=\"title\"><p class=\"title-text\"><a href=\"")
                        .append(url(a)).append("\" class=\"link-title\">").append(Exchange.esc(a.title)).append("</a></p></div>")
                        .append("<div class=\"prodsrc\"><div class=\"eps\"><a href=\"").append(url(a)).append("/episode\"><span>")
                        .append(a.episodes > 0 ? String.valueOf(a.episodes) : "?").append(" eps</span></a></div></div>")
                        .append("<div class=\"genres\">");
                for (String g : a.genres) {
                    b.append("<span class=\"genre\"><a href=\"").append(BASE).append("/anime/genre/").append(Catalogue.GENRES.get(g))
                            .append("\">").append(Exchange.esc(g)).append("</a></span>");
                }
                b.append("</div><div class=\"image\"><a href=\"").append(url(a)).append("\"><img data-src=\"")
                        .append(thumb("167x242", image(a))).append("\" alt=\"").append(Exchange.esc(a.title)).append("\"></a></div>")
                        .append("<div class=\"information\"><div class=\"scormem\"><span class=\"score\">").append(score(a))
                        .append("</span> <span class=\"member\">").append(count(a.members)).append("</span></div></div></div>\n");
            }
            b.append("</div>\n");
        }
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + year + " Anime";
        x.html(page(s, title, content(title, b.toString())));
    }

    private static void prefixSearch(Exchange x) throws IOException {
        String kind = "manga".equals(x.query("type")) ? "manga" : "anime";
        String keyword = x.query("keyword");
        List<Object> items = new ArrayList<>();
        if (keyword != null && !keyword.trim().isEmpty()) {
            for (Entry e : Catalogue.all()) {
                if (e.kind.equals(kind) && e.matches(keyword)) {
                    Map<String, Object> payload = Json.obj("media_type", e.type,
                            "start_year", e.start == null ? null : e.start.getYear(),
                            e.isAnime() ? "aired" : "published", dates(e),
                            "score", score(e),
                            "status", airingText(e));
                    items.add(Json.obj("id", e.id, "type", kind, "name", e.title, "url", url(e),
                            "image_url", image(e), "thumbnail_url", thumb("116x180", image(e)),
                            "payload", payload, "es_score", e.members / 1000.0));
                }
            }
        }
        x.json(Json.obj("categories", Json.arr(Json.obj("type", kind, "items", items))));
    }

    // ---- users ----

    private static void userList(Exchange x, Session s, Catalogue.User u, String kind) throws IOException {
        boolean anime = "anime".equals(kind);
        Map<String, Object> items = new LinkedHashMap<>();
        int n = 0;
        // The data holds every row of the kind. The status query is never read, though the real
        // list pages use it to show one status and the stats links built in stats add it. A link
        // such as animelist/name?status=2 here returns the whole list, not just the completed
        // rows.
        for (ListEntry le : STATE.entries(u.name, kind)) {
            Entry e = le.entry();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", e.id);
            item.put("title", e.title);
            item.put("path", "/" + kind + "/" + e.id + "/" + e.slug());
            item.put("image", image(e).substring(CDN.length()));
            item.put("statusId", airingId(e));
            item.put("userStatusId", le.status);
            item.put("score", le.score);
            if (anime) {
                item.put("watchedEpisodes", le.progress);
                item.put("totalEpisodes", ((Anime) e).episodes);
            } else {
                item.put("readChapters", le.progress);
                item.put("totalChapters", ((Manga) e).chapters);
                item.put("readVolumes", le.volumes);
                item.put("totalVolumes", ((Manga) e).volumes);
            }
            items.put(String.valueOf(n++), item);
        }
        String data = Json.write(Json.obj("user", u.name, "items", items));
        String body = "<div id=\"app\" data-list=\"" + Exchange.esc(data) + "\" data-type=\"" + kind + "\"></div>";
        String title = u.name + "'s " + (anime ? "Anime" : "Manga") + " List";
        x.html(page(s, title, content(title, body)));
    }

    private static void profile(Exchange x, Session s, Catalogue.User u) throws IOException {
        // Last Online is only ever "Now" or "Yesterday". It is "Now" while some session in this
        // stub is signed in as the user, and "Yesterday" otherwise. The real profile shows the
        // user's actual last activity time.
        StringBuilder b = new StringBuilder("<div class=\"user-profile\"><div class=\"user-image mt8\"><img class=\"lazyload\" data-src=\"")
                .append(userImage(u.name)).append("\" alt=\"").append(Exchange.esc(u.name)).append("\"></div>")
                .append("<ul class=\"user-status border-top pb8 mb4\">")
                .append("<li class=\"clearfix\"><span class=\"user-status-title di-ib fl-l fw-b\">Last Online</span><span class=\"user-status-data di-ib fl-r\">")
                .append(STATE.signedIn(u.name) ? "Now" : "Yesterday").append("</span></li>")
                .append("<li class=\"clearfix\"><span class=\"user-status-title di-ib fl-l fw-b\">Birthday</span><span class=\"user-status-data di-ib fl-r\">")
                .append(Exchange.esc(u.birthday)).append("</span></li></ul></div>\n");
        b.append(stats(u.name, "anime")).append(stats(u.name, "manga"));
        b.append("<div class=\"user-friends\"><a href=\"").append(profileUrl(u.name)).append("/friends\">All (")
                .append(u.friends.size()).append(")</a></div>");
        x.html(page(s, u.name + "'s Profile", content(u.name + "'s Profile", b.toString())));
    }

    private static String stats(String user, String kind) {
        boolean anime = "anime".equals(kind);
        int[] counts = new int[7];
        int total = 0, repeats = 0, progress = 0, volumes = 0, scored = 0, scoreSum = 0;
        double minutes = 0;
        for (ListEntry le : STATE.entries(user, kind)) {
            int code = Exchange.toInt(le.status, 0);
            if (code >= 1 && code <= 6) {
                counts[code]++;
            }
            total++;
            repeats += le.repeats;
            progress += le.progress;
            volumes += le.volumes;
            if (le.score > 0) {
                scored++;
                scoreSum += le.score;
            }
            Entry e = le.entry();
            if (anime) {
                int m = ((Anime) e).minutes();
                minutes += (double) m * le.progress + (double) m * Math.max(((Anime) e).episodes, 0) * le.repeats;
            } else {
                minutes += 10.0 * le.progress;
            }
        }
        String[] labels = anime ? new String[] {"Watching", "Completed", "On-Hold", "Dropped", "Plan to Watch"}
                : new String[] {"Reading", "Completed", "On-Hold", "Dropped", "Plan to Read"};
        int[] codes = {1, 2, 3, 4, 6};
        StringBuilder b = new StringBuilder("<div class=\"stats ").append(kind).append("\"><h5>").append(anime ? "Anime" : "Manga")
                .append(" Stats</h5><div class=\"stat-score di-t w100 pt8\">")
                .append("<div class=\"di-tc al pl8 fs12 fw-b\"><span class=\"fn-grey2 fw-n\">Days:</span> ")
                .append(String.format(Locale.US, "%.1f", minutes / 1440.0)).append("</div>")
                .append("<div class=\"di-tc ar pr8 fs12 fw-b\"><span class=\"fn-grey2 fw-n\">Mean Score:</span> ")
                .append(String.format(Locale.US, "%.2f", scored == 0 ? 0.0 : (double) scoreSum / scored)).append("</div></div>")
                .append("<ul class=\"stats-status fl-l\">");
        for (int k = 0; k < labels.length; k++) {
            b.append("<li class=\"clearfix mb12\"><a class=\"circle ").append(kind).append(" fl-l\" href=\"").append(BASE).append("/")
                    .append(kind).append("list/").append(user).append("?status=").append(codes[k]).append("\">").append(labels[k])
                    .append("</a><span class=\"di-ib fl-r lh10\">").append(count(counts[codes[k]])).append("</span></li>");
        }
        b.append("</ul><ul class=\"stats-data fl-r\">")
                .append(statItem("Total Entries", total))
                .append(statItem(anime ? "Rewatched" : "Reread", repeats))
                .append(statItem(anime ? "Episodes" : "Chapters", progress));
        if (!anime) {
            b.append(statItem("Volumes", volumes));
        }
        return b.append("</ul></div>\n").toString();
    }

    private static String statItem(String label, int value) {
        return "<li class=\"clearfix mb12\"><span class=\"di-ib fl-l fn-grey2\">" + label
                + "</span><span class=\"di-ib fl-r\">" + count(value) + "</span></li>";
    }

    private static void friends(Exchange x, Session s, Catalogue.User u) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"majorPad\">");
        for (String f : u.friends) {
            Catalogue.User friend = Catalogue.user(f);
            // As on the profile page, the online column has only two values, taken from this
            // stub's sessions, rather than a real last-activity time.
            b.append("<div class=\"friendHolder\"><div class=\"friendBlock\">")
                    .append("<div class=\"picSurround\"><a href=\"").append(profileUrl(f)).append("\"><img data-src=\"")
                    .append(userImage(f)).append("\"></a></div>")
                    .append("<div><a href=\"").append(profileUrl(f)).append("\"><strong>").append(Exchange.esc(f)).append("</strong></a></div>")
                    .append("<div>").append(STATE.signedIn(f) ? "Now" : "Yesterday").append("</div>")
                    .append("<div>Friends since ").append(friend == null ? "" : Exchange.esc(friend.joined)).append("</div>")
                    .append("</div></div>");
        }
        b.append("</div>");
        x.html(page(s, u.name + "'s Friends", content(u.name + "'s Friends", b.toString())));
    }

    private static void history(Exchange x, Session s, Catalogue.User u, String kind) throws IOException {
        if (kind != null && !kind.equals("anime") && !kind.equals("manga")) {
            x.notFound();
            return;
        }
        StringBuilder b = new StringBuilder("<div class=\"history_content_wrapper\"><table width=\"100%\"><tr><td class=\"normal_header\" colspan=\"2\">")
                .append(Exchange.esc(u.name)).append("'s History</td></tr>\n");
        for (HistoryRow h : STATE.history(u.name, kind)) {
            Entry e = Catalogue.entry(h.kind, h.id);
            if (e == null) {
                continue;
            }
            b.append("<tr><td class=\"borderClass\"><a href=\"").append(BASE).append("/").append(h.kind).append(".php?id=")
                    .append(h.id).append("\">").append(Exchange.esc(e.title)).append("</a> ")
                    .append(e.isAnime() ? "ep." : "chap.").append(" <strong>").append(h.progress).append("</strong></td>")
                    .append("<td class=\"borderClass\" align=\"right\">").append(STAMP.format(h.when)).append("</td></tr>\n");
        }
        b.append("</table></div>");
        x.html(page(s, u.name + "'s History", content(u.name + "'s History", b.toString())));
    }

    private static void notifications(Exchange x, Session s) throws IOException {
        if (!requireUser(x, s)) {
            return;
        }
        String today = DAY.format(LocalDate.now());
        List<Object> items = new ArrayList<>();
        List<Object> airing = new ArrayList<>();
        List<ListEntry> animeList = STATE.entries(s.user, "anime");
        for (ListEntry le : animeList) {
            Entry e = le.entry();
            if ("1".equals(le.status) && e.airing == Catalogue.Airing.CURRENT) {
                airing.add(Json.obj("title", e.title, "url", url(e)));
            }
            for (Catalogue.Relation r : e.relations) {
                if (r.target.isAnime() && STATE.entry(s.user, "anime", r.target.id) == null) {
                    items.add(Json.obj("id", "related-" + e.id + "-" + r.target.id, "typeIdentifier", "related_anime_add",
                            "categoryName", today, "isRead", false, "url", url(r.target),
                            "anime", Json.obj("title", r.target.title, "url", url(r.target)), "relation", r.type));
                }
            }
        }
        if (!airing.isEmpty()) {
            items.add(0, Json.obj("id", "on-air-" + LocalDate.now(), "typeIdentifier", "on_air", "categoryName", today,
                    "isRead", false, "date", DateTimeFormatter.ofPattern("MMM d", Locale.US).format(LocalDate.now()),
                    "animes", airing));
        }
        for (Catalogue.Social n : Catalogue.SOCIAL) {
            if (!n.user.equalsIgnoreCase(s.user)) {
                continue;
            }
            Map<String, Object> item = Json.obj("id", String.valueOf(n.id), "typeIdentifier", n.kind,
                    "categoryName", DAY.format(n.date), "isRead", false);
            if ("profile_comment".equals(n.kind)) {
                item.put("commentUserName", n.from);
                item.put("text", n.text);
                item.put("url", profileUrl(s.user));
            } else {
                item.put("friendName", n.from);
                item.put("url", profileUrl(n.from));
            }
            items.add(item);
        }
        // Every item is built with isRead false, and unreadCount is simply the number of items.
        // The real site keeps read state per notification, which this stub never records, so the
        // same notifications come back unread on every request.
        String json = Json.write(Json.obj("items", items, "unreadCount", items.size()));
        String body = "<div id=\"notification-root\"></div>\n<script type=\"text/javascript\">\nwindow.MAL.notification = "
                + json + ";\n</script>";
        x.html(page(s, "Notifications", content("Notifications", body)));
    }

    // ---- list changes ----

    private static void ownList(Exchange x, Session s, List<String> p) throws IOException {
        if (p.size() == 2 && "get_list_item".equals(p.get(1))) {
            getListItem(x, s);
            return;
        }
        if (p.size() == 3 && ("anime".equals(p.get(1)) || "manga".equals(p.get(1)))
                && ("add.json".equals(p.get(2)) || "edit.json".equals(p.get(2)))) {
            jsonChange(x, s, p.get(1), "add.json".equals(p.get(2)));
            return;
        }
        if (p.size() == 4 && ("anime".equals(p.get(1)) || "manga".equals(p.get(1)))) {
            Entry e = Catalogue.entry(p.get(1), Exchange.toInt(p.get(2), -1));
            if (e != null && "edit".equals(p.get(3))) {
                editPage(x, s, e);
                return;
            }
            if (e != null && "delete".equals(p.get(3)) && x.isPost()) {
                delete(x, s, e);
                return;
            }
        }
        x.notFound();
    }

    private static Object code(String status) {
        int n = Exchange.toInt(status, Integer.MIN_VALUE);
        return n == Integer.MIN_VALUE ? (Object) status : (Object) n;
    }

    private static Map<String, Object> itemJson(ListEntry le) {
        boolean anime = "anime".equals(le.kind);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(anime ? "anime_id" : "manga_id", le.id);
        m.put("status", code(le.status));
        m.put("score", le.score);
        if (anime) {
            m.put("completed_episode_num", le.progress);
            m.put("num_watched_times", le.repeats);
            m.put("is_rewatching", le.repeating ? 1 : 0);
        } else {
            m.put("completed_chapter_num", le.progress);
            m.put("completed_volume_num", le.volumes);
            m.put("num_read_times", le.repeats);
            m.put("is_rereading", le.repeating ? 1 : 0);
        }
        m.put("start_date", le.start == null ? null : le.start.toString());
        m.put("finish_date", le.finish == null ? null : le.finish.toString());
        m.put("tags", le.tags);
        m.put("comments", le.notes);
        return m;
    }

    private static void getListItem(Exchange x, Session s) throws IOException {
        if (s.user == null) {
            x.json(401, Json.obj("errors", Json.arr(Json.obj("message", "You must be logged in."))));
            return;
        }
        String kind = "manga".equals(x.query("list")) ? "manga" : "anime";
        int id = Exchange.toInt(x.query("id"), -1);
        if (Catalogue.entry(kind, id) == null) {
            x.json(404, Json.obj("errors", Json.arr(Json.obj("message", "No such " + kind + "."))));
            return;
        }
        ListEntry le = STATE.entry(s.user, kind, id);
        x.json(le == null ? new LinkedHashMap<String, Object>() : itemJson(le));
    }

    private static void error(Exchange x, int status, String message) throws IOException {
        x.json(status, Json.obj("errors", Json.arr(Json.obj("message", message))));
    }

    private static void jsonChange(Exchange x, Session s, String kind, boolean add) throws IOException {
        if (!x.isPost()) {
            error(x, 405, "POST only.");
            return;
        }
        if (s.user == null) {
            error(x, 401, "You must be logged in.");
            return;
        }
        if (!s.csrf.equals(x.header("X-CSRF-Token"))) {
            error(x, 400, "Invalid CSRF token.");
            return;
        }
        Map<String, Object> body = Json.parseObject(x.body());
        if (body == null) {
            error(x, 400, "The request body is not a JSON object.");
            return;
        }
        boolean anime = "anime".equals(kind);
        int id = Json.toInt(body.get(anime ? "anime_id" : "manga_id"), -1);
        Entry e = Catalogue.entry(kind, id);
        if (e == null) {
            error(x, 400, "Invalid " + kind + " id.");
            return;
        }
        Object status = body.get("status");
        int score = Json.toInt(body.get("score"), 0);
        int progress = Json.toInt(body.get(anime ? "num_watched_episodes" : "num_read_chapters"), 0);
        int volumes = anime ? 0 : Json.toInt(body.get("num_read_volumes"), 0);
        String problem = check(e, Json.str(status), score, progress, volumes);
        if (problem != null) {
            error(x, 400, problem);
            return;
        }
        ListEntry le;
        int before;
        synchronized (STATE) {
            le = STATE.entry(s.user, kind, id);
            if (add && le != null) {
                error(x, 400, "This " + kind + " is already on your list.");
                return;
            }
            if (!add && le == null) {
                error(x, 400, "This " + kind + " is not on your list.");
                return;
            }
            if (le == null) {
                le = STATE.add(s.user, kind, id);
            }
            before = le.progress;
            le.status = Json.str(status);
            le.score = score;
            le.progress = progress;
            if (!anime) {
                le.volumes = volumes;
            }
            STATE.progressed(s.user, le, before);
        }
        x.json(itemJson(le));
    }

    /** Why the values can't be stored, or null when they can. */
    private static String check(Entry e, String status, int score, int progress, int volumes) {
        if (status == null || status.isEmpty()) {
            return "The status is missing.";
        }
        if (score < 0 || score > 10) {
            return "The score must be between 0 and 10.";
        }
        int total = e.isAnime() ? ((Anime) e).episodes : ((Manga) e).chapters;
        if (progress < 0 || (total > 0 && progress > total)) {
            return "The " + (e.isAnime() ? "episodes" : "chapters") + " must be between 0 and " + total + ".";
        }
        if (!e.isAnime() && (volumes < 0 || (((Manga) e).volumes > 0 && volumes > ((Manga) e).volumes))) {
            return "The volumes must be between 0 and " + ((Manga) e).volumes + ".";
        }
        return null;
    }

    private static void editPage(Exchange x, Session s, Entry e) throws IOException {
        if (!requireUser(x, s)) {
            return;
        }
        boolean anime = e.isAnime();
        String f = anime ? "add_anime" : "add_manga";
        ListEntry le = STATE.entry(s.user, e.kind, e.id);
        if (le == null) {
            x.html(404, page(s, "Edit", content("Edit " + e.title, "<div class=\"badresult\">This "
                    + e.kind + " is not on your list.</div>")));
            return;
        }
        String message = null;
        if (x.isPost()) {
            if (!s.csrf.equals(x.form("csrf_token"))) {
                x.html(400, page(s, "Edit", content("Edit " + e.title, "<div class=\"badresult\">Invalid CSRF token.</div>")));
                return;
            }
            String status = x.form(f + "[status]");
            int score = Exchange.toInt(x.form(f + "[score]"), 0);
            String progressField = x.form(f + (anime ? "[num_watched_episodes]" : "[num_read_chapters]"));
            int progress = Exchange.toInt(progressField, le.progress);
            int volumes = anime ? 0 : Exchange.toInt(x.form(f + "[num_read_volumes]"), le.volumes);
            String problem = check(e, status == null ? le.status : status, score, progress, volumes);
            if (problem != null) {
                x.html(400, page(s, "Edit", content("Edit " + e.title, "<div class=\"badresult\">" + Exchange.esc(problem) + "</div>")));
                return;
            }
            synchronized (STATE) {
                int before = le.progress;
                if (status != null && !status.isEmpty()) {
                    le.status = status;
                }
                le.score = score;
                le.progress = progress;
                le.volumes = volumes;
                le.start = formDate(x, f + "[start_date]");
                le.finish = formDate(x, f + "[finish_date]");
                le.tags = x.form(f + "[tags]") == null ? "" : x.form(f + "[tags]");
                le.notes = x.form(f + "[comments]") == null ? le.notes : x.form(f + "[comments]");
                le.repeats = Exchange.toInt(x.form(f + (anime ? "[num_watched_times]" : "[num_read_times]")), 0);
                le.repeating = x.form(f + (anime ? "[is_rewatching]" : "[is_rereading]")) != null;
                STATE.progressed(s.user, le, before);
            }
            message = "Successfully updated entry.";
        }
        x.html(page(s, "Edit " + e.title, content("Edit " + e.title, editForm(e, le, message))));
    }

    private static LocalDate formDate(Exchange x, String prefix) throws IOException {
        int y = Exchange.toInt(x.form(prefix + "[year]"), 0);
        int m = Exchange.toInt(x.form(prefix + "[month]"), 0);
        int d = Exchange.toInt(x.form(prefix + "[day]"), 0);
        if (y <= 0 || m < 1 || m > 12 || d < 1) {
            return null;
        }
        LocalDate first = LocalDate.of(y, m, 1);
        return d > first.lengthOfMonth() ? null : first.withDayOfMonth(d);
    }

    private static String option(String value, String text, boolean selected) {
        return "<option value=\"" + Exchange.esc(value) + "\"" + (selected ? " selected" : "") + ">" + Exchange.esc(text) + "</option>";
    }

    private static String dateSelects(String name, LocalDate date) {
        StringBuilder b = new StringBuilder("<select name=\"").append(name).append("[month]\">").append(option("", "", false));
        for (int k = 1; k <= 12; k++) {
            b.append(option(String.valueOf(k), MONTHS[k - 1], date != null && date.getMonthValue() == k));
        }
        b.append("</select><select name=\"").append(name).append("[day]\">").append(option("", "", false));
        for (int k = 1; k <= 31; k++) {
            b.append(option(String.valueOf(k), String.valueOf(k), date != null && date.getDayOfMonth() == k));
        }
        b.append("</select><select name=\"").append(name).append("[year]\">").append(option("", "", false));
        int last = Math.max(LocalDate.now().getYear() + 1, date == null ? 0 : date.getYear());
        int first = Math.min(1990, date == null ? 1990 : date.getYear());
        for (int k = last; k >= first; k--) {
            b.append(option(String.valueOf(k), String.valueOf(k), date != null && date.getYear() == k));
        }
        return b.append("</select>").toString();
    }

    private static String editForm(Entry e, ListEntry le, String message) {
        boolean anime = e.isAnime();
        String f = anime ? "add_anime" : "add_manga";
        StringBuilder b = new StringBuilder();
        if (message != null) {
            b.append("<div class=\"goodresult\">").append(Exchange.esc(message)).append("</div>");
        }
        b.append("<form id=\"main-form\" method=\"post\" action=\"").append(BASE).append("/ownlist/").append(e.kind).append("/")
                .append(e.id).append("/edit\">")
                .append("<input type=\"hidden\" name=\"").append(e.kind).append("_id\" value=\"").append(e.id).append("\">")
                .append("<input type=\"checkbox\" name=\"").append(f).append("[is_").append(anime ? "rewatching" : "rereading")
                .append("]\" value=\"1\"").append(le.repeating ? " checked" : "").append(">");
        String[] names = anime ? new String[] {"Watching", "Completed", "On-Hold", "Dropped", "Plan to Watch"}
                : new String[] {"Reading", "Completed", "On-Hold", "Dropped", "Plan to Read"};
        String[] codes = {"1", "2", "3", "4", "6"};
        b.append("<select name=\"").append(f).append("[status]\" id=\"").append(f).append("_status\">");
        boolean known = false;
        for (int k = 0; k < codes.length; k++) {
            boolean sel = codes[k].equals(le.status);
            known |= sel;
            b.append(option(codes[k], names[k], sel));
        }
        if (!known && le.status != null) {
            b.append(option(le.status, le.status, true));
        }
        b.append("</select>");
        if (anime) {
            b.append("<input type=\"text\" name=\"add_anime[num_watched_episodes]\" value=\"").append(le.progress).append("\">");
        } else {
            b.append("<input type=\"text\" name=\"add_manga[num_read_volumes]\" value=\"").append(le.volumes).append("\">")
                    .append("<input type=\"text\" name=\"add_manga[num_read_chapters]\" value=\"").append(le.progress).append("\">");
        }
        b.append("<select name=\"").append(f).append("[score]\">").append(option("", "Select score", le.score == 0));
        for (int k = 10; k >= 1; k--) {
            b.append(option(String.valueOf(k), "(" + k + ") " + SCORE_NAMES[k - 1], le.score == k));
        }
        b.append("</select>");
        b.append(dateSelects(f + "[start_date]", le.start)).append(dateSelects(f + "[finish_date]", le.finish));
        b.append("<textarea name=\"").append(f).append("[tags]\">").append(Exchange.esc(le.tags)).append("</textarea>");
        // The priority select always marks Low as selected, and editPage never reads the posted
        // priority field. The real edit form stores the chosen priority and shows it again when
        // the form is reopened.
        b.append("<select name=\"").append(f).append("[priority]\">").append(option("0", "Low", true))
                .append(option("1", "Medium", false)).append(option("2", "High", false)).append("</select>");
        b.append("<input type=\"text\" name=\"").append(f).append(anime ? "[num_watched_times]" : "[num_read_times]")
                .append("\" value=\"").append(le.repeats).append("\">");
        b.append("<textarea name=\"").append(f).append("[comments]\">").append(Exchange.esc(le.notes)).append("</textarea>");
        b.append("<input type=\"submit\" value=\"Submit\" class=\"main_submit\"></form>");
        return b.toString();
    }

    private static void delete(Exchange x, Session s, Entry e) throws IOException {
        if (s.user == null) {
            x.html(401, page(s, "Delete", content("Delete", "<div class=\"badresult\">You must be logged in.</div>")));
            return;
        }
        if (!s.csrf.equals(x.form("csrf_token"))) {
            x.html(400, page(s, "Delete", content("Delete", "<div class=\"badresult\">Invalid CSRF token.</div>")));
            return;
        }
        if (!STATE.remove(s.user, e.kind, e.id)) {
            x.html(404, page(s, "Delete", content("Delete", "<div class=\"badresult\">This " + e.kind
                    + " is not on your list.</div>")));
            return;
        }
        x.html(page(s, "Delete", content("Delete", "<div class=\"goodresult\">Successfully deleted entry.</div>")));
    }
}
