package net.melvono.kamuy.provider;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.MangaDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;

public class AniListProvider {
    private static final String GRAPHQL_URL = "https://graphql.anilist.co/";

    /**
     * Holds the access and refresh token pair with its scope; fields are public and mutable.
     */
    public static final class Tokens {
        public Tokens(String access, String refresh, String scope) {
            accessToken = access;
            refreshToken = refresh;
            this.scope = scope;
        }

        public String accessToken;
        public String refreshToken;
        public String scope;
    }

    /**
     * The no-argument constructor leaves both fields null.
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
     * Returns up to 50 matches from the first page only. The result is never null when the reply
     * has a media array, but may be empty.
     */
    public static ArrayList<MangaDetailBean> searchManga(final String accessToken, final String search) throws IOException {
        try {
            // The search text sits inside a GraphQL string that is itself inside a JSON string, so
            // backslashes and double quotes are stripped rather than escaped; a null search
            // becomes an empty string.
            final String jsonBody = String.format("{\"query\":\"query {  Page(page:1,perPage:50) {    media(type:MANGA, search:\\\"%1$s\\\") {      id, title{userPreferred, romaji}, chapters, volumes, coverImage{large}, format, siteUrl    }  }}\", \"variables\":null}", search != null ? search.replace("\\", "").replace("\"", "") : "");

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            // Jsoup rejects non-HTML content types by default, and the reply here is JSON, so this
            // check is turned off.
            connection.request().ignoreContentType(true);

            final Connection.Response response = connection.method(Connection.Method.POST)
                    .timeout(20000)
                    .header("Authorization", "Bearer "+accessToken)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .requestBody(jsonBody)
                    .execute();

            // Without ignoreHttpErrors, Jsoup throws on non-2xx replies, so this branch mostly
            // guards other 2xx codes; the exception ends up as the IOException below.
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

                            // The counter is advanced at the end of the body, after the entry is
                            // added.
                            for (int i = 0, cnt = mediaList.length(); i < cnt;) {
                                final JSONObject media = mediaList.getJSONObject(i);

                                final String id;
                                if (media.has("id") && !media.isNull("id")) {
                                    id = media.getString("id");
                                } else {
                                    id = null;
                                }

                                final int chapters;
                                // A missing or null count is stored as 0, so 0 stands for unknown
                                // as well as none.
                                if (media.has("chapters") && !media.isNull("chapters")) {
                                    chapters = media.getInt("chapters");
                                } else {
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
                                    // Passed through formatMediaFormat; values it does not know
                                    // come back unchanged.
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
                                    JSONObject temp = media.getJSONObject("title");

                                    if (temp.has("userPreferred") && !temp.isNull("userPreferred")) {
                                        title = temp.getString("userPreferred");
                                    } else {
                                        title = null;
                                    }
                                    // Fall back to the romaji title
                                    if (title == null && temp.has("romaji") && !temp.isNull("romaji")) {
                                        title = temp.getString("romaji");
                                    }
                                } else {
                                    title = null;
                                }

                                final String coverUrl;
                                if (media.has("coverImage") && !media.isNull("coverImage")) {
                                    JSONObject temp = media.getJSONObject("coverImage");

                                    if (temp.has("large") && !temp.isNull("large")) {
                                        coverUrl = temp.getString("large");
                                    } else {
                                        coverUrl = null;
                                    }
                                } else {
                                    coverUrl = null;
                                }

                                // Title, cover, site URL, id and format may each be null here.
                                final MangaDetailBean mangaDetail = new MangaDetailBean(Source.ANILIST, id, title, volumes, siteUrl, coverUrl, null, format, false);
                                mangaDetail.chapters = chapters;
                                result.add(mangaDetail);
                                i = i + 1;
                            }
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) { throw new IOException(e); }
        // Null means a non-200 reply or missing data, Page or media; transport and parse failures
        // are thrown as IOException instead.
        return null;
    }

