package net.melvono.kamuy.provider;
import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.MangaDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

public class AniListProvider {

    public enum Result {SUCCESS, UNAUTHORIZED, ERROR}

    /**
     * getAccessToken fills refreshToken with the viewer id and scope with the viewer name, which
     * may be null. Callers must read these fields that way, not as OAuth values.
     */
    public static final class Tokens {
        public String accessToken = null, refreshToken = null, scope = null;
        public Tokens(String at, String rt, String sc) {accessToken = at; refreshToken = rt; scope=sc;}
    }

    public static Result addAnime(String sourceLibraryId, Boolean privateEntry, String accessToken, AnimeDetailBean animeDetail) {
        try {
            // Values are placed unquoted into a GraphQL query that sits inside a JSON string.
            // sourceLibraryId must be a bare media id and the status code a bare enum token; a
            // quote or backslash in either breaks the request body, and the call then ends as
            // ERROR.
            String body = "{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, status:%2$s, private:%3$s) {    id, private   }}\", \"variables\":null}";
            // A null privateEntry counts as false, so the entry is saved as public.
            Object[] objArray = new Object[]{sourceLibraryId,
                    Constants.AnimeStatus.PLANTOWATCH.getCode(Constants.Source.ANILIST),
                    Boolean.TRUE.equals(privateEntry) ? "true" : "false"};
            body = String.format(body, objArray);

            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            // jsoup rejects non-HTML content types on execute by default; this lets the JSON reply
            // through.
            conn.ignoreContentType(true);
            // jsoup throws on error statuses unless ignoreHttpErrors is set, so auth and server
            // failures reach the catch below and become ERROR. These methods never return
            // UNAUTHORIZED.
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(body)
                    .execute();
            // Success depends only on status 200. The body is read just to update animeDetail, and
            // a missing data, entry, id or private field leaves the bean as it was.
            if (response.statusCode() == 200) {
                // With a null bean the reply is not parsed, but the result is still SUCCESS.
                if (animeDetail != null) {
                    JSONObject responseJson = new JSONObject(response.body());
                    if (responseJson.has("data") && !responseJson.isNull("data")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        if (data.has("SaveMediaListEntry") && !data.isNull("SaveMediaListEntry")) {
                            JSONObject saveMediaEntry = data.getJSONObject("SaveMediaListEntry");
                            if (saveMediaEntry.has("id") && !saveMediaEntry.isNull("id")) {
                                animeDetail.libraryEntryId = saveMediaEntry.getString("id");
                            }
                            if (saveMediaEntry.has("private") && !saveMediaEntry.isNull("private")) {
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

    public static Result addManga(String sourceLibraryId, Boolean privateEntry, String accessToken, MangaDetailBean mangaDetail) {
        try {
            String body = "{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, status:%2$s, private:%3$s) {    id, private   }}\", \"variables\":null}";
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
                if (mangaDetail != null) {
                    JSONObject responseJson = new JSONObject(response.body());
                    if (responseJson.has("data") && !responseJson.isNull("data")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        if (data.has("SaveMediaListEntry") && !data.isNull("SaveMediaListEntry")) {
                            JSONObject saveMediaEntry = data.getJSONObject("SaveMediaListEntry");
                            if (saveMediaEntry.has("id") && !saveMediaEntry.isNull("id")) {
                                mangaDetail.libraryEntryId = saveMediaEntry.getString("id");
                            }
                            if (saveMediaEntry.has("private") && !saveMediaEntry.isNull("private")) {
                                mangaDetail.privateEntry = saveMediaEntry.getBoolean("private");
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

    public static Result deleteAnime(String sourceLibraryId, String accessToken) {
        try {
            // Here the value is used as the list entry id, whereas in addAnime the parameter of
            // the same name is the media id. Passing a media id deletes a different entry or none.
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
            // The returned "deleted" flag is not read. Any 200 reply counts as success.
            if (response.statusCode() == 200) {
                return Result.SUCCESS;
            } else {
                return Result.ERROR;
            }
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    public static Result deleteManga(String sourceLibraryId, String accessToken) {
        try {
            // Like deleteAnime, this takes the list entry id rather than the media id.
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
            // A 200 reply counts as success without reading "deleted".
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
        return rawMediaStatus;
    }

    /**
     * Trades an OAuth authorization code for a bearer token, then fetches the viewer to confirm
     * it. Returns null if the token reply has no access_token or the viewer id is missing. Network
     * and parse failures are rethrown to the caller.
     */
    public static Tokens getAccessToken(String accessCode) throws Exception {
        try {
            HttpConnection conn = (HttpConnection) Jsoup.connect("https://anilist.co/api/v2/oauth/token");
            conn.ignoreContentType(true);
            // The token endpoint takes form fields here, not JSON. Under OAuth 2.0, redirect_uri
            // must equal the one sent with the authorization request, or the code is refused.
            Connection.Response response = conn.method(Connection.Method.POST)
                    .timeout(20000)
                    .data("grant_type", "authorization_code")
                    .data("client_id", "YOUR_CLIENT_ID")
                    .data("client_secret", "YOUR_CLIENT_SECRET")
                    .data("redirect_uri", "intent://net.melvono.kamuy")
                    .data("code", accessCode)
                    .execute();
            if (response.statusCode() == 200) {
                String body = response.body();
                JSONObject jRoot = new JSONObject(body);
                String accessToken = null;
                if (jRoot.has("access_token") && !jRoot.isNull("access_token")) {
                    accessToken = jRoot.getString("access_token");
                }
                if (accessToken != null) {
                    // The viewer query needs a token, so it runs only after the exchange has
                    // yielded one.
                    conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
                    conn.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
                    // A redirect is not followed, so its body reaches the JSON parser and fails
                    // with an exception instead of being read as viewer data.
                    response = conn.followRedirects(false)
                            .ignoreContentType(true)
                            .timeout(20000)
                            .method(Connection.Method.POST)
                            .header("Authorization", "Bearer " + accessToken)
                            .data("query", "{ Viewer {id, name}}")
                            .execute();
                    // The status of this second reply is not checked. A non-JSON body throws, and
                    // a JSON body without Viewer.id ends in null.
                    body = response.body();
                    JSONObject jRootUserData = new JSONObject(body);
                    String userName = null, userId = null;
                    if (jRootUserData.has("data") && !jRootUserData.isNull("data")) {
                        JSONObject data = jRootUserData.getJSONObject("data");
                        if (data.has("Viewer") && !data.isNull("Viewer")) {
                            JSONObject viewer = data.getJSONObject("Viewer");
                            if (viewer.has("id") && !viewer.isNull("id")) {
                                userId = viewer.getString("id");
                            }
                            if (viewer.has("name") && !viewer.isNull("name")) {
                                userName = viewer.getString("name");
                            }
                        }
                    }
                    // An id is required and a name is not. A token whose viewer cannot be resolved
                    // yields null even though the exchange succeeded.
                    if (userId != null) {
                        return new Tokens(accessToken, userId, userName);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            throw e;
        }
        return null;
    }

    /**
     * Returns null when the reply lacks data.Character or the character has neither first nor last
     * name. Any failure is wrapped in IOException.
     */
    public static AnimeCharacterBean getAnimeCharacter(String characterId, String accessToken) throws IOException {
        try {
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
                        if (character.has("description") && !character.isNull("description")) {
                            description = character.getString("description");
                        }
                        ArrayList<String> japaneseNames = new ArrayList<>(1);
                        ArrayList<String> englishNames = new ArrayList<>(1);
                        String firstName = null, lastName = null, nativeName = null;
                        String largePic = null;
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
                        if (character.has("image") && !character.isNull("image")) {
                            JSONObject characterImage = character.getJSONObject("image");
                            if (characterImage.has("large") && !characterImage.isNull("large")) {
                                largePic = characterImage.getString("large");
                            }
                        }
                        AnimeCharacterBean animeCharacter = null;
                        if (firstName != null || lastName != null) {
                            // A missing part becomes empty around the single space. For example,
                            // first "Ann" and no last name gives "Ann ", and the reverse gives "
                            // Ann".
                            String guiName = (firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName);
                            // A single character lookup has no role and no voice actors, so role
                            // is null and both name lists stay empty.
                            animeCharacter = new AnimeCharacterBean(Constants.Source.ANILIST, characterId, guiName, largePic, null, japaneseNames, englishNames);
                            animeCharacter.description = description;
                            animeCharacter.nativeName = nativeName;
                        }
                        return animeCharacter;
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return null;
    }

    /**
     * Returns null when data, Media, characters or edges is missing or edges is not an array. It
     * returns an empty list when edges is empty. Any failure, including a non-object edge, is
     * wrapped in IOException.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(String sourceLibraryId, String accessToken) throws IOException {
        try {
            // sort:ROLE makes the list keep the server's role order, since edges are added in
            // reply order.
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
                            if (characters.has("edges") && !characters.isNull("edges")
                                    && characters.get("edges") instanceof JSONArray) {
                                // 10 is only the starting capacity. The list grows with the number
                                // of edges.
                                ArrayList<AnimeCharacterBean> animeCharacters = new ArrayList<>(10);
                                JSONArray edges = characters.getJSONArray("edges");
                                int len = edges.length();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject edge = edges.getJSONObject(i);
                                    String role = null;
                                    if (edge.has("role") && !edge.isNull("role")) {
                                        role = edge.getString("role");
                                    }
                                    // New lists are made for each edge, so every bean owns its own
                                    // voice actor names.
                                    ArrayList<String> japaneseNames = new ArrayList<>(1);
                                    ArrayList<String> englishNames = new ArrayList<>(1);
                                    if (edge.has("voiceActors") && !edge.isNull("voiceActors")
                                            && edge.get("voiceActors") instanceof JSONArray) {
                                        JSONArray voiceActors = edge.getJSONArray("voiceActors");
                                        int lVa = voiceActors.length();
                                        for (int j = 0; j < lVa; ++j) {
                                            JSONObject va = voiceActors.getJSONObject(j);
                                            if (va.has("language") && !va.isNull("language")) {
                                                String language = va.getString("language");
                                                // Only Japanese and English voice actors are kept,
                                                // matched without regard to case. Actors in other
                                                // languages, or without a language or name, are
                                                // dropped.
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
                                                        // Voice actor names are joined the same way as
                                                        // character names, so a missing part leaves a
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
                                    // Edges without a character id, or with neither name part, are
                                    // skipped. Their voice actors are discarded with them.
                                    if (id != null && (firstName != null || lastName != null)) {
                                        String guiName = (firstName == null ? "" : firstName) + ' ' + (lastName == null ? "" : lastName);
                                        AnimeCharacterBean animeCharacter = new AnimeCharacterBean(Constants.Source.ANILIST, id, guiName, largePic, role, japaneseNames, englishNames);
                                        animeCharacters.add(animeCharacter);
                                    }
                                }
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
}
