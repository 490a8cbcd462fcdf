/*
 * Static calls that talk to the AniList GraphQL API for the app's anime and manga screens. Most
 * methods fill a query or mutation template with String.format, POST it as JSON with a bearer
 * token, and map the reply onto the app's beans. Read methods report trouble as IOException,
 * except getAccessToken, which rethrows the original exception; write methods return a Result that
 * depends on the HTTP status. getAccessToken turns an OAuth code into a token and viewer id of the
 * kind the other calls take as accessToken and userId. Detail, related and upcoming lookups
 * consult DbManager to mark items already in the local library, while the two library fetches
 * stream the reply with JsonReader and then replace the stored AniList rows in one transaction.
 */
package net.melvono.kamuy.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AniListProfileBean;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.FavouredGenreBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.NotificationBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

/**
 * AniList provider implementation
 *
 * Reads media data from the AniList GraphQL endpoint and turns it into AnimeBean lists or
 * list-entry ids. Every failure, including JSON parsing errors, reaches the caller as an
 * IOException.
 *
 * Fetches a user's anime list from the AniList GraphQL endpoint and turns it into library beans
 * tagged with the ANILIST source.
 *
 * Reads a user's manga library from the AniList GraphQL endpoint and mirrors it into the local
 * database.
 *
 * Static fetchers for the AniList GraphQL endpoint. Each call opens its own Jsoup POST with the
 * caller's bearer token and maps the JSON reply onto beans.
 *
 * Static calls to the AniList GraphQL endpoint. Each call authenticates with a bearer token and
 * times out after twenty seconds.
 *
 * Static helpers that query the AniList GraphQL endpoint with a bearer token. Each call blocks on
 * the network, so it must run off the main thread. Parse and transport failures reach callers as
 * IOException.
 */
public class AniListProvider {

    /**
     * Outcome of the write calls. Each of them returns SUCCESS only for HTTP 200. A different
     * status that reaches the check, or an exception raised inside their try block while the
     * request is built, sent or parsed, gives ERROR instead of an exception for the caller.
     */
    public enum Result {
        SUCCESS, UNAUTHORIZED, ERROR
    }

    /**
     * Result of getAccessToken. The three slots are filled in order with the OAuth access token,
     * the viewer id read from the Viewer query and the viewer name. So refreshToken holds the
     * numeric user id as text and scope holds the display name.
     */
    public static final class Tokens {
        public String accessToken = null, refreshToken = null, scope = null;
        public Tokens(String at, String rt, String sc) {accessToken = at; refreshToken = rt; scope=sc;}
    }

