/*
 * Static helpers that talk to MyAnimeList through jsoup. The read methods fetch pages, pull fields
 * out of the HTML or out of JSON embedded in the page, and return beans. Most readers also look up
 * each parsed id in the local library through DbManager to set in-library flags and status. The
 * list writers share one sequence: load the title page, call isLoggedIn and, if needed, login,
 * take the csrf token from its meta tag, read the current entry as JSON, then POST a JSON or form
 * body carrying that token. Writers catch every exception and return a Result, while readers
 * declare IOException.
 */
package net.melvono.kamuy.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Constants.Type;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.AnimeHistoryBean;
import net.melvono.kamuy.bean.FriendBean;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MalProfileBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.MangaHistoryBean;
import net.melvono.kamuy.bean.NotificationBean;
import net.melvono.kamuy.bean.ReviewBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Static helpers that read and change MyAnimeList pages through Jsoup. List edits send the same
 * mobile user agent and report a Result instead of throwing.
 *
 * Static scrapers for MyAnimeList pages, all sending the same desktop browser User-Agent. A
 * non-200 page gives an empty result rather than an exception, while IOException from the request
 * itself still propagates. Library status for each entry is looked up through DbManager when it
 * opens.
 *
 * Fetches MyAnimeList pages with jsoup and turns their HTML, or the JSON embedded in them, into
 * beans.
 *
 * Scrapes MyAnimeList HTML pages with jsoup. Every field is read through a CSS selector and set
 * only when the selector matches, so missing markup leaves that field null instead of throwing.
 * Network failures are thrown as IOException.
 *
 * Searches titles by scraping result pages and edits list entries through the site's JSON
 * endpoints.
 */
public class MyAnimeListProvider {
    /**
     * Mobile browser user agent sent by addAnime, addManga, deleteAnime and deleteManga. The other
     * list writers, verifyCredentials, login and the two library readers repeat the same string
     * inline. Most page readers send a desktop browser string instead. Changing the agent here
     * does not change those inline copies.
     */
    private static final String HTTP_REQUEST_HEADER_USER_AGENT_VALUE = "Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36";
    /**
     * Marks a title page that renders the add-to-list button. The add and update methods post
     * nothing when it is missing, so their result stays ERROR. The selector is matched on the page
     * fetched after any login, not on the signed-out page.
     */
    private static final String CSS_SELECTOR_BTN_ADD_TO_LIST = "span.btn-add-to-list";
    /**
     * The content attribute of this meta tag is the csrf token. List writers send it as the
     * X-CSRF-Token header of their JSON POST. Login, logout and the two delete methods send it as
     * the csrf_token form field instead.
     */
    private static final String CSS_SELECTOR_META_CSRF_TOKEN = "meta[name=csrf_token]";
    /**
     * On a characters page, each match is one table holding a single character row.
     * getAnimeCharacters walks every match, and getMangaCharacters writes the same selector text
     * inline.
     */
    private static final String CSS_SELECTOR_CHARACTERS_CONTAINER = "div#content > table td > div > table";
    /**
     * jsoup's :contains matches the text of an element and its descendants, ignoring case. A
     * voice-actor cell is therefore sorted by the language label in its small tag, wherever that
     * tag sits inside the cell.
     */
    private static final String CSS_SELECTOR_CHARACTER_JAPANESE = "small:contains(Japanese)";
    private static final String CSS_SELECTOR_CHARACTER_ENGLISH = "small:contains(English)";
    /**
     * Cells of one character row. getAnimeCharacters reads a row only when exactly three are
     * present: the picture, the character link with its role, and the nested voice-actor table.
     */
    private static final String CSS_SELECTOR_TABLE_CELL_BORDER = "td.borderClass";
    private static final String CSS_SELECTOR_TABLE_CELL = "td";
    private static final String CSS_SELECTOR_IMAGE = "img";
    private static final String CSS_SELECTOR_LINK = "a";
    private static final String CSS_SELECTOR_ROLE = "small";
    /**
     * Resize segments that cleanImageUrl cuts out of a cover or thumbnail URL. For example, a path
     * containing /r/50x70/images/a.jpg keeps only /images/a.jpg. Only these three sizes are
     * removed, and a segment with any other size stays in the URL.
     */
    private static final String IMAGE_DIMENSION_51 = "/r/50x70";
    private static final String IMAGE_DIMENSION_167 = "/r/167x242";
    private static final String IMAGE_DIMENSION_23 = "/r/23x32";

    /**
     * Outcome of the list writers in this class. SUCCESS is set only when the final POST answers
     * 200. A failed login, a missing button or token, a non-200 answer or any thrown exception all
     * leave ERROR.
     */
    public enum Result {
        SUCCESS, UNAUTHORIZED, ERROR
    }

