// Stand-in for mydramalist.com and its image host i.mydramalist.com: the pages and API calls the
// app's MyDramaList code reads (the /signin form that sets the jl_sess cookie, the header's profile
// link, sign-out, the users' dramalist pages, the /v1/users/watchaction calls with ?token= for
// reading, changing and removing a list entry, /v1/trailers, title pages with their reviews and
// recommendations, the newest and top lists of movies and shows, search), made from the shared
// Catalogue and the per-user list state kept here. The image host answers every path with a
// generated PNG.
package sites;

import static sites.Catalogue.slug;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sites.Catalogue.Anime;

/**
 * Builds every HTML page and JSON answer from the shared Catalogue and one static State. List
 * changes made through the watchaction calls show on the dramalist pages until reset() restores
 * the seeded anime-only lists and drops all sessions.
 */
public final class MyDramaList implements Site {
    static final String BASE = "https://mydramalist.com";
    static final String IMAGES = "https://i.mydramalist.com";
    /** The session cookie; its value is also the token of the /v1 API calls. */
    static final String SESSION_COOKIE = "jl_sess";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    /** The list headings of a dramalist page, in the order of the watch_status codes 1 to 5. */
    private static final String[] HEADINGS = {"Currently Watching", "Completed", "Plan to Watch", "On-hold", "Dropped"};

    private static final State STATE = new State();
    /** The token that title pages give visitors who are not signed in (it reads trailers only). */
    private static final String PAGE_TOKEN = Sessions.token(16);

    /** The live list and session state, for tests to read and reset. */
    public static State state() {
        return STATE;
    }

