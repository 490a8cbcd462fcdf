/*
 * Gives the cover download service its online check, its URL connections and one cache file per
 * series for each kind of bean, passing the first two straight to Utils. Each public cover-path
 * overload takes the source and id from its bean and tags it "anime" or "manga", then the private
 * helper builds the file under a covers folder in the app cache. A MangaBean supplies its
 * seriesId, where a library manga bean supplies mangaId.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;

/**
 * Cover cache paths and network access for the cover download service.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isOnline(Context context) {
        return Utils.isOnline(context);
    }

    public static URLConnection getURLConnection(URL url) throws IOException {
        return Utils.getURLConnection(url);
    }

    public static File getLibraryCoverCachePath(Context context, LibraryAnimeDetailBean bean) {
        return getLibraryCoverCachePath(context, bean.source, "anime", bean.animeId);
    }

    public static File getLibraryCoverCachePath(Context context, LibraryMangaDetailBean bean) {
        return getLibraryCoverCachePath(context, bean.source, "manga", bean.mangaId);
    }

    public static File getLibraryCoverCachePath(Context context, AnimeBean bean) {
        return getLibraryCoverCachePath(context, bean.source, "anime", bean.animeId);
    }

    public static File getLibraryCoverCachePath(Context context, MangaBean bean) {
        return getLibraryCoverCachePath(context, bean.source, "manga", bean.seriesId);
    }

    /**
     * One file a series, in the app's cache directory: covers/{source}_{anime|manga}_{id}.
     */
    private static File getLibraryCoverCachePath(Context context, Constants.Source source, String kind, String id) {
        File dir = new File(context.getCacheDir(), "covers");
        // The covers folder is made before the path is returned, so a caller can write the file at
        // once; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        // For an anime with id 42 the name is the source's code followed by _anime_42.
        return new File(dir, source.code + "_" + kind + "_" + id);
    }
}