    /**
     * Adds a title to the user's anime list as plan-to-watch. The title page is loaded, and loaded
     * again after login if the user was signed out. Its csrf token is read, the entry's stored
     * score is fetched as JSON, and a JSON body with zero watched episodes is posted to the add
     * endpoint.
     */
    public static Result addAnime(final String animeId, final String user, final String password) {
        // Starts as ERROR and changes only when the final POST returns 200, so every early exit
        // and every caught exception reports ERROR.
        Result result = Result.ERROR;
        Document document = null;

        String csrfToken = null;
        int score;
        Constants.AnimeStatus status;
        // Passed to status.getCode below, so the status code written into the body is the one for
        // this source.
        Constants.Source source = Constants.Source.MY_ANIME_LIST;
        try {
            Connection.Response statusResponse;
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime/" + animeId);
            // Sets a 60000 ms (one minute) timeout on the request object. The later connections
            // repeat this because each Jsoup.connect starts with default settings.
            connection.request().timeout(60000);

            // jsoup's get() throws HttpStatusException for a non-2xx answer by default. Inside
            // this try block that ends as ERROR.
            document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            // isLoggedIn only checks for a div.username element. When it is missing, login reuses
            // this page's csrf token to sign in. The title page is then fetched again, so the
            // button and token below come from a page loaded after the login.
            if (!isLoggedIn(document)) {
                boolean logged = login(document, user, password);
                if (!logged) {
                    // A rejected login stops here, so no list request is sent and the result is
                    // ERROR.
                    return result;
                } else {
                    connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime/" + animeId);
                    connection.request().timeout(60000);
                    document = connection.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                }
            }

            Elements buttons = document.select(CSS_SELECTOR_BTN_ADD_TO_LIST);
            Elements metas = document.select(CSS_SELECTOR_META_CSRF_TOKEN);
            // Without the add-to-list button, nothing more is requested and ERROR is returned.
            if (!buttons.isEmpty()) {
                if (!metas.isEmpty()) {
                    final Element meta = metas.first();
                    // Only the first meta match is used. An absent content attribute gives an
                    // empty string, which the next check treats like a missing token.
                    csrfToken = meta.attr("content");
                }

                if (csrfToken != null && csrfToken.length() > 0) {

                    // Reads the user's current entry for this title. The referrer, X-Referral-Path
                    // and X-Requested-With headers mirror a request made from the title page
                    // itself.
                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/get_list_item?id=" + animeId + "&list=anime");
                    connection2.request().timeout(60000);

                    // The score already stored for this entry is sent back unchanged
                    statusResponse = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json").referrer(document.location()).header("X-Referral-Path", "/anime/" + animeId).header("X-Requested-With", "XMLHttpRequest").method(Connection.Method.GET).ignoreContentType(true).execute();

                    // A body that is not a JSON object throws JSONException. The catch below turns
                    // that into ERROR, so the add is skipped.
                    JSONObject jsonObject = new JSONObject(statusResponse.body());
                    // optInt falls back to 0 when the key is missing or not numeric, so a title
                    // not yet on the list is added with score 0.
                    score = jsonObject.optInt("score", 0);
                    source = Constants.Source.MY_ANIME_LIST;
                    status = Constants.AnimeStatus.PLANTOWATCH;
                    // The body is built by string concatenation, not by a JSON library, so animeId
                    // is written unquoted and must be numeric text for valid JSON. For example, id
                    // 318 and stored score 7 give {"status": <plan-to-watch code>, "score": 7,
                    // "anime_id": 318, "num_watched_episodes": 0}.
                    final String postRequestBody = "{\"status\": " + status.getCode(source) + ", \"score\": " + score + ", \"anime_id\": " + animeId + ", \"num_watched_episodes\": 0}";

                    HttpConnection connection3 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/add.json");
                    connection3.request().timeout(60000);
                    // Posts the body with the token in X-CSRF-Token. ignoreContentType lets jsoup
                    // accept a JSON reply instead of rejecting a content type that is not HTML.
                    Connection.Response response = connection3.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json, text/plain, */*").referrer(document.location()).header("Content-Type", "application/json").header("X-CSRF-Token", csrfToken).header("X-Referral-Path", "/anime/" + animeId).header("X-Requested-With", "XMLHttpRequest").requestBody(postRequestBody).ignoreContentType(true).method(Connection.Method.POST).execute();
                    if (response.statusCode() == 200) {
                        result = Result.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            // The message is read and dropped. Any failure, whether network, HTTP status or JSON,
            // falls through to return ERROR.
            e.getMessage();
        }
        return result;
    }

    /**
     * Manga counterpart of addAnime. It runs the same login, button and token checks, but adds the
     * entry as plan-to-read with zero volumes and zero chapters read, keeping only the stored
     * score.
     */
    public static Result addManga(final String mangaId, final String user, final String password) {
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
            // A signed-out page triggers login with this page's token, followed by a second fetch
            // of the manga page.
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
            // No add-to-list button means no list request and an ERROR result.
            if (!buttons.isEmpty()) {
                if (!metas.isEmpty()) {
                    final Element meta = metas.first();
                    csrfToken = meta.attr("content");
                }

                // An empty or missing token skips the JSON requests entirely.
                if (csrfToken != null && csrfToken.length() > 0) {

                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/get_list_item?id=" + mangaId + "&list=manga");
                    connection2.request().timeout(60000);

                    // The score already stored for this entry is sent back unchanged
                    statusResponse = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json").referrer(document.location()).header("X-Referral-Path", "/manga/" + mangaId).header("X-Requested-With", "XMLHttpRequest").method(Connection.Method.GET).ignoreContentType(true).execute();

                    // A non-JSON body throws JSONException and ends as ERROR.
                    JSONObject jsonObject = new JSONObject(statusResponse.body());
                    // A missing score defaults to 0.
                    score = jsonObject.optInt("score", 0);
                    source = Constants.Source.MY_ANIME_LIST;
                    status = Constants.MangaStatus.PLANTOREAD;
                    // mangaId is concatenated unquoted, so it must be numeric text for valid JSON.
                    // For example, id 1198 and score 9 give {"status": <plan-to-read code>,
                    // "score": 9, "manga_id": 1198, "num_read_volumes": 0, "num_read_chapters":
                    // 0}.
                    final String postRequestBody = "{\"status\": " + status.getCode(source) + ", \"score\": " + score + ", \"manga_id\": " + mangaId + ", \"num_read_volumes\": 0, \"num_read_chapters\": 0}";

                    HttpConnection connection3 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/add.json");
                    connection3.request().timeout(60000);
                    Connection.Response response = connection3.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "application/json, text/plain, */*").referrer(document.location()).header("Content-Type", "application/json").header("X-CSRF-Token", csrfToken).header("X-Referral-Path", "/manga/" + mangaId).header("X-Requested-With", "XMLHttpRequest").requestBody(postRequestBody).ignoreContentType(true).method(Connection.Method.POST).execute();
                    // Only status 200 turns the result into SUCCESS.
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
        String cleanUrl = url;
        // A null url skips both steps and is returned as null.
        if (cleanUrl != null) {
            // Each of the three segments is removed wherever it occurs, not only at the start of
            // the path. For example, .../r/167x242/images/anime/1/2.jpg?s=abc first becomes
            // .../images/anime/1/2.jpg?s=abc.
            cleanUrl = cleanUrl.replace(IMAGE_DIMENSION_51, "").replace(IMAGE_DIMENSION_167, "").replace(IMAGE_DIMENSION_23, "");
            final int index = cleanUrl.indexOf("?");
            // index > 0 keeps a string that starts with '?'. Otherwise everything from the first
            // '?' onward is cut, so the example ends as .../images/anime/1/2.jpg.
            if (index > 0) {
                cleanUrl = cleanUrl.substring(0, index);
            }
        }
        return cleanUrl;
    }

    /**
     * Removes a title from the user's anime list. After the login check on the title page, the
     * entry's edit page is loaded for a csrf token. That token is posted as a form field to the
     * delete endpoint, and the result is SUCCESS only on a 200 answer.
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
            // When the user is already signed in, no login request is sent. The token is still
            // taken from the edit page, not from the title page.
            if (isLoggedIn(document)) {
                // The edit page holds the csrf token that the delete request needs
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/edit?hideLayout");
                connection2.request().timeout(60000);

                animeDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
            } else {
                // login uses the title page's token. If it fails, the method returns ERROR before
                // the edit page is requested.
                boolean logged = login(document, user, password);
                if (logged) {
                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/edit?hideLayout");
                    connection2.request().timeout(60000);

                    animeDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                } else {
                    return result;
                }
            }

            // The token sent with the delete comes from the edit page's meta tag. Without one, the
            // delete request is not sent and ERROR is returned.
            final Elements metas = animeDocument.select(CSS_SELECTOR_META_CSRF_TOKEN);
            if (!metas.isEmpty()) {
                final Element meta = metas.first();
                csrfToken = meta.attr("content");
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/anime/" + animeId + "/delete?hideLayout=1");
                connection2.request().timeout(60000);

                // Sent as application/x-www-form-urlencoded with csrf_token as the only form
                // field. The referrer is the edit page's final location after any redirect.
                deleteAnimeResponse = connection2.referrer(animeDocument.location()).userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "text/html").header("Content-Type", "application/x-www-form-urlencoded").data("csrf_token", csrfToken).method(Connection.Method.POST).execute();
                // jsoup's execute() throws for non-2xx statuses by default. Error statuses
                // therefore usually arrive as exceptions caught below, not as another code checked
                // here.
                if (deleteAnimeResponse.statusCode() == 200) {
                    result = Result.SUCCESS;
                }
            }
        } catch (Exception e) {
            // Swallowed, so any failure returns ERROR.
            e.getMessage();
        }
        return result;
    }

    /**
     * Manga counterpart of deleteAnime. It runs the same login check, takes the token from the
     * manga entry's edit page, and posts csrf_token as a form to the manga delete endpoint.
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
                // A failed login returns ERROR without requesting the edit page.
                boolean logged = login(document, user, password);
                if (logged) {
                    HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/" + mangaId + "/edit?hideLayout");
                    connection2.request().timeout(60000);

                    mangaDocument = connection2.userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).get();
                } else {
                    return result;
                }
            }

            // With no csrf meta tag on the edit page, no delete request is sent and the result is
            // ERROR.
            final Elements metas = mangaDocument.select(CSS_SELECTOR_META_CSRF_TOKEN);
            if (!metas.isEmpty()) {
                final Element meta = metas.first();
                csrfToken = meta.attr("content");
                HttpConnection connection2 = (HttpConnection) Jsoup.connect("https://myanimelist.net/ownlist/manga/" + mangaId + "/delete?hideLayout=1");
                connection2.request().timeout(60000);

                deleteMangaResponse = connection2.referrer(mangaDocument.location()).userAgent(HTTP_REQUEST_HEADER_USER_AGENT_VALUE).header("Accept", "text/html").header("Content-Type", "application/x-www-form-urlencoded").data("csrf_token", csrfToken).method(Connection.Method.POST).execute();
                // Only status 200 counts as success.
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
     * Builds the cast of an anime in two fetches. The given page supplies the first link whose
     * href contains /characters, and that page's character tables are parsed one bean per table. A
     * non-200 answer on either page, or no such link, yields an empty list. Network failures are
     * thrown to the caller.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(String url) throws IOException {
        final ArrayList<AnimeCharacterBean> characters = new ArrayList<>(50);
        Connection.Response animeResponse = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        Elements elements;
        String url_characters = null;
        // Any other status leaves url_characters null, so the second fetch is skipped.
        if (animeResponse.statusCode() == 200) {
            Document animeDocument = animeResponse.parse();
            elements = animeDocument.select("a[href*=/characters]");
            if (!elements.isEmpty()) {
                // The raw href is passed to Jsoup.connect as it stands, without resolving it
                // against the page location.
                url_characters = elements.first().attr("href");
            }
        }

        Connection.Response charactersResponse = null;
        if (url_characters != null) {
            charactersResponse = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url_characters), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        }

        // charactersResponse stays null when no link was found, and the method then returns the
        // empty list.
        if (charactersResponse != null && charactersResponse.statusCode() == 200) {
            Document charactersDocument = charactersResponse.parse();
            for (Element table : charactersDocument.select(CSS_SELECTOR_CHARACTERS_CONTAINER)) {
                // Created fresh for each table, because each table adds at most one character
                // bean.
                final ArrayList<String> namesJapanese = new ArrayList<>(1);
                final ArrayList<String> namesEnglish = new ArrayList<>(1);

                String id = null;
                String name = null;
                String imageUrl = null;
                String role = null;
                final ArrayList<Element> cells = table.select(CSS_SELECTOR_TABLE_CELL_BORDER);
                // A table without exactly three border cells leaves id null and is dropped at the
                // end. The isEmpty test is already covered by the size test.
                if (!cells.isEmpty() && cells.size() == 3) {
                    final Element tableColum1 = cells.get(0);
                    final Element tableColum2 = cells.get(1);
                    final Element tableColum3 = cells.get(2);

                    elements = tableColum1.select(CSS_SELECTOR_IMAGE);
                    if (!elements.isEmpty()) {
                        Element image = elements.first();
                        // data-src is preferred over src. With neither attribute, imageUrl stays
                        // null before the call to toJpgUrl.
                        if (image.hasAttr("data-src")) {
                            imageUrl = image.attr("data-src");
                        } else if (image.hasAttr("src")) {
                            imageUrl = image.attr("src");
                        }
                        // toJpgUrl removes the path segment built from two URL parts and forces a
                        // .jpg extension on the picture URL.
                        imageUrl = toJpgUrl(imageUrl);
                    }

                    elements = tableColum2.select(CSS_SELECTOR_LINK);
                    if (!elements.isEmpty()) {
                        final Element link = elements.first();
                        // The character id is URL part 3 of the link, as computed by
                        // Utils.getUrlPart. ownText skips text inside child tags, so the name
                        // excludes nested markup.
                        id = Utils.getUrlPart(link.attr("href"), 3);
                        name = link.ownText().trim();
                    }

                    // The role text comes from the small tags in the same cell, read through
                    // HttpRequestHelper.getText.
                    elements = tableColum2.select(CSS_SELECTOR_ROLE);
                    if (!elements.isEmpty()) {
                        role = HttpRequestHelper.getText(elements);
                    }

                    // Voice actors, listed by language
                    elements = tableColum3.select("table tr > " + CSS_SELECTOR_TABLE_CELL + ":eq(0)");
                    if (!elements.isEmpty()) {
                        // Each voice-actor cell is checked for the Japanese label first. Because
                        // of the else-if, a cell never lands in both lists, and cells with neither
                        // label are ignored.
                        for (Element element : elements) {
                            if (!element.select(CSS_SELECTOR_CHARACTER_JAPANESE).isEmpty()) {
                                Elements names = element.select(CSS_SELECTOR_LINK);
                                if (!names.isEmpty()) {
                                    // Only the first link's own text is taken from each cell,
                                    // trimmed.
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

                // A table becomes a bean only when its link gave an id. Tables without that link
                // are skipped.
                if (id != null) {
                    characters.add(new AnimeCharacterBean(Constants.Source.MY_ANIME_LIST, id, name, imageUrl, role, namesJapanese, namesEnglish));
                }
            }
        }
        return characters;
    }

	/**
	 * Fetches a title page with the desktop agent, a 20 s timeout and no body limit. It fills an
	 * AnimeDetailBean from the Alternative Titles, Information and Statistics sections, the
	 * synopsis, cover and theme songs. It may then fetch the video page, merge library data from
	 * DbManager and, for titles with a library status, read dates, rewatch count and tags from the
	 * list edit page. Returns null for a non-200 answer.
	 */
	public static AnimeDetailBean getAnimeDetail(Context context, String id, String url) throws IOException {
		AnimeDetailBean bean = null;

		HttpConnection httpConnection = (HttpConnection) Jsoup.connect(url);
		httpConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
		// A direct execute() keeps jsoup's default of throwing HttpStatusException on non-2xx
		// answers, so the 200 check mainly excludes other success codes.
		Connection.Response response = httpConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).execute();
		if (response.statusCode() == 200) {
			Document d = response.parse();

			Elements titleElements = d.select("h1 > span[itemprop=name]");
			// ownText ignores child elements, so only the h1 span's direct text is kept. Without
			// that span the title is null.
			String title = !titleElements.isEmpty() ? titleElements.first().ownText() : null;

			String alternativeNames = null;
			Elements alternativeTitlesHeaders = d.select("h2:containsOwn(Alternative Titles)");
			if (!alternativeTitlesHeaders.isEmpty()) {
				// A section is the run of div siblings that follow its header. The walk ends at
				// the first sibling that is not a div, or at the end of the parent.
				Element h = alternativeTitlesHeaders.first().nextElementSibling();
				while ((h != null) && h.tagName().equalsIgnoreCase("div")) {
					if (alternativeNames == null) {
						alternativeNames = h.ownText();
					} else {
						// Each further div's own text is appended through
						// HttpRequestHelper.joinWith, with a comma and space as separator. A
						// single div keeps its text unchanged.
						alternativeNames = HttpRequestHelper.joinWith(alternativeNames, ", ").append(h.ownText()).toString();
					}
					h = h.nextElementSibling();
				}
			}

			String type = null;
			Integer episodes = null;
			String status = null;
			String aired = null;
			String premiered = null;
			String broadcastTime = null;
			String producers = null;
			String licensors = null;
			String studios = null;
			String sourceMaterial = null;
			String duration = null;
			String rating = null;
			ArrayList<String> genres = null;

			Elements informationHeaders = d.select("h2:containsOwn(Information)");
			if (!informationHeaders.isEmpty()) {
				Element h = informationHeaders.first().nextElementSibling();
				// Each Information div is matched by the own text of its first span using
				// startsWith, so a label such as Type: reaches the Type branch. Divs without a
				// span are skipped, and labels that match no branch are ignored.
				while ((h != null) && h.tagName().equalsIgnoreCase("div")) {
					Elements spans = h.select("span");
					if (!spans.isEmpty()) {
						String label = spans.first().ownText();
						if (label != null) {
							if (label.startsWith("Type")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									// Several links in the div are combined into one string by
									// HttpRequestHelper.joinText.
									type = HttpRequestHelper.joinText(as);
								}
							} else if (label.startsWith("Episodes")) {
								try {
									// A non-numeric count such as "Unknown" leaves episodes null.
									episodes = Integer.valueOf(h.ownText().trim());
								} catch (Exception ignore) {
								}
							} else if (label.startsWith("Status")) {
								// The own text excludes the label span, so only the value remains
								// after trim.
								status = h.ownText().trim();
							} else if (label.startsWith("Aired")) {
								aired = h.ownText().trim();
							} else if (label.startsWith("Premiered")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									premiered = HttpRequestHelper.joinText(as);
								}
							} else if (label.startsWith("Broadcast")) {
								broadcastTime = h.ownText().trim();
							} else if (label.startsWith("Producers")) {
								Elements as = h.select("a");
								// Producers are joined one link at a time with a comma and space
								// between them.
								for (Element el : as) {
									if (producers == null) {
										producers = el.ownText().trim();
									} else {
										producers = HttpRequestHelper.joinWith(producers, ", ").append(el.ownText().trim()).toString();
									}
								}
								// The whole joined text is compared, ignoring case. The
								// placeholder is therefore cleared only when it is the sole
								// producer link.
								if ("add some".equalsIgnoreCase(producers)) {
									producers = null;
								}
							} else if (label.startsWith("Licensors")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									licensors = HttpRequestHelper.joinText(as);
								}
								// Same placeholder rule as producers, applied to the joined
								// licensor text.
								if ("add some".equalsIgnoreCase(licensors)) {
									licensors = null;
								}
							} else if (label.startsWith("Studios")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									studios = HttpRequestHelper.joinText(as);
								}
								if ("add some".equalsIgnoreCase(studios)) {
									studios = null;
								}
							} else if (label.startsWith("Source")) {
								sourceMaterial = h.ownText().trim();
							} else if (label.startsWith("Genres")) {
								Elements as = h.select("a");
								// Sized to the link count. The list may be empty when the div has
								// no links.
								ArrayList<String> genreList = new ArrayList<>(as.size());
								for (Element el : as) {
									genreList.add(el.ownText().trim());
								}
								// A single entry equal to add some, ignoring case, means no genres
								// and gives null. An empty list stays empty rather than becoming
								// null.
								genres = ((genreList.size() == 1) && "add some".equalsIgnoreCase(genreList.get(0))) ? null : genreList;
							} else if (label.startsWith("Duration")) {
								duration = h.ownText().trim();
							} else if (label.startsWith("Rating")) {
								rating = h.ownText().trim();
							}
						}
					}

					h = h.nextElementSibling();
				}
			}

			String ranking = null;
			String popularity = null;
			String members = null;
			String favorites = null;
			Float score = null;
			Elements statsHeaders = d.select("h2:containsOwn(Statistics)");
			if (!statsHeaders.isEmpty()) {
				Element h = statsHeaders.first().nextElementSibling();
				while ((h != null) && h.tagName().equalsIgnoreCase("div")) {
					Elements spans = h.select("span");
					if (!spans.isEmpty()) {
						// Unlike the Information section, the label here is the combined text of
						// every span in the div.
						String label = HttpRequestHelper.joinText(spans);
						if (label != null) {
							if (label.startsWith("Score")) {
								// The score comes from the itemprop=ratingValue span. Text that
								// does not parse as a float leaves score null.
								Elements scoreSpans = h.select("span[itemprop=ratingValue]");
								if (!scoreSpans.isEmpty()) {
									try {
										score = Float.valueOf(scoreSpans.first().ownText().trim());
									} catch (Exception ignore) {
									}
								}
							} else if (label.startsWith("Ranked")) {
								// The rank sign is removed, so #123 becomes 123. The value stays a
								// String.
								ranking = h.ownText().trim().replaceAll("#", "");
							} else if (label.startsWith("Popularity")) {
								popularity = h.ownText().trim().replaceAll("#", "");
							} else if (label.startsWith("Members")) {
								// Thousands separators are removed, so 1,234,567 becomes 1234567.
								members = h.ownText().trim().replaceAll(",", "");
							} else if (label.startsWith("Favorites")) {
								favorites = h.ownText().trim().replaceAll(",", "");
							}
						}
					}

					h = h.nextElementSibling();
				}
			}

			String synopsis = null;
			Elements synopsisElements = d.select("span[itemprop=description]");
			if (!synopsisElements.isEmpty()) {
				synopsis = synopsisElements.first().ownText().trim().replaceAll("<br>", "\n");
			}

			String coverUrl = null;
			Elements imgElements = d.select("img.ac");
			if (!imgElements.isEmpty()) {
				Element img = imgElements.first();
				// absUrl resolves the chosen attribute against the document's base URI, preferring
				// data-src when present. trim drops surrounding spaces.
				coverUrl = img.absUrl(!img.hasAttr("data-src") ? "src" : "data-src").trim(); // Absolute URL
			}

			ArrayList<String> openings = null;
			// jsoup's :containsOwn ignores case. The div.di-tc whose own h2 text contains opening
			// supplies the theme-song spans, and each span becomes one string.
			Elements obElements = d.select("div.di-t > div.di-tc:has(h2:containsOwn(opening)) span.theme-song");
			if (!obElements.isEmpty()) {
				openings = new ArrayList<>(obElements.size());
				for (Element openingElement : obElements) {
					openings.add(openingElement.ownText().trim());
				}
			}

			ArrayList<String> endings = null;
			// The same lookup, run for the ending column.
			Elements ebElements = d.select("div.di-t > div.di-tc:has(h2:containsOwn(ending)) span.theme-song");
			if (!ebElements.isEmpty()) {
				endings = new ArrayList<>(ebElements.size());
				for (Element endingElement : ebElements) {
					endings.add(endingElement.ownText().trim());
				}
			}

			Elements videoLinks = d.select("a[href$=/video]");
			// Without a video link, videoUrl keeps the page URL passed in and promoVideo stays
			// null.
			String videoUrl = url;
			String promoVideo = null;
			if (!videoLinks.isEmpty()) {
				videoUrl = videoLinks.first().attr("href");
				try {
					// The href is resolved against the document's final location. If resolving or
					// fetching fails, promoVideo stays null and videoUrl holds whatever was reached so
					// far, either the raw href or the absolute URL.
					URL base = new URL(d.location());
					URL absoluteVideoUrl = new URL(base, videoUrl);
					videoUrl = absoluteVideoUrl.toExternalForm();

					HttpConnection videoConnection = (HttpConnection) Jsoup.connect(videoUrl);
					videoConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
					Document page = videoConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).get();
					// From here on d is the video page. The later search for the own-list link
					// therefore runs on the video page whenever a video link was found and
					// fetched.
					d = page; /* Set to use page elements after */

					Elements pvElements = d.select("div.promotional-video > section > div > a[href*=youtube]");
					if (!pvElements.isEmpty()) {
						// The last matching link in the promotional-video section is kept.
						promoVideo = pvElements.last().attr("href");
					}
				} catch (Exception e2) {
					e2.getMessage();
				}
			}

			// The in-library flag starts false. linked is set below only when a library record
			// exists.
			bean = new AnimeDetailBean(Constants.Source.MY_ANIME_LIST, id, title, episodes, videoUrl, coverUrl, score, type, false);
			bean.alternativeNames = alternativeNames;
			bean.animeStatus = status;
			bean.aired = aired;
			bean.premiered = premiered;
			bean.broadcastTime = broadcastTime;
			bean.producers = producers;
			bean.licensors = licensors;
			bean.studios = studios;
			bean.sourceMaterial = sourceMaterial;
			bean.genres = genres;
			bean.duration = duration;
			bean.rating = rating;
			bean.ranking = ranking;
			bean.popularity = popularity;
			bean.members = members;
			bean.favorites = favorites;
			bean.synopsis = synopsis;
			bean.openings = openings;
			bean.endings = endings;
			bean.promoVideo = promoVideo;

			/* Add specific details in user library */
			if (context != null) {
				DbManager dbManager = new DbManager(context);
				try {
					// An open or query failure is swallowed. The finally block closes the manager
					// only if it actually opened.
					dbManager.open();
					LibraryAnimeDetailBean libraryAnimeDetailBean =
							dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
					if (libraryAnimeDetailBean != null) {
						// Library values are copied onto the bean, including the user's rating and
						// tags. The edit-page step below may overwrite the dates, tags and rewatch
						// count.
						bean.status = libraryAnimeDetailBean.status;
						bean.episodesWatched = libraryAnimeDetailBean.episodesWatched;
						bean.myRating = libraryAnimeDetailBean.rating;
						bean.linked = true;

						bean.startDate = libraryAnimeDetailBean.startDate;
						bean.finishDate = libraryAnimeDetailBean.finishDate;

						bean.customTags = libraryAnimeDetailBean.tags;
					}

					/* Search linked status for sync */
					bean.syncBean = dbManager.findSync(Constants.Source.MY_ANIME_LIST, Constants.Type.ANIME, id);
				} catch (Exception e2) {
					e2.getMessage();
				} finally {
					if (dbManager.isOpen()) {
						try {
							dbManager.close();
						} catch (Exception ignore) {
						}
					}
				}
			}

			/* Try to find user details for this anime */
			if (bean.status != null) {
				// The search runs on whichever document d holds, either the title page or the
				// video page.
				Element page = d;
				// The first link containing /ownlist/anime is followed, made absolute with absUrl.
				// If there is none, the bean keeps only the library values.
				Elements ownListLinks = page.select("a[href*=/ownlist/anime]");
				if (!ownListLinks.isEmpty()) {
					HttpConnection ownListConnection = (HttpConnection) Jsoup.connect(ownListLinks.first().absUrl("href"));
					ownListConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
					// This fetch is outside any try block, so a network failure or non-2xx answer
					// is thrown out of getAnimeDetail.
					page = ownListConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).get();

					String dayStart = null;
					String monthStart = null;
					String yearStart = null;
					// Each date part is the value of the selected option in its select box. A
					// missing selection leaves that part null, and the whole date is then skipped.
					Elements startDateDay = page.select("select[name=add_anime[start_date][day]] > option[selected]");
					if (!startDateDay.isEmpty()) {
						dayStart = startDateDay.first().val();
					}
					Elements startDateMonth = page.select("select[name=add_anime[start_date][month]] > option[selected]");
					if (!startDateMonth.isEmpty()) {
						monthStart = startDateMonth.first().val();
					}
					Elements startDateYear = page.select("select[name=add_anime[start_date][year]] > option[selected]");
					if (!startDateYear.isEmpty()) {
						yearStart = startDateYear.first().val();
					}

					String dayFinish = null;
					String monthFinish = null;
					String yearFinish = null;
					Elements finishDateDay = page.select("select[name=add_anime[finish_date][day]] > option[selected]");
					if (!finishDateDay.isEmpty()) {
						dayFinish = finishDateDay.first().val();
					}
					Elements finishDateMonth = page.select("select[name=add_anime[finish_date][month]] > option[selected]");
					if (!finishDateMonth.isEmpty()) {
						monthFinish = finishDateMonth.first().val();
					}
					Elements finishDateYear = page.select("select[name=add_anime[finish_date][year]] > option[selected]");
					if (!finishDateYear.isEmpty()) {
						yearFinish = finishDateYear.first().val();
					}

					String hr = null;
					// The rewatch count is read from the value of the text input.
					Elements sr = page.select("input[name=add_anime[num_watched_times]]");
					if (!sr.isEmpty()) {
						hr = sr.first().val();
					}

					String tags = null;
					// Tags come from the textarea's value.
					Elements tagsElements = page.select("textarea[name=add_anime[tags]]");
					if (!tagsElements.isEmpty()) {
						tags = tagsElements.first().val();
					}

					/* Convert start date in a java.util.Date object */
					if ((dayStart != null) && (monthStart != null) && (yearStart != null)) {
						/* Get a calendar */
						Calendar cal = Calendar.getInstance();
						// Starting from epoch millis means any field not set below keeps the
						// epoch's local time of day rather than the current time.
						cal.setTimeInMillis(0);
						/* Allow calendar to adjust manually time, default = true */
						cal.setLenient(true);
						/* Set date */
						try {
							// A part that is not an integer throws NumberFormatException, which is
							// caught below, so the start date from the library stays in place.
							cal.set(Calendar.YEAR, Integer.parseInt(yearStart));
							cal.set(Calendar.MONTH, (Integer.parseInt(monthStart) - 1)); // Month are index based on 0
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayStart));
							/* Get date */
							java.util.Date originalStartDate = cal.getTime();
							bean.startDate = originalStartDate;
						} catch (Exception ignore) {
						}
					}

