// Stand-in for AniList: anilist.co (the OAuth authorize page and the code-for-token exchange),
// graphql.anilist.co (a small GraphQL reader and executor over the shared Catalogue and the
// per-user lists, favourites and tokens kept here, answering the queries and mutations the app
// writes with their values inlined) and s4.anilist.co (cover, character and avatar images).
package sites;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import sites.Catalogue.Anime;
import sites.Catalogue.Cast;
import sites.Catalogue.Entry;
import sites.Catalogue.Manga;

/**
 * Unlike anilist.co, this stub has no rate limit. The real API counts each client's requests per
 * minute, answers 429 with Retry-After once the quota is spent, and sends X-RateLimit headers with
 * its replies; none of that happens here.
 */
public final class AniList implements Site {
    static final String SITE = "https://anilist.co";
    static final String CDN = "https://s4.anilist.co";
    /** The redirect the app registers and sends with the token exchange. */
    public static final String REDIRECT_URI = "intent://net.melvono.kamuy";

    /** AniList media ids are the catalogue ids plus this (anime and manga share one id space). */
    static final int MEDIA_ID_OFFSET = 20000;
    /** AniList user ids are this plus the user's place in Catalogue.USERS. */
    static final int USER_ID_BASE = 5000;

    private static final String[] LIST_ORDER = {"CURRENT", "REPEATING", "COMPLETED", "PAUSED", "DROPPED", "PLANNING"};
    private static final State STATE = new State();

    /** The live list, favourite and token state, for tests to read and reset. */
    public static State state() {
        return STATE;
    }

    /** The AniList media id of a catalogue entry. */
    public static int id(Entry e) {
        // On anilist.co, media ids are assigned by the site and have no fixed relation to idMal.
        // Here the AniList id is always the catalogue id plus 20000 (catalogue 7 gives 20007), and
        // media reports the catalogue id itself as idMal.
        return MEDIA_ID_OFFSET + e.id;
    }

    /** The catalogue entry of an AniList media id, or null. */
    public static Entry entry(int mediaId) {
        int id = mediaId - MEDIA_ID_OFFSET;
        Entry e = Catalogue.anime(id);
        return e != null ? e : Catalogue.manga(id);
    }

    /** The AniList user id of a catalogue user, or -1. */
    public static int userId(String name) {
        int n = Catalogue.userNumber(name);
        return n == 0 ? -1 : USER_ID_BASE + n;
    }

    static Catalogue.User user(int userId) {
        return Catalogue.userNumbered(userId - USER_ID_BASE);
    }

    /** The site's list status for a catalogue status. */
    public static String statusCode(Catalogue.ListStatus status) {
        switch (status) {
            case CURRENT: return "CURRENT";
            case COMPLETED: return "COMPLETED";
            case ON_HOLD: return "PAUSED";
            case DROPPED: return "DROPPED";
            default: return "PLANNING";
        }
    }

    /**
     * The browser step of sign-in: opens the authorize URL that the app started and, as the user
     * there, signs in with the password (or taps Cancel when it is null). Returns the address the
     * page sends the browser back to (the redirect with a code or an error), or null when the page
     * stays (a missing redirect_uri or a wrong password).
     */
    public static String authorizationCode(String authorizeUrl, String user, String password) {
        URI uri = URI.create(authorizeUrl);
        if (!SITE.equals(uri.getScheme() + "://" + uri.getHost()) || !"/api/v2/oauth/authorize".equals(uri.getPath())) {
            return null;
        }
        Map<String, List<String>> q = Exchange.parseForm(uri.getRawQuery());
        Function<String, String> p = k -> q.containsKey(k) ? q.get(k).get(0) : null;
        String redirect = p.apply("redirect_uri"), state = p.apply("state");
        if (redirect == null || redirect.isEmpty()) {
            return null;
        }
        return answer(redirect, p.apply("response_type"), state, p.apply("client_id"), password == null, user, password);
    }

    // ---- state ----

    /** One row of a user's anime or manga list. */
    public static final class ListEntry {
        public final int id, userId;
        public final Entry entry;
        public String status;
        /** Score out of 100 (0 = none). */
        public int score;
        public int progress, progressVolumes, repeat;
        public boolean isPrivate;
        public String notes;
        public LocalDate startedAt, completedAt;
        public long createdAt, updatedAt;

        ListEntry(int id, int userId, Entry entry) {
            this.id = id;
            this.userId = userId;
            this.entry = entry;
        }

        @Override
        public String toString() {
            return entry.kind + " " + entry.id + " (AniList " + AniList.id(entry) + ", entry " + id + ") status=" + status
                    + " score=" + score + " progress=" + progress + " volumes=" + progressVolumes + " repeat=" + repeat
                    + " private=" + isPrivate + " notes=" + notes + " start=" + startedAt + " end=" + completedAt;
        }
    }

    static final class Code {
        final String user, redirectUri, clientId;

        Code(String user, String redirectUri, String clientId) {
            this.user = user;
            this.redirectUri = redirectUri;
            this.clientId = clientId;
        }
    }

    public static final class State {
        private final Map<Integer, ListEntry> entries = new LinkedHashMap<>();
        /** User name (lower case) to favourite entries and characters, in the order they were added. */
        private final Map<String, Set<Object>> favourites = new HashMap<>();
        private final Map<String, Code> codes = new HashMap<>();
        private final Map<String, String> tokens = new HashMap<>();
        private int nextEntryId;

        State() {
            reset();
        }

        /** Back to the catalogue's starting lists; no codes, no tokens. */
        public synchronized void reset() {
            entries.clear();
            favourites.clear();
            codes.clear();
            tokens.clear();
            nextEntryId = 3000001;
            long base = LocalDate.of(2026, 12, 1).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
            int n = 0;
            for (Catalogue.ListSeed seed : Catalogue.LISTS) {
                ListEntry e = add(userId(seed.user), seed.entry);
                e.status = statusCode(seed.status);
                e.score = seed.score * 10;
                e.progress = seed.progress;
                e.progressVolumes = seed.volumes;
                e.repeat = seed.repeats;
                e.startedAt = seed.start;
                e.completedAt = seed.finish;
                e.notes = seed.notes == null || seed.notes.isEmpty() ? null : seed.notes;
                e.createdAt = base - 86400L * (40 - n);
                e.updatedAt = base - 3600L * n++;
                if (seed.tags != null && seed.tags.contains("favourite")) {
                    favourites(seed.user).add(seed.entry);
                }
            }
        }

        /** The user's row for that anime or manga ("anime"/"manga", catalogue id), or null. */
        public synchronized ListEntry entry(String user, String kind, int id) {
            return find(userId(user), Catalogue.entry(kind, id));
        }

        /** The user's rows of one kind, by title. */
        public synchronized List<ListEntry> entries(String user, String kind) {
            int uid = userId(user);
            return UserLists.byTitle(entries.values(), e -> e.userId == uid && e.entry.kind.equals(kind), e -> e.entry);
        }

        /** True when the user has the catalogue entry or character among the favourites. */
        public synchronized boolean isFavourite(String user, Object entryOrCharacter) {
            return favourites(user).contains(entryOrCharacter);
        }

        /** The user an access token was issued to, or null. */
        public synchronized String tokenUser(String token) {
            return token == null ? null : tokens.get(token);
        }

        synchronized ListEntry find(int userId, Entry e) {
            for (ListEntry le : entries.values()) {
                if (le.userId == userId && le.entry == e) {
                    return le;
                }
            }
            return null;
        }

        synchronized ListEntry byId(int id) {
            return entries.get(id);
        }

        synchronized List<ListEntry> all(int userId) {
            List<ListEntry> result = new ArrayList<>();
            for (ListEntry e : entries.values()) {
                if (e.userId == userId) {
                    result.add(e);
                }
            }
            return result;
        }

        synchronized ListEntry add(int userId, Entry e) {
            ListEntry le = new ListEntry(nextEntryId++, userId, e);
            le.status = "CURRENT";
            le.createdAt = le.updatedAt = now();
            entries.put(le.id, le);
            return le;
        }

        synchronized boolean remove(int id) {
            return entries.remove(id) != null;
        }

        synchronized Set<Object> favourites(String user) {
            return favourites.computeIfAbsent(user.toLowerCase(Locale.ROOT), u -> new LinkedHashSet<>());
        }

        synchronized String newCode(String user, String redirectUri, String clientId) {
            String code = Sessions.token(24);
            codes.put(code, new Code(user, redirectUri, clientId));
            return code;
        }

        synchronized Code takeCode(String code) {
            return code == null ? null : codes.remove(code);
        }

