/*
 * Scrapes LiveChart web pages with Jsoup into the app's beans and drives a logged-in session so
 * library changes can be posted back. Read-only calls fetch an anime page, a season chart or
 * search results. Detail and chart lookups then merge the user's locally stored library state from
 * DbManager, keyed by source and anime id. Session work always runs in the same order: userLogged
 * reads who is signed in, logout and login switch accounts, and each update first fetches an anime
 * page to get the CSRF token and then POSTs it. Each request is a fresh Jsoup connection, so the
 * login only carries over through the process-wide default cookie store, which login empties
 * first. getLibraryAnime pages through the user's library and replaces the locally stored copy in
 * one transaction.
 */
package net.melvono.kamuy.provider;

import android.content.Context;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Stateless holder of static methods. Every request sends the same desktop-browser headers and a
 * 20-second timeout, so a changed header or timeout has to be edited in each method.
 */
public class LiveChartProvider {



    /**
     * Outcome of the two updateAnime overloads. The shown code returns SUCCESS or ERROR and
     * reports failures only through this value, never by throwing.
     */
    public enum Result {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }



    /**
     * Fetches animeUrl and returns a detail bean, or null when the response status is not 200.
     * animeId is not used to build the request. It only becomes the bean's id and the key for the
     * local library lookup. Pass a null context to skip that lookup.
     */
    public static AnimeDetailBean getAnimeDetail(Context context, String animeId, String animeUrl) throws IOException {
        AnimeDetailBean animeDetail = null;
        String originalTitle = null;
        Elements elements;



        // maxBodySize(Integer.MAX_VALUE) lifts Jsoup's default body limit so long pages are parsed
        // whole rather than cut off. Asking only for deflate keeps the encoding to one Jsoup can
        // decode.
        HttpConnection connection =
                (HttpConnection) Jsoup.connect(animeUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("Accept-Encoding", "deflate")
                        .maxBodySize(Integer.MAX_VALUE).timeout(20000);
        Connection.Response response = connection.execute();
        if (response.statusCode() == 200) {
            Document document = response.parse();
            String title = null, extra = null, cover = null, premiere = null, synopsis = null, promoVideo = null;
            ArrayList<String> genres = null;
            Integer episodes = null;
            Float rating = null;



            // Only the first content row is read. If it is missing, every scraped field stays
            // null, but a bean is still returned with the id and URL.
            Elements rows = document.select("div#content > div.row");
            if (!rows.isEmpty()) {
                Element row = rows.first();



                // eq() indexes are zero-based, so this is the second child of the first info-bar
                // cell, stored as the bean's extra text.
                elements = row.select("> div > div.callout > div.info-bar > div:eq(0) > div:eq(1)");
                if (!elements.isEmpty()) {
                    extra = elements.first().ownText().trim();
                }



                elements = row.select("> div > h4");
                if (!elements.isEmpty()) {
                    title = elements.first().ownText().trim();
                }



                // The third info-bar cell holds text such as "12 eps". Cutting it at the first
                // space gives "12", which parses to 12. Text with no space is parsed whole, and a
                // value such as "?" leaves episodes null.
                elements = row.select("> div > div.callout > div.info-bar > div:eq(2) > div:eq(1)");
                if (!elements.isEmpty()) {
                    String episodeCount = elements.first().ownText().trim();
                    int i = episodeCount.indexOf(' ');
                    if (i > 0) {
                        episodeCount = episodeCount.substring(0, i);
                    }
                    try {
                        episodes = Integer.valueOf(episodeCount);
                    } catch (Exception exception) {
                    }
                }



                // Jsoup's containsOwn matches case-insensitively, and "+ div" takes the element
                // right after the heading.
                elements = row.select("div.section-heading:containsOwn(premiere) + div > small");
                if (!elements.isEmpty()) {
                    premiere = elements.first().ownText().trim();
                }



                // Each tag link's own text becomes one genre. With no tags, genres stays null
                // rather than becoming an empty list.
                elements = row.select("div.section-heading:containsOwn(tags) + div > li > a");
                if (!elements.isEmpty()) {
                    genres = new ArrayList<>(rows.size());
                    for (Element tag : elements) {
                        genres.add(tag.ownText().trim());
                    }
                }



                // The cover is searched in the whole document, not just the row. The lazy-load
                // data-src of the first such image wins. Otherwise the first image with a plain
                // src is used.
                elements = document.select("img[data-src]");
                if (!elements.isEmpty()) {
                    cover = elements.first().attr("data-src");
                } else {
                    elements = document.select("img[src]");
                    if (!elements.isEmpty()) {
                        cover = elements.first().attr("src");
                    }
                }



                // Paragraph texts are joined with single spaces, so paragraphs "A." and "B." give
                // "A. B.".
                elements = row.select("div.expandable-text-body > p");
                if (!elements.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (Element paragraph : elements) {
                        if (builder.length() != 0) {
                            builder.append(" ");
                        }
                        builder.append(paragraph.text());
                    }
                    synopsis = builder.toString().trim();
                }



                elements = document.select("div.promotional-video > a[href]");
                if (!elements.isEmpty()) {
                    promoVideo = elements.first().attr("href");
                }



                // Text such as "8.52" becomes 8.52f. Any text that does not parse leaves rating
                // null without failing the whole call.
                elements = document.select("span.rating-box--rating");
                if (!elements.isEmpty()) {
                    try {
                        rating = Float.valueOf(elements.first().ownText().trim());
                    } catch (Exception exception) {
                    }
                }



                // text() includes descendant text. The result is stored as alternativeNames below.
                elements = document.select("div.section-heading:containsOwn(original title) + div");
                if (!elements.isEmpty()) {
                    originalTitle = elements.first().text().trim();
                }
            }



            // The bean is built even when no field was found. linked starts false, and only the
            // local merge below sets it.
            animeDetail =
                    new AnimeDetailBean(Constants.Source.LIVECHART,
                                        animeId, title, episodes, animeUrl, cover,
                                        rating, extra, false);
            animeDetail.alternativeNames = originalTitle;
            animeDetail.premiered = premiere;
            animeDetail.genres = genres;
            animeDetail.synopsis = synopsis;
            animeDetail.promoVideo = promoVideo;



            // Merge the library data stored locally
            if (context != null) {
                // Any database failure is swallowed. The scraped bean is still returned, just
                // without status, progress or the user's rating. The finally block closes the
                // database only if open succeeded.
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    LibraryAnimeDetailBean libraryAnimeDetail =
                            db.getLibraryAnimeDetail(Constants.Source.LIVECHART, animeId);
                    if (libraryAnimeDetail != null) {
                        animeDetail.status = libraryAnimeDetail.status;
                        animeDetail.episodesWatched = libraryAnimeDetail.episodesWatched;
                        animeDetail.myRating = libraryAnimeDetail.rating;
                        animeDetail.linked = true;
                    }
                } catch (Exception exception) {
                    exception.getMessage();
                } finally {
                    if (db.isOpen()) {
                        try {
                            db.close();
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }



        return animeDetail;
    }



    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String chartDate) throws IOException {
        int index;
        String year, season;
        if ((index = chartDate.indexOf('-')) < 0) {
            throw new IOException("Invalid parameter");
        }
        year = chartDate.substring(0, index);
        season = chartDate.substring(index + 1);



        // Returned even when the page can't be read, so callers get an empty list rather than
        // null.
        ArrayList<AnimeBean> animeList = new ArrayList<>(50);



        HttpConnection connection =
                (HttpConnection) Jsoup.connect(String.format("https://www.livechart.me/%1$s-%2$s/all", year, season))
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("Accept-Encoding", "deflate")
                        .maxBodySize(Integer.MAX_VALUE).timeout(20000);
        Connection.Response response = connection.execute();
        if (
            response != null &&
            response.statusCode() == 200
        ) {
            Document document = response.parse();
            // Check that the document location is a valid URL
            try {
                new URL(document.location());
            } catch (Exception exception) {
                exception.getMessage();
            }



            // If the database can't be opened, db is set to null. Entries are still built, but
            // with inLibrary false and no status.
            DbManager db = new DbManager(context);
            try {
                db.open();
            } catch (Exception exception) {
                exception.getMessage();
                db = null;
            }



            // Each article.anime element on the chart becomes at most one AnimeBean.
            Elements animeElements = document.select("main.chart > article.anime");
            if (!animeElements.isEmpty()) {
                Element element;
                Elements elements;
                String url, cover, title, avgRating, extra;
                ArrayList<String> genres;
                Integer episodes;
                Float rating;
                String animeId;
                boolean inLibrary;
                Constants.AnimeStatus animeStatus;
                LibraryAnimeDetailBean animeDetail;
                for (Iterator<Element> it = animeElements.iterator(); it.hasNext();) {
                    // A new list for each card, so beans never share one genres list.
                    genres = new ArrayList<>(10);



                    element = it.next();



                    url = null;
                    // Jsoup's attr returns an empty string, not null, when the attribute is
                    // absent. A card without data-anime-id therefore still gets a bean with an
                    // empty id and a URL ending in "/anime/".
                    animeId = element.attr("data-anime-id");
                    if (animeId != null) {
                        url = HttpRequestHelper.concat("https://www.livechart.me/anime/", animeId);
                    }
                    episodes = null;
                    elements = element.select("div.anime-episodes");
                    if (!elements.isEmpty()) {
                        // For episode text such as "12 eps × 24m", the part before the first space
                        // is "12", giving 12. Unlike getAnimeDetail, text without a space such as
                        // "12" is never parsed and leaves episodes null.
                        extra = HttpRequestHelper.text(elements);
                        int i = extra.indexOf(' ');
                        if (i > 0) {
                            String episodeCount = extra.substring(0, i);
                            try {
                                episodes = Integer.valueOf(episodeCount);
                            } catch (Exception exception) {
                            }
                        }
                    }



                    cover = null;
                    // The lazy-load data-src is preferred over src. A poster with neither leaves
                    // cover null.
                    elements = element.select("div.poster-container > img");
                    if (!elements.isEmpty()) {
                        Element poster = elements.first();
                        if (poster.hasAttr("data-src")) {
                            cover = poster.attr("data-src");
                        } else if (poster.hasAttr("src")) {
                            cover = poster.attr("src");
                        }
                    }



                    title = null;
                    elements = element.select("h3.main-title");
                    if (!elements.isEmpty()) {
                        title = elements.first().text().trim();
                    }



                    elements = element.select("ol.anime-tags > li > a");
                    if (!elements.isEmpty()) {
                        for (Iterator<Element> iTags = elements.iterator(); iTags.hasNext(); ) {
                            Element tag = iTags.next();
                            genres.add(tag.ownText().trim());
                        }
                    }



                    rating = null;
                    // The chart's average user rating. Text that does not parse as a float leaves
                    // rating null.
                    elements = element.select("div.anime-avg-user-rating");
                    if (!elements.isEmpty()) {
                        avgRating = elements.first().ownText().trim();
                        try {
                            rating = Float.valueOf(avgRating);
                        } catch (Exception exception) {
                        }
                    }



                    inLibrary = false;
                    animeStatus = null;
                    // One library lookup per card. A hit marks the bean as in the library and
                    // copies its stored status. A miss leaves both at their defaults.
                    if (db != null && animeId != null) {
                        animeDetail = db.getLibraryAnimeDetail(Constants.Source.LIVECHART, animeId);
                        if (animeDetail != null) {
                            inLibrary = true;
                        }
                        if (inLibrary) {
                            animeStatus = animeDetail.status;
                        }
                    }



                    if (animeId != null) {
                        // No extra text is scraped from the chart, so null is passed in that slot.
                        AnimeBean anime =
                                new AnimeBean(Constants.Source.LIVECHART,
                                                animeId, title, episodes,
                                                url, cover,
                                                rating, null,
                                                inLibrary);
                        anime.status = animeStatus;
                        anime.genres = genres;
                        animeList.add(anime);
                    }
                }
            }



            // Closed only after all cards are processed, because the loop queries the database for
            // each card.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }



        // Sorts case-insensitively by title, with null titles treated as "" so they come first.
        // For example, "beta" sorts before "Gamma".
        Collections.sort(animeList, (AnimeBean a, AnimeBean b) -> {
            String titleOne = a.title == null ? "" : a.title;
            String titleTwo = b.title == null ? "" : b.title;
            return titleOne.compareToIgnoreCase(titleTwo);
        });



        return animeList;
    }



    /**
     * Returns the user name shown after a successful login, or null. Steps: clear cookies, GET the
     * login form, copy its hidden and submit fields, then POST them with the credentials. Success
     * is judged only by the final URL ending in "/edit". After that, userLogged reads the name
     * from the home page.
     */
    public static String login(String email, String password) throws IOException {
        Connection.Response response;
        Elements elements;
        Element element;
        Map.Entry entry;
        Map<String, String> formData;
        String value, name;
        String loggedUser = null;



        // Delete all cookies
        CookieManager cookieManager = (CookieManager) CookieManager.getDefault();
        // Precondition: a CookieManager must be installed as the default cookie handler. Otherwise
        // this cast or call fails. Emptying the store ensures the form GET starts with no earlier
        // session.
        cookieManager.getCookieStore().removeAll();



        HttpConnection connection =
                (HttpConnection) Jsoup.connect("https://www.livechart.me/users/login")
                        .timeout(20000);
        connection
                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Accept-Encoding", "deflate")
                .method(Connection.Method.GET);
        // Only a 503 triggers the retry. The helper is called once with the same URL and user
        // agent, its own errors are ignored, and the single retry's exceptions reach the caller.
        // Any other HTTP error status is rethrown unchanged.
        try {
            response = connection.execute();
        } catch (HttpStatusException ex) {
            if (ex.getStatusCode() == 503) {
                try {
                    // Service unavailable: pass the protection check, then retry
                    Utils.getProtectedConnection(connection.request().url(), connection.request().header("User-Agent"));
                } catch (Exception exception) {
                    exception.getMessage();
                }
                response = connection.execute();
            } else {
                throw ex;
            }
        }



        if (response.statusCode() == 200) {
            Document document = response.parse();
            // Hidden and submit inputs from every form on the page are merged. Inputs without a
            // name are skipped, a missing value becomes "", and a duplicate name keeps the last
            // value seen.
            elements = document.select("form input[type=hidden], form input[type=submit]");
            formData = new HashMap<>(10);
            for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                element = it.next();
                if (element.hasAttr("name")) {
                    name = element.attr("name");
                    if (element.hasAttr("value")) {
                        value = element.attr("value");
                    } else {
                        value = null;
                    }
                    if (name != null && name.length() > 0) {
                        if (value == null) {
                            value = "";
                        }
                        formData.put(name, value);
                    }
                }
            }



            // A new connection is needed because the POST must not reuse the GET's method or data.
            // The referrer matches the form page.
            connection = (HttpConnection) Jsoup.connect("https://www.livechart.me/users/login").timeout(20000);
            connection
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .header("Accept-Encoding", "deflate")
                    .referrer("https://www.livechart.me/users/login")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .method(Connection.Method.POST);
            // HashMap order is unspecified, so the fields go out in no fixed order. The
            // credentials are always appended after them.
            for (Iterator<Map.Entry<String, String>> it = formData.entrySet().iterator(); it.hasNext();) {
                entry = it.next();
                connection.data((String) entry.getKey(), (String) entry.getValue());
            }
            connection.data("user[email]", email);
            connection.data("user[password]", password);
            response = connection.execute();
            // Jsoup follows redirects by default, so response.url() is the URL reached after them.
            // Any other final URL returns null, even with a 200 status.
            value = response.url().toExternalForm();
            if (value.endsWith("/edit")) {
                loggedUser = userLogged();
            }
        }



        return loggedUser;
    }



    /**
     * Reads the CSRF token from the home page, then POSTs to the logout URL. The _method=delete
     * field asks the server to treat the POST as a DELETE. The reply is not inspected.
     * ignoreContentType stops a non-HTML reply from throwing.
     */
    public static void logout() throws IOException {
        Element element;
        Elements elements;



        Document document =
                Jsoup.connect("https://www.livechart.me")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("Accept-Encoding", "deflate")
                        .timeout(20000)
                        .get();



        // Stays empty when the page has no csrf-token meta tag, and the logout POST is still sent.
        String csrfToken = "";
        elements = document.select("meta[name=csrf-token]");
        if (!elements.isEmpty()) {
            element = elements.first();
            csrfToken = element.attr("content");
        }



        Jsoup.connect("https://www.livechart.me/users/logout")
                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "en-US,en;q=0.9")
                .header("Accept-Encoding", "deflate")
                .timeout(20000)
                .ignoreContentType(true)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .data("_method", "delete")
                .data("authenticity_token", csrfToken)
                .method(Connection.Method.POST)
                .execute();
    }



    /**
     * Searches LiveChart for query, URL-encoded as UTF-8. The list is created only on a 200
     * response, with one entry for each result item. Beans carry no rating and no local library
     * state, and the list is then ordered by ProviderUtils.sortAnime.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(String query) throws IOException {
        ArrayList<AnimeDetailBean> foundAnimeList = null;
        Elements elements;
        Element element;



        Connection.Response response =
                Jsoup.connect(String.format("https://www.livechart.me/search?q=%1$s", URLEncoder.encode(query, "UTF8")))
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("Accept-Encoding", "deflate")
                        .timeout(20000)
                        .execute();
        if (response.statusCode() == 200) {
            Document document = response.parse();
            foundAnimeList = new ArrayList<>(10);
            // The loop below reassigns elements for each item. Iteration is unaffected because the
            // iterator was taken from this original selection.
            elements = document.select("div.anime-list > li.anime-item");
            if (!elements.isEmpty()) {
                String animeId;
                String url, cover, title, episodeCount, extra;
                String[] extraParts;
                Integer episodes;
                for (Iterator<Element> iAnimeList = elements.iterator(); iAnimeList.hasNext(); ) {
                    element = iAnimeList.next();



                    episodes = null;
                    animeId = element.attr("data-anime-id");
                    url = HttpRequestHelper.concat("https://www.livechart.me/anime/", animeId);



                    // absUrl resolves data-src against the page's base URI, so a relative poster
                    // path becomes absolute. It gives "" when the attribute is missing.
                    elements = element.select("div.anime-item-poster-wrap img.lazyload");
                    cover = null;
                    if (!elements.isEmpty()) {
                        cover = elements.first().absUrl("data-src");
                    }



                    elements = element.select("h5 > a, strong > a");
                    title = null;
                    if (!elements.isEmpty()) {
                        title = HttpRequestHelper.text(elements);
                    }



                    // Handles both the h5-nested and the standalone span.title-extra layouts. The
                    // first match is used.
                    elements = element.select("h5 > span.title-extra, span.title-extra");
                    extra = null;
                    episodeCount = null;
                    if (!elements.isEmpty()) {
                        extra = elements.first().ownText().trim();
                        // For "(TV, 12 eps)", the parentheses are removed and the text is split on
                        // commas into "TV" and " 12 eps". extra becomes "TV". Removing "eps"
                        // before "ep" turns " 12 eps" into "12", and "1 ep" into "1". Reversing
                        // that order would leave a stray "s" and the parse would fail.
                        extraParts = extra.replace("(", "").replace(")", "").split(",");
                        if (extraParts.length > 0) {
                            extra = extraParts[0].trim();
                        } else {
                            extra = null;
                        }
                        if (extraParts.length > 1) {
                            episodeCount = extraParts[1].replace("eps", "").replace("ep", "").trim();
                            try {
                                episodes = Integer.valueOf(episodeCount);
                            } catch (Exception exception) {
                            }
                        }
                    }



                    // Search results are never merged with the local library, so linked is always
                    // false here.
                    AnimeDetailBean anime =
                            new AnimeDetailBean(Constants.Source.LIVECHART,
                                                animeId, title, episodes, url, cover,
                                                null, extra, false);
                    foundAnimeList.add(anime);
                }
            }
        }



        ProviderUtils.sortAnime(foundAnimeList);



        return foundAnimeList;
    }



    /**
     * Returns the name in the user bar's link to /users/edit, or null when no such link exists,
     * meaning no session. Login and both update methods use it to check the session.
     */
    public static String userLogged() throws IOException {
        Element element;
        Elements elements;
        String loggedUser = null;



        Document document =
                Jsoup.connect("https://www.livechart.me")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                        .header("Accept-Language", "en-US,en;q=0.9")
                        .header("Accept-Encoding", "deflate")
                        .timeout(20000)
                        .get();
        elements = document.select("div.user-bar a[href$=/users/edit]");
        if (!elements.isEmpty()) {
            element = elements.first();
            loggedUser = element.ownText().trim();
        }



        return loggedUser;
    }



    /**
     * Sets only the library status of animeId for the account loggedUserName. The session is made
     * to match first, then the anime page gives a CSRF token, then the change is POSTed. Any
     * failure yields ERROR. SUCCESS only means the POST returned without an exception, since the
     * reply is not read.
     */
    public static Result updateAnime(String animeId, String loggedUserName,
                                        String email, String password,
                                            Constants.AnimeStatus animeStatus) {
        try {
            // A session for a different account is logged out and replaced. A null loggedUserName
            // never equals a signed-in name, so it always forces logout and a fresh login.
            String loggedUser = LiveChartProvider.userLogged();
            if (loggedUser == null) {
                if (LiveChartProvider.login(email, password) == null) {
                    return Result.ERROR;
                }
            } else if (!loggedUser.equals(loggedUserName)) {
                LiveChartProvider.logout();
                if (LiveChartProvider.login(email, password) == null) {
                    return Result.ERROR;
                }
            }
        } catch (Exception exception0) {
            exception0.getMessage();
            return Result.ERROR;
        }



        String animeURL = "https://www.livechart.me/anime/" + animeId;
        String csrfToken = "";
        try {
            // The token must come from a page fetched in the same session as the POST that
            // follows, or it won't match that session.
            Document document =
                    Jsoup.connect(animeURL)
                            .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                            .header("Accept-Language", "en-US,en;q=0.9")
                            .header("Accept-Encoding", "deflate")
                            .timeout(20000)
                            .get();
            Elements elements = document.select("meta[name=csrf-token]");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                csrfToken = element.attr("content");
            }
        } catch (Exception exception0) {
            exception0.getMessage();
            return Result.ERROR;
        }



        try {
            // The X-Requested-With and X-CSRF-Token headers mark this as an in-page script request
            // carrying the token. ignoreContentType lets a non-HTML reply through without
            // throwing.
            Jsoup.connect("https://www.livechart.me/library")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .header("Accept-Encoding", "deflate")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("X-CSRF-Token", csrfToken)
                    .referrer(animeURL)
                    .method(Connection.Method.POST)
                    .data("anime_id", animeId).data("status", (animeStatus == null ? "" : animeStatus.getCode(Constants.Source.LIVECHART)))
                    .execute();
        } catch (Exception exception0) {
            exception0.getMessage();
            return Result.ERROR;
        }
        return Result.SUCCESS;
    }



    /**
     * Logs in as userName if needed, then follows the library grid page by page. Each card with a
     * recognised status becomes a LibraryAnimeDetailBean. With a context, the result replaces all
     * stored LiveChart library rows. The returned bean is stamped with the current time.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String userName,
                                                        String email, String password) throws IOException {
        ArrayList<LibraryAnimeDetailBean> animeList = new ArrayList<>(10);



        // userName is inserted into the path as given. The query asks for every status, sorted by
        // title, with romaji titles.
        String pageUrl =
                String.format("https://www.livechart.me/users/%1$s/library?layout=grid&skipping=true&sort=anime.title&titles=romaji&anime_type=&progression=&season=&year=&leftovers=true&completed=true&considering=true&skipping=true&watching=true",
                                    userName);



        // Login if needed
        String loggedUser = LiveChartProvider.userLogged();
        if (loggedUser == null) {
            // The login result is not checked here, so page fetching goes ahead whatever the
            // outcome.
            LiveChartProvider.login(email, password);
        } else if (!loggedUser.equals(userName)) {
            LiveChartProvider.logout();
            LiveChartProvider.login(email, password);
        }



        // Ends when a page has no next-page link or that link can't be resolved. A page fetch that
        // fails throws out of the method before anything is stored.
        while (pageUrl != null) {
            // Get page
            Document document =
                        Jsoup.connect(pageUrl)
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                                .header("Accept-Language", "en-US,en;q=0.9")
                                .header("Accept-Encoding", "deflate")
                                .timeout(20000)
                                .maxBodySize(Integer.MAX_VALUE)
                                .get();



            Element element;
            Elements elements;



            // Get entries from document
            elements = document.select("div.schedule-card");
            if (!elements.isEmpty()) {
                Element cardContainer;
                Constants.AnimeStatus status = null;
                String animeId, animeTitle, url, cover, extra;
                Integer episodes, episodesWatched, rating;
                for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                    cardContainer = it.next();



                    // The first matching class wins, checked in this order. A card with none of
                    // the four classes gets a null status and is dropped below.
                    if (cardContainer.hasClass("watching")) {
                        status = Constants.AnimeStatus.WATCHING;
                    } else if (cardContainer.hasClass("considering")) {
                        status = Constants.AnimeStatus.PLANTOWATCH;
                    } else if (cardContainer.hasClass("skipping")) {
                        status = Constants.AnimeStatus.SKIPPING;
                    } else if (cardContainer.hasClass("completed")) {
                        status = Constants.AnimeStatus.COMPLETED;
                    } else {
                        status = null;
                    }



                    animeId = cardContainer.attr("data-anime-id");
                    url = HttpRequestHelper.concat("https://www.livechart.me/anime/", animeId);



                    animeTitle = cardContainer.attr("data-anime-title");
                    // Progress text such as "5" gives 5. An empty or non-numeric attribute leaves
                    // it null. The same holds for the episode count below.
                    extra = cardContainer.attr("data-episode-progress");
                    episodesWatched = null;
                    try {
                        episodesWatched = Integer.valueOf(extra);
                    } catch (Exception exception) {
                    }
                    extra = cardContainer.attr("data-episode-count");
                    episodes = null;
                    try {
                        episodes = Integer.valueOf(extra);
                    } catch (Exception exception) {
                    }



                    elements = cardContainer.select("div > img[data-src]");
                    cover = null;
                    if (!elements.isEmpty()) {
                        element = elements.first();
                        cover = element.attr("data-src");
                    }



                    rating = null;
                    // The user's rating must be a whole number. "8" gives 8, while "8.5" or no
                    // span leaves it null.
                    elements = cardContainer.select("span.library__user-rating");
                    if (!elements.isEmpty()) {
                        try {
                            extra = elements.first().ownText().trim();
                            rating = Integer.valueOf(extra);
                        } catch (Exception ex) {
                        }
                    }



                    // Because attr returns "" rather than null, in practice this filter drops only
                    // cards whose status is null.
                    if (status != null && animeId != null && animeTitle != null) {
                        LibraryAnimeDetailBean animeDetail =
                                new LibraryAnimeDetailBean(Constants.Source.LIVECHART,
                                                                animeId, animeTitle,
                                                                episodesWatched, episodes,
                                                                status,
                                                                url, cover,
                                                                rating, null, null,
                                                                null);
                        animeList.add(animeDetail);
                    }
                }
            }



            // Reset before each check, so the loop stops unless a next link is found and resolved.
            pageUrl = null;
            // See if there is a next page
            elements = document.select("div.row.expanded > div > a:has(i.icon-navigate_next)");
            if (!elements.isEmpty()) {
                try {
                    pageUrl = elements.first().attr("href");
                    // A relative href such as "?page=2" is resolved against the current page's
                    // URL. A malformed value stops paging instead of failing.
                    pageUrl = new URL(new URL(document.location()), pageUrl).toExternalForm();
                } catch (Exception exception) {
                    pageUrl = null;
                }
            }
        }



        LibraryAnimeBean libraryAnime = new LibraryAnimeBean(Constants.Source.LIVECHART, new Date(), animeList);
        if (context != null) {
            DbManager db = new DbManager(context);
            try {
                db.open();
                // Clearing and repopulating run in one transaction. If populating throws,
                // setTransactionSuccessful is never reached, endTransaction rolls back, and the
                // earlier stored library stays in place.
                db.database.beginTransaction();
                db.clearLibraryAnime(Constants.Source.LIVECHART);
                db.populateLibraryAnime(libraryAnime);
                db.database.setTransactionSuccessful();
            } catch (Exception exception) {
                exception.getMessage();
            } finally {
                // endTransaction runs only while the database is open. Errors while ending or
                // closing are ignored, and the scraped result is still returned.
                if (db.isOpen()) {
                    try {
                        db.database.endTransaction();
                        db.close();
                    } catch (Exception exception) {
                    }
                }
            }
        }



        return libraryAnime;
    }



    /**
     * Full library update: status, episodes watched and rating for animeId, using the same session
     * and token steps as the status-only overload. When anime is not null, its episodesWatched and
     * myRating are refreshed from the JSON reply. Every failure, including a bad reply, yields
     * ERROR.
     */
    public static Result updateAnime(String animeId, Integer episodesWatched, Constants.AnimeStatus status, Integer rating,
                                                String loggedUserName, String email, String password,
                                                        AnimeDetailBean anime) {
        String animeURL, csrfToken;
        Elements csrfElements;
        Connection jsoupConnection;
        Connection.Response response;
        try {
            String loggedUser = LiveChartProvider.userLogged();
            if (loggedUser == null) {
                if (LiveChartProvider.login(email, password) == null) {
                    return Result.ERROR;
                }
            } else if (!loggedUser.equals(loggedUserName)) {
                LiveChartProvider.logout();
                if (LiveChartProvider.login(email, password) == null) {
                    return Result.ERROR;
                }
            }



            animeURL = "https://www.livechart.me/anime/" + animeId;



            jsoupConnection = Jsoup.connect(animeURL);
            ((HttpConnection) jsoupConnection)
                            .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                            .header("Accept-Language", "en-US,en;q=0.9")
                            .header("Accept-Encoding", "deflate")
                            .timeout(20000);
            Document document = jsoupConnection.get();
            csrfElements = document.select("meta[name=csrf-token]");
            // An empty token is sent when the page has no csrf-token meta tag.
            csrfToken = csrfElements.isEmpty() ? "" : csrfElements.first().attr("content");



            jsoupConnection = Jsoup.connect("https://www.livechart.me/library");
            ((HttpConnection) jsoupConnection)
                            .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                            .header("Accept-Language", "en-US,en;q=0.9")
                            .header("Accept-Encoding", "deflate")
                            .timeout(20000)
                            .ignoreContentType(true)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .header("X-CSRF-Token", csrfToken)
                            .referrer(animeURL)
                            .method(Connection.Method.POST)
                            .data("anime_id", animeId).data("status", (status == null ? "" : status.getCode(Constants.Source.LIVECHART)));



            // Precondition: episodesWatched must be non-null. A null value throws here, before the
            // POST is sent, and the method returns ERROR.
            jsoupConnection =
                    jsoupConnection.data("episodes_watched", episodesWatched.toString());
            // Rating rules: null or 0 sends an empty value, a positive number is sent as is (7
            // gives "7"), and a negative value such as -1 leaves the rating field out of the
            // request entirely.
            if (rating == null || rating.intValue() >= 0) {
                jsoupConnection =
                        jsoupConnection.data("rating", rating == null || rating == 0 ? "" : rating.toString());
            }



            response = jsoupConnection.execute();
            // The reply body is expected to be JSON. A non-JSON body throws and yields ERROR even
            // though the POST was already sent. A missing or null "rating" clears
            // anime.myRating. A missing "episodes_watched" keeps the current value.
            if (anime != null) {
                String json = response.body();
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("episodes_watched") && !jsonObject.isNull("episodes_watched")) {
                    anime.episodesWatched = Integer.valueOf(jsonObject.getInt("episodes_watched"));
                }
                if (jsonObject.has("rating") && !jsonObject.isNull("rating")) {
                    anime.myRating = Integer.valueOf(jsonObject.getInt("rating"));
                } else {
                    anime.myRating = null;
                }
            }
        } catch (Exception exception) {
            exception.getMessage();
            return Result.ERROR;
        }



        // Reached only when the POST and, if anime was given, the JSON parse both succeeded.
        return Result.SUCCESS;
    }

}
