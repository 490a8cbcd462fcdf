// Stand-in for Kitsu: kitsu.io's OAuth token endpoint (password and refresh grants, access tokens
// that tests can make expire) and the JSON:API under /api/edge that the app reads and changes
// (users, library entries with filters, anime and manga with categories and productions, search,
// season listings, relationships, characters, reviews, favourites), made from the shared
// Catalogue and the per-user library, favourites and tokens kept here; media.kitsu.io answers
// every image path with a generated PNG.
package sites;

import static sites.Catalogue.slug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import sites.Catalogue.Anime;
import sites.Catalogue.Cast;
import sites.Catalogue.Entry;
import sites.Catalogue.Manga;

public final class Kitsu implements Site {
    static final String SITE = "https://kitsu.io";
    static final String API = SITE + "/api/edge";
    static final String MEDIA = "https://media.kitsu.io";
    static final String JSON_API = "application/vnd.api+json";

    /** Kitsu anime and manga ids are the catalogue ids plus this. */
    static final int MEDIA_ID_OFFSET = 40000;
    /** Kitsu user ids are this plus the user's place in Catalogue.USERS. */
    static final int USER_ID_BASE = 80000;
    /** Seconds an access token lives, as the token reply says. */
    static final long TOKEN_LIFETIME = 2592000L;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter JOINED = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final List<String> STATUSES = Arrays.asList("current", "planned", "completed", "on_hold", "dropped");
    private static final List<String> ENTRY_ATTRIBUTES = Arrays.asList("status", "progress", "volumesOwned",
            "ratingTwenty", "rating", "notes", "private", "reconsumeCount", "reconsuming", "startedAt", "finishedAt",
            "progressedAt", "reactionSkipped");
    private static final Map<String, Integer> LICENSORS = new LinkedHashMap<>();

    private static final State STATE = new State();

    /** The live library, favourite and token state, for tests to read, reset and expire. */
    public static State state() {
        return STATE;
    }

    /** The Kitsu id of a catalogue anime or manga. */
    public static int id(Entry e) {
        return MEDIA_ID_OFFSET + e.id;
    }

    /** The catalogue entry of a Kitsu anime or manga id ("anime"/"manga"), or null. */
    public static Entry entry(String kind, String kitsuId) {
        int id = Exchange.toInt(kitsuId, Integer.MIN_VALUE);
        return id == Integer.MIN_VALUE ? null : Catalogue.entry(kind, id - MEDIA_ID_OFFSET);
    }

    /** The Kitsu user id of a catalogue user, or -1. */
    public static int userId(String name) {
        int n = Catalogue.userNumber(name);
        return n == 0 ? -1 : USER_ID_BASE + n;
    }

    static Catalogue.User user(String kitsuUserId) {
        return Catalogue.userNumbered(Exchange.toInt(kitsuUserId, -1) - USER_ID_BASE);
    }

