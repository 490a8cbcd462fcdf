/*
 * Scrapes a drama-tracking site's HTML pages with Jsoup and turns them into list, search, detail,
 * recommendation and review beans. It also edits the signed-in user's list through the site's JSON
 * watch-action endpoint. Session state lives in the process-wide default CookieHandler, which must
 * be a CookieManager: login empties it before signing in, and getSessionToken reads the jl_sess
 * cookie back out of it, so the Jsoup requests are expected to store and send cookies through it.
 * Each write method first makes sure the session belongs to the requested user, then reads the
 * entry's current JSON, sends an OPTIONS request and finally a PATCH or DELETE through a new
 * OkHttp client. That client gets the session only as a token query parameter. The local DbManager
 * library is read to mark scraped titles, and getLibraryAnime replaces it with the freshly scraped
 * list.
 */
package net.melvono.kamuy.provider;

import android.content.Context;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.ReviewBean;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Holds static methods only. Each method that needs the database opens its own DbManager, so calls
 * share nothing but the default cookie store and the local database.
 */
public class MyDramaListProvider {

    /**
     * Builds the user's full list from their public list page, sorted by title, and stores it as
     * this source's library when a context is given. Images come from the stored library where
     * possible and otherwise from one JSON request per entry; that request needs the session
     * token, which is why the method signs in first. A failure on the list page itself propagates
     * as IOException, while a failure on a single entry only leaves that entry's fields null.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String username,
                                                   String email, String password) throws IOException {

        /* API Endpoint */
        String animeListURL = String.format ("https://mydramalist.com/dramalist/%1$s", username);

        /* Login */
        String loggedUser = userLogged ();
        // Signs in when nobody is signed in, and switches accounts when another user is, so the
        // jl_sess cookie read below belongs to this username. The result of login is not checked
        // here: after a failed sign-in getSessionToken may return null, and then the per-entry
        // image requests are skipped.
        if (loggedUser == null)
            login (email, password);

        else if (! loggedUser.equals (username)) {
            logout ();
            login (email, password);
        }

        /* Recupero la lista d'anime già salvati dal database locale (per vedere, per esempio, se l'immagine è già stata scaricata) */
        LibraryAnimeBean libraryAnimeDB = null;
        // With a null context no stored library is read and nothing is saved at the end, so every
        // image goes through the JSON request, or stays null when there is no token.
        if (context != null) {
            DbManager dbManager = new DbManager (context);
            dbManager.open ();
            libraryAnimeDB = dbManager.getLibraryAnime (Constants.Source.MY_DRAMA_LIST);

            /* Close database */
            if (dbManager.isOpen ()) {
                // A failing close is ignored so it cannot abort a fetch whose stored data was
                // already read.
                try {
                    dbManager.close ();
                } catch (Exception e) {
                }
            }
        }

        /* Aggiungo gli identificativi delle librerie anime del db all'interno di una mappa (Id -> Immagine) */
        Map <String, String> animeIds = new HashMap <> (100);
        // The map goes from entry id to the image value to reuse; an id found here skips the
        // per-entry JSON request later on. The capacity of 100 is only an initial size.
        if ( libraryAnimeDB != null ) {

            ArrayList <LibraryAnimeDetailBean> animeList = libraryAnimeDB.animes;
            if ( animeList != null ) {

                for ( LibraryAnimeDetailBean anime : animeList ) {

                    // The stored japaneseTitle field is the value this map takes as the image.
                    // Entries where it is null are left out, so their image is requested again.
                    String imageUrl = anime.japaneseTitle;
                    if ( imageUrl != null )
                        animeIds.put (anime.animeId, imageUrl);
                }
            }
        }

        /* Connect to web page */
        Connection connection = Jsoup.connect (animeListURL);
        ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        // Jsoup's get throws HttpStatusException, an IOException, on an error status, which ends
        // the method before any database write. A maxBodySize of Integer.MAX_VALUE keeps a long
        // list from being cut off at Jsoup's default body limit.
        Document doc = connection
                .timeout (20000)
                .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                .get ();

        /* JL Session Token */
        String jlToken = getSessionToken ();

        /* Stati anime */
        List <String> watchingStateArray = Arrays.asList (
                "Currently Watching",
                "Completed",
                "Plan to Watch",
                "On-hold",
                "Dropped");

        // Collects entries of every state into one list; the initial capacity of 10 grows as
        // needed.
        ArrayList <LibraryAnimeDetailBean> animeList = new ArrayList <> (10);