    /**
     * Adds a media item to the user's list with the plan-to-watch status, sending the first
     * argument as the mediaId of SaveMediaListEntry. On HTTP 200, when animeDetail is non-null,
     * the reply's list entry id and private flag are copied into it. That entry id is the kind of
     * id deleteAnime and the id-based updates send.
     */
    public static Result addAnime(String sourceLibraryId, Boolean privateEntry, String accessToken, AnimeDetailBean animeDetail) {
        try {
            // The placeholders sit unquoted inside the GraphQL text, so each value must already be
            // a valid literal: a numeric id, the enum code returned by getCode, and true or false.
            // The outer JSON carries only a query field and a null variables field.
            String body = "{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, status:%2$s, private:%3$s) {    id, private   }}\", \"variables\":null}";
            Object[] objArray = new Object[]{sourceLibraryId,
                    Constants.AnimeStatus.PLANTOWATCH.getCode(Constants.Source.ANILIST),
                    Boolean.TRUE.equals(privateEntry) ? "true" : "false"};
            body = String.format(body, objArray);

            // ignoreContentType is needed because Jsoup otherwise refuses a response whose content
            // type is application/json instead of returning its body.
            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            // The timeout is 20000 ms, twenty seconds. Without ignoreHttpErrors, Jsoup throws for
            // error statuses such as 401 or 500, so those cases end in the catch below rather than
            // in the else branch.
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            // SUCCESS depends only on the status. The body is read merely to refresh animeDetail,
            // and a reply without data or SaveMediaListEntry still counts as success with the bean
            // left unchanged.
            if (response.statusCode() == 200) {
                if (animeDetail != null) {
                    // A body that is not valid JSON makes this constructor throw, which the catch
                    // turns into ERROR even though the server answered 200.
                    JSONObject responseJson = new JSONObject(response.body());
                    if (responseJson.has("data") && !responseJson.isNull("data")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        if (data.has("SaveMediaListEntry") && !data.isNull("SaveMediaListEntry")) {
                            JSONObject saveMediaEntry = data.getJSONObject("SaveMediaListEntry");
                            if (saveMediaEntry.has("id") && !saveMediaEntry.isNull("id")) {
                                // getString also accepts a JSON number and returns its decimal
                                // text, so an entry id of 4521 is stored as the string 4521.
                                animeDetail.sourceLibraryId = saveMediaEntry.getString("id");
                            }
                            if (saveMediaEntry.has("private") && !saveMediaEntry.isNull("private")) {
                                // The private flag echoed by the server replaces the bean's value,
                                // so the bean reflects what was stored rather than what was
                                // requested.
                                animeDetail.privateEntry = saveMediaEntry.getBoolean("private");
                            }
                        }
                    }
                }
                return Result.SUCCESS;
            } else {
                return Result.ERROR;
            }
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Same flow as addAnime for a manga: the plan-to-read code is sent as the status, and the
     * returned entry id and private flag go into mangaDetail.sourceLibraryId and
     * mangaDetail.isPrivate.
     */
    public static Result addManga(String sourceLibraryId, Boolean privateEntry, String accessToken, MangaDetailBean mangaDetail) {
        try {
            String body = "{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, status:%2$s, private:%3$s) {    id, private   }}\", \"variables\":null}";
            // PLANTOREAD is looked up with the ANILIST source, so the inserted literal is whatever
            // getCode yields for that source, not the enum constant's own name.
            Object[] objArray = new Object[]{sourceLibraryId,
                    Constants.MangaStatus.PLANTOREAD.getCode(Constants.Source.ANILIST),
                    Boolean.TRUE.equals(privateEntry) ? "true" : "false"};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            if (response.statusCode() == 200) {
                // A null mangaDetail is allowed; the reply body is then not parsed at all and only
                // the status decides the result.
                if (mangaDetail != null) {
                    JSONObject responseJson = new JSONObject(response.body());
                    if (responseJson.has("data") && !responseJson.isNull("data")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        if (data.has("SaveMediaListEntry") && !data.isNull("SaveMediaListEntry")) {
                            JSONObject saveMediaEntry = data.getJSONObject("SaveMediaListEntry");
                            if (saveMediaEntry.has("id") && !saveMediaEntry.isNull("id")) {
                                mangaDetail.sourceLibraryId = saveMediaEntry.getString("id");
                            }
                            if (saveMediaEntry.has("private") && !saveMediaEntry.isNull("private")) {
                                mangaDetail.isPrivate = saveMediaEntry.getBoolean("private");
                            }
                        }
                    }
                }
                return Result.SUCCESS;
            } else {
                return Result.ERROR;
            }
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Removes a list entry with DeleteMediaListEntry. The argument is the list entry id rather
     * than the media id. The deleted flag in the reply is never read, so HTTP 200 alone means
     * SUCCESS.
     */
    public static Result deleteAnime(String sourceLibraryId, String accessToken) {
        try {
            String body = "{\"query\":\"mutation {   DeleteMediaListEntry(id:%1$s) {    deleted   }}\", \"variables\":null}";
            Object[] objArray = new Object[]{sourceLibraryId};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            if (response.statusCode() == 200) {
                return Result.SUCCESS;
            } else {
                return Result.ERROR;
            }
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Sends the same mutation as deleteAnime, because entries are addressed by their list entry id
     * whatever the media type; only the method name tells the two apart.
     */
    public static Result deleteManga(String sourceLibraryId, String accessToken) {
        try {
            String body = "{\"query\":\"mutation {   DeleteMediaListEntry(id:%1$s) {    deleted   }}\", \"variables\":null}";
            Object[] objArray = new Object[]{sourceLibraryId};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            if (response.statusCode() == 200) {
                return Result.SUCCESS;
            } else {
                return Result.ERROR;
            }
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    // Maps AniList media status codes to display text; unknown values are returned unchanged.
    public static String formatStatus(String rawMediaStatus) {
        if (rawMediaStatus != null) {
            switch (rawMediaStatus) {
                case "FINISHED":
                    return "Finished";
                case "RELEASING":
                    return "Releasing";
                case "NOT_YET_RELEASED":
                    return "Not yet released";
                case "CANCELLED":
                    return "Cancelled";
            }
        }
        // A null status also passes through to here and comes back as null.
        return rawMediaStatus;
    }

    /**
     * Two requests in sequence. The authorization code is first exchanged at the OAuth token
     * endpoint for an access token; that token then runs a Viewer query, and its id and name are
     * returned together with the token in a Tokens. The result is null when the first reply has no
     * access_token or the second has no viewer id.
     */
    public static Tokens getAccessToken(String accessCode) throws Exception {
        try {
            HttpConnection conn = (HttpConnection) Jsoup.connect("https://anilist.co/api/v2/oauth/token");
            conn.ignoreContentType(true);
            // This call sends form fields through data() rather than a JSON body and carries no
            // Authorization header. A rejected code comes back as an error status, which Jsoup
            // turns into an exception that leaves through the catch below.
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .data("grant_type", "authorization_code")
                    .data("client_id", "ANILIST_CLIENT_ID_PLACEHOLDER")
                    .data("client_secret", "YOUR_CLIENT_SECRET")
                    .data("redirect_uri", "intent://net.melvono.kamuy")
                    .data("code", accessCode)
                    .execute();
            // A 200 status is required before the body is parsed; any other status Jsoup lets
            // through skips to the final return null.
            if (response.statusCode() == 200) {
                String body = response.body();
                JSONObject jRoot = new JSONObject(body);
                String accessToken = null;
                if (jRoot.has("access_token") && !jRoot.isNull("access_token")) {
                    accessToken = jRoot.getString("access_token");
                }
                // Without a token the viewer request is skipped and null is returned.
                if (accessToken != null) {
                    // conn and response are reused for the second request, which goes to the
                    // GraphQL endpoint instead of the token endpoint.
                    conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
                    conn.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
                    // Redirects are not followed and the status is not checked before parsing. The
                    // query travels as a form field named query rather than as a JSON body, and
                    // the fresh token is sent as the bearer credential.
                    response = conn.followRedirects(false)
                            .ignoreContentType(true)
                            .timeout(20000)
                            .method(Connection.Method.POST)
                            .header("Authorization", "Bearer " + accessToken)
                            .data("query", "{ Viewer {id, name}}")
                            .execute();
                    body = response.body();
                    JSONObject jRootUserData = new JSONObject(body);
                    String userName = null, userId = null;
                    if (jRootUserData.has("data") && !jRootUserData.isNull("data")) {
                        JSONObject data = jRootUserData.getJSONObject("data");
                        if (data.has("Viewer") && !data.isNull("Viewer")) {
                            JSONObject viewer = data.getJSONObject("Viewer");
                            if (viewer.has("id") && !viewer.isNull("id")) {
                                // The numeric viewer id is read as text and ends up in the
                                // refreshToken slot of the returned Tokens.
                                userId = viewer.getString("id");
                            }
                            if (viewer.has("name") && !viewer.isNull("name")) {
                                userName = viewer.getString("name");
                            }
                        }
                    }
                    // A missing viewer id discards the token already obtained and yields null; a
                    // missing name alone does not, and leaves the third slot null.
                    if (userId != null) {
                        return new Tokens(accessToken, userId, userName);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            // The exception is rethrown unchanged, so unlike the other read calls the caller
            // receives the original type, such as HttpStatusException or JSONException, rather
            // than an IOException.
            throw e;
        }
        return null;
    }

    /**
     * Loads one character by id. A bean is built only when the reply has a first or last name;
     * otherwise, or when data or Character is missing, null is returned. Every failure, including
     * an error status, arrives as an IOException.
     */
    public static AnimeCharacterBean getAnimeCharacter(String characterId, String accessToken) throws IOException {
        try {
            // characterId goes in unquoted as the Character id argument, so it must be numeric
            // text.
            String body = "{\"query\":\"query {  Character(id:%1$s) {    name{first, last, native}, description, image{large}  }}\", \"variables\":null}";
            Object[] objArray = new Object[]{characterId};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            if (response.statusCode() == 200) {
                body = response.body();
                JSONObject responseJson = new JSONObject(body);
                if (responseJson.has("data") && !responseJson.isNull("data")) {
                    JSONObject data = responseJson.getJSONObject("data");
                    if (data.has("Character") && !data.isNull("Character")) {
                        JSONObject character = data.getJSONObject("Character");
                        String description = null;
                        // description is kept exactly as received; it is not passed through
                        // HtmlCompat the way media synopses are.
                        if (character.has("description") && !character.isNull("description")) {
                            description = character.getString("description");
                        }
                        // These lists stay empty because this query requests no voice actors;
                        // getAnimeCharacters is the method that fills them.
                        ArrayList<String> japaneseNames = new ArrayList<>(1);
                        ArrayList<String> englishNames = new ArrayList<>(1);
                        String firstName = null, lastName = null, nativeName = null;
                        String largePic = null;
                        // Each name part is optional. A missing name object leaves all three null,
                        // and the character is then not returned.
                        if (character.has("name") && !character.isNull("name")) {
                            JSONObject characterName = character.getJSONObject("name");
                            if (characterName.has("first") && !characterName.isNull("first")) {
                                firstName = characterName.getString("first");
                            }
                            if (characterName.has("last") && !characterName.isNull("last")) {
                                lastName = characterName.getString("last");
                            }
                            if (characterName.has("native") && !characterName.isNull("native")) {
                                nativeName = characterName.getString("native");
                            }
                        }
                        // The picture is the large image address; it stays null when the reply has
                        // no image.
                        if (character.has("image") && !character.isNull("image")) {
                            JSONObject characterImage = character.getJSONObject("image");
                            if (characterImage.has("large") && !characterImage.isNull("large")) {
                                largePic = characterImage.getString("large");
                            }
                        }
                        AnimeCharacterBean animeCharacter = null;
                        if (firstName != null || lastName != null) {
                            // Both parts are joined with one space and a missing part becomes an
                            // empty string, so a first name alone ends with a trailing space and a
                            // last name alone starts with a leading one.
                            String guiName = (firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName);
                            // The role argument is null because this query does not ask for one.
                            // The native name is attached separately and is not part of the
                            // display name.
                            animeCharacter = new AnimeCharacterBean(Constants.Source.ANILIST, characterId, guiName, largePic, null, japaneseNames, englishNames);
                            animeCharacter.description = description;
                            animeCharacter.nativeName = nativeName;
                        }
                        // Null here means the character had neither a first nor a last name; the
                        // native name alone does not produce a bean.
                        return animeCharacter;
                    }
                }
            }
        } catch (Exception e) {
            // Wrapping everything, including JSONException and Jsoup's HttpStatusException, gives
            // callers one checked type, with the original kept as the cause.
            throw new IOException(e);
        }
        return null;
    }

    /**
     * Lists the characters of one anime in the order the server returns for sort:ROLE, with no
     * local sorting. For each edge it keeps the Japanese and English voice actor names in separate
     * lists and builds a bean only for nodes with an id and at least one name part. Null means the
     * reply lacked data, Media, characters or an edges array; an empty edges array gives an empty
     * list.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(String sourceLibraryId, String accessToken) throws IOException {
        try {
            // The parameter named sourceLibraryId is placed as the Media id argument, so it has to
            // hold a media id in numeric form.
            String body = "{\"query\":\"query {  Media(id:%1$s,type:ANIME) {    characters(sort:ROLE) {      edges{        role, voiceActors {          id, name{first, last}, language, image{large}        }, node {          id, name{first, last}, image{large}        }      }    }  }}\", \"variables\":null}";
            Object[] objArray = new Object[]{sourceLibraryId};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            if (response.statusCode() == 200) {
                body = response.body();
                JSONObject responseJson = new JSONObject(body);
                if (responseJson.has("data") && !responseJson.isNull("data")) {
                    JSONObject data = responseJson.getJSONObject("data");
                    if (data.has("Media") && !data.isNull("Media")) {
                        JSONObject media = data.getJSONObject("Media");
                        if (media.has("characters") && !media.isNull("characters")) {
                            JSONObject characters = media.getJSONObject("characters");
                            // The instanceof check keeps getJSONArray from throwing when edges
                            // holds some other JSON value; in that case the method falls through
                            // to return null.
                            if (characters.has("edges") && !characters.isNull("edges")
                                    && characters.get("edges") instanceof JSONArray) {
                                ArrayList<AnimeCharacterBean> animeCharacters = new ArrayList<>(10);
                                JSONArray edges = characters.getJSONArray("edges");
                                int len = edges.length();
                                // Edges are visited in reply order, so the result keeps the
                                // server's role ordering.
                                for (int i = 0; i < len; ++i) {
                                    JSONObject edge = edges.getJSONObject(i);
                                    String role = null;
                                    if (edge.has("role") && !edge.isNull("role")) {
                                        // role is kept as the raw code from the reply and stays
                                        // null when missing.
                                        role = edge.getString("role");
                                    }
                                    // Fresh lists per edge, so voice actor names never carry over
                                    // from one character to the next.
                                    ArrayList<String> japaneseNames = new ArrayList<>(1);
                                    ArrayList<String> englishNames = new ArrayList<>(1);
                                    // Voice actors are optional; an edge without them still yields
                                    // a character, with two empty name lists.
                                    if (edge.has("voiceActors") && !edge.isNull("voiceActors")
                                            && edge.get("voiceActors") instanceof JSONArray) {
                                        JSONArray voiceActors = edge.getJSONArray("voiceActors");
                                        int lVa = voiceActors.length();
                                        for (int j = 0; j < lVa; ++j) {
                                            JSONObject va = voiceActors.getJSONObject(j);
                                            if (va.has("language") && !va.isNull("language")) {
                                                String language = va.getString("language");
                                                // Languages are compared ignoring case and any other
                                                // language is dropped. An actor without a name
                                                // object is dropped too, even in a kept language.
                                                if (("JAPANESE".equalsIgnoreCase(language)
                                                        || "ENGLISH".equalsIgnoreCase(language))
                                                        && va.has("name") && !va.isNull("name")) {
                                                    String firstName = null, lastName = null;
                                                    JSONObject vaName = va.getJSONObject("name");
                                                    if (vaName.has("first") && !vaName.isNull("first")) {
                                                        firstName = vaName.getString("first");
                                                    }
                                                    if (vaName.has("last") && !vaName.isNull("last")) {
                                                        lastName = vaName.getString("last");
                                                    }
                                                    if ("JAPANESE".equalsIgnoreCase(language)) {
                                                        // Actor names use the same first-space-last joining
                                                        // as the character, so a missing part leaves a
                                                        // leading or trailing space.
                                                        japaneseNames.add((firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName));
                                                    } else if ("ENGLISH".equalsIgnoreCase(language)) {
                                                        englishNames.add((firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    String id = null, largePic = null;
                                    String firstName = null, lastName = null;
                                    // The node supplies the character's own id, name and picture;
                                    // without a node all of them stay null and the edge is dropped
                                    // below.
                                    if (edge.has("node") && !edge.isNull("node")) {
                                        JSONObject node = edge.getJSONObject("node");
                                        if (node.has("id") && !node.isNull("id")) {
                                            id = node.getString("id");
                                        }
                                        if (node.has("name") && !node.isNull("name")) {
                                            JSONObject nodeName = node.getJSONObject("name");
                                            if (nodeName.has("first") && !nodeName.isNull("first")) {
                                                firstName = nodeName.getString("first");
                                            }
                                            if (nodeName.has("last") && !nodeName.isNull("last")) {
                                                lastName = nodeName.getString("last");
                                            }
                                        }
                                        if (node.has("image") && !node.isNull("image")) {
                                            JSONObject nodeImage = node.getJSONObject("image");
                                            if (nodeImage.has("large") && !nodeImage.isNull("large")) {
                                                largePic = nodeImage.getString("large");
                                            }
                                        }
                                    }
                                    // Edges lacking a node id, or lacking both name parts, are
                                    // skipped, so the returned list can be shorter than the edges
                                    // array.
                                    if (id != null && (firstName != null || lastName != null)) {
                                        String guiName = (firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName);
                                        AnimeCharacterBean animeCharacter = new AnimeCharacterBean(Constants.Source.ANILIST, id, guiName, largePic, role, japaneseNames, englishNames);
                                        animeCharacters.add(animeCharacter);
                                    }
                                }
                                // Returned from inside the nested checks; reaching the final
                                // return means some level of the expected path was missing.
                                return animeCharacters;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return null;
    }

    /**
     * Endpoint used by getAnimeDetail; it holds the same address as the literal repeated in the
     * other Jsoup calls and as GRAPHQL_URL.
     */
    public static final String ANILIST_GRAPQHL_URL = "https://graphql.anilist.co/";

    // Numbers
    private static final int SCORE_FACTOR = 10;

    /**
     * Fetches full detail for one anime and, when context is non-null, overlays the user's local
     * library row and sync record from DbManager. Database problems are swallowed so the remote
     * detail still comes back, while network, status and parse problems become IOException. Null
     * is returned when the reply lacks data or Media.
     */
    public static AnimeDetailBean getAnimeDetail(Context context, String animeId, String authToken) throws IOException {
        try {
            // animeId is inserted unquoted as the Media id with the type fixed to ANIME; the field
            // list decides which keys the parser below can expect.
            String query = String.format("{\"query\":\"query {  Media(id:%1$s, type:ANIME) {    title {romaji, english, native, userPreferred},    episodes, siteUrl,    coverImage{large},    averageScore,    format, genres, description, source, duration, status,    startDate{year,month,day}, endDate{year,month,day},    studios{nodes{name}},    popularity, isFavourite, trailer {site, id}   }}\", \"variables\":null}", animeId);
            HttpConnection conn = (HttpConnection) Jsoup.connect(ANILIST_GRAPQHL_URL);
            conn.ignoreContentType(true);
            Connection.Response resp = conn
                    .method(Connection.Method.POST).timeout(20000)
                    .header("Authorization", "Bearer " + authToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(query)
                    .execute();
            // Jsoup throws for error statuses before this check, so the else branch handles only
            // the remaining non-200 codes.
            if (resp.statusCode() == 200) {
                // Parse JSON
                String jsonData = resp.body();

                JSONObject jsonObject = new JSONObject(jsonData);
                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("Media") && !data.isNull("Media")) {
                        JSONObject media = data.getJSONObject("Media");

                        String title = null;
                        String alternativeNames = null;
                        // title takes userPreferred, while alternativeNames joins the trimmed
                        // romaji, English and native titles with comma and space and skips blank
                        // ones: romaji A, a blank English title and native B give A, B.
                        if (media.has("title") && !media.isNull("title")) {
                            JSONObject titleObject = media.getJSONObject("title");
                            if (titleObject.has("userPreferred") && !titleObject.isNull("userPreferred")) {
                                title = titleObject.getString("userPreferred");
                            }
                            if (titleObject.has("romaji") && !titleObject.isNull("romaji")) {
                                alternativeNames = titleObject.getString("romaji").trim();
                                // A romaji title that trims to nothing becomes null, so the
                                // English or native title after it starts the list instead of
                                // following a comma.
                                if (alternativeNames.length() <= 0) {
                                    alternativeNames = null;
                                }
                            }
                            if (titleObject.has("english") && !titleObject.isNull("english")) {
                                String altName = titleObject.getString("english").trim();
                                if (altName.length() > 0) {
                                    if (alternativeNames != null && alternativeNames.length() > 0) {
                                        alternativeNames += ", " + altName;
                                    } else {
                                        alternativeNames = altName;
                                    }
                                }
                            }
                            if (titleObject.has("native") && !titleObject.isNull("native")) {
                                String altName = titleObject.getString("native").trim();
                                if (altName.length() > 0) {
                                    if (alternativeNames != null && alternativeNames.length() > 0) {
                                        alternativeNames += ", " + altName;
                                    } else {
                                        alternativeNames = altName;
                                    }
                                }
                            }
                        }

                        Integer episodes = null;
                        // episodes stays null unless the reply holds a value, so an unknown count
                        // stays distinct from zero.
                        if (media.has("episodes") && !media.isNull("episodes")) {
                            episodes = media.getInt("episodes");
                        }

                        String uri = null;
                        if (media.has("siteUrl") && !media.isNull("siteUrl")) {
                            uri = media.getString("siteUrl");
                        }

                        String thumbnail = null;
                        if (media.has("coverImage") && !media.isNull("coverImage")) {
                            JSONObject coverImage = media.getJSONObject("coverImage");
                            if (coverImage.has("large") && !coverImage.isNull("large")) {
                                thumbnail = coverImage.getString("large");
                            }
                        }

                        Float rating = null;
                        // averageScore is divided by SCORE_FACTOR, so 78 becomes 7.8. The division
                        // happens in double so the fraction survives until the cast to float; a
                        // missing score leaves rating null.
                        if (media.has("averageScore") && !media.isNull("averageScore")) {
                            double score = media.getInt("averageScore");
                            score = (score / (double) SCORE_FACTOR);
                            rating = (float) score;
                        }

                        String animeType = null;
                        if (media.has("format") && !media.isNull("format")) {
                            // formatMediaFormat turns the format code into display text; codes it
                            // does not know pass through unchanged.
                            animeType = formatMediaFormat(media.getString("format"));
                        }

                        ArrayList<String> genreList = null;
                        // genreList is null when genres is absent or not an array, but an empty
                        // list when the array is empty; empty genre strings are dropped.
                        if (media.has("genres") && !media.isNull("genres") && media.get("genres") instanceof JSONArray) {
                            JSONArray genreArray = media.getJSONArray("genres");
                            genreList = new ArrayList<>(genreArray.length());
                            String genre;
                            for (int i = 0, len = genreArray.length(); i < len; i++) {
                                genre = genreArray.getString(i);
                                if (genre != null && genre.length() > 0) {
                                    genreList.add(genre);
                                }
                            }
                        }

                        String synopsis = null;
                        if (media.has("description") && !media.isNull("description")) {
                            // The description is passed through HtmlCompat.fromHtml, so markup in
                            // it becomes plain text before it is stored as the synopsis.
                            synopsis = HtmlCompat.fromHtml(media.getString("description")).toString();
                        }

                        String sourceMaterial = null;
                        if (media.has("source") && !media.isNull("source")) {
                            // formatSourceMaterial maps source codes such as LIGHT_NOVEL to Light
                            // novel and leaves unknown codes as received.
                            sourceMaterial = formatSourceMaterial(media.getString("source"));
                        }

                        String duration = null;
                        if (media.has("duration") && !media.isNull("duration")) {
                            // duration is a minute count shown with a unit, so 24 becomes 24 min.
                            duration = media.getInt("duration") + " min";
                        }

                        String animeStatus = null;
                        if (media.has("status") && !media.isNull("status")) {
                            // formatStatus maps the airing status to display text, for example
                            // RELEASING to Releasing.
                            animeStatus = formatStatus(media.getString("status"));
                        }

                        String aired = null;
                        // Builds a start date string from whatever parts exist: year alone, year
                        // and month, or all three. Month and day below 10 get a leading zero, so
                        // month 4 becomes 04 and day 9 becomes 09; a month without a year, or a
                        // day without a month, is ignored.
                        if (media.has("startDate") && !media.isNull("startDate")) {
                            JSONObject startDateObject = media.getJSONObject("startDate");
                            if (startDateObject.has("year") && !startDateObject.isNull("year")) {
                                // getString returns the year as text, so the later appends build a
                                // string instead of adding numbers.
                                aired = startDateObject.getString("year");
                                if (startDateObject.has("month") && !startDateObject.isNull("month")) {
                                    int month = startDateObject.getInt("month");
                                    aired += "-";
                                    if (month < 10) {
                                        aired += "0";
                                    }
                                    aired += month;
                                    if (startDateObject.has("day") && !startDateObject.isNull("day")) {
                                        int day = startDateObject.getInt("day");
                                        aired += "-";
                                        if (day < 10) {
                                            aired += "0";
                                        }
                                        aired += day;
                                    }
                                }
                            }
                        }
                        String endDate = null;
                        // The end date follows the same padding and partial-date rules as the
                        // start date and stays null without a year.
                        if (media.has("endDate") && !media.isNull("endDate")) {
                            JSONObject endDateObject = media.getJSONObject("endDate");
                            if (endDateObject.has("year") && !endDateObject.isNull("year")) {
                                endDate = endDateObject.getString("year");
                                if (endDateObject.has("month") && !endDateObject.isNull("month")) {
                                    int month = endDateObject.getInt("month");
                                    endDate += "-";
                                    if (month < 10) {
                                        endDate += "0";
                                    }
                                    endDate += month;
                                    if (endDateObject.has("day") && !endDateObject.isNull("day")) {
                                        int day = endDateObject.getInt("day");
                                        endDate += "-";
                                        if (day < 10) {
                                            endDate += "0";
                                        }
                                        endDate += day;
                                    }
                                }
                            }
                        }
                        // aired is reused: the start text moves into startDate and aired becomes
                        // the displayed range. Both parts give start to end, start only gives
                        // start to ?, end only gives ? to end, and neither leaves aired null.
                        String startDate = aired;
                        aired = null;
                        if (startDate != null) {
                            if (endDate != null) {
                                aired = startDate + " to " + endDate;
                            } else {
                                aired = startDate + " to ?";
                            }
                        } else {
                            if (endDate != null) {
                                aired = "? to " + endDate;
                            }
                        }

                        String studios = null;
                        // Studio names are joined with comma and space in reply order, skipping
                        // empty names; studios stays null when no name is found.
                        if (media.has("studios") && !media.isNull("studios")) {
                            JSONObject studiosObject = media.getJSONObject("studios");
                            if (studiosObject.has("nodes") && !studiosObject.isNull("nodes") && studiosObject.get("nodes") instanceof JSONArray) {
                                JSONArray nodes = studiosObject.getJSONArray("nodes");
                                String studio;
                                for (int i = 0, len = nodes.length(); i < len; i++) {
                                    JSONObject node = nodes.getJSONObject(i);
                                    if (node.has("name") && !node.isNull("name")) {
                                        studio = node.getString("name");
                                        if (studio.length() > 0) {
                                            if (studios == null) {
                                                studios = studio;
                                            } else {
                                                studios += ", " + studio;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        String popularity = null;
                        if (media.has("popularity") && !media.isNull("popularity")) {
                            // popularity is a number in the reply; getString returns its decimal
                            // text, so the bean keeps a string.
                            popularity = media.getString("popularity");
                        }

                        String favoriteId = null;
                        // favoriteId carries the anime id only when isFavourite is true and stays
                        // null otherwise, so a non-null value is the favourite marker.
                        if (media.has("isFavourite") && !media.isNull("isFavourite")) {
                            if (media.getBoolean("isFavourite")) {
                                favoriteId = animeId;
                            }
                        }

                        String promoVideo = null;
                        // A promo video is set only for a trailer whose site equals youtube
                        // exactly, case included; the trailer id is appended to the embed address,
                        // and any other site leaves promoVideo null.
                        if (media.has("trailer") && !media.isNull("trailer")) {
                            JSONObject trailer = media.getJSONObject("trailer");
                            if (trailer.has("site") && !trailer.isNull("site")) {
                                String site = trailer.getString("site");
                                if ("youtube".equals(site)) {
                                    if (trailer.has("id") && !trailer.isNull("id")) {
                                        promoVideo = "https://www.youtube.com/embed/" + trailer.getString("id");
                                    }
                                }
                            }
                        }

                        // The last constructor argument is false; library status, progress and
                        // linking are filled only by the merge below.
                        AnimeDetailBean anime = new AnimeDetailBean(Constants.Source.ANILIST, animeId, title, episodes, uri, thumbnail, rating, animeType, false);
                        anime.setAlternativeNames(alternativeNames);
                        anime.setGenreList(genreList);
                        anime.setDuration(duration);
                        anime.setSynopsis(synopsis);
                        anime.setAnimeStatus(animeStatus);
                        anime.setSourceMaterial(sourceMaterial);
                        anime.setAired(aired);
                        anime.setStudios(studios);
                        // Producers are set to null explicitly because this query requests none.
                        anime.setProducers(null);
                        anime.setPopularity(popularity);
                        anime.setFavoriteId(favoriteId);
                        anime.setPromoVideo(promoVideo);

                        // Merge with library data
                        if (context != null) {
                            // A new DbManager is opened and closed within this call, so no
                            // database handle is kept between calls.
                            DbManager manager = new DbManager(context);
                            try {
                                manager.open();
                                LibraryAnimeDetailBean libraryAnime = manager.getLibraryAnimeDetail(
                                        Constants.Source.ANILIST, animeId
                                );
                                // Library fields are copied and linked is set to true only when a
                                // local row exists for the ANILIST source and this id; otherwise
                                // the bean keeps its defaults.
                                if (libraryAnime != null) {
                                    anime.setStatus(libraryAnime.getStatus());
                                    anime.setEpisodesWatched(libraryAnime.getEpisodesWatched());
                                    anime.setMyRating(libraryAnime.getRating());
                                    anime.setLinked(true);
                                    anime.setStartDate(libraryAnime.getStartDate());
                                    anime.setFinishDate(libraryAnime.getFinishDate());
                                    anime.setNote(libraryAnime.getNote());
                                    anime.setPrivate(libraryAnime.isPrivate());
                                    anime.setRewatched(libraryAnime.getRewatched());
                                    // sourceLibraryId is the list entry id stored with the local
                                    // row, which differs from the media id passed in.
                                    anime.setSourceLibraryId(libraryAnime.getSourceLibraryId());
                                }
                                // Merge with sync data
                                anime.setSyncBean(
                                        manager.findSync(Constants.Source.ANILIST, Constants.Type.ANIME, animeId)
                                );
                            } catch (Exception e) {
                                // Library and sync data are optional; the remote detail is still returned
                            } finally {
                                // close is attempted only on an opened manager, and its own errors
                                // are ignored so a closing failure cannot replace the result.
                                if (manager.isOpen()) {
                                    try {
                                        manager.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        return anime;
                    }
                }

            } else {
                // The status message is concatenated with an empty string, so a null message
                // becomes the text null. The catch below wraps this IOException once more, leaving
                // it as the cause.
                throw new IOException("" + resp.statusMessage());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Reached when the reply has no data or no Media, so a 200 reply for an unknown id yields
        // null.
        return null;
    }

    /**
     * Lists the anime related to one media item. The relations of the item given by animeId and
     * type are fetched, only nodes whose type is ANIME are kept, and each is marked with its local
     * library status when the database opened. The list comes back sorted by title ignoring case.
     */
    public static ArrayList<AnimeBean> getAnimeRelated(Context context, String animeId, Constants.Type type, String token) throws IOException {
        DbManager dbm = null;
        try {
            dbm = new DbManager(context);
            try {
                // Opening is optional: on failure dbm becomes null and every related anime is
                // reported as not in the library instead of failing the whole call.
                dbm.open();
            } catch (Exception e) {
                String message = e.getMessage();
                dbm = null;
            }
            // An initial capacity of 50 only sizes the backing array; more entries still fit.
            ArrayList<AnimeBean> animeList = new ArrayList<>(50);
            // type decides whether animeId is looked up as ANIME or MANGA media, so a manga id can
            // be the source as well; results are still filtered to anime below.
            String types = type == Constants.Type.ANIME ? "ANIME" : "MANGA";
            String query = "{\"query\":\"query {  Media(id: %1$s, type: %2$s) {    relations {      edges {        node {          id, title {userPreferred, romaji}, episodes, siteUrl, coverImage {large}, averageScore, format, type, genres        }      }    }  }}\", \"variables\":null}";
            String content = String.format(query, animeId, types);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            connection.ignoreContentType(true);
            Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            // ignoreHttpErrors is set here, so an error status reaches this check instead of
            // throwing, and any status other than 200 yields an empty list.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                String body = response.body();
                JSONObject root = new JSONObject(body);
                if (root.has("data") && !root.isNull("data")) {
                    JSONObject data = root.getJSONObject("data");
                    if (data.has("Media") && !data.isNull("Media")) {
                        JSONObject media = data.getJSONObject("Media");
                        if (media.has("relations") && !media.isNull("relations")) {
                            JSONObject relations = media.getJSONObject("relations");
                            if (relations.has("edges") && !relations.isNull("edges") && relations.get("edges") instanceof JSONArray) {
                                JSONArray edges = relations.getJSONArray("edges");
                                int edgeCount = edges.length();
                                for (int i = 0; i < edgeCount; i++) {
                                    JSONObject edge = edges.getJSONObject(i);
                                    if (edge.has("node") && !edge.isNull("node")) {
                                        JSONObject node = edge.getJSONObject("node");
                                        // Each optional field follows the same pattern: present
                                        // and non-null gives the value, anything else gives null.
                                        String id = node.has("id") && !node.isNull("id") ? node.getString("id") : null;
                                        Integer episodes = node.has("episodes") && !node.isNull("episodes") ? node.getInt("episodes") : null;
                                        String url = node.has("siteUrl") && !node.isNull("siteUrl") ? node.getString("siteUrl") : null;

                                        Float score = null;
                                        if (node.has("averageScore") && !node.isNull("averageScore")) {
                                            double averageScore = node.getInt("averageScore");
                                            // The score is divided by 10 in double, so 65 becomes
                                            // 6.5.
                                            averageScore /= 10;
                                            score = (float) averageScore;
                                        }
                                        String format = null;
                                        format = node.has("format") && !node.isNull("format") ? AniListProvider.formatMediaFormat(node.getString("format")) : format;
                                        String mediaType = node.has("type") && !node.isNull("type") ? node.getString("type") : null;
                                        String title = null;
                                        if (node.has("title") && !node.isNull("title")) {
                                            JSONObject titleObject = node.getJSONObject("title");
                                            if (titleObject.has("userPreferred") && !titleObject.isNull("userPreferred")) {
                                                title = titleObject.getString("userPreferred");
                                            }
                                            // romaji is used only when userPreferred is missing;
                                            // both missing leaves the title null.
                                            if (title == null && titleObject.has("romaji") && !titleObject.isNull("romaji")) {
                                                title = titleObject.getString("romaji");
                                            }
                                        }
                                        String cover = null;
                                        if (node.has("coverImage") && !node.isNull("coverImage")) {
                                            JSONObject coverImage = node.getJSONObject("coverImage");
                                            if (coverImage.has("large") && !coverImage.isNull("large")) {
                                                cover = coverImage.getString("large");
                                            }
                                        }
                                        // genres
                                        ArrayList<String> genres = null;
                                        // genres stays null when the field is absent, and empty
                                        // genre names are dropped.
                                        if (node.has("genres") && !node.isNull("genres") && node.get("genres") instanceof JSONArray) {
                                            JSONArray genreArray = node.getJSONArray("genres");
                                            genres = new ArrayList<>(genreArray.length());
                                            int genreCount = genreArray.length();
                                            String genre;
                                            for (int j = 0; j < genreCount; j++) {
                                                genre = genreArray.getString(j);
                                                if (genre != null && genre.length() > 0) {
                                                    genres.add(genre);
                                                }
                                            }
                                        }
                                        // Nodes without an id, and relations of any type other
                                        // than ANIME, are left out of the result.
                                        if (id != null && "ANIME".equals(mediaType)) {
                                            boolean animeInLibrary = false;
                                            Constants.AnimeStatus status = null;
                                            if (dbm == null) {
                                                animeInLibrary = false;
                                            } else {
                                                // One database lookup per kept node; a found row
                                                // marks the anime as in the library and supplies its
                                                // status.
                                                LibraryAnimeDetailBean libraryAnime = dbm.getLibraryAnimeDetail(Constants.Source.ANILIST, id);
                                                animeInLibrary = libraryAnime != null;
                                                status = animeInLibrary ? libraryAnime.status : null;
                                            }
                                            AnimeBean anime = new AnimeBean(Constants.Source.ANILIST, id, title, episodes, url, cover, score, format, animeInLibrary);
                                            anime.status = status;
                                            anime.genres = genres;
                                            animeList.add(anime);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The database is closed before sorting, and again in the catch if an exception left
            // it open.
            if (dbm != null && dbm.isOpen()) dbm.close();
            // Null titles sort as empty strings, so they come first instead of causing an
            // exception.
            Collections.sort(animeList, (anime1, anime2) -> {
                String title1 = anime1.title == null ? "" : anime1.title;
                String title2 = anime2.title == null ? "" : anime2.title;
                return title1.compareToIgnoreCase(title2);
            });
            return animeList;
        } catch (Exception e) {
            if (dbm != null && dbm.isOpen()) dbm.close();
            throw new IOException(e);
        }
    }

    /**
     * Lists every anime of one season and year by requesting pages of 50 until the reply says
     * there is no next page. Library membership and status come from the local database when it
     * opens. The combined list from all pages is sorted by title ignoring case before it is
     * returned.
     */
    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String season, String year, String token) throws IOException {
        DbManager dbm = null;
        try {
            int page = 1;
            dbm = new DbManager(context);
            try {
                // A failed open leaves dbm null, and then every anime is reported as not in the
                // library.
                dbm.open();
            } catch (Exception e) {
                String message = e.getMessage();
                dbm = null;
            }
            ArrayList<AnimeBean> animeList = new ArrayList<>(50);
            // year and season are inserted unquoted, so year must be numeric text and season an
            // enum name the API accepts; the page number changes between requests.
            String query = "{\"query\":\"query {  Page(page:%1$s,perPage:50) {    media(type:ANIME, seasonYear:%2$s, season:%3$s) {      id, title{userPreferred, romaji}, episodes, coverImage{large}, averageScore, format, siteUrl, genres     }    pageInfo {      currentPage      hasNextPage    }  }}\", \"variables\":null}";
            String content;
            boolean hasNextPage;
            // keep requesting pages while the response reports a next page
            do {
                // The body is rebuilt for every page because only the page number differs.
                content = String.format(query, String.valueOf(page), year, season);
                Connection connection = Jsoup.connect("https://graphql.anilist.co/");
                connection.ignoreContentType(true);

                Connection.Response response = connection.method(Connection.Method.POST)
                        .timeout(20000)
                        .header("Authorization", "Bearer " + token)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .requestBody(content)
                        .execute();
                // hasNextPage is reset before parsing, so a non-200 reply or a reply without
                // pageInfo ends the loop instead of requesting the same page again.
                hasNextPage = false;
                if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                    String body = response.body();
                    JSONObject root = new JSONObject(body);
                    if (root.has("data") && !root.isNull("data")) {
                        JSONObject data = root.getJSONObject("data");
                        if (data.has("Page") && !data.isNull("Page")) {
                            JSONObject pageObject = data.getJSONObject("Page");
                            if (pageObject.has("pageInfo") && !pageObject.isNull("pageInfo")) {
                                JSONObject pageInfo = pageObject.getJSONObject("pageInfo");
                                // A missing or null hasNextPage counts as false.
                                hasNextPage = pageInfo.has("hasNextPage") && !pageInfo.isNull("hasNextPage") ? pageInfo.getBoolean("hasNextPage") : false;
                                if (hasNextPage) {
                                    // page advances as soon as a next page is reported; the media
                                    // of the current reply are still read below.
                                    page++;
                                }
                            }
                            // Media on the current page are still read even when it is the last
                            // one, since hasNextPage only controls the next request.
                            if (pageObject.has("media") && !pageObject.isNull("media") && pageObject.get("media") instanceof JSONArray) {
                                JSONArray mediaArray = pageObject.getJSONArray("media");
                                int mediaCount = mediaArray.length();
                                for (int i = 0; i < mediaCount; i++) {
                                    JSONObject media = mediaArray.getJSONObject(i);
                                    // id is read as text although the API sends a number, matching
                                    // the string ids used throughout.
                                    String id = media.has("id") && !media.isNull("id") ? media.getString("id") : null;
                                    Integer episodes = media.has("episodes") && !media.isNull("episodes") ? media.getInt("episodes") : null;

                                    Float score = null;
                                    if (media.has("averageScore") && !media.isNull("averageScore")) {
                                        double averageScore = media.getInt("averageScore");
                                        // Same scale as the other lists: 84 becomes 8.4.
                                        averageScore /= 10;
                                        score = (float) averageScore;
                                    }
                                    String format = null;
                                    format = media.has("format") && !media.isNull("format") ? AniListProvider.formatMediaFormat(media.getString("format")) : format;
                                    String url = media.has("siteUrl") && !media.isNull("siteUrl") ? media.getString("siteUrl") : null;

                                    String title = null;
                                    if (media.has("title") && !media.isNull("title")) {
                                        JSONObject titleObject = media.getJSONObject("title");
                                        if (titleObject.has("userPreferred") && !titleObject.isNull("userPreferred")) {
                                            title = titleObject.getString("userPreferred");
                                        }
                                        if (title == null && titleObject.has("romaji") && !titleObject.isNull("romaji")) {
                                            title = titleObject.getString("romaji");
                                        }
                                    }
                                    String cover = null;
                                    if (media.has("coverImage") && !media.isNull("coverImage")) {
                                        JSONObject coverImage = media.getJSONObject("coverImage");
                                        if (coverImage.has("large") && !coverImage.isNull("large")) {
                                            cover = coverImage.getString("large");
                                        }
                                    }
                                    // Unlike the related lists, genres here is never null: it
                                    // starts empty and takes every string from the array as given,
                                    // empty ones included.
                                    ArrayList<String> genres = new ArrayList<>(5);
                                    if (media.has("genres") && !media.isNull("genres")) {
                                        JSONArray genreArray = media.getJSONArray("genres");
                                        for (int j = 0; j < genreArray.length(); j++) {
                                            genres.add(genreArray.getString(j));
                                        }
                                    }
                                    // Media without an id are skipped; the rest are checked
                                    // against the local library when dbm is available.
                                    if (id != null) {
                                        LibraryAnimeDetailBean libraryAnime = null;
                                        boolean animeInLibrary = false;
                                        Constants.AnimeStatus status = null;
                                        if (dbm == null) {
                                            animeInLibrary = false;
                                        } else {
                                            libraryAnime = dbm.getLibraryAnimeDetail(Constants.Source.ANILIST, id);
                                            animeInLibrary = libraryAnime != null;
                                            status = animeInLibrary ? libraryAnime.status : null;
                                        }
                                        AnimeBean anime = new AnimeBean(Constants.Source.ANILIST, id, title, episodes, url, cover, score, format, animeInLibrary);
                                        anime.status = status;
                                        anime.genres = genres;
                                        animeList.add(anime);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (hasNextPage);
            // The database is closed once after all pages rather than per page; the catch closes
            // it too when a request or parse fails midway.
            if (dbm != null && dbm.isOpen()) dbm.close();
            Collections.sort(animeList, (anime1, anime2) -> {
                String title1 = anime1.title == null ? "" : anime1.title;
                String title2 = anime2.title == null ? "" : anime2.title;
                return title1.compareToIgnoreCase(title2);
            });
            return animeList;
        } catch (Exception e) {
            if (dbm != null && dbm.isOpen()) dbm.close();
            throw new IOException(e);
        }
    }

    /**
     * Looks up the list entry id that links userId to mediaId for an anime. With ignoreHttpErrors
     * set, a status other than 200 returns null rather than throwing.
     */
    public static String getEntryAnime(String token, String userId, String mediaId) throws IOException {
        try {
            String query = "{\"query\":\"query {  MediaList(userId: %1$s,mediaId:%2$s,type:ANIME) {      id  }}\", \"variables\":null}";
            // Both values are inserted unquoted, so they must be numeric text.
            String content = String.format(query, userId, mediaId);

            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            connection.ignoreContentType(true);
            Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                String body = response.body();
                JSONObject root = new JSONObject(body);
                if (root.has("data")) {
                    JSONObject data = root.getJSONObject("data");
                    if (data.has("MediaList")) {
                        JSONObject mediaList = data.getJSONObject("MediaList");
                        // optString with a null fallback yields null when id is missing; a numeric
                        // id comes back as its decimal text.
                        return mediaList.optString("id", null);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same lookup as getEntryAnime with the media type set to MANGA; the entry id found here is
     * the kind the id-based manga updates send.
     */
    public static String getEntryManga(String token, String userId, String mediaId) throws IOException {
        try {
            String query = "{\"query\":\"query {  MediaList(userId: %1$s,mediaId:%2$s,type:MANGA) {      id  }}\", \"variables\":null}";
            String content = String.format(query, userId, mediaId);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            connection.ignoreContentType(true);
            Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                String body = response.body();
                JSONObject root = new JSONObject(body);
                if (root.has("data")) {
                    JSONObject data = root.getJSONObject("data");
                    if (data.has("MediaList")) {
                        JSONObject mediaList = data.getJSONObject("MediaList");
                        return mediaList.optString("id", null);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Downloads the user's whole anime list with a plain HttpURLConnection and streams it through
     * JsonReader instead of building a JSONObject. Custom lists are skipped, each remaining entry
     * becomes a LibraryAnimeDetailBean, and the list is sorted by title. When context is non-null
     * the stored AniList anime library is cleared and refilled in one database transaction. The
     * result is null when the reply has no data key.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String accessToken, String userId) throws IOException {
        try {
            LibraryAnimeBean result = null;
            ArrayList<LibraryAnimeDetailBean> content = null;
            // score(format:POINT_100) asks for scores on a 100-point scale, which the parser
            // divides down; userId is inserted unquoted as the MediaListCollection argument.
            String query = String.format("{\"query\":\"query {   MediaListCollection(type: ANIME, userId:%1$s) {    lists {      isCustomList,       entries {         id, mediaId, status, score(format:POINT_100), progress, private,         startedAt {year, month, day}, completedAt {year, month, day},         updatedAt, notes, repeat, media {           title{userPreferred, romaji}, siteUrl, episodes, coverImage{large}, format, status         }      }    }  }}\", \"variables\":null}", userId);
            HttpURLConnection urlConnection = null;
            try {
                // The connection comes from Utils.getURLConnection and is cast, so the URL must be
                // one that yields an HttpURLConnection.
                urlConnection = (HttpURLConnection) Utils.getURLConnection(new URL("https://graphql.anilist.co/"));
                // Redirects are not followed, so a redirect status fails the 200 check below.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Content-Length and the written body both use query.getBytes() with the same
                // default charset, so the declared length matches the bytes sent.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(query.getBytes().length));
                urlConnection.getOutputStream().write(query.getBytes());
                urlConnection.getOutputStream().close();
                urlConnection.connect();
                // Any status other than 200 becomes an IOException whose message holds the code
                // and reason, for example 401 (Unauthorized).
                if (urlConnection.getResponseCode() != 200) {
                    throw new IOException(urlConnection.getResponseCode() + " (" + urlConnection.getResponseMessage() + ")");
                }
                // The body is decoded as UTF-8 and read token by token, so the reply is never
                // turned into one large JSON object.
                JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // If the root is not an object the parser does nothing and content stays null,
                // making the result null.
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // content is created as soon as the data key is seen, before its value is
                        // checked; keys other than data, such as errors, are skipped.
                        if ("data".equals(reader.nextName())) {
                            content = new ArrayList<>(10);
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    if ("MediaListCollection".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                if ("lists".equals(reader.nextName())) {
                                                    // Each element of lists is one list object holding a
                                                    // flag and its entries; a lists value that is not an
                                                    // array is left unread and the next key is taken.
                                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                        reader.beginArray();
                                                        while (reader.hasNext()) {
                                                            reader.beginObject();
                                                            // isCustomList must be read before entries for the
                                                            // skip to work; the query names it first and a
                                                            // GraphQL reply keeps query field order. Entries
                                                            // seen after a true flag are skipped, so only the
                                                            // status lists fill the library.
                                                            boolean isCustomList = false;
                                                            while (reader.hasNext()) {
                                                                String listKey = reader.nextName();
                                                                if ("isCustomList".equals(listKey)) {
                                                                    isCustomList = reader.nextBoolean();
                                                                } else if ("entries".equals(listKey) && !isCustomList) {
                                                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                                        reader.beginArray();
                                                                        while (reader.hasNext()) {
                                                                            reader.beginObject();
                                                                            // Every field starts unset for each entry, so a
                                                                            // value from one entry never leaks into the next.
                                                                            String id = null;
                                                                            String mediaId = null;
                                                                            String status = null;
                                                                            String userPreferredTitle = null;
                                                                            String romajiTitle = null;
                                                                            String mediaStatus = null;
                                                                            String mediaFormat = null;
                                                                            Integer episodes = null;
                                                                            Integer score = null;
                                                                            Integer progress = null;
                                                                            boolean isPrivate = false;
                                                                            Date startDate = null;
                                                                            Date endDate = null;
                                                                            String siteUrl = null;
                                                                            String coverImageLarge = null;
                                                                            Date lastUpdated = null;
                                                                            String note = null;
                                                                            Integer rewatched = null;
                                                                            while (reader.hasNext()) {
                                                                                String entryKey = reader.nextName();
                                                                                switch (entryKey) {
                                                                                    case "id":
                                                                                        // The numeric entry id is kept as text; it becomes
                                                                                        // the bean's sourceLibraryId, while mediaId becomes
                                                                                        // the bean id.
                                                                                        id = String.valueOf(reader.nextInt());
                                                                                        break;
                                                                                    case "mediaId":
                                                                                        mediaId = String.valueOf(reader.nextInt());
                                                                                        break;
                                                                                    case "status":
                                                                                        status = reader.nextString();
                                                                                        break;
                                                                                    // Integer division drops the remainder: 85 and 89
                                                                                    // both become 8, and 5 becomes 0.
                                                                                    case "score":
                                                                                        // requested on a 100-point scale, kept out of 10
                                                                                        score = reader.nextInt() / 10;
                                                                                        break;
                                                                                    case "progress":
                                                                                        progress = reader.nextInt();
                                                                                        break;
                                                                                    case "private":
                                                                                        isPrivate = reader.nextBoolean();
                                                                                        break;
                                                                                    case "startedAt":
                                                                                        // A null startedAt is consumed and leaves startDate
                                                                                        // null; inside the object each part may also be null
                                                                                        // and then stays 0.
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.skipValue();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            int year = 0;
                                                                                            int month = 0;
                                                                                            int day = 0;
                                                                                            while (reader.hasNext()) {
                                                                                                String startedAtKey = reader.nextName();
                                                                                                switch (startedAtKey) {
                                                                                                    case "year":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            year = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "month":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            month = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "day":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            day = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            // A date is built only when year, month and day are
                                                                                            // all positive, so a partial date such as year and
                                                                                            // month alone leaves startDate null.
                                                                                            // Calendar.getInstance uses the default time zone.
                                                                                            if (year > 0 && month > 0 && day > 0) {
                                                                                                Calendar calendar = Calendar.getInstance();
                                                                                                calendar.set(1, year);
                                                                                                calendar.set(2, month - 1);
                                                                                                calendar.set(5, day);
                                                                                                calendar.set(11, 0);
                                                                                                calendar.set(12, 0);
                                                                                                calendar.set(13, 0);
                                                                                                calendar.set(14, 0);
                                                                                                startDate = calendar.getTime();
                                                                                            }
                                                                                            // endObject is called only in the non-null branch,
                                                                                            // because a null startedAt was already consumed by
                                                                                            // skipValue.
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    case "completedAt":
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.skipValue();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            int endYear = 0;
                                                                                            int endMonth = 0;
                                                                                            int endDay = 0;
                                                                                            while (reader.hasNext()) {
                                                                                                String completedAtKey = reader.nextName();
                                                                                                switch (completedAtKey) {
                                                                                                    case "year":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            endYear = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "month":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            endMonth = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "day":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            endDay = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            // The finish date follows the same rule: all three
                                                                                            // parts must be positive or endDate stays null.
                                                                                            if (endYear > 0 && endMonth > 0 && endDay > 0) {
                                                                                                Calendar endCalendar = Calendar.getInstance();
                                                                                                endCalendar.set(1, endYear);
                                                                                                endCalendar.set(2, endMonth - 1);
                                                                                                endCalendar.set(5, endDay);
                                                                                                endCalendar.set(11, 0);
                                                                                                endCalendar.set(12, 0);
                                                                                                endCalendar.set(13, 0);
                                                                                                endCalendar.set(14, 0);
                                                                                                endDate = endCalendar.getTime();
                                                                                            }
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    // updatedAt is read as seconds and multiplied by
                                                                                    // 1000 for the millisecond-based Calendar, so 1500
                                                                                    // becomes 1,500,000 ms.
                                                                                    case "updatedAt":
                                                                                        // seconds since the epoch
                                                                                        Calendar updatedCalendar = Calendar.getInstance();
                                                                                        updatedCalendar.setTimeInMillis(reader.nextLong() * 1000L);
                                                                                        lastUpdated = updatedCalendar.getTime();
                                                                                        break;
                                                                                    case "notes":
                                                                                        // notes and repeat accept JSON null and then keep
                                                                                        // their default null.
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            note = reader.nextString();
                                                                                        }
                                                                                        break;
                                                                                    case "repeat":
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            rewatched = reader.nextInt();
                                                                                        }
                                                                                        break;
                                                                                    // The nested media object supplies title, site
                                                                                    // address, episode count, format, airing status and
                                                                                    // cover. Unknown keys are skipped, so extra fields
                                                                                    // in the reply do not break parsing.
                                                                                    case "media":
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            while (reader.hasNext()) {
                                                                                                String mediaKey = reader.nextName();
                                                                                                switch (mediaKey) {
                                                                                                    case "siteUrl":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            siteUrl = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "episodes":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            episodes = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "format":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            mediaFormat = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "status":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            mediaStatus = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "title":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            reader.beginObject();
                                                                                                            while (reader.hasNext()) {
                                                                                                                String titleKey = reader.nextName();
                                                                                                                // Only userPreferred and romaji are kept; the choice
                                                                                                                // between them is made after the whole entry has
                                                                                                                // been read.
                                                                                                                if ("userPreferred".equals(titleKey)) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        userPreferredTitle = reader.nextString();
                                                                                                                    }
                                                                                                                } else if ("romaji".equals(titleKey)) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        romajiTitle = reader.nextString();
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    reader.skipValue();
                                                                                                                }
                                                                                                            }
                                                                                                            reader.endObject();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "coverImage":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            reader.beginObject();
                                                                                                            while (reader.hasNext()) {
                                                                                                                // Only the large cover address is kept; other image
                                                                                                                // sizes are skipped.
                                                                                                                if ("large".equals(reader.nextName())) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        coverImageLarge = reader.nextString();
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    reader.skipValue();
                                                                                                                }
                                                                                                            }
                                                                                                            reader.endObject();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    default:
                                                                                        reader.skipValue();
                                                                                        break;
                                                                                }
                                                                            }
                                                                            Constants.Source source = Constants.Source.ANILIST;
                                                                            // userPreferred wins and romaji is the fallback, so
                                                                            // title is null only when both are missing.
                                                                            String title = userPreferredTitle == null ? romajiTitle : userPreferredTitle;
                                                                            Constants.Source source2 = Constants.Source.ANILIST;
                                                                            // The entry status code is mapped to AnimeStatus for
                                                                            // the ANILIST source, while the media status and
                                                                            // format are turned into display text here, after
                                                                            // parsing.
                                                                            LibraryAnimeDetailBean anime = new LibraryAnimeDetailBean(source, mediaId, title, progress, episodes, Constants.AnimeStatus.getStatusFromCode(source2, status), siteUrl, coverImageLarge, score, formatStatus(mediaStatus), formatMediaFormat(mediaFormat), lastUpdated);
                                                                            anime.setStartDate(startDate);
                                                                            anime.setFinishDate(endDate);
                                                                            anime.setPrivate(isPrivate);
                                                                            anime.setNote(note);
                                                                            anime.setRewatched(rewatched);
                                                                            // The list entry id is stored apart from the media
                                                                            // id used as the bean id, so both stay available.
                                                                            anime.setSourceLibraryId(id);
                                                                            content.add(anime);
                                                                            // endObject closes the entry only after the switch
                                                                            // has consumed every key.
                                                                            reader.endObject();
                                                                        }
                                                                        reader.endArray();
                                                                    } else {
                                                                        reader.skipValue();
                                                                    }
                                                                } else {
                                                                    reader.skipValue();
                                                                }
                                                            }
                                                            reader.endObject();
                                                        }
                                                        reader.endArray();
                                                    }
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                        } else {
                                            reader.skipValue();
                                        }
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
            } catch (Throwable th) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                throw th;
            }
            // urlConnection is non-null here, since reaching this line means the try block ran
            // past the cast without throwing.
            urlConnection.disconnect();
            if (content != null) {
                // Titles are compared ignoring case, so the stored order and the returned order
                // are both alphabetical.
                Collections.sort(content, (library1, library2) -> library1.title.compareToIgnoreCase(library2.title));
                // The bean is stamped with the current time as the moment the library was fetched.
                LibraryAnimeBean libraryAnimeBean = new LibraryAnimeBean(Constants.Source.ANILIST, new Date(), content);
                result = libraryAnimeBean;
                // Without a context the list is returned without touching the database.
                if (context != null) {
                    DbManager db = new DbManager(context);
                    try {
                        db.open();
                        // Clear and populate run in one transaction; setTransactionSuccessful is
                        // reached only if both finish, and endTransaction in finally ends the
                        // transaction either way.
                        db.beginTransaction();
                        db.clearLibraryAnime(Constants.Source.ANILIST);
                        db.populateLibraryAnime(libraryAnimeBean);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        // Database errors are swallowed so the fetched library is still returned.
                        e.getMessage();
                    } finally {
                        // endTransaction and close run only on an opened manager, and a failure
                        // there is ignored.
                        if (db.isOpen()) {
                            try {
                                db.endTransaction();
                                db.close();
                            } catch (Exception e3) {
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Throwable th) {
            throw th;
        }
    }

   /**
    * Fetches the user's manga list from AniList and, when a context is given,
    * replaces the locally stored AniList library with it.
    */
   public static LibraryMangaBean getLibraryManga(Context context, String accessToken,
                                                  String sourceUsername) throws IOException
   {
      // request media list collection
      String json = String.format("{\"query\":\"query {" +
            "   MediaListCollection(type: MANGA, userId:%1$s) {" +
            "    lists {" +
            "      isCustomList, " +
            "      entries { " +
            "        id, mediaId, status, score(format:POINT_100), progress, progressVolumes, " +
            "private, " +
            "        startedAt {year, month, day}, completedAt {year, month, day}, " +
            "        updatedAt, notes, repeat, media { " +
            "          title{userPreferred, romaji}, siteUrl, chapters, volumes, coverImage{large}," +
            " format, " +
            "status" +
            "         }" +
            "      }" +
            "    }" +
            "  }" +
            "}\", \"variables\":null}", sourceUsername);

      // Stays null unless the reply has a data key; the method then returns null and never touches
      // the database.
      ArrayList<LibraryMangaDetailBean> mangaDetailBeans = null;

      int responseCode;
      HttpURLConnection connection = null;
      try
      {
         URL mediaListCollectionUrl = new URL("https://graphql.anilist.co/");

         // Same connection helper as the anime fetch; redirects are off, so a redirect fails the
         // 200 check below.
         connection = (HttpURLConnection) Utils.getURLConnection(mediaListCollectionUrl);
         connection.setInstanceFollowRedirects(false);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Authorization", "Bearer " + accessToken);
         connection.setRequestProperty("Accept", "application/json");
         connection.setRequestProperty("Content-Type", "application/json");
         // Length and body both come from json.getBytes() with the default charset, keeping the
         // declared length equal to the bytes written.
         connection.setRequestProperty("Content-Length", String.valueOf(json.getBytes().length));

         // write JSON
         connection.getOutputStream().write(json.getBytes());
         connection.getOutputStream().close();
         connection.connect();

         // Reading the response code completes the exchange; anything other than 200 goes to the
         // else branch, which throws an IOException with code and reason.
         responseCode = connection.getResponseCode();
         if ( responseCode == HttpURLConnection.HTTP_OK)
         {
            // read the JSON response
            InputStreamReader inputStreamReader =
                  new InputStreamReader(connection.getInputStream(), "UTF-8");

            JsonReader reader = new JsonReader(inputStreamReader);
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
               reader.beginObject();
               while (reader.hasNext()) {
                  String name = reader.nextName();
                  if ("data".equals(name)) {
                     // Created on the data key itself, so a data value that is not an object still
                     // yields an empty, non-null list.
                     mangaDetailBeans = new ArrayList<>(10);
                     if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                           name = reader.nextName();
                           if ("MediaListCollection".equals(name)) {
                              if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                 reader.beginObject();
                                 while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if ("lists".equals(name)) {
                                       if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                          reader.beginArray();
                                          while (reader.hasNext()) {
                                             reader.beginObject();

                                             // As in the anime parser, the flag must precede
                                             // entries in each list object, which the query's
                                             // field order provides; entries of custom lists are
                                             // skipped.
                                             boolean isCustom = false;

                                             while (reader.hasNext()) {
                                                name = reader.nextName();
                                                if ("isCustomList".equals(name)) {
                                                   isCustom = reader.nextBoolean();
                                                } else
                                                   if ("entries".equals(name) && !isCustom) {
                                                   if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                      reader.beginArray();
                                                      while (reader.hasNext()) {
                                                         reader.beginObject();

                                                         // All per-entry fields reset here, so values never
                                                         // carry over between entries.
                                                         String sourceLibraryId = null;
                                                         String mediaId = null;
                                                         String title = null;
                                                         String titleRomaji = null;
                                                         String statusCode = null;
                                                         Integer score = null;
                                                         Date startDate = null;
                                                         Date finishDate = null;
                                                         Date updateDate = null;
                                                         String coverUrl = null;
                                                         Integer progress = null;
                                                         Integer progressVolumes = null;
                                                         Integer chapters = null;
                                                         Integer volumes = null;
                                                         String siteUrl = null;
                                                         String notes = null;
                                                         String mediaFormat = null;
                                                         String status = null;
                                                         Integer repeat = null;
                                                         boolean isPrivate = false;

                                                         while (reader.hasNext()) {
                                                            name = reader.nextName();
                                                            switch (name) {
                                                               case "id":
                                                                  sourceLibraryId =
                                                                        String.valueOf(reader.nextInt());
                                                                  break;
                                                               case "mediaId":
                                                                  mediaId = String.valueOf(reader.nextInt());
                                                                  break;
                                                               case "status":
                                                                  statusCode = reader.nextString();
                                                                  break;
                                                               case "score":
                                                                  // Integer division maps the 100-point score to 0 to
                                                                  // 10 with the remainder dropped: 76 becomes 7.
                                                                  score = reader.nextInt() / 10;
                                                                  break;
                                                               case "progress":
                                                                  progress = reader.nextInt();
                                                                  break;
                                                               case "progressVolumes":
                                                                  progressVolumes = reader.nextInt();
                                                                  break;
                                                               case "startedAt": {
                                                                  // A null startedAt is skipped; otherwise each part
                                                                  // may still be null on its own and then stays 0.
                                                                  if (reader.peek() != JsonToken.NULL) {
                                                                     reader.beginObject();
                                                                     int year = 0;
                                                                     int month = 0;
                                                                     int day = 0;
                                                                     while (reader.hasNext()) {
                                                                        name = reader.nextName();
                                                                        switch (name) {
                                                                           case "year":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 year = reader.nextInt();
                                                                              break;
                                                                           case "month":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 month = reader.nextInt();
                                                                              break;
                                                                           case "day":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 day = reader.nextInt();
                                                                              break;
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     // A date is built only when all three parts are
                                                                     // positive. Calendar.MONTH counts from zero, so
                                                                     // month 1 from the reply is set as 0.
                                                                     if (year > 0 && month > 0 && day > 0) {
                                                                        Calendar calendar =
                                                                              Calendar.getInstance();
                                                                        calendar.set(Calendar.YEAR,
                                                                              year);
                                                                        calendar.set(Calendar.MONTH, month - 1);
                                                                        calendar.set(Calendar.DAY_OF_MONTH,
                                                                              day);
                                                                        // Hour, minute, second and millisecond are zeroed,
                                                                        // so the stored date is midnight in the default time
                                                                        // zone.
                                                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                                                        calendar.set(Calendar.MINUTE, 0);
                                                                        calendar.set(Calendar.SECOND, 0);
                                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                                        startDate = calendar.getTime();
                                                                     }
                                                                     reader.endObject();
                                                                  } else {
                                                                     reader.skipValue();
                                                                  }
                                                                  break;
                                                               }
                                                               case "completedAt": {
                                                                  if (reader.peek() != JsonToken.NULL) {
                                                                     reader.beginObject();
                                                                     int year = 0;
                                                                     int month = 0;
                                                                     int day = 0;
                                                                     while (reader.hasNext()) {
                                                                        name = reader.nextName();
                                                                        switch (name) {
                                                                           case "year":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 year = reader.nextInt();
                                                                              break;
                                                                           case "month":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 month = reader.nextInt();
                                                                              break;
                                                                           case "day":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 day = reader.nextInt();
                                                                              break;
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     // The finish date follows the same all-three-parts
                                                                     // rule and midnight normalisation.
                                                                     if (year > 0 && month > 0 && day > 0) {
                                                                        Calendar calendar =
                                                                              Calendar.getInstance();
                                                                        calendar.set(Calendar.YEAR,
                                                                              year);
                                                                        calendar.set(Calendar.MONTH, month - 1);
                                                                        calendar.set(Calendar.DAY_OF_MONTH,
                                                                              day);
                                                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                                                        calendar.set(Calendar.MINUTE, 0);
                                                                        calendar.set(Calendar.SECOND, 0);
                                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                                        finishDate = calendar.getTime();
                                                                     }
                                                                     reader.endObject();
                                                                  } else {
                                                                     reader.skipValue();
                                                                  }
                                                                  break;
                                                               }
                                                               case "updatedAt": {
                                                                  Calendar calendar = Calendar.getInstance();
                                                                  calendar.setTimeInMillis(
                                                                        reader.nextLong() * 1000);
                                                                  updateDate = calendar.getTime();
                                                                  break;
                                                               }
                                                               case "notes":
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else
                                                                     notes = reader.nextString();
                                                                  break;
                                                               case "repeat":
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else
                                                                     repeat = reader.nextInt();
                                                                  break;
                                                               case "private":
                                                                  isPrivate = reader.nextBoolean();
                                                                  break;
                                                               // Media fields are formatted while parsing here,
                                                               // unlike the anime parser, which formats them after
                                                               // the entry is read.
                                                               case "media": {
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else {
                                                                     reader.beginObject();
                                                                     while (reader.hasNext()) {
                                                                        switch (reader.nextName()) {
                                                                           case "title":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else {
                                                                                 reader.beginObject();
                                                                                 while (reader.hasNext()) {
                                                                                    switch (reader.nextName()) {
                                                                                       case "userPreferred":
                                                                                          if (reader.peek() == JsonToken.NULL)
                                                                                             reader.nextNull();
                                                                                          else
                                                                                             title =
                                                                                                   reader.nextString();
                                                                                          break;
                                                                                       case "romaji":
                                                                                          if (reader.peek() == JsonToken.NULL)
                                                                                             reader.nextNull();
                                                                                          else
                                                                                             titleRomaji =
                                                                                                   reader.nextString();
                                                                                          break;
                                                                                       default:
                                                                                          reader.skipValue();
                                                                                    }
                                                                                 }
                                                                                 reader.endObject();
                                                                              }
                                                                              break;
                                                                           case "siteUrl":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 siteUrl = reader.nextString();
                                                                              break;
                                                                           case "chapters":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 chapters = reader.nextInt();
                                                                              break;
                                                                           case "volumes":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 volumes = reader.nextInt();
                                                                              break;
                                                                           case "format":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 mediaFormat = formatMediaFormat(
                                                                                       reader.nextString());
                                                                              break;
                                                                           case "status":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 status = formatStatus(
                                                                                       reader.nextString());
                                                                              break;
                                                                           case "coverImage":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else {
                                                                                 reader.beginObject();
                                                                                 while (reader.hasNext()) {
                                                                                    name = reader.nextName();
                                                                                    if ("large".equals(name)) {
                                                                                       if (reader.peek() == JsonToken.NULL)
                                                                                          reader.nextNull();
                                                                                       else
                                                                                          coverUrl =
                                                                                                reader.nextString();
                                                                                    } else
                                                                                       reader.skipValue();
                                                                                 }
                                                                                 reader.endObject();
                                                                              }
                                                                              break;
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     reader.endObject();
                                                                  }
                                                                  break;
                                                               }
                                                               default:
                                                                  reader.skipValue();
                                                            }
                                                         }

                                                         // romaji replaces a missing userPreferred title;
                                                         // both missing leaves title null.
                                                         if (title == null)
                                                            title = titleRomaji;

                                                         // The constructor takes chapters read, total
                                                         // chapters, volumes read and total volumes in that
                                                         // order, followed by the mapped list status, site
                                                         // address, cover, score, display status, display
                                                         // format and update time.
                                                         LibraryMangaDetailBean bean =
                                                               new LibraryMangaDetailBean(
                                                                     Source.ANILIST, mediaId, title,
                                                                     progress, chapters, progressVolumes,
                                                                     volumes,
                                                                     MangaStatus.getStatusFromCode(Source.ANILIST, statusCode),
                                                                     siteUrl, coverUrl, score,
                                                                     status,
                                                                     mediaFormat, updateDate);
                                                         bean.setStartDate(startDate);
                                                         bean.setFinishDate(finishDate);
                                                         bean.setPrivate(isPrivate);
                                                         bean.setNote(notes);
                                                         bean.setReread(repeat);
                                                         // The list entry id is kept apart from the media id
                                                         // used as the bean id.
                                                         bean.setSourceLibraryId(sourceLibraryId);
                                                         mangaDetailBeans.add(bean);

                                                         reader.endObject();
                                                      }
                                                      reader.endArray();
                                                   } else {
                                                      reader.skipValue();
                                                   }
                                                } else {
                                                   reader.skipValue();
                                                }
                                             }

                                             reader.endObject();
                                          }
                                          reader.endArray();
                                       } else {
                                          reader.skipValue();
                                       }
                                    } else {
                                       reader.skipValue();
                                    }
                                 }
                                 reader.endObject();
                              } else {
                                 reader.skipValue();
                              }
                           } else {
                              reader.skipValue();
                           }
                        }
                        reader.endObject();
                     } else {
                        reader.skipValue();
                     }
                  } else {
                     reader.skipValue();
                  }
               }
               reader.endObject();
            }
         } else {
            // The finally block disconnects after this throw as well as after a normal parse.
            throw new IOException(connection.getResponseCode() + " (" +
                                        connection.getResponseMessage() + ")");
         }
      }
      finally {
         if ( connection != null ) {
            connection.disconnect();
         }
      }

      LibraryMangaBean libraryMangaBean = null;
      if ( mangaDetailBeans != null ) {
         // Sorted by title ignoring case before the bean is built, so the stored order and the
         // returned order match.
         Collections.sort(mangaDetailBeans, (b1, b2) -> b1.title.compareToIgnoreCase(b2.title));

         // Timestamped with the current time as the fetch moment.
         libraryMangaBean = new LibraryMangaBean(Source.ANILIST, new Date(), mangaDetailBeans);

         if ( context != null ) {
            DbManager dbManager = new DbManager(context);
            try
            {
               dbManager.open();
               // The AniList manga rows are cleared and repopulated in one transaction;
               // setTransactionSuccessful is reached only if both steps complete.
               dbManager.beginTransaction();
               dbManager.clearLibraryManga(Source.ANILIST);
               dbManager.populateLibraryManga(libraryMangaBean);
               dbManager.setTransactionSuccessful();
            }
            catch (Exception e)
            {
               // Database failures are swallowed, so the fetched library is returned even when it
               // could not be stored.
               e.getMessage();
            }
            finally
            {
               try
               {
                  // endTransaction and close run only on an opened manager, and errors from them
                  // are ignored.
                  if ( dbManager.isOpen() ) {
                     dbManager.endTransaction();
                     dbManager.close();
                  }
               }
               catch (Exception e)
               {
                  e.getMessage();
               }
            }
         }
      }

      // Null when no data key was read; otherwise the bean, whether or not the database write
      // succeeded.
      return libraryMangaBean;
   }

    /**
     * Loads one character for the manga screens with the same query as getAnimeCharacter and
     * builds a MangaCharacterBean with a null role. Null is returned when data or Character is
     * missing or the character has neither a first nor a last name; every failure arrives as
     * IOException.
     */
    public static MangaCharacterBean getMangaCharacter(String characterId, String accessToken) throws IOException {
        MangaCharacterBean characterBean = null;

        try {
            // characterId is inserted unquoted as the Character id, so it must be numeric text.
            String body = String.format("{\"query\":\"query {  " +
                    "Character(id:%1$s) {" +
                    "    name{first, last, native}, description, image{large}" +
                    "  }" +
                    "}\", \"variables\":null}", characterId);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.ignoreContentType(true);

            Connection.Response response = connection
                    .method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();

            if (response.statusCode() == 200) {
                body = response.body();
                JSONObject jsonObject = new JSONObject(body);
                JSONObject dataObject;
                // dataObject is assigned inside the condition; && evaluates left to right and
                // stops at the first false, so it is read only after data was found non-null.
                if (jsonObject.has("data") && ! jsonObject.isNull("data")
                        && (dataObject = jsonObject.getJSONObject("data")).has("Character")
                        && ! dataObject.isNull("Character")) {
                    JSONObject characterObject = dataObject.getJSONObject("Character");
                    String description;
                    String name_first;
                    String name_last;
                    String name_native;
                    String image_large;

                    // description keeps the raw reply text without HTML conversion.
                    description = characterObject.has("description")
                            && ! characterObject.isNull("description")
                            ? characterObject.getString("description") : null;

                    if (characterObject.has("name") && ! characterObject.isNull("name")) {
                        JSONObject nameObject = characterObject.getJSONObject("name");
                        name_first = nameObject.has("first")
                                && ! nameObject.isNull("first")
                                ? nameObject.getString("first") : null;
                        name_last = nameObject.has("last")
                                && ! nameObject.isNull("last")
                                ? nameObject.getString("last") : null;
                        name_native = nameObject.has("native")
                                && ! nameObject.isNull("native")
                                ? nameObject.getString("native") : null;
                    }
                    else {
                        // Without a name object all three name parts are null, so no bean is built
                        // below.
                        name_native = name_last = name_first = null;
                    }

                    if (characterObject.has("image") && ! characterObject.isNull("image")) {
                        JSONObject imageObject = characterObject.getJSONObject("image");
                        image_large = imageObject.has("large")
                                && ! imageObject.isNull("large")
                                ? imageObject.getString("large") : null;
                    }
                    else {
                        image_large = null;
                    }

                    // A bean needs at least one of first or last name; the native name alone is
                    // not enough.
                    if ((name_first != null)
                            || (name_last != null)) {
                        // The display name joins first and last with one space, using an empty
                        // string for a missing part.
                        characterBean = new MangaCharacterBean(
                                Constants.Source.ANILIST,
                                characterId,
                                (name_first == null ? "" : name_first)
                                        + ' ' + (name_last == null ? "" : name_last),
                                image_large, null);
                        characterBean.description = description;
                        characterBean.nativeName = name_native;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }

        return characterBean;
    }

    /**
     * Lists the characters of one manga in the server's sort:ROLE order. Unlike the anime version
     * the query requests no voice actors, so each bean carries only id, name, picture and role.
     * Null means data, Media, characters or the edges array was missing; an empty edges array
     * gives an empty list.
     */
    public static ArrayList<MangaCharacterBean> getMangaCharacters(String mangaId, String accessToken) throws IOException {
        ArrayList<MangaCharacterBean> characterList = null;

        try {
            String body = String.format("{\"query\":\"query {  " +
                    "Media(id:%1$s,type:MANGA) {" +
                    "    characters(sort:ROLE) {" +
                    "      edges{" +
                    "        role, node {" +
                    "          id, name{first, last}, image{large}" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}\", \"variables\":null}", mangaId);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.ignoreContentType(true);

            Connection.Response response = connection
                    .method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();

            if (response.statusCode() == 200) {
                body = response.body();
                JSONObject jsonObject = new JSONObject(body);
                JSONObject dataObject, mediaObject, charactersObject;
                // Each level is assigned inside the condition and tested before the next is read,
                // so the chain stops at the first missing or null level and characterList stays
                // null.
                if (jsonObject.has("data") && ! jsonObject.isNull("data")
                        && (dataObject = jsonObject.getJSONObject("data")).has("Media")
                        && ! dataObject.isNull("Media")
                        && (mediaObject = dataObject.getJSONObject("Media")).has("characters")
                        && ! mediaObject.isNull("characters")
                        && (charactersObject = mediaObject.getJSONObject("characters")).has("edges")
                        && ! charactersObject.isNull("edges")
                        && (charactersObject.get("edges") instanceof JSONArray)) {
                    // Created only after the whole path checked out, which keeps a missing path
                    // distinguishable from an empty list.
                    characterList = new ArrayList<>(10);

                    JSONArray jsonArray = charactersObject.getJSONArray("edges");
                    for (int index = 0, size = jsonArray.length(); index < size; ++ index) {
                        JSONObject edgeObject = jsonArray.getJSONObject(index);

                        String role = edgeObject.has("role")
                                && ! edgeObject.isNull("role")
                                ? edgeObject.getString("role") : null;

                        String node_id, name_first, name_last, image_large;

                        if (edgeObject.has("node") && ! edgeObject.isNull("node")) {
                            JSONObject nodeObject = edgeObject.getJSONObject("node");
                            node_id = nodeObject.has("id")
                                    && ! nodeObject.isNull("id")
                                    ? nodeObject.getString("id") : null;

                            if (nodeObject.has("name") && ! nodeObject.isNull("name")) {
                                JSONObject nameObject = nodeObject.getJSONObject("name");
                                name_first = nameObject.has("first")
                                        && ! nameObject.isNull("first")
                                        ? nameObject.getString("first") : null;
                                name_last = nameObject.has("last")
                                        && ! nameObject.isNull("last")
                                        ? nameObject.getString("last") : null;
                            }
                            else {
                                name_last = name_first = null;
                            }

                            if (nodeObject.has("image") && ! nodeObject.isNull("image")) {
                                JSONObject imageObject = nodeObject.getJSONObject("image");
                                image_large = imageObject.has("large")
                                        && ! imageObject.isNull("large")
                                        ? imageObject.getString("large") : null;
                            }
                            else {
                                image_large = null;
                            }
                        }
                        else {
                            // An edge without a node clears all four fields, so it is skipped
                            // below.
                            image_large = name_last = name_first = node_id = null;
                        }

                        // An edge is listed only with a node id and at least one name part.
                        if ((node_id != null)
                                && ((name_first != null)
                                || (name_last != null))) {
                            characterList.add(new MangaCharacterBean(
                                    Constants.Source.ANILIST,
                                    node_id,
                                    (name_first == null ? "" : name_first)
                                            + ' ' + (name_last == null ? "" : name_last),
                                    image_large, role));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }

        return characterList;
    }

    /**
     * Fetches one manga's detail and, with a context, overlays the local library row and sync
     * record. notes receives the joined alternative titles, repeatCount the chapter count, format
     * the favourite marker and syncState the library note. Null is returned when the reply lacks
     * data or Media; network, status and parse errors become IOException.
     */
    public static MangaDetailBean getMangaDetail(Context context, String mangaId, String accessToken) throws IOException {
        MangaDetailBean mangaBean = null;

        try {
            // mangaId is inserted unquoted; the field list defines which keys the parser below can
            // find.
            String body = String.format("{\"query\":\"query {" +
                    "  Media(id:%1$s, type:MANGA) {" +
                    "    title {romaji, english, native, userPreferred}," +
                    "    chapters, volumes, siteUrl," +
                    "    coverImage{large}," +
                    "    averageScore," +
                    "    format, genres, description, status," +
                    "    startDate{year,month,day}, endDate{year,month,day}," +
                    "    isFavourite" +
                    "  }" +
                    "}\", \"variables\":null}", mangaId);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.ignoreContentType(true);

            Connection.Response response = connection
                    .method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();

            // Jsoup already throws for error statuses, so this check catches the remaining non-200
            // codes; the catch below wraps the IOException again.
            if (response.statusCode() != 200) {
                response.statusMessage();
                throw new IOException("" + response.statusMessage());
            }

            body = response.body();
            // Defaults to false, so an absent or null isFavourite leaves format null.
            boolean is_favorite = false;
            JSONObject jsonObject = new JSONObject(body);
            JSONObject dataObject;
            if (jsonObject.has("data") && ! jsonObject.isNull("data")
                    && (dataObject = jsonObject.getJSONObject("data")).has("Media")
                    && ! dataObject.isNull("Media")) {
                JSONObject mediaObject = dataObject.getJSONObject("Media");
                String title_preferred, title_english, title_native, title;
                Integer chapters, volumes;
                String site_url, image_large, format, status, description,
                        start_date, end_date, popularity;
                Float score;
                ArrayList<String> genre_list;

                // title_preferred becomes the bean title, while title collects the alternative
                // names.
                if (mediaObject.has("title") && ! mediaObject.isNull("title")) {
                    JSONObject titleObject = mediaObject.getJSONObject("title");
                    title_preferred = titleObject.has("userPreferred")
                            && ! titleObject.isNull("userPreferred")
                            ? titleObject.getString("userPreferred") : null;

                    // Romaji, English and native titles joined into one comma-separated string
                    title = titleObject.has("romaji")
                            && ! titleObject.isNull("romaji")
                            && ((title = titleObject.getString("romaji").trim())
                            .length() > 0) ? title : null;

                    // English and native titles are appended with comma and space after trimming,
                    // skipping blank ones: romaji A, a blank English title and native B give A, B.
                    if (titleObject.has("english")
                            && ! titleObject.isNull("english")
                            && ((title_english = titleObject.getString("english").trim())
                            .length() > 0)) {
                        if (title != null && title.length() > 0) {
                            title = title + ", " + title_english;
                        }
                        else {
                            title = title_english;
                        }
                    }

                    if (titleObject.has("native")
                            && ! titleObject.isNull("native")
                            && ((title_native = titleObject.getString("native").trim())
                            .length() > 0)) {
                        if (title != null && title.length() > 0) {
                            title = title + ", " + title_native;
                        }
                        else {
                            title = title_native;
                        }
                    }
                }
                else {
                    // Without a title object both the display title and the alternative names are
                    // null.
                    title = title_preferred = null;
                }

                // chapters stays null when unknown; it is stored in repeatCount below.
                chapters = mediaObject.has("chapters")
                        && ! mediaObject.isNull("chapters")
                        ? mediaObject.getInt("chapters") : null;

                volumes = mediaObject.has("volumes")
                        && ! mediaObject.isNull("volumes")
                        ? mediaObject.getInt("volumes") : null;

                site_url = mediaObject.has("siteUrl")
                        && ! mediaObject.isNull("siteUrl")
                        ? mediaObject.getString("siteUrl") : null;

                JSONObject coverObject;
                // coverObject is assigned before large is tested, so it is read only after
                // coverImage was found non-null.
                if (mediaObject.has("coverImage")
                        && ! mediaObject.isNull("coverImage")
                        && (coverObject = mediaObject.getJSONObject("coverImage")).has("large")
                        && ! coverObject.isNull("large")) {
                    image_large = coverObject.getString("large");
                }
                else {
                    image_large = null;
                }

                // averageScore is divided by 10 in double before the cast, so 82 becomes 8.2;
                // missing gives null.
                score = mediaObject.has("averageScore")
                        && ! mediaObject.isNull("averageScore")
                        ? ((float) ((double) mediaObject.getInt("averageScore") / 10)) : null;

                format = mediaObject.has("format")
                        && ! mediaObject.isNull("format")
                        ? formatMediaFormat(mediaObject.getString("format")) : null;

                // genre_list is null when genres is absent or not an array; empty strings are
                // dropped.
                if (mediaObject.has("genres") && ! mediaObject.isNull("genres")
                        && (mediaObject.get("genres") instanceof JSONArray)) {
                    JSONArray jsonArray = mediaObject.getJSONArray("genres");
                    genre_list = new ArrayList<>(jsonArray.length());
                    for (int index = 0, size = jsonArray.length();
                         index < size; ++ index) {
                        String genre = jsonArray.getString(index);
                        if ((genre != null) && (genre.length() > 0)) {
                            genre_list.add(genre);
                        }
                    }
                }
                else {
                    genre_list = null;
                }

                // The description is converted from HTML to plain text, as for anime.
                description = mediaObject.has("description")
                        && ! mediaObject.isNull("description")
                        ? HtmlCompat.fromHtml(mediaObject.getString("description"))
                        .toString() : null;

                status = mediaObject.has("status")
                        && ! mediaObject.isNull("status")
                        ? formatStatus(mediaObject.getString("status")) : null;

                // Year alone, year and month, or all three; parts under 10 get a leading zero, so
                // month 4 becomes 04 and day 9 becomes 09.
                if (mediaObject.has("startDate")
                        && ! mediaObject.isNull("startDate")) {
                    JSONObject startObject = mediaObject.getJSONObject("startDate");
                    int day, month;
                    start_date = startObject.has("year")
                            && ! startObject.isNull("year")
                            ? startObject.getString("year") : null;
                    // A month without a year is ignored, since start_date must already be
                    // non-null.
                    if ((start_date != null)
                            && startObject.has("month")
                            && ! startObject.isNull("month")) {
                        month = startObject.getInt("month");
                        start_date += "-" + (month < 10 ? "0" : "") + month;
                        if (startObject.has("day")
                                && ! startObject.isNull("day")) {
                            day = startObject.getInt("day");
                            start_date += "-" + (day < 10 ? "0" : "") + day;
                        }
                    }
                }
                else {
                    start_date = null;
                }

                // The end date follows the same rules as the start date.
                if (mediaObject.has("endDate")
                        && ! mediaObject.isNull("endDate")) {
                    JSONObject endObject = mediaObject.getJSONObject("endDate");
                    int day, month;
                    end_date = endObject.has("year")
                            && ! endObject.isNull("year")
                            ? endObject.getString("year") : null;
                    if ((end_date != null)
                            && endObject.has("month")
                            && ! endObject.isNull("month")) {
                        month = endObject.getInt("month");
                        end_date += "-" + (month < 10 ? "0" : "") + month;
                        if (endObject.has("day")
                                && ! endObject.isNull("day")) {
                            day = endObject.getInt("day");
                            end_date += "-" + (day < 10 ? "0" : "") + day;
                        }
                    }
                }
                else {
                    end_date = null;
                }

                popularity = mediaObject.has("popularity")
                        && ! mediaObject.isNull("popularity")
                        ? mediaObject.getString("popularity") : null;

                if (mediaObject.has("isFavourite")
                        && ! mediaObject.isNull("isFavourite")) {
                    is_favorite = mediaObject.getBoolean("isFavourite");
                }

                // The constructor receives the preferred title and the volume count; the last
                // argument is false and library state comes only from the merge below.
                mangaBean = new MangaDetailBean(
                        Constants.Source.ANILIST,
                        mangaId, title_preferred,
                        volumes, site_url, image_large,
                        score, format, false);
                // notes holds the comma-joined alternative titles and repeatCount the chapter
                // count from the reply.
                mangaBean.notes = title;
                mangaBean.genres = genre_list;
                mangaBean.summary = description;
                mangaBean.publishingStatus = status;
                mangaBean.repeatCount = chapters;
                mangaBean.popularity = popularity;
                // Same range text as the anime aired value: both dates give start to end, a
                // missing side shows ? in its place, and neither leaves startedText null.
                mangaBean.startedText = (start_date == null)
                        && (end_date == null)
                        ? null
                        : ((start_date != null) && (end_date != null)
                        ? (start_date + " to " + end_date)
                        : ((start_date != null) ? (start_date + " to ?")
                        : ("? to " + end_date)));
                // format carries the manga id only when the server marks it as a favourite.
                // Otherwise it is null.
                mangaBean.format = is_favorite ? mangaId : null;

                // The local library merge is optional. A null context returns only the remote
                // detail, and the library fields and syncBean keep their defaults.
                if (context != null) {
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();
                        LibraryMangaDetailBean mangaDetailBean;
                        mangaDetailBean = dbManager.getLibraryMangaDetail(
                                Constants.Source.ANILIST, mangaId);
                        // Library fields are copied only when a local record exists, and isInLibrary
                        // turns true only in that case.
                        if (mangaDetailBean != null) {
                            // Library values overwrite the remote defaults: status, score, read
                            // counts, entry id, privacy, dates, reread count and tag, with the
                            // library note going into syncState.
                            mangaBean.status = mangaDetailBean.status;
                            mangaBean.userScore = mangaDetailBean.rating;
                            mangaBean.chaptersRead = mangaDetailBean.chaptersRead;
                            mangaBean.volumesRead = mangaDetailBean.volumesRead;
                            mangaBean.isInLibrary = true;
                            mangaBean.sourceLibraryId = mangaDetailBean.sourceLibraryId;
                            mangaBean.isPrivate = mangaDetailBean.privateEntry;
                            mangaBean.startDate = mangaDetailBean.startDate;
                            mangaBean.finishDate = mangaDetailBean.finishDate;
                            mangaBean.syncState = mangaDetailBean.note;
                            mangaBean.rereadCount = mangaDetailBean.reread;
                            mangaBean.personalTag = mangaDetailBean.tags;
                        }

                        // findSync runs even without a library row, so a sync record can be
                        // attached to a manga that is not in the local library.
                        mangaBean.syncBean = dbManager.findSync(Constants.Source.ANILIST,
                                Constants.Type.MANGA, mangaId);
                    }
                    catch (Exception e) {
                        e.getMessage();
                    }
                    finally {
                        // close is attempted only on an opened manager, and its failure is
                        // ignored.
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.close();
                            }
                            catch (Exception ee) {
                                // closing errors are ignored
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.getMessage();
            // Every failure leaves as IOException; one thrown above for a non-200 status is
            // wrapped a second time.
            throw new IOException(e);
        }

        // Null when the reply had no data or Media.
        return mangaBean;
    }

    /**
     * Obtain all mangas related with a manga
     *
     * @param context Execution context
     * @param sentId  Manga id to use as source of searching
     * @param type    Media type
     * @param token   Access token to use during call
     * @return List of mangas related with sentId
     * @throws IOException Exceptions calling
     */
    public static ArrayList<MangaBean> getMangaRelated(final Context context, final String sentId, final Constants.Type type, final String token) throws IOException
    {
        ArrayList<MangaBean> out = null;
        DbManager dbm = null;
        try
        {
            // The database is optional: a failing open leaves dbm null, and then no related manga
            // is marked as in the library.
            dbm = new DbManager(context);
            try
            {
                dbm.open();
            }
            catch (Exception exception)
            {
                exception.getMessage();
                dbm = null;
            }
            out = new ArrayList<>(50);
            String request = "{\"query\":\"query {  Media(id: %1$s, type: %2$s) {    relations {      edges {        node {          id, title {userPreferred, romaji}, chapters, volumes, siteUrl, coverImage {large}, averageScore, format, type, genres         }      }    }  }}\", \"variables\":null}";
            // type decides whether sentId is looked up as ANIME or MANGA media; only MANGA nodes
            // are kept below either way.
            request = String.format(request, sentId, type == Constants.Type.ANIME ? "ANIME" : "MANGA");
            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            // ignoreHttpErrors lets error statuses reach the status check, where anything but 200
            // yields an empty list.
            final Connection.Response response = conn.method(Connection.Method.POST).timeout(20_000).header("Authorization", "Bearer " + token).header("Accept", "application/json").header("Content-Type", "application/json").ignoreHttpErrors(true).requestBody(request).execute();
            if (response.statusCode() == 200)
            {
                final String json = response.body();
                final JSONObject jRoot = new JSONObject(json);
                if (jRoot.has("data") && !jRoot.isNull("data"))
                {
                    final JSONObject jData = jRoot.getJSONObject("data");
                    if (jData.has("Media") && !jData.isNull("Media"))
                    {
                        final JSONObject jMedia = jData.getJSONObject("Media");
                        if (jMedia.has("relations") && !jMedia.isNull("relations"))
                        {
                            final JSONObject jRelations = jMedia.getJSONObject("relations");
                            if (jRelations.has("edges") && !jRelations.isNull("edges") && jRelations.get("edges") instanceof JSONArray)
                            {
                                final JSONArray jEdges = jRelations.getJSONArray("edges");
                                for (int i = 0, len = jEdges.length(); i < len; i++)
                                {
                                    final JSONObject jEdge = jEdges.getJSONObject(i);
                                    if (jEdge.has("node") && !jEdge.isNull("node"))
                                    {
                                        final JSONObject jNode = jEdge.getJSONObject("node");
                                        final String id = jNode.has("id") && !jNode.isNull("id") ? jNode.getString("id") : null;
                                        final int chapters = jNode.has("chapters") && !jNode.isNull("chapters") ? jNode.getInt("chapters") : 0;
                                        // volumes stays null when unknown and is the count passed
                                        // to MangaBean.
                                        final Integer volumes = jNode.has("volumes") && !jNode.isNull("volumes") ? jNode.getInt("volumes") : null;
                                        final String siteUrl = jNode.has("siteUrl") && !jNode.isNull("siteUrl") ? jNode.getString("siteUrl") : null;
                                        Float score = null;
                                        if (jNode.has("averageScore") && !jNode.isNull("averageScore"))
                                        {
                                            double dScore = jNode.getInt("averageScore");
                                            // 84 becomes 8.4; the division is done in double
                                            // before the cast.
                                            dScore = (dScore / 10);
                                            score = (float) dScore;
                                        }
                                        final String format = jNode.has("format") && !jNode.isNull("format") ? AniListProvider.formatMediaFormat(jNode.getString("format")) : null;
                                        final String strType = jNode.has("type") && !jNode.isNull("type") ? jNode.getString("type") : null;
                                        String title = null;
                                        if (jNode.has("title") && !jNode.isNull("title"))
                                        {
                                            JSONObject jTitle = jNode.getJSONObject("title");
                                            title = jTitle.has("userPreferred") && !jTitle.isNull("userPreferred") ? jTitle.getString("userPreferred") : null;
                                            // romaji is the fallback when userPreferred is
                                            // missing.
                                            if (title == null)
                                                title = jTitle.has("romaji") && !jTitle.isNull("romaji") ? jTitle.getString("romaji") : null;
                                        }
                                        String thumbnail = null;
                                        if (jNode.has("coverImage") && !jNode.isNull("coverImage"))
                                        {
                                            final JSONObject jImage = jNode.getJSONObject("coverImage");
                                            thumbnail = jImage.has("large") && !jImage.isNull("large") ? jImage.getString("large") : null;
                                        }
                                        ArrayList<String> genres = null;
                                        // genres stays null when absent, and empty names are
                                        // dropped.
                                        if (jNode.has("genres") && !jNode.isNull("genres") && jNode.get("genres") instanceof JSONArray)
                                        {
                                            JSONArray jGenres = jNode.getJSONArray("genres");
                                            genres = new ArrayList<>(jGenres.length());
                                            for (int j = 0, lenj = jGenres.length(); j < lenj; j++)
                                            {
                                                String genre = jGenres.getString(j);
                                                if (genre != null && genre.length() > 0)
                                                    genres.add(genre);
                                            }
                                        }
                                        // Nodes without an id are dropped.
                                        if (id != null)
                                        {
                                            boolean isFavourite = false;
                                            Constants.MangaStatus status = null;
                                            // Only nodes whose type is exactly MANGA are kept, so
                                            // related anime do not appear in this list.
                                            if ("MANGA".equals(strType))
                                            {
                                                if (dbm == null)
                                                {
                                                    isFavourite = false;
                                                    status = null;
                                                }
                                                else
                                                {
                                                    // isFavourite is set from whether a local library
                                                    // row exists for this id, and the row supplies the
                                                    // status.
                                                    LibraryMangaDetailBean bean = dbm.getLibraryMangaDetail(Constants.Source.ANILIST, id);
                                                    isFavourite = bean != null;
                                                    status = isFavourite ? bean.status : null;
                                                }
                                                // The final constructor argument is that
                                                // library-membership flag.
                                                MangaBean mangaBean = new MangaBean(Constants.Source.ANILIST, id, title, volumes, siteUrl, thumbnail, score, format, isFavourite);
                                                mangaBean.status = status;
                                                mangaBean.genres = genres;
                                                out.add(mangaBean);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The database is closed before sorting; the catch closes it too when something
            // failed.
            if (dbm != null && dbm.isOpen())
                dbm.close();
            // Null titles sort as empty strings, ahead of the rest.
            Collections.sort(out, (bean1, bean2) ->
            {
                String title1 = bean1.title != null ? bean1.title : "";
                String title2 = bean2.title != null ? bean2.title : "";
                return title1.compareToIgnoreCase(title2);
            });
            return out;
        }
        catch (Exception exception)
        {
            if (dbm != null && dbm.isOpen())
                dbm.close();
            // Failures become IOException after the database is released.
            throw new IOException(exception);
        }
    }

    /**
     * Get the not received yet notifications
     *
     * @param context Execution context
     * @param token   Token to use during call
     * @return Not received yet notifications, if any
     * @throws IOException Exceptions calling
     */
    public static ArrayList<NotificationBean> getNotifications(final Context context, final String token) throws IOException
    {
        // Holds only notifications whose ids were not stored before this call.
        ArrayList<NotificationBean> out = new ArrayList<>(10);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The ids already reported are kept under one preference key; a missing key reads as an
        // empty set.
        Set<String> stored = sp.getStringSet("ANILIST_notification_ids", new HashSet<>(0));
        // toSave is a separate copy, so new ids are added without modifying the set obtained from
        // the preferences.
        Set<String> toSave = new HashSet<>(stored);
        Connection.Response response;
        try
        {
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            connection.ignoreContentType(true);
            // The query asks for one page of up to 10 airing notifications. Without
            // ignoreHttpErrors, an error status throws and nothing is saved.
            response = connection.method(Connection.Method.POST).timeout(20_000).header("Authorization", "Bearer " + token).header("Accept", "application/json").header("Content-Type", "application/json").requestBody("{\"query\":\"query {  Page(perPage: 10) {     notifications(type_in: AIRING, resetNotificationCount: false) {       ... on AiringNotification {         id, episode, contexts, media {           title {romaji, userPreferred}         }       }     }   }}\", \"variables\":null}").execute();
            if (response.statusCode() == 200)
            {
                final String json = response.body();
                final JSONObject jRoot = new JSONObject(json);
                if (jRoot.has("data") && !jRoot.isNull("data"))
                {
                    final JSONObject jData = jRoot.getJSONObject("data");
                    if (jData.has("Page") && !jData.isNull("Page"))
                    {
                        final JSONObject jPage = jData.getJSONObject("Page");
                        if (jPage.has("notifications") && !jPage.isNull("notifications"))
                        {
                            // getJSONArray throws if notifications is not an array, which ends the
                            // call with IOException and no save.
                            final JSONArray jNotifications = jPage.getJSONArray("notifications");
                            for (int i = 0, len = jNotifications.length(); i < len; i++)
                            {
                                final JSONObject jNotification = jNotifications.getJSONObject(i);
                                final String id = jNotification.has("id") && !jNotification.isNull("id") ? jNotification.getString("id") : null;
                                final Integer episode = jNotification.has("episode") && !jNotification.isNull("episode") ? jNotification.getInt("episode") : null;
                                String title = null;
                                if (jNotification.has("media") && !jNotification.isNull("media"))
                                {
                                    final JSONObject jMedia = jNotification.getJSONObject("media");
                                    if (jMedia.has("title") && !jMedia.isNull("title"))
                                    {
                                        final JSONObject jTitle = jMedia.getJSONObject("title");
                                        // userPreferred is preferred and romaji is the fallback.
                                        title = jTitle.has("userPreferred") && !jTitle.isNull("userPreferred") ? jTitle.getString("userPreferred") : null;
                                        if (title == null)
                                            title = jTitle.has("romaji") && !jTitle.isNull("romaji") ? jTitle.getString("romaji") : null;
                                        // The id check sits inside the title branch, so a
                                        // notification without media or title is never reported,
                                        // even with an id.
                                        if (id != null)
                                        {
                                            // A notification needs both a title and an episode
                                            // number to be reported.
                                            if (title != null && episode != null)
                                            {
                                                // Ids are compared with the set read at the start,
                                                // so one reported on an earlier call is skipped; new
                                                // ids go into toSave for later calls.
                                                if (!stored.contains(id))
                                                {
                                                    // For episode 5 of a show titled T, the message
                                                    // reads Episode 5 of T aired.
                                                    String message = "Episode " + episode + " of " + title + " aired";
                                                    out.add(new NotificationBean(id, title, message));
                                                    toSave.add(id);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // An exception leaves before the save below, so no ids from this attempt are stored.
            throw new IOException(exception);
        }
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously. The saved set is the old ids plus those reported now, so
        // the stored set only grows.
        sp.edit().putStringSet("ANILIST_notification_ids", toSave).commit();
        return out;
    }

    /**
     * Reads the viewer's profile and statistics in one query, caches the avatar image as a local
     * file, and returns an AniListProfileBean. Counts default to 0 and mean scores to null when
     * the reply leaves them out; any failure, including a non-200 status, becomes IOException.
     */
    public static AniListProfileBean getProfile(Context context, String accessToken) throws IOException {
        try {
            Connection.Response response = Jsoup.connect("https://graphql.anilist.co/")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody("{\"query\":\"query {  Viewer {    name, about, avatar{large}, stats{watchedTime, chaptersRead, animeStatusDistribution{status, amount}, mangaStatusDistribution{status, amount}, animeListScores{meanScore}, mangaListScores{meanScore}, favouredGenres{genre, amount, meanScore, timeWatched}}  }}\", \"variables\":null}")
                    .execute();
            // The message combines status code and reason, for example 500 Internal Server Error;
            // the catch wraps it once more.
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(response.statusCode() + " " + response.statusMessage());
            }

            String name = null, about = null, avatarUrl = null, cover = null;
            Integer animeMeanScore = null, mangaMeanScore = null;
            // Watched time and chapters read default to 0 when the stats leave them out.
            int timeWatched = 0, chaptersRead = 0;
            // One counter per list status for anime and for manga, all 0 until the distribution
            // arrays fill them.
            int animePlanning = 0, animeCurrent = 0, animeCompleted = 0,
                    animeDropped = 0, animePaused = 0;
            int mangaPlanning = 0, mangaCurrent = 0, mangaCompleted = 0,
                    mangaDropped = 0, mangaPaused = 0;

            ArrayList<FavouredGenreBean> favouredGenres = new ArrayList<>(10);

            JSONObject jsonObject = new JSONObject(response.body());
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("Viewer") && !data.isNull("Viewer")) {
                    JSONObject viewer = data.getJSONObject("Viewer");
                    if (viewer.has("name") && !viewer.isNull("name")) {
                        name = viewer.getString("name");
                    }
                    if (viewer.has("about") && !viewer.isNull("about")) {
                        about = viewer.getString("about");
                    }

                    if (viewer.has("avatar") && !viewer.isNull("avatar")) {
                        JSONObject avatar = viewer.getJSONObject("avatar");
                        if (avatar.has("large") && !avatar.isNull("large")) {
                            avatarUrl = avatar.getString("large");
                        }
                    }

                    if (viewer.has("stats") && !viewer.isNull("stats")) {
                        JSONObject stats = viewer.getJSONObject("stats");
                        if (stats.has("watchedTime") && !stats.isNull("watchedTime")) {
                            timeWatched = stats.getInt("watchedTime");
                        }
                        if (stats.has("chaptersRead") && !stats.isNull("chaptersRead")) {
                            chaptersRead = stats.getInt("chaptersRead");
                        }

                        // Each distribution item pairs a status with an amount; both must be
                        // present to count.
                        if (stats.has("animeStatusDistribution")
                                && !stats.isNull("animeStatusDistribution")
                                && stats.get("animeStatusDistribution") instanceof JSONArray) {
                            JSONArray array = stats.getJSONArray("animeStatusDistribution");
                            for (int i = 0, len = array.length(); i < len; i++) {
                                JSONObject status = array.getJSONObject(i);
                                String mediaListStatus = null;
                                if (status.has("status") && !status.isNull("status")) {
                                    mediaListStatus = status.getString("status");
                                }

                                Integer amount = null;
                                if (status.has("amount") && !status.isNull("amount")) {
                                    amount = status.getInt("amount");
                                }

                                if (mediaListStatus != null && amount != null) {
                                    // Only PLANNING, CURRENT, COMPLETED, DROPPED and PAUSED are
                                    // mapped; any other status is ignored, and a repeated status
                                    // overwrites the earlier amount.
                                    switch (mediaListStatus) {
                                        case "PLANNING":
                                            animePlanning = amount;
                                            break;
                                        case "CURRENT":
                                            animeCurrent = amount;
                                            break;
                                        case "COMPLETED":
                                            animeCompleted = amount;
                                            break;
                                        case "DROPPED":
                                            animeDropped = amount;
                                            break;
                                        case "PAUSED":
                                            animePaused = amount;
                                            break;
                                    }
                                }
                            }
                        }

                        // The manga distribution is mapped the same way into its own counters.
                        if (stats.has("mangaStatusDistribution")
                                && !stats.isNull("mangaStatusDistribution")
                                && stats.get("mangaStatusDistribution") instanceof JSONArray) {
                            JSONArray array = stats.getJSONArray("mangaStatusDistribution");
                            for (int i = 0, len = array.length(); i < len; i++) {
                                JSONObject status = array.getJSONObject(i);
                                String mediaListStatus = null;
                                if (status.has("status") && !status.isNull("status")) {
                                    mediaListStatus = status.getString("status");
                                }

                                Integer amount = null;
                                if (status.has("amount") && !status.isNull("amount")) {
                                    amount = status.getInt("amount");
                                }

                                if (mediaListStatus != null && amount != null) {
                                    switch (mediaListStatus) {
                                        case "PLANNING":
                                            mangaPlanning = amount;
                                            break;
                                        case "CURRENT":
                                            mangaCurrent = amount;
                                            break;
                                        case "COMPLETED":
                                            mangaCompleted = amount;
                                            break;
                                        case "DROPPED":
                                            mangaDropped = amount;
                                            break;
                                        case "PAUSED":
                                            mangaPaused = amount;
                                            break;
                                    }
                                }
                            }
                        }

                        // Mean scores stay null when missing, so callers can tell no score from 0.
                        if (stats.has("animeListScores") && !stats.isNull("animeListScores")) {
                            JSONObject animeListScores = stats.getJSONObject("animeListScores");
                            if (animeListScores.has("meanScore")
                                    && !animeListScores.isNull("meanScore")) {
                                animeMeanScore = animeListScores.getInt("meanScore");
                            }
                        }

                        if (stats.has("mangaListScores") && !stats.isNull("mangaListScores")) {
                            JSONObject mangaListScores = stats.getJSONObject("mangaListScores");
                            if (mangaListScores.has("meanScore")
                                    && !mangaListScores.isNull("meanScore")) {
                                mangaMeanScore = mangaListScores.getInt("meanScore");
                            }
                        }

                        // Every favoured genre becomes a bean; each field is null when missing,
                        // because the ternaries yield Integer rather than int.
                        if (stats.has("favouredGenres") && !stats.isNull("favouredGenres")) {
                            JSONArray genres = stats.getJSONArray("favouredGenres");
                            for (int i = 0; i < genres.length(); i++) {
                                JSONObject genre = genres.getJSONObject(i);
                                FavouredGenreBean bean = new FavouredGenreBean();
                                bean.genreName = genre.has("genre")
                                        && !genre.isNull("genre") ? genre.getString("genre") : null;
                                bean.count = genre.has("amount")
                                        && !genre.isNull("amount") ? genre.getInt("amount") : null;
                                bean.score = genre.has("meanScore")
                                        && !genre.isNull("meanScore")
                                        ? genre.getInt("meanScore") : null;
                                bean.minutesWatched = genre.has("timeWatched")
                                        && !genre.isNull("timeWatched")
                                        ? genre.getInt("timeWatched") : null;
                                favouredGenres.add(bean);
                            }
                        }
                    }
                }
            }

            // The avatar address is resolved to a cache file; an existing file is reused,
            // otherwise the image is downloaded into it. cover stays null if no cache path is
            // given or the download fails.
            if (avatarUrl != null) {
                Constants.Source source = Constants.Source.ANILIST;
                File coverCache = Utils.getProfileCoverCachePath(context, source, avatarUrl);
                if (coverCache != null) {
                    if (coverCache.exists()) {
                        cover = coverCache.getAbsolutePath();
                    } else {
                        if (Utils.downloadImage(avatarUrl, coverCache)) {
                            cover = coverCache.getAbsolutePath();
                        }
                    }
                }
            }

            AniListProfileBean bean = new AniListProfileBean();
            bean.name = name;
            bean.about = about;
            // avatarPath receives the local file path, not the remote image address.
            bean.avatarPath = cover;
            // watchedTime is stored as minutesWatched as received, with no unit conversion.
            bean.minutesWatched = timeWatched;
            bean.chaptersRead = chaptersRead;
            // Anime CURRENT maps to watchingCount and PAUSED to onHoldCount; the manga counters
            // follow the same pattern.
            bean.watchingCount = animeCurrent;
            bean.planningCount = animePlanning;
            bean.completedCount = animeCompleted;
            bean.droppedCount = animeDropped;
            bean.onHoldCount = animePaused;
            bean.readingCount = mangaCurrent;
            bean.planningMangaCount = mangaPlanning;
            bean.completedMangaCount = mangaCompleted;
            bean.droppedMangaCount = mangaDropped;
            bean.onHoldMangaCount = mangaPaused;
            // meanScore carries the anime mean; the manga mean has its own field.
            bean.meanScore = animeMeanScore;
            bean.mangaMeanScore = mangaMeanScore;
            bean.favouredGenres = favouredGenres;
            return bean;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Searches anime by text and returns the first page of up to 50 matches as AnimeDetailBean
     * objects without rating or library data. Null is returned when the reply lacks data, Page or
     * a media array; every failure becomes IOException.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(String accessToken, String query)
            throws IOException {
        try {
            if (query != null) {
                // strip backslashes and double quotes so the term can't break out of the query string
                query = query.replace("\\", "").replace("\"", "");
            }
            // The search text sits between escaped quotes that become a GraphQL string literal
            // once the Java and JSON escapes are removed. With backslashes and quotes stripped
            // above, an input of a, a double quote and b becomes ab. A null query searches for the
            // empty string.
            String body = String.format("{\"query\":\"query {  Page(page:1,perPage:50) {    media(type:ANIME, search:\\\"%1$s\\\") {      id, title{userPreferred, romaji}, episodes, coverImage{large}, format, siteUrl    }  }}\", \"variables\":null}",
                    query != null ? query : "");
            Connection.Response response = Jsoup.connect("https://graphql.anilist.co/")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(response.body());
                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("Page") && !data.isNull("Page")) {
                        JSONObject page = data.getJSONObject("Page");
                        if (page.has("media")
                                && !page.isNull("media")
                                && page.get("media") instanceof JSONArray) {
                            // preallocate memory for ten items, if needed, arraylist
                            // automatically grows
                            ArrayList<AnimeDetailBean> beans = new ArrayList<>(10);
                            JSONArray animes = page.getJSONArray("media");
                            for (int i = 0, len = animes.length(); i < len; i++) {
                                JSONObject anime = animes.getJSONObject(i);
                                String id = anime.has("id") && !anime.isNull("id")
                                        ? anime.getString("id") : null;
                                // A missing episode count becomes 0 here rather than null, unlike
                                // the detail lookup.
                                Integer episodes = anime.has("episodes")
                                        && !anime.isNull("episodes") ? anime.getInt("episodes") : 0;

                                String format = null;
                                if (anime.has("format") && !anime.isNull("format")) {
                                    format = formatMediaFormat(anime.getString("format"));
                                }

                                String siteUrl = anime.has("siteUrl")
                                        && !anime.isNull("siteUrl")
                                        ? anime.getString("siteUrl") : null;

                                String title = null;
                                if (anime.has("title") && !anime.isNull("title")) {
                                    JSONObject jsonTitle = anime.getJSONObject("title");
                                    if (jsonTitle.has("userPreferred")
                                            && !jsonTitle.isNull("userPreferred")) {
                                        title = jsonTitle.getString("userPreferred");
                                    }
                                    // romaji is used only when userPreferred is missing.
                                    if (title == null) {
                                        if (jsonTitle.has("romaji")
                                                && !jsonTitle.isNull("romaji")) {
                                            title = jsonTitle.getString("romaji");
                                        }
                                    }
                                }

                                String coverImage = null;
                                if (anime.has("coverImage") && !anime.isNull("coverImage")) {
                                    JSONObject jsonCover = anime.getJSONObject("coverImage");
                                    if (jsonCover.has("large") && !jsonCover.isNull("large")) {
                                        coverImage = jsonCover.getString("large");
                                    }
                                }
                                Constants.Source source = Constants.Source.ANILIST;
                                // The rating slot is null because averageScore is not part of this
                                // query.
                                AnimeDetailBean bean = new AnimeDetailBean(source, id, title,
                                        episodes, siteUrl, coverImage, null,
                                        format, false);
                                beans.add(bean);
                            }
                            // Returned inside the checks, so a reply with an empty media array
                            // gives an empty list, not null.
                            return beans;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return null;
    }

    /**
     * Endpoint shared by the search and update methods that follow.
     */
    private static final String GRAPHQL_URL = "https://graphql.anilist.co/";

    /**
     * Holds a media id and title; the no-argument constructor sets mediaId to null and leaves
     * mediaTitle at its default null.
     */
    public static final class FavoriteData {
        public FavoriteData() {
            mediaId = null;
        }

        public FavoriteData(String mediaId) {
            this.mediaId = mediaId;
        }

        public String mediaId;
        public String mediaTitle;
    }

    /**
     * Manga counterpart of searchAnime: the first page of up to 50 matches becomes MangaDetailBean
     * objects, with the chapter count stored in repeatCount and the volume count as the
     * constructor's count. Backslashes and double quotes are stripped from the search text before
     * it is inserted between quotes; a null search becomes empty.
     */
    public static ArrayList<MangaDetailBean> searchManga(final String accessToken, final String search) throws IOException {
        try {
            final String jsonBody = String.format("{\"query\":\"query {  Page(page:1,perPage:50) {    media(type:MANGA, search:\\\"%1$s\\\") {      id, title{userPreferred, romaji}, chapters, volumes, coverImage{large}, format, siteUrl    }  }}\", \"variables\":null}", search != null ? search.replace("\\", "").replace("\"", "") : "");

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            // ignoreContentType is set on the request object, which has the same effect as setting
            // it on the connection.
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                final String responseBody = response.body();

                JSONObject jObject = new JSONObject(responseBody);

                if (jObject.has("data") && !jObject.isNull("data")) {
                    jObject = jObject.getJSONObject("data");

                    if (jObject.has("Page") && !jObject.isNull("Page")) {
                        jObject = jObject.getJSONObject("Page");

                        if (jObject.has("media") && !jObject.isNull("media") && jObject.get("media") instanceof JSONArray) {
                            final ArrayList<MangaDetailBean> result = new ArrayList<>(10);
                            final JSONArray mediaList = jObject.getJSONArray("media");

                            // The index is advanced at the end of the body rather than in the for
                            // header; each item is still visited once.
                            for (int i = 0, cnt = mediaList.length(); i < cnt;) {
                                final JSONObject media = mediaList.getJSONObject(i);

                                final String id;
                                if (media.has("id") && !media.isNull("id")) {
                                    id = media.getString("id");
                                } else {
                                    id = null;
                                }

                                final int chapters;
                                if (media.has("chapters") && !media.isNull("chapters")) {
                                    chapters = media.getInt("chapters");
                                } else {
                                    // Unknown chapter and volume counts become 0, not null.
                                    chapters = 0;
                                }

                                final int volumes;
                                if (media.has("volumes") && !media.isNull("volumes")) {
                                    volumes = media.getInt("volumes");
                                } else {
                                    volumes = 0;
                                }

                                final String format;
                                if (media.has("format") && !media.isNull("format")) {
                                    format = formatMediaFormat(media.getString("format"));
                                } else {
                                    format = null;
                                }

                                final String siteUrl;
                                if (media.has("siteUrl") && !media.isNull("siteUrl")) {
                                    siteUrl = media.getString("siteUrl");
                                } else {
                                    siteUrl = null;
                                }

                                String title;
                                if (media.has("title") && !media.isNull("title")) {
                                    JSONObject titleObject = media.getJSONObject("title");

                                    if (titleObject.has("userPreferred") && !titleObject.isNull("userPreferred")) {
                                        title = titleObject.getString("userPreferred");
                                    } else {
                                        title = null;
                                    }
                                    // Fall back to the romaji title
                                    if (title == null && titleObject.has("romaji") && !titleObject.isNull("romaji")) {
                                        title = titleObject.getString("romaji");
                                    }
                                } else {
                                    title = null;
                                }

                                final String coverUrl;
                                if (media.has("coverImage") && !media.isNull("coverImage")) {
                                    JSONObject coverObject = media.getJSONObject("coverImage");

                                    if (coverObject.has("large") && !coverObject.isNull("large")) {
                                        coverUrl = coverObject.getString("large");
                                    } else {
                                        coverUrl = null;
                                    }
                                } else {
                                    coverUrl = null;
                                }

                                // Score is null since the query does not request averageScore; the
                                // last argument is false.
                                final MangaDetailBean mangaDetail = new MangaDetailBean(Source.ANILIST, id, title, volumes, siteUrl, coverUrl, null, format, false);
                                mangaDetail.repeatCount = chapters;
                                result.add(mangaDetail);
                                i = i + 1;
                            }
                            // An empty media array gives an empty list; null means the path was
                            // missing.
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) { throw new IOException(e); }
        return null;
    }

    /**
     * Sets the progress of a list entry. The first argument, named userId, is sent as the id of
     * SaveMediaListEntry, so it must hold the list entry id. A null count is written as the
     * GraphQL literal null because String.valueOf turns a null Integer into that text.
     */
    public static Result updateAnime(final String userId, final String accessToken, final Integer episodesWatched) {
        try {
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s, progress:%2$s) {    id, progress   }}\", \"variables\":null}", userId, String.valueOf(episodesWatched));

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            // Only the status is checked; the returned id and progress are not read.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        // Error statuses throw inside Jsoup and end here too, as ERROR.
        return Result.ERROR;
    }

    /**
     * Sets a list entry's raw score. The score is multiplied by 10 for scoreRaw, so 7 becomes 70;
     * a null score throws on unboxing inside the try and returns ERROR.
     */
    public static Result updateAnimeScore(final String userId, final String accessToken, final Integer score) {
        try {
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s, scoreRaw:%2$s) {    id, score   }}\", \"variables\":null}", userId, String.valueOf(score * 10));

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Creates or updates a list entry addressed by media id. Only the non-null arguments become
     * mutation arguments, joined with comma and space: status null, 12 episodes and score 8 give
     * progress:12, scoreRaw:80. ignoreHttpErrors is set, so error statuses come back as ERROR
     * without an exception.
     */
    public static Result updateAnimeSync(final String userId, final String accessToken, final AnimeStatus status, final Integer episodesWatched, final Integer score) {
        try {
            String parameters = "";

            if (status != null) {
                // The status code comes from AnimeStatus.getCode for ANILIST and is inserted as an
                // enum literal.
                parameters += "status:" + status.getCode(Source.ANILIST);
            }

            if (episodesWatched != null) {
                // The separator is added only when something precedes, so the argument list never
                // starts with a comma.
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                parameters += "progress:" + episodesWatched;
            }

            if (score != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                parameters += "scoreRaw:" + score * 10;
            }

            // The first argument, named userId, fills mediaId. With every optional value null the
            // text ends in a comma after the id, which GraphQL reads as whitespace.
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, %2$s) {    id, mediaId, score, status   }}\", \"variables\":null}", userId, parameters);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(jsonBody)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Sets chapter and volume progress of a list entry whose entry id is passed as userId. Each
     * count is added with its own leading comma only when non-null: chapters 30 and no volumes
     * give the id followed by , progress:30. With both null only the id is sent.
     */
    public static Result updateManga(final String userId, final String accessToken, final Integer chaptersRead, final Integer volumesRead) {
        try {
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s %2$s %3$s) {    id, progress, progressVolumes   }}\", \"variables\":null}", userId, chaptersRead == null ? "" : ", progress:" + chaptersRead, volumesRead == null ? "" : ", progressVolumes:" + volumesRead);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            // Success depends only on the status; the progress values echoed in the reply are not
            // checked.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Manga version of updateAnimeScore: score 9 is sent as scoreRaw 90, and a null score ends as
     * ERROR through the caught unboxing exception.
     */
    public static Result updateMangaScore(final String userId, final String accessToken, final Integer score) {
        try {
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s, scoreRaw:%2$s) {    id, score   }}\", \"variables\":null}", userId, String.valueOf(score * 10));

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Manga version of updateAnimeSync with volumes added: status, chapters, volumes and score are
     * each sent only when non-null, separated by comma and space, on the entry for the media id
     * passed as userId.
     */
    public static Result updateMangaSync(final String userId, final String accessToken, final MangaStatus status, final Integer chaptersRead, final Integer volumesRead, final Integer score) {
        try {
            String parameters = "";

            if (status != null) {
                parameters += "status:" + status.getCode(Source.ANILIST);
            }

            if (chaptersRead != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                parameters += "progress:" + chaptersRead;
            }

            if (volumesRead != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                parameters += "progressVolumes:" + volumesRead;
            }

            if (score != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                // score 6 is sent as scoreRaw 60.
                parameters += "scoreRaw:" + score * 10;
            }

            // The separator rule keeps the list from starting with a comma; an all-null call
            // leaves a trailing comma after the id.
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, %2$s) {    id, mediaId, score, status   }}\", \"variables\":null}", userId, parameters);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(jsonBody)
                    .execute();

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Maps source material codes to display text; unknown codes and null are returned unchanged.
     */
    public static String formatSourceMaterial(String source) {
        if (source != null) {
            switch (source) {
                case "ORIGINAL":
                    source = "Original";
                    break;
                case "MANGA":
                    source = "Manga";
                    break;
                case "LIGHT_NOVEL":
                    source = "Light novel";
                    break;
                case "VISUAL_NOVEL":
                    source = "Visual novel";
                    break;
                case "VIDEO_GAME":
                    source = "Video game";
                    break;
                case "OTHER":
                    source = "Other";
                    break;
            }
        }
        return source;
    }

    /**
     * Maps media format codes to display text for both anime and manga; unknown codes and null are
     * returned unchanged.
     */
    public static String formatMediaFormat(String format) {
        if (format != null) {
            switch (format) {
                // These three cases only break, leaving format exactly as received.
                case "TV":
                case "OVA":
                case "ONA":
                    break;
                case "TV_SHORT":
                    format = "TV (short)";
                    break;
                case "MOVIE":
                    format = "Movie";
                    break;
                case "SPECIAL":
                    format = "Special";
                    break;
                case "MUSIC":
                    format = "Music";
                    break;
                case "MANGA":
                    format = "Manga";
                    break;
                case "NOVEL":
                    format = "Novel";
                    break;
                case "ONE_SHOT":
                    format = "One shot";
                    break;
                case "DOUJIN":
                    format = "Doujin";
                    break;
                case "MANHWA":
                    format = "Manhwa";
                    break;
                case "MANHUA":
                    format = "Manhua";
                    break;
            }
        }
        return format;
    }

    /**
     * Changes a list entry's status and, depending on the new status, its start date, finish date
     * and progress, updating animeDetail to match before the request. WATCHING sets today's start
     * date, COMPLETED today's finish date and the episode count, PLANTOWATCH clears both dates.
     * animeDetail must be non-null for those three statuses because the writes happen outside the
     * try.
     */
    public static Result updateAnime(final String showId, final String accessToken, final AnimeStatus status, final Integer episodesWatched, final AnimeDetailBean animeDetail) {
        // Month and day use patterns without padding, so month 4 is sent as 4; each call builds
        // its own formatters.
        final SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        final SimpleDateFormat sdf_month = new SimpleDateFormat("M");
        final SimpleDateFormat sdf_day = new SimpleDateFormat("d");

        final Date now = Calendar.getInstance().getTime();
        final Calendar c = Calendar.getInstance();
        c.setTime(now);

        // Hour, minute, second and millisecond are zeroed so dates stored in the bean fall on
        // midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        final Date nowDate = c.getTime();
        String started = null;
        String ended = null;
        String progress = null;

        if (status == AnimeStatus.WATCHING) {
            // A new Date built from the same millisecond value goes into the bean, so it does not
            // share the nowDate instance.
            animeDetail.startDate = new Date(nowDate.getTime());
            // Each date part becomes an integer argument in the mutation, built from the same
            // midnight value stored in the bean.
            started = ", startedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_month.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        if (status == AnimeStatus.COMPLETED) {
            animeDetail.finishDate = new Date(nowDate.getTime());
            ended = ", completedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_month.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        // Back on the plan list: clear both dates
        if (status == AnimeStatus.PLANTOWATCH) {
            animeDetail.startDate = null;
            animeDetail.finishDate = null;
            // null for each part clears the dates on the server.
            started = ", startedAt:{year: null, month: null, day: null}";
            ended = ", completedAt:{year: null, month: null, day: null}";
        }

        // Progress is sent only with COMPLETED and a positive count; 0 or null leaves progress
        // untouched on the server and in the bean.
        if (status == AnimeStatus.COMPLETED && episodesWatched != null && episodesWatched > 0) {
            progress = ", progress:"+episodesWatched;
            animeDetail.episodesWatched = episodesWatched;
        }

        try {
            // status.getCode runs inside the try, so a null status ends as ERROR, and empty
            // strings drop the unused parts. The bean changes above stay in place even when the
            // call returns ERROR.
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s, status:%2$s %3$s %4$s %5$s) {    id, status, progress   }}\", \"variables\":null}", showId, status.getCode(Source.ANILIST), started == null ? "" : started, ended == null ? "" : ended, progress == null ? "" : progress);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            // Without ignoreHttpErrors an error status throws and is caught as ERROR.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Manga version of the status update: READING sets the start date, COMPLETED the finish date
     * with positive chapter and volume counts, and PLANTOREAD clears both dates. mangaDetail is
     * updated before the request and must be non-null for those three statuses.
     */
    public static Result updateManga(final String showId, final String accessToken, final MangaStatus status, final Integer chaptersRead, final Integer volumesRead, final MangaDetailBean mangaDetail) {
        final SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        final SimpleDateFormat sdf_month = new SimpleDateFormat("M");
        final SimpleDateFormat sdf_day = new SimpleDateFormat("d");

        // The current time is used as is, without zeroing the time of day, so the bean's dates
        // keep the hour while the mutation sends only year, month and day.
        final Date nowDate = Calendar.getInstance().getTime();
        String started = null;
        String ended = null;
        String chapters = null;
        String volumes = null;

        if (status == MangaStatus.READING) {
            mangaDetail.startDate = new Date(nowDate.getTime());
            started = ", startedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_month.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        if (status == MangaStatus.COMPLETED) {
            mangaDetail.finishDate = new Date(nowDate.getTime());
            ended = ", completedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_month.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        // Back on the plan list: clear both dates
        if (status == MangaStatus.PLANTOREAD) {
            mangaDetail.startDate = null;
            mangaDetail.finishDate = null;
            started = ", startedAt:{year: null, month: null, day: null}";
            ended = ", completedAt:{year: null, month: null, day: null}";
        }

        // Chapters and volumes are checked separately, so a positive chapter count is sent even
        // when the volume count is missing or 0.
        if (status == MangaStatus.COMPLETED) {
            if (chaptersRead != null && chaptersRead > 0) {
                chapters = ", progress:"+chaptersRead;
                mangaDetail.chaptersRead = chaptersRead;
            }
            if (volumesRead != null && volumesRead > 0) {
                volumes = ", progressVolumes:"+volumesRead;
                mangaDetail.volumesRead = volumesRead;
            }
        }

        try {
            // A null status fails in getCode inside the try and returns ERROR; absent parts are
            // empty strings.
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s, status:%2$s %3$s %4$s %5$s %6$s) {    id, progress   }}\", \"variables\":null}", showId, status.getCode(Source.ANILIST), started == null ? "" : started, ended == null ? "" : ended, chapters == null ? "" : chapters, volumes == null ? "" : volumes);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(jsonBody)
                    .execute();

            // ignoreHttpErrors is set, so an error status arrives here as a code other than 200
            // and returns ERROR.
            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }
}
