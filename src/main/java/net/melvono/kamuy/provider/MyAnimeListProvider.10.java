package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Searches titles by scraping result pages and edits list entries through the site's JSON
 * endpoints.
 */
public class MyAnimeListProvider {

    /**
     * updateAnime and updateManga return only SUCCESS or ERROR.
     */
    public enum Result {
        SUCCESS, UNAUTHORIZED, ERROR
    }

    /**
     * Scrapes the manga search page and returns one MangaBean per result row with an id, marked
     * against the local library.
     */
    public static ArrayList<MangaBean> searchManga(
            Context context,
            String title,
            String type,
            String score,
            String status,
            String mid,
            Calendar startDate,
            Calendar endDate,
            String gx,
            ArrayList<String> genres,
            String order
    ) throws IOException {
        ArrayList<MangaBean> results = new ArrayList<>(50);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat monthFormat = new SimpleDateFormat("M");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d");

        // Only the title is URL-encoded; every other value is inserted as given and must already
        // be URL-safe. title must not be null. A null date sends 0 for month, day and year. Month
        // and day are not padded, so 5 March 2019 gives sm=3&sd=5&sy=2019.
        StringBuilder url = new StringBuilder(String.format("https://myanimelist.net/manga.php/?q=%1$s&type=%2$s&score=%3$s&status=%4$s&mid=%5$s&sm=%6$s&sd=%7$s&sy=%8$s&em=%9$s&ed=%10$s&ey=%11$s&gx=%12$s&c[]=a&c[]=b&c[]=g&c[]=c&c[]=d&c[]=e",
                URLEncoder.encode(title, "UTF8"),
                type,
                score,
                status,
                mid,
                startDate == null ? "0" : monthFormat.format(startDate.getTime()),
                startDate == null ? "0" : dayFormat.format(startDate.getTime()),
                startDate == null ? "0" : yearFormat.format(startDate.getTime()),
                endDate == null ? "0" : monthFormat.format(endDate.getTime()),
                endDate == null ? "0" : dayFormat.format(endDate.getTime()),
                endDate == null ? "0" : yearFormat.format(endDate.getTime()),
                gx));
        // Each genre becomes its own genre[] parameter. A null or empty list adds none.
        if (genres != null && !genres.isEmpty()) {
            for (String genre : genres) {
                url.append("&genre[]=").append(genre);
            }
        }
        // o and w are added together. A null order leaves the site's default ordering.
        if (order != null) {
            url.append("&o=").append(order).append("&w=1");
        }

        HttpConnection connection = (HttpConnection) Jsoup.connect(url.toString());
        // The body size limit is Integer.MAX_VALUE so the result page is not cut short.
        Connection.Response response = HttpRequestHelper.execute(connection,
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE);
        // Any status other than 200 returns an empty list instead of throwing. Network failures
        // still throw IOException.
        if (response.statusCode() == 200) {
            Document document = response.parse();

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception e) {
                e.getMessage();
                // If the database cannot be opened, the search still runs, but every result is
                // reported as not in the library.
                dbManager = null;
            }

            ArrayList<Element> items = document.select("div#content > div.list > table tr");
            int size = items.size();
            // The first row is the table header
            for (int i=1; i < size; i++) {
                Element item = items.get(i);

                String id = null;
                String name = null;
                String pageUrl = null;
                String coverUrl = null;
                String etc = null;
                Integer chapterCount = null;
                Float rating = null;
                boolean inLibrary = false;
                Constants.MangaStatus mangaStatus = null;

                Elements links = item.select("td > a.hoverinfo_trigger");
                if (!links.isEmpty()) {
                    Element link = links.first();
                    name = link.text().trim();
                    pageUrl = link.attr("href");
                    // Rows where no id is found are dropped when the results are added.
                    id = Utils.getUrlPart(pageUrl, 3);
                }

                Elements images = item.select("td > div.picSurround > a > img");
                if (!images.isEmpty()) {
                    coverUrl = images.first().attr("data-src");
                    coverUrl = cleanImageUrl(coverUrl);
                }

                ArrayList<Element> columns = item.select("td");
                // Columns are read by position: 2 holds the type text, 3 chapters, 4 volumes and 5
                // score. Values that do not parse, such as "-", stay null.
                if (columns.size() >= 3) {
                    etc = columns.get(2).ownText().trim();
                }
                if (columns.size() >= 4) {
                    String chapterCountStr = columns.get(3).ownText().trim();
                    try {
                        chapterCount = Integer.valueOf(chapterCountStr);
                    } catch (Exception ignored) {
                    }
                }
                if (columns.size() >= 5) {
                    String volumeCountStr = columns.get(4).ownText().trim();
                    // Parsed but not used
                    try {
                        Integer.valueOf(volumeCountStr);
                    } catch (Exception ignored) {
                    }
                }
                if (columns.size() >= 6) {
                    String ratingStr = columns.get(5).ownText().trim();
                    try {
                        rating = Float.valueOf(ratingStr);
                    } catch (Exception ignored) {
                    }
                }

                // One library lookup is made per row. libraryStatus is null for titles not in the
                // library.
                if (dbManager != null && id != null) {
                    LibraryMangaDetailBean libraryMangaDetailBean = dbManager.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, id);
                    inLibrary = (libraryMangaDetailBean != null);
                    mangaStatus = inLibrary ? libraryMangaDetailBean.status : null;
                }

                if (id != null) {
                    MangaBean mangaBean = new MangaBean(Constants.Source.MY_ANIME_LIST, id, name, chapterCount, pageUrl, coverUrl, rating, etc, inLibrary);
                    mangaBean.libraryStatus = mangaStatus;
                    results.add(mangaBean);
                }
            }

