package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

public class MyAnimeListProvider {

    public enum Result {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    /*
     *
     * https://myanimelist.net/anime/<anime-id>
     *
     *   page holding the csrf_token meta tag and the span.btn-add-to-list button
     *
     * https://myanimelist.net/ownlist/get_list_item?id=<anime-id>&list=anime
     *
     *   current list entry, read for "status" and "completed_episode_num"
     *
     * https://myanimelist.net/ownlist/anime/edit.json
     * Payload
     * {"status":1,"score":1,"anime_id":318,"num_watched_episodes":5}
     *
     */
    public static Result updateAnimeScore(String animeId, String userName, String password, Integer score) {
        // Changes only the score on the user's anime list entry, logging in first if the page
        // shows no user. It follows the three requests in the comment above, in that order,
        // because the edit needs the csrf token from the first page and the current values from
        // the second.
        Result result = Result.ERROR;
        try {
            Document document;
            HttpConnection connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", animeId));
            // The timeout is given in milliseconds: 60 * 1000 is 60 seconds.
            connection.timeout(60 * 1000);
            document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            if (!isLoggedIn(document)) {
                boolean loggedIn = login(document, userName, password);
                if (!loggedIn) {
                    return result;
                }
                // The page is loaded again after login so the add-to-list button and csrf token
                // are read from a logged-in page rather than the anonymous one fetched above.
                connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", animeId));
                connection.timeout(60 * 1000);
                document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            }

            Elements buttons = document.select("span.btn-add-to-list");
            Elements tokens = document.select("meta[name=csrf_token]");
            // Without the add-to-list button, or with an empty csrf token, nothing is posted and
            // the result stays ERROR.
            if (!buttons.isEmpty()) {
                String csrf = null;
                if (!tokens.isEmpty()) {
                    csrf = tokens.first().attr("content");
                }
                if (csrf != null && csrf.length() > 0) {
                    connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=anime", animeId));
                    connection.timeout(60 * 1000);
                    Connection.Response response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json")
                            .referrer(document.location())
                            .header("X-Referral-Path", "/anime/" + animeId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .execute();
                    // The list entry must be JSON. A non-JSON body throws here and ends in ERROR.
                    JSONObject object = new JSONObject(response.body());
                    int episodes = object.optInt("completed_episode_num", 0);
                    int status = object.optInt("status", 1);
                    // The body is built by concatenation, so animeId goes in unquoted and must be
                    // a plain number for the JSON to parse. Status and watched episodes are copied
                    // from the current list entry, so only the score changes. A missing status is
                    // sent as 1 and missing episodes as 0.
                    String body = "{\"status\": "+status+", \"score\": "+score+", \"anime_id\": "+animeId+", \"num_watched_episodes\": "+episodes+"}";

                    connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/ownlist/anime/edit.json");
                    connection.timeout(60 * 1000);
                    response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json, text/plain, */*")
                            .referrer(document.location())
                            .header("Content-Type", "application/json")
                            .header("X-CSRF-Token", csrf)
                            .header("X-Referral-Path", "/anime/" + animeId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .requestBody(body)
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .execute();
                    // Only HTTP 200 from edit.json counts as success. Any other status, a failed
                    // login, or any exception returns ERROR.
                    if (response.statusCode() == 200) {
                        return Result.SUCCESS;
                    }
                }
            }

        } catch (Exception i) {
            i.getMessage();
        }
        return result;
    }


    /*
     *
     * https://myanimelist.net/manga/<manga-id>
     *
     *  page holding the csrf_token meta tag and the span.btn-add-to-list button
     *
     * https://myanimelist.net/ownlist/get_list_item?id=<manga-id>&list=manga
     *
     *  current list entry, read for "score", "status", "completed_chapter_num" and "completed_volume_num"
     *
     * https://myanimelist.net/ownlist/manga/edit.json
     * Payload
     * {"status":2,"score":9,"manga_id":1198,"num_read_volumes":3,"num_read_chapters":22}
     *
     */

    public static Result updateManga(String mangaId
            , String userName, String password
            , Integer chapters, Integer volumes) {
        // Sets read chapters and volumes on the user's manga list entry, logging in first if
        // needed. It returns SUCCESS only on HTTP 200 from edit.json and ERROR otherwise,
        // including on any exception.
        Result result = Result.ERROR;
        try {
            Document document;
            HttpConnection connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", mangaId));
            connection.timeout(60 * 1000);
            document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            if (!isLoggedIn(document)) {
                boolean loggedIn = login(document, userName, password);
                if (!loggedIn) {
                    return result;
                }
                // The page is reloaded after login so the button and token checks below see the
                // logged-in page.
                connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", mangaId));
                connection.timeout(60 * 1000);
                document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            }

            Elements buttons = document.select("span.btn-add-to-list");
            Elements tokens = document.select("meta[name=csrf_token]");
            if (!buttons.isEmpty()) {
                String csrf = null;
                if (!tokens.isEmpty()) {
                    csrf = tokens.first().attr("content");
                }
                if (csrf != null && csrf.length() > 0) {
                    connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=manga", mangaId));
                    connection.timeout(60 * 1000);
                    Connection.Response response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json")
                            .referrer(document.location())
                            .header("X-Referral-Path", "/manga/" + mangaId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .execute();
                    JSONObject object = new JSONObject(response.body());
                    int score = object.optInt("score", 0);
                    int status = object.optInt("status", 1);
                    // A null argument keeps the count already stored on the list entry, and a
                    // given value overrides it. Score and status are always copied from the entry,
                    // so this call never changes them. For example, chapters 22 and volumes null
                    // with a stored volume count of 3 sends 22 chapters and 3 volumes.
                    int chaps = (chapters == null ? object.optInt("completed_chapter_num", 0) : chapters);
                    int vols = (volumes == null ? object.optInt("completed_volume_num", 0) : volumes);
                    // mangaId is inserted unquoted, so it must be numeric for the body to be valid
                    // JSON.
                    String body = "{\"status\": "+status+", \"score\": "+score+", \"manga_id\": "+mangaId+", \"num_read_volumes\": "+vols+", \"num_read_chapters\": "+chaps+"}";

                    connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/ownlist/manga/edit.json");
                    connection.timeout(60 * 1000);
                    response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json, text/plain, */*")
                            .referrer(document.location())
                            .header("Content-Type", "application/json")
                            .header("X-CSRF-Token", csrf)
                            .header("X-Referral-Path", "/manga/" + mangaId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .requestBody(body)
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .execute();
                    if (response.statusCode() == 200) {
                        return Result.SUCCESS;
                    }
                }
            }

        } catch (Exception i) {
            i.getMessage();
        }
        return result;
    }

    /**
     * Changes only the score on the user's manga list entry, using the same three requests as
     * updateManga.
     */
    public static Result updateMangaScore
            (String mangaId, String userName, String password, Integer score) {
        Result result = Result.ERROR;
        try {
            Document document;
            HttpConnection connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", mangaId));
            connection.timeout(60 * 1000);
            document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            if (!isLoggedIn(document)) {
                boolean loggedIn = login(document, userName, password);
                if (!loggedIn) {
                    return result;
                }
                // The page is reloaded after login so the button and token checks below see the
                // logged-in page.
                connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/manga/%1$s", mangaId));
                connection.timeout(60 * 1000);
                document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            }

            Elements buttons = document.select("span.btn-add-to-list");
            Elements tokens = document.select("meta[name=csrf_token]");
            if (!buttons.isEmpty()) {
                String csrf = null;
                if (!tokens.isEmpty()) {
                    csrf = tokens.first().attr("content");
                }
                if (csrf != null && csrf.length() > 0) {
                    connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=manga", mangaId));
                    connection.timeout(60 * 1000);
                    Connection.Response response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json")
                            .referrer(document.location())
                            .header("X-Referral-Path", "/manga/" + mangaId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .execute();
                    JSONObject object = new JSONObject(response.body());
                    int status = object.optInt("status", 1);
                    int chaps = object.optInt("completed_chapter_num", 0);
                    int vols = object.optInt("completed_volume_num", 0);
                    // Status, chapters and volumes come from the current entry, so only the score
                    // changes. They default to 1, 0 and 0 when the entry lacks them.
                    String body = "{\"status\": "+status+", \"score\": "+score+", \"manga_id\": "+mangaId+", \"num_read_volumes\": "+vols+", \"num_read_chapters\": "+chaps+"}";

                    connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/ownlist/manga/edit.json");
                    connection.timeout(60 * 1000);
                    response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json, text/plain, */*")
                            .referrer(document.location())
                            .header("Content-Type", "application/json")
                            .header("X-CSRF-Token", csrf)
                            .header("X-Referral-Path", "/manga/" + mangaId)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .requestBody(body)
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .execute();
                    if (response.statusCode() == 200) {
                        return Result.SUCCESS;
                    }
                }
            }

        } catch (Exception i) {
            i.getMessage();
        }
        return result;
    }

    /**
     * Unlike the update methods, network failures surface here as IOException instead of a false
     * result. The login page is loaded to supply a fresh csrf token for the login POST.
     */
    public static boolean verifyCredentials(String userName, String password) throws IOException  {
        Document document;
        boolean loggedIn = false;
        HttpConnection connection = (HttpConnection)Jsoup.connect("https://myanimelist.net");
        connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        document = connection.timeout(60 * 1000).get();
        if (isLoggedIn(document)) {
            // log out first so the credentials are checked by a fresh login
            Elements tokens = document.select("meta[name=csrf_token]");
            if (!tokens.isEmpty()) {
                String csrf = tokens.first().attr("content");
                connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/logout.php");
                connection
                    .timeout(60 * 1000);
                connection
                    .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                    .referrer("https://myanimelist.net")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .data("csrf_token", csrf)
                    .post();
            }
        }
        // If the page held no csrf token, no logout is sent and login runs on the current session.
        connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/login.php?from=%2F");
        connection.timeout(60 * 1000);
        document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
        loggedIn = login(document, userName, password);
        return loggedIn;
    }

    public static ArrayList<MangaBean> fetchMangaRanking(Context context, String url) throws IOException {
        ArrayList<MangaBean> result = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        // A non-200 response yields an empty list, not an exception.
        if (response.statusCode() == 200) {
            Element document = response.parse();
            DbManager dbm = new DbManager(context);
            try {
                // If the database cannot be opened, dbm becomes null. Rankings are still returned,
                // but every entry has inLibrary false and a null status.
                dbm.open();
            } catch (Exception e) {
                e.getMessage();
                dbm = null;
            }
            Elements entries = document.select("table tr.ranking-list");
            for (Element entry : entries) {
                String title = null, manga = null, link = null, typename = null, image = null;
                Float score = null;
                Integer year = null;
                Elements v = entry.select("td.title > div.detail > a.hoverinfo_trigger");
                if (!v.isEmpty()) {
                    Element a = v.first();
                    title = a.ownText().trim();
                    link = a.attr("href");
                    manga = Utils.getUrlPart(link, 3);
                }
                v = entry.select("td.title > div.detail > div.information");
                if (!v.isEmpty()) {
                    // first line reads "<type> (<count> ...)"
                    String s = v.first().html();
                    // The text before the first "<br>" is split at '(' into the type and the
                    // number after it. The number is stored in year. "Manga (12 vols)<br>…" gives
                    // typename "Manga" and year 12. A missing "<br>", '(' or following space, or a
                    // non-numeric value, leaves year null.
                    int pos = s.indexOf("<br>");
                    if (pos > 0) {
                        s = s.substring(0, pos);
                        pos = s.indexOf('(');
                        if (pos > 0) {
                            typename = s.substring(0, pos).trim();
                            int pos0 = s.indexOf(' ', pos + 1);
                            if (pos0 > pos) {
                                s = s.substring(pos + 1, pos0);
                                try {
                                    year = Integer.valueOf(s);
                                } catch (Exception i) {}
                            }
                        }
                    }
                }
                v = entry.select("td.title > a.hoverinfo_trigger > img");
                if (!v.isEmpty()) {
                    image = cleanImageUrl(v.first().attr("data-src"));
                }
                v = entry.select("td.score > div > span.text");
                if (!v.isEmpty()) {
                    String s = v.first().ownText();
                    try {
                        score = Float.valueOf(s);
                    } catch (Exception i) {}
                }
                Constants.MangaStatus status = null;
                boolean inLibrary = false;
                if (dbm != null && manga != null) {
                    LibraryMangaDetailBean detail = dbm.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, manga);
                    inLibrary = (detail != null);
                    if (inLibrary) {
                        status = detail.status;
                    }
                }
                // Rows without a title link have no id and are skipped. Other fields stay null
                // when their cells are missing or unparsable.
                if (manga != null) {
                    MangaBean m = new MangaBean(Constants.Source.MY_ANIME_LIST, manga, title, year, link, image, score, typename, inLibrary);
                    m.status = status;
                    result.add(m);
                }
            }
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        return result;
    }

    /**
     * A page counts as logged in only when it contains a div.username element.
     */
    public static boolean isLoggedIn(Document document) {
        Elements v = document.select("div.username");
        return (!v.isEmpty());
    }

    public static boolean login(Document document, String userName, String password) throws IOException {
        boolean loggedIn = false;
        Elements tokens = document.select("meta[name=csrf_token]");
        // Without a csrf_token meta tag in the given page, no request is sent and the result is
        // false.
        if (!tokens.isEmpty()) {
            String csrf = tokens.first().attr("content");
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/login.php?from=%2F");
            connection.timeout(60 * 1000);
            document = connection
                    .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                    .referrer("https://myanimelist.net")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .data("user_name", userName)
                    .data("password", password)
                    .data("cookie", "1")
                    .data("submit", "1")
                    .data("csrf_token", csrf)
                    .post();
            String location = document.location();
            String grp = Utils.getUrlPart(location, 1);
            String op = Utils.getUrlPart(location, 2);
            // Login success is judged only by where the POST ends up. The final location must have
            // a part at index 1 and none at index 2. Any other redirect, or staying on a deeper
            // path, counts as failure.
            loggedIn = (grp != null && op == null);
        }
        return loggedIn;
    }

    public static String toJpgUrl(String url) {
        // Drops the two segments that Utils.getUrlPart returns for indexes 2 and 3 as one
        // "/<part2>/<part3>/" run, then swaps the last extension for ".jpg". If those parts are
        // "r" and "50x70", "…/r/50x70/images/x.webp" becomes "…/images/x.jpg". A URL with no '.'
        // after position 0 keeps its ending unchanged.
        String t = url.replace("/" + Utils.getUrlPart(url, 2) + "/" + Utils.getUrlPart(url, 3) + "/", "/");
        int pos = t.lastIndexOf('.');
        if (pos > 0) {
            String s = t.substring(0, pos);
            t = s + ".jpg";
        }
        return t;
    }

    public static ArrayList<AnimeBean> fetchAnimeRanking(Context context, String url) throws IOException {
        ArrayList<AnimeBean> result = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        // A non-200 response yields an empty list, not an exception.
        if (response.statusCode() == 200) {
            Element document = response.parse();
            DbManager dbm = new DbManager(context);
            try {
                // If the database cannot be opened, dbm becomes null and entries are returned
                // without library data.
                dbm.open();
            } catch (Exception i) {
                i.getMessage();
                dbm = null;
            }
            Elements entries = document.select("table tr.ranking-list");
            for (Element entry : entries) {
                String title = null, anime = null, link = null, typename = null, image = null;
                Float score = null;
                Integer year = null;
                Elements v = entry.select("td.title > div.detail > div > a.hoverinfo_trigger");
                if (!v.isEmpty()) {
                    Element a = v.first();
                    title = a.ownText().trim();
                    link = a.attr("href");
                    anime = Utils.getUrlPart(link, 3);
                }
                v = entry.select("td.title > div.detail > div.information");
                if (!v.isEmpty()) {
                    // first line reads "<type> (<count> ...)"
                    String s = v.first().html();
                    // The text before the first "<br>" is split at '(' into the type and the
                    // number after it, which is stored in year. "TV (24 eps)<br>…" gives typename
                    // "TV" and year 24. Malformed text leaves year null.
                    int pos = s.indexOf("<br>");
                    if (pos > 0) {
                        s = s.substring(0, pos);
                        pos = s.indexOf('(');
                        if (pos > 0) {
                            typename = s.substring(0, pos).trim();
                            int pos0 = s.indexOf(' ', pos + 1);
                            if (pos0 > pos) {
                                s = s.substring(pos + 1, pos0);
                                try {
                                    year = Integer.valueOf(s);
                                } catch (Exception i) {
                                }
                            }
                        }
                    }
                }
                v = entry.select("td.title > a.hoverinfo_trigger > img");
                if (!v.isEmpty()) {
                    image = cleanImageUrl(v.first().attr("data-src"));
                }
                v = entry.select("td.score > div > span.text");
                if (!v.isEmpty()) {
                    String s = v.first().ownText();
                    try {
                        score = Float.valueOf(s);
                    } catch (Exception i) {
                    }
                }
                Constants.AnimeStatus status = null;
                boolean inLibrary = false;
                if (dbm != null && anime !=null) {
                    LibraryAnimeDetailBean detail = dbm.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, anime);
                    inLibrary = (detail != null);
                    if (inLibrary) {
                        status = detail.status;
                    }
                }
                // Rows without a title link have no id and are skipped.
                if (anime != null) {
                    AnimeBean m = new AnimeBean(Constants.Source.MY_ANIME_LIST, anime, title, year, link, image, score, typename, inLibrary);
                    m.status = status;
                    result.add(m);
                }
            }
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        return result;
    }

}