        synchronized String newToken(String user) {
            String t = Sessions.token(40);
            tokens.put(t, user);
            return t;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- routing ----

    @Override
    public boolean handles(String host) {
        return "graphql.anilist.co".equals(host) || "anilist.co".equals(host) || "s4.anilist.co".equals(host);
    }

    @Override
    public void handle(Exchange x) throws IOException {
        if ("s4.anilist.co".equals(x.host())) {
            x.png();
            return;
        }
        if ("graphql.anilist.co".equals(x.host())) {
            graphql(x);
            return;
        }
        String path = x.path();
        if ("/api/v2/oauth/authorize".equals(path)) {
            authorize(x);
        } else if ("/api/v2/oauth/token".equals(path)) {
            tokenExchange(x);
        } else {
            x.notFound();
        }
    }

    // ---- OAuth ----

    /** The browser step: a sign-in form; a right password sends the browser back with a code. */
    private static void authorize(Exchange x) throws IOException {
        boolean post = x.isPost();
        String clientId = post ? x.form("client_id") : x.query("client_id");
        String redirect = post ? x.form("redirect_uri") : x.query("redirect_uri");
        String responseType = post ? x.form("response_type") : x.query("response_type");
        String state = post ? x.form("state") : x.query("state");
        // The real authorize page checks client_id against a registered client and accepts only
        // the redirect_uri saved for that client. This stub accepts any client id, or none, and
        // sends the browser back to whatever redirect_uri the request names.
        if (redirect == null || redirect.isEmpty()) {
            x.html(400, "<html><body><h1>Invalid request</h1><p>redirect_uri is missing.</p></body></html>");
            return;
        }
        String next = answer(redirect, responseType, state, clientId, post && x.form("deny") != null,
                post ? x.form("email") : null, post ? x.form("password") : null);
        if (next != null) {
            x.redirect(next);
            return;
        }
        String problem = post ? "These credentials do not match our records." : null;
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><html><head><title>Login · AniList</title></head><body><h1>Authorize application</h1>");
        h.append("<p>Client ").append(Exchange.esc(clientId)).append(" would like to access your AniList account.</p>");
        if (problem != null) {
            h.append("<p class=\"error\">").append(Exchange.esc(problem)).append("</p>");
        }
        h.append("<form method=\"post\" action=\"").append(SITE).append("/api/v2/oauth/authorize\">");
        hidden(h, "client_id", clientId);
        hidden(h, "redirect_uri", redirect);
        hidden(h, "response_type", responseType);
        hidden(h, "state", state);
        h.append("<input type=\"text\" name=\"email\" placeholder=\"Email or user name\">");
        h.append("<input type=\"password\" name=\"password\" placeholder=\"Password\">");
        h.append("<button type=\"submit\" name=\"approve\" value=\"1\">Authorize</button>");
        h.append("<button type=\"submit\" name=\"deny\" value=\"1\">Cancel</button></form></body></html>");
        x.html(problem == null ? 200 : 422, h.toString());
    }

    /**
     * Where the authorize page sends the browser back to: the redirect with an error (a response type other than
     * "code", or Cancel) or with a new code (a right password); null while the page stays (no or a wrong password).
     */
    private static String answer(String redirect, String responseType, String state, String clientId, boolean deny,
                                 String user, String password) {
        // anilist.co also offers the implicit grant, where response_type=token returns the token
        // in the redirect's fragment. This stub answers every response type other than "code" with
        // unsupported_response_type.
        if (!"code".equals(responseType)) {
            return withParams(redirect, "error", "unsupported_response_type", "error_description",
                    "The authorization server does not support this response type.", "state", state);
        }
        if (deny) {
            return withParams(redirect, "error", "access_denied", "error_description",
                    "The resource owner or authorization server denied the request.", "state", state);
        }
        Catalogue.User u = Catalogue.signIn(user, password);
        return u == null ? null : withParams(redirect, "code", STATE.newCode(u.name, redirect, clientId), "state", state);
    }

    private static void hidden(StringBuilder h, String name, String value) {
        if (value != null) {
            h.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(Exchange.esc(value)).append("\">");
        }
    }

    private static String withParams(String url, String... kv) {
        StringBuilder b = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (int k = 0; k + 1 < kv.length; k += 2) {
            if (kv[k + 1] != null) {
                b.append(sep).append(kv[k]).append('=').append(Exchange.urlEncode(kv[k + 1]));
                sep = '&';
            }
        }
        return b.toString();
    }

    /** POST /api/v2/oauth/token: an authorization code (once) for a bearer token. */
    private static void tokenExchange(Exchange x) throws IOException {
        if (!x.isPost()) {
            x.oauthError(405, "invalid_request", "Use POST.");
            return;
        }
        Map<String, String> in = x.params();
        if (!"authorization_code".equals(in.get("grant_type"))) {
            x.oauthError(400, "unsupported_grant_type", Exchange.UNSUPPORTED_GRANT);
            return;
        }
        // The real token endpoint also requires the client's client_secret. This stub never reads
        // it, and it checks redirect_uri and client_id only when the code was issued with them.
        Code code = STATE.takeCode(in.get("code"));
        if (code == null || (code.redirectUri != null && !code.redirectUri.equals(in.get("redirect_uri")))
                || (code.clientId != null && !code.clientId.equals(in.get("client_id")))) {
            x.oauthError(400, "invalid_grant", Exchange.INVALID_GRANT);
            return;
        }
        x.json(Json.obj("token_type", "Bearer", "expires_in", 31536000, "access_token", STATE.newToken(code.user),
                "refresh_token", Sessions.token(32)));
    }

    // ---- GraphQL transport ----

    private static void graphql(Exchange x) throws IOException {
        if (!x.isPost() && x.query("query") == null) {
            x.json(400, errors(400, "Must provide query string."));
            return;
        }
        String query;
        Map<String, Object> variables = null;
        String operation = null;
        String contentType = x.header("Content-Type");
        if (!x.isPost()) {
            query = x.query("query");
        } else if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
            query = x.form("query");
            String v = x.form("variables");
            variables = v == null || v.isEmpty() ? null : Json.asObj(Json.parse(v));
        } else {
            Map<String, Object> body;
            try {
                body = Json.asObj(Json.parse(x.body()));
            } catch (IllegalArgumentException e) {
                x.json(400, errors(400, "Syntax error in the request body: " + e.getMessage()));
                return;
            }
            query = body == null ? null : Json.str(body.get("query"));
            variables = body == null ? null : Json.asObj(body.get("variables"));
            operation = body == null ? null : Json.str(body.get("operationName"));
        }
        if (query == null || query.trim().isEmpty()) {
            x.json(400, errors(400, "Must provide query string."));
            return;
        }
        String auth = x.header("Authorization");
        Ctx c = new Ctx();
        if (auth != null && !auth.trim().isEmpty()) {
            String t = auth.trim();
            if (t.regionMatches(true, 0, "Bearer ", 0, 7)) {
                t = t.substring(7).trim();
            }
            String user = STATE.tokenUser(t);
            if (user == null) {
                x.json(400, errors(400, "Invalid token"));
                return;
            }
            c.viewer = user;
            c.viewerId = userId(user);
        }
        Operation op;
        try {
            op = new Parser(query).document(operation);
        } catch (GqlError e) {
            x.json(e.status, errors(e.status, e.getMessage()));
            return;
        }
        c.variables = variables == null ? Collections.<String, Object>emptyMap() : variables;
        c.fragments = op.fragments;
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> errs = new ArrayList<>();
        int status = 200;
        synchronized (STATE) {
            Obj root = "mutation".equals(op.type) ? mutationRoot(c) : queryRoot(c);
            for (Field f : flatten(root, op.selections, c)) {
                try {
                    data.put(f.key(), complete(root.get(f.name, new Args(f.args, c)), f, c));
                } catch (GqlError e) {
                    // GraphQL validates the whole document before running any of it, so an unknown
                    // field or a bad argument fails the request with nothing done. Here such 400
                    // errors surface only while the root fields run in order, so in a mutation the
                    // root fields before the failing one have already changed the state when the
                    // 400 reply goes out.
                    if (e.status == 400) {
                        x.json(400, errors(400, e.getMessage()));
                        return;
                    }
                    data.put(f.key(), null);
                    errs.add(Json.obj("message", e.getMessage(), "status", e.status));
                    if (status == 200) {
                        status = e.status;
                    }
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!errs.isEmpty()) {
            reply.put("errors", errs);
        }
        reply.put("data", data);
        x.json(status, reply);
    }

    private static Map<String, Object> errors(int status, String message) {
        return Json.obj("errors", Json.arr(Json.obj("message", message, "status", status, "locations",
                Json.arr(Json.obj("line", 1, "column", 1)))), "data", null);
    }

    // ---- GraphQL documents ----

    static final class GqlError extends RuntimeException {
        final int status;

        GqlError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Field {
        String alias, name;
        Map<String, Object> args = new LinkedHashMap<>();
        List<Object> selections;

        String key() {
            return alias != null ? alias : name;
        }
    }

    static final class Fragment {
        String typeCondition, spread;
        List<Object> selections;
    }

    static final class EnumValue {
        final String name;

        EnumValue(String name) {
            this.name = name;
        }
    }

    static final class Variable {
        final String name;

        Variable(String name) {
            this.name = name;
        }
    }

    static final class Operation {
        String type = "query";
        List<Object> selections;
        Map<String, Fragment> fragments = new HashMap<>();
    }

    /** Reads a GraphQL document: operations, fields with aliases and arguments, fragments. */
    static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Operation document(String operationName) {
            Operation chosen = null;
            Map<String, Fragment> fragments = new HashMap<>();
            ws();
            while (i < s.length()) {
                if (peek('{')) {
                    Operation op = new Operation();
                    op.selections = selectionSet();
                    chosen = chosen == null ? op : chosen;
                } else {
                    String word = name();
                    if ("fragment".equals(word)) {
                        Fragment f = new Fragment();
                        String fname = name();
                        if (!"on".equals(name())) {
                            throw error("Expected \"on\"");
                        }
                        f.typeCondition = name();
                        directives();
                        f.selections = selectionSet();
                        fragments.put(fname, f);
                    } else if ("query".equals(word) || "mutation".equals(word) || "subscription".equals(word)) {
                        Operation op = new Operation();
                        op.type = word;
                        ws();
                        String opName = isNameStart() ? name() : null;
                        ws();
                        if (peek('(')) {
                            variableDefinitions();
                        }
                        directives();
                        op.selections = selectionSet();
                        // GraphQL requires operationName when a document holds several operations
                        // and rejects a name that matches none. This stub runs the first operation
                        // in both of those cases and otherwise runs the last operation whose name
                        // matches.
                        if (chosen == null || (operationName != null && operationName.equals(opName))) {
                            chosen = op;
                        }
                    } else {
                        throw error("Unexpected Name \"" + word + "\"");
                    }
                }
                ws();
            }
            if (chosen == null) {
                throw error("Unexpected <EOF>");
            }
            chosen.fragments = fragments;
            return chosen;
        }

        private void variableDefinitions() {
            expect('(');
            ws();
            while (!peek(')')) {
                expect('$');
                name();
                ws();
                expect(':');
                type();
                ws();
                // A variable's default value is parsed and dropped, and variable types are not
                // checked. GraphQL uses the default when the request does not send the variable;
                // here the missing variable becomes null instead.
                if (peek('=')) {
                    i++;
                    value();
                }
                directives();
                ws();
            }
            expect(')');
        }

        private void type() {
            ws();
            if (peek('[')) {
                i++;
                type();
                ws();
                expect(']');
            } else {
                name();
            }
            ws();
            if (peek('!')) {
                i++;
            }
        }

        private void directives() {
            ws();
            while (peek('@')) {
                i++;
                name();
                ws();
                if (peek('(')) {
                    arguments();
                }
                ws();
            }
        }

        private List<Object> selectionSet() {
            ws();
            expect('{');
            List<Object> list = new ArrayList<>();
            ws();
            while (!peek('}')) {
                if (s.startsWith("...", i)) {
                    i += 3;
                    ws();
                    Fragment f = new Fragment();
                    if (peek('{') || peek('@')) {
                        directives();
                        f.selections = selectionSet();
                    } else {
                        String word = name();
                        if ("on".equals(word)) {
                            f.typeCondition = name();
                            directives();
                            f.selections = selectionSet();
                        } else {
                            f.spread = word;
                            directives();
                        }
                    }
                    list.add(f);
                } else {
                    Field f = new Field();
                    String first = name();
                    ws();
                    if (peek(':')) {
                        i++;
                        f.alias = first;
                        f.name = name();
                    } else {
                        f.name = first;
                    }
                    ws();
                    if (peek('(')) {
                        f.args = arguments();
                    }
                    directives();
                    ws();
                    if (peek('{')) {
                        f.selections = selectionSet();
                    }
                    list.add(f);
                }
                ws();
                if (i >= s.length()) {
                    throw error("Expected Name, found <EOF>");
                }
            }
            expect('}');
            if (list.isEmpty()) {
                throw error("Expected Name, found \"}\"");
            }
            return list;
        }

        private Map<String, Object> arguments() {
            expect('(');
            Map<String, Object> args = new LinkedHashMap<>();
            ws();
            while (!peek(')')) {
                String n = name();
                ws();
                expect(':');
                args.put(n, value());
                ws();
                if (i >= s.length()) {
                    throw error("Expected \")\", found <EOF>");
                }
            }
            expect(')');
            return args;
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw error("Unexpected <EOF>");
            }
            char c = s.charAt(i);
            if (c == '$') {
                i++;
                return new Variable(name());
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                while (!peek(']')) {
                    l.add(value());
                    ws();
                    if (i >= s.length()) {
                        throw error("Expected \"]\", found <EOF>");
                    }
                }
                i++;
                return l;
            }
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                while (!peek('}')) {
                    String n = name();
                    ws();
                    expect(':');
                    m.put(n, value());
                    ws();
                    if (i >= s.length()) {
                        throw error("Expected \"}\", found <EOF>");
                    }
                }
                i++;
                return m;
            }
            if (c == '"') {
                return string();
            }
            if (c == '-' || (c >= '0' && c <= '9')) {
                int start = i++;
                boolean real = false;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d >= '0' && d <= '9') {
                        i++;
                    } else if (d == '.' || d == 'e' || d == 'E' || ((d == '+' || d == '-') && real)) {
                        real = true;
                        i++;
                    } else {
                        break;
                    }
                }
                String num = s.substring(start, i);
                try {
                    return real ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num);
                } catch (NumberFormatException e) {
                    throw error("Invalid number, " + num);
                }
            }
            String word = name();
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return new EnumValue(word);
            }
        }

        private String string() {
            if (s.startsWith("\"\"\"", i)) {
                // A block string is taken as the raw text between the triple quotes. GraphQL also
                // removes the common indentation and the leading and trailing blank lines, and
                // turns \""" into """; none of that happens here.
                int end = s.indexOf("\"\"\"", i + 3);
                if (end < 0) {
                    throw error("Unterminated string.");
                }
                String v = s.substring(i + 3, end);
                i = end + 3;
                return v;
            }
            i++;
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\n' || c == '\r') {
                    break;
                }
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case '"': case '\\': case '/': b.append(e); break;
                        case 'u':
                            try {
                                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            } catch (RuntimeException ex) {
                                throw error("Invalid character escape sequence");
                            }
                            i += 4;
                            break;
                        default: throw error("Invalid character escape sequence: \\" + e);
                    }
                } else {
                    b.append(c);
                }
            }
            throw error("Unterminated string.");
        }

        private boolean isNameStart() {
            if (i >= s.length()) {
                return false;
            }
            char c = s.charAt(i);
            return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
        }

        private String name() {
            ws();
            if (!isNameStart()) {
                throw error(i >= s.length() ? "Expected Name, found <EOF>" : "Expected Name, found \"" + s.charAt(i) + "\"");
            }
            int start = i;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    i++;
                } else {
                    break;
                }
            }
            return s.substring(start, i);
        }

        private void ws() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == ',' || c == '\ufeff') {
                    i++;
                } else if (c == '#') {
                    while (i < s.length() && s.charAt(i) != '\n') {
                        i++;
                    }
                } else {
                    break;
                }
            }
        }

        private boolean peek(char c) {
            return i < s.length() && s.charAt(i) == c;
        }

        private void expect(char c) {
            ws();
            if (!peek(c)) {
                throw error("Expected \"" + c + "\", found " + (i >= s.length() ? "<EOF>" : "\"" + s.charAt(i) + "\""));
            }
            i++;
        }

        private GqlError error(String what) {
            int line = 1, col = 1;
            for (int k = 0; k < i && k < s.length(); k++) {
                if (s.charAt(k) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            return new GqlError(400, "Syntax Error: " + what + " (line " + line + ", column " + col + ")");
        }
    }

    // ---- GraphQL execution ----

    /** The request: who asks (null when no token was sent), variables and named fragments. */
    static final class Ctx {
        String viewer;
        int viewerId = -1;
        Map<String, Object> variables;
        Map<String, Fragment> fragments;

        String requireViewer() {
            if (viewer == null) {
                throw new GqlError(401, "Unauthorized.");
            }
            return viewer;
        }
    }

    /** Arguments of one field, variables put in. */
    static final class Args {
        private final Map<String, Object> map = new LinkedHashMap<>();

        /**
         * Arguments are not checked against the field, so an argument the field does not define is
         * ignored here, while GraphQL validation rejects it as unknown. In the same way, arguments
         * of SaveMediaListEntry that this stub never reads, such as priority,
         * hiddenFromStatusLists or customLists, are dropped without an error.
         */
        Args(Map<String, Object> raw, Ctx c) {
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                map.put(e.getKey(), substitute(e.getValue(), c));
            }
        }

        private static Object substitute(Object v, Ctx c) {
            if (v instanceof Variable) {
                // A variable that the request did not send, or that the document never declared,
                // becomes null here; GraphQL reports an undeclared variable as a validation error.
                return c.variables.get(((Variable) v).name);
            }
            if (v instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    m.put(String.valueOf(e.getKey()), substitute(e.getValue(), c));
                }
                return m;
            }
            if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    l.add(substitute(o, c));
                }
                return l;
            }
            return v;
        }

        boolean has(String name) {
            return map.containsKey(name);
        }

        Object raw(String name) {
            return map.get(name);
        }

        Integer integer(String name) {
            Object v = map.get(name);
            if (v == null) {
                return null;
            }
            if (v instanceof Long || v instanceof Integer) {
                // Long values are narrowed with intValue, so an Int outside 32 bits wraps instead
                // of failing as GraphQL requires: 4294967297 becomes 1.
                return ((Number) v).intValue();
            }
            if (v instanceof String && "id".equalsIgnoreCase(name)) {
                int n = Exchange.toInt((String) v, Integer.MIN_VALUE);
                if (n != Integer.MIN_VALUE) {
                    return n;
                }
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ". Expected type \"Int\".");
        }

        int integer(String name, int def) {
            Integer v = integer(name);
            return v == null ? def : v;
        }

        Double number(String name) {
            Object v = map.get(name);
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ". Expected type \"Float\".");
        }

        String string(String name) {
            Object v = map.get(name);
            if (v == null || v instanceof String) {
                return (String) v;
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ". Expected type \"String\".");
        }

        Boolean bool(String name) {
            Object v = map.get(name);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ". Expected type \"Boolean\".");
        }

        /** An enum argument checked against its values (a String from variables counts too). */
        String enumValue(String name, String type, String... allowed) {
            Object v = map.get(name);
            return v == null ? null : checkEnum(name, v, type, allowed);
        }

        /** A list of enum values; a single value counts as a list of one. */
        List<String> enumList(String name, String type, String... allowed) {
            Object v = map.get(name);
            List<String> out = new ArrayList<>();
            if (v != null) {
                for (Object o : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
                    out.add(checkEnum(name, o, type, allowed));
                }
            }
            return out;
        }

        private static String checkEnum(String name, Object v, String type, String... allowed) {
            String n = v instanceof EnumValue ? ((EnumValue) v).name : v instanceof String ? (String) v : null;
            if (n != null) {
                for (String a : allowed) {
                    if (a.equals(n)) {
                        return n;
                    }
                }
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ". Expected type \""
                    + type + "\".");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> object(String name) {
            Object v = map.get(name);
            if (v == null || v instanceof Map) {
                return (Map<String, Object>) v;
            }
            throw new GqlError(400, "Argument \"" + name + "\" has invalid value " + show(v) + ".");
        }

        private static String show(Object v) {
            if (v instanceof EnumValue) {
                return ((EnumValue) v).name;
            }
            if (v instanceof String) {
                return "\"" + v + "\"";
            }
            return String.valueOf(v);
        }
    }

    /**
     * One object of the schema: its type name and fields. A field holds a value, a Supplier (made
     * when asked) or a Function of the field's arguments. Asking for a field the type does not have
     * is an error, as on the real site.
     */
    static final class Obj {
        final String type;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        Obj(String type) {
            this.type = type;
        }

        Obj put(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        Obj lazy(String name, Supplier<Object> value) {
            fields.put(name, value);
            return this;
        }

        Obj fn(String name, Function<Args, Object> value) {
            fields.put(name, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        Object get(String name, Args a) {
            // __typename is the only introspection field here. __schema and __type, which
            // anilist.co answers, fail with "Cannot query field".
            if ("__typename".equals(name)) {
                return type;
            }
            if (!fields.containsKey(name)) {
                throw new GqlError(400, "Cannot query field \"" + name + "\" on type \"" + type + "\".");
            }
            Object v = fields.get(name);
            if (v instanceof Function) {
                return ((Function<Args, Object>) v).apply(a);
            }
            if (v instanceof Supplier) {
                return ((Supplier<Object>) v).get();
            }
            return v;
        }
    }

    /** The fields of a selection set that apply to the object, fragments opened. */
    private static List<Field> flatten(Obj o, List<Object> selections, Ctx c) {
        List<Field> out = new ArrayList<>();
        for (Object sel : selections) {
            if (sel instanceof Field) {
                out.add((Field) sel);
            } else {
                Fragment f = (Fragment) sel;
                if (f.spread != null) {
                    f = c.fragments.get(f.spread);
                    if (f == null) {
                        throw new GqlError(400, "Unknown fragment \"" + ((Fragment) sel).spread + "\".");
                    }
                }
                // A type condition applies only when it names the object's own type, so a fragment
                // on an interface or union name never applies here, while GraphQL applies it to
                // every member type.
                if (f.typeCondition == null || f.typeCondition.equals(o.type)) {
                    out.addAll(flatten(o, f.selections, c));
                }
            }
        }
        return out;
    }

    private static Object complete(Object v, Field f, Ctx c) {
        if (v == null) {
            return null;
        }
        if (v instanceof Obj) {
            if (f.selections == null) {
                throw new GqlError(400, "Field \"" + f.name + "\" of type \"" + ((Obj) v).type
                        + "\" must have a selection of subfields.");
            }
            Obj o = (Obj) v;
            Map<String, Object> out = new LinkedHashMap<>();
            // Two selections with the same response key are not merged here: the later one is
            // resolved again and replaces the first in the map, so "media { id } media { title }"
            // yields only title. GraphQL merges their sub-selections into one result.
            for (Field sub : flatten(o, f.selections, c)) {
                out.put(sub.key(), complete(o.get(sub.name, new Args(sub.args, c)), sub, c));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) v) {
                out.add(complete(item, f, c));
            }
            return out;
        }
        if (f.selections != null) {
            throw new GqlError(400, "Field \"" + f.name + "\" must not have a selection since it has no subfields.");
        }
        return v;
    }

    // ---- the schema: roots ----

    private static final String[] MEDIA_TYPES = {"ANIME", "MANGA"};
    private static final String[] LIST_STATUSES = {"CURRENT", "PLANNING", "COMPLETED", "DROPPED", "PAUSED", "REPEATING"};
    private static final String[] SEASONS = {"WINTER", "SPRING", "SUMMER", "FALL"};
    private static final String[] SCORE_FORMATS = {"POINT_100", "POINT_10_DECIMAL", "POINT_10", "POINT_5", "POINT_3"};

    private static Obj queryRoot(Ctx c) {
        Obj q = new Obj("Query");
        q.lazy("Viewer", () -> user(c.requireViewer(), c));
        q.fn("User", a -> {
            Integer id = a.integer("id");
            Catalogue.User u = id != null ? user(id) : Catalogue.user(a.string("name"));
            if (u == null) {
                throw new GqlError(404, "Not Found.");
            }
            return user(u.name, c);
        });
        q.fn("Media", a -> {
            List<Entry> found = filterMedia(a, c);
            if (found.isEmpty()) {
                throw new GqlError(404, "Not Found.");
            }
            return media(found.get(0), c);
        });
        q.fn("Character", a -> {
            Integer id = a.integer("id");
            String search = a.string("search");
            for (Catalogue.Character ch : Catalogue.CHARACTERS) {
                if ((id == null || ch.id == id) && (search == null
                        || ch.name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
                    return character(ch, c);
                }
            }
            throw new GqlError(404, "Not Found.");
        });
        q.fn("Staff", a -> {
            Catalogue.Person p = Catalogue.person(a.integer("id", -1));
            if (p == null) {
                throw new GqlError(404, "Not Found.");
            }
            return staff(p);
        });
        q.fn("Page", a -> page(a, c));
        q.fn("MediaList", a -> {
            List<ListEntry> found = filterLists(a, c);
            if (found.isEmpty()) {
                throw new GqlError(404, "Not Found.");
            }
            return mediaList(found.get(0), c);
        });
        q.fn("MediaListCollection", a -> {
            Integer uid = a.integer("userId");
            Catalogue.User u = uid != null ? user(uid) : a.string("userName") != null ? Catalogue.user(a.string("userName")) : null;
            if (u == null) {
                throw new GqlError(uid == null && a.string("userName") == null ? 400 : 404,
                        uid == null && a.string("userName") == null ? "User id or user name required" : "User not found");
            }
            String type = a.enumValue("type", "MediaType", MEDIA_TYPES);
            if (type == null) {
                throw new GqlError(400, "Field \"MediaListCollection\" argument \"type\" of type \"MediaType\" is required.");
            }
            return collection(u, type, a, c);
        });
        return q;
    }

    private static Obj mutationRoot(Ctx c) {
        Obj m = new Obj("Mutation");
        m.fn("SaveMediaListEntry", a -> saveEntry(a, c));
        m.fn("DeleteMediaListEntry", a -> {
            c.requireViewer();
            ListEntry le = STATE.byId(a.integer("id", -1));
            if (le == null || le.userId != c.viewerId) {
                throw new GqlError(404, "Not Found.");
            }
            STATE.remove(le.id);
            return new Obj("Deleted").put("deleted", true);
        });
        m.fn("ToggleFavourite", a -> {
            String viewer = c.requireViewer();
            Set<Object> favs = STATE.favourites(viewer);
            Object item = null;
            if (a.integer("animeId") != null) {
                Entry e = entry(a.integer("animeId"));
                item = e != null && e.isAnime() ? e : null;
            } else if (a.integer("mangaId") != null) {
                Entry e = entry(a.integer("mangaId"));
                item = e != null && !e.isAnime() ? e : null;
            } else if (a.integer("characterId") != null) {
                item = Catalogue.character(a.integer("characterId"));
            } else {
                // The real ToggleFavourite also takes staffId and studioId and toggles every id it
                // is given. This stub handles a single one of animeId, mangaId or characterId,
                // checked in that order, and answers 400 when none of them is given.
                throw new GqlError(400, "Validation error: an anime, manga or character id is required.");
            }
            if (item == null) {
                throw new GqlError(404, "Not Found.");
            }
            if (!favs.remove(item)) {
                favs.add(item);
            }
            return favourites(viewer, c);
        });
        return m;
    }

    private static List<Entry> filterMedia(Args a, Ctx c) {
        Integer id = a.integer("id");
        Integer idMal = a.integer("idMal");
        String type = a.enumValue("type", "MediaType", MEDIA_TYPES);
        String search = a.string("search");
        String season = a.enumValue("season", "MediaSeason", SEASONS);
        Integer seasonYear = a.integer("seasonYear");
        String status = a.enumValue("status", "MediaStatus", "FINISHED", "RELEASING", "NOT_YET_RELEASED", "CANCELLED", "HIATUS");
        String format = a.has("format") ? ((a.raw("format") instanceof EnumValue) ? ((EnumValue) a.raw("format")).name : a.string("format")) : null;
        String genre = a.string("genre");
        List<Entry> out = new ArrayList<>();
        for (Entry e : Catalogue.all()) {
            if (id != null && id(e) != id) {
                continue;
            }
            if (idMal != null && e.id != idMal) {
                continue;
            }
            if (type != null && !type.equals(e.isAnime() ? "ANIME" : "MANGA")) {
                continue;
            }
            if (search != null && !e.matches(search)) {
                continue;
            }
            if (season != null && !(e instanceof Anime && season.equalsIgnoreCase(((Anime) e).season))) {
                continue;
            }
            if (seasonYear != null && !(e instanceof Anime && ((Anime) e).seasonYear == seasonYear)) {
                continue;
            }
            if (status != null && !status.equals(mediaStatus(e))) {
                continue;
            }
            if (format != null && !format.equals(format(e))) {
                continue;
            }
            if (genre != null && !e.genres.contains(genre)) {
                continue;
            }
            out.add(e);
        }
        List<String> sort = a.enumList("sort", "MediaSort", "ID", "ID_DESC", "TITLE_ROMAJI", "TITLE_ROMAJI_DESC",
                "START_DATE", "START_DATE_DESC", "SCORE", "SCORE_DESC", "POPULARITY", "POPULARITY_DESC",
                "TRENDING", "TRENDING_DESC", "FAVOURITES", "FAVOURITES_DESC", "SEARCH_MATCH");
        // Only the first sort key is used here: TRENDING sorts by member count, as POPULARITY
        // does, and SEARCH_MATCH falls back to id order. anilist.co applies the keys in the order
        // given and ranks SEARCH_MATCH by relevance to the search.
        if (!sort.isEmpty()) {
            String s = sort.get(0);
            Comparator<Entry> cmp;
            if (s.startsWith("TITLE")) {
                cmp = (x, y) -> x.title.compareToIgnoreCase(y.title);
            } else if (s.startsWith("START_DATE")) {
                cmp = (x, y) -> (x.start == null ? LocalDate.MAX : x.start).compareTo(y.start == null ? LocalDate.MAX : y.start);
            } else if (s.startsWith("SCORE")) {
                cmp = (x, y) -> Double.compare(x.score, y.score);
            } else if (s.startsWith("POPULARITY") || s.startsWith("TRENDING")) {
                cmp = (x, y) -> Integer.compare(x.members, y.members);
            } else if (s.startsWith("FAVOURITES")) {
                cmp = (x, y) -> Integer.compare(x.favorites, y.favorites);
            } else {
                cmp = (x, y) -> Integer.compare(id(x), id(y));
            }
            out.sort(s.endsWith("_DESC") ? cmp.reversed() : cmp);
        }
        return out;
    }

    /** The list rows the arguments pick, as the viewer may see them. */
    private static List<ListEntry> filterLists(Args a, Ctx c) {
        Integer id = a.integer("id");
        Integer uid = a.integer("userId");
        if (uid == null && a.string("userName") != null) {
            uid = userId(a.string("userName"));
        }
        Integer mediaId = a.integer("mediaId");
        String type = a.enumValue("type", "MediaType", MEDIA_TYPES);
        String status = a.enumValue("status", "MediaListStatus", LIST_STATUSES);
        List<ListEntry> out = new ArrayList<>();
        for (ListEntry le : STATE.entries.values()) {
            if ((id != null && le.id != id) || (uid != null && le.userId != uid)
                    || (mediaId != null && id(le.entry) != mediaId)
                    || (type != null && !type.equals(le.entry.isAnime() ? "ANIME" : "MANGA"))
                    || (status != null && !status.equals(le.status))
                    || (le.isPrivate && le.userId != c.viewerId)) {
                continue;
            }
            out.add(le);
        }
        return out;
    }

    // ---- the schema: media ----

    static String format(Entry e) {
        String t = e.type.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        switch (t) {
            case "LIGHT_NOVEL": return "NOVEL";
            case "ONE_SHOT": return "ONE_SHOT";
            default: return t;
        }
    }

    static String mediaStatus(Entry e) {
        switch (e.airing) {
            case CURRENT: return "RELEASING";
            case UPCOMING: return "NOT_YET_RELEASED";
            default: return "FINISHED";
        }
    }

    private static String kindPath(Entry e) {
        return e.isAnime() ? "anime" : "manga";
    }

    static String cover(Entry e, String size) {
        return CDN + "/file/anilistcdn/media/" + kindPath(e) + "/cover/" + size + "/bx" + id(e) + ".png";
    }

    private static Obj image(String path) {
        return new Obj("Image").put("large", CDN + "/file/anilistcdn/" + path + "/large/" + path.replace('/', '-') + ".png")
                .put("medium", CDN + "/file/anilistcdn/" + path + "/medium/" + path.replace('/', '-') + ".png");
    }

    private static Obj fuzzy(LocalDate d) {
        return new Obj("FuzzyDate").put("year", d == null ? null : d.getYear())
                .put("month", d == null ? null : d.getMonthValue()).put("day", d == null ? null : d.getDayOfMonth());
    }

    private static String html(String text, Args a) {
        if (text == null) {
            return null;
        }
        Boolean asHtml = a.bool("asHtml");
        return Boolean.FALSE.equals(asHtml) ? text : text.replace("\n", "<br>\n");
    }

    private static Obj pageInfo(int total, int page, int perPage) {
        int last = Math.max(1, (total + perPage - 1) / perPage);
        return new Obj("PageInfo").put("total", total).put("perPage", perPage).put("currentPage", page)
                .put("lastPage", last).put("hasNextPage", page < last);
    }

    private static <T> List<T> slice(List<T> all, int page, int perPage) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * perPage));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + perPage)));
    }

    static Obj media(Entry e, Ctx c) {
        Obj m = new Obj("Media");
        Anime an = e instanceof Anime ? (Anime) e : null;
        Manga mg = e instanceof Manga ? (Manga) e : null;
        m.put("id", id(e)).put("idMal", e.id).put("type", e.isAnime() ? "ANIME" : "MANGA");
        m.put("title", new Obj("MediaTitle").put("romaji", e.title).put("english", e.english)
                .put("native", e.japanese).put("userPreferred", e.title));
        m.put("format", format(e)).put("status", mediaStatus(e));
        m.fn("description", a -> html(e.synopsis, a));
        m.put("startDate", fuzzy(e.start)).put("endDate", fuzzy(e.end));
        m.put("season", an != null && an.season != null ? an.season.toUpperCase(Locale.ROOT) : null);
        m.put("seasonYear", an != null && an.seasonYear > 0 ? an.seasonYear : null);
        m.put("episodes", an != null && an.episodes > 0 ? an.episodes : null);
        m.put("duration", an != null && an.minutes() > 0 ? an.minutes() : null);
        m.put("chapters", mg != null && mg.chapters > 0 ? mg.chapters : null);
        m.put("volumes", mg != null && mg.volumes > 0 ? mg.volumes : null);
        // countryOfOrigin, isAdult, isLicensed, bannerImage and the cover colour hold the same
        // fixed values here for every media, while anilist.co gives each title its own.
        m.put("countryOfOrigin", "JP").put("isAdult", false).put("isLicensed", true);
        String source = an != null ? an.source : "Original";
        m.put("source", source == null ? null : source.toUpperCase(Locale.ROOT).replace(' ', '_'));
        m.put("trailer", an == null || an.trailer == null ? null : new Obj("MediaTrailer").put("id", an.trailer)
                .put("site", "youtube").put("thumbnail", "https://i.ytimg.com/vi/" + an.trailer + "/hqdefault.jpg"));
        m.put("coverImage", new Obj("MediaCoverImage").put("extraLarge", cover(e, "extraLarge"))
                .put("large", cover(e, "large")).put("medium", cover(e, "medium")).put("color", null));
        m.put("bannerImage", null);
        m.put("genres", new ArrayList<>(e.genres));
        List<String> synonyms = new ArrayList<>();
        if (e.synonyms != null) {
            for (String s : e.synonyms.split(",\\s*")) {
                synonyms.add(s);
            }
        }
        m.put("synonyms", synonyms);
        // averageScore and meanScore get the same number here (a catalogue score of 8.25 gives
        // 83). On anilist.co, averageScore is a weighted average and meanScore a plain mean, so
        // the two usually differ.
        Integer score = e.score > 0 ? (int) Math.round(e.score * 10) : null;
        m.put("averageScore", score).put("meanScore", score);
        m.put("popularity", e.members);
        m.lazy("favourites", () -> {
            int n = e.favorites;
            for (Set<Object> favs : STATE.favourites.values()) {
                n += favs.contains(e) ? 1 : 0;
            }
            return n;
        });
        m.lazy("isFavourite", () -> c.viewer != null && STATE.favourites(c.viewer).contains(e));
        m.put("siteUrl", SITE + "/" + kindPath(e) + "/" + id(e));
        m.fn("studios", a -> {
            List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
            Boolean onlyMain = a.bool("isMain");
            if (an != null) {
                for (String s : an.studios) {
                    addStudio(nodes, edges, s, true);
                }
                if (!Boolean.TRUE.equals(onlyMain)) {
                    for (String s : an.producers) {
                        addStudio(nodes, edges, s, false);
                    }
                }
            }
            return new Obj("StudioConnection").put("nodes", nodes).put("edges", edges);
        });
        m.lazy("relations", () -> {
            List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
            for (Catalogue.Relation r : e.relations) {
                Obj target = media(r.target, c);
                nodes.add(target);
                edges.add(new Obj("MediaEdge").put("id", id(e) * 100 + edges.size()).put("node", target)
                        .fn("relationType", a -> relationType(r.type)));
            }
            return new Obj("MediaConnection").put("nodes", nodes).put("edges", edges);
        });
        m.fn("characters", a -> characters(e, a, c));
        m.fn("staff", a -> {
            int page = a.integer("page", 1), perPage = a.integer("perPage", 25);
            List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
            for (Catalogue.Staff s : slice(e.staff, page, perPage)) {
                Obj node = staff(s.person);
                nodes.add(node);
                edges.add(new Obj("StaffEdge").put("role", s.job).put("node", node));
            }
            return new Obj("StaffConnection").put("nodes", nodes).put("edges", edges)
                    .put("pageInfo", pageInfo(e.staff.size(), page, perPage));
        });
        m.lazy("recommendations", () -> {
            List<Object> nodes = new ArrayList<>();
            for (Catalogue.Recommendation r : e.recommendations()) {
                nodes.add(new Obj("Recommendation").put("id", id(r.from) * 1000 + id(r.to) % 1000).put("rating", r.users)
                        .lazy("mediaRecommendation", () -> media(r.to, c)).lazy("media", () -> media(r.from, c)));
            }
            return new Obj("RecommendationConnection").put("nodes", nodes);
        });
        m.lazy("nextAiringEpisode", () -> {
            if (an == null || an.airing == Catalogue.Airing.FINISHED || an.start == null) {
                return null;
            }
            int aired = airedEpisodes(an, today());
            if (an.episodes > 0 && aired >= an.episodes) {
                return null;
            }
            long at = airingTime(an, aired + 1);
            return new Obj("AiringSchedule").put("id", id(an) * 1000 + aired + 1).put("episode", aired + 1)
                    .put("airingAt", at).put("timeUntilAiring", at - now()).put("mediaId", id(an));
        });
        m.lazy("mediaListEntry", () -> {
            ListEntry le = c.viewer == null ? null : STATE.find(c.viewerId, e);
            return le == null ? null : mediaList(le, c);
        });
        return m;
    }

    private static void addStudio(List<Object> nodes, List<Object> edges, String name, boolean main) {
        Integer sid = Catalogue.COMPANIES.get(name);
        Obj node = new Obj("Studio").put("id", sid).put("name", name).put("isAnimationStudio", main)
                .put("siteUrl", SITE + "/studio/" + sid);
        nodes.add(node);
        edges.add(new Obj("StudioEdge").put("id", sid).put("isMain", main).put("node", node));
    }

    private static String relationType(String type) {
        switch (type) {
            case "Side story": return "SIDE_STORY";
            case "Parent story": return "PARENT";
            case "Spin-off": return "SPIN_OFF";
            default: return type.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        }
    }

    private static Obj characters(Entry e, Args a, Ctx c) {
        String role = a.enumValue("role", "CharacterRole", "MAIN", "SUPPORTING", "BACKGROUND");
        List<String> sort = a.enumList("sort", "CharacterSort", "ID", "ID_DESC", "ROLE", "ROLE_DESC",
                "SEARCH_MATCH", "FAVOURITES", "FAVOURITES_DESC", "RELEVANCE");
        List<Cast> cast = new ArrayList<>();
        for (Cast ct : e.cast) {
            if (role == null || role.equals(ct.role.toUpperCase(Locale.ROOT))) {
                cast.add(ct);
            }
        }
        if (!sort.isEmpty() && sort.get(0).startsWith("ROLE")) {
            Comparator<Cast> byRole = (x, y) -> Boolean.compare(!"Main".equals(x.role), !"Main".equals(y.role));
            cast.sort(sort.get(0).endsWith("_DESC") ? byRole.reversed() : byRole);
        } else if (!sort.isEmpty() && sort.get(0).startsWith("ID")) {
            Comparator<Cast> byId = (x, y) -> Integer.compare(x.character.id, y.character.id);
            cast.sort(sort.get(0).endsWith("_DESC") ? byId.reversed() : byId);
        }
        int page = a.integer("page", 1), perPage = a.integer("perPage", 25);
        List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
        for (Cast ct : slice(cast, page, perPage)) {
            Obj node = character(ct.character, c);
            nodes.add(node);
            edges.add(new Obj("CharacterEdge").put("id", ct.character.id).put("role", ct.role.toUpperCase(Locale.ROOT))
                    .put("node", node).fn("voiceActors", va -> {
                        String language = va.enumValue("language", "StaffLanguage", "JAPANESE", "ENGLISH", "KOREAN",
                                "ITALIAN", "SPANISH", "PORTUGUESE", "FRENCH", "GERMAN", "HEBREW", "HUNGARIAN");
                        List<Object> actors = new ArrayList<>();
                        if (e.isAnime()) {
                            for (Catalogue.Person p : ct.character.voices) {
                                if (language == null || language.equalsIgnoreCase(p.language)) {
                                    actors.add(staff(p));
                                }
                            }
                        }
                        return actors;
                    }));
        }
        return new Obj("CharacterConnection").put("nodes", nodes).put("edges", edges)
                .put("pageInfo", pageInfo(cast.size(), page, perPage));
    }

    /** "Kaori Minase" gives first "Kaori", last "Minase". */
    static Obj characterName(Catalogue.Character ch) {
        int sp = ch.name.lastIndexOf(' ');
        String first = sp < 0 ? ch.name : ch.name.substring(0, sp);
        String last = sp < 0 ? null : ch.name.substring(sp + 1);
        return new Obj("CharacterName").put("first", first).put("middle", null).put("last", last)
                .put("full", ch.name).put("native", ch.nativeName).put("userPreferred", ch.name)
                .put("alternative", new ArrayList<>());
    }

    static Obj character(Catalogue.Character ch, Ctx c) {
        Obj o = new Obj("Character").put("id", ch.id).put("name", characterName(ch))
                .put("image", image("character/" + ch.id)).put("gender", null).put("siteUrl", SITE + "/character/" + ch.id);
        o.fn("description", a -> html(ch.description, a));
        o.lazy("favourites", () -> {
            int n = 0;
            for (Set<Object> favs : STATE.favourites.values()) {
                n += favs.contains(ch) ? 1 : 0;
            }
            return n;
        });
        o.lazy("isFavourite", () -> c.viewer != null && STATE.favourites(c.viewer).contains(ch));
        o.fn("media", a -> {
            String type = a.enumValue("type", "MediaType", MEDIA_TYPES);
            List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
            for (Cast ct : ch.appearances()) {
                if (type == null || type.equals(ct.entry.isAnime() ? "ANIME" : "MANGA")) {
                    Obj node = media(ct.entry, c);
                    nodes.add(node);
                    edges.add(new Obj("MediaEdge").put("node", node).put("characterRole", ct.role.toUpperCase(Locale.ROOT)));
                }
            }
            return new Obj("MediaConnection").put("nodes", nodes).put("edges", edges);
        });
        return o;
    }

    /** "Hanazawa, Rin" gives first "Rin", last "Hanazawa". */
    static Obj staff(Catalogue.Person p) {
        int comma = p.name.indexOf(',');
        String last = comma < 0 ? null : p.name.substring(0, comma).trim();
        String first = comma < 0 ? p.name : p.name.substring(comma + 1).trim();
        return new Obj("Staff").put("id", p.id)
                .put("name", new Obj("StaffName").put("first", first).put("middle", null).put("last", last)
                        .put("full", last == null ? first : first + " " + last).put("native", p.nativeName)
                        .put("userPreferred", last == null ? first : first + " " + last))
                .put("language", p.language.toUpperCase(Locale.ROOT)).put("languageV2", p.language)
                .put("image", image("staff/" + p.id)).put("siteUrl", SITE + "/staff/" + p.id);
    }

    // ---- the schema: pages, users, lists ----

    private static Obj page(Args pa, Ctx c) {
        int page = pa.integer("page", 1), perPage = Math.min(50, pa.integer("perPage", 50));
        int[] total = {0};
        Obj p = new Obj("Page");
        p.fn("media", a -> {
            List<Entry> found = filterMedia(a, c);
            total[0] = found.size();
            List<Object> out = new ArrayList<>();
            for (Entry e : slice(found, page, perPage)) {
                out.add(media(e, c));
            }
            return out;
        });
        p.fn("characters", a -> {
            String search = a.string("search");
            List<Catalogue.Character> found = new ArrayList<>();
            for (Catalogue.Character ch : Catalogue.CHARACTERS) {
                if (search == null || ch.name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                    found.add(ch);
                }
            }
            total[0] = found.size();
            List<Object> out = new ArrayList<>();
            for (Catalogue.Character ch : slice(found, page, perPage)) {
                out.add(character(ch, c));
            }
            return out;
        });
        p.fn("mediaList", a -> {
            List<ListEntry> found = filterLists(a, c);
            total[0] = found.size();
            List<Object> out = new ArrayList<>();
            for (ListEntry le : slice(found, page, perPage)) {
                out.add(mediaList(le, c));
            }
            return out;
        });
        p.fn("notifications", a -> {
            String viewer = c.requireViewer();
            List<String> types = a.enumList("type_in", "NotificationType", "AIRING", "ACTIVITY_MESSAGE",
                    "ACTIVITY_REPLY", "FOLLOWING", "ACTIVITY_MENTION", "THREAD_COMMENT_MENTION", "RELATED_MEDIA_ADDITION");
            types.addAll(a.enumList("type", "NotificationType", "AIRING", "ACTIVITY_MESSAGE", "ACTIVITY_REPLY",
                    "FOLLOWING", "ACTIVITY_MENTION", "THREAD_COMMENT_MENTION", "RELATED_MEDIA_ADDITION"));
            // resetNotificationCount is read only to check its type, so unreadNotificationCount
            // never drops here, while anilist.co sets the count back to zero when the argument is
            // true. Only AIRING notifications exist in this stub.
            a.bool("resetNotificationCount");
            List<Obj> found = types.isEmpty() || types.contains("AIRING") ? notifications(viewer, c) : new ArrayList<>();
            total[0] = found.size();
            return new ArrayList<Object>(slice(found, page, perPage));
        });
        p.lazy("pageInfo", () -> pageInfo(total[0], page, perPage));
        return p;
    }

    /** Airing notifications for the anime on the user's list that air now: one per aired episode, newest first. */
    private static List<Obj> notifications(String user, Ctx c) {
        List<Obj> out = new ArrayList<>();
        LocalDate today = today();
        List<ListEntry> rows = STATE.all(userId(user));
        rows.sort((x, y) -> Integer.compare(id(x.entry), id(y.entry)));
        for (ListEntry le : rows) {
            if (!(le.entry instanceof Anime) || le.entry.airing != Catalogue.Airing.CURRENT
                    || !("CURRENT".equals(le.status) || "PLANNING".equals(le.status) || "REPEATING".equals(le.status))) {
                continue;
            }
            Anime an = (Anime) le.entry;
            int aired = airedEpisodes(an, today);
            for (int ep = 1; ep <= aired; ep++) {
                out.add(new Obj("AiringNotification").put("id", id(an) * 1000 + ep).put("type", "AIRING")
                        .put("animeId", id(an)).put("episode", ep)
                        .put("contexts", Json.arr("Episode ", " of ", " aired."))
                        .put("createdAt", airingTime(an, ep)).lazy("media", () -> media(an, c)));
            }
        }
        out.sort((x, y) -> Long.compare((Long) y.get("createdAt", null), (Long) x.get("createdAt", null)));
        return out;
    }

    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    /** Episodes aired by that day: one a week from the start date, at most the episode count. */
    static int airedEpisodes(Anime an, LocalDate day) {
        if (an.start == null || day.isBefore(an.start)) {
            return 0;
        }
        // Airing here is made up from the start date: one episode a week, each at 15:00 UTC. For a
        // start 14 days before the given day, (14 / 7) + 1 = 3 episodes have aired. anilist.co
        // uses each show's real airing schedule.
        int n = (int) ((day.toEpochDay() - an.start.toEpochDay()) / 7) + 1;
        return an.episodes > 0 ? Math.min(n, an.episodes) : n;
    }

    static long airingTime(Anime an, int episode) {
        return an.start.plusDays(7L * (episode - 1)).atTime(15, 0).toEpochSecond(ZoneOffset.UTC);
    }

    private static Obj user(String name, Ctx c) {
        Catalogue.User u = Catalogue.user(name);
        int uid = userId(u.name);
        Obj o = new Obj("User").put("id", uid).put("name", u.name);
        o.fn("about", a -> html(u.name + " from " + u.location + ", on AniList since " + u.joined + ".", a));
        o.put("avatar", new Obj("UserAvatar").put("large", CDN + "/file/anilistcdn/user/avatar/large/b" + uid + ".png")
                .put("medium", CDN + "/file/anilistcdn/user/avatar/medium/b" + uid + ".png"));
        o.put("bannerImage", null).put("siteUrl", SITE + "/user/" + u.name);
        // scoreFormat and titleLanguage are the same fixed values here for every user, while on
        // anilist.co they hold each user's own settings. There, MediaList.score without a format
        // argument also follows the user's setting, where mediaList here falls back to POINT_10.
        o.put("mediaListOptions", new Obj("MediaListOptions").put("scoreFormat", "POINT_10"));
        o.put("options", new Obj("UserOptions").put("titleLanguage", "ROMAJI").put("displayAdultContent", false));
        o.lazy("unreadNotificationCount", () -> uid == c.viewerId ? notifications(u.name, c).size() : null);
        o.lazy("stats", () -> stats(u.name, uid, c));
        o.lazy("favourites", () -> favourites(u.name, c));
        return o;
    }

    /** The profile numbers, counted from the user's visible list rows. */
    private static Obj stats(String name, int uid, Ctx c) {
        int watched = 0, chapters = 0;
        Map<String, Integer> animeStatus = new LinkedHashMap<>(), mangaStatus = new LinkedHashMap<>();
        int animeScores = 0, animeScored = 0, mangaScores = 0, mangaScored = 0;
        Map<String, int[]> genres = new LinkedHashMap<>();
        for (ListEntry le : STATE.all(uid)) {
            if (le.isPrivate && uid != c.viewerId) {
                continue;
            }
            if (le.entry instanceof Anime) {
                int minutes = le.progress * ((Anime) le.entry).minutes();
                watched += minutes;
                animeStatus.merge(le.status, 1, Integer::sum);
                if (le.score > 0) {
                    animeScores += le.score;
                    animeScored++;
                }
                for (String g : le.entry.genres) {
                    int[] v = genres.computeIfAbsent(g, k -> new int[4]);
                    v[0]++;
                    v[3] += minutes;
                    if (le.score > 0) {
                        v[1] += le.score;
                        v[2]++;
                    }
                }
            } else {
                chapters += le.progress;
                mangaStatus.merge(le.status, 1, Integer::sum);
                if (le.score > 0) {
                    mangaScores += le.score;
                    mangaScored++;
                }
            }
        }
        List<Object> favoured = new ArrayList<>();
        List<Map.Entry<String, int[]>> byAmount = new ArrayList<>(genres.entrySet());
        byAmount.sort((x, y) -> Integer.compare(y.getValue()[0], x.getValue()[0]));
        for (Map.Entry<String, int[]> g : byAmount) {
            int[] v = g.getValue();
            favoured.add(new Obj("GenreStats").put("genre", g.getKey()).put("amount", v[0])
                    .put("meanScore", v[2] == 0 ? 0 : v[1] / v[2]).put("timeWatched", v[3]));
        }
        // The means here are whole numbers from integer division (scores 75 and 80 give 77), and
        // standardDeviation is always 0. anilist.co returns both as floats computed from the list,
        // so that pair gives 77.5.
        return new Obj("UserStats").put("watchedTime", watched).put("chaptersRead", chapters)
                .put("animeStatusDistribution", distribution(animeStatus))
                .put("mangaStatusDistribution", distribution(mangaStatus))
                .put("animeListScores", new Obj("ListScoreStats").put("meanScore", animeScored == 0 ? 0 : animeScores / animeScored)
                        .put("standardDeviation", 0))
                .put("mangaListScores", new Obj("ListScoreStats").put("meanScore", mangaScored == 0 ? 0 : mangaScores / mangaScored)
                        .put("standardDeviation", 0))
                .put("favouredGenres", favoured).put("favouredGenresOverview", favoured);
    }

    private static List<Object> distribution(Map<String, Integer> counts) {
        List<Object> out = new ArrayList<>();
        for (String s : LIST_STATUSES) {
            if (counts.containsKey(s)) {
                out.add(new Obj("StatusDistribution").put("status", s).put("amount", counts.get(s)));
            }
        }
        return out;
    }

    private static Obj favourites(String user, Ctx c) {
        List<Object> anime = new ArrayList<>(), manga = new ArrayList<>(), characters = new ArrayList<>();
        for (Object f : STATE.favourites(user)) {
            if (f instanceof Entry) {
                (((Entry) f).isAnime() ? anime : manga).add(f);
            } else if (f instanceof Catalogue.Character) {
                characters.add(f);
            }
        }
        return new Obj("Favourites")
                .fn("anime", a -> mediaConnection(anime, a, c))
                .fn("manga", a -> mediaConnection(manga, a, c))
                .fn("characters", a -> {
                    int page = a.integer("page", 1), perPage = a.integer("perPage", 25);
                    List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
                    for (Object ch : slice(characters, page, perPage)) {
                        Obj node = character((Catalogue.Character) ch, c);
                        nodes.add(node);
                        edges.add(new Obj("CharacterEdge").put("id", ((Catalogue.Character) ch).id).put("node", node)
                                .put("favouriteOrder", edges.size() + 1));
                    }
                    return new Obj("CharacterConnection").put("nodes", nodes).put("edges", edges)
                            .put("pageInfo", pageInfo(characters.size(), page, perPage));
                });
    }

    private static Obj mediaConnection(List<Object> entries, Args a, Ctx c) {
        int page = a.integer("page", 1), perPage = a.integer("perPage", 25);
        List<Object> nodes = new ArrayList<>(), edges = new ArrayList<>();
        for (Object e : slice(entries, page, perPage)) {
            Obj node = media((Entry) e, c);
            nodes.add(node);
            edges.add(new Obj("MediaEdge").put("id", id((Entry) e)).put("node", node).put("favouriteOrder", edges.size() + 1));
        }
        return new Obj("MediaConnection").put("nodes", nodes).put("edges", edges)
                .put("pageInfo", pageInfo(entries.size(), page, perPage));
    }

    static Obj mediaList(ListEntry le, Ctx c) {
        Obj o = new Obj("MediaList").put("id", le.id).put("userId", le.userId).put("mediaId", id(le.entry))
                .put("status", le.status).put("progress", le.progress)
                .put("progressVolumes", le.entry.isAnime() ? null : le.progressVolumes).put("repeat", le.repeat)
                .put("priority", 0).put("private", le.isPrivate).put("notes", le.notes)
                .put("hiddenFromStatusLists", false).put("startedAt", fuzzy(le.startedAt))
                .put("completedAt", fuzzy(le.completedAt)).put("updatedAt", le.updatedAt).put("createdAt", le.createdAt);
        o.fn("score", a -> {
            String format = a.enumValue("format", "ScoreFormat", SCORE_FORMATS);
            return score(le.score, format == null ? "POINT_10" : format);
        });
        o.lazy("media", () -> media(le.entry, c));
        o.lazy("user", () -> user(user(le.userId).name, c));
        return o;
    }

    static Number score(int score100, String format) {
        switch (format) {
            case "POINT_100": return score100;
            case "POINT_10_DECIMAL": return score100 / 10.0;
            case "POINT_5": return (double) Math.round(score100 / 20.0);
            case "POINT_3": return score100 == 0 ? 0.0 : score100 <= 35 ? 1.0 : score100 <= 60 ? 2.0 : 3.0;
            default: return (double) Math.round(score100 / 10.0);
        }
    }

    private static Obj collection(Catalogue.User u, String type, Args a, Ctx c) {
        int uid = userId(u.name);
        String only = a.enumValue("status", "MediaListStatus", LIST_STATUSES);
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (String s : LIST_ORDER) {
            groups.put(s, new ArrayList<>());
        }
        List<ListEntry> rows = STATE.all(uid);
        rows.sort((x, y) -> Long.compare(y.updatedAt, x.updatedAt));
        for (ListEntry le : rows) {
            if (!type.equals(le.entry.isAnime() ? "ANIME" : "MANGA") || (le.isPrivate && uid != c.viewerId)
                    || (only != null && !only.equals(le.status))) {
                continue;
            }
            groups.get(le.status).add(mediaList(le, c));
        }
        boolean anime = "ANIME".equals(type);
        List<Object> lists = new ArrayList<>();
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            if (!g.getValue().isEmpty()) {
                lists.add(new Obj("MediaListGroup").put("name", groupName(g.getKey(), anime)).put("isCustomList", false)
                        .put("isSplitCompletedList", false).put("status", g.getKey()).put("entries", g.getValue()));
            }
        }
        // chunk and perChunk are not read here and hasNextChunk is always false, so every matching
        // row comes back in one reply, while anilist.co splits large collections into chunks.
        return new Obj("MediaListCollection").put("lists", lists).put("hasNextChunk", false)
                .lazy("user", () -> user(u.name, c));
    }

    private static String groupName(String status, boolean anime) {
        switch (status) {
            case "CURRENT": return anime ? "Watching" : "Reading";
            case "REPEATING": return anime ? "Rewatching" : "Rereading";
            case "COMPLETED": return "Completed";
            case "PAUSED": return "Paused";
            case "DROPPED": return "Dropped";
            default: return "Planning";
        }
    }

    // ---- the schema: list changes ----

    private static Obj saveEntry(Args a, Ctx c) {
        c.requireViewer();
        ListEntry le;
        Integer id = a.has("id") ? a.integer("id") : null;
        if (id != null) {
            le = STATE.byId(id);
            if (le == null || le.userId != c.viewerId) {
                throw new GqlError(404, "Not Found.");
            }
        } else if (a.integer("mediaId") != null) {
            Entry e = entry(a.integer("mediaId"));
            if (e == null) {
                throw new GqlError(404, "Not Found.");
            }
            le = STATE.find(c.viewerId, e);
            if (le == null) {
                le = STATE.add(c.viewerId, e);
            }
        } else {
            throw new GqlError(400, "Validation error: the id or the mediaId is required.");
        }
        String status = a.enumValue("status", "MediaListStatus", LIST_STATUSES);
        Integer scoreRaw = a.integer("scoreRaw");
        Double score = a.number("score");
        Integer progress = a.integer("progress");
        Integer volumes = a.integer("progressVolumes");
        Integer repeat = a.integer("repeat");
        Boolean isPrivate = a.bool("private");
        String notes = a.string("notes");
        if ((scoreRaw != null && (scoreRaw < 0 || scoreRaw > 100)) || (score != null && (score < 0 || score > 10))
                || (progress != null && progress < 0) || (volumes != null && volumes < 0) || (repeat != null && repeat < 0)) {
            throw new GqlError(400, "Validation error: a value is out of range.");
        }
        LocalDate started = date(a, "startedAt"), completed = date(a, "completedAt");
        if (status != null) {
            le.status = status;
        }
        if (scoreRaw != null) {
            le.score = scoreRaw;
        } else if (score != null) {
            // The score argument is read here as a mark out of 10, so 7.5 is stored as 75, while
            // anilist.co reads it in the user's chosen score format.
            le.score = (int) Math.round(score * 10);
        }
        if (progress != null) {
            le.progress = progress;
        }
        if (volumes != null) {
            le.progressVolumes = volumes;
        }
        if (repeat != null) {
            le.repeat = repeat;
        }
        if (isPrivate != null) {
            le.isPrivate = isPrivate;
        }
        if (a.has("notes")) {
            le.notes = notes == null || notes.isEmpty() ? null : notes;
        }
        if (a.has("startedAt")) {
            le.startedAt = started;
        }
        if (a.has("completedAt")) {
            le.completedAt = completed;
        }
        le.updatedAt = now();
        return mediaList(le, c);
    }

    /** A FuzzyDateInput argument: a date when year, month and day are all given, else null (cleared). */
    private static LocalDate date(Args a, String name) {
        Map<String, Object> d = a.object(name);
        if (d == null) {
            return null;
        }
        Object y = d.get("year"), m = d.get("month"), day = d.get("day");
        if (y == null || m == null || day == null) {
            return null;
        }
        try {
            return LocalDate.of(((Number) y).intValue(), ((Number) m).intValue(), ((Number) day).intValue());
        } catch (RuntimeException e) {
            throw new GqlError(400, "Validation error: " + name + " is not a date.");
        }
    }
}
