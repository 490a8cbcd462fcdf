package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

/**
 * AniList provider implementation
 */
public class AniListProvider {

    public static final String ANILIST_GRAPQHL_URL = "https://graphql.anilist.co/";

    // Numbers
    private static final int SCORE_FACTOR = 10;

    public static AnimeDetailBean getAnimeDetail(Context context, String animeId, String authToken) throws IOException {
        try {
            // The query is a JSON body whose "query" value is a single GraphQL string, hence the
            // escaped quotes; animeId is inserted as-is as the id argument, so it has to be the
            // numeric id text.
            String query = String.format("{\"query\":\"query {  Media(id:%1$s, type:ANIME) {    title {romaji, english, native, userPreferred},    episodes, siteUrl,    coverImage{large},    averageScore,    format, genres, description, source, duration, status,    startDate{year,month,day}, endDate{year,month,day},    studios{nodes{name}},    popularity, isFavourite, trailer {site, id}   }}\", \"variables\":null}", animeId);
            HttpConnection conn = (HttpConnection) Jsoup.connect(ANILIST_GRAPQHL_URL);
            // Without this Jsoup rejects the application/json response because it is not an HTML
            // or XML content type.
            conn.ignoreContentType(true);
            // The request is a POST with a 20 second timeout, and the bearer token lets AniList
            // fill viewer-specific fields such as isFavourite.
            Connection.Response resp = conn
                    .method(Connection.Method.POST).timeout(20000)
                    .header("Authorization", "Bearer " + authToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(query)
                    .execute();
            // Jsoup's execute already throws for error statuses unless told to ignore them, so
            // this check mainly separates other successful statuses from the plain 200 this parser
            // expects.
            if (resp.statusCode() == 200) {
                // Parse JSON
                String jsonData = resp.body();

                JSONObject jsonObject = new JSONObject(jsonData);
                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("Media") && !data.isNull("Media")) {
                        JSONObject media = data.getJSONObject("Media");

                        // The display title is userPreferred, while romaji, english and native are
                        // trimmed, blanks are skipped, and the rest are joined with ", " in that
                        // order; if none has text the alternative names stay null.
                        String title = null;
                        String alternativeNames = null;
                        if (media.has("title") && !media.isNull("title")) {
                            JSONObject t = media.getJSONObject("title");
                            if (t.has("userPreferred") && !t.isNull("userPreferred")) {
                                title = t.getString("userPreferred");
                            }
                            if (t.has("romaji") && !t.isNull("romaji")) {
                                alternativeNames = t.getString("romaji").trim();
                                if (alternativeNames.length() <= 0) {
                                    alternativeNames = null;
                                }
                            }
                            if (t.has("english") && !t.isNull("english")) {
                                String altName = t.getString("english").trim();
                                if (altName.length() > 0) {
                                    if (alternativeNames != null && alternativeNames.length() > 0) {
                                        alternativeNames += ", " + altName;
                                    } else {
                                        alternativeNames = altName;
                                    }
                                }
                            }
                            if (t.has("native") && !t.isNull("native")) {
                                String altName = t.getString("native").trim();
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
                        if (media.has("episodes") && !media.isNull("episodes")) {
                            episodes = media.getInt("episodes");
                        }

                        String uri = null;
                        if (media.has("siteUrl") && !media.isNull("siteUrl")) {
                            uri = media.getString("siteUrl");
                        }

                        String thumbnail = null;
                        if (media.has("coverImage") && !media.isNull("coverImage")) {
                            JSONObject t = media.getJSONObject("coverImage");
                            if (t.has("large") && !t.isNull("large")) {
                                thumbnail = t.getString("large");
                            }
                        }

                        Float rating = null;
                        if (media.has("averageScore") && !media.isNull("averageScore")) {
                            double d = media.getInt("averageScore");
                            // AniList's averageScore is on a 0 to 100 scale and is scaled down by
                            // ten to fit the rating field, so 85 becomes 8.5.
                            d = (d / (double) SCORE_FACTOR);
                            rating = (float) d;
                        }

                        String animeType = null;
                        if (media.has("format") && !media.isNull("format")) {
                            animeType = formatMediaFormat(media.getString("format"));
                        }

                        ArrayList<String> genreList = null;
                        // The instanceof test avoids a JSONException when genres is present but
                        // not an array; empty genre names are dropped, so the list can exist yet
                        // be empty.
                        if (media.has("genres") && !media.isNull("genres") && media.get("genres") instanceof JSONArray) {
                            JSONArray t = media.getJSONArray("genres");
                            genreList = new ArrayList<>(t.length());
                            String genre;
                            for (int i = 0, len = t.length(); i < len; i++) {
                                genre = t.getString(i);
                                if (genre != null && genre.length() > 0) {
                                    genreList.add(genre);
                                }
                            }
                        }

                        String synopsis = null;
                        if (media.has("description") && !media.isNull("description")) {
                            // The description arrives as HTML, so it is converted to plain text
                            // before being stored as the synopsis.
                            synopsis = HtmlCompat.fromHtml(media.getString("description")).toString();
                        }

                        String sourceMaterial = null;
                        if (media.has("source") && !media.isNull("source")) {
                            sourceMaterial = formatSourceMaterial(media.getString("source"));
                        }

                        String duration = null;
                        if (media.has("duration") && !media.isNull("duration")) {
                            // AniList gives the episode length in minutes, so 24 becomes "24 min".
                            duration = media.getInt("duration") + " min";
                        }

                        String animeStatus = null;
                        if (media.has("status") && !media.isNull("status")) {
                            animeStatus = formatStatus(media.getString("status"));
                        }

                        // Dates degrade to the precision given: year only, year-month, or
                        // year-month-day, and the day is used only when a month is present; year
                        // 2019, month 4, day 7 gives "2019-04-07", while month 12 is written
                        // without padding.
                        String aired = null;
                        if (media.has("startDate") && !media.isNull("startDate")) {
                            JSONObject t = media.getJSONObject("startDate");
                            if (t.has("year") && !t.isNull("year")) {
                                aired = t.getString("year");
                                if (t.has("month") && !t.isNull("month")) {
                                    int month = t.getInt("month");
                                    aired += "-";
                                    if (month < 10) {
                                        aired += "0";
                                    }
                                    aired += month;
                                    if (t.has("day") && !t.isNull("day")) {
                                        int day = t.getInt("day");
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
                        if (media.has("endDate") && !media.isNull("endDate")) {
                            JSONObject t = media.getJSONObject("endDate");
                            if (t.has("year") && !t.isNull("year")) {
                                endDate = t.getString("year");
                                if (t.has("month") && !t.isNull("month")) {
                                    int month = t.getInt("month");
                                    endDate += "-";
                                    if (month < 10) {
                                        endDate += "0";
                                    }
                                    endDate += month;
                                    if (t.has("day") && !t.isNull("day")) {
                                        int day = t.getInt("day");
                                        endDate += "-";
                                        if (day < 10) {
                                            endDate += "0";
                                        }
                                        endDate += day;
                                    }
                                }
                            }
                        }
                        // The aired variable first holds only the start date and is then rebuilt
                        // as a range: "2019-04-07 to 2019-06-30", "start to ?" when the end is
                        // unknown, "? to end" when the start is unknown, or null when both are
                        // missing.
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
                        if (media.has("studios") && !media.isNull("studios")) {
                            JSONObject t = media.getJSONObject("studios");
                            // Studio names are joined with ", " in response order, skipping nodes
                            // with no name or an empty one; studios stays null if nothing remains.
                            if (t.has("nodes") && !t.isNull("nodes") && t.get("nodes") instanceof JSONArray) {
                                JSONArray nodes = t.getJSONArray("nodes");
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
                            // getString turns the numeric popularity into its decimal text.
                            popularity = media.getString("popularity");
                        }

                        // The favourite flag is stored as an id, namely animeId when the viewer
                        // has favourited it and null otherwise.
                        String favoriteId = null;
                        if (media.has("isFavourite") && !media.isNull("isFavourite")) {
                            if (media.getBoolean("isFavourite")) {
                                favoriteId = animeId;
                            }
                        }

                        String promoVideo = null;
                        if (media.has("trailer") && !media.isNull("trailer")) {
                            JSONObject t = media.getJSONObject("trailer");
                            if (t.has("site") && !t.isNull("site")) {
                                String site = t.getString("site");
                                // Only YouTube trailers become a promo URL, an embed link built
                                // from the trailer id; any other site leaves promoVideo null.
                                if ("youtube".equals(site)) {
                                    if (t.has("id") && !t.isNull("id")) {
                                        promoVideo = "https://www.youtube.com/embed/" + t.getString("id");
                                    }
                                }
                            }
                        }

                        AnimeDetailBean anime = new AnimeDetailBean(Constants.Source.ANILIST, animeId, title, episodes, uri, thumbnail, rating, animeType, false);
                        anime.setAlternativeNames(alternativeNames);
                        anime.setGenreList(genreList);
                        anime.setDuration(duration);
                        anime.setSynopsis(synopsis);
                        anime.setAnimeStatus(animeStatus);
                        anime.setSourceMaterial(sourceMaterial);
                        anime.setAired(aired);
                        anime.setStudios(studios);
                        // The query does not ask for producers, so the field is explicitly left
                        // empty.
                        anime.setProducers(null);
                        anime.setPopularity(popularity);
                        anime.setFavoriteId(favoriteId);
                        anime.setPromoVideo(promoVideo);

                        // Merge with library data
                        if (context != null) {
                            DbManager manager = new DbManager(context);
                            try {
                                manager.open();
                                LibraryAnimeDetailBean libraryAnime = manager.getLibraryAnimeDetail(
                                        Constants.Source.ANILIST, animeId
                                );
                                // A library row marks the anime as linked and copies the user's
                                // own progress, rating, dates and notes over the remote defaults.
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
                                    anime.setSourceLibraryId(libraryAnime.getSourceLibraryId());
                                }
                                // Merge with sync data
                                anime.setSyncBean(
                                        manager.findSync(Constants.Source.ANILIST, Constants.Type.ANIME, animeId)
                                );
                            } catch (Exception e) {
                                // Library and sync data are optional; the remote detail is still returned
                            } finally {
                                // The manager is closed only if open() succeeded, and a failing
                                // close is ignored so it cannot replace the anime being returned.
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
                throw new IOException("" + resp.statusMessage());
            }
        } catch (Exception e) {
            // Every failure leaves this method as an IOException wrapping the original, including
            // the status error thrown above, JSON parse errors and type mismatches from getInt or
            // getJSONObject.
            throw new IOException(e);
        }
        // Reached only on a 200 response whose "data" or "Media" is missing or null, so callers
        // must handle a null result as well as an IOException.
        return null;
    }

}
