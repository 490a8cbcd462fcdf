package net.melvono.kamuy.provider;

import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Static helpers that read and change MyAnimeList pages through Jsoup. List edits send the same
 * mobile user agent and report a Result instead of throwing.
 */
public class MyAnimeListProvider {
    private static final String HTTP_REQUEST_HEADER_USER_AGENT_VALUE = "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36";
    private static final String CSS_SELECTOR_BTN_ADD_TO_LIST = "span.btn-add-to-list";
    private static final String CSS_SELECTOR_META_CSRF_TOKEN = "meta[name=csrf_token]";
    private static final String CSS_SELECTOR_CHARACTERS_CONTAINER = "div#content > table td > div > table";
    private static final String CSS_SELECTOR_CHARACTER_JAPANESE = "small:contains(Japanese)";
    private static final String CSS_SELECTOR_CHARACTER_ENGLISH = "small:contains(English)";
    private static final String CSS_SELECTOR_TABLE_CELL_BORDER = "td.borderClass";
    private static final String CSS_SELECTOR_TABLE_CELL = "td";
    private static final String CSS_SELECTOR_IMAGE = "img";
    private static final String CSS_SELECTOR_LINK = "a";
    private static final String CSS_SELECTOR_ROLE = "small";
    private static final String IMAGE_DIMENSION_51 = "/r/50x70";
    private static final String IMAGE_DIMENSION_167 = "/r/167x242";
    private static final String IMAGE_DIMENSION_23 = "/r/23x32";

    public enum Result {
        SUCCESS,
        UNAUTHORIZED,
        ERROR;
    }

