// Stand-in web sites: the browser sessions of one site (by the id its cookie carries, with who is
// signed in) and the random tokens every site hands out (session ids, CSRF, API and OAuth tokens).
// A site's State owns one and calls it under its own lock.
package sites;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

final class Sessions {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Session> byId = new HashMap<>();

    /** One browser session: its cookie value, its CSRF token (null where the site has none), who is signed in. */
    static final class Session {
        final String id, csrf;
        volatile String user;
        /** Anime-Planet: the list API token that the entry pages print while signed in. */
        volatile String token;

        Session(String id, String csrf) {
            this.id = id;
            this.csrf = csrf;
        }
    }

    /** Random bytes as lower-case hex. */
    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    void clear() {
        byId.clear();
    }

    Session get(String id) {
        return id == null ? null : byId.get(id);
    }

    /** A new anonymous session with an id of idBytes random bytes and a CSRF token of csrfBytes (none when 0). */
    Session open(int idBytes, int csrfBytes) {
        Session s = new Session(token(idBytes), csrfBytes > 0 ? token(csrfBytes) : null);
        byId.put(s.id, s);
        return s;
    }

    void remove(String id) {
        if (id != null) {
            byId.remove(id);
        }
    }

    /** Some session that passes the test, or null. */
    Session find(Predicate<Session> test) {
        for (Session s : byId.values()) {
            if (test.test(s)) {
                return s;
            }
        }
        return null;
    }

    /** True while some session is signed in as the user. */
    boolean signedIn(String user) {
        return find(s -> user.equalsIgnoreCase(s.user)) != null;
    }

    /** The session of the request's cookie, or a new anonymous one (16-byte id) with its cookie set. */
    Session ofRequest(Exchange x, String cookie, int csrfBytes) {
        Session s = get(x.cookie(cookie));
        if (s == null) {
            s = open(16, csrfBytes);
            x.setCookie(cookie, s.id);
        }
        return s;
    }
}
