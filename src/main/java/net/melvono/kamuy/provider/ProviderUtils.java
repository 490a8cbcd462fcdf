package net.melvono.kamuy.provider;

import java.util.ArrayList;
import java.util.Collections;

import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.MangaDetailBean;

/**
 * Utilidades para el posible acceso desde diferentes fuentes
 */

public final class ProviderUtils {

    /**
     * Ordenación de una lista de animes
     *
     * @param list Lista de animes
     */
    public static final void sortAnime(ArrayList<AnimeDetailBean> list) {
        if (list != null) {
            // Sorts in place by title, ignoring case. The sort is stable, so titles that differ
            // only in case keep their order. Every title must be non-null.
            Collections.sort(list, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
        }
    }

    /**
     * Ordenación de una lista de mangas
     *
     * @param list Lista de mangas
     */
    public static final void sortManga(ArrayList<MangaDetailBean> list) {
        if (list != null) {
            Collections.sort(list, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
        }
    }
}