    public static Result updateAnime(final String userId, final String accessToken, final Integer episodesWatched) {
        try {
            // The value is sent as the list entry id, and the count as progress. String.valueOf
            // turns a null count into the text null.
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

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    public static Result updateAnimeScore(final String userId, final String accessToken, final Integer score) {
        try {
            // The score is scaled by ten for scoreRaw: 7 is sent as 70. A null score fails on
            // unboxing inside the try and yields ERROR.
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

    public static Result updateAnimeSync(final String userId, final String accessToken, final AnimeStatus status, final Integer episodesWatched, final Integer score) {
        try {
            // Only non-null arguments are added, joined by ", "; order is status, progress,
            // scoreRaw.
            String parameters = "";

            if (status != null) {
                parameters += "status:" + status.getCode(Source.ANILIST);
            }

            if (episodesWatched != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                parameters += "progress:" + episodesWatched;
            }

            if (score != null) {
                if (parameters.length() > 0) {
                    parameters += ", ";
                }
                // Same ten-times scale as the other score updates: 8 becomes 80.
                parameters += "scoreRaw:" + score * 10;
            }

            // Unlike the single-field updates, this targets the entry by mediaId, not id. If every
            // optional value is null the argument list ends in ", " with nothing after it, which
            // GraphQL accepts because commas count as whitespace.
            final String jsonBody = String.format("{\"query\":\"mutation {   SaveMediaListEntry(mediaId:%1$s, %2$s) {    id, mediaId, score, status   }}\", \"variables\":null}", userId, parameters);

            final HttpConnection connection = (HttpConnection) Jsoup.connect(GRAPHQL_URL);
            connection.request().ignoreContentType(true);

            // With ignoreHttpErrors a non-2xx reply comes back as a response instead of an
            // exception; either way anything but 200 ends in ERROR.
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

    public static Result updateManga(final String userId, final String accessToken, final Integer chaptersRead, final Integer volumesRead) {
        try {
            // GraphQL treats commas as whitespace, so the optional ", progress:" and ",
            // progressVolumes:" pieces can be dropped or added freely; with both null only the id
            // is sent.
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

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    public static Result updateMangaScore(final String userId, final String accessToken, final Integer score) {
        try {
            // Same ten-times scale as updateAnimeScore: 6 is sent as 60; a null score gives ERROR.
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
     * Same as updateAnimeSync, with volumes added after chapters; order is status, progress,
     * progressVolumes, scoreRaw.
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
                parameters += "scoreRaw:" + score * 10;
            }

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
     * Maps the source enum names to display text; null stays null and unknown names are returned
     * unchanged.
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
     * Turns format enum names into display text. TV, OVA and ONA are already fit to show and are
     * kept as they are; null and unknown names pass through.
     */
    public static String formatMediaFormat(String format) {
        if (format != null) {
            switch (format) {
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
     * Sets status and dates on the list entry named by showId and mirrors the change on
     * animeDetail, which must not be null for the statuses that touch it.
     */
    public static Result updateAnime(final String showId, final String accessToken, final AnimeStatus status, final Integer episodesWatched, final AnimeDetailBean animeDetail) {
        // SimpleDateFormat uses the default time zone and locale. "M" and "d" give unpadded
        // numbers, so month 3 is sent as 3 rather than 03, a plain GraphQL integer.
        final SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        final SimpleDateFormat sdf_moon = new SimpleDateFormat("M");
        final SimpleDateFormat sdf_day = new SimpleDateFormat("d");

        final Date now = Calendar.getInstance().getTime();
        final Calendar c = Calendar.getInstance();
        c.setTime(now);

        // The time is cut to midnight, so the dates stored on the bean carry no time of day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        final Date nowDate = c.getTime();
        String started = null;
        String ended = null;
        String progress = null;

        // The bean is changed before the request is sent, so it keeps these dates even when the
        // call returns ERROR.
        if (status == AnimeStatus.WATCHING) {
            animeDetail.startDate = new Date(nowDate.getTime());
            started = ", startedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_moon.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        if (status == AnimeStatus.COMPLETED) {
            animeDetail.finishDate = new Date(nowDate.getTime());
            ended = ", completedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_moon.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        // Back on the plan list: clear both dates
        if (status == AnimeStatus.PLANTOWATCH) {
            animeDetail.startDate = null;
            animeDetail.finishDate = null;
            started = ", startedAt:{year: null, month: null, day: null}";
            ended = ", completedAt:{year: null, month: null, day: null}";
        }

        // Progress is sent only when completing with a positive count; other statuses leave the
        // server's progress unchanged.
        if (status == AnimeStatus.COMPLETED && episodesWatched != null && episodesWatched > 0) {
            progress = ", progress:"+episodesWatched;
            animeDetail.episodesWatched = episodesWatched;
        }

        try {
            // A null status passes the comparisons above but throws here on getCode, which is
            // caught and gives ERROR.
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

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Manga version of the status update; mangaDetail must not be null for the statuses that touch
     * it.
     */
    public static Result updateManga(final String showId, final String accessToken, final MangaStatus status, final Integer chaptersRead, final Integer volumesRead, final MangaDetailBean mangaDetail) {
        final SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        final SimpleDateFormat sdf_moon = new SimpleDateFormat("M");
        final SimpleDateFormat sdf_day = new SimpleDateFormat("d");

        // Here the current time is not cut to midnight, so the dates stored on the bean keep the
        // time of day.
        final Date nowDate = Calendar.getInstance().getTime();
        String started = null;
        String ended = null;
        String chapters = null;
        String volumes = null;

        if (status == MangaStatus.READING) {
            mangaDetail.startDate = new Date(nowDate.getTime());
            started = ", startedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_moon.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        if (status == MangaStatus.COMPLETED) {
            mangaDetail.finishDate = new Date(nowDate.getTime());
            ended = ", completedAt:{year:" + sdf_year.format(nowDate) + ", month:" + sdf_moon.format(nowDate) + ", day:" + sdf_day.format(nowDate) + "}";
        }

        // Back on the plan list: clear both dates
        if (status == MangaStatus.PLANTOREAD) {
            mangaDetail.startDate = null;
            mangaDetail.finishDate = null;
            started = ", startedAt:{year: null, month: null, day: null}";
            ended = ", completedAt:{year: null, month: null, day: null}";
        }

        // Chapters and volumes are each sent only when completing and only if positive, so one can
        // be updated without the other.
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
            // A null status throws on getCode inside the try and gives ERROR.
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

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Result.SUCCESS;
            }
        } catch (Exception ignore) {}
        return Result.ERROR;
    }

    /**
     * Outcome of an update call; every failure shown here is reported as ERROR.
     */
    public enum Result {
        SUCCESS, UNAUTHORIZED, ERROR
    }
}