    /** The site's library status for a catalogue status. */
    public static String statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case CURRENT: return "current";
            case COMPLETED: return "completed";
            case ON_HOLD: return "on_hold";
            case DROPPED: return "dropped";
            default: return "planned";
        }
    }

    // ---- state ----

    /** One library entry of a user. */
    public static final class LibraryEntry {
        public final int id, userId;
        public final Entry entry;
        public String status;
        public int progress, volumesOwned, reconsumeCount;
        /** The score out of 20 (2..20), or null. */
        public Integer ratingTwenty;
        public boolean isPrivate, reconsuming;
        public String notes;
        /** As Kitsu keeps them: "yyyy-MM-ddT00:00:00.000Z", or null. */
        public String startedAt, finishedAt, progressedAt;
        public Instant createdAt, updatedAt;

        LibraryEntry(int id, int userId, Entry entry) {
            this.id = id;
            this.userId = userId;
            this.entry = entry;
        }

        @Override
        public String toString() {
            return entry.kind + " " + entry.id + " (Kitsu " + Kitsu.id(entry) + ", entry " + id + ") status=" + status
                    + " progress=" + progress + " volumesOwned=" + volumesOwned + " ratingTwenty=" + ratingTwenty
                    + " private=" + isPrivate + " reconsumeCount=" + reconsumeCount + " notes=" + notes
                    + " startedAt=" + startedAt + " finishedAt=" + finishedAt;
        }
    }

    /** A favourite of a user: a catalogue Entry or Character. */
    public static final class Favorite {
        public final int id, userId;
        public final Object item;
        final Instant createdAt;

        Favorite(int id, int userId, Object item) {
            this.id = id;
            this.userId = userId;
            this.item = item;
            this.createdAt = Instant.now();
        }
    }

    static final class Token {
        final String user;
        boolean expired;

        Token(String user) {
            this.user = user;
        }
    }

    public static final class State {
        private final Map<Integer, LibraryEntry> entries = new LinkedHashMap<>();
        private final Map<Integer, Favorite> favorites = new LinkedHashMap<>();
        private final Map<String, Token> accessTokens = new HashMap<>();
        private final Map<String, String> refreshTokens = new HashMap<>();
        private int nextEntryId, nextFavoriteId, refreshes;

        State() {
            reset();
        }

        /** Back to the catalogue's starting libraries; no tokens. */
        public synchronized void reset() {
            entries.clear();
            favorites.clear();
            accessTokens.clear();
            refreshTokens.clear();
            refreshes = 0;
            nextEntryId = 60000001;
            nextFavoriteId = 900001;
            Instant base = LocalDate.of(2026, 12, 1).atTime(12, 0).toInstant(ZoneOffset.UTC);
            int n = 0;
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                LibraryEntry e = add(userId(seed.user), seed.entry);
                e.status = statusCode(seed.status);
                e.progress = seed.progress;
                e.volumesOwned = seed.volumes;
                e.reconsumeCount = seed.repeats;
                e.ratingTwenty = seed.score > 0 ? seed.score * 2 : null;
                e.notes = seed.notes == null || seed.notes.isEmpty() ? null : seed.notes;
                e.startedAt = day(seed.start);
                e.finishedAt = day(seed.finish);
                e.createdAt = base.minusSeconds(86400L * (40 - n));
                e.updatedAt = base.minusSeconds(3600L * n++);
                if (seed.tags != null && seed.tags.contains("favourite")) {
                    addFavorite(userId(seed.user), seed.entry);
                }
            }
        }

        /** The user's entry for that anime or manga ("anime"/"manga", catalogue id), or null. */
        public synchronized LibraryEntry entry(String user, String kind, int id) {
            return find(userId(user), Catalogue.entry(kind, id));
        }

        /** The user's entries of one kind, by title. */
        public synchronized List<LibraryEntry> entries(String user, String kind) {
            int uid = userId(user);
            return UserLists.byTitle(entries.values(), e -> e.userId == uid && e.entry.kind.equals(kind), e -> e.entry);
        }

        /** True when the user has the catalogue entry or character among the favourites. */
        public synchronized boolean isFavorite(String user, Object entryOrCharacter) {
            return favorite(userId(user), entryOrCharacter) != null;
        }

        /** Makes every access token issued so far expire: the next call with one gets a 401. */
        public synchronized void expireAccessTokens() {
            for (Token t : accessTokens.values()) {
                t.expired = true;
            }
        }

        /** Makes one access token expire. */
        public synchronized void expire(String accessToken) {
            Token t = accessTokens.get(accessToken);
            if (t != null) {
                t.expired = true;
            }
        }

        /** How many refresh-token grants were answered since the last reset. */
        public synchronized int refreshes() {
            return refreshes;
        }

        /** The user a live access token belongs to, or null. */
        public synchronized String tokenUser(String accessToken) {
            Token t = accessToken == null ? null : accessTokens.get(accessToken);
            return t == null || t.expired ? null : t.user;
        }

        synchronized LibraryEntry find(int userId, Entry e) {
            for (LibraryEntry le : entries.values()) {
                if (le.userId == userId && le.entry == e) {
                    return le;
                }
            }
            return null;
        }

        synchronized LibraryEntry add(int userId, Entry e) {
            LibraryEntry le = new LibraryEntry(nextEntryId++, userId, e);
            le.status = "planned";
            le.createdAt = le.updatedAt = Instant.now();
            entries.put(le.id, le);
            return le;
        }

        synchronized Favorite favorite(int userId, Object item) {
            for (Favorite f : favorites.values()) {
                if (f.userId == userId && f.item == item) {
                    return f;
                }
            }
            return null;
        }

        synchronized Favorite addFavorite(int userId, Object item) {
            Favorite f = new Favorite(nextFavoriteId++, userId, item);
            favorites.put(f.id, f);
            return f;
        }

        synchronized String[] newTokens(String user, String refreshToken) {
            String access = Sessions.token(32);
            accessTokens.put(access, new Token(user));
            if (refreshToken == null) {
                refreshToken = Sessions.token(32);
                refreshTokens.put(refreshToken, user);
            }
            return new String[] {access, refreshToken};
        }
    }

    static String day(LocalDate d) {
        return d == null ? null : d + "T00:00:00.000Z";
    }

    static String stamp(Instant i) {
        return i == null ? null : STAMP.format(i);
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "kitsu.io".equals(host) || "media.kitsu.io".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        if ("media.kitsu.io".equals(x.host())) {
            x.png();
            return;
        }
        List<String> p = x.segments();
        if (p.size() == 3 && "api".equals(p.get(0)) && "oauth".equals(p.get(1)) && "token".equals(p.get(2))) {
            oauthToken(x);
            return;
        }
        if (p.size() < 3 || !"api".equals(p.get(0)) || !"edge".equals(p.get(1))) {
            x.notFound();
            return;
        }
        Req r = new Req(x, p.subList(2, p.size()));
        String auth = x.header("Authorization");
        if (auth != null && !auth.trim().isEmpty()) {
            String t = auth.trim();
            if (t.regionMatches(true, 0, "Bearer ", 0, 7)) {
                t = t.substring(7).trim();
            }
            synchronized (STATE) {
                Token token = STATE.accessTokens.get(t);
                // An access token here stops working only when a test marks it expired through
                // State. Kitsu itself also ends a token once the expires_in seconds from the token
                // reply have passed, but this stub never times a token out, however old it is.
                if (token == null || token.expired) {
                    error(x, 401, "Invalid token", token == null ? "The access token is invalid" : "The access token expired");
                    return;
                }
                r.viewer = token.user;
                r.viewerId = userId(token.user);
            }
        }
        try {
            synchronized (STATE) {
                route(r);
            }
        } catch (ApiError e) {
            error(x, e.status, e.title, e.getMessage());
        }
    }

    /** One API request: the path after /api/edge, who asks (null without a token). */
    static final class Req {
        final Exchange x;
        final List<String> path;
        String viewer;
        int viewerId = -1;

        Req(Exchange x, List<String> path) {
            this.x = x;
            this.path = path;
        }

        String q(String name) {
            String v = x.query(name);
            return v == null || v.isEmpty() ? null : v;
        }

        void requireViewer() {
            if (viewer == null) {
                throw new ApiError(401, "Unauthorized", "You must be signed in to do this.");
            }
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final String title;

        ApiError(int status, String title, String detail) {
            super(detail);
            this.status = status;
            this.title = title;
        }
    }

    private static void error(Exchange x, int status, String title, String detail) throws IOException {
        send(x, status, Json.obj("errors", Json.arr(Json.obj("title", title, "detail", detail,
                "code", String.valueOf(status), "status", String.valueOf(status)))));
    }

    private static void send(Exchange x, int status, Object doc) throws IOException {
        x.send(status, JSON_API, Json.write(doc).getBytes(StandardCharsets.UTF_8));
    }

    private static void route(Req r) throws IOException {
        String method = r.x.method();
        String first = r.path.get(0);
        int n = r.path.size();
        boolean get = "GET".equals(method) || "HEAD".equals(method);
        switch (first) {
            case "users":
                if (get && n == 1) {
                    users(r);
                    return;
                }
                if (get && n == 2) {
                    Catalogue.User u = user(r.path.get(1));
                    if (u == null) {
                        throw notFound(r.path.get(1));
                    }
                    single(r, user(u, r));
                    return;
                }
                break;
            case "library-entries":
            case "libraryEntries":
                if (n == 1 && get) {
                    libraryEntries(r);
                    return;
                }
                if (n == 1 && "POST".equals(method)) {
                    createEntry(r);
                    return;
                }
                if (n == 2) {
                    changeEntry(r, method, r.path.get(1));
                    return;
                }
                break;
            case "anime":
            case "manga":
                if (get && n == 1) {
                    mediaList(r, first);
                    return;
                }
                if (get && n >= 2) {
                    Entry e = entry(first, r.path.get(1));
                    if (e == null) {
                        throw notFound(r.path.get(1));
                    }
                    if (n == 2) {
                        single(r, media(e));
                        return;
                    }
                    if (n == 3 && "characters".equals(r.path.get(2))) {
                        List<Res> list = new ArrayList<>();
                        for (int k = 0; k < e.cast.size(); k++) {
                            list.add(mediaCharacter(e, k));
                        }
                        collection(r, list, 20);
                        return;
                    }
                    if (n == 3 && ("media-relationships".equals(r.path.get(2)) || "mediaRelationships".equals(r.path.get(2)))) {
                        collection(r, relationships(e), 20);
                        return;
                    }
                    if (n == 3 && "categories".equals(r.path.get(2))) {
                        collection(r, categories(e), 20);
                        return;
                    }
                }
                break;
            case "characters":
                if (get && n == 2) {
                    Catalogue.Character ch = Catalogue.character(Exchange.toInt(r.path.get(1), -1));
                    if (ch == null) {
                        throw notFound(r.path.get(1));
                    }
                    single(r, character(ch));
                    return;
                }
                break;
            case "reviews":
                if (get && n == 1) {
                    reviews(r);
                    return;
                }
                break;
            case "favorites":
                if (get && n == 1) {
                    favorites(r);
                    return;
                }
                if ("POST".equals(method) && n == 1) {
                    createFavorite(r);
                    return;
                }
                if ("DELETE".equals(method) && n == 2) {
                    deleteFavorite(r, r.path.get(1));
                    return;
                }
                break;
            default:
                break;
        }
        throw new ApiError(404, "Route not found", "No route matches " + method + " " + r.x.path());
    }

    private static ApiError notFound(String id) {
        return new ApiError(404, "Record not found", "The record identified by " + id + " could not be found.");
    }

    // ---- JSON:API documents ----

    /** A resource: type, id, attributes, and its relationships as Suppliers of Res, List of Res or null. */
    static final class Res {
        final String type, id;
        final Map<String, Object> attributes = new LinkedHashMap<>();
        final Map<String, Supplier<Object>> related = new LinkedHashMap<>();

        Res(String type, Object id) {
            this.type = type;
            this.id = String.valueOf(id);
        }

        Res attr(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        Res rel(String name, Supplier<Object> value) {
            related.put(name, value);
            return this;
        }

        String key() {
            return type + "/" + id;
        }

        Map<String, Object> json() {
            String self = API + "/" + type + "/" + id;
            Map<String, Object> rels = new LinkedHashMap<>();
            for (Map.Entry<String, Supplier<Object>> r : related.entrySet()) {
                Object v = r.getValue().get();
                Object data;
                if (v instanceof List) {
                    List<Object> l = new ArrayList<>();
                    for (Object o : (List<?>) v) {
                        l.add(((Res) o).linkage());
                    }
                    data = l;
                } else {
                    data = v == null ? null : ((Res) v).linkage();
                }
                rels.put(r.getKey(), Json.obj("links", Json.obj("self", self + "/relationships/" + r.getKey(),
                        "related", self + "/" + r.getKey()), "data", data));
            }
            Map<String, Object> m = Json.obj("id", id, "type", type, "links", Json.obj("self", self),
                    "attributes", attributes);
            if (!rels.isEmpty()) {
                m.put("relationships", rels);
            }
            return m;
        }

        Map<String, Object> linkage() {
            return Json.obj("type", type, "id", id);
        }
    }

    /** The resources an include parameter ("a,b.c") asks for, each once. */
    private static List<Object> included(Req r, List<Res> primary) {
        Map<String, Res> out = new LinkedHashMap<>();
        String include = r.q("include");
        if (include != null) {
            for (String path : include.split(",")) {
                String[] steps = path.trim().split("\\.");
                for (Res res : primary) {
                    include(res, steps, 0, out);
                }
            }
        }
        Map<String, Res> primaryKeys = new HashMap<>();
        for (Res res : primary) {
            primaryKeys.put(res.key(), res);
        }
        List<Object> list = new ArrayList<>();
        for (Res res : out.values()) {
            if (!primaryKeys.containsKey(res.key())) {
                list.add(res.json());
            }
        }
        return list;
    }

    private static void include(Res res, String[] steps, int k, Map<String, Res> out) {
        if (k >= steps.length) {
            return;
        }
        Supplier<Object> s = res.related.get(steps[k]);
        if (s == null) {
            throw new ApiError(400, "Invalid field", steps[k] + " is not a valid relationship of " + res.type);
        }
        Object v = s.get();
        List<?> items = v instanceof List ? (List<?>) v : v == null ? Collections.emptyList() : Collections.singletonList(v);
        for (Object o : items) {
            Res next = (Res) o;
            out.putIfAbsent(next.key(), next);
            include(next, steps, k + 1, out);
        }
    }

    private static void single(Req r, Res res) throws IOException {
        Map<String, Object> doc = Json.obj("data", res.json());
        List<Object> inc = included(r, Collections.singletonList(res));
        if (!inc.isEmpty()) {
            doc.put("included", inc);
        }
        send(r.x, 200, doc);
    }

    /** A sorted, paged collection with links and meta.count. */
    private static void collection(Req r, List<Res> all, int maxLimit) throws IOException {
        String sort = r.q("sort");
        if (sort != null) {
            sort(all, sort);
        }
        int limit = Math.max(1, Math.min(maxLimit, Exchange.toInt(r.q("page[limit]"), 10)));
        int offset = Math.max(0, Exchange.toInt(r.q("page[offset]"), 0));
        List<Res> page = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
        List<Object> data = new ArrayList<>();
        for (Res res : page) {
            data.add(res.json());
        }
        Map<String, Object> doc = Json.obj("data", data);
        List<Object> inc = included(r, page);
        if (!inc.isEmpty()) {
            doc.put("included", inc);
        }
        doc.put("meta", Json.obj("count", all.size()));
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("first", pageLink(r, limit, 0));
        if (offset + limit < all.size()) {
            links.put("next", pageLink(r, limit, offset + limit));
        }
        if (offset > 0) {
            links.put("prev", pageLink(r, limit, Math.max(0, offset - limit)));
        }
        links.put("last", pageLink(r, limit, Math.max(0, (all.size() - 1) / limit * limit)));
        doc.put("links", links);
        send(r.x, 200, doc);
    }

    private static String pageLink(Req r, int limit, int offset) {
        StringBuilder b = new StringBuilder(SITE).append(r.x.path()).append('?');
        for (Map.Entry<String, List<String>> q : r.x.queryMap().entrySet()) {
            if (!q.getKey().startsWith("page[")) {
                for (String v : q.getValue()) {
                    b.append(Exchange.urlEncode(q.getKey())).append('=').append(Exchange.urlEncode(v)).append('&');
                }
            }
        }
        return b.append("page%5Blimit%5D=").append(limit).append("&page%5Boffset%5D=").append(offset).toString();
    }

    /** Sorts by attributes: "a,-b" is a ascending, then b descending; missing values last. */
    private static void sort(List<Res> list, String sort) {
        Comparator<Res> cmp = null;
        for (String f : sort.split(",")) {
            boolean desc = f.startsWith("-");
            String name = desc ? f.substring(1) : f;
            Comparator<Res> one = (a, b) -> {
                Object va = "id".equals(name) ? (Object) Long.valueOf(a.id) : a.attributes.get(name);
                Object vb = "id".equals(name) ? (Object) Long.valueOf(b.id) : b.attributes.get(name);
                if (va == null || vb == null) {
                    return va == null && vb == null ? 0 : va == null ? 1 : -1;
                }
                int c = va instanceof Number && vb instanceof Number
                        ? Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue())
                        : number(va) != null && number(vb) != null ? Double.compare(number(va), number(vb))
                        : String.valueOf(va).compareTo(String.valueOf(vb));
                return desc ? -c : c;
            };
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }

    private static Double number(Object o) {
        try {
            return Double.valueOf(String.valueOf(o));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    // ---- resources: catalogue ----

    private static Map<String, Object> image(String path, String... sizes) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String s : sizes) {
            m.put(s, MEDIA + "/" + path + "/" + s + ".png");
        }
        // Every image object here carries an empty dimensions object under meta. Kitsu lists a
        // width and height for each image size there.
        m.put("meta", Json.obj("dimensions", Json.obj()));
        return m;
    }

    static String subtype(Entry e) {
        String t = e.type;
        if ("TV".equals(t) || "OVA".equals(t) || "ONA".equals(t)) {
            return t;
        }
        if ("Light Novel".equals(t)) {
            return "novel";
        }
        return t.toLowerCase(Locale.ROOT).replace("-", "").replace(" ", "_");
    }

    static String mediaStatus(Entry e) {
        switch (e.airing) {
            case CURRENT: return "current";
            case UPCOMING: return e.start == null ? "tba" : "upcoming";
            default: return "finished";
        }
    }

    static Res media(Entry e) {
        String kind = e.kind;
        Res r = new Res(kind, id(e));
        Instant created = (e.start != null ? e.start.minusMonths(6) : LocalDate.of(2026, 1, 1)).atStartOfDay().toInstant(ZoneOffset.UTC);
        r.attr("createdAt", stamp(created)).attr("updatedAt", stamp(created.plusSeconds(86400L * 30)));
        r.attr("slug", slug(e.title)).attr("synopsis", e.synopsis).attr("description", e.synopsis)
                .attr("coverImageTopOffset", 0);
        Map<String, Object> titles = new LinkedHashMap<>();
        titles.put("en", e.english);
        titles.put("en_jp", e.title);
        titles.put("ja_jp", e.japanese);
        r.attr("titles", titles).attr("canonicalTitle", e.title);
        List<Object> abbreviated = new ArrayList<>();
        if (e.synonyms != null) {
            abbreviated.addAll(Arrays.asList(e.synonyms.split(",\\s*")));
        }
        r.attr("abbreviatedTitles", abbreviated);
        r.attr("averageRating", e.score > 0 ? String.format(Locale.US, "%.2f", e.score * 10) : null);
        r.attr("userCount", e.members).attr("favoritesCount", e.favorites + favoriteCount(e));
        r.attr("startDate", e.start == null ? null : e.start.toString()).attr("endDate", e.end == null ? null : e.end.toString());
        r.attr("popularityRank", e.popularity()).attr("ratingRank", e.rank() > 0 ? e.rank() : null);
        String subtype = subtype(e);
        r.attr("subtype", subtype).attr("status", mediaStatus(e)).attr("tba", null);
        r.attr("posterImage", image(kind + "/poster_images/" + id(e), "tiny", "small", "medium", "large", "original"));
        // coverImage is always null and nsfw always false in this stub. Kitsu sends a cover image
        // for many titles and marks adult titles as nsfw.
        r.attr("coverImage", null);
        r.attr("nsfw", false);
        if (e instanceof Anime) {
            Anime a = (Anime) e;
            String[] rating = ageRating(a.rating);
            r.attr("ageRating", rating[0]).attr("ageRatingGuide", rating[1]);
            r.attr("episodeCount", a.episodes > 0 ? a.episodes : null).attr("episodeLength", a.minutes() > 0 ? a.minutes() : null);
            r.attr("totalLength", a.episodes > 0 ? a.episodes * a.minutes() : null);
            r.attr("youtubeVideoId", a.trailer).attr("showType", subtype);
            r.attr("season", a.season).attr("seasonYear", a.seasonYear > 0 ? a.seasonYear : null);
            r.attr("nextRelease", a.airing == Catalogue.Airing.CURRENT && a.start != null
                    ? nextRelease(a) : null);
        } else {
            Manga m = (Manga) e;
            r.attr("ageRating", null).attr("ageRatingGuide", null);
            r.attr("chapterCount", m.chapters > 0 ? m.chapters : null).attr("volumeCount", m.volumes > 0 ? m.volumes : null);
            r.attr("serialization", m.serialization).attr("mangaType", subtype);
        }
        r.rel("categories", () -> new ArrayList<Object>(categories(e)));
        if (e instanceof Anime) {
            r.rel("animeProductions", () -> new ArrayList<Object>(productions((Anime) e)));
        }
        r.rel("mediaRelationships", () -> new ArrayList<Object>(relationships(e)));
        r.rel("characters", () -> {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < e.cast.size(); k++) {
                l.add(mediaCharacter(e, k));
            }
            return l;
        });
        return r;
    }

    private static String nextRelease(Anime a) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate d = a.start;
        int ep = 1;
        while (d.isBefore(today)) {
            d = d.plusDays(7);
            ep++;
        }
        return a.episodes > 0 && ep > a.episodes ? null : d + "T15:00:00.000Z";
    }

    /** "PG-13 - Teens 13 or older" gives {"PG", "Teens 13 or older"}. */
    static String[] ageRating(String rating) {
        if (rating == null) {
            return new String[] {null, null};
        }
        int dash = rating.indexOf(" - ");
        String code = dash < 0 ? rating.trim() : rating.substring(0, dash).trim();
        String guide = dash < 0 ? null : rating.substring(dash + 3).trim();
        switch (code) {
            case "PG-13": code = "PG"; break;
            case "R+":
            case "Rx": code = "R18"; break;
            default: break;
        }
        return new String[] {code, guide};
    }

    private static int favoriteCount(Object item) {
        int n = 0;
        for (Favorite f : STATE.favorites.values()) {
            n += f.item == item ? 1 : 0;
        }
        return n;
    }

    static List<Res> categories(Entry e) {
        List<Res> out = new ArrayList<>();
        for (String g : e.genres) {
            Integer gid = Catalogue.GENRES.get(g);
            int count = 0;
            for (Entry other : Catalogue.all()) {
                count += other.genres.contains(g) ? 1 : 0;
            }
            // Every category here gets the same fixed creation and update time, a description
            // built only from its title, and a childCount of 0. Kitsu's categories form a
            // hierarchy, so parent categories report their children and carry their own
            // descriptions.
            out.add(new Res("categories", gid == null ? 0 : gid).attr("createdAt", "2017-05-31T06:38:00.000Z")
                    .attr("updatedAt", "2017-05-31T06:38:00.000Z").attr("title", g)
                    .attr("description", g + " stories.").attr("totalMediaCount", count).attr("slug", slug(g))
                    .attr("nsfw", false).attr("childCount", 0));
        }
        return out;
    }

    private static List<Res> productions(Anime a) {
        List<Res> out = new ArrayList<>();
        addProductions(out, a, a.studios, "studio");
        addProductions(out, a, a.producers, "producer");
        addProductions(out, a, a.licensors, "licensor");
        return out;
    }

    private static void addProductions(List<Res> out, Anime a, List<String> names, String role) {
        for (String name : names) {
            Res producer = new Res("producers", producerId(name)).attr("slug", slug(name)).attr("name", name);
            out.add(new Res("animeProductions", id(a) * 100 + out.size()).attr("role", role)
                    .rel("anime", () -> media(a)).rel("producer", () -> producer));
        }
    }

    private static synchronized int producerId(String name) {
        Integer id = Catalogue.COMPANIES.get(name);
        if (id != null) {
            return id;
        }
        return LICENSORS.computeIfAbsent(name, n -> 500 + LICENSORS.size());
    }

    static List<Res> relationships(Entry e) {
        List<Res> out = new ArrayList<>();
        for (Catalogue.Relation rel : e.relations) {
            String role = "Side story".equals(rel.type) ? "side_story" : "Parent story".equals(rel.type) ? "parent_story"
                    : "Spin-off".equals(rel.type) ? "spinoff" : rel.type.toLowerCase(Locale.ROOT).replace(' ', '_');
            out.add(new Res("mediaRelationships", id(e) * 100 + out.size()).attr("role", role)
                    .rel("source", () -> media(e)).rel("destination", () -> media(rel.target)));
        }
        return out;
    }

    static Res mediaCharacter(Entry e, int index) {
        Cast c = e.cast.get(index);
        return new Res("mediaCharacters", id(e) * 100 + index).attr("role", "Main".equals(c.role) ? "main" : "supporting")
                .rel("character", () -> character(c.character)).rel("media", () -> media(e));
    }

    static Res character(Catalogue.Character ch) {
        Map<String, Object> names = new LinkedHashMap<>();
        names.put("en", ch.name);
        names.put("ja_jp", ch.nativeName);
        return new Res("characters", ch.id).attr("slug", slug(ch.name)).attr("names", names)
                .attr("canonicalName", ch.name).attr("otherNames", new ArrayList<>()).attr("name", ch.name)
                .attr("malId", ch.id).attr("description", ch.description)
                .attr("image", image("characters/images/" + ch.id, "tiny", "small", "medium", "large", "original"))
                .rel("mediaCharacters", () -> {
                    List<Object> l = new ArrayList<>();
                    for (Cast c : ch.appearances()) {
                        l.add(mediaCharacter(c.entry, c.entry.cast.indexOf(c)));
                    }
                    return l;
                })
                .rel("primaryMedia", () -> {
                    List<Cast> appearances = ch.appearances();
                    return appearances.isEmpty() ? null : media(appearances.get(0).entry);
                });
    }

    private static void mediaList(Req r, String kind) throws IOException {
        String text = r.q("filter[text]");
        List<String> seasons = list(r.q("filter[season]"));
        List<String> years = list(r.q("filter[seasonYear]"));
        List<String> statuses = list(r.q("filter[status]"));
        List<String> subtypes = list(r.q("filter[subtype]"));
        List<String> slugs = list(r.q("filter[slug]"));
        List<String> ids = list(r.q("filter[id]"));
        List<String> categories = list(r.q("filter[categories]"));
        List<Res> out = new ArrayList<>();
        for (Entry e : "anime".equals(kind) ? new ArrayList<Entry>(Catalogue.ANIME) : new ArrayList<Entry>(Catalogue.MANGA)) {
            Anime a = e instanceof Anime ? (Anime) e : null;
            if ((text != null && !e.matches(text))
                    || (!seasons.isEmpty() && (a == null || a.season == null || !seasons.contains(a.season)))
                    || (!years.isEmpty() && (a == null || !years.contains(String.valueOf(a.seasonYear))))
                    || (!statuses.isEmpty() && !statuses.contains(mediaStatus(e)))
                    || (!subtypes.isEmpty() && !subtypes.contains(subtype(e)))
                    || (!slugs.isEmpty() && !slugs.contains(slug(e.title)))
                    || (!ids.isEmpty() && !ids.contains(String.valueOf(id(e))))) {
                continue;
            }
            if (!categories.isEmpty()) {
                boolean any = false;
                for (String g : e.genres) {
                    any |= categories.contains(slug(g));
                }
                if (!any) {
                    continue;
                }
            }
            out.add(media(e));
        }
        collection(r, out, 20);
    }

    private static void reviews(Req r) throws IOException {
        String mediaType = r.q("filter[mediaType]");
        List<String> mediaIds = list(r.q("filter[mediaId]"));
        String userId = r.q("filter[userId]");
        List<Res> out = new ArrayList<>();
        for (Entry e : Catalogue.all()) {
            if ((mediaType != null && !mediaType.equalsIgnoreCase(e.kind))
                    || (!mediaIds.isEmpty() && !mediaIds.contains(String.valueOf(id(e))))) {
                continue;
            }
            for (Catalogue.Review rv : e.reviews) {
                if (userId != null && userId(rv.user) != Exchange.toInt(userId, -2)) {
                    continue;
                }
                out.add(review(e, rv, r));
            }
        }
        collection(r, out, 20);
    }

    private static Res review(Entry e, Catalogue.Review rv, Req r) {
        StringBuilder content = new StringBuilder(), formatted = new StringBuilder();
        for (String p : rv.paragraphs) {
            content.append(content.length() == 0 ? "" : "\n\n").append(p);
            formatted.append("<p>").append(Exchange.esc(p)).append("</p>");
        }
        String when = day(rv.date);
        // Every review here has spoiler fixed at false and progress at null, and source is always
        // "kitsu". On Kitsu, a review is flagged as a spoiler when its writer marks it so.
        return new Res("reviews", rv.id).attr("createdAt", when).attr("updatedAt", when)
                .attr("content", content.toString()).attr("contentFormatted", formatted.toString())
                .attr("likesCount", rv.helpful).attr("progress", null).attr("rating", rv.rating * 2)
                .attr("source", "kitsu").attr("spoiler", false)
                .rel("user", () -> {
                    Catalogue.User u = Catalogue.user(rv.user);
                    return u == null ? null : user(u, r);
                })
                .rel("media", () -> media(e));
    }

    // ---- resources: users, library, favourites ----

    private static void users(Req r) throws IOException {
        String name = r.q("filter[name]");
        String slug = r.q("filter[slug]");
        boolean self = "true".equals(r.q("filter[self]"));
        List<Res> out = new ArrayList<>();
        for (Catalogue.User u : Catalogue.USERS) {
            if ((name != null && !u.name.equalsIgnoreCase(name)) || (slug != null && !u.name.equalsIgnoreCase(slug))
                    || (self && !u.name.equalsIgnoreCase(r.viewer))) {
                continue;
            }
            out.add(user(u, r));
        }
        collection(r, out, 20);
    }

    static Res user(Catalogue.User u, Req r) {
        int uid = userId(u.name);
        Instant joined;
        LocalDate birthday;
        try {
            joined = LocalDate.parse(u.joined, JOINED).atTime(9, 0).toInstant(ZoneOffset.UTC);
            birthday = LocalDate.parse(u.birthday, JOINED);
        } catch (DateTimeParseException e) {
            joined = Instant.EPOCH;
            birthday = null;
        }
        int minutes = 0;
        for (LibraryEntry le : STATE.entries.values()) {
            if (le.userId == uid && le.entry instanceof Anime) {
                minutes += le.progress * ((Anime) le.entry).minutes();
            }
        }
        int followers = 0;
        for (Catalogue.User other : Catalogue.USERS) {
            followers += other.friends.contains(u.name) ? 1 : 0;
        }
        int favoritesCount = 0;
        for (Favorite f : STATE.favorites.values()) {
            favoritesCount += f.userId == uid ? 1 : 0;
        }
        int reviewsCount = 0;
        for (Entry e : Catalogue.all()) {
            for (Catalogue.Review rv : e.reviews) {
                reviewsCount += rv.user.equalsIgnoreCase(u.name) ? 1 : 0;
            }
        }
        // In this stub, website, waifuOrHusbando, proMessage, title and coverImage are always
        // null, and about is built from the name, location and join date. On Kitsu, users fill in
        // these profile fields themselves.
        Res res = new Res("users", uid).attr("createdAt", stamp(joined)).attr("updatedAt", stamp(joined))
                .attr("name", u.name).attr("slug", u.name.toLowerCase(Locale.ROOT))
                .attr("about", u.name + " from " + u.location + ", on Kitsu since " + u.joined + ".")
                .attr("location", u.location).attr("gender", u.gender == null ? null : u.gender.toLowerCase(Locale.ROOT))
                .attr("website", null).attr("birthday", birthday == null ? null : birthday.toString())
                .attr("waifuOrHusbando", null).attr("followersCount", followers).attr("followingCount", u.friends.size())
                .attr("lifeSpentOnAnime", minutes).attr("favoritesCount", favoritesCount)
                .attr("reviewsCount", reviewsCount).attr("proMessage", null).attr("title", null)
                .attr("avatar", image("users/avatars/" + uid, "tiny", "small", "medium", "large", "original"))
                .attr("coverImage", null);
        if (r != null && u.name.equalsIgnoreCase(r.viewer)) {
            res.attr("email", u.email);
        }
        return res;
    }

    static Res libraryEntry(LibraryEntry le, Req r) {
        boolean anime = le.entry.isAnime();
        // reactionSkipped is always sent as "unskipped". apply accepts that attribute in a POST or
        // PATCH but never stores it, so a value a client sets is dropped. Kitsu keeps the value
        // that was set and returns it.
        return new Res("libraryEntries", le.id).attr("createdAt", stamp(le.createdAt)).attr("updatedAt", stamp(le.updatedAt))
                .attr("status", le.status).attr("progress", le.progress).attr("volumesOwned", le.volumesOwned)
                .attr("reconsuming", le.reconsuming).attr("reconsumeCount", le.reconsumeCount).attr("notes", le.notes)
                .attr("private", le.isPrivate).attr("reactionSkipped", "unskipped").attr("progressedAt", le.progressedAt)
                .attr("startedAt", le.startedAt).attr("finishedAt", le.finishedAt)
                .attr("rating", le.ratingTwenty == null ? null : String.format(Locale.US, "%.1f", le.ratingTwenty / 4.0))
                .attr("ratingTwenty", le.ratingTwenty)
                .rel("user", () -> user(Catalogue.USERS.get(le.userId - USER_ID_BASE - 1), r))
                .rel("anime", () -> anime ? media(le.entry) : null)
                .rel("manga", () -> anime ? null : media(le.entry))
                .rel("media", () -> media(le.entry));
    }

    private static void libraryEntries(Req r) throws IOException {
        List<String> userIds = list(r.q("filter[userId]"));
        String kind = r.q("filter[kind]");
        List<String> animeIds = list(r.q("filter[animeId]"));
        List<String> mangaIds = list(r.q("filter[mangaId]"));
        List<String> statuses = list(r.q("filter[status]"));
        List<String> ids = list(r.q("filter[id]"));
        List<Res> out = new ArrayList<>();
        for (LibraryEntry le : STATE.entries.values()) {
            String mediaId = String.valueOf(id(le.entry));
            if ((!userIds.isEmpty() && !userIds.contains(String.valueOf(le.userId)))
                    || (kind != null && !kind.equals(le.entry.kind))
                    || (!animeIds.isEmpty() && !(le.entry.isAnime() && animeIds.contains(mediaId)))
                    || (!mangaIds.isEmpty() && !(!le.entry.isAnime() && mangaIds.contains(mediaId)))
                    || (!statuses.isEmpty() && !statuses.contains(le.status))
                    || (!ids.isEmpty() && !ids.contains(String.valueOf(le.id)))
                    || (le.isPrivate && le.userId != r.viewerId)) {
                continue;
            }
            out.add(libraryEntry(le, r));
        }
        collection(r, out, 500);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Req r) throws IOException {
        Object doc;
        try {
            doc = Json.parse(r.x.body());
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Bad Request", "The request body is not JSON: " + e.getMessage());
        }
        Map<String, Object> data = Json.asObj(Json.asObj(doc) == null ? null : Json.asObj(doc).get("data"));
        if (data == null) {
            throw new ApiError(400, "Missing Parameter", "The required parameter, data, is missing.");
        }
        return data;
    }

    private static Map<String, Object> linkage(Map<String, Object> data, String relationship) {
        Map<String, Object> rels = Json.asObj(data.get("relationships"));
        Map<String, Object> rel = rels == null ? null : Json.asObj(rels.get(relationship));
        return rel == null ? null : Json.asObj(rel.get("data"));
    }

    private static void createEntry(Req r) throws IOException {
        r.requireViewer();
        Map<String, Object> data = body(r);
        String type = Json.str(data.get("type"));
        if (!"library-entries".equals(type) && !"libraryEntries".equals(type)) {
            throw new ApiError(409, "Invalid resource", type + " is not a valid resource.");
        }
        Map<String, Object> user = linkage(data, "user");
        if (user == null || !String.valueOf(r.viewerId).equals(Json.str(user.get("id")))) {
            throw new ApiError(403, "Forbidden", "You are not allowed to create library entries for another user.");
        }
        Entry e = null;
        for (String rel : new String[] {"anime", "manga", "media"}) {
            Map<String, Object> m = linkage(data, rel);
            if (m != null && e == null) {
                e = entry(Json.str(m.get("type")), Json.str(m.get("id")));
            }
        }
        if (e == null) {
            throw new ApiError(422, "must exist", "media - must exist");
        }
        if (STATE.find(r.viewerId, e) != null) {
            throw new ApiError(422, "has already been taken", "user - has already been taken");
        }
        Map<String, Object> attributes = Json.asObj(data.get("attributes"));
        LibraryEntry le = new LibraryEntry(0, r.viewerId, e);
        le.status = "planned";
        apply(le, attributes == null ? Collections.<String, Object>emptyMap() : attributes);
        LibraryEntry added = STATE.add(r.viewerId, e);
        copy(le, added);
        send(r.x, 201, Json.obj("data", libraryEntry(added, r).json()));
    }

    private static void copy(LibraryEntry from, LibraryEntry to) {
        to.status = from.status;
        to.progress = from.progress;
        to.volumesOwned = from.volumesOwned;
        to.reconsumeCount = from.reconsumeCount;
        to.ratingTwenty = from.ratingTwenty;
        to.isPrivate = from.isPrivate;
        to.reconsuming = from.reconsuming;
        to.notes = from.notes;
        to.startedAt = from.startedAt;
        to.finishedAt = from.finishedAt;
        to.progressedAt = from.progressedAt;
    }

    private static void changeEntry(Req r, String method, String id) throws IOException {
        LibraryEntry le = STATE.entries.get(Exchange.toInt(id, -1));
        if ("GET".equals(method)) {
            if (le == null || (le.isPrivate && le.userId != r.viewerId)) {
                throw notFound(id);
            }
            single(r, libraryEntry(le, r));
            return;
        }
        if (!"PATCH".equals(method) && !"DELETE".equals(method)) {
            throw new ApiError(404, "Route not found", "No route matches " + method + " " + r.x.path());
        }
        r.requireViewer();
        if (le == null) {
            throw notFound(id);
        }
        if (le.userId != r.viewerId) {
            throw new ApiError(403, "Forbidden", "You are not allowed to change this library entry.");
        }
        if ("DELETE".equals(method)) {
            STATE.entries.remove(le.id);
            r.x.empty(204);
            return;
        }
        Map<String, Object> data = body(r);
        if (!id.equals(Json.str(data.get("id")))) {
            throw new ApiError(400, "Key is not included in URL", "The URL does not support the key " + Json.str(data.get("id")));
        }
        Map<String, Object> attributes = Json.asObj(data.get("attributes"));
        LibraryEntry changed = new LibraryEntry(le.id, le.userId, le.entry);
        copy(le, changed);
        apply(changed, attributes == null ? Collections.<String, Object>emptyMap() : attributes);
        if (changed.progress != le.progress) {
            changed.progressedAt = stamp(Instant.now());
        }
        copy(changed, le);
        le.updatedAt = Instant.now();
        send(r.x, 200, Json.obj("data", libraryEntry(le, r).json()));
    }

    /** Checks and applies library entry attributes; a bad value changes nothing (the caller passes a copy). */
    private static void apply(LibraryEntry le, Map<String, Object> a) {
        for (String key : a.keySet()) {
            if (!ENTRY_ATTRIBUTES.contains(key)) {
                throw new ApiError(400, "Param not allowed", key + " is not allowed.");
            }
        }
        if (a.containsKey("status")) {
            String s = Json.str(a.get("status"));
            if (!STATUSES.contains(s)) {
                throw invalid("status", "is not included in the list");
            }
            le.status = s;
        }
        le.progress = count(a, "progress", le.progress);
        le.volumesOwned = count(a, "volumesOwned", le.volumesOwned);
        le.reconsumeCount = count(a, "reconsumeCount", le.reconsumeCount);
        if (a.containsKey("ratingTwenty")) {
            Object v = a.get("ratingTwenty");
            int n = Json.toInt(v, -1);
            if (v != null && (n < 2 || n > 20)) {
                throw invalid("ratingTwenty", "must be between 2 and 20");
            }
            le.ratingTwenty = v == null ? null : n;
        }
        if (a.containsKey("notes")) {
            Object v = a.get("notes");
            le.notes = v == null || "".equals(v) ? null : String.valueOf(v);
        }
        le.isPrivate = flag(a, "private", le.isPrivate);
        le.reconsuming = flag(a, "reconsuming", le.reconsuming);
        le.startedAt = date(a, "startedAt", le.startedAt);
        le.finishedAt = date(a, "finishedAt", le.finishedAt);
        le.progressedAt = date(a, "progressedAt", le.progressedAt);
    }

    private static ApiError invalid(String attribute, String problem) {
        return new ApiError(422, problem, attribute + " - " + problem);
    }

    private static int count(Map<String, Object> a, String name, int current) {
        if (!a.containsKey(name)) {
            return current;
        }
        Object v = a.get(name);
        if (v == null) {
            return 0;
        }
        int n = Json.toInt(v, -1);
        if (n < 0) {
            throw invalid(name, "must be greater than or equal to 0");
        }
        return n;
    }

    private static boolean flag(Map<String, Object> a, String name, boolean current) {
        if (!a.containsKey(name)) {
            return current;
        }
        Object v = a.get(name);
        if (!(v instanceof Boolean)) {
            throw invalid(name, "is not a boolean");
        }
        return (Boolean) v;
    }

    private static String date(Map<String, Object> a, String name, String current) {
        if (!a.containsKey(name)) {
            return current;
        }
        Object v = a.get(name);
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v);
        try {
            if (s.length() == 10) {
                return day(LocalDate.parse(s));
            }
            return stamp(Instant.parse(s));
        } catch (DateTimeParseException e) {
            throw invalid(name, "is not a date");
        }
    }

    static Res favorite(Favorite f, Req r) {
        Catalogue.User u = Catalogue.USERS.get(f.userId - USER_ID_BASE - 1);
        return new Res("favorites", f.id).attr("createdAt", stamp(f.createdAt)).attr("updatedAt", stamp(f.createdAt))
                .attr("favRank", favoriteRank(f))
                .rel("user", () -> user(u, r))
                .rel("item", () -> f.item instanceof Entry ? media((Entry) f.item) : character((Catalogue.Character) f.item));
    }

    private static int favoriteRank(Favorite f) {
        int rank = 1;
        for (Favorite o : STATE.favorites.values()) {
            if (o.userId == f.userId && o.id < f.id && itemType(o.item).equals(itemType(f.item))) {
                rank++;
            }
        }
        return rank;
    }

    private static String itemType(Object item) {
        return item instanceof Anime ? "Anime" : item instanceof Manga ? "Manga" : "Character";
    }

    private static String itemId(Object item) {
        return item instanceof Entry ? String.valueOf(id((Entry) item)) : String.valueOf(((Catalogue.Character) item).id);
    }

    private static void favorites(Req r) throws IOException {
        List<String> userIds = list(r.q("filter[userId]"));
        String itemType = r.q("filter[itemType]");
        List<String> itemIds = list(r.q("filter[itemId]"));
        List<Res> out = new ArrayList<>();
        for (Favorite f : STATE.favorites.values()) {
            if ((!userIds.isEmpty() && !userIds.contains(String.valueOf(f.userId)))
                    || (itemType != null && !itemType.equalsIgnoreCase(itemType(f.item)))
                    || (!itemIds.isEmpty() && !itemIds.contains(itemId(f.item)))) {
                continue;
            }
            out.add(favorite(f, r));
        }
        collection(r, out, 20);
    }

    private static void createFavorite(Req r) throws IOException {
        r.requireViewer();
        Map<String, Object> data = body(r);
        if (!"favorites".equals(Json.str(data.get("type")))) {
            throw new ApiError(409, "Invalid resource", Json.str(data.get("type")) + " is not a valid resource.");
        }
        Map<String, Object> user = linkage(data, "user");
        if (user == null || !String.valueOf(r.viewerId).equals(Json.str(user.get("id")))) {
            throw new ApiError(403, "Forbidden", "You are not allowed to add favorites for another user.");
        }
        Map<String, Object> item = linkage(data, "item");
        String type = item == null ? null : Json.str(item.get("type"));
        String id = item == null ? null : Json.str(item.get("id"));
        Object target = "characters".equals(type) ? Catalogue.character(Exchange.toInt(id, -1)) : entry(type, id);
        if (target == null) {
            throw new ApiError(422, "must exist", "item - must exist");
        }
        if (STATE.favorite(r.viewerId, target) != null) {
            throw new ApiError(422, "has already been taken", "item - has already been taken");
        }
        send(r.x, 201, Json.obj("data", favorite(STATE.addFavorite(r.viewerId, target), r).json()));
    }

    private static void deleteFavorite(Req r, String id) throws IOException {
        r.requireViewer();
        Favorite f = STATE.favorites.get(Exchange.toInt(id, -1));
        if (f == null) {
            throw notFound(id);
        }
        if (f.userId != r.viewerId) {
            throw new ApiError(403, "Forbidden", "You are not allowed to remove this favorite.");
        }
        STATE.favorites.remove(f.id);
        r.x.empty(204);
    }

    // ---- OAuth ----

    /** POST /api/oauth/token: the password grant and the refresh grant. */
    private static void oauthToken(Exchange x) throws IOException {
        if (!x.isPost()) {
            x.oauthError(405, "invalid_request", "Use POST.");
            return;
        }
        Map<String, String> in = x.params();
        String grant = in.get("grant_type");
        String[] tokens = null;
        synchronized (STATE) {
            if ("password".equals(grant)) {
                if (in.get("username") == null || in.get("password") == null) {
                    x.oauthError(400, "invalid_request", "The request is missing a required parameter.");
                    return;
                }
                Catalogue.User u = Catalogue.signIn(in.get("username"), in.get("password"));
                if (u != null) {
                    tokens = STATE.newTokens(u.name, null);
                }
            } else if ("refresh_token".equals(grant)) {
                String user = in.get("refresh_token") == null ? null : STATE.refreshTokens.get(in.get("refresh_token"));
                if (user != null) {
                    tokens = STATE.newTokens(user, in.get("refresh_token"));
                    STATE.refreshes++;
                }
            } else {
                x.oauthError(400, "unsupported_grant_type", Exchange.UNSUPPORTED_GRANT);
                return;
            }
        }
        if (tokens == null) {
            x.oauthError(400, "invalid_grant", Exchange.INVALID_GRANT);
            return;
        }
        x.json(Json.obj("access_token", tokens[0], "token_type", "Bearer", "expires_in", TOKEN_LIFETIME,
                "refresh_token", tokens[1], "scope", "public", "created_at", System.currentTimeMillis() / 1000L));
    }
}