            // The database is closed only if it was opened.
            if (dbManager != null && dbManager.isOpen()) {
                dbManager.close();
            }
        }
        return results;
    }

    /**
     * Scrapes the anime search page like searchManga. This request uses its own connection with a
     * 60 second timeout.
     */
    public static ArrayList<AnimeBean> searchAnime(
            Context context,
            String title,
            String type,
            String score,
            String status,
            String p,
            String r,
            Calendar startDate,
            Calendar endDate,
            String gx,
            ArrayList<String> genres,
            String order
    ) throws IOException {
        ArrayList<AnimeBean> results = new ArrayList<>(50);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat monthFormat = new SimpleDateFormat("M");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d");

        StringBuilder url = new StringBuilder(String.format("https://myanimelist.net/anime.php?q=%1$s&type=%2$s&score=%3$s&status=%4$s&p=%5$s&r=%6$s&sm=%7$s&sd=%8$s&sy=%9$s&em=%10$s&ed=%11$s&ey=%12$s&gx=%13$s&c[]=a&c[]=b&c[]=c&c[]=d&c[]=e&c[]=g",
                URLEncoder.encode(title, "UTF8"),
                type,
                score,
                status,
                p,
                r,
                startDate == null ? "0" : monthFormat.format(startDate.getTime()),
                startDate == null ? "0" : dayFormat.format(startDate.getTime()),
                startDate == null ? "0" : yearFormat.format(startDate.getTime()),
                endDate == null ? "0" : monthFormat.format(endDate.getTime()),
                endDate == null ? "0" : dayFormat.format(endDate.getTime()),
                endDate == null ? "0" : yearFormat.format(endDate.getTime()),
                gx));
        if (genres != null && !genres.isEmpty()) {
            for (String genre : genres) {
                url.append("&genre[]=").append(genre);
            }
        }
        if (order != null) {
            url.append("&o=").append(order).append("&w=1");
        }

        Connection connection = Jsoup.connect(url.toString());
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
        // The timeout is 60 seconds, and the body size limit is Integer.MAX_VALUE so the list is
        // not truncated.
        Connection.Response response = connection.timeout(60 * 1000).maxBodySize(Integer.MAX_VALUE).execute();
        if (response.statusCode() == 200) {
            Document document = response.parse();

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception e) {
                e.getMessage();
                dbManager = null;
            }

            ArrayList<Element> items = document.select("div#content > div.list > table tr");
            int size = items.size();
            // The first row is the table header
            for (int i = 1; i < size; i++) {
                Element item = items.get(i);

                String id = null;
                String name = null;
                String pageUrl = null;
                String coverUrl = null;
                String etc = null;
                Integer eps = null;
                Float rating = null;
                boolean inLibrary = false;
                Constants.AnimeStatus animeStatus = null;

                Elements links = item.select("td > a.hoverinfo_trigger");
                if (!links.isEmpty()) {
                    Element link = links.first();
                    name = link.text().trim();
                    pageUrl = link.attr("href");
                    id = Utils.getUrlPart(pageUrl, 3);
                }

                Elements images = item.select("td > div.picSurround > a > img");
                if (!images.isEmpty()) {
                    coverUrl = images.first().attr("data-src");
                    coverUrl = cleanImageUrl(coverUrl);
                }

                ArrayList<Element> columns = item.select("td");
                if (columns.size() >= 3) {
                    etc = columns.get(2).ownText().trim();
                }
                // The anime table has no volume column, so here column 3 is episodes and column 4
                // is the score.
                if (columns.size() >= 4) {
                    String epsStr = columns.get(3).ownText().trim();
                    try {
                        eps = Integer.valueOf(epsStr);
                    } catch (Exception ignored) {
                    }
                }
                if (columns.size() >= 5) {
                    String ratingStr = columns.get(4).ownText().trim();
                    try {
                        rating = Float.valueOf(ratingStr);
                    } catch (Exception ignored) {
                    }
                }

                if (dbManager != null && id != null) {
                    LibraryAnimeDetailBean libraryAnimeDetailBean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
                    inLibrary = (libraryAnimeDetailBean != null);
                    animeStatus = inLibrary ? libraryAnimeDetailBean.status : null;
                }

                if (id != null) {
                    AnimeBean animeBean = new AnimeBean(Constants.Source.MY_ANIME_LIST, id, name, eps, pageUrl, coverUrl, rating, etc, inLibrary);
                    animeBean.libraryStatus = animeStatus;
                    results.add(animeBean);
                }
            }

            if (dbManager != null && dbManager.isOpen()) {
                dbManager.close();
            }
        }
        return results;
    }

    /**
     * Loads the anime page, tries login when isLoggedIn reports false, reads the current list
     * entry, then posts the new status. status must not be null, and animeDetailBean may be null;
     * when given, its watchedEpisodes may be changed.
     */
    public static Result updateAnime(String id, String username, String password, Constants.AnimeStatus status, Integer watchedEpisodes, AnimeDetailBean animeDetailBean) {
        Result result = Result.ERROR;
        try {
            Connection connection = Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", id));
            connection.timeout(60 * 1000);
            connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
            Document document = connection.get();
            if (!isLoggedIn(document)) {
                // Log in and reload the page with the session
                if (login(document, username, password)) {
                    // The page is fetched again with the same settings so the edit button and csrf
                    // token come from the logged-in page.
                    connection = Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", id));
                    connection.timeout(60 * 1000);
                    connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                    document = connection.get();
                } else {
                    return result;
                }
            }
            ArrayList<Element> editButtons = document.select("span.btn-add-to-list");
            Elements csrfTags = document.select("meta[name=csrf_token]");
            // Both the list button and the csrf meta tag must be on the page. Without either,
            // nothing is posted and ERROR is returned.
            if (editButtons.isEmpty() || csrfTags.isEmpty()) return result;
            String csrfToken = csrfTags.first().attr("content");
            // An empty token also ends with ERROR, since no request is sent.
            if (csrfToken != null && !csrfToken.isEmpty()) {
                connection = Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=anime", id));
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json");
                // The referrer is the loaded page, and X-Requested-With marks this as an XHR
                // request like the site's own list editor.
                connection.referrer(document.location());
                connection.header("X-Referral-Path", "/anime/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.method(Connection.Method.GET);
                // The response is JSON, so content-type checking is disabled or execute would
                // reject it.
                connection.ignoreContentType(true);
                Connection.Response response = connection.execute();
                JSONObject jsonObject = new JSONObject(response.body());
                // The score is read back from the current list entry and sent again so that
                // changing the status does not reset it. An entry without a score sends 0.
                int score = jsonObject.optInt("score", 0);
                String statusStr = status.getCode(Constants.Source.MY_ANIME_LIST);
                int currentWatchedEpisodes = jsonObject.optInt("completed_episode_num", 0);
                // The episode count is replaced only when marking COMPLETED with a positive count.
                // Otherwise the count already stored on the site is sent back unchanged, and the
                // bean is updated only when the count is replaced.
                if (status == Constants.AnimeStatus.COMPLETED && watchedEpisodes != null && watchedEpisodes > 0) {
                    currentWatchedEpisodes = watchedEpisodes;
                    if (animeDetailBean != null)
                        animeDetailBean.watchedEpisodes = watchedEpisodes;
                }
                // The body is built by hand, so statusStr and id go in unquoted and must already
                // be valid JSON numbers. For example, with status code 2, score 8, id 21 and 12
                // episodes it reads {"status": 2, "score": 8, "anime_id": 21,
                // "num_watched_episodes": 12}.
                String body = "{\"status\": " + statusStr + ", \"score\": " + score + ", \"anime_id\": " + id + ", \"num_watched_episodes\": " + currentWatchedEpisodes + "}";
                connection = Jsoup.connect("https://myanimelist.net/ownlist/anime/edit.json");
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json, text/plain, */*");
                connection.referrer(document.location());
                connection.header("Content-Type", "application/json");
                // The token taken from the page meta tag must be sent with the edit request.
                connection.header("X-CSRF-Token", csrfToken);
                connection.header("X-Referral-Path", "/anime/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.requestBody(body);
                connection.ignoreContentType(true);
                connection.method(Connection.Method.POST);
                response = connection.execute();
                // Only HTTP 200 from the edit request counts as SUCCESS. Any other status leaves
                // ERROR.
                if (response.statusCode() == 200) result = Result.SUCCESS;
            }
        } catch (Exception e) {
            // Any exception from the requests, the JSON parsing or a null status leaves the result
            // at ERROR.
            e.getMessage();
        }
        return result;
    }

    /**
     * Manga counterpart of updateAnime. The entry is fetched with list=manga and volumes and
     * chapters are posted; mangaDetailBean may be null.
     */
    public static Result updateManga(String id, String username, String password, Constants.MangaStatus status, Integer chaptersRead, Integer volumesRead, MangaDetailBean mangaDetailBean) {
        Result result = Result.ERROR;
        try {
            Connection connection = Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", id));
            connection.timeout(60 * 1000);
            connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
            Document document = connection.get();
            if (!isLoggedIn(document)) {
                // Log in and reload the page with the session
                if (login(document, username, password)) {
                    connection = Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", id));
                    connection.timeout(60 * 1000);
                    connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                    document = connection.get();
                } else {
                    return result;
                }
            }
            ArrayList<Element> editButtons = document.select("span.btn-add-to-list");
            Elements csrfTags = document.select("meta[name=csrf_token]");
            if (editButtons.isEmpty() || csrfTags.isEmpty()) return result;
            String csrfToken = csrfTags.first().attr("content");
            if (csrfToken != null && !csrfToken.isEmpty()) {
                connection = Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=manga", id));
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json");
                connection.referrer(document.location());
                connection.header("X-Referral-Path", "/manga/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.method(Connection.Method.GET);
                connection.ignoreContentType(true);
                Connection.Response response = connection.execute();
                JSONObject jsonObject = new JSONObject(response.body());
                int score = jsonObject.optInt("score", 0);
                String statusStr = status.getCode(Constants.Source.MY_ANIME_LIST);
                int currentChaptersRead = jsonObject.optInt("completed_chapter_num", 0);
                int currentVolumesRead = jsonObject.optInt("completed_volume_num", 0);
                // Volumes and chapters are replaced independently, so a COMPLETED call with only
                // chaptersRead keeps the stored volume count.
                if (status == Constants.MangaStatus.COMPLETED) {
                    if (volumesRead != null && volumesRead > 0) {
                        currentVolumesRead = volumesRead;
                        if (mangaDetailBean != null)
                            mangaDetailBean.readVolumes = volumesRead;
                    }
                    if (chaptersRead != null && chaptersRead > 0) {
                        currentChaptersRead = chaptersRead;
                        if (mangaDetailBean != null)
                            mangaDetailBean.readChapters = chaptersRead;
                    }
                }
                // Same hand-built JSON as for anime. Volumes and chapters each fall back to the
                // site's stored value, or 0 when the entry has none.
                String body = "{\"status\": " + statusStr + ", \"score\": " + score + ", \"manga_id\": " + id + ", \"num_read_volumes\": " + currentVolumesRead + ", \"num_read_chapters\": " + currentChaptersRead + "}";
                connection = Jsoup.connect("https://myanimelist.net/ownlist/manga/edit.json");
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json, text/plain, */*");
                connection.referrer(document.location());
                connection.header("Content-Type", "application/json");
                connection.header("X-CSRF-Token", csrfToken);
                connection.header("X-Referral-Path", "/manga/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.requestBody(body);
                connection.ignoreContentType(true);
                connection.method(Connection.Method.POST);
                response = connection.execute();
                if (response.statusCode() == 200) result = Result.SUCCESS;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

}