        // Each label is used twice: as the heading text the selector below matches to find that
        // state's box, and as the key mapped to a status. The order of the list sets insertion
        // order, which the title sort at the end replaces.
        for (String watchingState : watchingStateArray) {

            Constants.AnimeStatus animeStatus = null;
            if (watchingState.equals ("Currently Watching"))
                animeStatus = Constants.AnimeStatus.WATCHING;
            else if (watchingState.equals ("Completed"))
                animeStatus = Constants.AnimeStatus.COMPLETED;
            else if (watchingState.equals ("Plan to Watch"))
                animeStatus = Constants.AnimeStatus.PLANTOWATCH;
            else if (watchingState.equals ("On-hold"))
                animeStatus = Constants.AnimeStatus.ONHOLD;
            else if (watchingState.equals ("Dropped"))
                animeStatus = Constants.AnimeStatus.DROPPED;

            // A label with no matching status is skipped rather than producing entries with a null
            // status; each of the five labels above maps to one.
            if ( animeStatus == null )
                continue;

            /* Estraggo la lista di anime attraverso l'apposito selettore JQuery */
            Elements animeListHtml = doc.select ("div.style-default > div.box:has(div.box-header > h3:contains("+watchingState+")) > div.mylist table tr[id]");
            // Only table rows that carry an id attribute are taken, from the box whose h3 heading
            // contains the label. A state with no entries gives an empty selection and is skipped.
            // Jsoup's :contains matches text case-insensitively and as a substring.
            if ( animeListHtml.isEmpty () )
                continue;

            for ( Element animeHtml: animeListHtml ) {

                /* Id */
                String animeId = null;
                // The id comes from the data-id of the row's manage button. A row without one
                // keeps a null id and is dropped after parsing.
                Elements idElements = animeHtml.select ("button.btn-manage-list[data-id]");
                if ( ! idElements.isEmpty () )
                    animeId = idElements.first ().attr ("data-id");

                /* Title */
                String title = null;

                /* Link */
                String link = null;
                Elements linkElements = animeHtml.select ("a.title");
                if ( ! linkElements.isEmpty () ) {
                    // The title comes from the anchor's title attribute, not its text. Title and
                    // link both stay null when the row has no a.title.
                    title = linkElements.first ().attr ("title");
                    // Relative hrefs are resolved against the page's base URI, so a path such as
                    // /some-title becomes an absolute address on the same host. A malformed href
                    // throws MalformedURLException out of the whole method.
                    link = new URL (new URL (doc.baseUri ()), linkElements.first ().attr ("href")).toExternalForm ();
                }

                /* Image */
                String image = null;
                // For ids found in the map the cached value is reused. For any other id, one JSON
                // request is made, and only when a session token exists. With 40 rows of which 35
                // are cached, 5 requests go out; without a token those 5 keep a null image.
                if ( ! animeIds.containsKey (animeId) && jlToken != null ) {

                    try {

                        // The token travels as a query parameter on this entry's watch-action URL.
                        String animeDetailedURL = String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, jlToken);
                        Connection connectionDetailed = Jsoup.connect (animeDetailedURL);
                        ((HttpConnection) connectionDetailed).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

                        // ignoreContentType is needed because Jsoup otherwise refuses a response
                        // that is not HTML, and this body is JSON.
                        Connection.Response responseDetailed = connectionDetailed
                                .timeout (20000)
                                .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                                .referrer (String.format ("https://mydramalist.com/dramalist/%1$s", username))
                                .ignoreContentType (true)
                                .header ("X-Requested-With", "XMLHttpRequest")
                                .header ("Accept", "application/json")
                                .method (Connection.Method.GET)
                                .execute ();

                        String jsonBodyDetailed = responseDetailed.body ();

                        try {

                            // Expects a title object holding a thumbnail string. Its t.jpg text is
                            // replaced with c.jpg, so a name ending abc1t.jpg becomes abc1c.jpg. A
                            // missing key leaves the image null. JSON and network errors are
                            // swallowed per entry so that one bad response does not stop the list.
                            JSONObject jsonObjectDetailed = new JSONObject (jsonBodyDetailed);
                            if (jsonObjectDetailed.has ("title") && ! jsonObjectDetailed.isNull ("title")) {

                                JSONObject jsonObjectDetailedTitle = jsonObjectDetailed.getJSONObject ("title");
                                if (jsonObjectDetailedTitle.has ("thumbnail") && ! jsonObjectDetailedTitle.isNull ("thumbnail"))
                                    image = jsonObjectDetailedTitle.getString ("thumbnail").replace ("t.jpg", "c.jpg");
                            }
                        }

                        catch (JSONException e) {
                            e.getMessage ();
                        }

                    } catch (IOException e) {
                        e.getMessage ();
                    }

                } else if ( animeIds.containsKey (animeId) ) {
                    // This branch is reached both when the id is cached and when there is no
                    // token; only the cached case assigns an image.
                    image = animeIds.get (animeId);
                }

                /* Type */
                String type = null;
                // Jsoup's :eq is zero-based, so td:eq(4) is the fifth cell of the row. Only the
                // cell's own text is kept, not text inside its child elements.
                Elements typeElements = animeHtml.select ("td:eq(4)");
                if ( ! typeElements.isEmpty () ) {
                    type = typeElements.first ().ownText ().trim ();
                }

                /* Score */
                Integer score = null;
                // The score span sits in the sixth cell. Its text is parsed as a float and
                // truncated, so 8.5 becomes 8 and 9.9 becomes 9. Text that is not a number, such
                // as an empty span, leaves score null.
                Elements scoreElements = animeHtml.select ("td:eq(5) span.score");
                if ( ! scoreElements.isEmpty () ) {

                    try {

                        final Float scoreFloat = Float.valueOf (scoreElements.first ().ownText ());
                        if ( scoreFloat != null )
                            score = scoreFloat.intValue ();

                    } catch ( Exception e) {
                        e.getMessage ();
                    }
                }

                /* Episodes seen */
                Integer episodeSeen = null;
                Elements episodesElements = animeHtml.select ("span.episode-seen");
                if ( ! episodesElements.isEmpty () ) {

                    try {
                        // Parsed as a whole number: "12" gives 12. Text such as "" or "?" throws
                        // NumberFormatException, which is caught and leaves the count null.
                        episodeSeen = Integer.valueOf (episodesElements.first ().ownText ());
                    } catch ( Exception e ) {
                        e.getMessage ();
                    }
                }

                /* Total episodes */
                Integer aired = null;
                Elements airedElements = animeHtml.select ("span.episode-total");
                if ( ! airedElements.isEmpty () ) {

                    try {
                        // Uses the same parsing as the seen count, applied to the total-episodes
                        // span.
                        aired = Integer.valueOf (airedElements.first ().ownText ());
                    } catch ( Exception e ) {
                        e.getMessage ();
                    }
                }

                // Rows without an id or a title are dropped only here, after their image may
                // already have been requested.
                if ( animeId == null || title == null )
                    continue;

                // Each entry is built with this source, the parsed values and the status of the
                // current box. The two remaining arguments are passed as null.
                animeList.add (new LibraryAnimeDetailBean (Constants.Source.MY_DRAMA_LIST, animeId, title, episodeSeen, aired,
                                                           animeStatus, link, image, score, null, type, null));
            }
        }

        /* Ordino */
        Collections.sort (animeList, (o1, o2) -> o1.title.compareToIgnoreCase (o2.title));

        // The library carries the current time as its date, along with the sorted list.
        LibraryAnimeBean libraryAnime = new LibraryAnimeBean (Constants.Source.MY_DRAMA_LIST, new Date (), animeList);

        // Saving replaces the stored library for this source. The old rows are cleared and the new
        // ones written between beginTransaction and endTransaction, and setTransactionSuccessful
        // is reached only when both steps succeed, so a failure part-way leaves the transaction
        // unmarked.
        if (context != null) {

            /* Save the library anime in database */
            DbManager dbManager = new DbManager (context);

            try {

                dbManager.open ();
                dbManager.database.beginTransaction ();

                /* Delete library */
                dbManager.clearLibraryAnime (Constants.Source.MY_DRAMA_LIST);

                /* Create library */
                dbManager.populateLibraryAnime (libraryAnime);

                dbManager.database.setTransactionSuccessful ();

            } catch (Exception e) {
                // A failed save is swallowed; the freshly scraped library is still returned.
                e.getMessage ();

            } finally {

                /* Close database */
                if (dbManager.isOpen ()) {

                    try {
                        // endTransaction runs before close, in finally, so the transaction begun
                        // above is ended whenever the database is still open.
                        dbManager.database.endTransaction ();
                        dbManager.close ();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return libraryAnime;
    }


    /**
     * Scrapes a page of title rows into AnimeBeans and marks those already in the local library
     * with their stored status. It returns an empty list rather than null when the page gives no
     * usable rows. An IOException from the request itself propagates.
     */
    public static ArrayList <AnimeBean> getAnimeListFromPage (Context context, String url) throws IOException {

        final ArrayList <AnimeBean> animeList = new ArrayList <> (50);

        /* Connect to web page */
        Connection connection = Jsoup.connect (url);
        ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection
                .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                .timeout (20000)
                .execute ();

        // Any status other than 200 yields the empty list instead of an attempt to parse the page.
        if ( response == null || response.statusCode () != 200 )
            return animeList;

        /* Parse */
        Document doc = response.parse ();
        URL baseURL;
        try {
            // This base URL is used to resolve cover links. If the document's base URI cannot be
            // parsed, links are left null instead of failing the method.
            baseURL = new URL (doc.baseUri ());
        } catch ( Exception e ) {
            baseURL = null;
            e.getMessage ();
        }

        // One database connection is opened for the whole loop and closed after it. If opening
        // fails, the manager is set to null and every row is treated as not in the library.
        DbManager dbManager = new DbManager (context);
        try {
            dbManager.open ();
        } catch ( Exception e ) {
            dbManager = null;
            e.getMessage ();
        }

        /* Estraggo la lista di anime attraverso l'apposito selettore JQuery */
        Elements animeListHtml = doc.select ("div.box-body > div.row");
        // Each div.row inside a box body is one title.
        if ( ! animeListHtml.isEmpty () ) {

            for ( Element animeHtml: animeListHtml ) {

                /* Id */
                String animeId = null;
                // The id comes from the data-id of the heading link.
                Elements idElements = animeHtml.select ("div.content > h6 > a[data-id]");
                if ( ! idElements.isEmpty () )
                    animeId = idElements.first ().attr ("data-id");

                /* Link */
                String link = null;
                // The link comes from the cover anchor and is made absolute only when a base URL
                // is known.
                Elements linkElements = animeHtml.select ("div.cover > div.item >a");
                if ( ! linkElements.isEmpty () ) {

                    final String href = linkElements.first ().attr ("href");
                    if ( baseURL != null )
                        link = new URL (baseURL, href).toExternalForm ();
                }

                /* Image */
                String image = null;
                // The cover src is kept exactly as found, with no suffix change.
                Elements imageElements = animeHtml.select ("div.cover img.cover");
                if ( ! imageElements.isEmpty () )
                    image = imageElements.first ().attr ("src");

                /* Title */
                String title = null;
                Elements titleElements = animeHtml.select ("div.content > h6.title > a");
                if ( ! titleElements.isEmpty () )
                    title = titleElements.first ().ownText ().trim ();

                /* Type */
                String type = null;
                // Type is the muted text up to the first dash: "Drama - Season 1, 16 Episodes"
                // gives "Drama". With no dash, or a dash in the first position, the whole trimmed
                // text is kept.
                Elements typeElements = animeHtml.select ("div.content > span.text-muted");
                if ( ! typeElements.isEmpty () ) {

                    type = typeElements.first ().ownText ().trim ();
                    final int index = type.indexOf ('-');
                    if ( index > 0 )
                        type = type.substring (0, index).trim ();
                }

                /* Episodes & Aired */
                Integer episodes = null;
                // The same muted span also holds the count after the first comma. Replacing
                // "Episodes" before "Episode" matters, because the other order would turn "16
                // Episodes" into "16 s". From "Drama - Season 1, 16 Episodes" the text becomes
                // "Drama - Season 1, 16", then "16" after the comma, giving 16.
                Elements episodesElements = animeHtml.select ("div.content > span.text-muted");
                if ( ! episodesElements.isEmpty () ) {

                    String episodesStr = episodesElements.first ().ownText ().replace ("Episodes", "").replace ("Episode", "").trim ();
                    final int index = episodesStr.indexOf (',');
                    // Without a comma after the first character no count is read and episodes
                    // stays null. A second comma makes the remainder unparsable, which also leaves
                    // it null.
                    if ( index > 0 ) {

                        episodesStr = episodesStr.substring (index + 1).trim ();
                        try {
                            episodes = Integer.valueOf (episodesStr);
                        } catch ( Exception e ) {
                            e.getMessage ();
                        }
                    }
                }

                /* Score */
                Float score = null;
                // The score keeps its decimals, so "8.7" gives 8.7; text that is not a number
                // leaves it null.
                Elements scoreElements = animeHtml.select ("div.content span.score");
                if ( ! scoreElements.isEmpty () ) {

                    try {
                        score = Float.valueOf (scoreElements.first ().ownText ().trim ());
                    } catch ( Exception e ) {
                        e.getMessage ();
                    }
                }

                /* Stato di visione */
                boolean isLibrary = false;
                Constants.AnimeStatus status = null;
                // One database lookup is made per row that has an id. A stored entry sets
                // isLibrary and copies its status; otherwise status stays null.
                if ( dbManager != null && animeId != null ) {

                    final LibraryAnimeDetailBean libraryAnimeDetail = dbManager.getLibraryAnimeDetail (Constants.Source.MY_DRAMA_LIST, animeId);
                    isLibrary = (libraryAnimeDetail != null);
                    if ( isLibrary )
                        status = libraryAnimeDetail.status;
                }

                if ( animeId == null || title == null )
                    continue;

                // Status is not a constructor argument, so it is set on the bean afterwards.
                final AnimeBean animeBean = new AnimeBean (Constants.Source.MY_DRAMA_LIST, animeId, title, episodes, link, image, score, type, isLibrary);
                animeBean.status = status;

                animeList.add (animeBean);
            }
        }

        // The database is closed only when it was opened successfully.
        if ( dbManager != null && dbManager.isOpen () )
            dbManager.close ();

        return animeList;
    }


    //region MY DRAMA LIST ACCOUNT


    public static String login (String email, String password) throws IOException {

        /* Clear cookies */
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault ();
        // The whole cookie store is emptied first, so no session from an earlier account goes out
        // with the sign-in request. The cast needs the default handler to be a CookieManager: any
        // other handler throws ClassCastException, and a missing one throws NullPointerException.
        cookieManager.getCookieStore ().removeAll ();

        final String loginURL = "https://mydramalist.com/signin";

        /* Jsoup */
        Connection connectionLogin = Jsoup.connect (loginURL);
        ((HttpConnection) connectionLogin).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        // Sends a form POST to the sign-in page with that page as referrer. Jsoup follows
        // redirects by default, and the check below depends on that.
        connectionLogin = connectionLogin
                .timeout (20000)
                .referrer (loginURL)
                .header ("Content-Type", "application/x-www-form-urlencoded")
                .method (Connection.Method.POST);

        // The email is sent in the form field named username.
        connectionLogin.data ("username", email);
        connectionLogin.data ("password", password);

        Connection.Response response = connectionLogin.execute ();
        // Because redirects are followed, response.url() is the final address. Sign-in counts as
        // successful only when that address ends with /profile, and the name is then read back
        // through userLogged with one more request. Any other final address returns null.
        if ( response.url ().toExternalForm ().endsWith ("/profile") )
            return userLogged ();
        else
            return null;
    }

    /**
     * Sends a plain GET to the sign-out address with the site root as referrer. The response is
     * ignored, and only an IOException reports a failure.
     */
    public static void logout () throws IOException {

        final String logoutURL = "https://mydramalist.com/signout";

        Connection logoutConnection = Jsoup.connect (logoutURL);
        ((HttpConnection) logoutConnection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        logoutConnection
                .timeout (20000)
                .referrer ("https://mydramalist.com")
                .method (Connection.Method.GET)
                .execute ();
    }

    /**
     * Reports which account the current cookies belong to by loading the home page and reading the
     * profile link in the header's user menu. It returns null when that link is absent, and
     * callers treat that as nobody signed in.
     */
    public static String userLogged () throws IOException {

        Connection connection = Jsoup.connect ("https://mydramalist.com");
        ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Document document = connection
                .timeout (20000)
                .get ();

        String username = null;
        // href*= matches any href that contains /profile/, and only the first match is used.
        Elements linkElements = document.select ("ul.header-user > li > div.dropdown-menu > a[href*=/profile/]");
        if ( ! linkElements.isEmpty () ) {

            String link = linkElements.first ().attr ("href");
            // The href is made absolute first, so Utils.getUrlPart with index 3 always works on a
            // full URL whatever form the page used. The part it returns is taken as the username,
            // which callers compare with the requested one.
            link = new URL (new URL (document.baseUri ()), link).toExternalForm ();

            username = Utils.getUrlPart (link, 3);
        }

        return username;
    }

    /**
     * Reads the jl_sess cookie value for the site root from the default CookieManager without any
     * network call. Returns null when no such cookie is stored.
     */
    public static String getSessionToken () {

        final CookieManager cookieManager = ((CookieManager) ((CookieManager) CookieHandler.getDefault ()));
        final CookieStore cookieStore = cookieManager.getCookieStore ();
        // CookieStore.get(URI) returns the cookies whose domain and path match that URI, so
        // cookies set for the site's host are found here.
        final List <HttpCookie> cookieList = cookieStore.get (URI.create ("https://mydramalist.com"));
        if ( cookieList != null ) {

            for ( HttpCookie cookie: cookieList ) {

                // The first cookie with exactly this name wins; names are compared
                // case-sensitively.
                if ( "jl_sess".equals (cookie.getName ()) )
                    return cookie.getValue ();
            }
        }

        return null;
    }

    /**
     * Update anime status
     */
    public static Result updateAnime (String animeId, String username,
                                      String email, String password, Constants.AnimeStatus animeStatus) {

        // ----------------
        // LOGIN
        // ----------------

        /* Login */
        String loggedUser = null, sessionToken = null;
        // Everything runs inside one try, so any exception, from a network error to a null
        // animeStatus, ends in Result.ERROR.
        try {

            // The session must belong to username before anything is written. If nobody is signed
            // in, the method signs in; if another account is signed in, it signs out and signs in;
            // if the same account is signed in, the session is reused. A null from login means
            // sign-in failed, and nothing is sent.
            loggedUser = userLogged ();
            if ( loggedUser == null ) {

                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;

            } else if ( ! loggedUser.equals (username) ) {

                logout ();
                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;
            }

            // The token is read only after the login steps, so it comes from the current session's
            // cookies.
            sessionToken = getSessionToken ();

            // ----------------
            // ANIME INFOS
            // ----------------

            final String animeURL = String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken);

            Connection connection = Jsoup.connect (animeURL);
            ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // Loads the entry's current record so the PATCH below can send every field back with
            // only the status changed. A request error throws to the outer catch.
            Connection.Response response = connection
                    .timeout (20000)
                    .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                    .referrer (String.format ("https://mydramalist.com/dramalist/%1$s", username))
                    .ignoreContentType (true)
                    .header ("Accept", "application/json")
                    .method (Connection.Method.GET)
                    .execute ();

            String responseBody = response.body ();

            // When a data object is present, missing score, priority and rewatch fields become 0,
            // a missing date_start becomes "0000-00-00", and missing note and tags become empty
            // text. id, watchStatus and episodeSeen stay null. Without a data object every
            // variable keeps the initial value set here.
            Integer watchStatus = null, episodeSeen = null, priority = null, rewatchValue = null, timesRewatched = null;
            boolean socialFacebook = false, watchStatusExisting = false;
            Double score = null;
            Long id = null;
            String note = "", tags = "", dateStart = "0000-00-00", dateFinish = "0000-00-00";
            try {

                JSONObject jsonObject = new JSONObject (responseBody);
                // A data value that is not an object leaves every field at its initial value, so
                // watchStatus stays null and the method returns ERROR below.
                if (jsonObject.has ("data") && ! jsonObject.isNull ("data") && jsonObject.get ("data") instanceof JSONObject) {

                    JSONObject jsonObjectData = jsonObject.getJSONObject ("data");
                    id = (jsonObjectData.has ("id") && ! jsonObjectData.isNull ("id"))
                            ? jsonObjectData.getLong ("id") : null;

                    watchStatus = (jsonObjectData.has ("watch_status") && ! jsonObjectData.isNull ("watch_status"))
                            ? jsonObjectData.getInt ("watch_status") : null;

                    episodeSeen = (jsonObjectData.has ("episode_seen") && ! jsonObjectData.isNull ("episode_seen"))
                            ? jsonObjectData.getInt ("episode_seen") : null;

                    // The ternary yields a double, so a missing score becomes 0.0 and is sent as
                    // "0.0"; a stored 7.5 is sent back as "7.5".
                    score = (jsonObjectData.has ("score") && ! jsonObjectData.isNull ("score"))
                            ? jsonObjectData.getDouble ("score") : 0;

                    priority = (jsonObjectData.has ("priority") && ! jsonObjectData.isNull ("priority"))
                            ? jsonObjectData.getInt ("priority") : 0;

                    timesRewatched = (jsonObjectData.has ("times_rewatched") && ! jsonObjectData.isNull ("times_rewatched"))
                            ? jsonObjectData.getInt ("times_rewatched") : 0;

                    rewatchValue = (jsonObjectData.has ("rewatch_value") && ! jsonObjectData.isNull ("rewatch_value"))
                            ? jsonObjectData.getInt ("rewatch_value") : 0;

                    dateStart = (jsonObjectData.has ("date_start") && ! jsonObjectData.isNull ("date_start"))
                            ? jsonObjectData.getString ("date_start") : "0000-00-00";

                    // date_finish keeps "0000-00-00" when absent, the same fallback date_start
                    // gets through its ternary.
                    if ( jsonObjectData.has ("date_finish") && ! jsonObjectData.isNull ("date_finish") )
                        dateFinish = jsonObjectData.getString ("date_finish");

                    note = (jsonObjectData.has ("note") && ! jsonObjectData.isNull ("note"))
                            ? jsonObjectData.getString ("note") : "";

                    tags = (jsonObjectData.has ("tags") && ! jsonObjectData.isNull ("tags"))
                            ? jsonObjectData.getString ("tags") : "";

                    // The boolean status field is separate from watch_status and is sent back
                    // unchanged in the form's status field.
                    watchStatusExisting = jsonObjectData.has ("status") && ! jsonObjectData.isNull ("status")
                            ? jsonObjectData.getBoolean ("status") : false;

                    // social.facebook is read only when social is a JSON object; otherwise the
                    // flag stays false.
                    if ( jsonObjectData.has ("social") && ! jsonObjectData.isNull ("social") && jsonObjectData.get ("social") instanceof JSONObject ) {

                        final JSONObject jsonObjectSocial = jsonObjectData.getJSONObject ("social");
                        socialFacebook = jsonObjectSocial.has ("facebook") && ! jsonObjectSocial.isNull ("facebook")
                                ? jsonObjectSocial.getBoolean ("facebook") : false;
                    }
                }
            }

            catch ( JSONException e ) {
                // A body that is not valid JSON leaves watchStatus null, and the next check turns
                // that into ERROR.
                e.getMessage ();
            }

            // Without watch_status no usable record came back, so nothing is sent. This overload
            // tests watchStatus, while the other two test id.
            if ( watchStatus == null )
                return Result.ERROR;

            // ----------------
            // OPTIONS (CORS)
            // ----------------

            final OkHttpClient.Builder builder = new OkHttpClient.Builder ();
            // Each call builds its own client with 20 seconds to connect and 60 to read. The
            // client is built without a cookie jar, so the session reaches the server only through
            // the token parameter.
            builder.connectTimeout (20000, TimeUnit.MILLISECONDS);
            builder.readTimeout (60 * 1000, TimeUnit.MILLISECONDS);

            final OkHttpClient client = builder.build ();

            final Request.Builder requestBuilderOptions = new Request.Builder ();
            // An OPTIONS request to the same URL comes before the PATCH. Its status is not
            // checked; only an IOException stops the update.
            requestBuilderOptions.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilderOptions.addHeader ("Accept", "text/html");
            requestBuilderOptions.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));
            requestBuilderOptions.method ("OPTIONS", null);

            final Request requestOptions = requestBuilderOptions.build ();

            final Call callOptions = client.newCall (requestOptions);
            // Closing the response right away releases its connection without reading the body.
            callOptions.execute ().close ();

            // ----------------
            // UPDATE ANIME
            // ----------------

            final Request.Builder requestBuilder = new Request.Builder ();
            requestBuilder.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilder.addHeader ("Accept", "application/json");
            requestBuilder.addHeader ("Content-Type", "application/x-www-form-urlencoded");
            requestBuilder.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));

            // watch_status is the only value taken from the arguments, converted with
            // animeStatus.getCode for this source. Every other field is sent back exactly as read
            // above, so episodes, score, dates, note and tags go out with their stored values.
            final RequestBody requestBody = new FormBody.Builder ()
                                                .add ("watch_status", animeStatus.getCode (Constants.Source.MY_DRAMA_LIST))
                                                .add ("episode_seen", String.valueOf (episodeSeen))
                                                .add ("id", String.valueOf (id))
                                                .add ("social[facebook]", String.valueOf (socialFacebook))
                                                .add ("score", String.valueOf (score))
                                                .add ("priority", String.valueOf (priority))
                                                .add ("times_rewatched", String.valueOf (timesRewatched))
                                                .add ("rewatch_value", String.valueOf (rewatchValue))
                                                .add ("date_start", dateStart)
                                                .add ("date_finish", dateFinish)
                                                .add ("note", note)
                                                .add ("tags", tags)
                                                .add ("status", String.valueOf (watchStatusExisting))
                                                .build ();

            // The form body goes out as a PATCH on the same watch-action URL.
            requestBuilder.method ("PATCH", requestBody);

            final Request request = requestBuilder.build ();

            final Call call = client.newCall (request);

            // try-with-resources closes the response. Only HTTP 200 counts as success; any other
            // code falls through to ERROR.
            try (Response patchResponse = call.execute ()) {
                if ( patchResponse.code () == 200 )
                    return Result.SUCCESS;
            }

        } catch ( Exception e ) {
            e.getMessage ();
        }

        return Result.ERROR;
    }

    /**
     * Update anime episodes watched
     */
    public static Result updateAnime (String animeId, String username,
                                      String email, String password, Integer episode) {

        // ----------------
        // LOGIN
        // ----------------

        /* Login */
        String loggedUser = null, sessionToken = null;
        // Follows the same flow as the status overload, but here only episode_seen comes from the
        // argument.
        try {

            // The same account check runs first, signing in or switching accounts before anything
            // is written.
            loggedUser = userLogged ();
            if ( loggedUser == null ) {

                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;

            } else if ( ! loggedUser.equals (username) ) {

                logout ();
                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;
            }

            sessionToken = getSessionToken ();

            // ----------------
            // ANIME INFOS
            // ----------------

            final String animeURL = String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken);

            Connection connection = Jsoup.connect (animeURL);
            ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // Reads the record whose fields the PATCH sends back.
            Connection.Response response = connection
                    .timeout (20000)
                    .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                    .referrer (String.format ("https://mydramalist.com/dramalist/%1$s", username))
                    .ignoreContentType (true)
                    .header ("Accept", "application/json")
                    .method (Connection.Method.GET)
                    .execute ();

            String responseBody = response.body ();

            Integer watchStatus = null, episodeSeen = null, priority = null, rewatchValue = null, timesRewatched = null;
            boolean socialFacebook = false, watchStatusExisting = false;
            Double score = null;
            Long id = null;
            String note = "", tags = "", dateStart = "0000-00-00", dateFinish = "0000-00-00";
            try {

                JSONObject jsonObject = new JSONObject (responseBody);
                if (jsonObject.has ("data") && ! jsonObject.isNull ("data") && jsonObject.get ("data") instanceof JSONObject) {

                    JSONObject jsonObjectData = jsonObject.getJSONObject ("data");
                    id = (jsonObjectData.has ("id") && ! jsonObjectData.isNull ("id"))
                            ? jsonObjectData.getLong ("id") : null;

                    watchStatus = (jsonObjectData.has ("watch_status") && ! jsonObjectData.isNull ("watch_status"))
                            ? jsonObjectData.getInt ("watch_status") : null;

                    // The stored count goes into episodeSeenNow, while the form's episode_seen
                    // field takes the episode argument.
                    Integer episodeSeenNow = (jsonObjectData.has ("episode_seen") && ! jsonObjectData.isNull ("episode_seen"))
                            ? jsonObjectData.getInt ("episode_seen") : null;

                    score = (jsonObjectData.has ("score") && ! jsonObjectData.isNull ("score"))
                            ? jsonObjectData.getDouble ("score") : 0;

                    priority = (jsonObjectData.has ("priority") && ! jsonObjectData.isNull ("priority"))
                            ? jsonObjectData.getInt ("priority") : 0;

                    timesRewatched = (jsonObjectData.has ("times_rewatched") && ! jsonObjectData.isNull ("times_rewatched"))
                            ? jsonObjectData.getInt ("times_rewatched") : 0;

                    rewatchValue = (jsonObjectData.has ("rewatch_value") && ! jsonObjectData.isNull ("rewatch_value"))
                            ? jsonObjectData.getInt ("rewatch_value") : 0;

                    dateStart = (jsonObjectData.has ("date_start") && ! jsonObjectData.isNull ("date_start"))
                            ? jsonObjectData.getString ("date_start") : "0000-00-00";

                    if ( jsonObjectData.has ("date_finish") && ! jsonObjectData.isNull ("date_finish") )
                        dateFinish = jsonObjectData.getString ("date_finish");

                    note = (jsonObjectData.has ("note") && ! jsonObjectData.isNull ("note"))
                                ? jsonObjectData.getString ("note") : "";

                    tags = (jsonObjectData.has ("tags") && ! jsonObjectData.isNull ("tags"))
                                ? jsonObjectData.getString ("tags") : "";

                    watchStatusExisting = jsonObjectData.has ("status") && ! jsonObjectData.isNull ("status")
                                ? jsonObjectData.getBoolean ("status") : false;

                    if ( jsonObjectData.has ("social") && ! jsonObjectData.isNull ("social") && jsonObjectData.get ("social") instanceof JSONObject ) {

                        final JSONObject jsonObjectSocial = jsonObjectData.getJSONObject ("social");
                        socialFacebook = jsonObjectSocial.has ("facebook") && ! jsonObjectSocial.isNull ("facebook")
                                ? jsonObjectSocial.getBoolean ("facebook") : false;
                    }
                }
            }

            catch ( JSONException e ) {
                e.getMessage ();
            }

            // Unlike the status overload, this one requires an id rather than a watch status. A
            // record without an id returns ERROR before any write.
            if ( id == null )
                return Result.ERROR;

            // ----------------
            // OPTIONS (CORS)
            // ----------------

            final OkHttpClient.Builder builder = new OkHttpClient.Builder ();
            builder.connectTimeout (20000, TimeUnit.MILLISECONDS);
            builder.readTimeout (60 * 1000, TimeUnit.MILLISECONDS);

            final OkHttpClient client = builder.build ();

            final Request.Builder requestBuilderOptions = new Request.Builder ();
            requestBuilderOptions.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilderOptions.addHeader ("Accept", "text/html");
            requestBuilderOptions.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));
            requestBuilderOptions.method ("OPTIONS", null);

            final Request requestOptions = requestBuilderOptions.build ();

            final Call callOptions = client.newCall (requestOptions);
            // The preflight response is closed unread, and its status is ignored.
            callOptions.execute ().close ();

            // ----------------
            // UPDATE ANIME
            // ----------------

            final Request.Builder requestBuilder = new Request.Builder ();
            requestBuilder.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilder.addHeader ("Accept", "application/json");
            requestBuilder.addHeader ("Content-Type", "application/x-www-form-urlencoded");
            requestBuilder.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));

            // watch_status is sent back as read, so only the episode count changes; an episode of
            // 12 is sent as "12".
            final RequestBody requestBody = new FormBody.Builder ()
                                                .add ("watch_status", String.valueOf (watchStatus))
                                                .add ("episode_seen", String.valueOf (episode))
                                                .add ("id", String.valueOf (id))
                                                .add ("social[facebook]", String.valueOf (socialFacebook))
                                                .add ("score", String.valueOf (score))
                                                .add ("priority", String.valueOf (priority))
                                                .add ("times_rewatched", String.valueOf (timesRewatched))
                                                .add ("rewatch_value", String.valueOf (rewatchValue))
                                                .add ("date_start", dateStart)
                                                .add ("date_finish", dateFinish)
                                                .add ("note", note)
                                                .add ("tags", tags)
                                                .add ("status", String.valueOf (watchStatusExisting))
                                                .build ();

            requestBuilder.method ("PATCH", requestBody);

            final Request request = requestBuilder.build ();

            final Call call = client.newCall (request);

            // Only a 200 reply counts as success.
            try (Response patchResponse = call.execute ()) {
                if ( patchResponse.code () == 200 )
                    return Result.SUCCESS;
            }

        } catch ( Exception e ) {
            e.getMessage ();
        }

        return Result.ERROR;
    }

    /**
     * Update anime score
     */
    public static Result updateAnimeScore (String animeId, String username,
                                      String email, String password, Integer score) {

        // ----------------
        // LOGIN
        // ----------------

        /* Login */
        String loggedUser = null, sessionToken = null;
        // Follows the same flow again, with only the score taken from the argument.
        try {

            loggedUser = userLogged ();
            if ( loggedUser == null ) {

                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;

            } else if ( ! loggedUser.equals (username) ) {

                logout ();
                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;
            }

            sessionToken = getSessionToken ();

            // ----------------
            // ANIME INFOS
            // ----------------

            final String animeURL = String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken);

            Connection connection = Jsoup.connect (animeURL);
            ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // Reads the record whose other fields are sent back unchanged.
            Connection.Response response = connection
                    .timeout (20000)
                    .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                    .referrer (String.format ("https://mydramalist.com/dramalist/%1$s", username))
                    .ignoreContentType (true)
                    .header ("Accept", "application/json")
                    .method (Connection.Method.GET)
                    .execute ();

            String responseBody = response.body ();

            Integer watchStatus = null, episodeSeen = null, priority = null, rewatchValue = null, timesRewatched = null;
            boolean socialFacebook = false, watchStatusExisting = false;
            Long id = null;
            String note = "", tags = "", dateStart = "0000-00-00", dateFinish = "0000-00-00";
            try {

                JSONObject jsonObject = new JSONObject (responseBody);
                if (jsonObject.has ("data") && ! jsonObject.isNull ("data") && jsonObject.get ("data") instanceof JSONObject) {

                    JSONObject jsonObjectData = jsonObject.getJSONObject ("data");
                    id = (jsonObjectData.has ("id") && ! jsonObjectData.isNull ("id"))
                            ? jsonObjectData.getLong ("id") : null;

                    watchStatus = (jsonObjectData.has ("watch_status") && ! jsonObjectData.isNull ("watch_status"))
                            ? jsonObjectData.getInt ("watch_status") : null;

                    episodeSeen = (jsonObjectData.has ("episode_seen") && ! jsonObjectData.isNull ("episode_seen"))
                            ? jsonObjectData.getInt ("episode_seen") : null;

                    // The stored score goes into scoreNow, while the form's score field takes the
                    // Integer argument.
                    Double scoreNow = (jsonObjectData.has ("score") && ! jsonObjectData.isNull ("score"))
                            ? jsonObjectData.getDouble ("score") : 0;

                    priority = (jsonObjectData.has ("priority") && ! jsonObjectData.isNull ("priority"))
                            ? jsonObjectData.getInt ("priority") : 0;

                    timesRewatched = (jsonObjectData.has ("times_rewatched") && ! jsonObjectData.isNull ("times_rewatched"))
                            ? jsonObjectData.getInt ("times_rewatched") : 0;

                    rewatchValue = (jsonObjectData.has ("rewatch_value") && ! jsonObjectData.isNull ("rewatch_value"))
                            ? jsonObjectData.getInt ("rewatch_value") : 0;

                    dateStart = (jsonObjectData.has ("date_start") && ! jsonObjectData.isNull ("date_start"))
                            ? jsonObjectData.getString ("date_start") : "0000-00-00";

                    if ( jsonObjectData.has ("date_finish") && ! jsonObjectData.isNull ("date_finish") )
                        dateFinish = jsonObjectData.getString ("date_finish");

                    note = (jsonObjectData.has ("note") && ! jsonObjectData.isNull ("note"))
                                ? jsonObjectData.getString ("note") : "";

                    tags = (jsonObjectData.has ("tags") && ! jsonObjectData.isNull ("tags"))
                                ? jsonObjectData.getString ("tags") : "";

                    watchStatusExisting = jsonObjectData.has ("status") && ! jsonObjectData.isNull ("status")
                                ? jsonObjectData.getBoolean ("status") : false;

                    if ( jsonObjectData.has ("social") && ! jsonObjectData.isNull ("social") && jsonObjectData.get ("social") instanceof JSONObject ) {

                        final JSONObject jsonObjectSocial = jsonObjectData.getJSONObject ("social");
                        socialFacebook = jsonObjectSocial.has ("facebook") && ! jsonObjectSocial.isNull ("facebook")
                                ? jsonObjectSocial.getBoolean ("facebook") : false;
                    }
                }
            }

            catch ( JSONException e ) {
                e.getMessage ();
            }

            // A record without an id returns ERROR before the OPTIONS and PATCH requests.
            if ( id == null )
                return Result.ERROR;

            // ----------------
            // OPTIONS (CORS)
            // ----------------

            final OkHttpClient.Builder builder = new OkHttpClient.Builder ();
            builder.connectTimeout (20000, TimeUnit.MILLISECONDS);
            builder.readTimeout (60 * 1000, TimeUnit.MILLISECONDS);

            final OkHttpClient client = builder.build ();

            final Request.Builder requestBuilderOptions = new Request.Builder ();
            requestBuilderOptions.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilderOptions.addHeader ("Accept", "text/html");
            requestBuilderOptions.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));
            requestBuilderOptions.method ("OPTIONS", null);

            final Request requestOptions = requestBuilderOptions.build ();

            final Call callOptions = client.newCall (requestOptions);
            callOptions.execute ().close ();

            // ----------------
            // UPDATE ANIME
            // ----------------

            final Request.Builder requestBuilder = new Request.Builder ();
            requestBuilder.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilder.addHeader ("Accept", "application/json");
            requestBuilder.addHeader ("Content-Type", "application/x-www-form-urlencoded");
            requestBuilder.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));

            // The Integer score is sent as whole-number text, so 8 gives "8", whereas the other
            // overloads send back the stored double, for example "8.0".
            final RequestBody requestBody = new FormBody.Builder ()
                                                .add ("watch_status", String.valueOf (watchStatus))
                                                .add ("episode_seen", String.valueOf (episodeSeen))
                                                .add ("id", String.valueOf (id))
                                                .add ("social[facebook]", String.valueOf (socialFacebook))
                                                .add ("score", String.valueOf (score))
                                                .add ("priority", String.valueOf (priority))
                                                .add ("times_rewatched", String.valueOf (timesRewatched))
                                                .add ("rewatch_value", String.valueOf (rewatchValue))
                                                .add ("date_start", dateStart)
                                                .add ("date_finish", dateFinish)
                                                .add ("note", note)
                                                .add ("tags", tags)
                                                .add ("status", String.valueOf (watchStatusExisting))
                                                .build ();

            requestBuilder.method ("PATCH", requestBody);

            final Request request = requestBuilder.build ();

            final Call call = client.newCall (request);

            // Success requires a 200 reply; any other code returns ERROR.
            try (Response patchResponse = call.execute ()) {
                if ( patchResponse.code () == 200 )
                    return Result.SUCCESS;
            }

        } catch ( Exception e ) {
            e.getMessage ();
        }

        return Result.ERROR;
    }

    /**
     * Delete anime from your library
     */
    public static Result deleteAnime (String animeId, String username,
                                      String email, String password) {

        // ---------------------
        // LOGIN
        // ---------------------

        /* Login */
        String loggedUser = null, sessionToken = null;
        // Runs the same session check as the update methods, then sends a DELETE on the entry's
        // watch-action URL.
        try {

            loggedUser = userLogged ();
            if ( loggedUser == null ) {

                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;

            } else if ( ! loggedUser.equals (username) ) {

                logout ();
                loggedUser = login (email, password);
                if ( loggedUser == null )
                    return Result.ERROR;
            }

            sessionToken = getSessionToken ();

            final String animeURL = String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken);

            Connection connection = Jsoup.connect (animeURL);
            ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // This GET only checks that the entry URL answers; its body is not read.
            Connection.Response response = connection
                    .timeout (20000)
                    .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                    .referrer (String.format ("https://mydramalist.com/dramalist/%1$s", username))
                    .ignoreContentType (true)
                    .header ("Accept", "application/json")
                    .method (Connection.Method.GET)
                    .execute ();

            // A non-200 status returns ERROR. Error statuses already throw from Jsoup and reach
            // the outer catch, which gives the same result.
            if ( response.statusCode () != 200 )
                return Result.ERROR;

            // ----------------
            // OPTIONS (CORS)
            // ----------------

            final OkHttpClient.Builder builder = new OkHttpClient.Builder ();
            builder.connectTimeout (20000, TimeUnit.MILLISECONDS);
            builder.readTimeout (60 * 1000, TimeUnit.MILLISECONDS);

            final OkHttpClient client = builder.build ();

            final Request.Builder requestBuilderOptions = new Request.Builder ();
            requestBuilderOptions.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilderOptions.addHeader ("Accept", "text/html");
            requestBuilderOptions.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));
            requestBuilderOptions.method ("OPTIONS", null);

            final Request requestOptions = requestBuilderOptions.build ();

            final Call callOptions = client.newCall (requestOptions);
            // The preflight response is closed unread, as in the update methods.
            callOptions.execute ().close ();

            // ----------------
            // DELETE ANIME
            // ----------------

            final Request.Builder requestBuilder = new Request.Builder ();
            requestBuilder.url (String.format ("https://mydramalist.com/v1/users/watchaction/%1$s?token=%2$s", animeId, sessionToken));
            requestBuilder.addHeader ("Accept", "application/json");
            requestBuilder.addHeader ("Referer", String.format ("https://mydramalist.com/dramalist/%1$s", username));

            // delete() with no argument sends a DELETE with an empty body.
            requestBuilder.delete ();

            final Request request = requestBuilder.build ();

            final Call call = client.newCall (request);
            final Response deleteResponse = call.execute ();

            // Success needs both HTTP 200 and a JSON body whose code is 0. {"code":0} gives
            // SUCCESS; {"code":1}, a missing code or unparsable text gives ERROR.
            if (deleteResponse.code () == 200) {

                String responseBody = deleteResponse.body ().string ();
                try {

                    final JSONObject jsonObject = new JSONObject (responseBody);
                    if (jsonObject.has ("code") && ! jsonObject.isNull ("code") && jsonObject.getInt ("code") == 0)
                        return Result.SUCCESS;

                } catch ( Exception e ) {
                    e.getMessage ();
                }
            }
            // Closes the response on the paths that did not return SUCCESS inside the block,
            // including non-200 replies.
            deleteResponse.close ();

        } catch ( Exception e ) {
            e.getMessage ();
        }

        return Result.ERROR;
    }



    //endregion MY DRAMA LIST ACCOUNT

    public static ArrayList <AnimeBean> getAnimeRecommendations (Context context, String url) throws IOException {

        // Reads two pages: the given page, to find the link whose href ends in /recs, and then
        // that recommendations page, whose recs-box blocks become AnimeBeans marked with their
        // library status. Returns the empty list when no link is found or the second page is not a
        // 200 response.
        final ArrayList <AnimeBean> animeList = new ArrayList <> (50);

        /* Jsoup */
        Connection connection = Jsoup.connect (url);
        Connection.Response response = HttpRequestHelper.getResponse ((HttpConnection) connection,
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        /* Link all Recommendations */
        String urlRecommendations = null;
        if (response.statusCode () == 200) {

            Document document = response.parse ();

            // Only the first anchor whose href ends with /recs is followed.
            Elements allRecommendationsLinkHtml = document.select ("a[href$=/recs]");
            if (! allRecommendationsLinkHtml.isEmpty()) {

                try {

                    String allRecommendationsLink = allRecommendationsLinkHtml.first ().attr ("href");
                    // The href is resolved against the url argument, so a relative path stays on
                    // the same host.
                    URL hrefUrl = new URL (new URL (url), allRecommendationsLink);
                    urlRecommendations = hrefUrl.toExternalForm ();

                } catch (Exception e) {
                    e.getMessage ();
                }
            }
        }

        /* Connect to the recommendations page */
        if (urlRecommendations != null) {

            // This second request sets the original page as referrer and no timeout of its own, so
            // Jsoup's default timeout applies.
            connection = Jsoup.connect (urlRecommendations);
            ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            response = connection
                            .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                            .referrer (url)
                            .execute ();

        } else {
            // When no link was found there is no second request, and the result is empty.
            response = null;
        }

        if (response == null || response.statusCode () != 200)
            return animeList;

        /* Parse */
        Document doc = response.parse ();
        URL baseURL;
        try {
            baseURL = new URL (doc.baseUri ());
        } catch ( Exception e ) {
            baseURL = null;
            e.getMessage ();
        }

        // The database is opened once for the whole loop; a failed open means no library flags are
        // set.
        DbManager dbManager = new DbManager (context);
        try {
            dbManager.open ();
        } catch ( Exception e ) {
            dbManager = null;
            e.getMessage ();
        }

        /* Estraggo la lista di anime attraverso l'apposito selettore JQuery */
        Elements animeListHtml = doc.select ("div.app-body > div > div.row > div > div.box div.recs-box");
        if ( ! animeListHtml.isEmpty () ) {

            for ( Element animeHtml: animeListHtml ) {

                /* Image */
                String image = null;
                // Elements.attr returns the attribute of the first matched element that has it;
                // its t.jpg text is then replaced with c.jpg.
                Elements imageElements = animeHtml.select ("div > img");
                if ( ! imageElements.isEmpty () )
                    image = imageElements.attr ("src").replace ("t.jpg", "c.jpg");

                /* Title & Link */
                String title = null, link = null;
                // Title and link come from the same anchor, and the link is made absolute only
                // when a base URL is known.
                Elements titleElements = animeHtml.select ("div > div.text-primary > b > a");
                if ( ! titleElements.isEmpty () ) {

                    link = titleElements.first ().attr ("href");
                    title = HttpRequestHelper.textOf (titleElements);
                    if ( baseURL != null )
                        link = new URL (baseURL, link).toExternalForm ();
                }

                /* Id */
                String animeId = null;
                // The id comes from the data-id of the button next to the title.
                Elements idElements = animeHtml.select ("div > div.text-primary > button[data-id]");
                if ( ! idElements.isEmpty () )
                    animeId = idElements.first ().attr ("data-id");

                /* Recommendations */
                int recommendations = 1;
                // The count is the number shown in the more-recs link plus one, so "4" gives 5.
                // With no such link, or text that is not a number, it stays 1.
                Elements recommendationsElements = animeHtml.select ("a.more-recs > b");
                if ( ! recommendationsElements.isEmpty () ) {

                    try {
                        recommendations = Integer.parseInt (recommendationsElements.first ().ownText ()) + 1;
                    } catch (Exception e) {
                        recommendations = 1;
                        e.getMessage ();
                    }
                }

                /* Stato di visione */
                boolean isLibrary = false;
                Constants.AnimeStatus status = null;
                // A stored library entry with this id sets isLibrary and supplies the status.
                if ( dbManager != null && animeId != null ) {

                    final LibraryAnimeDetailBean libraryAnimeDetail = dbManager.getLibraryAnimeDetail (Constants.Source.MY_DRAMA_LIST, animeId);
                    isLibrary = (libraryAnimeDetail != null);
                    if ( isLibrary )
                        status = libraryAnimeDetail.status;
                }

                if ( animeId == null || title == null )
                    continue;

                // Episodes, score and type are not read from this page and are passed as null;
                // status and the recommendation count are set afterwards.
                final AnimeBean animeBean = new AnimeBean (Constants.Source.MY_DRAMA_LIST, animeId, title, null, link, image, null, null, isLibrary);
                animeBean.status = status;
                animeBean.recommendations = recommendations;

                animeList.add (animeBean);
            }
        }

        if ( dbManager != null && dbManager.isOpen () )
            dbManager.close ();

        return animeList;
    }

    /**
     * Reads the given page only to find its reviews link, then turns each review block on that
     * page into a ReviewBean. Returns the empty list when no link is found or the reviews page is
     * not a 200 response. Reviews without a username or body are skipped.
     */
    public static ArrayList <ReviewBean> getAnimeReviews (Context context, String url) throws IOException {

        final ArrayList <ReviewBean> reviewList = new ArrayList <> (50);

        /* Jsoup */
        Connection connection = Jsoup.connect (url);
        Connection.Response response = HttpRequestHelper.getResponse ((HttpConnection) connection,
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        /* Link all Reviews */
        String urlAllReviews = null;
        if (response.statusCode () == 200) {

            Document document = response.parse ();

            // The link must have an href ending in /reviews and own text containing Review.
            // Jsoup's :containsOwn is case-insensitive, so "Reviews" also matches.
            Elements allReviewLinkHtml = document.select ("a[href$=/reviews]:containsOwn(Review)");
            if (! allReviewLinkHtml.isEmpty()) {

                try {

                    String allReviewLink = allReviewLinkHtml.first ().attr ("href");
                    URL hrefUrl = new URL (new URL (url), allReviewLink);
                    urlAllReviews = hrefUrl.toExternalForm ();

                } catch (Exception e) {
                    e.getMessage ();
                }
            }
        }

        /* Connect to the reviews page */
        if (urlAllReviews != null) {
            // The second request goes through the same helper with the same user agent and size
            // argument.
            response = HttpRequestHelper.getResponse ((HttpConnection) Jsoup.connect (urlAllReviews),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        } else {
            response = null;
        }

        if (response == null || response.statusCode () != 200)
            return reviewList;

        /* Parse */
        Document doc = response.parse ();
        try {
            new URL (doc.baseUri ());
        } catch (Exception e) {
            e.getMessage ();
        }

        /* Estraggo la lista delle recensioni attraverso l'apposito selettore JQuery */
        Elements reviewListHtml = doc.select ("div.app-body > div > div.row > div > div.box > div.review");
        if ( ! reviewListHtml.isEmpty ()) {

            for (Element reviewHtml : reviewListHtml) {

                /* Image */
                String image = null;
                // The avatar src has its t.jpg text replaced with c.jpg.
                Elements imageElements = reviewHtml.select ("span.avatar > img");
                if (! imageElements.isEmpty())
                    image = imageElements.attr ("src").replace ("t.jpg", "c.jpg");

                /* Username */
                String username = null;
                Elements usernameElements = reviewHtml.select ("b > a.text-primary");
                if (! usernameElements.isEmpty())
                    username = HttpRequestHelper.textOf (usernameElements);

                /* Likes */
                Integer likes = null;
                // Likes must be plain digits to parse; text such as 1,234 throws and leaves likes
                // null.
                Elements likesElements = reviewHtml.select ("div.user-stats > small > b");
                if (! likesElements.isEmpty()) {

                    final String likesString = HttpRequestHelper.textOf (likesElements);
                    try {
                        likes = Integer.valueOf (likesString);
                    } catch (Exception e) {
                        e.getMessage ();
                    }
                }

                /* Description */
                String description = null;
                Elements descriptionElements = reviewHtml.select ("div.review-body");
                // ownText keeps only text directly inside review-body, not text in child elements,
                // and HtmlCompat.fromHtml then converts that into a plain String.
                if (! descriptionElements.isEmpty())
                    description = HtmlCompat.fromHtml (descriptionElements.first ().ownText ().trim ()).toString ();

                /* Score */
                Double score = null;
                Elements scoreElements = reviewHtml.select ("span.score");
                if (! scoreElements.isEmpty()) {

                    final String scoreString = HttpRequestHelper.textOf (scoreElements);
                    try {
                        // The score is parsed as a double, so "9.5" gives 9.5; anything else
                        // leaves it null.
                        score = Double.valueOf (scoreString);
                    } catch (Exception e) {
                        e.getMessage ();
                    }
                }

                // Reviews without a username or a description are left out; an empty description
                // still counts as present.
                if ( username == null || description == null )
                    continue;

                final ReviewBean reviewBean = new ReviewBean (Constants.Source.MY_DRAMA_LIST, username, description);
                // On this bean seriesId holds the reviewer name and text holds the avatar image
                // URL, alongside the score and like count.
                reviewBean.seriesId = username;
                reviewBean.score = score;
                reviewBean.likeCount = likes;
                reviewBean.text = image;

                reviewList.add (reviewBean);
            }
        }

        return reviewList;
    }

    /**
     * Runs a title search ordered by relevance and turns result rows into AnimeDetailBeans, then
     * orders them with ProviderUtils.sortAnime. Search terms are URL-encoded, so "love story"
     * becomes "love+story". No library lookup is made here.
     */
    public static ArrayList <AnimeDetailBean> searchAnime (String searchTerms) throws IOException {

        /* API Endpoint */
        final String url = String.format ("https://mydramalist.com/search?q=%1$s&adv=titles&so=relevance", URLEncoder.encode (searchTerms, "UTF8"));

        /* Jsoup */
        Connection connection = Jsoup.connect (url);
        ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection
                .timeout (20000)
                .execute ();

        // Links are resolved against the search URL itself rather than the parsed document; if it
        // cannot be parsed, links stay null.
        URL baseURL = null;

        try {
            baseURL = new URL (url);
        } catch ( Exception e) {
        }

        // The list stays null unless the status is 200, and that null is what reaches sortAnime
        // and the caller.
        ArrayList <AnimeDetailBean> animeList = null;

        if ( response.statusCode () == 200 ) {

            animeList = new ArrayList <> (10);

            Document document = response.parse ();
            // The rows use the same layout that getAnimeListFromPage reads.
            Elements animeListHtml = document.select ("div.box-body > div.row");
            if ( ! animeListHtml.isEmpty () ) {

                for ( Element animeHtml: animeListHtml ) {

                    /* Id */
                    String animeId = null;
                    Elements idElements = animeHtml.select ("div.content > h6 > a[data-id]");
                    if ( ! idElements.isEmpty () )
                        animeId = idElements.first ().attr ("data-id");

                    /* Link */
                    String link = null;
                    Elements linkElements = animeHtml.select ("div.cover > div.item > a");
                    if ( ! linkElements.isEmpty () ) {

                        final String href = linkElements.first ().attr ("href");
                        if ( baseURL != null )
                            link = new URL (baseURL, href).toExternalForm ();
                    }

                    /* Image */
                    String image = null;
                    // Runs two passes. Any cover img first has _m3.jpg replaced with _c2x.jpg;
                    // then an img.cover, when present, overrides that with its own src unchanged.
                    // So a plain img ending x_m3.jpg gives x_c2x.jpg, while an img.cover keeps its
                    // own address.
                    Elements imageElements = animeHtml.select ("div.cover img");
                    if ( ! imageElements.isEmpty () )
                        image = imageElements.first ().attr ("src").replace ("_m3.jpg", "_c2x.jpg");

                    imageElements = animeHtml.select ("div.cover img.cover");
                    if ( ! imageElements.isEmpty () )
                        image = imageElements.first ().attr ("src");

                    /* Title */
                    String title = null;
                    Elements titleElements = animeHtml.select ("div.content > h6.title > a");
                    if ( ! titleElements.isEmpty () )
                        title = titleElements.first ().ownText ().trim ();

                    /* Type */
                    String type = null;
                    Elements typeElements = animeHtml.select ("div.content > span.text-muted");
                    if ( ! typeElements.isEmpty () ) {

                        // Type is the text before the first dash, as on listing pages.
                        type = typeElements.first ().ownText ().trim ();
                        final int index = type.indexOf ('-');
                        if ( index > 0 )
                            type = type.substring (0, index).trim ();
                    }

                    /* Episodes */
                    Integer episodes = null;
                    Elements episodesElements = animeHtml.select ("div.content > span.text-muted");
                    if ( ! episodesElements.isEmpty () ) {

                        // The count is read after the first comma once the Episodes and Episode
                        // words are removed.
                        String episodesStr = episodesElements.first ().ownText ().replace ("Episodes", "").replace ("Episode", "").trim ();
                        final int index = episodesStr.indexOf (',');
                        if ( index > 0 ) {

                            episodesStr = episodesStr.substring (index + 1).trim ();
                            try {
                                episodes = Integer.valueOf (episodesStr);
                            } catch ( Exception e ) {
                                e.getMessage ();
                            }
                        }
                    }

                    if ( animeId == null || title == null )
                        continue;

                    // Score is not read from search rows, and the library flag is false here.
                    final AnimeDetailBean animeBean = new AnimeDetailBean (Constants.Source.MY_DRAMA_LIST, animeId, title, episodes, link, image, null, type, false);

                    animeList.add (animeBean);
                }
            }
        }

        /* Sort anime list */
        ProviderUtils.sortAnime (animeList);

        return animeList;
    }

    /**
     * Loads a title's page from link and collects its details into an AnimeDetailBean. animeId is
     * used only for the bean and the library lookup, not to build the request. When the page has a
     * trailer button, an extra JSON request fetches the trailer source. Returns null when the page
     * status is not 200.
     */
    public static AnimeDetailBean getAnimeDetail (Context context, String animeId, String link) throws IOException {

        final String url = link;

        /* Connect to web page */
        Connection connection = Jsoup.connect (url);
        ((HttpConnection) connection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection
                                        .maxBodySize (Integer.MAX_VALUE) // 0 to disable
                                        .timeout (20000)
                                        .execute ();

        AnimeDetailBean animeDetail = null;
        if ( response.statusCode () == 200 ) {

            Document document = response.parse ();

            /* Title */
            String title = null;
            // The title is the heading link's text as combined by HttpRequestHelper.textOf.
            Elements titleElements = document.select ("h1.film-title > a");
            if ( ! titleElements.isEmpty () )
                title = HttpRequestHelper.textOf (titleElements);

            /* Genres */
            ArrayList <String> genres = null;
            // The genres list is sized to the number of links, and stays null when the page shows
            // none.
            Elements genresElements = document.select ("ul.list > li.show-genres > a");
            if ( ! genresElements.isEmpty () ) {

                genres = new ArrayList <> (genresElements.size ());
                for ( Element genreElement : genresElements )
                    genres.add (genreElement.ownText ().trim ());
            }

            /* Synopsis */
            String synopsis = null;
            Elements synopsisElements = document.select ("div.show-synopsis > p");
            if ( ! synopsisElements.isEmpty () )
                synopsis = HttpRequestHelper.textOf (synopsisElements);

            /* Image */
            String image = null;
            // The src is resolved against the page's base URI; if resolving fails, the raw src is
            // kept.
            Elements imageElements = document.select ("div.film-cover > a > img");
            if ( ! imageElements.isEmpty () ) {

                image = imageElements.first ().attr ("src");
                try {
                    URL imageURL = new URL (new URL (document.baseUri ()), image);
                    image = imageURL.toExternalForm ();
                } catch ( Exception e ) {
                }
            }

            /* Also known as */
            String alsoKnownAs = null;
            // The native title is taken first. An also-known-as entry is then appended after "; ",
            // so "A" and "B" give "A; B". When only the second exists, it becomes the whole value.
            Elements alsoKnownAsElements = document.select ("div.show-detailsxss > ul > li:has(b:contains(Native title)) > a");

            if ( ! alsoKnownAsElements.isEmpty () )
                alsoKnownAs = HttpRequestHelper.textOf (alsoKnownAsElements);

            alsoKnownAsElements = document.select ("div.show-detailsxss > ul > li:has(b:contains(Also Known as)) > a");

            if ( ! alsoKnownAsElements.isEmpty () ) {

                // The null branch uses textOf over all matched anchors, while the append branch
                // uses only the first anchor's own text.
                if ( alsoKnownAs == null )
                    alsoKnownAs = HttpRequestHelper.textOf (alsoKnownAsElements);
                else
                    alsoKnownAs = HttpRequestHelper.startBuilder (alsoKnownAs, "; ").append (alsoKnownAsElements.first ().ownText ().trim ()).toString ();
            }

            /* Type */
            String type = null;
            // The whole list item is passed to textOf, whereas episodes and score below read only
            // the item's own text.
            Elements typeElements = document.select ("div.box-body > ul > li:has(b:contains(Type))");
            if ( ! typeElements.isEmpty () )
                type = HttpRequestHelper.textOf (typeElements);

            /* Total episodes */
            Integer episodes = null;
            // ownText skips the bold label, so an item holding a bold "Episodes:" followed by 16
            // gives "16" and then 16. Any other text leaves episodes null.
            Elements episodesElements = document.select ("div.box-body > ul > li:has(b:contains(Episodes))");
            if ( ! episodesElements.isEmpty () ) {

                try {
                    episodes = Integer.valueOf (episodesElements.first ().ownText ().trim ());
                } catch ( Exception e ) {
                    e.getMessage ();
                }
            }

            /* Aired */
            String aired = null;
            // Aired is preferred, and Airs is the fallback when no Aired item exists.
            Elements airedElements = document.select ("div.box-body > ul > li:has(b:contains(Aired))");
            if ( ! airedElements.isEmpty () ) {
                aired = HttpRequestHelper.textOf (airedElements);
            } else {

                airedElements = document.select ("div.box-body > ul > li:has(b:contains(Airs))");
                if ( ! airedElements.isEmpty () )
                    aired = HttpRequestHelper.textOf (airedElements);
            }

            /* Duration */
            String duration = null;
            // Duration, ranking and popularity stay text as returned by textOf; none of them is
            // parsed.
            Elements durationElements = document.select ("div.box-body > ul > li:has(b:contains(Duration))");
            if ( ! durationElements.isEmpty () )
                duration = HttpRequestHelper.textOf (durationElements);

            /* Ranked */
            String ranked = null;
            Elements rankedElements = document.select ("div.box-body > ul > li:has(b:contains(Ranked))");
            if ( ! rankedElements.isEmpty () )
                ranked = HttpRequestHelper.textOf (rankedElements);

            /* Popularity */
            String popularity = null;
            Elements popularityElements = document.select ("div.box-body > ul > li:has(b:contains(Popularity))");
            if ( ! popularityElements.isEmpty () )
                popularity = HttpRequestHelper.textOf (popularityElements);

            /* Score */
            Float score = null;
            // The item's own text is parsed as a float, so "8.9" gives 8.9; anything else leaves
            // score null.
            Elements scoreElements = document.select ("div.box-body > ul > li:has(b:contains(Score))");
            if ( ! scoreElements.isEmpty () ) {
                try {
                    score = Float.valueOf (scoreElements.first ().ownText ().trim ());
                } catch ( Exception e ) {
                    e.getMessage ();
                }
            }

            /* Trailer */
            String trailer = null;

            // A trailer is looked up only when a trailer button exists. Its data-id names the
            // trailer, and a token is read from the page's script.
            Elements trailerElements = document.select ("button.btn-trailer");
            if ( ! trailerElements.isEmpty () ) {

                final String trailerId = trailerElements.first ().attr ("data-id");

                /* Jl Token */
                String jlToken = "";
                // The token is the text between the first pair of double quotes after the
                // SetToken( call in the page HTML, so SetToken("abc") gives abc.
                final String fullHtml = document.html ();
                final int varJlTokenIndex = fullHtml.indexOf ("EntryPoint.main.SetToken(");
                if ( varJlTokenIndex > 0 ) {

                    // When no quote follows, indexOf returns -1 and the +1 makes firstQuote 0,
                    // which the check below rejects. An empty pair of quotes makes lastQuote equal
                    // to firstQuote and is rejected too.
                    final int firstQuote = fullHtml.indexOf ("\"", varJlTokenIndex) + 1;
                    final int lastQuote = fullHtml.indexOf ("\"", firstQuote);

                    if ( firstQuote > 0 && lastQuote > firstQuote )
                        jlToken = fullHtml.substring (firstQuote, lastQuote);
                }

                // A blank trailer id skips the request.
                if ( trailerId != null && trailerId.trim ().length () > 0 && jlToken != null ) {

                    try {

                        final String animeTrailerUrl = String.format ("https://mydramalist.com/v1/trailers/%1$s?token=%2$s", trailerId, jlToken);

                        final Connection trailerConnection = Jsoup.connect (animeTrailerUrl);
                        ((HttpConnection) trailerConnection).userAgent ("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

                        // Sends a JSON request with the detail page as referrer; ignoreContentType
                        // lets Jsoup return the JSON body.
                        final Connection.Response trailerResponse = trailerConnection
                                .timeout (20000)
                                .ignoreContentType (true)
                                .referrer (document.baseUri ())
                                .header ("X-Requested-With", "XMLHttpRequest")
                                .header ("Accept", "application/json")
                                .method (Connection.Method.GET)
                                .execute ();

                        if ( trailerResponse.statusCode () == 200 ) {

                            final String jsonBody = trailerResponse.body ();

                            try {

                                // The source is read from trailer.trailer.source; a missing level
                                // leaves trailer null.
                                JSONObject jsonObject = new JSONObject (jsonBody);
                                if (jsonObject.has ("trailer") && ! jsonObject.isNull ("trailer")) {

                                    JSONObject jsonObjectTrailer = jsonObject.getJSONObject ("trailer");
                                    if (jsonObjectTrailer.has ("trailer") && ! jsonObjectTrailer.isNull ("trailer")) {

                                        JSONObject jsonObjectInterno = jsonObjectTrailer.getJSONObject ("trailer");
                                        if (jsonObjectInterno.has ("source") && ! jsonObjectInterno.isNull ("source"))
                                            trailer = jsonObjectInterno.getString ("source");
                                    }
                                }
                            }

                            catch ( JSONException e ) {
                                e.getMessage ();
                            }
                        }

                    } catch ( IOException e ) {
                        // Network errors on the trailer request are swallowed, so the detail is
                        // still returned without a trailer.
                        e.getMessage ();
                    }
                }
            }

            // The bean is built with link as its URL and a library flag of false; the library
            // fields are filled below when a stored entry exists.
            animeDetail = new AnimeDetailBean (Constants.Source.MY_DRAMA_LIST, animeId, title, episodes, url, image, score, type, false);
            animeDetail.alternativeNames = alsoKnownAs;
            animeDetail.aired = aired;
            animeDetail.genres = genres;
            animeDetail.synopsis = synopsis;
            animeDetail.duration = duration;
            animeDetail.ranking = ranked;
            animeDetail.popularity = popularity;
            animeDetail.promoVideo = trailer;

            // With a context, a stored entry adds the user's status, watched episodes and rating,
            // and sets linked. Database errors are swallowed.
            if ( context != null ) {
                /* Get status from database */
                final DbManager dbManager = new DbManager (context);
                try {

                    dbManager.open ();
                    final LibraryAnimeDetailBean libraryAnimeDetail = dbManager.getLibraryAnimeDetail (Constants.Source.MY_DRAMA_LIST, animeId);
                    if ( libraryAnimeDetail != null ) {
                        animeDetail.status = libraryAnimeDetail.status;
                        animeDetail.episodesWatched = libraryAnimeDetail.episodesWatched;
                        animeDetail.myRating = libraryAnimeDetail.rating;
                        animeDetail.linked = true;
                    }

                } catch ( Exception e ) {
                    e.getMessage ();

                } finally {
                    if ( dbManager.isOpen () ) {
                        try {
                            dbManager.close ();
                        } catch ( Exception e ) {
                        }
                    }
                }
            }
        }

        // This is null when the page status was not 200.
        return animeDetail;
    }


    /**
     * Outcome of the account write methods, which return SUCCESS or ERROR.
     */
    public enum Result {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

}
