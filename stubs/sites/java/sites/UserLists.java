// Stand-in web sites: the users' list rows of one site, kept per user (names case-blind) under a
// key of the site's choosing, in the order they were added. A site's State owns one and calls it
// under its own lock.
package sites;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import sites.Catalogue.Entry;

final class UserLists<K, E> {
    private final Map<String, Map<K, E>> lists = new HashMap<>();

    /** The key of an anime or manga row where both kinds share one list: "anime:101". */
    static String key(String kind, int id) {
        return kind + ":" + id;
    }

    /** The rows that pass the test and whose catalogue entry exists, by title. */
    static <E> List<E> byTitle(Collection<E> rows, Predicate<E> keep, Function<E, ? extends Entry> entryOf) {
        List<E> result = new ArrayList<>();
        for (E e : rows) {
            if (keep.test(e) && entryOf.apply(e) != null) {
                result.add(e);
            }
        }
        result.sort(Comparator.comparing(e -> entryOf.apply(e).title.toLowerCase(Locale.ROOT)));
        return result;
    }

    void clear() {
        lists.clear();
    }

    E get(String user, K key) {
        return list(user).get(key);
    }

    /** Adds or replaces the user's row under the key; returns the row. */
    E put(String user, K key, E row) {
        list(user).put(key, row);
        return row;
    }

    boolean remove(String user, K key) {
        return list(user).remove(key) != null;
    }

    /** The user's rows that pass the test and whose catalogue entry exists, by title. */
    List<E> byTitle(String user, Predicate<E> keep, Function<E, ? extends Entry> entryOf) {
        return byTitle(list(user).values(), keep, entryOf);
    }

    private Map<K, E> list(String user) {
        return lists.computeIfAbsent(user.toLowerCase(Locale.ROOT), u -> new LinkedHashMap<>());
    }
}
