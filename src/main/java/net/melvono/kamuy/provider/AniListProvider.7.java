package net.melvono.kamuy.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.NotificationBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

/**
 * Static calls to the AniList GraphQL endpoint. Each call authenticates with a bearer token and
 * times out after twenty seconds.
 */
public class AniListProvider
{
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
        DbManager dbm;
        try
        {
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
            // sentId is placed unquoted into the GraphQL text through %1$s, so it must be a bare
            // numeric id. The %2$s placeholder only sets the type of the source media.
            String request = "{\"query\":\"query {  Media(id: %1$s, type: %2$s) {    relations {      edges {        node {          id, title {userPreferred, romaji}, chapters, volumes, siteUrl, coverImage {large}, averageScore, format, type, genres         }      }    }  }}\", \"variables\":null}";
            request = String.format(request, sentId, type == Constants.Type.ANIME ? "ANIME" : "MANGA");
            HttpConnection conn = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            conn.ignoreContentType(true);
            final Connection.Response response = conn.method(Connection.Method.POST).timeout(20_000).header("Authorization", "Bearer " + token).header("Accept", "application/json").header("Content-Type", "application/json").ignoreHttpErrors(true).requestBody(request).execute();
            // Because HTTP errors are ignored on this connection, any status other than 200 yields
            // an empty list rather than an exception.
            if (response.statusCode() == 200)
            {
                final String json = response.body();
                final JSONObject jo = new JSONObject(json);
                if (jo.has("data") && !jo.isNull("data"))
                {
                    final JSONObject jData = jo.getJSONObject("data");
                    if (jData.has("Media") && !jData.isNull("Media"))
                    {
                        final JSONObject jMedia = jData.getJSONObject("Media");
                        if (jMedia.has("relations") && !jMedia.isNull("relations"))
                        {
                            final JSONObject jRelations = jMedia.getJSONObject("relations");
                            // If edges is not an array, the result is an empty list.
                            if (jRelations.has("edges") && !jRelations.isNull("edges") && jRelations.get("edges") instanceof JSONArray)
                            {
                                final JSONArray jArray = jRelations.getJSONArray("edges");
                                for (int i = 0, len = jArray.length(); i < len; i++)
                                {
                                    final JSONObject obj = jArray.getJSONObject(i);
                                    if (obj.has("node") && !obj.isNull("node"))
                                    {
                                        final JSONObject jNode = obj.getJSONObject("node");
                                        final String id = jNode.has("id") && !jNode.isNull("id") ? jNode.getString("id") : null;
                                        final int chapters = jNode.has("chapters") && !jNode.isNull("chapters") ? jNode.getInt("chapters") : 0;
                                        // A missing volume count stays null, so unknown is kept
                                        // apart from zero.
                                        final Integer volumes = jNode.has("volumes") && !jNode.isNull("volumes") ? jNode.getInt("volumes") : null;
                                        final String siteUrl = jNode.has("siteUrl") && !jNode.isNull("siteUrl") ? jNode.getString("siteUrl") : null;
                                        Float score = null;
                                        if (jNode.has("averageScore") && !jNode.isNull("averageScore"))
                                        {
                                            double dScore = jNode.getInt("averageScore");
                                            // averageScore is an integer percentage, and dividing
                                            // by ten turns it into a ten-point score, e.g. 78
                                            // becomes 7.8f. A missing score stays null, not zero.
                                            dScore = (dScore / 10);
                                            score = (float) dScore;
                                        }
                                        final String format = jNode.has("format") && !jNode.isNull("format") ? AniListProvider.formatMediaFormat(jNode.getString("format")) : null;
                                        final String strType = jNode.has("type") && !jNode.isNull("type") ? jNode.getString("type") : null;
                                        String title = null;
                                        if (jNode.has("title") && !jNode.isNull("title"))
                                        {
                                            JSONObject jTitle = jNode.getJSONObject("title");
                                            // The user's preferred title wins, and romaji is the
                                            // fallback. The title stays null if both are absent.
                                            title = jTitle.has("userPreferred") && !jTitle.isNull("userPreferred") ? jTitle.getString("userPreferred") : null;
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
                                        if (jNode.has("genres") && !jNode.isNull("genres") && jNode.get("genres") instanceof JSONArray)
                                        {
                                            JSONArray jGenres = jNode.getJSONArray("genres");
                                            genres = new ArrayList<>(jGenres.length());
                                            for (int j = 0, lenj = jGenres.length(); j < lenj; j++)
                                            {
                                                String genre = jGenres.getString(j);
                                                // Empty genre names are dropped. genres stays null,
                                                // not empty, when the field is absent or not an
                                                // array.
                                                if (genre != null && genre.length() > 0)
                                                    genres.add(genre);
                                            }
                                        }
                                        // Nodes without an id are skipped entirely, whatever else
                                        // they carry.
                                        if (id != null)
                                        {
                                            boolean isFavourite = false;
                                            Constants.MangaStatus status = null;
                                            // Only relations whose own type is MANGA are returned,
                                            // even when the source is an anime. Anime relations
                                            // are parsed and then dropped.
                                            if ("MANGA".equals(strType))
                                            {
                                                // If the database could not be opened, every related
                                                // manga is reported as not in the library and has no
                                                // status.
                                                if (dbm == null)
                                                {
                                                    isFavourite = false;
                                                    status = null;
                                                }
                                                else
                                                {
                                                    LibraryMangaDetailBean bean = dbm.getLibraryMangaDetail(Constants.Source.ANILIST, id);
                                                    isFavourite = bean != null;
                                                    status = isFavourite ? bean.status : null;
                                                }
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
            // The database is closed before sorting, once no more library lookups are needed.
            if (dbm != null && dbm.isOpen())
                dbm.close();
            // Titles are sorted case-insensitively, and null titles are treated as empty, so they
            // sort first.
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
            // Every failure, including malformed JSON, is rethrown as an IOException wrapping the
            // cause.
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
        ArrayList<NotificationBean> out = new ArrayList<>(10);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The set from getStringSet is copied before new ids are added to it. Writing into the
        // returned instance, or saving that same instance back, may not be persisted.
        Set<String> stored = sp.getStringSet("ANILIST_notification_ids", new HashSet<>(0));
        Set<String> toSave = new HashSet<>(stored);
        Connection.Response response;
        try
        {
            HttpConnection connection = (HttpConnection) Jsoup.connect("https://graphql.anilist.co/");
            connection.ignoreContentType(true);
            // Without ignoreHttpErrors, a non-2xx status makes execute throw, and the caller then
            // receives it as an IOException. Only the first page of up to ten airing notifications
            // is read, and the query asks that the server's unread count not be reset.
            response = connection.method(Connection.Method.POST).timeout(20_000).header("Authorization", "Bearer " + token).header("Accept", "application/json").header("Content-Type", "application/json").requestBody("{\"query\":\"query {  Page(perPage: 10) {     notifications(type_in: AIRING, resetNotificationCount: false) {       ... on AiringNotification {         id, episode, contexts, media {           title {romaji, userPreferred}         }       }     }   }}\", \"variables\":null}").execute();
            if (response.statusCode() == 200)
            {
                final String json = response.body();
                final JSONObject jo = new JSONObject(json);
                if (jo.has("data") && !jo.isNull("data"))
                {
                    final JSONObject jData = jo.getJSONObject("data");
                    if (jData.has("Page") && !jData.isNull("Page"))
                    {
                        final JSONObject jPage = jData.getJSONObject("Page");
                        if (jPage.has("notifications") && !jPage.isNull("notifications"))
                        {
                            final JSONArray jNotifications = jPage.getJSONArray("notifications");
                            for (int i = 0, len = jNotifications.length(); i < len; i++)
                            {
                                final JSONObject obj = jNotifications.getJSONObject(i);
                                final String id = obj.has("id") && !obj.isNull("id") ? obj.getString("id") : null;
                                final Integer episode = obj.has("episode") && !obj.isNull("episode") ? obj.getInt("episode") : null;
                                String title = null;
                                if (obj.has("media") && !obj.isNull("media"))
                                {
                                    final JSONObject jMedia = obj.getJSONObject("media");
                                    if (jMedia.has("title") && !jMedia.isNull("title"))
                                    {
                                        final JSONObject jTitle = jMedia.getJSONObject("title");
                                        title = jTitle.has("userPreferred") && !jTitle.isNull("userPreferred") ? jTitle.getString("userPreferred") : null;
                                        if (title == null)
                                            title = jTitle.has("romaji") && !jTitle.isNull("romaji") ? jTitle.getString("romaji") : null;
                                        if (id != null)
                                        {
                                            // Notifications without a title or episode are neither
                                            // reported nor recorded, so they are looked at again
                                            // on the next call.
                                            if (title != null && episode != null)
                                            {
                                                // Ids already stored are skipped, so each
                                                // notification is reported only once across calls.
                                                // This method only adds ids to the stored set and
                                                // never removes any.
                                                if (!stored.contains(id))
                                                {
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
            throw new IOException(exception);
        }
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The ids are saved synchronously even when nothing new was found. If the request or
        // parsing throws, this line is never reached and no ids are recorded.
        sp.edit().putStringSet("ANILIST_notification_ids", toSave).commit();
        return out;
    }
}
