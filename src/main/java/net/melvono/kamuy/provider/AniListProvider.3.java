package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Reads media data from the AniList GraphQL endpoint and turns it into AnimeBean lists or
 * list-entry ids. Every failure, including JSON parsing errors, reaches the caller as an
 * IOException.
 */
public class AniListProvider {

    /**
     * Returns the relations of one media item, sorted by title. Only related entries whose own
     * type is ANIME are kept, whatever the type argument. A non-200 response gives an empty list
     * rather than an error.
     */
    public static ArrayList<AnimeBean> getAnimeRelated(Context context, String animeId, Constants.Type type, String token) throws IOException {
        try {
            DbManager dbm = new DbManager(context);
            // If the local database cannot be opened, the lookup still runs. dbm becomes null and
            // every result is marked as not in the library, with no status.
            try {
                dbm.open();
            } catch (Exception e) {
                String mess = e.getMessage();
                dbm = null;
            }
            ArrayList<AnimeBean> animeList = new ArrayList<>(50);
            String types = type == Constants.Type.ANIME ? "ANIME" : "MANGA";
            // The arguments are inserted unquoted into the GraphQL text, so animeId must be a bare
            // numeric id. The type is a bare enum literal.
            String query = "{\"query\":\"query {  Media(id: %1$s, type: %2$s) {    relations {      edges {        node {          id, title {userPreferred, romaji}, episodes, siteUrl, coverImage {large}, averageScore, format, type, genres        }      }    }  }}\", \"variables\":null}";
            String content = String.format(query, animeId, types);
            Connection c = Jsoup.connect("https://graphql.anilist.co/");
            c.ignoreContentType(true);
            Connection.Response r = c.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            if (r.statusCode() == HttpURLConnection.HTTP_OK) {
                String s = r.body();
                JSONObject jsono1 = new JSONObject(s);
                if (jsono1.has("data") && !jsono1.isNull("data")) {
                    JSONObject jsono2 = jsono1.getJSONObject("data");
                    if (jsono2.has("Media") && !jsono2.isNull("Media")) {
                        JSONObject jsono3 = jsono2.getJSONObject("Media");
                        if (jsono3.has("relations") && !jsono3.isNull("relations")) {
                            JSONObject jsono4 = jsono3.getJSONObject("relations");
                            if (jsono4.has("edges") && !jsono4.isNull("edges") && jsono4.get("edges") instanceof JSONArray) {
                                JSONArray arr = jsono4.getJSONArray("edges");
                                int c3 = arr.length();
                                for (int i = 0; i < c3; i++) {
                                    JSONObject o5 = arr.getJSONObject(i);
                                    if (o5.has("node") && !o5.isNull("node")) {
                                        JSONObject o6 = o5.getJSONObject("node");
                                        String id = o6.has("id") && !o6.isNull("id") ? o6.getString("id") : null;
                                        Integer sear = o6.has("episodes") && !o6.isNull("episodes") ? o6.getInt("episodes") : null;
                                        String url = o6.has("siteUrl") && !o6.isNull("siteUrl") ? o6.getString("siteUrl") : null;

                                        Float s10 = null;
                                        // The score arrives as an integer and is scaled by a
                                        // tenth, e.g. 78 becomes 7.8f. A missing score stays null
                                        // instead of 0.
                                        if (o6.has("averageScore") && !o6.isNull("averageScore")) {
                                            double s9 = o6.getInt("averageScore");
                                            s9 /= 10;
                                            s10 = (float) s9;
                                        }
                                        String ng = null;
                                        ng = o6.has("format") && !o6.isNull("format") ? AniListProvider.formatMediaFormat(o6.getString("format")) : ng;
                                        String mType = o6.has("type") && !o6.isNull("type") ? o6.getString("type") : null;
                                        String title = null;
                                        if (o6.has("title") && !o6.isNull("title")) {
                                            JSONObject jsono = o6.getJSONObject("title");
                                            // userPreferred wins. romaji is used only when
                                            // userPreferred is absent or null, and the title can
                                            // still end up null.
                                            if (jsono.has("userPreferred") && !jsono.isNull("userPreferred")) {
                                                title = jsono.getString("userPreferred");
                                            }
                                            if (title == null && jsono.has("romaji") && !jsono.isNull("romaji")) {
                                                title = jsono.getString("romaji");
                                            }
                                        }
                                        String cover = null;
                                        if (o6.has("coverImage") && !o6.isNull("coverImage")) {
                                            JSONObject jsono = o6.getJSONObject("coverImage");
                                            if (jsono.has("large") && !jsono.isNull("large")) {
                                                cover = jsono.getString("large");
                                            }
                                        }
                                        // genres
                                        ArrayList<String> genres = null;
                                        // Here genres stay null when the field is absent, and
                                        // empty strings are dropped. This differs from
                                        // getAnimeUpcoming.
                                        if (o6.has("genres") && !o6.isNull("genres") && o6.get("genres") instanceof JSONArray) {
                                            JSONArray jsonArray = o6.getJSONArray("genres");
                                            genres = new ArrayList<>(jsonArray.length());
                                            int tc3 = jsonArray.length();
                                            String str;
                                            for (int j = 0; j < tc3; j++) {
                                                str = jsonArray.getString(j);
                                                if (str != null && str.length() > 0) {
                                                    genres.add(str);
                                                }
                                            }
                                        }
                                        // Entries without an id, or whose type is not ANIME, are
                                        // skipped.
                                        if (id != null && "ANIME".equals(mType)) {
                                            boolean animeInLibrary = false;
                                            Constants.AnimeStatus status = null;
                                            if (dbm == null) {
                                                animeInLibrary = false;
                                            } else {
                                                // Library membership and status are looked up by the
                                                // AniList id within the ANILIST source only.
                                                LibraryAnimeDetailBean bn = dbm.getLibraryAnimeDetail(Constants.Source.ANILIST, id);
                                                animeInLibrary = bn != null;
                                                status = animeInLibrary ? bn.status : null;
                                            }
                                            AnimeBean aberel = new AnimeBean(Constants.Source.ANILIST, id, title, sear, url, cover, s10, ng, animeInLibrary);
                                            aberel.status = status;
                                            aberel.genres = genres;
                                            animeList.add(aberel);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (dbm != null && dbm.isOpen()) dbm.close();
            // Case-insensitive title order. Null titles compare as "" and so sort first.
            Collections.sort(animeList, (anime1, anime2) -> {
                String title1 = anime1.title == null ? "" : anime1.title;
                String title2 = anime2.title == null ? "" : anime2.title;
                return title1.compareToIgnoreCase(title2);
            });
            return animeList;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Collects every page of anime for one season and year, 50 per page, then sorts them by title.
     */
    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String season, String year, String token) throws IOException {
        try {
            int pg = 1;
            DbManager dbm = new DbManager(context);
            try {
                // If the database cannot be opened, dbm becomes null and no result is marked as in
                // the library.
                dbm.open();
            } catch (Exception e) {
                String mess = e.getMessage();
                dbm = null;
            }
            ArrayList<AnimeBean> animeList = new ArrayList<>(50);
            // page, seasonYear and season are inserted unquoted. season must therefore be a bare
            // GraphQL enum literal and year a number, or the query will not parse.
            String query = "{\"query\":\"query {  Page(page:%1$s,perPage:50) {    media(type:ANIME, seasonYear:%2$s, season:%3$s) {      id, title{userPreferred, romaji}, episodes, coverImage{large}, averageScore, format, siteUrl, genres     }    pageInfo {      currentPage      hasNextPage    }  }}\", \"variables\":null}";
            String content;
            boolean hg;
            // keep requesting pages while the response reports a next page
            do {
                content = String.format(query, String.valueOf(pg), year, season);
                Connection c = Jsoup.connect("https://graphql.anilist.co/");
                c.ignoreContentType(true);

                // This request does not call ignoreHttpErrors(true). A Jsoup error status throws
                // here and ends the whole call with an IOException, and pages already read are
                // discarded.
                Connection.Response r = c.method(Connection.Method.POST)
                        .timeout(20000)
                        .header("Authorization", "Bearer " + token)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .requestBody(content)
                        .execute();
                // Reset before parsing, so a non-200 response, or a response without pageInfo,
                // ends the loop rather than repeating the same page.
                hg = false;
                if (r.statusCode() == HttpURLConnection.HTTP_OK) {
                    String s = r.body();
                    JSONObject jsono1 = new JSONObject(s);
                    if (jsono1.has("data") && !jsono1.isNull("data")) {
                        JSONObject jsono2 = jsono1.getJSONObject("data");
                        if (jsono2.has("Page") && !jsono2.isNull("Page")) {
                            JSONObject jsono3 = jsono2.getJSONObject("Page");
                            if (jsono3.has("pageInfo") && !jsono3.isNull("pageInfo")) {
                                JSONObject jsono6 = jsono3.getJSONObject("pageInfo");
                                // The page number only advances when the server reports another
                                // page. The loop's exit depends entirely on this flag.
                                hg = jsono6.has("hasNextPage") && !jsono6.isNull("hasNextPage") ? jsono6.getBoolean("hasNextPage") : false;
                                if (hg) {
                                    pg++;
                                }
                            }
                            // Media on the current page are still read even when it is the last
                            // one, since hg only controls the next request.
                            if (jsono3.has("media") && !jsono3.isNull("media") && jsono3.get("media") instanceof JSONArray) {
                                JSONArray arr = jsono3.getJSONArray("media");
                                int c3 = arr.length();
                                for (int i = 0; i < c3; i++) {
                                    JSONObject o5 = arr.getJSONObject(i);
                                    String id = o5.has("id") && !o5.isNull("id") ? o5.getString("id") : null;
                                    Integer sear = o5.has("episodes") && !o5.isNull("episodes") ? o5.getInt("episodes") : null;

                                    Float s10 = null;
                                    if (o5.has("averageScore") && !o5.isNull("averageScore")) {
                                        double s9 = o5.getInt("averageScore");
                                        s9 /= 10;
                                        s10 = (float) s9;
                                    }
                                    String ng = null;
                                    ng = o5.has("format") && !o5.isNull("format") ? AniListProvider.formatMediaFormat(o5.getString("format")) : ng;
                                    String url = o5.has("siteUrl") && !o5.isNull("siteUrl") ? o5.getString("siteUrl") : null;

                                    String title = null;
                                    if (o5.has("title") && !o5.isNull("title")) {
                                        JSONObject jsono = o5.getJSONObject("title");
                                        if (jsono.has("userPreferred") && !jsono.isNull("userPreferred")) {
                                            title = jsono.getString("userPreferred");
                                        }
                                        if (title == null && jsono.has("romaji") && !jsono.isNull("romaji")) {
                                            title = jsono.getString("romaji");
                                        }
                                    }
                                    String cover = null;
                                    if (o5.has("coverImage") && !o5.isNull("coverImage")) {
                                        JSONObject jsono = o5.getJSONObject("coverImage");
                                        if (jsono.has("large") && !jsono.isNull("large")) {
                                            cover = jsono.getString("large");
                                        }
                                    }
                                    // Unlike getAnimeRelated, genres is never null here, so an
                                    // absent field gives an empty list. Empty strings are kept as
                                    // they are.
                                    ArrayList<String> genres = new ArrayList<>(5);
                                    if (o5.has("genres") && !o5.isNull("genres")) {
                                        JSONArray arr1 = o5.getJSONArray("genres");
                                        for (int j = 0; j < arr1.length(); j++) {
                                            genres.add(arr1.getString(j));
                                        }
                                    }
                                    // Entries without an id are skipped. All other entries are
                                    // kept, because the query already restricts results to ANIME.
                                    if (id != null) {
                                        LibraryAnimeDetailBean bn = null;
                                        boolean animeInLibrary = false;
                                        Constants.AnimeStatus status = null;
                                        if (dbm == null) {
                                            animeInLibrary = false;
                                        } else {
                                            bn = dbm.getLibraryAnimeDetail(Constants.Source.ANILIST, id);
                                            animeInLibrary = bn != null;
                                            status = animeInLibrary ? bn.status : null;
                                        }
                                        AnimeBean aberel = new AnimeBean(Constants.Source.ANILIST, id, title, sear, url, cover, s10, ng, animeInLibrary);
                                        aberel.status = status;
                                        aberel.genres = genres;
                                        animeList.add(aberel);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (hg);
            if (dbm != null && dbm.isOpen()) dbm.close();
            Collections.sort(animeList, (anime1, anime2) -> {
                String title1 = anime1.title == null ? "" : anime1.title;
                String title2 = anime2.title == null ? "" : anime2.title;
                return title1.compareToIgnoreCase(title2);
            });
            return animeList;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the id of the user's MediaList entry for an anime, or null. It gives null when the
     * status is not 200 or when data or MediaList is absent.
     */
    public static String getEntryAnime(String token, String userId, String mediaId) throws IOException {
        try {
            // userId and mediaId go into the query unquoted and must be numeric ids.
            String query = "{\"query\":\"query {  MediaList(userId: %1$s,mediaId:%2$s,type:ANIME) {      id  }}\", \"variables\":null}";
            String content = String.format(query, userId, mediaId);

            Connection c = Jsoup.connect("https://graphql.anilist.co/");
            c.ignoreContentType(true);
            Connection.Response r = c.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            if (r.statusCode() == HttpURLConnection.HTTP_OK) {
                String s = r.body();
                JSONObject jsono = new JSONObject(s);
                // This only checks whether the key exists. A present but null data or MediaList
                // makes getJSONObject throw, and that surfaces as an IOException, not as null.
                if (jsono.has("data")) {
                    JSONObject jsono2 = jsono.getJSONObject("data");
                    if (jsono2.has("MediaList")) {
                        JSONObject jsono3 = jsono2.getJSONObject("MediaList");
                        // optString gives null when id is absent. A numeric id is returned in its
                        // string form.
                        return jsono3.optString("id", null);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The same as getEntryAnime but with type MANGA, returning the MediaList id for a manga, or
     * null.
     */
    public static String getEntryManga(String token, String userId, String mediaId) throws IOException {
        try {
            String query = "{\"query\":\"query {  MediaList(userId: %1$s,mediaId:%2$s,type:MANGA) {      id  }}\", \"variables\":null}";
            String content = String.format(query, userId, mediaId);
            Connection c = Jsoup.connect("https://graphql.anilist.co/");
            c.ignoreContentType(true);
            Connection.Response r = c.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .ignoreHttpErrors(true)
                    .requestBody(content)
                    .execute();
            if (r.statusCode() == HttpURLConnection.HTTP_OK) {
                String s = r.body();
                JSONObject jsono = new JSONObject(s);
                // As in getEntryAnime, only key presence is checked. A null value throws, and that
                // becomes an IOException.
                if (jsono.has("data")) {
                    JSONObject jsono2 = jsono.getJSONObject("data");
                    if (jsono2.has("MediaList")) {
                        JSONObject jsono3 = jsono2.getJSONObject("MediaList");
                        return jsono3.optString("id", null);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
