package net.melvono.kamuy.provider;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AniListProfileBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.FavouredGenreBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Static helpers that query the AniList GraphQL endpoint with a bearer token. Each call blocks on
 * the network, so it must run off the main thread. Parse and transport failures reach callers as
 * IOException.
 */
public class AniListProvider {

    /**
     * Builds a profile from the Viewer query and caches the avatar image on disk. Missing fields
     * do not fail the call: counts fall back to 0, while text and mean scores stay null. Any
     * exception, including a non-200 status, is rethrown wrapped in a new IOException.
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
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                // This is thrown inside the try, so callers receive it as the cause of the outer
                // IOException, not directly.
                throw new IOException(response.statusCode() + " " + response.statusMessage());
            }

            String name = null, about = null, avatarUrl = null, cover = null;
            // Boxed on purpose, so a user with no scores gives null rather than a mean of 0.
            Integer animeMeanScore = null, mangaMeanScore = null;
            int timeWatched = 0, chaptersRead = 0;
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

                        // If the value is not an array it is skipped instead of throwing, so
                        // malformed stats leave all five counts at 0.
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

                                // Entries missing a status or an amount are dropped. Statuses
                                // other than the five below are ignored. If a status appears
                                // twice, the later amount overwrites the earlier one.
                                if (mediaListStatus != null && amount != null) {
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

                        // There is no array type check here, so a non-array value throws
                        // JSONException and fails the whole profile as an IOException.
                        if (stats.has("favouredGenres") && !stats.isNull("favouredGenres")) {
                            JSONArray genres = stats.getJSONArray("favouredGenres");
                            for (int i = 0; i < genres.length(); i++) {
                                JSONObject genre = genres.getJSONObject(i);
                                FavouredGenreBean bean = new FavouredGenreBean();
                                // Each field is null when absent, so a bean can carry a genre with
                                // no count or score.
                                bean.genre = genre.has("genre")
                                        && !genre.isNull("genre") ? genre.getString("genre") : null;
                                bean.count = genre.has("amount")
                                        && !genre.isNull("amount") ? genre.getInt("amount") : null;
                                bean.meanScore = genre.has("meanScore")
                                        && !genre.isNull("meanScore")
                                        ? genre.getInt("meanScore") : null;
                                bean.timeWatched = genre.has("timeWatched")
                                        && !genre.isNull("timeWatched")
                                        ? genre.getInt("timeWatched") : null;
                                favouredGenres.add(bean);
                            }
                        }
                    }
                }
            }

            // The avatar URL keys the on-disk cache. An existing file is reused without checking
            // for a newer image. A failed download leaves cover null but still returns the
            // profile.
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
            bean.cover = cover;
            bean.timeWatched = timeWatched;
            bean.chaptersRead = chaptersRead;
            bean.animeCurrent = animeCurrent;
            bean.animePlanning = animePlanning;
            bean.animeCompleted = animeCompleted;
            bean.animeDropped = animeDropped;
            bean.animePaused = animePaused;
            bean.mangaCurrent = mangaCurrent;
            bean.mangaPlanning = mangaPlanning;
            bean.mangaCompleted = mangaCompleted;
            bean.mangaDropped = mangaDropped;
            bean.mangaPaused = mangaPaused;
            bean.animeMeanScore = animeMeanScore;
            bean.mangaMeanScore = mangaMeanScore;
            bean.favouredGenres = favouredGenres;
            return bean;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns at most 50 anime from the first result page. Returns null, not an exception, when
     * the status is not 200 or when data, Page or media is missing. An empty media array gives an
     * empty list.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(String accessToken, String query)
            throws IOException {
        try {
            if (query != null) {
                // strip backslashes and double quotes so the term can't break out of the query string
                query = query.replace("\\", "").replace("\"", "");
            }
            // The term is placed inside a GraphQL string that sits inside a JSON string, so it is
            // written between escaped quotes. A null query becomes an empty search term. For
            // example, the input a"b\c is sent as abc.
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
                                // getString also accepts a numeric id and returns its text form,
                                // so the id is kept as a String.
                                String id = anime.has("id") && !anime.isNull("id")
                                        ? anime.getString("id") : null;
                                // A missing episode count becomes 0 rather than null, so 0 can
                                // mean either unknown or none.
                                Integer episodes = anime.has("episodes")
                                        && !anime.isNull("episodes") ? anime.getInt("episodes") : 0;

                                String format = null;
                                if (anime.has("format") && !anime.isNull("format")) {
                                    // The raw enum value is converted to display text before it is
                                    // stored.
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
                                    // romaji is used only when userPreferred is absent. If neither
                                    // is present, the title stays null.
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
                                AnimeDetailBean bean = new AnimeDetailBean(source, id, title,
                                        episodes, siteUrl, coverImage, null,
                                        format, false);
                                beans.add(bean);
                            }
                            return beans;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Reached only through the non-200 or missing-structure paths above.
        return null;
    }


}