    /** The site's watch_status codes: watching 1, completed 2, plan to watch 3, on-hold 4, dropped 5. */
    public static int statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case CURRENT: return 1;
            case COMPLETED: return 2;
            case PLANNED: return 3;
            case ON_HOLD: return 4;
            default: return 5;
        }
    }

    // ---- state ----

    /** One title of a user's list. */
    public static final class ListEntry {
        public final int id;
        /** The watch_status code (see statusCode). */
        public int status;
        public int episodeSeen;
        /** 0 to 10 in halves; 0 when not scored. */
        public double score;
        public int priority, timesRewatched, rewatchValue;
        public LocalDate start, finish;
        public String note = "", tags = "";

        ListEntry(int id) {
            this.id = id;
        }

        public Anime title() {
            return Catalogue.anime(id);
        }

        @Override
        public String toString() {
            return "title " + id + " status=" + status + " episodes=" + episodeSeen + " score=" + score + " start=" + start
                    + " finish=" + finish + " note=" + note;
        }
    }

    public static final class State {
        private final UserLists<Integer, ListEntry> lists = new UserLists<>();
        /** By jl_sess value, each signed in. */
        private final Sessions sessions = new Sessions();

        State() {
            reset();
        }

        /** Back to the catalogue's starting lists (anime only), no sessions. */
        public synchronized void reset() {
            lists.clear();
            sessions.clear();
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                if (seed.entry.isAnime()) {
                    ListEntry e = new ListEntry(seed.entry.id);
                    e.status = statusCode(seed.status);
                    e.episodeSeen = seed.progress;
                    e.score = seed.score;
                    e.timesRewatched = seed.repeats;
                    e.start = seed.start;
                    e.finish = seed.finish;
                    e.note = seed.notes;
                    e.tags = seed.tags;
                    lists.put(seed.user, e.id, e);
                }
            }
        }

        /** The user's row for that title, or null when not listed. */
        public synchronized ListEntry entry(String user, int id) {
            return lists.get(user, id);
        }

        /** The user's rows, by title. */
        public synchronized List<ListEntry> entries(String user) {
            return lists.byTitle(user, e -> true, ListEntry::title);
        }

        /** True while some session is signed in as the user. */
        public synchronized boolean signedIn(String user) {
            return sessions.signedIn(user);
        }

        synchronized ListEntry add(String user, int id) {
            return lists.put(user, id, new ListEntry(id));
        }

        synchronized boolean remove(String user, int id) {
            return lists.remove(user, id);
        }

        /** The user signed in with that jl_sess value, or null. */
        synchronized String user(String session) {
            Sessions.Session s = sessions.get(session);
            return s == null ? null : s.user;
        }

        synchronized String newSession(String user) {
            Sessions.Session s = sessions.open(20, 0);
            s.user = user;
            return s.id;
        }

        synchronized void endSession(String session) {
            sessions.remove(session);
        }

        /** Some jl_sess value of the user, or null. */
        synchronized String sessionOf(String user) {
            Sessions.Session s = sessions.find(x -> user.equals(x.user));
            return s == null ? null : s.id;
        }
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "mydramalist.com".equals(host) || "www.mydramalist.com".equals(host) || "i.mydramalist.com".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        if ("i.mydramalist.com".equals(x.host())) {
            x.png();
            return;
        }
        List<String> p = x.segments();
        String first = p.isEmpty() ? "" : p.get(0);
        String user = STATE.user(x.cookie(SESSION_COOKIE));
        switch (first) {
            case "":
                home(x, user);
                return;
            case "signin":
                signIn(x);
                return;
            case "signout":
                STATE.endSession(x.cookie(SESSION_COOKIE));
                x.redirect(BASE + "/");
                return;
            case "profile":
                if (p.size() == 1) {
                    if (user == null) {
                        x.redirect(BASE + "/signin");
                    } else {
                        profile(x, user, Catalogue.user(user));
                    }
                    return;
                }
                if (p.size() == 2 && Catalogue.user(p.get(1)) != null) {
                    profile(x, user, Catalogue.user(p.get(1)));
                    return;
                }
                x.notFound();
                return;
            case "dramalist":
                if (p.size() == 2 && Catalogue.user(p.get(1)) != null) {
                    dramalist(x, user, Catalogue.user(p.get(1)));
                    return;
                }
                x.notFound();
                return;
            case "v1":
                api(x, p);
                return;
            case "movies":
            case "shows":
                if (p.size() == 2 && ("newest".equals(p.get(1)) || "top".equals(p.get(1)))) {
                    listPage(x, user, "movies".equals(first), "top".equals(p.get(1)));
                    return;
                }
                x.notFound();
                return;
            case "search":
                search(x, user);
                return;
            // The header's /signup link is not routed and ends at notFound here, while
            // mydramalist.com serves a sign-up page there.
            default:
                Anime a = byPath(first);
                if (a != null && p.size() == 1) {
                    titlePage(x, user, a);
                    return;
                }
                if (a != null && p.size() == 2 && "recs".equals(p.get(1))) {
                    recommendations(x, user, a);
                    return;
                }
                if (a != null && p.size() == 2 && "reviews".equals(p.get(1))) {
                    reviews(x, user, a);
                    return;
                }
                x.notFound();
        }
    }

    // ---- names, links, images ----

    /** "101-harbor-lights" gives that title. */
    private static Anime byPath(String segment) {
        int dash = segment.indexOf('-');
        Anime a = Catalogue.anime(Exchange.toInt(dash > 0 ? segment.substring(0, dash) : segment, -1));
        return a != null && segment.equals(a.id + "-" + slug(a.title)) ? a : null;
    }

    private static String url(Anime a) {
        return BASE + "/" + a.id + "-" + slug(a.title);
    }

    private static String cover(Anime a) {
        return IMAGES + "/" + a.id + "_4c.jpg";
    }

    private static String thumbnail(Anime a) {
        return IMAGES + "/" + a.id + "_4t.jpg";
    }

    private static String avatar(String user) {
        return IMAGES + "/avatars/" + slug(user) + "_2t.jpg";
    }

    private static String kind(Anime a) {
        return "Movie".equals(a.type) ? "Movie" : "TV".equals(a.type) ? "Drama" : "Special";
    }

    private static String episodes(Anime a) {
        return a.episodes > 0 ? String.valueOf(a.episodes) : "?";
    }

    private static String score(double score) {
        return String.format(Locale.US, "%.1f", score);
    }

    // ---- page frame ----

    private static String page(String user, String title, String body, boolean withToken) {
        StringBuilder b = new StringBuilder(4096);
        b.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(Exchange.esc(title))
                .append(" - MyDramaList</title></head><body>\n<nav class=\"navbar\"><a class=\"navbar-brand\" href=\"")
                .append(BASE).append("/\">MyDramaList</a><ul class=\"nav header-user\">");
        if (user != null) {
            b.append("<li class=\"dropdown\"><a class=\"dropdown-toggle\" href=\"#\">").append(Exchange.esc(user))
                    .append("</a><div class=\"dropdown-menu\"><a href=\"").append(BASE).append("/profile/").append(user)
                    .append("\">Profile</a><a href=\"").append(BASE).append("/dramalist/").append(user)
                    .append("\">Dramalist</a><a href=\"").append(BASE).append("/signout\">Log Out</a></div></li>");
        } else {
            b.append("<li><a href=\"").append(BASE).append("/signin\">Log In</a></li><li><a href=\"").append(BASE)
                    .append("/signup\">Sign Up</a></li>");
        }
        b.append("</ul></nav>\n<div class=\"app-body\"><div class=\"container-fluid\">").append(body).append("</div></div>\n");
        if (withToken) {
            b.append("<script>EntryPoint.main.SetToken(\"").append(user != null ? sessionOf(user) : PAGE_TOKEN)
                    .append("\");</script>\n");
        }
        b.append("</body></html>\n");
        return b.toString();
    }

    /** Some jl_sess value of the signed-in user, for the page script. */
    private static String sessionOf(String user) {
        String session = STATE.sessionOf(user);
        return session != null ? session : PAGE_TOKEN;
    }

    private static void home(Exchange x, String user) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-8\"><div class=\"box\"><div class=\"box-header\">")
                .append("<h3>Currently Airing</h3></div><ul>");
        for (Anime a : Catalogue.ANIME) {
            if (a.airing == Catalogue.Airing.CURRENT) {
                b.append("<li><a href=\"").append(url(a)).append("\">").append(Exchange.esc(a.title)).append("</a></li>");
            }
        }
        b.append("</ul></div></div></div>");
        x.html(page(user, "Asian Dramas and Movies", b.toString(), false));
    }

    // ---- sign-in, profile ----

    private static void signIn(Exchange x) throws IOException {
        String error = null;
        if (x.isPost()) {
            Catalogue.User u = Catalogue.signIn(x.form("username"), x.form("password"));
            if (u != null) {
                x.setCookie(SESSION_COOKIE, STATE.newSession(u.name));
                x.redirect(BASE + "/profile");
                return;
            }
            error = "Invalid email or password.";
        }
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-4\"><div class=\"box\"><div class=\"box-body\">");
        if (error != null) {
            b.append("<div class=\"alert alert-danger\">").append(Exchange.esc(error)).append("</div>");
        }
        b.append("<form method=\"post\" action=\"").append(BASE).append("/signin\">")
                .append("<input type=\"text\" name=\"username\" placeholder=\"Email or username\">")
                .append("<input type=\"password\" name=\"password\"><button type=\"submit\">Log In</button></form>")
                .append("</div></div></div></div>");
        x.html(page(null, "Log In", b.toString(), false));
    }

    private static void profile(Exchange x, String user, Catalogue.User u) throws IOException {
        x.html(page(user, u.name, "<div class=\"row\"><div class=\"col-lg-4\"><div class=\"box\"><div class=\"box-body\">"
                + "<img src=\"" + avatar(u.name) + "\" alt=\"\"><h1>" + Exchange.esc(u.name) + "</h1><ul class=\"list\">"
                + "<li><b>Location:</b> " + Exchange.esc(u.location) + "</li><li><b>Gender:</b> " + Exchange.esc(u.gender)
                + "</li><li><b>Join Date:</b> " + Exchange.esc(u.joined) + "</li></ul><a href=\"" + BASE + "/dramalist/"
                + u.name + "\">Dramalist</a></div></div></div></div>", false));
    }

    // ---- the user's list ----

    private static void dramalist(Exchange x, String user, Catalogue.User owner) throws IOException {
        List<ListEntry> rows = STATE.entries(owner.name);
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-12\"><div class=\"style-default\">");
        for (int code = 1; code <= HEADINGS.length; code++) {
            b.append("<div class=\"box\"><div class=\"box-header\"><h3>").append(HEADINGS[code - 1])
                    .append("</h3></div><div class=\"mylist\"><table class=\"table\"><thead><tr><th>#</th><th>Title</th>")
                    .append("<th>Country</th><th>Year</th><th>Type</th><th>Score</th><th>Progress</th></tr></thead><tbody>");
            int n = 0;
            for (ListEntry le : rows) {
                if (le.status != code) {
                    continue;
                }
                Anime a = le.title();
                // Every row's country is the fixed text Japan, while mydramalist.com shows each
                // title's own country of origin.
                b.append("<tr id=\"ml").append(a.id).append("\"><td>").append(++n).append("</td><td>")
                        .append("<a class=\"title\" title=\"").append(Exchange.esc(a.title)).append("\" href=\"").append(url(a))
                        .append("\">").append(Exchange.esc(a.title)).append("</a> <button class=\"btn-manage-list\" data-id=\"")
                        .append(a.id).append("\">Edit</button></td><td>Japan</td><td>")
                        .append(a.start == null ? "TBA" : a.start.getYear()).append("</td><td>").append(kind(a))
                        .append("</td><td><span class=\"score\">").append(score(le.score)).append("</span></td><td>")
                        .append("<span class=\"episode-seen\">").append(le.episodeSeen).append("</span>/")
                        .append("<span class=\"episode-total\">").append(episodes(a)).append("</span></td></tr>");
            }
            b.append("</tbody></table></div></div>\n");
        }
        b.append("</div></div></div>");
        x.html(page(user, owner.name + "'s Dramalist", b.toString(), false));
    }

    // ---- the /v1 API ----

    private static void api(Exchange x, List<String> p) throws IOException {
        if (p.size() == 4 && "users".equals(p.get(1)) && "watchaction".equals(p.get(2))) {
            watchAction(x, Catalogue.anime(Exchange.toInt(p.get(3), -1)));
            return;
        }
        if (p.size() == 3 && "trailers".equals(p.get(1)) && "GET".equals(x.method())) {
            String token = x.query("token");
            if (!PAGE_TOKEN.equals(token) && STATE.user(token) == null) {
                x.json(401, Json.obj("error", true, "message", "Invalid token."));
                return;
            }
            // A trailer's id is the id of its title.
            Anime a = Catalogue.anime(Exchange.toInt(p.get(2), -1));
            if (a == null || a.trailer == null) {
                x.json(404, Json.obj("error", true, "message", "Trailer not found."));
                return;
            }
            x.json(Json.obj("trailer", Json.obj("id", a.id, "title", a.title,
                    "trailer", Json.obj("provider", "youtube", "source", "https://www.youtube.com/watch?v=" + a.trailer))));
            return;
        }
        x.json(404, Json.obj("error", true, "message", "Not found."));
    }

    private static void watchAction(Exchange x, Anime a) throws IOException {
        if ("OPTIONS".equals(x.method())) {
            x.setHeader("Allow", "GET, PATCH, DELETE, OPTIONS");
            x.empty(204);
            return;
        }
        String user = STATE.user(x.query("token"));
        if (user == null) {
            x.json(401, Json.obj("code", 401, "message", "You must be logged in."));
            return;
        }
        if (a == null) {
            x.json(404, Json.obj("code", 404, "message", "Title not found."));
            return;
        }
        synchronized (STATE) {
            ListEntry le = STATE.entry(user, a.id);
            switch (x.method()) {
                case "GET":
                    x.json(Json.obj("data", data(a, le), "title", Json.obj("id", a.id, "title", a.title,
                            "episodes", a.episodes, "thumbnail", thumbnail(a), "url", url(a))));
                    return;
                case "DELETE":
                    if (le == null) {
                        x.json(404, Json.obj("code", 1, "message", "This title is not on your list."));
                        return;
                    }
                    STATE.remove(user, a.id);
                    x.json(Json.obj("code", 0, "message", "Removed from your list."));
                    return;
                case "PATCH":
                case "POST":
                    change(x, user, a, le);
                    return;
                default:
                    x.json(405, Json.obj("code", 405, "message", "Method not allowed."));
            }
        }
    }

    /** The list record of a title; a title not on the list gives watch_status 0 and status false. */
    private static Map<String, Object> data(Anime a, ListEntry le) {
        return Json.obj("id", a.id, "watch_status", le == null ? 0 : le.status, "episode_seen", le == null ? 0 : le.episodeSeen,
                "score", le == null ? 0 : le.score, "priority", le == null ? 0 : le.priority,
                "times_rewatched", le == null ? 0 : le.timesRewatched, "rewatch_value", le == null ? 0 : le.rewatchValue,
                "date_start", le == null || le.start == null ? null : le.start.toString(),
                "date_finish", le == null || le.finish == null ? null : le.finish.toString(),
                "note", le == null ? "" : le.note, "tags", le == null ? "" : le.tags, "status", le != null,
                "social", Json.obj("facebook", false));
    }

    /** PATCH: the form the app sends (watch_status, episode_seen, score, dates, note, tags, …). */
    private static void change(Exchange x, String user, Anime a, ListEntry le) throws IOException {
        int status = Exchange.toInt(x.form("watch_status"), 0);
        if (status < 1 || status > 5) {
            if (le == null) {
                x.json(400, Json.obj("code", 1, "message", "Choose a status for this title."));
                return;
            }
            status = le.status;
        }
        String seen = x.form("episode_seen");
        int episodeSeen = seen == null || "null".equals(seen) ? (le == null ? 0 : le.episodeSeen) : Exchange.toInt(seen, -1);
        double score;
        try {
            score = x.form("score") == null ? (le == null ? 0 : le.score) : Double.parseDouble(x.form("score"));
        } catch (NumberFormatException ex) {
            score = -1;
        }
        if (episodeSeen < 0 || (a.episodes > 0 && episodeSeen > a.episodes) || score < 0 || score > 10) {
            x.json(400, Json.obj("code", 1, "message", "Invalid episodes or score."));
            return;
        }
        if (le == null) {
            le = STATE.add(user, a.id);
        }
        le.episodeSeen = status == 2 && le.status != 2 && a.episodes > 0 ? a.episodes : episodeSeen;
        le.status = status;
        le.score = score;
        le.priority = Exchange.toInt(x.form("priority"), le.priority);
        le.timesRewatched = Exchange.toInt(x.form("times_rewatched"), le.timesRewatched);
        le.rewatchValue = Exchange.toInt(x.form("rewatch_value"), le.rewatchValue);
        if (x.form("date_start") != null) {
            le.start = date(x.form("date_start"));
        }
        if (x.form("date_finish") != null) {
            le.finish = date(x.form("date_finish"));
        }
        if (x.form("note") != null) {
            le.note = x.form("note");
        }
        if (x.form("tags") != null) {
            le.tags = x.form("tags");
        }
        x.json(Json.obj("code", 0, "data", data(a, le)));
    }

    /** "2023-04-05" gives that day; "0000-00-00", blank or anything else gives null. */
    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    // ---- title pages ----

    private static void titlePage(Exchange x, String user, Anime a) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-8\"><div class=\"box\">");
        b.append("<div class=\"box-header\"><h1 class=\"film-title\"><a href=\"").append(url(a)).append("\">")
                .append(Exchange.esc(a.title)).append("</a></h1></div><div class=\"box-body\">")
                .append("<div class=\"film-cover\"><a href=\"").append(url(a)).append("/photos\"><img class=\"img-responsive\" src=\"")
                .append(cover(a)).append("\" alt=\"\"></a></div>")
                .append("<div class=\"show-synopsis\"><p>").append(Exchange.esc(a.synopsis)).append("</p></div>")
                .append("<ul class=\"list\"><li class=\"list-item show-genres\"><b>Genres:</b> ");
        for (int k = 0; k < a.genres.size(); k++) {
            b.append(k > 0 ? ", " : "").append("<a href=\"").append(BASE).append("/search?adv=titles&amp;ge=")
                    .append(Catalogue.GENRES.get(a.genres.get(k))).append("\">").append(Exchange.esc(a.genres.get(k))).append("</a>");
        }
        b.append("</li></ul><div class=\"show-detailsxss\"><ul class=\"list\">");
        if (a.japanese != null) {
            b.append("<li class=\"list-item\"><b>Native title:</b> <a href=\"").append(BASE).append("/search?q=")
                    .append(Exchange.urlEncode(a.japanese)).append("\">").append(Exchange.esc(a.japanese)).append("</a></li>");
        }
        if (a.synonyms != null) {
            b.append("<li class=\"list-item\"><b>Also Known as:</b> <a href=\"").append(BASE).append("/search?q=")
                    .append(Exchange.urlEncode(a.synonyms)).append("\">").append(Exchange.esc(a.synonyms)).append("</a></li>");
        }
        b.append("</ul></div>");
        if (a.trailer != null) {
            b.append("<button class=\"btn btn-trailer\" data-id=\"").append(a.id).append("\">Trailer</button>");
        }
        b.append("</div><div class=\"box-footer\"><a href=\"").append(url(a)).append("/reviews\">Reviews</a> <a href=\"")
                .append(url(a)).append("/recs\">Recommendations</a></div></div></div>");
        b.append("<div class=\"col-lg-4\"><div class=\"box\"><div class=\"box-header\"><h3>Details</h3></div>")
                .append("<div class=\"box-body\"><ul class=\"list\">")
                .append("<li class=\"list-item\"><b>Type:</b> ").append(kind(a)).append("</li>")
                .append("<li class=\"list-item\"><b>Episodes:</b> ").append(episodes(a)).append("</li>")
                .append("<li class=\"list-item\"><b>").append(a.airing == Catalogue.Airing.FINISHED ? "Aired:" : "Airs:")
                .append("</b> ").append(a.start == null ? "?" : DAY.format(a.start))
                .append(a.end != null && !a.end.equals(a.start) ? " - " + DAY.format(a.end) : a.end == null ? " - ?" : "")
                .append("</li><li class=\"list-item\"><b>Duration:</b> ").append(a.minutes()).append(" min.</li>");
        if (a.score > 0) {
            b.append("<li class=\"list-item\"><b>Score:</b> ").append(score(a.score)).append("</li>")
                    .append("<li class=\"list-item\"><b>Ranked:</b> #").append(a.rank()).append("</li>");
        }
        b.append("<li class=\"list-item\"><b>Popularity:</b> #").append(a.popularity()).append("</li>")
                .append("</ul></div></div></div></div>");
        x.html(page(user, a.title, b.toString(), true));
    }

    private static void recommendations(Exchange x, String user, Anime a) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-8\"><div class=\"box\"><div class=\"box-header\">")
                .append("<h1><a href=\"").append(url(a)).append("\">").append(Exchange.esc(a.title))
                .append("</a> Recommendations</h1></div><div class=\"box-body\">");
        for (Catalogue.Recommendation r : a.recommendations()) {
            if (!(r.to instanceof Anime)) {
                continue;
            }
            Anime to = (Anime) r.to;
            b.append("<div class=\"recs-box\"><div class=\"row\"><div class=\"col-xs-3\"><img src=\"").append(thumbnail(to))
                    .append("\" alt=\"\"></div><div class=\"col-xs-9\"><div class=\"text-primary\"><b><a href=\"")
                    .append(url(to)).append("\">").append(Exchange.esc(to.title)).append("</a></b> ")
                    .append("<button class=\"btn-manage-list\" data-id=\"").append(to.id).append("\">+</button></div>")
                    .append("<div class=\"recs-body\">").append(Exchange.esc(r.text)).append("</div>")
                    .append("<div class=\"recs-author\">Recommended by <a href=\"").append(BASE).append("/profile/")
                    .append(r.user).append("\">").append(Exchange.esc(r.user)).append("</a></div>");
            if (r.users > 1) {
                b.append("<a class=\"more-recs\" href=\"").append(url(a)).append("/recs/").append(to.id).append("\"><b>")
                        .append(r.users - 1).append("</b> more</a>");
            }
            b.append("</div></div></div>\n");
        }
        b.append("</div></div></div></div>");
        x.html(page(user, a.title + " Recommendations", b.toString(), false));
    }

    private static void reviews(Exchange x, String user, Anime a) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"row\"><div class=\"col-lg-8\"><div class=\"box\">")
                .append("<div class=\"box-header\"><h1><a href=\"").append(url(a)).append("\">").append(Exchange.esc(a.title))
                .append("</a> Reviews</h1></div>");
        for (Catalogue.Review r : a.reviews) {
            b.append("<div class=\"review\" id=\"review").append(r.id).append("\"><div class=\"user-details\">")
                    .append("<span class=\"avatar\"><img src=\"").append(avatar(r.user)).append("\" alt=\"\"></span> ")
                    .append("<b><a class=\"text-primary\" href=\"").append(BASE).append("/profile/").append(r.user).append("\">")
                    .append(Exchange.esc(r.user)).append("</a></b><div class=\"user-stats\"><small><b>").append(r.helpful)
                    .append("</b> people found this review helpful</small></div></div>")
                    .append("<div class=\"review-body\"><div class=\"review-rating\"><span class=\"score\">")
                    .append(score(r.rating)).append("</span></div>")
                    .append(Exchange.esc(String.join(" ", r.paragraphs))).append("</div></div>\n");
        }
        b.append("</div></div></div>");
        x.html(page(user, a.title + " Reviews", b.toString(), false));
    }

    // ---- lists and search ----

    private static String rows(List<Anime> titles) {
        StringBuilder b = new StringBuilder("<div class=\"box\"><div class=\"box-body\">");
        for (Anime a : titles) {
            // Every title is labelled Japanese here, while mydramalist.com names each title's own
            // country.
            b.append("<div class=\"row\" id=\"mdl-").append(a.id).append("\"><div class=\"col-xs-3 cover\"><div class=\"item\">")
                    .append("<a href=\"").append(url(a)).append("\"><img class=\"cover\" src=\"").append(cover(a))
                    .append("\" alt=\"\"></a></div></div><div class=\"col-xs-9 content\"><h6 class=\"text-primary title\">")
                    .append("<a href=\"").append(url(a)).append("\" data-id=\"").append(a.id).append("\">")
                    .append(Exchange.esc(a.title)).append("</a></h6><span class=\"text-muted\">Japanese ").append(kind(a))
                    .append(" - ").append(a.start == null ? "TBA" : String.valueOf(a.start.getYear()));
            if (!"Movie".equals(a.type)) {
                b.append(", ").append(episodes(a)).append(a.episodes == 1 ? " Episode" : " Episodes");
            }
            b.append("</span>");
            if (a.score > 0) {
                b.append("<p><span class=\"score\">").append(score(a.score)).append("</span></p>");
            }
            b.append("<p>").append(Exchange.esc(a.synopsis)).append("</p></div></div>\n");
        }
        return b.append("</div></div>").toString();
    }

    private static void listPage(Exchange x, String user, boolean movies, boolean top) throws IOException {
        List<Anime> titles = new ArrayList<>();
        for (Anime a : Catalogue.ANIME) {
            if ("Movie".equals(a.type) == movies && (!top || a.score > 0)) {
                titles.add(a);
            }
        }
        if (top) {
            titles.sort(Comparator.comparingInt(Anime::rank));
        } else {
            titles.sort(Comparator.comparing((Anime a) -> a.start == null ? LocalDate.MIN : a.start).reversed());
        }
        String title = (top ? "Top " : "Newest ") + (movies ? "Movies" : "Dramas");
        x.html(page(user, title, "<div class=\"row\"><div class=\"col-lg-8\"><h1>" + title + "</h1>" + rows(titles)
                + "</div></div>", false));
    }

    private static void search(Exchange x, String user) throws IOException {
        // Only the q parameter is read, so the adv and ge parameters that the genre links send are
        // ignored, while mydramalist.com's search narrows its results by them.
        String q = x.query("q");
        List<Anime> titles = new ArrayList<>();
        for (Anime a : Catalogue.ANIME) {
            if (a.matches(q)) {
                titles.add(a);
            }
        }
        titles.sort(Comparator.comparing(a -> a.title.toLowerCase(Locale.ROOT)));
        x.html(page(user, "Search", "<div class=\"row\"><div class=\"col-lg-8\"><h1>Search results for &quot;"
                + Exchange.esc(q) + "&quot;</h1>" + rows(titles) + "</div></div>", false));
    }
}