					/* Convert end date in a java.util.Date object */
					if ((dayFinish != null) && (monthFinish != null) && (yearFinish != null)) {
						/* Get a calendar */
						Calendar cal = Calendar.getInstance();
						// Same conversion for the finish date. A non-numeric part keeps the finish
						// date from the library.
						cal.setTimeInMillis(0);
						/* Allow calendar to adjust manually time, default = true */
						cal.setLenient(true);
						/* Set date */
						try {
							cal.set(Calendar.YEAR, Integer.parseInt(yearFinish));
							cal.set(Calendar.MONTH, (Integer.parseInt(monthFinish) - 1)); // Month are index based on 0
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayFinish));
							/* Get date */
							java.util.Date originalEndDate = cal.getTime();
							bean.finishDate = originalEndDate;
						} catch (Exception ignore) {
						}
					}

					if (hr != null) {
						try {
							// A non-integer rewatch value leaves rewatched unchanged.
							bean.rewatched = Integer.parseInt(hr);
						} catch (Exception ignore) {
						}
					}

					// Tags from the page replace the library tags. They become null when no
					// textarea was found.
					bean.customTags = tags;
				}
			}
		}

		return bean;
	}

	/**
	 * Reads a user's public anime history page. Each table row that has a borderClass cell and
	 * exactly two cells becomes one AnimeHistoryBean with title, episode, absolute link and date
	 * text. A non-200 answer gives an empty list.
	 */
	public static ArrayList<AnimeHistoryBean> getAnimeHistory(String username) throws IOException {
		ArrayList<AnimeHistoryBean> historyBeans = new ArrayList<>(50);

		HttpConnection httpConnection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/history/%1$s/anime", username));
		Connection.Response response =  HttpRequestHelper.execute(httpConnection, "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			Document document = response.parse();

			URL base = null;
			try {
				// A location that cannot form a URL leaves base null. No row then gets a url or
				// id, so every row is dropped.
				base = new URL(document.location());
			} catch (Exception ignore) {
				ignore.getMessage();
			}

			// Rows are chosen by having a borderClass cell, which leaves out header rows.
			Elements rows = document.select("div#content table tr:has(td.borderClass)");
			Iterator<Element> rowIterator = rows.iterator();
			while (rowIterator.hasNext()) {
				Element row = rowIterator.next();
				Elements tds = row.select("td");
				String id = null;
				String title = null;
				Integer episode = null;
				String url = null;
				String date = null;

				// The first cell holds the title link and the episode number in a strong tag. The
				// second cell holds the date text.
				if (!tds.isEmpty() && (tds.size() == 2)) {
					Element firstCell = tds.first();
					Elements firstCellLinks = firstCell.select("a");
					if (!firstCellLinks.isEmpty()) {
						Element firstLink = firstCellLinks.first();
						if (base != null) {
							// new URL with a base resolves relative hrefs. A malformed href throws
							// MalformedURLException, which is an IOException and is not caught
							// here, so it reaches the caller.
							URL linkUrl = new URL(base, firstLink.attr("href"));
							url = linkUrl.toExternalForm();
							// The id is the text after the last '=', so "...?id=123" gives "123".
							// equalsPos > 0 skips URLs with no '='.
							int equalsPos = url.lastIndexOf('=');
							if (equalsPos > 0) {
								id = url.substring(equalsPos + 1);
							}
						}
						title = firstLink.ownText();
					}

					Elements strongElements = firstCell.select("strong");
					if (!strongElements.isEmpty()) {
						try {
							// The episode is the strong tag's own text. Text that is not an
							// integer gives null.
							episode = Integer.valueOf(strongElements.first().ownText());
						} catch (Exception ignore) {
							episode = null;
							ignore.getMessage();
						}
					}

					// The date is kept as the raw own text of the second cell, without parsing.
					date = tds.get(1).ownText();
				}

				// Only rows whose link URL yielded an id are kept.
				if (id != null) {
					AnimeHistoryBean historyBean = new AnimeHistoryBean(Constants.Source.MY_ANIME_LIST, id, title, episode, url, date);
					historyBeans.add(historyBean);
				}
			}
		}

		return historyBeans;
	}

	/**
	 * Lists the newest anime from the site's listing page. Each table row after its header with at
	 * least five cells gives the id, link and cleaned cover from the first cell, and title, type,
	 * episodes and score from the next four. Library status comes from DbManager.
	 */
	public static ArrayList<AnimeBean> getAnimeJustAdded(Context context) throws IOException {
		ArrayList<AnimeBean> beans = new ArrayList<>(50);

		HttpConnection httpConnection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime.php?o=9&c[0]=a&c[1]=b&c[2]=c&cv=2");
		Connection.Response response =  HttpRequestHelper.execute(httpConnection, "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			// Typed as Element, because only select is needed from the parsed page.
			Element document = response.parse();

			/* Prepare to find user's anime library to merge with searched animes */
			DbManager dbManager = new DbManager(context);
			// A database that cannot be opened is replaced by null. Rows are still returned, but
			// without library flags.
			try {
				dbManager.open();
			} catch (Exception e) {
				e.getMessage();
				dbManager = null;
			}

			// jsoup's :gt(0) matches rows whose sibling index is above 0, so the first row of
			// every table under div#content is skipped, not just one.
			Elements rows = document.select("div#content table tr:gt(" + 0 + ")"); // To exclude heading
			Iterator<Element> rowIterator = rows.iterator();
			while (rowIterator.hasNext()) {
				Element row = rowIterator.next();
				Elements tds = row.select("td");
				String id = null;
				String title = null;
				Integer episodes = null;
				String url = null;
				String imageUrl = null;
				Float score = null;
				String type = null;

				// Rows with fewer than five cells leave id null and are dropped. The isEmpty test
				// is covered by the size test.
				if (!tds.isEmpty() && (tds.size() >= 5)) {
					Element firstCell = tds.first();
					Elements links = firstCell.select("a.hoverinfo_trigger");
					if (!links.isEmpty()) {
						// The id is URL part 3 of the raw href.
						url = links.first().attr("href");
						id = Utils.getUrlPart(url, 3);

						Elements imgElements = links.first().select("img");
						if (!imgElements.isEmpty()) {
							// The cover comes from data-src and passes through cleanImageUrl,
							// which drops the size segment and query string.
							imageUrl = imgElements.first().attr("data-src");
							imageUrl = MyAnimeListProvider.cleanImageUrl(imageUrl);
						}
					}

					Element titleCell = tds.get(1);
					Elements strongElements = titleCell.select("a.hoverinfo_trigger > strong");
					// The title is the own text of the strong tag inside the title cell's hover
					// link.
					title = !strongElements.isEmpty() ? strongElements.first().ownText() : null;

					Element typeCell = tds.get(2);
					type = typeCell.ownText();
					// A dash in the type cell means no value.
					if ("-".equals(type)) {
						type = null;
					}

					Element episodesCell = tds.get(3);
					String episodesText = episodesCell.ownText();
					// A dash skips parsing. Other text that is not an integer also ends as null.
					if (!"-".equals(episodesText)) {
						try {
							episodes = Integer.valueOf(episodesText);
						} catch (Exception ignore) {
							episodes = null;
						}
					}

					Element scoreCell = tds.get(4);
					String scoreText = scoreCell.ownText();
					try {
						// Score text that is not a float leaves score null.
						score = Float.valueOf(scoreText);
					} catch (Exception ignore) {
						score = null;
					}
				}

				/* Search in anime library */
				boolean inLibrary = false;
				Constants.AnimeStatus status = null;
				// One library lookup runs for each row with an id. status stays null when the
				// title is not in the library.
				if ((dbManager != null) && (id != null)) {
					LibraryAnimeDetailBean bean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
					inLibrary = (bean != null);
					status = inLibrary ? bean.status : null;
				}

				if (id != null) {
					AnimeBean animeBean = new AnimeBean(Constants.Source.MY_ANIME_LIST, id, title, episodes, url, imageUrl, score, type, inLibrary);
					animeBean.status = status;
					beans.add(animeBean);
				}
			}

			// Closed only if it was opened, since a failed open already set it to null.
			if ((dbManager != null) && dbManager.isOpen()) {
				dbManager.close();
			}
		}

		return beans;
	}

    /**
     * Returns anime recommended from a title. The title page gives the first link containing
     * /userrecs, and each recommendation table on that page becomes a bean whose progress holds
     * how many users recommended it. A non-200 answer on either page, or no link, returns the list
     * empty.
     */
    public static ArrayList<AnimeBean> getAnimeRecommendations(Context context, String urlAsString) throws IOException {
        ArrayList<AnimeBean> beans = null;
        Connection.Response response = null;
        String userRecsUrl = null;
        beans = new ArrayList<>(50);

        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();
            elements = doc.select("a[href*=/userrecs]");
            // Only the first matching link is used, taken as a raw href.
            if (!elements.isEmpty())
                userRecsUrl = elements.first().attr("href");
        }
        if (userRecsUrl != null) {
            response = HttpRequestHelper.execute(
                    (HttpConnection) Jsoup.connect(userRecsUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                    Integer.MAX_VALUE
            );
        } else {
            response = null;
        }

        // A missing link and a non-200 second answer both return the empty list.
        if (response == null || response.statusCode() != 200)
            return beans;

        Document doc = null;
        Elements elements = null;

        doc = response.parse();

        URL baseUrl = null;

        try {
            // baseUri is the page's final URL. If it cannot be parsed, baseUrl stays null and no
            // entry gets an id.
            baseUrl = new URL(doc.baseUri());
        } catch (Exception ex) {
            ex.getMessage();
        }

        DbManager dbManager = new DbManager(context);

        try {
            // A failed open sets the manager to null, so entries get no library data.
            dbManager.open();
        } catch (Exception ex) {
            ex.getMessage();
            dbManager = null;
        }

        elements = doc.select("div#content div.borderClass > table");
        for (Element rec : elements) {
            String urlPart = null;
            String rawUrl = null;
            String imgUrl = null;
            String animeTitle = null;
            // Starts at 1 for the first recommender, and the number on the similar-recommendations
            // button adds the rest. A button reading 3 therefore gives 4.
            int recommendationMade = 1;

            Elements data = null;

            data = rec.select("div.picSurround > a > img");
            if (!data.isEmpty())
                imgUrl = cleanImageUrl(data.first().attr("data-src"));

            data = rec.select("a:has(strong)");
            if (!data.isEmpty()) {
                rawUrl = data.first().attr("href");
                // text() includes descendants, so the title is the strong tag's text, trimmed.
                animeTitle = data.first().text().trim();

                if (baseUrl != null) {
                    // The href is made absolute, then the id is taken as URL part 3 of that
                    // absolute URL.
                    rawUrl = new URL(baseUrl, rawUrl).toExternalForm();
                    urlPart = Utils.getUrlPart(rawUrl, 3);
                }
            }

            data = rec.select("a.js-similar-recommendations-button > strong");
            if (!data.isEmpty()) {
                try {
                    // Button text that is not an integer keeps the count at 1.
                    recommendationMade += Integer.parseInt(data.first().ownText());
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            boolean isInLibrary = false;
            Constants.AnimeStatus animeStatus = null;

            if (dbManager != null && urlPart != null) {
                LibraryAnimeDetailBean bean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                isInLibrary = (bean != null);
                animeStatus = isInLibrary ? bean.status : null;
            }

            // Tables that gave no id are not added.
            if (urlPart != null) {
                AnimeBean bean = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart, animeTitle, null, rawUrl,
                        imgUrl, null, null, isInLibrary);

                bean.status = animeStatus;
                // progress carries the recommendation count here.
                bean.progress = recommendationMade;
                beans.add(bean);
            }
        }

        if (dbManager != null && dbManager.isOpen())
            dbManager.close();

        return beans;
    }


    /**
     * Returns related titles as a raw ArrayList of AnimeBean. Each link in the related block is
     * resolved and kept only when URL part 2 is anime, then passed to getAnimeDetail. Every
     * related entry therefore costs at least one more page fetch, possibly several. A failure on
     * one entry is caught and the loop moves on.
     */
    public static ArrayList getAnimeRelated(Context context, String urlAsString) throws IOException {
        ArrayList beans = null;
        beans = new ArrayList(50);
        Connection.Response response = null;

        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        // A non-200 answer leaves the list empty.
        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();

            URL baseUrl = null;
            try {
                // Without a parseable base URI, no link is resolved and nothing is added.
                baseUrl = new URL(doc.baseUri());
            } catch (Exception ex) {
                ex.getMessage();
            }

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception ex) {
                ex.getMessage();
                dbManager = null;
            }

            // Selects every link with an href inside the related block, including links that lead
            // to manga.
            elements = doc.select(".anime_detail_related_anime a[href]");
            for (Element aLink : elements) {
                // The try around each link keeps one bad entry, such as a failed detail fetch,
                // from ending the whole loop.
                try {
                    String urlPart = null;
                    String animeTitle = null;
                    String rawUrl = aLink.attr("href");
                    String category = null;
                    Integer episodes = null;
                    String type = null;
                    Float score = null;
                    String premiered = null;
                    ArrayList<String> genres = null;
                    Constants.AnimeStatus animeStatus = null;
                    boolean isInLibrary = false;

                    animeTitle = aLink.ownText().trim();
                    if (baseUrl != null) {
                        rawUrl = new URL(baseUrl, rawUrl).toExternalForm();
                        category = Utils.getUrlPart(rawUrl, 2);
                        // Links whose URL part 2 is not anime, compared ignoring case, are skipped
                        // before any fetch.
                        if (!"anime".equalsIgnoreCase(category))
                            continue;
                        urlPart = Utils.getUrlPart(rawUrl, 3);
                        if (urlPart == null)
                            continue;

                        // getAnimeDetail opens its own DbManager while this one is still open. It
                        // can also fetch the video page and the edit page.
                        AnimeDetailBean bean = getAnimeDetail(context, urlPart, rawUrl);

                        // Library lookup for this id, done only when the manager opened.
                        if (dbManager != null) {
                            LibraryAnimeDetailBean bean1 = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                            isInLibrary = (bean1 != null);
                            animeStatus = isInLibrary ? bean1.status : null;
                        }

                        episodes = bean.episodes;
                        type = bean.type;
                        score = bean.score;
                        premiered = bean.premiered;
                        genres = bean.genres;

                        AnimeBean bean1 = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart,
                                animeTitle, episodes, rawUrl, type, score, premiered, isInLibrary);

                        bean1.status = animeStatus;
                        bean1.genres = genres;
                        beans.add(bean1);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            if (dbManager != null && dbManager.isOpen())
                dbManager.close();
        }
        return beans;
    }


    /**
     * Returns reviews for a title. The first reviews link in the horiznav menu of the given page
     * is followed, and each review block with a text section becomes a ReviewBean. A missing link
     * or a non-200 answer gives the empty list.
     */
    public static ArrayList<ReviewBean> getAnimeReviews(String urlAsString) throws IOException {
        Connection.Response response = null;
        ArrayList<ReviewBean> beans = null;
        String reviewUrl = null;

        beans = new ArrayList<>(50);
        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );

        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();
            elements = doc.select("div#horiznav_nav > ul > li > a[href*=/reviews]");
            if (!elements.isEmpty()) {
                // The raw href is used as given for the next fetch.
                reviewUrl = elements.first().attr("href");
            }
        }

        if (reviewUrl != null) {
            response = HttpRequestHelper.execute(
                    (HttpConnection) Jsoup.connect(reviewUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                    Integer.MAX_VALUE
            );
        } else {
            response = null;
        }

        if (response == null || response.statusCode() != 200)
            return beans;

        Document doc = null;
        Elements elements = null;

        doc = response.parse();
        try {
            new URL(doc.baseUri());
        } catch (Exception ex) {
            ex.getMessage();
        }

        // A review block must contain div.textReadability, which excludes other borderDark boxes
        // on the page.
        elements = doc.select("div.borderDark:has(div.textReadability)");
        for (Element item : elements) {
           ReviewBean bean = null;
           String userName = null;
           String imgUrl = null;
           Integer likeCount = null;
           Double rating = null;
           String reviewText = null;

           Elements data = null;

           data = item.select("div.picSurround img");
           if (!data.isEmpty())
               imgUrl = data.first().attr("src");
           if (imgUrl != null)
               imgUrl = imgUrl.replace("/thumbs/", "/").replace("_thumb.", ".");

            data = item.select("div.spaceit table td > a");
            if (!data.isEmpty()) {
                // The reviewer name is the first link's own text. The helpful count sits in a span
                // with an id inside the same cell.
                userName = data.first().ownText();

                Elements data1 = data.first().parent().select("div > strong > span[id]");
                if (!data1.isEmpty()) {
                    try {
                        // Text that is not an integer leaves likeCount null.
                        likeCount = Integer.valueOf(data1.first().ownText().trim());
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }

            data = item.select("div.spaceit > div > table tr > td > strong");
            // The rating is the second strong tag in the header table. With fewer than two, rating
            // stays null.
            if (!data.isEmpty() && data.size() >= 2) {
                try {
                    rating = Double.valueOf(data.get(1).text().trim());
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            data = item.select("div.textReadability");
            if (!data.isEmpty()) {
                StringBuilder builder = new StringBuilder(1000);

                if (data.first().textNodes() != null) {
                    // Direct text nodes are trimmed and joined. A newline is added before a
                    // non-empty node once the builder already has text, so nodes A, blank, B give
                    // A, a newline, then B.
                    for (TextNode node : data.first().textNodes()) {
                        if (builder.length() > 0 && node.text().trim().length() > 0)
                            builder.append('\n');

                        builder.append(node.text().trim());
                    }
                }

                Elements data1 = data.first().select("span[id]");
                if (!data1.isEmpty()) {
                    if (data1.first().textNodes() != null) {
                        // Text of the first span with an id is appended after a space, with a
                        // newline after each non-empty node, so the result may end in a newline.
                        builder.append(' ');

                        for (TextNode node : data1.first().textNodes()) {
                            if (node.text().trim().length() > 0) {
                                builder.append(node.text().trim());
                                builder.append('\n');
                            }
                        }
                    }
                }

                reviewText = builder.toString();
            }

            // A review is kept whenever text was found, even if no reviewer name was read.
            if (reviewText != null) {
                bean = new ReviewBean(Constants.Source.MY_ANIME_LIST, userName, reviewText);
                bean.seriesId = userName;
                bean.score = rating;
                bean.likeCount = likeCount;
                bean.text = imgUrl;
                beans.add(bean);
            }
        }
        return beans;
    }


    /**
     * Returns anime search filter options keyed type, score, status, producer, rated and genre.
     * Cached values from DbManager are returned when all six keys exist. With a null context, an
     * empty map comes back without any fetch. Otherwise the search page is scraped and the result
     * written back to the database.
     */
    public static HashMap<String, ArrayList<KeyValuePair>> getAnimeSearchCriteria(Context context) throws IOException {
        HashMap<String, ArrayList<KeyValuePair>> criteria = new HashMap<>(5);

        final Constants.Type type = Constants.Type.ANIME;

        if (context != null) {
            DbManager manager = new DbManager(context);

            try {
                manager.open();
                // The cached map replaces the empty one. If this fails, the empty map stays and
                // the page is fetched.
                criteria = manager.getSearchCriteria(Constants.Source.MY_ANIME_LIST, type);
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                if (manager.isOpen()) {
                    try {
                        manager.close();
                    } catch (Exception ex) {}
                }
            }

            // All six keys must be present. Any missing key triggers a fresh scrape.
            if (criteria.containsKey("type") && criteria.containsKey("score") &&
                    criteria.containsKey("status") && criteria.containsKey("producer") &&
                    criteria.containsKey("rated") && criteria.containsKey("genre"))
                return criteria;
        } else
            return criteria;

        Connection.Response response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect("https://myanimelist.net/anime.php"),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        if (response.statusCode() == 200) {
            Document doc = null;

            doc = response.parse();

            ArrayList<KeyValuePair> entryType = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryScore = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryStatus = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryProducer = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryRating = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryCategory = new ArrayList<>(10);

            ArrayList<Element> list = null;

            list = doc.select("select#filterByType > option");
            // A select with a single option adds nothing and leaves its list empty.
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    // Each option becomes a pair of its value attribute and its trimmed text.
                    entryType.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#score > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryScore.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#status > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryStatus.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#p > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryProducer.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#r > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryRating.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            // Genres come from checkboxes. Each label is the own text of the element that follows
            // the checkbox.
            list = doc.select("input[name=genre[]]");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    String key = elem.attr("value");
                    String value = null;
                    if (elem.nextElementSibling() != null)
                        value = elem.nextElementSibling().ownText().trim();

                    // jsoup's attr returns an empty string rather than null, so in practice this
                    // check drops checkboxes that have no following element.
                    if (key != null && value != null)
                        entryCategory.add(new KeyValuePair(key, value));
                }
            }

            // Clearing removes any partial cached entries before the fresh lists are put in.
            criteria.clear();

            criteria.put("type", entryType);
            criteria.put("score", entryScore);
            criteria.put("status", entryStatus);
            criteria.put("producer", entryProducer);
            criteria.put("rated", entryRating);
            criteria.put("genre", entryCategory);

            // populateSearchCriteria runs between beginTransaction and setTransactionSuccessful.
            // An exception therefore skips the success mark before endTransaction runs in finally.
            DbManager manager = new DbManager(context);
            try {
                manager.open();
                manager.database.beginTransaction();
                manager.populateSearchCriteria(Constants.Source.MY_ANIME_LIST, type, criteria);
                manager.database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                if (manager.isOpen()) {
                    try {
                        manager.database.endTransaction();
                        manager.close();
                    } catch (Exception ex) {}
                }
            }
        }

        // On a non-200 answer, the partial map read from the database is returned as it was.
        return criteria;
    }


    /**
     * Lists one season's anime. season holds the year and the season name joined by the first '-',
     * and the page path puts the name before the year. Entries from the first seasonal list block
     * become beans with library status and are returned sorted by title.
     */
    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String season) throws IOException {
        int pos = season.indexOf('-');

        // Input with no '-' is rejected with IOException before any request.
        if (pos < 0)
            throw new IOException("Invalid parameter");

        // The split is at the first '-': text before it is the year and everything after it is the
        // name.
        String year = season.substring(0, pos);
        String name = season.substring(pos + 1);

        ArrayList<AnimeBean> beans = null;
        beans = new ArrayList<>(50);

        Connection.Response response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/anime/season/%1$s/%2$s", name, year)),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );

        if (response.statusCode() == 200) {
            Document doc = null;

            doc = response.parse();
            Elements elements = null;

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception ex) {
                ex.getMessage();
                dbManager = null;
            }

            // Only items under js-seasonal-anime-list-key-1 are read. Other list blocks on the
            // page are not.
            elements = doc.select("div.js-seasonal-anime-list-key-1 > div.seasonal-anime");
            for (Element item : elements) {
                AnimeBean bean = null;
                String animeTitle = null;
                String urlPart = null;
                // Every entry from this page gets the category TV.
                String category = "TV";
                String animeUrl = null;
                String imgUrl = null;
                Float rating = null;
                Integer episodes = null;
                ArrayList<String> genres = new ArrayList<>(5);

                Constants.AnimeStatus status = null;
                boolean isInLibrary = false;
                Elements data = null;

                data = item.select("div.title > p.title-text > a");
                if (!data.isEmpty()) {
                    Element aLink = data.first();
                    animeTitle = aLink.ownText().trim();
                    animeUrl = aLink.attr("href");
                    // The id is URL part 3 of the raw title link.
                    urlPart = Utils.getUrlPart(animeUrl, 3);
                }

                data = item.select("div.eps > a > span");
                if (!data.isEmpty()) {
                    String episodeString = data.last().ownText();
                    // Uses the last span's text with eps removed, so 12 eps gives 12. Any other
                    // non-integer text leaves episodes null.
                    episodeString = episodeString.replace("eps", "").trim();
                    try {
                        episodes = Integer.valueOf(episodeString);
                    } catch (Exception ex) {}
                }

                // data-src is tried first, then src. Either value is cleaned of the size segment
                // and query string.
                data = item.select("div.image > a > img[data-src]");
                if (!data.isEmpty()) {
                    imgUrl = data.first().attr("data-src");
                    imgUrl = cleanImageUrl(imgUrl);
                } else {
                    data = item.select("div.image > a > img[src]");
                    if (!data.isEmpty()) {
                        imgUrl = data.first().attr("src");
                        imgUrl = cleanImageUrl(imgUrl);
                    }
                }

                data = item.select("span.score");
                if (!data.isEmpty()) {
                    String ratingString = data.first().ownText();
                    try {
                        // Score text that is not a float leaves rating null.
                        rating = Float.valueOf(ratingString);
                    } catch (Exception ex) {}
                }

                data = item.select("span.genre > a");
                if (!data.isEmpty()) {
                    for (Element genre : data) {
                        genres.add(genre.ownText().trim());
                    }
                }

                // Library status for each entry with an id, when the manager opened.
                if (dbManager != null && urlPart != null) {
                    LibraryAnimeDetailBean bean1 = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                    isInLibrary = (bean1 != null);
                    status = isInLibrary ? bean1.status : null;
                }

                if (urlPart != null) {
                    bean = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart, animeTitle, episodes,
                            animeUrl, imgUrl, rating, category, isInLibrary);

                    bean.status = status;
                    bean.genres = genres;
                    beans.add(bean);
                }
            }

            if (dbManager != null && dbManager.isOpen())
                dbManager.close();
        }

        // Runs even when the page failed, on the empty list. Titles are compared ignoring case,
        // and a null title sorts as an empty string, so it comes first.
        Collections.sort(beans, (AnimeBean t, AnimeBean t1) -> {
            String title = (t.title != null ? t.title : "");
            String otherTitle = (t1.title != null ? t1.title : "");

            return title.compareToIgnoreCase(otherTitle);
        });

        return beans;
    }

    /**
     * Prefixed to the path values of the embedded list JSON to build page URLs.
     */
    private static final String MAL_BASE_URL = "https://myanimelist.net";
    /**
     * Prefixed to the image values of the embedded list JSON.
     */
    private static final String MAL_CDN_IMAGE_BASE_URL = "https://cdn.myanimelist.net";

    private static final String HTML_CLASS_NORMAL_HEADER = "normal_header";

    /**
     * Combined with div.normal_header to find the voice actors header on a character page.
     */
    private static final String HTML_SELECT_CHARACTER_UNIQUE_HEADER = ":containsOwn(Voice Actors)";
    /**
     * Tag name each sibling after that header must have for the voice-actor walk to continue.
     */
    private static final String HTML_SELECT_CHARACTER_UNIQUE_HEADER_FIRST_SIBLING = "table";

    private static final String HTML_SELECT_FRIENDS = "div.friendBlock";
    /**
     * Child combinator applied from each friend block, so only its direct div children are
     * selected.
     */
    private static final String HTML_SELECT_FRIENDS_DOUBLE_CHILDREN = "> div";
    private static final String HTML_SELECT_FRIENDS_ANCHOR = "a";
    private static final String HTML_SELECT_FRIENDS_NAME = "strong";
    /**
     * The list page keeps its entries as JSON in the data-list attribute of this div.
     * getLibraryManga uses the same selector.
     */
    private static final String HTML_SELECT_ANIME_LIST_JSONDATA = "div#app[data-list]";

    /**
     * First image under a link in the content area, taken as the character picture.
     */
    private static final String HTML_SELECT_IMG_CDN = "#content div > a > img";

    /**
     * Returns a character data.
     *
     * @throws IOException If a network error occurs.
     */
    public static AnimeCharacterBean getCharacter(String id) throws IOException {
        AnimeCharacterBean characterBean = null;

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/character/%1$s", id)), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            String name = null;
            String nativeName = null;
            String desc = null;
            String imageUrl = null;

            ArrayList<String> vaJapanese = new ArrayList<>(1);
            ArrayList<String> vaEnglish = new ArrayList<>(1);

            //first parse the name
            Document dom = response.parse();

            // The header inside the cell that holds the navigation menu carries the name, with the
            // native name in a small tag.
            Elements elements = dom.select("td:has(#horiznav_nav) > div.normal_header");
            if (!elements.isEmpty()) {
                name = HttpRequestHelper.getText(elements);

                Elements nativeNameElements = elements.first().select("small");
                if (!nativeNameElements.isEmpty()) {
                    nativeName = HttpRequestHelper.getText(nativeNameElements);
                    // Surrounding parentheses are removed one side at a time, so (X) becomes X.
                    if (nativeName.endsWith(")")) {
                        nativeName = nativeName.substring(0, nativeName.length() - 1);
                    }
                    if (nativeName.startsWith("(")) {
                        nativeName = nativeName.substring(1);
                    }
                }
            }

            //then parse the description text
            Element info = dom.select("td:has(#horiznav_nav)").first();
            //the description is made of the nodes between the first two headers
            if (info != null) {
                Elements nodes = info.children();
                List<Node> allNodes = info.childNodes();
                Elements elementsHeaders = nodes.select("div.normal_header");
                // At least two headers are needed. With fewer, the description stays null.
                if (elementsHeaders.size() >= 2) {
                    int first = allNodes.indexOf(elementsHeaders.get(0));
                    int second = allNodes.indexOf(elementsHeaders.get(1));
                    // indexOf finds the headers among all child nodes, text nodes included, so
                    // subList covers exactly the nodes between them.
                    List<Node> descNodes = allNodes.subList(first + 1, second);
                    StringBuilder sb = new StringBuilder(100);
                    for (Node node : descNodes) {
                        if (node instanceof TextNode) {
                            String text = ((TextNode) node).text();
                            if (text != null && text.trim().length() > 0) {
                                // Trimmed text is appended with no separator between nodes.
                                sb.append(text.trim());
                            }
                        } else if (node instanceof Element) {
                            // Element nodes such as br are rendered by HtmlCompat.fromHtml and
                            // appended through their string form.
                            sb.append(HtmlCompat.fromHtml(node.outerHtml()));
                        }
                    }
                    //remove any \n\n
                    desc = sb.toString();
                    // Repeats until no double newline remains, so a, three newlines, b collapses
                    // to a, one newline, b.
                    while (desc.contains("\n\n")) {
                        desc = desc.replace("\n\n", "\n");
                    }
                }
            }

            Elements photoImageUrls = dom.select(HTML_SELECT_IMG_CDN);
            if (!photoImageUrls.isEmpty()) {
                Element imageElement = photoImageUrls.first();
                // The src passes through cleanImageUrl to drop the size segment and query string.
                imageUrl = cleanImageUrl(imageElement.attr("src"));
            }

            //now parse the voice actors
            Elements staffHeaders = dom.select("div." + HTML_CLASS_NORMAL_HEADER + HTML_SELECT_CHARACTER_UNIQUE_HEADER);
            if (!staffHeaders.isEmpty()) {
                Element firstHeader = staffHeaders.first();
                Element firstHeaderSibling = firstHeader.nextElementSibling();
                // Walks each table that follows the voice actors header. The walk stops at the
                // first sibling with another tag.
                while (firstHeaderSibling != null && HTML_SELECT_CHARACTER_UNIQUE_HEADER_FIRST_SIBLING.equalsIgnoreCase(firstHeaderSibling.tag().getName())) {
                    ArrayList<Element> vaTds = firstHeaderSibling.select("td");
                    // Tables with fewer than two cells are skipped. The second cell holds the
                    // actor link and a small tag with the language.
                    if (vaTds.size() >= 2) {
                        String vaName = null;
                        String vaLangAbb = null;

                        Elements vas = vaTds.get(1).select("a");
                        if (!vas.isEmpty()) {
                            vaName = vas.first().ownText();
                        }

                        Elements vasType = vaTds.get(1).select("small");
                        if (!vasType.isEmpty()) {
                            vaLangAbb = vasType.first().ownText();
                        }

                        if (vaName != null && vaName.trim().length() > 0) {
                            // The language is compared ignoring case. Actors in any other language
                            // are not kept.
                            if ("Japanese".equalsIgnoreCase(vaLangAbb)) {
                                vaJapanese.add(vaName);
                            } else if ("English".equalsIgnoreCase(vaLangAbb)) {
                                vaEnglish.add(vaName);
                            }
                        }
                    }
                    firstHeaderSibling = firstHeaderSibling.nextElementSibling();
                }
            }

            // The role is passed as null, because nothing on this page is read as a role.
            characterBean = new AnimeCharacterBean(Constants.Source.MY_ANIME_LIST, id, name, imageUrl, null, vaJapanese, vaEnglish);
            characterBean.description = desc;
            characterBean.nativeName = nativeName;
        }

        return characterBean;
    }

    /**
     * Returns a list of MAL friends for a user.
     *
     * @throws IOException If a network error occurs.
     */
    @Deprecated
    public static ArrayList<FriendBean> getFriends(String targetUser) throws IOException {
        // Each friend block with at least four direct child divs gives a username from the link in
        // the second div and a display name from its strong tag. The own text of the third and
        // fourth divs fills the remaining two fields.
        ArrayList<FriendBean> all = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/profile/%1$s/friends", targetUser)), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements elements = dom.select(HTML_SELECT_FRIENDS);
            ArrayList<Element> list = elements;
            for (Element element : list) {
                //first round
                String malUsername = null;

                String friendName = null;
                String friendClubs = null;
                String friendFavorites = null;

                Elements firstRoundElements = element.select(HTML_SELECT_FRIENDS_DOUBLE_CHILDREN);
                if (!firstRoundElements.isEmpty() && firstRoundElements.size() >= 4) {
                    Element secondElement = firstRoundElements.get(1);
                    Elements anchors = secondElement.select(HTML_SELECT_FRIENDS_ANCHOR);
                    if (!anchors.isEmpty()) {
                        // The username is URL part 3 of the profile link.
                        malUsername = Utils.getUrlPart(anchors.first().attr("href"), 3);
                    }
                    Elements friendNames = secondElement.select(HTML_SELECT_FRIENDS_NAME);
                    if (!friendNames.isEmpty()) {
                        friendName = friendNames.first().ownText();
                    }

                    friendClubs = firstRoundElements.get(2).ownText();
                    friendFavorites = firstRoundElements.get(3).ownText();
                }

                // Blocks without a link are dropped.
                if (malUsername != null) {
                    all.add(new FriendBean(malUsername, friendName, friendClubs, friendFavorites));
                }
            }
        }

        return all;
    }

    /**
     * Returns an anime list
     *
     * @throws IOException If a network error occurs or the server returns an error response.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String userName) throws IOException {
        LibraryAnimeBean animeLibrary = null;

        HttpConnection connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/animelist/%1$s", userName));
        connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        // A direct execute() throws HttpStatusException for non-2xx answers by default.
        Connection.Response response = connection.timeout(60000)
                .maxBodySize(Integer.MAX_VALUE)
                .execute();
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements animeListElements = dom.select(HTML_SELECT_ANIME_LIST_JSONDATA);
            if (!animeListElements.isEmpty()) {
                ArrayList<LibraryAnimeDetailBean> animes = new ArrayList<>(10);
                final String dataList = animeListElements.first().attr("data-list");
                JsonReader listReader = new JsonReader(new StringReader(dataList));
                // The root must be a JSON object. Otherwise no entry is read, but an empty library
                // is still built and stored below.
                if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                    listReader.beginObject();
                    while (listReader.hasNext()) {
                        final String rootName = listReader.nextName();
                        // Only the items member is parsed, and every other root member is skipped
                        // whole.
                        if ("items".equals(rootName)) {
                            if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                listReader.beginObject();
                                while (listReader.hasNext()) {
                                    // the entry key is not used
                                    listReader.nextName();
                                    // Entries that are not objects are skipped. The reader stays
                                    // in step because each skipValue consumes one complete value.
                                    if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                        listReader.beginObject();
                                        String animeId = null;
                                        String imageUrl = null;
                                        String animeName = null;
                                        Constants.AnimeStatus userConvertedStatus = null;
                                        String userStatus = null;
                                        String pageUrl = null;
                                        Integer userSeenEpisodes = null;
                                        Integer animeEpisodes = null;
                                        Integer distributorScore = null;

                                        while (listReader.hasNext()) {
                                            final String name = listReader.nextName();
                                            switch (name) {
                                                case "score":
                                                    // nextInt throws on null or non-numeric values, and
                                                    // that exception is not caught in this method.
                                                    distributorScore = listReader.nextInt();
                                                    break;

                                                case "totalEpisodes":
                                                    animeEpisodes = listReader.nextInt();
                                                    // A total of 0 is stored as null.
                                                    if (animeEpisodes != null && animeEpisodes.equals(0)) {
                                                        animeEpisodes = null;
                                                    }
                                                    break;

                                                case "watchedEpisodes":
                                                    userSeenEpisodes = listReader.nextInt();
                                                    // Zero watched episodes is stored as null too.
                                                    if (userSeenEpisodes != null && userSeenEpisodes.equals(0)) {
                                                        userSeenEpisodes = null;
                                                    }
                                                    break;

                                                case "title":
                                                    animeName = listReader.nextString();
                                                    break;

                                                case "path":
                                                    // The relative path is appended to the site base
                                                    // URL.
                                                    pageUrl = HttpRequestHelper.newBuilder(MAL_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                case "statusId": {
                                                    // Codes 1, 2 and 3 map to fixed English texts. Any
                                                    // other code leaves userStatus null.
                                                    switch (listReader.nextInt()) {
                                                        case 1:
                                                            userStatus = "Currently Airing";
                                                            break;
                                                        case 2:
                                                            userStatus = "Finished";
                                                            break;
                                                        case 3:
                                                            userStatus = "Not yet aired";
                                                            break;
                                                    }
                                                    break;
                                                }

                                                case "id":
                                                    // nextString also accepts a numeric token and
                                                    // returns its text, so numeric ids are read as
                                                    // strings.
                                                    animeId = listReader.nextString();
                                                    break;

                                                case "userStatusId": {
                                                    //special rule - if the id is present then status is generated from the id
                                                    String userStatusCode = listReader.nextString();
                                                    // An empty code leaves the converted status null.
                                                    if (userStatusCode != null && !userStatusCode.isEmpty()) {
                                                        userConvertedStatus = Constants.AnimeStatus.getStatusFromCode(Constants.Source.MY_ANIME_LIST, userStatusCode);
                                                    }
                                                    break;
                                                }

                                                case "image":
                                                    // The image path is appended to the CDN base URL.
                                                    imageUrl = HttpRequestHelper.newBuilder(MAL_CDN_IMAGE_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                default:
                                                    // Unknown keys are skipped, so extra members in the
                                                    // JSON do not break parsing.
                                                    listReader.skipValue();
                                            }
                                        }
                                        // Each endObject must match a beginObject, otherwise the
                                        // reader throws.
                                        listReader.endObject();
                                        LibraryAnimeDetailBean animeLibraryItem = new LibraryAnimeDetailBean(Constants.Source.MY_ANIME_LIST, animeId, animeName, userSeenEpisodes, animeEpisodes,
                                                userConvertedStatus, pageUrl, imageUrl, distributorScore, userStatus, null, null);
                                        // These fields are not read from the JSON and are set to
                                        // null.
                                        animeLibraryItem.startDate = null;
                                        animeLibraryItem.finishDate = null;
                                        animeLibraryItem.note = null;
                                        animes.add(animeLibraryItem);
                                    } else {
                                        listReader.skipValue();
                                    }
                                }
                                listReader.endObject();
                            } else {
                                listReader.skipValue();
                            }
                        } else {
                            listReader.skipValue();
                        }
                    }
                    listReader.endObject();
                }
                listReader.close();

                //now order the data
                Collections.sort(animes, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));

                // new Date() stamps the library with the time it was fetched.
                animeLibrary = new LibraryAnimeBean(Constants.Source.MY_ANIME_LIST, new Date(), animes);

                if (context != null) {
                    //populate the internal db
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();

                        dbManager.database.beginTransaction(); // manually start it

                        // The stored list is cleared and refilled in one transaction. If
                        // populating fails, the transaction is not marked successful before
                        // endTransaction runs.
                        dbManager.clearLibraryAnime(Constants.Source.MY_ANIME_LIST);

                        dbManager.populateLibraryAnime(animeLibrary);

                        dbManager.database.setTransactionSuccessful(); // commit your changes

                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close(); // Closing database connection
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }

        return animeLibrary;
    }

    /**
     * Returns a manga list
     *
     * @throws IOException If a network error occurs or the server returns an error response.
     */
    public static LibraryMangaBean getLibraryManga(final Context context, String userName) throws IOException {
        LibraryMangaBean mangaLibrary = null;

        HttpConnection connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/mangalist/%1$s", userName));
        connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        Connection.Response response = connection.timeout(60000)
                .maxBodySize(Integer.MAX_VALUE)
                .execute();
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements mangaListElements = dom.select(HTML_SELECT_ANIME_LIST_JSONDATA);
            if (!mangaListElements.isEmpty()) {
                ArrayList<LibraryMangaDetailBean> mangas = new ArrayList<>(10);
                final String dataList = mangaListElements.first().attr("data-list");
                JsonReader listReader = new JsonReader(new StringReader(dataList));
                // A non-object root still produces an empty list, which is stored.
                if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                    listReader.beginObject();
                    while (listReader.hasNext()) {
                        final String rootName = listReader.nextName();
                        if ("items".equals(rootName)) {
                            if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                listReader.beginObject();
                                while (listReader.hasNext()) {
                                    // the entry key is not used
                                    listReader.nextName();
                                    if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                        listReader.beginObject();
                                        String mangaId = null;
                                        String imageUrl = null;
                                        String animeName = null;
                                        Constants.MangaStatus userConvertedStatus = null;
                                        String userStatus = null;
                                        String pageUrl = null;
                                        Integer userReadChapters = null;
                                        Integer mangaChapters = null;
                                        Integer userReadVolumes = null;
                                        Integer mangaVolumes = null;
                                        Integer distributorScore = null;

                                        while (listReader.hasNext()) {
                                            final String name = listReader.nextName();
                                            switch (name) {
                                                case "score":
                                                    distributorScore = listReader.nextInt();
                                                    break;

                                                case "readChapters":
                                                    userReadChapters = listReader.nextInt();
                                                    // Zero counts for read chapters, total chapters,
                                                    // read volumes and total volumes all become null.
                                                    if (userReadChapters != null && userReadChapters.equals(0)) {
                                                        userReadChapters = null;
                                                    }
                                                    break;

                                                case "totalChapters":
                                                    mangaChapters = listReader.nextInt();
                                                    if (mangaChapters != null && mangaChapters.equals(0)) {
                                                        mangaChapters = null;
                                                    }
                                                    break;

                                                case "readVolumes":
                                                    userReadVolumes = listReader.nextInt();
                                                    if (userReadVolumes != null && userReadVolumes.equals(0)) {
                                                        userReadVolumes = null;
                                                    }
                                                    break;

                                                case "totalVolumes":
                                                    mangaVolumes = listReader.nextInt();
                                                    if (mangaVolumes != null && mangaVolumes.equals(0)) {
                                                        mangaVolumes = null;
                                                    }
                                                    break;


                                                case "title":
                                                    animeName = listReader.nextString();
                                                    break;

                                                case "path":
                                                    pageUrl = HttpRequestHelper.newBuilder(MAL_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                case "statusId": {
                                                    // Status texts come from string resources, so a null
                                                    // context leaves userStatus null. Codes other than 1
                                                    // to 3 leave it null as well.
                                                    switch (listReader.nextInt()) {
                                                        case 1:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_currently_airing) : null;
                                                            break;
                                                        case 2:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_finished) : null;
                                                            break;
                                                        case 3:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_to_be_aired) : null;
                                                            break;
                                                    }
                                                    break;
                                                }

                                                case "id":
                                                    mangaId = listReader.nextString();
                                                    break;

                                                case "userStatusId": {
                                                    //special rule - if the id is present then status is generated from the id
                                                    String userStatusCode = listReader.nextString();
                                                    if (userStatusCode != null && !userStatusCode.isEmpty()) {
                                                        userConvertedStatus = Constants.MangaStatus.getStatusFromCode(Constants.Source.MY_ANIME_LIST, userStatusCode);
                                                    }
                                                    break;
                                                }

                                                case "image":
                                                    imageUrl = HttpRequestHelper.newBuilder(MAL_CDN_IMAGE_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                default:
                                                    // Unknown members are skipped.
                                                    listReader.skipValue();
                                            }
                                        }
                                        listReader.endObject();
                                        LibraryMangaDetailBean mangaLibraryItem = new LibraryMangaDetailBean(Constants.Source.MY_ANIME_LIST, mangaId, animeName, userReadChapters, mangaChapters,
                                                userReadVolumes, mangaVolumes, userConvertedStatus, pageUrl, imageUrl, distributorScore, userStatus, null, null);
                                        mangaLibraryItem.startDate = null;
                                        mangaLibraryItem.finishDate = null;
                                        mangaLibraryItem.note = null;
                                        mangas.add(mangaLibraryItem);
                                    } else {
                                        listReader.skipValue();
                                    }
                                }
                                listReader.endObject();
                            } else {
                                listReader.skipValue();
                            }
                        } else {
                            listReader.skipValue();
                        }
                    }
                    listReader.endObject();
                }
                listReader.close();

                //now order the data
                Collections.sort(mangas, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));

                // Stamps the library with the fetch time.
                mangaLibrary = new LibraryMangaBean(Constants.Source.MY_ANIME_LIST, new Date(), mangas);

                if (context != null) {
                    //populate the internal db
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();

                        dbManager.database.beginTransaction(); // manually start it

                        // Clearing and refilling share one transaction.
                        dbManager.clearLibraryManga(Constants.Source.MY_ANIME_LIST);

                        dbManager.populateLibraryManga(mangaLibrary);

                        dbManager.database.setTransactionSuccessful(); // commit your changes

                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close(); // Closing database connection
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }

        return mangaLibrary;
    }

    /**
     * Lists a manga's characters. The manga page's first /characters link is resolved against
     * mangaUrl and fetched, and each character table yields picture, id, name and role. A non-200
     * answer on either page gives an empty list.
     */
    public static ArrayList<MangaCharacterBean> getMangaCharacters(String mangaUrl) throws IOException {
        ArrayList<MangaCharacterBean> mangaCharacters = new ArrayList<>(50);

        URL url;
        try {
            // A malformed mangaUrl leaves url null. new URL with a null base then works only when
            // the href is absolute.
            url = new URL(mangaUrl);
        } catch (Exception e) {
            e.getMessage();
            url = null;
        }

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(mangaUrl),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        Elements anchors;
        Element anchor;
        String charactersUrl = null;
        if (response.statusCode() == 200) {
            final Document document = response.parse();
            anchors = document.select("a[href*=/characters]");
            if (!anchors.isEmpty()) {
                // Resolving against the given URL lets relative hrefs work.
                charactersUrl = new URL(url, anchors.first().attr("href")).toExternalForm();
            }
        }

        response = null;
        if (charactersUrl != null) {
            response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(charactersUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        }

        if (response != null && response.statusCode() == 200) {
            final Document document = response.parse();
            final Elements elements = document.select(
                    "div#content > table td > div > table");

            String characterUrlId, characterName, characterImageUrl, characterRole;
            for (final Element element : elements) {
                characterUrlId = null;
                characterName = null;
                characterImageUrl = null;
                characterRole = null;

                final Elements cells = element.select("td.borderClass");
                // At least two border cells are needed, where the anime reader wants exactly
                // three. Voice actors are not read here.
                if (!cells.isEmpty() && cells.size() >= 2) {
                    Elements images = cells.get(0).select("img");
                    if (!images.isEmpty()) {
                        final Element image = images.first();
                        // data-src is preferred over src, and the result is converted by toJpgUrl.
                        if (image.hasAttr("data-src"))
                            characterImageUrl = image.attr("data-src");
                        else if (image.hasAttr("src"))
                            characterImageUrl = image.attr("src");
                        characterImageUrl = toJpgUrl(characterImageUrl);
                    }

                    anchors = cells.get(1).select("a");
                    if (!anchors.isEmpty()) {
                        anchor = anchors.first();
                        // The id is URL part 3 of the link.
                        characterUrlId = Utils.getUrlPart(anchor.attr("href"), 3);
                        characterName = anchor.ownText().trim();
                    }

                    anchors = cells.get(1).select("small");
                    if (!anchors.isEmpty()) {
                        // The role text is taken from the small tags by HttpRequestHelper.textOf.
                        characterRole = HttpRequestHelper.textOf(anchors);
                    }
                }

                if (characterUrlId != null) {
                    mangaCharacters.add(new MangaCharacterBean(Constants.Source.MY_ANIME_LIST, characterUrlId,
                            characterName, characterImageUrl, characterRole));
                }
            }
        }

        return mangaCharacters;
    }

    /**
     * Fetches a manga page and fills a MangaDetailBean from the Alternative Titles, Information
     * and Statistics sections, the description and the cover. It merges library data and, for
     * library entries, reads dates, reread count and tags from the list edit page. Returns null
     * for a non-200 answer.
     */
    public static MangaDetailBean getMangaDetail(final Context context, String mangaId,
                                                 String mangaUrl) throws IOException {
        MangaDetailBean mangaDetail = null;

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(mangaUrl),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        if (response.statusCode() == 200) {
            Elements elements;

            final Document document = response.parse();

            String name = null;
            elements = document.select("h1 > span[itemprop=name]");
            if (!elements.isEmpty()) {
                name = elements.first().ownText();
            }

            String alternativeTitles = null;
            elements = document.select("h2:containsOwn(Alternative Titles)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                // Same div-sibling walk as getAnimeDetail, joining titles through
                // HttpRequestHelper.startJoin.
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    if (alternativeTitles == null) {
                        alternativeTitles = element.ownText();
                    } else {
                        alternativeTitles = HttpRequestHelper.startJoin(alternativeTitles, ", ")
                                .append(element.ownText())
                                .toString();
                    }

                    element = element.nextElementSibling();
                }
            }

            ArrayList<String> genres = null;
            String type = null, authors = null, serialization = null;
            Integer volumes = null, chapters = null;
            String status = null, published = null;
            elements = document.select("h2:containsOwn(Information)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    elements = element.select("span");
                    if (!elements.isEmpty()) {
                        // The label is the own text of the first span, and branches match it with
                        // startsWith.
                        final String span_ownText = elements.first().ownText();
                        if (span_ownText != null) {
                            if (span_ownText.startsWith("Type")) {
                                elements = element.select("a");
                                if (!elements.isEmpty()) {
                                    type = HttpRequestHelper.textOf(elements);
                                }
                            } else if (span_ownText.startsWith("Volumes")) {
                                try {
                                    // Counts that are not integers leave the value null.
                                    volumes = Integer.valueOf(element.ownText().trim());
                                } catch (Exception e) {
                                }
                            } else if (span_ownText.startsWith("Chapters")) {
                                try {
                                    chapters = Integer.valueOf(element.ownText().trim());
                                } catch (Exception e) {
                                }
                            } else if (span_ownText.startsWith("Status")) {
                                status = element.ownText().trim();
                            } else if (span_ownText.startsWith("Published")) {
                                published = element.ownText().trim();
                            } else if (span_ownText.startsWith("Genres")) {
                                final ArrayList<Element> elementsArray = element.select("a");
                                genres = new ArrayList<>(elementsArray.size());
                                for (final Element entry : elementsArray) {
                                    genres.add(entry.ownText().trim());
                                }
                                // A single genre equal to add some means no genres.
                                if (genres.size() == 1 && "add some".equalsIgnoreCase(genres.get(0))) {
                                    genres = null;
                                }
                            } else if (span_ownText.startsWith("Authors")) {
                                elements = element.select("a");
                                for (final Element entry : elements) {
                                    if (authors == null) {
                                        authors = entry.ownText().trim();
                                    } else {
                                        authors = HttpRequestHelper.startJoin(authors, ", ")
                                                .append(entry.ownText().trim())
                                                .toString();
                                    }
                                }
                                // Compared on the whole joined text, so only a lone placeholder
                                // link is cleared.
                                if ("add some".equalsIgnoreCase(authors)) {
                                    authors = null;
                                }
                            } else if (span_ownText.startsWith("Serialization")) {
                                elements = element.select("a");
                                if (!elements.isEmpty()) {
                                    serialization = HttpRequestHelper.textOf(elements);
                                }
                            }
                        }
                    }

                    element = element.nextElementSibling();
                }
            }

            Float scoreOutOf10 = null;
            String ranked = null, popularity = null, members = null, favorites = null;
            elements = document.select("h2:containsOwn(Statistics)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    // Statistics labels come from span.dark_text only.
                    elements = element.select("span.dark_text");
                    if (!elements.isEmpty()) {
                        final String span_ownText = HttpRequestHelper.textOf(elements);
                        if (span_ownText != null) {
                            if (span_ownText.startsWith("Score")) {
                                elements = element.select("span[itemprop=ratingValue]");
                                if (!elements.isEmpty()) {
                                    try {
                                        scoreOutOf10 = Float.valueOf(elements.first().ownText().trim());
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else if (span_ownText.startsWith("Ranked")) {
                                // The # sign is stripped from rank and popularity, and commas from
                                // members and favorites.
                                ranked = element.ownText().trim().replaceAll("#", "");
                            } else if (span_ownText.startsWith("Popularity")) {
                                popularity = element.ownText().trim().replaceAll("#", "");
                            } else if (span_ownText.startsWith("Members")) {
                                members = element.ownText().trim().replaceAll(",", "");
                            } else if (span_ownText.startsWith("Favorites")) {
                                favorites = element.ownText().trim().replaceAll(",", "");
                            }
                        }
                    }

                    element = element.nextElementSibling();
                }
            }

            String description = null;
            elements = document.select("span[itemprop=description]");
            if (!elements.isEmpty()) {
                description = elements.first().ownText().trim().replaceAll("<br>", "\n");
            }

            String imageUrl = null;
            elements = document.select("img.ac");
            if (!elements.isEmpty()) {
                final Element element = elements.first();
                // data-src is kept as written, while src is made absolute with absUrl.
                if (element.hasAttr("data-src")) {
                    imageUrl = element.attr("data-src");
                } else {
                    imageUrl = element.absUrl("src");
                }
                imageUrl = imageUrl.trim();
            }

            mangaDetail = new MangaDetailBean(Constants.Source.MY_ANIME_LIST, mangaId, name, volumes,
                    mangaUrl, imageUrl, scoreOutOf10, type, false);

            mangaDetail.notes = alternativeTitles;
            mangaDetail.repeatCount = chapters;
            mangaDetail.publishingStatus = status;
            mangaDetail.startedText = published;
            mangaDetail.genres = genres;
            mangaDetail.author = authors;
            mangaDetail.publisher = serialization;
            mangaDetail.ranking = ranked;
            mangaDetail.popularity = popularity;
            mangaDetail.members = members;
            mangaDetail.favorites = favorites;
            mangaDetail.summary = description;

            // A null context skips the library merge. status then stays null and no edit page is
            // fetched.
            if (context != null) {
                DbManager dbManager = new DbManager(context);
                try {
                    dbManager.open();
                    LibraryMangaDetailBean libraryMangaDetail = dbManager.getLibraryMangaDetail(
                            Constants.Source.MY_ANIME_LIST, mangaId);
                    if (libraryMangaDetail != null) {
                        mangaDetail.status = libraryMangaDetail.status;
                        mangaDetail.userScore = libraryMangaDetail.rating;
                        mangaDetail.chaptersRead = libraryMangaDetail.chaptersRead;
                        mangaDetail.volumesRead = libraryMangaDetail.volumesRead;
                        mangaDetail.personalTag = libraryMangaDetail.tags;

                        mangaDetail.isInLibrary = true;
                        mangaDetail.startDate = libraryMangaDetail.startDate;
                        mangaDetail.finishDate = libraryMangaDetail.finishDate;
                    }

                    // The sync link is looked up even when the title is not in the library.
                    mangaDetail.syncBean = dbManager.findSync(Constants.Source.MY_ANIME_LIST,
                            Constants.Type.MANGA, mangaId);
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    if (dbManager.isOpen()) {
                        try {
                            dbManager.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // Entries in the library also carry the user's list data from the edit page
            if (mangaDetail.status != null) {
                // Searched on the manga page itself. The first own-list link is followed.
                elements = document.select("a[href*=/ownlist/manga]");
                if (!elements.isEmpty()) {
                    HttpConnection connection = (HttpConnection) Jsoup.connect(elements.first()
                            .absUrl("href"));
                    connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

                    // Not inside a try block, so failures here are thrown to the caller.
                    final Document myAnimeListEditPageDocument = connection
                            .timeout(20000)
                            .maxBodySize(Integer.MAX_VALUE)
                            .get();

                    String startDateDayOfMonth = null, startDateMonth = null, startDateYear = null;
                    String finishDateDayOfMonth = null, finishDateMonth = null,
                            finishDateYear = null;
                    String reread = null;
                    String tags = null;
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][day]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateDayOfMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][month]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][year]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateYear = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][day]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateDayOfMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][month]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][year]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateYear = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "input[name=add_manga[num_read_times]]");
                    if (!elements.isEmpty()) {
                        reread = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select("textarea[name=add_manga[tags]]");
                    if (!elements.isEmpty()) {
                        tags = elements.first().val();
                    }

                    // The do-while(false) lets break skip the conversion when any date part is
                    // missing.
                    do {
                        if (startDateDayOfMonth == null || startDateMonth == null
                                || startDateYear == null) {
                            break;
                        }

                        final Calendar calendar = Calendar.getInstance();
                        // Epoch start and lenient mode work as in getAnimeDetail, so an
                        // overflowing part rolls into the next unit.
                        calendar.setTimeInMillis(0L);
                        calendar.setLenient(true);
                        try {
                            calendar.set(Calendar.YEAR, Integer.parseInt(startDateYear));
                            calendar.set(Calendar.MONTH, Integer.parseInt(startDateMonth) - 1);
                            calendar.set(Calendar.DAY_OF_MONTH,
                                    Integer.parseInt(startDateDayOfMonth));

                            // A non-integer part throws before this line, so the date from the
                            // library is kept.
                            mangaDetail.startDate = calendar.getTime();
                        } catch (Exception ignored) {
                        }
                    } while (false);

                    do {
                        if (finishDateDayOfMonth == null || finishDateMonth == null
                                || finishDateYear == null) {
                            break;
                        }

                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(0L);
                        calendar.setLenient(true);
                        try {
                            calendar.set(Calendar.YEAR, Integer.parseInt(finishDateYear));
                            calendar.set(Calendar.MONTH, Integer.parseInt(finishDateMonth) - 1);
                            calendar.set(Calendar.DAY_OF_MONTH,
                                    Integer.parseInt(finishDateDayOfMonth));

                            mangaDetail.finishDate = calendar.getTime();
                        } catch (Exception ignored) {
                        }
                    } while (false);

                    if (reread != null) {
                        try {
                            // Text that is not an integer leaves rereadCount unchanged.
                            mangaDetail.rereadCount = Integer.parseInt(reread);
                        } catch (Exception ignored) {
                        }
                    }

                    // Tags from the edit page replace the library ones, even when the edit-page
                    // value is null.
                    mangaDetail.personalTag = tags;
                }
            }
        }

        return mangaDetail;
    }

    /**
     * Manga version of getAnimeHistory. Rows with exactly two cells give the chapter from the
     * strong tag and the id after the last '=' in the resolved link.
     */
    public static ArrayList<MangaHistoryBean> getMangaHistory(String userName) throws IOException {
        ArrayList<MangaHistoryBean> mangaHistoryArray = new ArrayList<>(50);

        String pathGetMangaHistory = "https://myanimelist.net/history/%1$s/manga";
        pathGetMangaHistory = String.format(pathGetMangaHistory, userName);

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(pathGetMangaHistory),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        if (response.statusCode() == 200) {
            Document document = response.parse();

            URL url;
            try {
                // Uses baseUri. If parsing fails, no row gets an id.
                url = new URL(document.baseUri());
            } catch (Exception e) {
                e.getMessage();
                url = null;
            }

            Elements elements = document.select("div#content table tr:has(td.borderClass)");
            for (final Element element : elements) {
                String mangaId = null;
                String mangaUrl = null;
                String name = null;
                Integer chapter = null;
                String dateUpdated = null;

                Elements columns = element.select("td");
                if (!columns.isEmpty() && columns.size() == 2) {
                    Element column = columns.first();

                    final Elements elementAs = column.select("a");
                    if (!elementAs.isEmpty()) {
                        final Element elementA = elementAs.first();
                        if (url != null) {
                            // A malformed href throws MalformedURLException to the caller.
                            mangaUrl = new URL(url, elementA.attr("href")).toExternalForm();
                            int index = mangaUrl.lastIndexOf('=');
                            // The text after the last '=' is the id, so ?id=42 gives 42. index > 0
                            // skips URLs with no '='.
                            if (index > 0) {
                                mangaId = mangaUrl.substring(index + 1);
                            }
                        }
                        name = elementA.ownText();
                    }

                    final Elements strongs = column.select("strong");
                    if (!strongs.isEmpty()) {
                        try {
                            // Text that is not an integer leaves chapter null.
                            chapter = Integer.valueOf(strongs.first().ownText());
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }

                    column = columns.get(1);
                    dateUpdated = column.ownText();
                }

                if (mangaId != null) {
                    mangaHistoryArray.add(new MangaHistoryBean(Constants.Source.MY_ANIME_LIST, mangaId, name,
                            chapter, mangaUrl, dateUpdated));
                }
            }
        }

        return mangaHistoryArray;
    }

    /**
     * Manga version of getAnimeJustAdded, run on the manga listing page. A non-200 answer returns
     * the empty list at once.
     */
    public static ArrayList<MangaBean> getMangaJustAdded(Context context) throws IOException {
        ArrayList<MangaBean> mangaJustAdded = new ArrayList<>(50);

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup
                        .connect("https://myanimelist.net/manga.php?o=9&c[0]=a&c[1]=b&c[2]=c&cv=2"),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE);

        if (response.statusCode() != 200) {
            return mangaJustAdded;
        }

        Document document = response.parse();

        DbManager dbManager = new DbManager(context);
        try {
            dbManager.open();
        } catch (Exception e) {
            dbManager = null;
            e.getMessage();
        }

        // Skips the first row of every table under div#content.
        Elements elements = document.select("div#content table tr:gt(0)");
        for (Element element : elements) {
            String mangaId = null;
            String name = null;
            String chapterNumbers = null, chapterNumber = null;
            Integer chapter = null;
            String mangaUrl = null;
            String mangaImageUrl = null;
            Float scoreOutOf10 = null;
            Elements columns = element.select("td");

            // Rows with fewer than five cells leave the id null and are dropped.
            if (!columns.isEmpty() && columns.size() >= 5) {
                Element column = columns.first();
                final Elements elementA = column.select("a.hoverinfo_trigger");
                if (!elementA.isEmpty()) {
                    mangaUrl = elementA.first().attr("href");
                    mangaId = Utils.getUrlPart(mangaUrl, 3);

                    final Elements img = elementA.first().select("img");
                    if (!img.isEmpty()) {
                        final Element image = img.first();
                        mangaImageUrl = cleanImageUrl(image.attr("data-src"));
                    }
                }

                column = columns.get(1);
                final Elements elementStrong = column
                        .select("a.hoverinfo_trigger > strong");
                if (!elementStrong.isEmpty()) {
                    name = elementStrong.first().ownText();
                }

                column = columns.get(2);
                chapterNumbers = column.ownText();
                // A dash in the third cell means no value.
                if ("-".equals(chapterNumbers)) {
                    chapterNumbers = null;
                }

                column = columns.get(3);
                chapterNumber = column.ownText();
                // The fourth cell is parsed as an integer unless it is a dash.
                if (!"-".equals(chapterNumber)) {
                    try {
                        chapter = Integer.valueOf(chapterNumber);
                    } catch (Exception e) {
                    }
                }

                column = columns.get(4);
                String scoreOutOf10String = column.ownText();
                try {
                    scoreOutOf10 = Float.valueOf(scoreOutOf10String);
                } catch (Exception e) {
                }
            }

            Constants.MangaStatus status = null;
            boolean inLibrary = false;
            // Library status for each row, when the manager opened.
            if (dbManager != null && mangaId != null) {
                LibraryMangaDetailBean libraryDetail = dbManager.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, mangaId);
                inLibrary = libraryDetail != null;
                status = inLibrary ? libraryDetail.status : null;
            }
            if (mangaId != null) {
                MangaBean myAnimeListManga = new MangaBean(Constants.Source.MY_ANIME_LIST, mangaId,
                        name, chapter, mangaUrl, mangaImageUrl, scoreOutOf10, chapterNumbers, inLibrary);
                myAnimeListManga.status = status;
                mangaJustAdded.add(myAnimeListManga);
            }
        }

        if (dbManager != null && dbManager.isOpen()) {
            dbManager.close();
        }

        return mangaJustAdded;
    }

	/**
	 * Manga recommendations. The details page's first /userrecs link is resolved against
	 * detailsPageUrl and fetched, and each recommendation table yields a MangaBean whose
	 * volumeCount holds the recommender count. Non-200 answers give an empty list.
	 */
	public static ArrayList<MangaBean> getMangaRecommendations(Context context, String detailsPageUrl) throws IOException {
		ArrayList<MangaBean> recommendations = new ArrayList<>(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			String recommendationsPageUrl = null;
			Elements recommendationsPageLink = response.parse().select("a[href*=/userrecs]");
			if (!recommendationsPageLink.isEmpty()) {
				URL baseUrl = null;
				try {
					baseUrl = new URL(detailsPageUrl);
				} catch (Exception e) {
					e.getMessage();
				}
				// With a malformed detailsPageUrl the base is null, and only an absolute href then
				// resolves.
				recommendationsPageUrl = new URL(baseUrl, recommendationsPageLink.first().attr("href")).toExternalForm();
			}
			if (recommendationsPageUrl != null) {
				response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(recommendationsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			}
			// The link check is needed because, without a link, response still holds the details
			// page.
			if (recommendationsPageUrl != null && response.statusCode() == 200) {
				Document recommendationsPage = response.parse();
				URL baseUrl = null;
				try {
					baseUrl = new URL(recommendationsPage.baseUri());
				} catch (Exception e) {
					e.getMessage();
				}
				DbManager dbManager = new DbManager(context);
				try {
					dbManager.open();
				} catch (Exception e) {
					e.getMessage();
					dbManager = null;
				}
				Elements recommendationNodes = recommendationsPage.select("div#content div.borderClass > table");
				for (Element recommendationNode : recommendationNodes) {
					String seriesCoverUrl = null;
					Elements seriesCoverUrlNode = recommendationNode.select("div.picSurround > a > img");
					if (!seriesCoverUrlNode.isEmpty()) {
						seriesCoverUrl = cleanImageUrl(seriesCoverUrlNode.first().attr("data-src"));
					}
					String seriesUrl = null;
					String seriesTitle = null;
					String seriesId = null;
					Elements seriesUrlNode = recommendationNode.select("a:has(strong)");
					if (!seriesUrlNode.isEmpty()) {
						seriesUrl = seriesUrlNode.first().attr("href");
						seriesTitle = seriesUrlNode.first().text().trim();
						if (baseUrl != null) {
							seriesUrl = new URL(baseUrl, seriesUrl).toExternalForm();
							seriesId = Utils.getUrlPart(seriesUrl, 3);
						}
					}
					int seriesRecommended = 1;
					Elements seriesRecommendedNode = recommendationNode.select("a.js-similar-recommendations-button > strong");
					if (!seriesRecommendedNode.isEmpty()) {
						try {
							// The count is the button number plus one, so 5 gives 6. Text that
							// cannot be parsed keeps 1.
							seriesRecommended = Integer.parseInt(seriesRecommendedNode.first().ownText()) + 1;
						} catch (Exception e) {
							e.getMessage();
						}
					}
					boolean inUserCollection = false;
					MangaStatus userCollectionStatus = null;
					if (dbManager != null && seriesId != null) {
						LibraryMangaDetailBean libraryMangaDetails = dbManager.getLibraryMangaDetail(Source.MY_ANIME_LIST, seriesId);
						inUserCollection = (libraryMangaDetails != null ? true : false);
						userCollectionStatus = (inUserCollection ? libraryMangaDetails.status : null);
					}
					if (seriesId != null) {
						MangaBean recommendation = new MangaBean(Source.MY_ANIME_LIST, seriesId, seriesTitle, null, seriesUrl, seriesCoverUrl, null, null, inUserCollection);
						recommendation.status = userCollectionStatus;
						// volumeCount carries the recommendation count here.
						recommendation.volumeCount = seriesRecommended;
						recommendations.add(recommendation);
					}
				}
				if (dbManager != null && dbManager.isOpen()) {
					dbManager.close();
				}
			}
		}
		return recommendations;
	}
	
	@SuppressWarnings("rawtypes")
	public static ArrayList getMangaRelated(Context context, String detailsPageUrl) throws IOException {
		ArrayList related = new ArrayList(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			Document detailsPage = response.parse();
			URL baseUrl = null;
			try {
				baseUrl = new URL(detailsPage.baseUri());
			} catch (Exception e) {
				e.getMessage();
			}
			DbManager dbManager = new DbManager(context);
			try {
				dbManager.open();
			} catch (Exception e) {
				e.getMessage();
				dbManager = null;
			}
			Elements relatedNodes = detailsPage.select(".anime_detail_related_anime a[href]");
			for (Element relatedNode : relatedNodes) {
				String seriesUrl = relatedNode.attr("href");
				String seriesTitle = relatedNode.ownText().trim();
				try {
					if (baseUrl != null) {
						seriesUrl = new URL(baseUrl, seriesUrl).toExternalForm();
						// Links whose URL part 2 is not manga, compared ignoring case, are
						// skipped.
						if ("manga".equalsIgnoreCase(Utils.getUrlPart(seriesUrl, 2))) {
							String seriesId = Utils.getUrlPart(seriesUrl, 3);
							boolean inUserCollection = false;
							MangaStatus userCollectionStatus = null;
							MangaBean seriesDetails = null;
							if (seriesId != null) {
								// One full detail fetch runs per related manga, and it may also
								// open the database and fetch the edit page.
								seriesDetails = getMangaDetail(context, seriesId, seriesUrl);
								if (dbManager != null) {
									LibraryMangaDetailBean libraryMangaDetails = dbManager.getLibraryMangaDetail(Source.MY_ANIME_LIST, seriesId);
									inUserCollection = (libraryMangaDetails != null ? true : false);
									userCollectionStatus = (inUserCollection ? libraryMangaDetails.status : null);
								}
								MangaBean relatedMangaItem = new MangaBean(Source.MY_ANIME_LIST, seriesId, seriesTitle,
										seriesDetails.chapterCount, seriesUrl,
										seriesDetails.coverUrl,
										seriesDetails.rating,
										seriesDetails.summary,
										inUserCollection);
								relatedMangaItem.status = userCollectionStatus;
								relatedMangaItem.genres = seriesDetails.genres;
								related.add(relatedMangaItem);
							}
						}
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}
			if (dbManager != null && dbManager.isOpen()) {
				dbManager.close();
			}
		}
		return related;
	}
	
	/**
	 * Manga reviews. The reviews link in the horiznav menu is resolved against detailsPageUrl and
	 * fetched. Each review block needs both a reviewer name and text to be kept.
	 */
	public static ArrayList<ReviewBean> getMangaReviews(String detailsPageUrl) throws IOException {
		ArrayList<ReviewBean> reviews = new ArrayList<>(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			String reviewsPageUrl = null;
			Elements reviewsPageLink = response.parse().select("div#horiznav_nav > ul > li > a[href*=/reviews]");
			if (!reviewsPageLink.isEmpty()) {
				// Not in a try block, so a malformed detailsPageUrl throws MalformedURLException
				// to the caller.
				URL baseUrl = new URL(detailsPageUrl);
				reviewsPageUrl = new URL(baseUrl, reviewsPageLink.first().attr("href")).toExternalForm();
			}
			if (reviewsPageUrl != null) {
				response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(reviewsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			}
			if (reviewsPageUrl != null && response.statusCode() == 200) {
				Document reviewsPage = response.parse();
				URL baseUrl = null;
				try {
					baseUrl = new URL(reviewsPage.baseUri());
				} catch (Exception e) {
					e.getMessage();
				}
				Elements reviewNodes = reviewsPage.select("div.borderDark:has(div.textReadability)");
				for (Element reviewNode : reviewNodes) {
					String reviewerAvatarUrl = null;
					Elements reviewerAvatarUrlNode = reviewNode.select("div.picSurround img");
					if (!reviewerAvatarUrlNode.isEmpty()) {
						reviewerAvatarUrl = reviewerAvatarUrlNode.first().attr("src");
						// Thumbnail segments are turned into full-size names, so
						// /thumbs/x_thumb.jpg becomes /x.jpg.
						reviewerAvatarUrl = reviewerAvatarUrl.replace("/thumbs/", "/");
						reviewerAvatarUrl = reviewerAvatarUrl.replace("_thumb.", ".");
					}
					String reviewerName = null;
					Integer reviewHelpfulness = null;
					Elements reviewerNode = reviewNode.select("div.spaceit table td > a");
					if (!reviewerNode.isEmpty()) {
						reviewerName = reviewerNode.first().ownText();
						Elements reviewHelpfulCountNode = reviewerNode.first().parent().select("div > strong > span[id]");
						if (!reviewHelpfulCountNode.isEmpty()) {
							try {
								reviewHelpfulness = Integer.valueOf(reviewHelpfulCountNode.first().ownText().trim());
							} catch (Exception e) {
								e.getMessage();
							}
						}
					}
					Double reviewRating = null;
					ArrayList<Element> reviewInfoNodes = reviewNode.select("div.spaceit > div > table tr > td > strong");
					if (!reviewInfoNodes.isEmpty() && reviewInfoNodes.size() >= 2) {
						try {
							reviewRating = Double.valueOf(reviewInfoNodes.get(1).text().trim());
						} catch (Exception e) {
							e.getMessage();
						}
					}
					String reviewText = null;
					Elements reviewTextNode = reviewNode.select("div.textReadability");
					if (!reviewTextNode.isEmpty()) {
						StringBuilder builder = new StringBuilder(1000);
						if (reviewTextNode.first().textNodes() != null) {
							for (TextNode textNode : reviewTextNode.first().textNodes()) {
								// Newlines go only between non-empty trimmed nodes.
								if (builder.length() > 0 && textNode.text().trim().length() > 0) {
									builder.append('\n');
								}
								builder.append(textNode.text().trim());
							}
						}
						Elements reviewPlusNode = reviewTextNode.first().select("span[id]");
						if (!reviewPlusNode.isEmpty() && reviewPlusNode.first().textNodes() != null) {
							// The continuation text follows after a space, and each non-empty node
							// ends in a newline.
							builder.append(' ');
							for (TextNode textNode : reviewPlusNode.first().textNodes()) {
								if (textNode.text().trim().length() > 0) {
									builder.append(textNode.text().trim());
									builder.append('\n');
								}
							}
						}
						reviewText = builder.toString();
					}
					// Unlike the anime reader, a review without a name is dropped.
					if (reviewerName != null && reviewText != null) {
						ReviewBean review = new ReviewBean(Source.MY_ANIME_LIST, reviewerName, reviewText);
						review.seriesId = reviewerName;
						review.score = reviewRating;
						review.likeCount = reviewHelpfulness;
						review.text = reviewerAvatarUrl;
						reviews.add(review);
					}
				}
			}
		}
		return reviews;
	}
	
	/**
	 * Manga search filter options keyed type, score, status, magazine and genre. Values cached in
	 * the database are used first. The manga search page is scraped when any key is missing, and
	 * the result is stored back in a transaction.
	 */
	public static HashMap<String, ArrayList<KeyValuePair>> getMangaSearchCriteria(Context context) throws IOException {
		HashMap<String, ArrayList<KeyValuePair>> searchCriteria = new HashMap<>(5);
		
		/*
		 *  get search criteria cached in database
		 */
		
		if (context != null) {
			DbManager dbManager = new DbManager(context);
			try {
				dbManager.open();
				searchCriteria = dbManager.getSearchCriteria(Source.MY_ANIME_LIST, Type.MANGA);
			} catch (Exception e) {
				e.getMessage();
			} finally {
				if (dbManager.isOpen()) {
					try {
						dbManager.close();
					} catch (Exception ignore) {}
				}
			}
		}
		
		/*
		 *  fetch search criteria from source, if not found in database
		 */
		
		if (context != null && (!searchCriteria.containsKey("type") || !searchCriteria.containsKey("score") || !searchCriteria.containsKey("status") || !searchCriteria.containsKey("magazine") || !searchCriteria.containsKey("genre"))) {
			Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect("https://myanimelist.net/manga.php"), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			if (response.statusCode() == 200) {
				Document advancedSearchPage = response.parse();
				ArrayList<KeyValuePair> searchCriteria_Type = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Score = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Status = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Magazine = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Genre = new ArrayList<>(10);
				ArrayList<Element> itemNodes;
				
				itemNodes = advancedSearchPage.select("select#filterByType > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Type.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("select#score > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Score.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("select#status > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Status.add(new KeyValuePair(itemValue, itemText));
					}
				}
				// Magazine options come from the select with id mid.
				itemNodes = advancedSearchPage.select("select#mid > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Magazine.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("input[name=genre[]]");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = null;
						if (itemNode.nextElementSibling() != null) {
							itemText = itemNode.nextElementSibling().ownText().trim();
						}
						if (itemValue != null && itemText != null) {
							searchCriteria_Genre.add(new KeyValuePair(itemValue, itemText));
						}
					}
				}
				
				// The map is cleared before the five fresh lists go in.
				searchCriteria.clear();
				searchCriteria.put("type", searchCriteria_Type);
				searchCriteria.put("score", searchCriteria_Score);
				searchCriteria.put("status", searchCriteria_Status);
				searchCriteria.put("magazine", searchCriteria_Magazine);
				searchCriteria.put("genre", searchCriteria_Genre);
				
				// The write-back uses one transaction, and its failures are swallowed.
				DbManager dbManager = new DbManager(context);
				try {
					dbManager.open();
					dbManager.database.beginTransaction();
					dbManager.populateSearchCriteria(Source.MY_ANIME_LIST, Type.MANGA, searchCriteria);
					dbManager.database.setTransactionSuccessful();
				} catch (Exception e) {
					e.getMessage();
				} finally {
					if (dbManager.isOpen()) {
						try {
							dbManager.database.endTransaction();
							dbManager.close();
						} catch (Exception ignore) {}
					}
				}
			}
		}
		
		return searchCriteria;
	}

    /**
     * Signs in if needed, downloads the notification page and reads the object literal assigned to
     * window.MAL.notification. Each item of a handled type whose id is not in the stored set
     * becomes one or more NotificationBean texts from string resources. The ids found on the page
     * then replace the stored set, so later calls skip them.
     */
    public static ArrayList<NotificationBean> getNotifications(Context context, String id, String password)
            throws IOException{

        ArrayList<NotificationBean> notifications = new ArrayList<>(10);
        HttpConnection myAnimeListCon = (HttpConnection) Jsoup.connect("https://myanimelist.net");
        myAnimeListCon.request().timeout(60000);
        Document myAnimeList = myAnimeListCon.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .get();

        // If the page is signed out and login fails, the empty list is returned and the stored ids
        // are left untouched.
        if(!isLoggedIn(myAnimeList) && !login(myAnimeList, id, password))
            return notifications;

        String notificationConnectionString = "https://myanimelist.net/notification";

        HttpConnection notificationCon =
                (HttpConnection) Jsoup.connect(notificationConnectionString);

        // The notification page is fetched with the desktop agent and a 20 s timeout.
        notificationCon.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        String notificationPage = notificationCon.timeout(20000)
                .execute()
                .body();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Ids saved by the previous call. The default is an empty set.
        Set<String> notificationIds = pref.getStringSet("MAL_notification_ids", new HashSet<String>(0));
        Set<String> currentNotificationIds = new HashSet<>(20);

        // The notification data is embedded in the page as a JavaScript object literal
        int beginIndex = notificationPage.indexOf("window.MAL.notification =");
        // Without the marker nothing is parsed, and below the stored id set is replaced by an
        // empty one.
        if(beginIndex > 0) {

            beginIndex = notificationPage.indexOf("{", beginIndex);
            int endIndex = notificationPage.indexOf("};", beginIndex);

            // Takes the text from the first { after the marker through the } of the first };. For
            // example, = {"items":[]}; gives {"items":[]}.
            String notificationJSON = notificationPage.substring(beginIndex, endIndex + 1);

            try {

                // A JSONException from a malformed literal is caught below, ending the parse with
                // whatever was collected so far.
                JSONObject notificationObject = new JSONObject(notificationJSON);
                if(notificationObject.has("items") && !notificationObject.isNull("items") &&
                        notificationObject.get("items") instanceof JSONArray) {

                    JSONArray array = notificationObject.getJSONArray("items");

                    int length = array.length();

                    for (int i = 0; i < length; i++) {

                        JSONObject object = array.getJSONObject(i);
                        if(!object.has("typeIdentifier") || object.isNull("typeIdentifier"))
                            continue;

                        String type = object.has("typeIdentifier") && !object.isNull("typeIdentifier")?
                                object.getString("typeIdentifier") : null;
                        String notificationId = object.has("id") && !object.isNull("id")?
                                object.getString("id") : null;
                        // categoryName becomes the date text of every bean built from this item.
                        String date = object.has("categoryName") && !object.isNull("categoryName")?
                                object.getString("categoryName") : null;

                        if(type == null || notificationId == null) {
                            continue;
                        }

                        // Ids are recorded before the seen check, so items seen earlier stay in
                        // the stored set.
                        currentNotificationIds.add(notificationId);

                        // Items seen before produce no bean.
                        if(notificationIds.contains(notificationId))
                            continue;

                        switch (type) {
                            case "on_air":

                                JSONArray animeArray = object.has("animes") && !object.isNull("animes") &&
                                        object.get("animes") instanceof JSONArray?
                                        object.getJSONArray("animes") : null;

                                String airDate = object.has("date") && !object.isNull("date") ?
                                        object.getString("date") : null;
                                // Without a date, an air date or a non-empty anime array, the item
                                // is skipped.
                                if(date == null || airDate == null || animeArray == null || animeArray.length() <= 0)
                                    continue;

                                int animeCount = animeArray.length();

                                // One bean per anime with a title, all sharing the item's id.
                                for (int j = 0; j < animeCount; j++) {

                                    String animeTitle = !animeArray.getJSONObject(j).has("title") ||
                                            animeArray.getJSONObject(j).isNull("title") ?
                                            null : animeArray.getJSONObject(j).getString("title");

                                    String animeUrl = !animeArray.getJSONObject(j).has("url") ||
                                            animeArray.getJSONObject(j).isNull("url") ?
                                            null : animeArray.getJSONObject(j).getString("url");

                                    if(animeTitle == null)
                                        continue;

                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.on_air_text, animeTitle, airDate), animeUrl));
                                }

                                break;
                            // The anime object and its title are required. The url may be null.
                            case "related_anime_add":

                                String animeRelatedUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                JSONObject animeObj = object.has("anime") && !object.isNull("anime") &&
                                        object.get("anime") instanceof JSONObject ?
                                        object.getJSONObject("anime") : null;

                                String relatedTitle = animeObj != null &&
                                        animeObj.has("title") && !animeObj.isNull("title") ?
                                        animeObj.getString("title") : null;

                                if(date == null || animeObj == null || relatedTitle == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.related_added_text, relatedTitle), animeRelatedUrl));
                                break;
                            case "user_mention_in_forum_message":

                                String topic = object.has("pageTitle") && !object.isNull("pageTitle") ?
                                        object.getString("pageTitle") : null;

                                String sender = object.has("senderName") && !object.isNull("senderName") ?
                                        object.getString("senderName") : null;

                                String topicUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_mention_forum_text, sender, topic), topicUrl));
                                break;
                            case "blog_comment":

                                if(date == null)
                                    continue;

                                // The date text is also used as the message.
                                notifications.add(new NotificationBean(notificationId, date, date));
                                break;
                            case "watched_topic_message":

                                // These case blocks reuse the topic, sender and topicUrl variables
                                // declared in an earlier case of the same switch.
                                topic = object.has("topicTitle") && !object.isNull("topicTitle") ?
                                        object.getString("topicTitle") : null;

                                sender = object.has("postedUserName") && !object.isNull("postedUserName") ?
                                        object.getString("postedUserName") : null;

                                topicUrl = object.has("topicUrl") && !object.isNull("topicUrl") ?
                                        object.getString("topicUrl") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.new_message_text, sender, topic), topicUrl));
                                break;
                            case "forum_quote":

                                topic = object.has("topicTitle") && !object.isNull("topicTitle") ?
                                        object.getString("topicTitle") : null;

                                sender = object.has("quoteUserName") && !object.isNull("quoteUserName") ?
                                        object.getString("quoteUserName") : null;

                                topicUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_quoted_text, sender, topic), topicUrl));
                                break;
                            case "user_mention_in_club_comment":
                                sender = object.has("senderName") && !object.isNull("senderName") ?
                                        object.getString("senderName") : null;

                                String mentionedInPlace = object.has("pageTitle") && !object.isNull("pageTitle") ?
                                        object.getString("pageTitle") : null;

                                topicUrl = object.has("pageUrl") && !object.isNull("pageUrl") ?
                                        object.getString("pageUrl") : null;

                                if (date == null || mentionedInPlace == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_mention_club_text, sender, mentionedInPlace), topicUrl));
                                break;
                            case "profile_comment":

                                sender = object.has("commentUserName") && !object.isNull("commentUserName") ?
                                        object.getString("commentUserName") : null;

                                String comment = object.has("text") && !object.isNull("text") ?
                                        object.getString("text") : null;

                                if(date == null || sender == null || comment == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.new_comment_text, sender, comment)));
                                break;
                            // Three friend types share one name lookup and differ only in the
                            // resource string.
                            case "friend_request":
                            case "friend_request_accept":
                            case "friend_request_deny":

                                sender = object.has("friendName") && !object.isNull("friendName") ?
                                        object.getString("friendName") : null;

                                if(date == null || sender == null)
                                    continue;

                                if("friend_request".equals(type)) {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_text, sender)));
                                }
                                else if("friend_request_accept".equals(type)) {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_accept_text, sender)));
                                }
                                else {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_deny_text, sender)));
                                }
                                break;
                        }
                    }
                }

            } catch (JSONException e) {
                e.getMessage();
            }
        }

        // commit writes synchronously. The saved set holds only the ids found on this call.
        pref.edit().putStringSet("MAL_notification_ids", currentNotificationIds).commit();

        return notifications;
    }

    /**
     * Reads a public profile page into MalProfileBean: the anime and manga stat blocks, the
     * avatar, which is cached as a file, and two status items. A non-200 answer returns the bean
     * with no fields set.
     */
    public static MalProfileBean getProfile(Context context, String username)
            throws IOException {
        final MalProfileBean bean = new MalProfileBean();
        final Connection.Response response = HttpRequestHelper.execute((HttpConnection)
                Jsoup.connect(String.format("https://myanimelist.net/profile/%1$s", username)),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == HttpURLConnection.HTTP_OK) {
            final Document document = response.parse();
            Double animeDaysWatched = null;
            Double animeMeanScore = null;
            Integer animeWatching = null;
            Integer animeCompleted = null;
            Integer animeOnHold = null;
            Integer animeDropped = null;
            Integer animePlanToWatch = null;
            Integer animeTotalEntries = null;
            Integer animeRewatched = null;
            Integer animeEpisodesWatched = null;
            final Elements eleAnimeStats = document.select("div.stats.anime");
            if (!eleAnimeStats.isEmpty()) {
                final ArrayList<Element> eleStatScores =
                        eleAnimeStats.first().select("div.stat-score > div");
                // Exactly two divs are expected, days first and mean score second.
                if (eleStatScores.size() == 2) {
                    try {
                        animeDaysWatched = Double.valueOf(eleStatScores.get(0).ownText());
                    } catch (Exception e) {
                    }
                    try {
                        animeMeanScore = Double.valueOf(eleStatScores.get(1).ownText());
                    } catch (Exception e) {
                    }
                }
                final ArrayList<Element> eleAnimeStatusItems =
                        eleAnimeStats.first().select("ul.stats-status > li");
                if (!eleAnimeStatusItems.isEmpty()) {
                    for (final Element eleItem : eleAnimeStatusItems) {
                        // Each list item needs a label child and a value child. Labels are matched
                        // exactly, including case.
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Watching":
                                    try {
                                        // Commas are removed before parsing, so 1,234 gives 1234.
                                        // Text that cannot be parsed leaves null.
                                        animeWatching = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Completed":
                                    try {
                                        animeCompleted = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "On-Hold":
                                    try {
                                        animeOnHold = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Dropped":
                                    try {
                                        animeDropped = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Plan to Watch":
                                    try {
                                        animePlanToWatch = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
                final ArrayList<Element> eleAnimeListItems =
                        eleAnimeStats.first().select("ul.stats-data > li");
                if (!eleAnimeListItems.isEmpty()) {
                    for (final Element eleItem : eleAnimeListItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Total Entries":
                                    try {
                                        animeTotalEntries = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Rewatched":
                                    try {
                                        animeRewatched = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Episodes":
                                    try {
                                        animeEpisodesWatched = Integer.valueOf(eleItem.
                                                children().get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

            Double mangaDaysRead = null;
            Double mangaMeanScore = null;
            Integer mangaReading = null;
            Integer mangaCompleted = null;
            Integer mangaOnHold = null;
            Integer mangaDropped = null;
            Integer mangaPlanToRead = null;
            Integer mangaTotalEntries = null;
            Integer mangaReread = null;
            Integer mangaChaptersRead = null;
            Integer mangaVolumesRead = null;
            // The manga stat block is parsed the same way, with manga labels.
            final Elements eleMangaStats = document.select("div.stats.manga");
            if (!eleMangaStats.isEmpty()) {
                final ArrayList<Element> eleStatScores =
                        eleMangaStats.first().select("div.stat-score > div");
                if (eleStatScores.size() == 2) {
                    try {
                        mangaDaysRead = Double.valueOf(eleStatScores.get(0).ownText());
                    } catch (Exception e) {
                    }
                    try {
                        mangaMeanScore = Double.valueOf(eleStatScores.get(1).ownText());
                    } catch (Exception e) {
                    }
                }
                final ArrayList<Element> eleMangaStatusItems =
                        eleMangaStats.first().select("ul.stats-status > li");
                if (!eleMangaStatusItems.isEmpty()) {
                    for (final Element eleItem : eleMangaStatusItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Reading":
                                    try {
                                        mangaReading = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Completed":
                                    try {
                                        mangaCompleted = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "On-Hold":
                                    try {
                                        mangaOnHold = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Dropped":
                                    try {
                                        mangaDropped = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Plan to Read":
                                    try {
                                        mangaPlanToRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
                final ArrayList<Element> eleMangaListItems =
                        eleMangaStats.first().select("ul.stats-data > li");
                if (!eleMangaListItems.isEmpty()) {
                    for (final Element eleItem : eleMangaListItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Total Entries":
                                    try {
                                        mangaTotalEntries = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Reread":
                                    try {
                                        mangaReread = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Chapters":
                                    try {
                                        mangaChaptersRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Volumes":
                                    try {
                                        mangaVolumesRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            final Elements eleAvatar = document.select("div.user-image > img");
            String imageUrl = null;
            if (!eleAvatar.isEmpty()) {
                final Element eleImage = eleAvatar.first();
                if (eleImage.hasAttr("data-src")) {
                    // data-src is preferred, and absUrl makes either attribute absolute.
                    imageUrl = eleImage.absUrl("data-src");
                } else {
                    imageUrl = eleImage.absUrl("src");
                }
            }
            File absoluteFile = null;
            if (imageUrl != null) {
                final File cachedLocation =
                        Utils.getProfileCoverCachePath(context, Constants.Source.MY_ANIME_LIST, imageUrl);
                if (cachedLocation != null) {
                    boolean loadImage = true;
                    // An existing file is reused without a download, so a changed image at the
                    // same URL is not fetched again.
                    if (cachedLocation.exists()) {
                        absoluteFile = cachedLocation.getAbsoluteFile();
                        loadImage = false;
                    }
                    if (loadImage) {
                        // Downloaded only when the file is absent. A failed download leaves the
                        // path null.
                        if (Utils.downloadImage(imageUrl, cachedLocation)) {
                            absoluteFile = cachedLocation.getAbsoluteFile();
                        }
                    }
                }
            }
            String userAvatar = null;
            String userStatus = null;
            final ArrayList<Element> eleSelectedItems =
                    document.select("div.user-profile > ul.user-status > li.clearfix");
            // Exactly two status items are required, otherwise both values stay null.
            if (eleSelectedItems.size() == 2) {
                final Elements elements1 = eleSelectedItems.get(0).select(".user-status-data");
                if (!elements1.isEmpty()) {
                    userAvatar = elements1.first().ownText();
                }
                final Elements elements2 = eleSelectedItems.get(1).select(".user-status-data");
                if (!elements2.isEmpty()) {
                    userStatus = elements2.first().ownText();
                }
            }
            bean.animeDaysWatched = animeDaysWatched;
            bean.animeMeanScore = animeMeanScore;
            bean.animeWatching = animeWatching;
            bean.animeCompleted = animeCompleted;
            bean.animeOnHold = animeOnHold;
            bean.animeDropped = animeDropped;
            bean.animePlanToWatch = animePlanToWatch;
            bean.animeTotalEntries = animeTotalEntries;
            bean.animeRewatched = animeRewatched;
            bean.animeEpisodesWatched = animeEpisodesWatched;
            bean.mangaDaysRead = mangaDaysRead;
            bean.mangaMeanScore = mangaMeanScore;
            bean.mangaReading = mangaReading;
            bean.mangaCompleted = mangaCompleted;
            bean.mangaOnHold = mangaOnHold;
            bean.mangaDropped = mangaDropped;
            bean.mangaPlanToRead = mangaPlanToRead;
            bean.mangaTotalEntries = mangaTotalEntries;
            bean.mangaReread = mangaReread;
            bean.mangaChaptersRead = mangaChaptersRead;
            bean.mangaVolumesRead = mangaVolumesRead;
            // Absolute path of the cached avatar file, or null.
            bean.location = absoluteFile != null ? absoluteFile.getAbsolutePath() : null;
            bean.avatarUrl = userAvatar;
            bean.birthday = userStatus;
        }
        return bean;
    }

    /**
     * Searches anime names through the site's prefix JSON endpoint and returns one bean per item
     * of the first category. JSON errors are rethrown as IOException, and network errors
     * propagate.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(String referer, String title)
            throws IOException {
        final ArrayList<AnimeDetailBean> media = new ArrayList<>(10);
        String keyword = "";
        if (title != null) {
            // URL-encodes the title as UTF-8, so one piece becomes one+piece. A null title sends
            // an empty keyword.
            keyword = URLEncoder.encode(title, "UTF8");
        }
        final HttpConnection connection = (HttpConnection)
                Jsoup.connect(String.format(
                        "https://myanimelist.net/search/prefix.json?type=anime&keyword=%1$s&v=1",
                        keyword));
        // One minute, written as 1 * 60 * 1000 ms.
        connection.timeout(1 * 60 * 1000);
        final Connection.Response response = connection
                .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .referrer("https://myanimelist.net")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .ignoreContentType(true)
                .method(Connection.Method.GET)
                .execute();
        try {
            final JSONObject query = new JSONObject(response.body());
            if (query.has("categories") && !query.isNull("categories")) {
                final JSONArray jsonArray = query.getJSONArray("categories");
                // Only the first category is read.
                if (jsonArray.length() > 0) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("items") && !jsonObject.isNull("items")) {
                        final JSONArray array = jsonObject.getJSONArray("items");
                        for (int index = 0; index < array.length(); index++) {
                            final AnimeDetailBean anime = new AnimeDetailBean();
                            final JSONObject item = array.getJSONObject(index);
                            anime.animeId = item.optString("id", null);
                            anime.imageUrl = "https://myanimelist.net/anime/" + anime.animeId;
                            anime.title = item.optString("name", null);
                            anime.type = item.optString("image_url", null);
                            if (item.has("payload") && !item.isNull("payload")) {
                                final JSONObject payload = item.getJSONObject("payload");
                                // optString without a default gives an empty string for a missing
                                // key, while the calls with a null default give null.
                                anime.season = payload.optString("media_type");
                                anime.animeStatus = payload.optString("status");
                                anime.aired = payload.optString("aired", null);
                            }
                            media.add(anime);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // The message is prefixed with an empty string, so a null message becomes the text
            // null.
            throw new IOException("" + ex.getMessage(), ex);
        }
        ProviderUtils.sortAnime(media);
        return media;
    }

    /**
     * Manga version of the prefix search, reading the items of the first category.
     */
    public static ArrayList<MangaDetailBean> searchManga(String referer, String title)
            throws IOException {
        final ArrayList<MangaDetailBean> media = new ArrayList<>(10);
        String keyword = "";
        if (title != null) {
            // A null title sends an empty keyword.
            keyword = URLEncoder.encode(title, "UTF8");
        }
        final HttpConnection connection = (HttpConnection)
                Jsoup.connect(String.format(
                        "https://myanimelist.net/search/prefix.json?type=manga&keyword=%1$s&v=1",
                        keyword));
        connection.timeout(1 * 60 * 1000);
        final Connection.Response response = connection
                .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .referrer("https://myanimelist.net")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .ignoreContentType(true)
                .method(Connection.Method.GET)
                .execute();
        try {
            final JSONObject query = new JSONObject(response.body());
            if (query.has("categories") && !query.isNull("categories")) {
                final JSONArray jsonArray = query.getJSONArray("categories");
                if (jsonArray.length() > 0) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("items") && !jsonObject.isNull("items")) {
                        final JSONArray array = jsonObject.getJSONArray("items");
                        for (int index = 0; index < array.length(); index++) {
                            final MangaDetailBean manga = new MangaDetailBean();
                            final JSONObject item = array.getJSONObject(index);
                            manga.seriesId = item.optString("id", null);
                            manga.coverUrl = "https://myanimelist.net/manga/" + manga.seriesId;
                            manga.title = item.optString("name", null);
                            manga.url = item.optString("image_url", null);
                            if (item.has("payload") && !item.isNull("payload")) {
                                final JSONObject payload = item.getJSONObject("payload");
                                manga.summary = payload.optString("media_type");
                                // published falls back to null when absent.
                                manga.finishedText = payload.optString("published", null);
                            }
                            media.add(manga);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            throw new IOException("" + ex.getMessage(), ex);
        }
        ProviderUtils.sortManga(media);
        return media;
    }

    /**
     * Sets the number of watched episodes for an anime already on the list, keeping its stored
     * score and status. It follows the usual sequence: page load, login if needed, button and csrf
     * checks, current entry read, then a JSON POST to the edit endpoint.
     */
    public static Result updateAnime(String referer, String user, String password, Integer progress) {
        Result result = Result.ERROR;
        try {
            HttpConnection connection = (HttpConnection)
                    Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", referer));
            connection.timeout(1 * 60 * 1000);
            Document document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            // Not signed in: log in, then reload the page with the new session
            if (!isLoggedIn(document)) {
                // The page is reloaded after a successful login.
                if (login(document, user, password)) {
                    connection = (HttpConnection)
                            Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", referer));
                    connection.timeout(1 * 60 * 1000);
                    document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
                } else {
                    return result;
                }
            }
            final ArrayList<Element> eleAddButton = document.select("span.btn-add-to-list");
            final Elements csrfToken = document.select("meta[name=csrf_token]");
            if (!eleAddButton.isEmpty()) {
                // An absent meta tag gives null, and an empty value is treated the same way.
                final String csrf = csrfToken.isEmpty() ? null : csrfToken.first().attr("content");
                if (csrf != null && csrf.length() > 0) {
                    connection = (HttpConnection)
                            Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=anime", referer));
                    connection.timeout(1 * 60 * 1000);
                    final Connection.Response response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json")
                            .referrer(document.location())
                            .header("X-Referral-Path", "/anime/" + referer)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .execute();
                    final JSONObject query = new JSONObject(response.body());
                    final int score = query.optInt("score", 0);
                    // Status defaults to 1 when the entry lacks it.
                    final int watching = query.optInt("status", 1);
                    // progress is concatenated directly, so a null progress writes null as the
                    // episode count. For example, score 7, status 2, id 318 and progress 5 give
                    // {"status": 2, "score": 7, "anime_id": 318, "num_watched_episodes": 5}.
                    final String payload = "{\"status\": " + watching +
                            ", \"score\": " + score +
                            ", \"anime_id\": " + referer +
                            ", \"num_watched_episodes\": " + progress +
                            "}";
                    connection = (HttpConnection)
                            Jsoup.connect("https://myanimelist.net/ownlist/anime/edit.json");
                    connection.timeout(1 * 60 * 1000);
                    final Connection.Response updateAnime = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json, text/plain, */*")
                            .referrer(document.location())
                            .header("Content-Type", "application/json")
                            .header("X-CSRF-Token", csrf)
                            .header("X-Referral-Path", "/anime/" + referer)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .requestBody(payload)
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .execute();
                    // Any other code leaves ERROR.
                    if (updateAnime.statusCode() == HttpURLConnection.HTTP_OK) {
                        result = Result.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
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
        Result result = Result.ERROR;
        try {
            Document document;
            HttpConnection connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", animeId));
            connection.timeout(60 * 1000);
            document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            if (!isLoggedIn(document)) {
                boolean loggedIn = login(document, userName, password);
                if (!loggedIn) {
                    return result;
                }
                connection = (HttpConnection)Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", animeId));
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
                    JSONObject object = new JSONObject(response.body());
                    // completed_episode_num defaults to 0 and status to 1.
                    int episodes = object.optInt("completed_episode_num", 0);
                    int status = object.optInt("status", 1);
                    // The body is concatenated, so a null score is written as null.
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
                    if (response.statusCode() == 200) {
                        // Returns SUCCESS directly, and every other path returns ERROR.
                        return Result.SUCCESS;
                    }
                }
            }

        } catch (Exception e) {
            e.getMessage();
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
                    // A null argument keeps the current value, so chapters null with
                    // completed_chapter_num 22 sends 22.
                    int chaps = (chapters == null ? object.optInt("completed_chapter_num", 0) : chapters);
                    int vols = (volumes == null ? object.optInt("completed_volume_num", 0) : volumes);
                    // Concatenated JSON with unquoted numbers.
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

        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Changes only the score of a listed manga, posting back the current status, chapters and
     * volumes.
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
                    // Chapters and volumes default to 0 when missing.
                    int chaps = object.optInt("completed_chapter_num", 0);
                    int vols = object.optInt("completed_volume_num", 0);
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

        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Checks a username and password by first signing out any current session, then logging in
     * from a fresh login page. Returns login's answer, and network errors propagate.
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
            // Logout is posted only when the home page has a token, and its reply is not checked.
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
        connection = (HttpConnection)Jsoup.connect("https://myanimelist.net/login.php?from=%2F");
        connection.timeout(60 * 1000);
        // The login page supplies the csrf token that login sends.
        document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
        loggedIn = login(document, userName, password);
        return loggedIn;
    }

    /**
     * Parses a manga ranking page. Each ranking-list row gives title, link and id, a type name and
     * a number from the information block, the cover and the score, plus library status.
     */
    public static ArrayList<MangaBean> fetchMangaRanking(Context context, String url) throws IOException {
        ArrayList<MangaBean> result = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            Element document = response.parse();
            DbManager dbm = new DbManager(context);
            try {
                dbm.open();
            } catch (Exception e) {
                e.getMessage();
                dbm = null;
            }
            Elements entries = document.select("table tr.ranking-list");
            for (Element entry : entries) {
                String title = null, mangaId = null, link = null, typename = null, image = null;
                Float score = null;
                Integer year = null;
                Elements elements = entry.select("td.title > div.detail > a.hoverinfo_trigger");
                if (!elements.isEmpty()) {
                    Element a = elements.first();
                    title = a.ownText().trim();
                    link = a.attr("href");
                    mangaId = Utils.getUrlPart(link, 3);
                }
                elements = entry.select("td.title > div.detail > div.information");
                if (!elements.isEmpty()) {
                    // first line reads "<type> (<count> ...)"
                    String text = elements.first().html();
                    // html() keeps the br tag, so the text before the first <br> is the first
                    // line. pos > 0 skips a line that starts with it.
                    int pos = text.indexOf("<br>");
                    if (pos > 0) {
                        text = text.substring(0, pos);
                        pos = text.indexOf('(');
                        if (pos > 0) {
                            // The text before '(' is the type, and the token between '(' and the
                            // next space is parsed as the number. Manga (12 vols) gives Manga and
                            // 12, while ? vols gives null.
                            typename = text.substring(0, pos).trim();
                            int spacePos = text.indexOf(' ', pos + 1);
                            if (spacePos > pos) {
                                text = text.substring(pos + 1, spacePos);
                                try {
                                    year = Integer.valueOf(text);
                                } catch (Exception ignore) {}
                            }
                        }
                    }
                }
                elements = entry.select("td.title > a.hoverinfo_trigger > img");
                if (!elements.isEmpty()) {
                    // The cover comes from data-src, cleaned of the size segment and query string.
                    image = cleanImageUrl(elements.first().attr("data-src"));
                }
                elements = entry.select("td.score > div > span.text");
                if (!elements.isEmpty()) {
                    String scoreText = elements.first().ownText();
                    try {
                        score = Float.valueOf(scoreText);
                    } catch (Exception ignore) {}
                }
                Constants.MangaStatus status = null;
                boolean inLibrary = false;
                if (dbm != null && mangaId != null) {
                    LibraryMangaDetailBean detail = dbm.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, mangaId);
                    inLibrary = (detail != null);
                    if (inLibrary) {
                        status = detail.status;
                    }
                }
                if (mangaId != null) {
                    // The parsed number is passed as the fourth constructor argument.
                    MangaBean mangaBean = new MangaBean(Constants.Source.MY_ANIME_LIST, mangaId, title, year, link, image, score, typename, inLibrary);
                    mangaBean.status = status;
                    result.add(mangaBean);
                }
            }
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        return result;
    }

    /**
     * Signed-in check based only on a div.username element anywhere in the page.
     */
    public static boolean isLoggedIn(Document document) {
        Elements usernameElements = document.select("div.username");
        return (!usernameElements.isEmpty());
    }

    /**
     * Signs in with the csrf token from the given page by posting the login form, and the final
     * location after redirects decides success. Without a token it returns false without a
     * request.
     */
    public static boolean login(Document document, String userName, String password) throws IOException {
        boolean loggedIn = false;
        Elements tokens = document.select("meta[name=csrf_token]");
        if (!tokens.isEmpty()) {
            String csrf = tokens.first().attr("content");
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://myanimelist.net/login.php?from=%2F");
            connection.timeout(60 * 1000);
            // Reassigning document changes only the local reference, so the caller's page is
            // untouched.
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
            // Success needs a URL part at index 1 and none at index 2 from Utils.getUrlPart. Any
            // deeper final location counts as failure.
            loggedIn = (grp != null && op == null);
        }
        return loggedIn;
    }

    /**
     * Removes the path segment built from URL parts 2 and 3 and forces a .jpg extension. For
     * example, if those parts are r and 42x62, a path ending /r/42x62/images/a.webp becomes
     * /images/a.jpg.
     */
    public static String toJpgUrl(String url) {
        String result = url.replace("/" + Utils.getUrlPart(url, 2) + "/" + Utils.getUrlPart(url, 3) + "/", "/");
        // Everything after the last dot is replaced. pos > 0 leaves a string that starts with a
        // dot unchanged.
        int pos = result.lastIndexOf('.');
        if (pos > 0) {
            String withoutExtension = result.substring(0, pos);
            result = withoutExtension + ".jpg";
        }
        return result;
    }

    /**
     * Anime version of fetchMangaRanking. The title link sits one div deeper in the row.
     */
    public static ArrayList<AnimeBean> fetchAnimeRanking(Context context, String url) throws IOException {
        ArrayList<AnimeBean> result = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(url), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            Element document = response.parse();
            DbManager dbm = new DbManager(context);
            try {
                dbm.open();
            } catch (Exception e) {
                e.getMessage();
                dbm = null;
            }
            Elements entries = document.select("table tr.ranking-list");
            for (Element entry : entries) {
                String title = null, animeId = null, link = null, typename = null, image = null;
                Float score = null;
                Integer year = null;
                Elements elements = entry.select("td.title > div.detail > div > a.hoverinfo_trigger");
                if (!elements.isEmpty()) {
                    Element a = elements.first();
                    title = a.ownText().trim();
                    link = a.attr("href");
                    animeId = Utils.getUrlPart(link, 3);
                }
                elements = entry.select("td.title > div.detail > div.information");
                if (!elements.isEmpty()) {
                    // first line reads "<type> (<count> ...)"
                    String text = elements.first().html();
                    int pos = text.indexOf("<br>");
                    if (pos > 0) {
                        text = text.substring(0, pos);
                        pos = text.indexOf('(');
                        if (pos > 0) {
                            // For example, TV (12 eps) gives TV and 12.
                            typename = text.substring(0, pos).trim();
                            int spacePos = text.indexOf(' ', pos + 1);
                            if (spacePos > pos) {
                                text = text.substring(pos + 1, spacePos);
                                try {
                                    year = Integer.valueOf(text);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                }
                elements = entry.select("td.title > a.hoverinfo_trigger > img");
                if (!elements.isEmpty()) {
                    image = cleanImageUrl(elements.first().attr("data-src"));
                }
                elements = entry.select("td.score > div > span.text");
                if (!elements.isEmpty()) {
                    String scoreText = elements.first().ownText();
                    try {
                        score = Float.valueOf(scoreText);
                    } catch (Exception ignore) {
                    }
                }
                Constants.AnimeStatus status = null;
                boolean inLibrary = false;
                if (dbm != null && animeId !=null) {
                    LibraryAnimeDetailBean detail = dbm.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, animeId);
                    inLibrary = (detail != null);
                    if (inLibrary) {
                        status = detail.status;
                    }
                }
                if (animeId != null) {
                    // The episode count is passed as the fourth constructor argument.
                    AnimeBean animeBean = new AnimeBean(Constants.Source.MY_ANIME_LIST, animeId, title, year, link, image, score, typename, inLibrary);
                    animeBean.status = status;
                    result.add(animeBean);
                }
            }
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        return result;
    }

    /**
     * Runs the site's advanced manga search and parses the result table. Filters go into the query
     * as given, dates as month, day and year without padding, and each genre as its own genre[]
     * parameter. An order value adds a sort parameter followed by w=1.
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
        // The formats use the device's default locale and time zone.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat monthFormat = new SimpleDateFormat("M");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d");

        // title must not be null, because URLEncoder.encode throws on null. Other null filters are
        // written as the text null by String.format, and a null date writes 0 for each of its
        // three parts.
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
        if (genres != null && !genres.isEmpty()) {
            for (String genre : genres) {
                // Genre values are appended without encoding.
                url.append("&genre[]=").append(genre);
            }
        }
        if (order != null) {
            url.append("&o=").append(order).append("&w=1");
        }

        HttpConnection connection = (HttpConnection) Jsoup.connect(url.toString());
        Connection.Response response = HttpRequestHelper.execute(connection,
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            Document document = response.parse();

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception e) {
                e.getMessage();
                dbManager = null;
            }

            // Rows of the result table. The loop starts at 1 to skip the header row.
            ArrayList<Element> items = document.select("div#content > div.list > table tr");
            int size = items.size();
            // The first row is the table header
            for (int i=1; i < size; i++) {
                Element item = items.get(i);

                String id = null;
                String name = null;
                String pageUrl = null;
                String coverUrl = null;
                String typeText = null;
                Integer chapterCount = null;
                Float rating = null;
                boolean inLibrary = false;
                Constants.MangaStatus mangaStatus = null;

                // text() gives the full link text, including child tags.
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
                // Columns by position: 2 type, 3 chapters, 4 volumes, 5 score.
                if (columns.size() >= 3) {
                    typeText = columns.get(2).ownText().trim();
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
                        // Score text that is not a float leaves null.
                        rating = Float.valueOf(ratingStr);
                    } catch (Exception ignored) {
                    }
                }

                // One library lookup is made per row. status is null for titles not in the
                // library.
                if (dbManager != null && id != null) {
                    LibraryMangaDetailBean libraryMangaDetailBean = dbManager.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, id);
                    inLibrary = (libraryMangaDetailBean != null);
                    mangaStatus = inLibrary ? libraryMangaDetailBean.status : null;
                }

                if (id != null) {
                    MangaBean mangaBean = new MangaBean(Constants.Source.MY_ANIME_LIST, id, name, chapterCount, pageUrl, coverUrl, rating, typeText, inLibrary);
                    mangaBean.status = mangaStatus;
                    results.add(mangaBean);
                }
            }

            if (dbManager != null && dbManager.isOpen()) {
                dbManager.close();
            }
        }
        return results;
    }

    /**
     * Anime version of the advanced search, adding the p and r filters. Columns are read as 2
     * type, 3 episodes, 4 score.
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
        // A direct execute with a one-minute timeout. In jsoup a non-2xx answer throws by default.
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
                String typeText = null;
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
                    typeText = columns.get(2).ownText().trim();
                }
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

                // Library status for each row, when the manager opened.
                if (dbManager != null && id != null) {
                    LibraryAnimeDetailBean libraryAnimeDetailBean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
                    inLibrary = (libraryAnimeDetailBean != null);
                    animeStatus = inLibrary ? libraryAnimeDetailBean.status : null;
                }

                if (id != null) {
                    AnimeBean animeBean = new AnimeBean(Constants.Source.MY_ANIME_LIST, id, name, eps, pageUrl, coverUrl, rating, typeText, inLibrary);
                    animeBean.status = animeStatus;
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
     * Sets the list status of an anime, keeping the stored score. The current watched count is
     * posted back unchanged, unless status is COMPLETED and watchedEpisodes is positive. In that
     * case that count is sent and copied into animeDetailBean.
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
            // A missing button or token ends with ERROR before any list request.
            if (editButtons.isEmpty() || csrfTags.isEmpty()) return result;
            String csrfToken = csrfTags.first().attr("content");
            if (csrfToken != null && !csrfToken.isEmpty()) {
                connection = Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=anime", id));
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json");
                connection.referrer(document.location());
                connection.header("X-Referral-Path", "/anime/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.method(Connection.Method.GET);
                connection.ignoreContentType(true);
                Connection.Response response = connection.execute();
                JSONObject jsonObject = new JSONObject(response.body());
                int score = jsonObject.optInt("score", 0);
                // status must not be null, because getCode on null throws and the catch then
                // returns ERROR.
                String statusStr = status.getCode(Constants.Source.MY_ANIME_LIST);
                int currentWatchedEpisodes = jsonObject.optInt("completed_episode_num", 0);
                // For example, COMPLETED with 12 while the entry holds 5 sends 12. Any other
                // status, or a null or zero count, sends 5.
                if (status == Constants.AnimeStatus.COMPLETED && watchedEpisodes != null && watchedEpisodes > 0) {
                    currentWatchedEpisodes = watchedEpisodes;
                    if (animeDetailBean != null)
                        animeDetailBean.episodesWatched = watchedEpisodes;
                }
                String body = "{\"status\": " + statusStr + ", \"score\": " + score + ", \"anime_id\": " + id + ", \"num_watched_episodes\": " + currentWatchedEpisodes + "}";
                connection = Jsoup.connect("https://myanimelist.net/ownlist/anime/edit.json");
                connection.timeout(60 * 1000);
                connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
                connection.header("Accept", "application/json, text/plain, */*");
                connection.referrer(document.location());
                connection.header("Content-Type", "application/json");
                connection.header("X-CSRF-Token", csrfToken);
                connection.header("X-Referral-Path", "/anime/" + id);
                connection.header("X-Requested-With", "XMLHttpRequest");
                connection.requestBody(body);
                connection.ignoreContentType(true);
                connection.method(Connection.Method.POST);
                response = connection.execute();
                // Only 200 gives SUCCESS.
                if (response.statusCode() == 200) result = Result.SUCCESS;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Sets the list status of a manga, keeping its score. Chapters and volumes stay as stored
     * unless status is COMPLETED, in which case each positive argument replaces its value and is
     * copied into mangaDetailBean.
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
                // Volumes and chapters are checked separately, so one can be replaced while the
                // other keeps its stored value.
                if (status == Constants.MangaStatus.COMPLETED) {
                    if (volumesRead != null && volumesRead > 0) {
                        currentVolumesRead = volumesRead;
                        if (mangaDetailBean != null)
                            mangaDetailBean.volumesRead = volumesRead;
                    }
                    if (chaptersRead != null && chaptersRead > 0) {
                        currentChaptersRead = chaptersRead;
                        if (mangaDetailBean != null)
                            mangaDetailBean.chaptersRead = chaptersRead;
                    }
                }
                // Concatenated JSON body with unquoted numbers.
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