    /**
     * Adds the anime to the user's list as plan to watch with zero episodes watched, keeping any
     * score already stored. Logs in first when the page shows no session.
     */
    public static Result addAnime(final String animeId, final String user, final String password) {
        // Stays ERROR unless the final post answers 200. A failed login, a missing add button, a
        // missing or empty token, a timeout or an unparsable JSON body all leave it here.
        Result result = Result.ERROR;
        Document document = null;

        String csrfToken = null;
        int score;
        Constants.AnimeStatus status;
        Constants.Source source = Constants.Source.MY_ANIME_LIST;
        try {
            Connection.Response statusResponse;
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime/" + animeId);
            // Each request waits at most 60000 ms, which is 60 seconds.
            connection.request().timeout(60000);

            document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            if (!isLoggedIn(document)) {
                boolean logged = login(document, user, password);
                if (!logged) {
                    return result;
                } else {
                    // The first page was fetched before the session existed, so it is fetched
                    // again and the add button and csrf token are read from the logged-in page.
                    connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime/" + animeId);
                    connection.request().timeout(60000);
                    document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                }
            }

            Elements buttons = document.select(CSS_SELECTOR_BTN_ADD_TO_LIST);
            Elements metas = document.select(CSS_SELECTOR_META_CSRF_TOKEN);
            // Without the add button no list request is sent at all.
            if (!buttons.isEmpty()) {
                if (!metas.isEmpty()) {
                    final Element meta = metas.first();
                    csrfToken = meta.attr("content");
                }

                // An empty content attribute counts as no token, since the token must go in the
                // X-CSRF-Token header.
                if (csrfToken != null && csrfToken.length() > 0) {

                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/get_list_item?id=" + animeId + "&list=anime");
                    connection2.request().timeout(60000);

                    // The score already stored for this entry is sent back unchanged
                    statusResponse = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json").referrer(document.location()).header("X-Referral-Path", "/anime/" + animeId).header("X-Requested-With", "XMLHttpRequest").method(Connection.Method.GET).ignoreContentType(true).execute();

                    JSONObject jsonObject = new JSONObject(statusResponse.body());
                    // A missing score field is sent as 0.
                    score = jsonObject.optInt("score", 0);
                    source = Constants.Source.MY_ANIME_LIST;
                    status = Constants.AnimeStatus.PLANTOWATCH;
                    // The body is built by string concatenation, with animeId inserted unquoted,
                    // so it must be numeric text or the JSON is invalid. With animeId "21" and
                    // stored score 8 the body is {"status": <getCode result>, "score": 8,
                    // "anime_id": 21, "num_watched_episodes": 0}.
                    final String postRequestBody = "{\"status\": " + status.getCode(source) + ", \"score\": " + score + ", \"anime_id\": " + animeId + ", \"num_watched_episodes\": 0}";

                    HttpConnection connection3 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/add.json");
                    connection3.request().timeout(60000);
                    Connection.Response response = connection3.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json, text/plain, */*").referrer(document.location()).header("Content-Type", "application/json").header("X-CSRF-Token", csrfToken).header("X-Referral-Path", "/anime/" + animeId).header("X-Requested-With", "XMLHttpRequest").requestBody(postRequestBody).ignoreContentType(true).method(Connection.Method.POST).execute();
                    // Jsoup's execute throws on error statuses unless told to ignore them, so a
                    // 4xx or 5xx reply ends in the catch and the result stays ERROR.
                    if (response.statusCode() == 200) {
                        result = Result.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Adds the manga as plan to read with zero volumes and chapters, keeping any stored score.
     * Logs in first when needed.
     */
    public static Result addManga(final String mangaId, final String user, final String password) {
        // Stays ERROR unless the final post answers 200. Every other path, including any
        // exception, returns it unchanged.
        Result result = Result.ERROR;
        Document document = null;

        String csrfToken = null;
        int score;
        Constants.MangaStatus status;
        Constants.Source source = Constants.Source.MY_ANIME_LIST;
        try {
            Connection.Response statusResponse;
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/manga/" + mangaId);
            connection.request().timeout(60000);

            document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            if (!isLoggedIn(document)) {
                boolean logged = login(document, user, password);
                if (!logged) {
                    return result;
                } else {
                    connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/manga/" + mangaId);
                    connection.request().timeout(60000);
                    document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                }
            }

            Elements buttons = document.select(CSS_SELECTOR_BTN_ADD_TO_LIST);
            Elements metas = document.select(CSS_SELECTOR_META_CSRF_TOKEN);
            if (!buttons.isEmpty()) {
                if (!metas.isEmpty()) {
                    final Element meta = metas.first();
                    csrfToken = meta.attr("content");
                }

                if (csrfToken != null && csrfToken.length() > 0) {

                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/get_list_item?id=" + mangaId + "&list=manga");
                    connection2.request().timeout(60000);

                    // The score already stored for this entry is sent back unchanged
                    statusResponse = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json").referrer(document.location()).header("X-Referral-Path", "/manga/" + mangaId).header("X-Requested-With", "XMLHttpRequest").method(Connection.Method.GET).ignoreContentType(true).execute();

                    JSONObject jsonObject = new JSONObject(statusResponse.body());
                    score = jsonObject.optInt("score", 0);
                    source = Constants.Source.MY_ANIME_LIST;
                    status = Constants.MangaStatus.PLANTOREAD;
                    // Same as the anime body, but with manga_id and both read counters at 0. With
                    // mangaId "2" and no stored score: {"status": <getCode result>, "score": 0,
                    // "manga_id": 2, "num_read_volumes": 0, "num_read_chapters": 0}.
                    final String postRequestBody = "{\"status\": " + status.getCode(source) + ", \"score\": " + score + ", \"manga_id\": " + mangaId + ", \"num_read_volumes\": 0, \"num_read_chapters\": 0}";

                    HttpConnection connection3 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/add.json");
                    connection3.request().timeout(60000);
                    Connection.Response response = connection3.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json, text/plain, */*").referrer(document.location()).header("Content-Type", "application/json").header("X-CSRF-Token", csrfToken).header("X-Referral-Path", "/manga/" + mangaId).header("X-Requested-With", "XMLHttpRequest").requestBody(postRequestBody).ignoreContentType(true).method(Connection.Method.POST).execute();
                    if (response.statusCode() == 200) {
                        result = Result.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    // Strips the resize part and the query string from an image url
    public static String cleanImageUrl(final String url) {
        // A null url is returned as null.
        String cleanUrl = url;
        if (cleanUrl != null) {
            // replace removes every occurrence of each of the three size segments, not just the
            // first.
            cleanUrl = cleanUrl.replace(IMAGE_DIMENSION_51, "").replace(IMAGE_DIMENSION_167, "").replace(IMAGE_DIMENSION_23, "");
            final int index = cleanUrl.indexOf("?");
            // Uses index > 0, so a url starting with "?" is left whole. For example
            // "/r/50x70/images/a.jpg?s=1" becomes "/images/a.jpg".
            if (index > 0) {
                cleanUrl = cleanUrl.substring(0, index);
            }
        }
        return cleanUrl;
    }

    /**
     * Removes the anime from the user's list. The token is read from the entry's edit page.
     * SUCCESS only on a 200 from the delete post. A failed login, no token meta or any exception
     * gives ERROR.
     */
    public static Result deleteAnime(final String animeId, final String user, final String password) {
        Result result = Result.ERROR;
        Document document;
        Document animeDocument;

        String csrfToken;
        try {
            Connection.Response deleteAnimeResponse;
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime/" + animeId);
            connection.request().timeout(60000);

            document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            // Both branches load the same edit page. The else branch first logs in using the anime
            // page.
            if (isLoggedIn(document)) {
                // The edit page holds the csrf token that the delete request needs
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/edit?hideLayout");
                connection2.request().timeout(60000);

                animeDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            } else {
                boolean logged = login(document, user, password);
                if (logged) {
                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/edit?hideLayout");
                    connection2.request().timeout(60000);

                    animeDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                } else {
                    return result;
                }
            }

            final Elements metas = animeDocument.select(CSS_SELECTOR_META_CSRF_TOKEN);
            if (!metas.isEmpty()) {
                final Element meta = metas.first();
                csrfToken = meta.attr("content");
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/delete?hideLayout=1");
                connection2.request().timeout(60000);

                // Unlike adding, the token goes in the csrf_token form field rather than a header,
                // and the referrer is the edit page, not the anime page.
                deleteAnimeResponse = connection2.referrer(animeDocument.location()).userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "text/html").header("Content-Type", "application/x-www-form-urlencoded").data("csrf_token", csrfToken).method(Connection.Method.POST).execute();
                if (deleteAnimeResponse.statusCode() == 200) {
                    result = Result.SUCCESS;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Removes the manga from the user's list, following the same steps and results as deleteAnime.
     */
    public static Result deleteManga(final String mangaId, final String user, final String password) {
        Result result = Result.ERROR;
        Document document;
        Document mangaDocument;

        String csrfToken;
        try {
            Connection.Response deleteMangaResponse;
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/manga/" + mangaId);
            connection.request().timeout(60000);

            document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            if (isLoggedIn(document)) {
                // The edit page holds the csrf token that the delete request needs
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/" + mangaId + "/edit?hideLayout");
                connection2.request().timeout(60000);

                mangaDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            } else {
                boolean logged = login(document, user, password);
                if (logged) {
                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/" + mangaId + "/edit?hideLayout");
                    connection2.request().timeout(60000);

                    mangaDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                } else {
                    return result;
                }
            }

            final Elements metas = mangaDocument.select(CSS_SELECTOR_META_CSRF_TOKEN);
            if (!metas.isEmpty()) {
                final Element meta = metas.first();
                csrfToken = meta.attr("content");
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/" + mangaId + "/delete?hideLayout=1");
                connection2.request().timeout(60000);

                // The token goes in the csrf_token form field, with the edit page as referrer.
                deleteMangaResponse = connection2.referrer(mangaDocument.location()).userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "text/html").header("Content-Type", "application/x-www-form-urlencoded").data("csrf_token", csrfToken).method(Connection.Method.POST).execute();
                if (deleteMangaResponse.statusCode() == 200) {
                    result = Result.SUCCESS;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Follows the first link whose href contains "/characters" and parses its character tables.
     * The result is empty when either page does not answer 200 or no such link exists. IOException
     * is declared rather than caught, unlike the list-edit methods.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(String url) throws IOException {
        // 50 is only the initial capacity. The list grows with the number of rows.
        final ArrayList<AnimeCharacterBean> characters = new ArrayList<>(50);
        Connection.Response animeResponse = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        Elements elements;
        String url_characters = null;
        if (animeResponse.statusCode() == 200) {
            Document animeDocument = animeResponse.parse();
            elements = animeDocument.select("a[href*=/characters]");
            if (!elements.isEmpty()) {
                // attr returns the raw href, so it must already be an absolute url for
                // Jsoup.connect to accept it.
                url_characters = elements.first().attr("href");
            }
        }

        Connection.Response charactersResponse = null;
        if (url_characters != null) {
            charactersResponse = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url_characters), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        }

        if (charactersResponse != null && charactersResponse.statusCode() == 200) {
            Document charactersDocument = charactersResponse.parse();
            for (Element table : charactersDocument.select(CSS_SELECTOR_CHARACTERS_CONTAINER)) {
                final ArrayList<String> namesJapanese = new ArrayList<>(1);
                final ArrayList<String> namesEnglish = new ArrayList<>(1);

                String id = null;
                String name = null;
                String imageUrl = null;
                String role = null;
                final ArrayList<Element> cells = table.select(CSS_SELECTOR_TABLE_CELL_BORDER);
                // Only tables with exactly three bordered cells are read, as image, name with
                // role, and voice actors. Any other table is skipped and adds nothing.
                if (!cells.isEmpty() && cells.size() == 3) {
                    final Element tableColum1 = cells.get(0);
                    final Element tableColum2 = cells.get(1);
                    final Element tableColum3 = cells.get(2);

                    elements = tableColum1.select(CSS_SELECTOR_IMAGE);
                    if (!elements.isEmpty()) {
                        Element image = elements.first();
                        // data-src takes precedence over src. If neither is present imageUrl is
                        // still null when it is converted.
                        if (image.hasAttr("data-src")) {
                            imageUrl = image.attr("data-src");
                        } else if (image.hasAttr("src")) {
                            imageUrl = image.attr("src");
                        }
                        imageUrl = toJpgUrl(imageUrl);
                    }

                    elements = tableColum2.select(CSS_SELECTOR_LINK);
                    if (!elements.isEmpty()) {
                        final Element link = elements.first();
                        id = Utils.getUrlPart(link.attr("href"), 3);
                        name = link.ownText().trim();
                    }

                    elements = tableColum2.select(CSS_SELECTOR_ROLE);
                    if (!elements.isEmpty()) {
                        role = HttpRequestHelper.getText(elements);
                    }

                    // Voice actors, listed by language
                    elements = tableColum3.select("table tr > " + CSS_SELECTOR_TABLE_CELL + ":eq(0)");
                    if (!elements.isEmpty()) {
                        for (Element element : elements) {
                            // Only the first link in each cell is taken. A cell labelled neither
                            // Japanese nor English is ignored.
                            if (!element.select(CSS_SELECTOR_CHARACTER_JAPANESE).isEmpty()) {
                                Elements names = element.select(CSS_SELECTOR_LINK);
                                if (!names.isEmpty()) {
                                    namesJapanese.add(names.first().ownText().trim());
                                }
                            } else if (!element.select(CSS_SELECTOR_CHARACTER_ENGLISH).isEmpty()) {
                                Elements names = element.select(CSS_SELECTOR_LINK);
                                if (!names.isEmpty()) {
                                    namesEnglish.add(names.first().ownText().trim());
                                }
                            }
                        }
                    }
                }

                // Rows without a character link are dropped, so every bean has an id. Name, image
                // url and role may still be null.
                if (id != null) {
                    characters.add(new AnimeCharacterBean(Constants.Source.MY_ANIME_LIST, id, name, imageUrl, role, namesJapanese, namesEnglish));
                }
            }
        }
        return characters;
    }

}
