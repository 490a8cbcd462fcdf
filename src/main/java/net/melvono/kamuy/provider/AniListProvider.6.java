package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

/**
 * Static fetchers for the AniList GraphQL endpoint. Each call opens its own Jsoup POST with the
 * caller's bearer token and maps the JSON reply onto beans.
 */
public class AniListProvider {
    /**
     * Fetches one character by id. Absent or JSON-null fields become null fields on the bean
     * rather than errors.
     */
    public static MangaCharacterBean getMangaCharacter(String characterId, String accessToken) throws IOException {
        MangaCharacterBean characterBean = null;

        try {
            // The id is pasted into the query text unquoted and unescaped, so it must be a plain
            // number. A quote or brace in it would break the JSON body, and the server would
            // reject the query.
            String body = String.format("{\"query\":\"query {  " +
                    "Character(id:%1$s) {" +
                    "    name{first, last, native}, description, image{large}" +
                    "  }" +
                    "}\", \"variables\":null}", characterId);
            Connection connection = Jsoup.connect("https://graphql.anilist.co/");
            HttpConnection httpConnection = (HttpConnection) connection;
            // Jsoup rejects non-HTML content types on execute by default; without this the JSON
            // reply would fail before its body could be read.
            httpConnection.ignoreContentType(true);

            // The 20000 ms timeout applies to each request made here.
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
                if (jsonObject.has("data") && ! jsonObject.isNull("data")
                        && (dataObject = jsonObject.getJSONObject("data")).has("Character")
                        && ! dataObject.isNull("Character")) {
                    JSONObject characterObject = dataObject.getJSONObject("Character");
                    String description;
                    String name_first;
                    String name_last;
                    String name_native;
                    String image_large;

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

                    // A character with neither a first nor a last name yields null, not a bean. A
                    // single name leaves a stray space: only "Alice" gives "Alice ", and only
                    // "Smith" gives " Smith".
                    if ((name_first != null)
                            || (name_last != null)) {
                        // The role slot is null because a single-character query carries no edge,
                        // while getMangaCharacters passes the edge role in this position.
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

        // Null covers a non-200 status, a missing data or Character object, and a character with
        // no name.
        return characterBean;
    }

    /**
     * Fetches a manga's characters with their roles, sorted by role on the server side.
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
                if (jsonObject.has("data") && ! jsonObject.isNull("data")
                        && (dataObject = jsonObject.getJSONObject("data")).has("Media")
                        && ! dataObject.isNull("Media")
                        && (mediaObject = dataObject.getJSONObject("Media")).has("characters")
                        && ! mediaObject.isNull("characters")
                        && (charactersObject = mediaObject.getJSONObject("characters")).has("edges")
                        && ! charactersObject.isNull("edges")
                        && (charactersObject.get("edges") instanceof JSONArray)) {
                    // Null means the reply had no usable edges array. An empty array gives an
                    // empty list, so callers can tell "no data" from "no characters".
                    characterList = new ArrayList<>(10);

                    JSONArray jsonArray = charactersObject.getJSONArray("edges");
                    for (int index = 0, size = jsonArray.length(); index < size; ++ index) {
                        // A non-object element makes getJSONObject throw, and the whole call then
                        // fails as an IOException rather than skipping that edge.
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
                            image_large = name_last = name_first = node_id = null;
                        }

                        // Edges without a node id, or without any name, are dropped silently. The
                        // remaining entries keep the server's ROLE sort order.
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
     * Fetches manga detail and, when a context is given, overlays the user's local library record
     * and sync state for the same id.
     */
    public static MangaDetailBean getMangaDetail(Context context, String mangaId, String accessToken) throws IOException {
        MangaDetailBean mangaBean = null;

        try {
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

            // Jsoup's execute already throws on error statuses, so this mainly catches other 2xx
            // codes. Unlike the other two methods, which return null, this one fails outright.
            if (response.statusCode() != 200) {
                response.statusMessage();
                throw new IOException("" + response.statusMessage());
            }

            body = response.body();
            boolean is_favorite = false;
            JSONObject jsonObject = new JSONObject(body);
            JSONObject dataObject;
            // A reply without data or Media returns null instead of throwing, although a bad
            // status above does throw.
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

                    // Blank English or native titles are skipped, and each non-blank one is
                    // appended after a comma. Romaji "Kimi", English "You" and native "君" give
                    // "Kimi, You, 君". With no romaji, the English title starts the string.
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
                    // Without a title object, both the preferred title and the joined titles are
                    // null.
                    title = title_preferred = null;
                }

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
                // The cover is read only when coverImage is an object with a non-null large entry.
                // Otherwise the image stays null.
                if (mediaObject.has("coverImage")
                        && ! mediaObject.isNull("coverImage")
                        && (coverObject = mediaObject.getJSONObject("coverImage")).has("large")
                        && ! coverObject.isNull("large")) {
                    image_large = coverObject.getString("large");
                }
                else {
                    image_large = null;
                }

                // averageScore is an integer read on a tenfold scale. 85 becomes 8.5f, and a
                // missing score stays null instead of 0.
                score = mediaObject.has("averageScore")
                        && ! mediaObject.isNull("averageScore")
                        ? ((float) ((double) mediaObject.getInt("averageScore") / 10)) : null;

                format = mediaObject.has("format")
                        && ! mediaObject.isNull("format")
                        ? formatMediaFormat(mediaObject.getString("format")) : null;

                if (mediaObject.has("genres") && ! mediaObject.isNull("genres")
                        && (mediaObject.get("genres") instanceof JSONArray)) {
                    JSONArray jsonArray = mediaObject.getJSONArray("genres");
                    // Empty genre strings are dropped, so the list can be shorter than the array,
                    // and empty if every entry was blank.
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

                // The description arrives as HTML and is stored as plain text after
                // HtmlCompat.fromHtml.
                description = mediaObject.has("description")
                        && ! mediaObject.isNull("description")
                        ? HtmlCompat.fromHtml(mediaObject.getString("description"))
                        .toString() : null;

                status = mediaObject.has("status")
                        && ! mediaObject.isNull("status")
                        ? formatStatus(mediaObject.getString("status")) : null;

                if (mediaObject.has("startDate")
                        && ! mediaObject.isNull("startDate")) {
                    JSONObject startObject = mediaObject.getJSONObject("startDate");
                    int day, month;
                    // A date is built only as far as its parts chain: the month is used only with
                    // a year, and the day only with a month. Year 2003, month 4, day 7 gives
                    // "2003-04-07". A year alone gives "2003". A missing year gives null even if
                    // month and day exist.
                    start_date = startObject.has("year")
                            && ! startObject.isNull("year")
                            ? startObject.getString("year") : null;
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

                // isFavourite defaults to false when missing or null, which leaves favoriteId null
                // below.
                if (mediaObject.has("isFavourite")
                        && ! mediaObject.isNull("isFavourite")) {
                    is_favorite = mediaObject.getBoolean("isFavourite");
                }

                mangaBean = new MangaDetailBean(
                        Constants.Source.ANILIST,
                        mangaId, title_preferred,
                        volumes, site_url, image_large,
                        score, format, false);
                mangaBean.titles = title;
                mangaBean.genres = genre_list;
                mangaBean.description = description;
                mangaBean.status = status;
                mangaBean.chapters = chapters;
                mangaBean.popularity = popularity;
                // Either end may be missing. For example, 2003-04 and 2010 give "2003-04 to 2010",
                // a start alone gives "2003-04 to ?", an end alone gives "? to 2010", and neither
                // gives null.
                mangaBean.dateRange = (start_date == null)
                        && (end_date == null)
                        ? null
                        : ((start_date != null) && (end_date != null)
                        ? (start_date + " to " + end_date)
                        : ((start_date != null) ? (start_date + " to ?")
                        : ("? to " + end_date)));
                // favoriteId carries the manga id only when the server marks it as a favourite.
                // Otherwise it is null.
                mangaBean.favoriteId = is_favorite ? mangaId : null;

                // The local library merge is optional. A null context returns only the remote
                // detail, and the my* fields and sync keep their defaults.
                if (context != null) {
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();
                        LibraryMangaDetailBean mangaDetailBean;
                        mangaDetailBean = dbManager.getLibraryMangaDetail(
                                Constants.Source.ANILIST, mangaId);
                        // Library fields are copied only when a local record exists, and inLibrary
                        // turns true only in that case.
                        if (mangaDetailBean != null) {
                            mangaBean.myStatus = mangaDetailBean.status;
                            mangaBean.myScore = mangaDetailBean.score;
                            mangaBean.myReadChapters = mangaDetailBean.readChapters;
                            mangaBean.myReadVolumes = mangaDetailBean.readVolumes;
                            mangaBean.inLibrary = true;
                            mangaBean.myStartDate = mangaDetailBean.startDate;
                            mangaBean.myFinishDate = mangaDetailBean.finishDate;
                            mangaBean.myNotes = mangaDetailBean.notes;
                            mangaBean.myRereading = mangaDetailBean.rereading;
                            mangaBean.myRereadCount = mangaDetailBean.rereadCount;
                            mangaBean.myTags = mangaDetailBean.tags;
                        }

                        mangaBean.sync = dbManager.findSync(Constants.Source.ANILIST,
                                Constants.Type.MANGA, mangaId);
                    }
                    catch (Exception e) {
                        e.getMessage();
                    }
                    finally {
                        // Close only what actually opened. A failure inside open() leaves nothing
                        // to close, and errors while closing are ignored so they cannot replace
                        // the result.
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
            throw new IOException(e);
        }

        return mangaBean;
    }

}
