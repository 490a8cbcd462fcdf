/*
 * Reads and changes a Kitsu user's account, library and catalogue data over HTTP with OkHttp, and
 * maps the JSON:API documents into the app's beans. Each public method wraps the token strings it
 * is given in a Tokens object and passes it down through private helpers to request(). When
 * request() refreshes, it overwrites that object, so the later requests of the same public call
 * use the renewed pair. Replies are drained into a Reply, readJson turns any status but 200 into
 * an IOException, and getIncluded, getRelated and getRelatedList resolve the "included" resources
 * of a document. State outside a call lives in the SETTINGS_SOURCE_KITSU_* preferences and, for
 * library reads, in the KITSU rows of the local database. getToken has to run first, because it
 * supplies the tokens and user id that every other call takes.
 */
package net.melvono.kamuy.provider;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.KitsuProfileBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.ReviewBean;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Kitsu provider implementation
 *
 * Talks to the Kitsu JSON:API at https://kitsu.io/api/edge/ with a bearer token obtained through
 * the OAuth password grant. Every call that is given the refresh token renews the access token
 * once when the server answers 401 or 403, stores the new pair in the preferences and repeats the
 * request with it. Reads throw IOException on failure; changes report a Result.
 */
public class KitsuProvider {

    /**
     * Every API path is appended to this base, so a path such as "anime/" + id needs no leading
     * slash.
     */
    private static final String API_URL = "https://kitsu.io/api/edge/";
    /**
     * Sign-in and refresh forms are posted here rather than under API_URL, and their replies are
     * plain JSON rather than JSON:API documents.
     */
    private static final String TOKEN_URL = "https://kitsu.io/api/oauth/token";
    /**
     * getPageUrl builds the public page addresses of anime, manga and characters on this base.
     */
    private static final String SITE_URL = "https://kitsu.io/";
    /**
     * send uses this media type both as the Accept header and as the content type of PATCH and
     * POST bodies.
     */
    private static final String JSON_API = "application/vnd.api+json";

    // Kitsu caps library pages at 500 entries and catalogue pages at 20
    private static final int LIBRARY_PAGE = 500;
    /**
     * Searches, relations, characters and reviews read a single page of this size, so at most 20
     * results are listed. Only the season listing pages on until a short page arrives.
     */
    private static final int CATALOGUE_PAGE = 20;

    /**
     * Outcome of a library change. UNAUTHORIZED means the token was refused even after a refresh.
     */
    public enum Result {
        /**
         * SUCCESS follows a 2xx reply. ERROR covers network failures, JSON that cannot be read and
         * every other status.
         */
        SUCCESS, UNAUTHORIZED, ERROR
    }

    /**
     * The OAuth token pair, and the id of the user it belongs to.
     */
    public static final class Tokens {
        /**
         * The token fields are public and mutable because request() overwrites them after a
         * refresh. userId stays null until getToken fills it or a caller passes it in.
         */
        public String accessToken = null, refreshToken = null, userId = null;
        public Tokens(String at, String rt, String id) {accessToken = at; refreshToken = rt; userId = id;}
    }

    /**
     * A favourite change for the detail screens. Without an id it asks for a new favourite; with
     * the id of an existing favourite it asks for that one to be removed. The anime screen removes
     * favoriteId and keeps mediaId (the new id, or null once removed); the manga screen removes
     * mediaId and keeps mediaType.
     */
    public static final class FavoriteData {
        /**
         * Each field may be null, and the detail screens read the state of a favourite from which
         * of them is set.
         */
        public String favoriteId;
        public String mediaId;
        public String mediaType;

        public FavoriteData() {
        }

        /**
         * The given id goes into both favoriteId and mediaId, so the anime screen and the manga
         * screen each find it in the field they remove.
         */
        public FavoriteData(String favoriteId) {
            this.favoriteId = favoriteId;
            this.mediaId = favoriteId;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Account

    /**
     * Signs in with the password grant. Returns null when Kitsu refuses the credentials or the
     * token does not lead to a user; network failures are thrown.
     */
    public static Tokens getToken(String username, String password) throws IOException {
        // The credentials go as a form body to TOKEN_URL without an Authorization header, since no
        // token exists yet.
        Reply reply = postForm(new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .build());
        // Any status other than 200 counts as refused credentials and gives null instead of an
        // exception. Callers can therefore tell a wrong password apart from a thrown network
        // failure.
        if (reply.code != 200) {
            return null;
        }
        try {
            // A body that is not JSON raises a JSONException, which the generic catch below turns
            // into an IOException.
            JSONObject jRoot = new JSONObject(reply.body);
            String accessToken = getString(jRoot, "access_token");
            String refreshToken = getString(jRoot, "refresh_token");
            // A 200 reply without an access token is treated like a refusal.
            if (accessToken == null) {
                return null;
            }
            // userId is left null here and filled from the token's own user on the next line.
            Tokens tokens = new Tokens(accessToken, refreshToken, null);
            // The null context means nothing is written to the preferences here. A refresh
            // triggered by a 401 would still update this Tokens object, but would not be stored.
            tokens.userId = getSelfId(null, tokens);
            // A token that leads to no user is not handed out, so every Tokens returned carries a
            // user id.
            return tokens.userId != null ? tokens : null;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Renews the access token and stores the new pair in the preferences. Returns the new access
     * token, or null when Kitsu refuses the refresh token.
     */
    public static String refreshAccessToken(Context context, String refreshToken) throws IOException {
        // refreshTokens also stores the new pair in the preferences when context is not null, so
        // the caller only needs the access token.
        Tokens tokens = refreshTokens(context, refreshToken);
        return tokens == null ? null : tokens.accessToken;
    }

    /**
     * Reads a user's public profile by name. The avatar is cached in a local file, whose path is
     * returned in avatarPath.
     */
    public static KitsuProfileBean getProfile(Context context, String userName) throws IOException {
        try {
            // send is called directly rather than through request, so this public lookup goes
            // without a token and never refreshes.
            JSONObject root = readJson(send("GET",
                    API_URL + "users?filter[name]=" + encode(userName), null, null));
            JSONArray data = getArray(root, "data");
            // An unknown user name is thrown rather than returned as null, unlike the detail
            // reads.
            if (data == null || data.length() == 0) {
                throw new IOException("No user " + userName);
            }
            // Only the first user of the name filter is read.
            JSONObject attributes = getObject(data.getJSONObject(0), "attributes");

            KitsuProfileBean bean = new KitsuProfileBean();
            bean.name = getString(attributes, "name");
            bean.description = getString(attributes, "about");
            bean.gender = getString(attributes, "gender");
            bean.website = getString(attributes, "website");
            String createdAt = getString(attributes, "createdAt");
            // createdAt is a timestamp, and its first ten characters are the day:
            // "2016-03-01T12:00:00.000Z" gives "2016-03-01". Shorter text is kept as it is.
            bean.joinedDate = createdAt != null && createdAt.length() >= 10 ? createdAt.substring(0, 10) : createdAt;
            // Kitsu counts this in minutes. It is null when the attribute is missing or not a
            // number.
            bean.watchedMinutes = getInteger(attributes, "lifeSpentOnAnime");

            // The avatar URL keys the cache, so a stored file is reused without a download
            String avatarUrl = getImage(attributes, "avatar");
            // Without an avatar address, avatarPath stays null.
            if (avatarUrl != null) {
                // Utils names the file after the source code and a hash of the address, so a new
                // avatar address gets a new file.
                File avatarCache = Utils.getProfileCoverCachePath(context, Source.KITSU, avatarUrl);
                if (avatarCache != null) {
                    // An existing file skips the download. A reply other than 200 leaves
                    // avatarPath null, while an IOException from the download propagates.
                    if (avatarCache.exists() || Utils.downloadImage(avatarUrl, avatarCache)) {
                        bean.avatarPath = avatarCache.getAbsolutePath();
                    }
                }
            }
            // The bean is returned even when the avatar could not be cached.
            return bean;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Library

    /**
     * Reads the signed-in user's anime library, sorted by title, and stores it in place of the
     * KITSU rows of the local library.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String accessToken, String refreshToken) throws IOException {
        try {
            // One Tokens object serves every page, so a refresh on an early page carries over to
            // the later ones.
            Tokens tokens = new Tokens(accessToken, refreshToken, null);
            ArrayList<LibraryAnimeDetailBean> content = new ArrayList<>(10);
            // Each element is {library entry, included anime}. The anime half is null when the
            // reply did not include it.
            for (JSONObject[] entry : getLibraryEntries(context, tokens, "anime")) {
                JSONObject attributes = getObject(entry[0], "attributes");
                JSONObject mediaAttributes = getObject(entry[1], "attributes");
                // An entry whose anime is missing or has no id cannot be shown or stored, so it is
                // skipped.
                String animeId = entry[1] == null ? null : getString(entry[1], "id");
                if (animeId == null) {
                    continue;
                }
                // The arguments are title, episodes watched (progress), total episodes, list
                // status, page address, poster, the user's score on the 0 to 10 scale, airing
                // status text, subtype text and time of the last change.
                LibraryAnimeDetailBean anime = new LibraryAnimeDetailBean(Source.KITSU, animeId,
                        getString(mediaAttributes, "canonicalTitle"),
                        getInteger(attributes, "progress"),
                        getInteger(mediaAttributes, "episodeCount"),
                        AnimeStatus.getStatusFromCode(Source.KITSU, getString(attributes, "status")),
                        getPageUrl("anime", entry[1]),
                        getImage(mediaAttributes, "posterImage"),
                        getScore(attributes),
                        formatStatus(getString(mediaAttributes, "status"), false),
                        formatSubtype(getString(mediaAttributes, "subtype")),
                        parseDateTime(getString(attributes, "updatedAt")));
                // Only the day of the start and finish dates is kept, read in the local time zone.
                anime.setStartDate(parseDate(getString(attributes, "startedAt")));
                anime.setFinishDate(parseDate(getString(attributes, "finishedAt")));
                anime.setNote(getString(attributes, "notes"));
                // A missing private flag counts as public.
                anime.setPrivate(attributes != null && attributes.optBoolean("private", false));
                anime.setRewatched(getInteger(attributes, "reconsumeCount"));
                // The library entry id differs from the anime id. Updates and deletes are
                // addressed by this one.
                anime.setSourceLibraryId(getString(entry[0], "id"));
                // An empty title keeps the comparator below from meeting null.
                if (anime.title == null) {
                    anime.title = "";
                }
                content.add(anime);
            }
            // The sort ignores case, so "b" sorts after "A" and before "C".
            Collections.sort(content, (library1, library2) -> library1.title.compareToIgnoreCase(library2.title));

            // The current time stamps when the library was fetched.
            LibraryAnimeBean libraryAnimeBean = new LibraryAnimeBean(Source.KITSU, new Date(), content);
            // Without a context nothing is stored locally, but the fetched library is still
            // returned.
            if (context != null) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    // The transaction is marked successful only after both the clear and the fill
                    // have returned. An exception in between skips setTransactionSuccessful before
                    // endTransaction runs.
                    db.beginTransaction();
                    db.clearLibraryAnime(Source.KITSU);
                    db.populateLibraryAnime(libraryAnimeBean);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The fetched library is still returned
                    e.getMessage();
                } finally {
                    // The transaction is ended and the database closed only if it opened. Errors
                    // on closing are dropped so that the fetched library is still returned.
                    if (db.isOpen()) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return libraryAnimeBean;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the signed-in user's manga library, sorted by title, and stores it in place of the
     * KITSU rows of the local library.
     */
    public static LibraryMangaBean getLibraryManga(Context context, String accessToken, String refreshToken) throws IOException {
        try {
            // As in the anime read, one Tokens object is shared by every page request.
            Tokens tokens = new Tokens(accessToken, refreshToken, null);
            ArrayList<LibraryMangaDetailBean> content = new ArrayList<>(10);
            for (JSONObject[] entry : getLibraryEntries(context, tokens, "manga")) {
                JSONObject attributes = getObject(entry[0], "attributes");
                JSONObject mediaAttributes = getObject(entry[1], "attributes");
                // Entries whose manga was not included, or has no id, are skipped.
                String mangaId = entry[1] == null ? null : getString(entry[1], "id");
                if (mangaId == null) {
                    continue;
                }
                // Chapters read (progress) and total chapters come before volumes read
                // (volumesOwned) and total volumes, followed by the same fields as the anime read.
                LibraryMangaDetailBean manga = new LibraryMangaDetailBean(Source.KITSU, mangaId,
                        getString(mediaAttributes, "canonicalTitle"),
                        getInteger(attributes, "progress"),
                        getInteger(mediaAttributes, "chapterCount"),
                        getInteger(attributes, "volumesOwned"),
                        getInteger(mediaAttributes, "volumeCount"),
                        MangaStatus.getStatusFromCode(Source.KITSU, getString(attributes, "status")),
                        getPageUrl("manga", entry[1]),
                        getImage(mediaAttributes, "posterImage"),
                        getScore(attributes),
                        formatStatus(getString(mediaAttributes, "status"), true),
                        formatSubtype(getString(mediaAttributes, "subtype")),
                        parseDateTime(getString(attributes, "updatedAt")));
                manga.setStartDate(parseDate(getString(attributes, "startedAt")));
                manga.setFinishDate(parseDate(getString(attributes, "finishedAt")));
                manga.setNote(getString(attributes, "notes"));
                manga.setPrivate(attributes != null && attributes.optBoolean("private", false));
                // Kitsu's reconsumeCount serves as the reread count.
                manga.setReread(getInteger(attributes, "reconsumeCount"));
                // The library entry id is kept for later updates and deletes.
                manga.setSourceLibraryId(getString(entry[0], "id"));
                // An empty title keeps the sort below free of null.
                if (manga.title == null) {
                    manga.title = "";
                }
                content.add(manga);
            }
            // The sort is case-insensitive, like the anime library.
            Collections.sort(content, (library1, library2) -> library1.title.compareToIgnoreCase(library2.title));

            LibraryMangaBean libraryMangaBean = new LibraryMangaBean(Source.KITSU, new Date(), content);
            // Without a context the library is returned without being stored.
            if (context != null) {
                DbManager db = new DbManager(context);
                try {
                    // The KITSU manga rows are replaced inside one transaction, marked successful
                    // only after the fill has returned.
                    db.open();
                    db.beginTransaction();
                    db.clearLibraryManga(Source.KITSU);
                    db.populateLibraryManga(libraryMangaBean);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    // The transaction is ended only on a database that opened, and errors on
                    // closing are ignored.
                    if (db.isOpen()) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return libraryMangaBean;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the id of the signed-in user's library entry for an anime, or null when the anime
     * is not in the library.
     */
    public static String getLibraryIdAnime(Context context, String accessToken, String refreshToken, String animeId) throws IOException {
        // No user id is given here, so getUserId takes the stored one or asks Kitsu for the
        // token's user.
        Tokens tokens = new Tokens(accessToken, refreshToken, null);
        return getLibraryEntryId(context, tokens, getUserId(context, tokens), "anime", animeId);
    }

    /**
     * Returns the id of the signed-in user's library entry for a manga, or null when the manga is
     * not in the library.
     */
    public static String getLibraryIdManga(Context context, String accessToken, String refreshToken, String mangaId) throws IOException {
        Tokens tokens = new Tokens(accessToken, refreshToken, null);
        return getLibraryEntryId(context, tokens, getUserId(context, tokens), "manga", mangaId);
    }

    /**
     * Returns the id of the library entry that the given user has for an anime, or null.
     */
    public static String getLibraryEntryAnime(Context context, String userId, String animeId, String accessToken, String refreshToken) throws IOException {
        // The user id comes from the caller, which saves the lookup in getUserId.
        return getLibraryEntryId(context, new Tokens(accessToken, refreshToken, userId), userId, "anime", animeId);
    }

    /**
     * Returns the id of the library entry that the given user has for a manga, or null.
     */
    public static String getLibraryEntryManga(Context context, String userId, String mangaId, String accessToken, String refreshToken) throws IOException {
        return getLibraryEntryId(context, new Tokens(accessToken, refreshToken, userId), userId, "manga", mangaId);
    }

    /**
     * Adds an anime to the user's library as planned. The new entry id and private flag go to
     * animeDetail when it is given.
     */
    public static Result addAnime(Context context, String animeId, String userId, Boolean privateEntry, String accessToken, String refreshToken, AnimeDetailBean animeDetail) {
        try {
            // A new entry always starts as planned, whose Kitsu code is "planned".
            JSONObject attributes = addEntry(context, new Tokens(accessToken, refreshToken, userId), userId, "anime", animeId,
                    AnimeStatus.PLANTOWATCH.getCode(Source.KITSU), privateEntry);
            // Null means Kitsu answered neither 200 nor 201, or answered without an entry id.
            if (attributes == null) {
                return Result.ERROR;
            }
            if (animeDetail != null) {
                // addEntry adds the new entry's id to the attributes it returns, which is why it
                // can be read from them here.
                animeDetail.sourceLibraryId = getString(attributes, "id");
                animeDetail.privateEntry = attributes.optBoolean("private", false);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            // Network, JSON and status failures all end here as ERROR.
            return Result.ERROR;
        }
    }

    /**
     * Adds a manga to the user's library as planned. The new entry id and private flag go to
     * mangaDetail when it is given.
     */
    public static Result addManga(Context context, String mangaId, String userId, Boolean privateEntry, String accessToken, String refreshToken, MangaDetailBean mangaDetail) {
        try {
            // A new manga entry always starts as planned.
            JSONObject attributes = addEntry(context, new Tokens(accessToken, refreshToken, userId), userId, "manga", mangaId,
                    MangaStatus.PLANTOREAD.getCode(Source.KITSU), privateEntry);
            // Null means Kitsu did not create the entry.
            if (attributes == null) {
                return Result.ERROR;
            }
            if (mangaDetail != null) {
                // The returned attributes carry the new entry id that addEntry added.
                mangaDetail.sourceLibraryId = getString(attributes, "id");
                mangaDetail.isPrivate = attributes.optBoolean("private", false);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            // Caught before Exception, which would otherwise swallow it.
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Kitsu addresses anime and manga entries alike by their library entry id, so both deletes
     * share one request.
     */
    public static Result deleteAnime(Context context, String libraryEntryId, String accessToken, String refreshToken) {
        return deleteEntry(context, libraryEntryId, accessToken, refreshToken);
    }

    public static Result deleteManga(Context context, String libraryEntryId, String accessToken, String refreshToken) {
        return deleteEntry(context, libraryEntryId, accessToken, refreshToken);
    }

    // ---------------------------------------------------------------------------------------
    // List updates, all addressed by library entry id

    /**
     * Sets the episodes watched. The entry's status and progress as Kitsu saved them go to
     * animeDetail when it is given.
     */
    public static Result updateAnime(Context context, String libraryEntryId, String accessToken, String refreshToken, Integer episodesWatched, AnimeDetailBean animeDetail) {
        try {
            JSONObject changes = new JSONObject();
            // A null count is sent as JSON null, which clears the progress. Only the progress is
            // sent, so the status stays as it is.
            changes.put("progress", episodesWatched == null ? JSONObject.NULL : episodesWatched);
            // updateEntry throws UnauthorizedException when the token is still refused after a
            // refresh.
            JSONObject attributes = updateEntry(context, libraryEntryId, accessToken, refreshToken, changes);
            if (animeDetail != null) {
                // The bean is refreshed from what Kitsu saved, which may differ from what was
                // sent.
                readEntry(attributes, animeDetail);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Sets the status. Watching starts the entry today, completed finishes it today and planned
     * clears both dates. The entry as Kitsu saved it goes to animeDetail when it is given.
     */
    public static Result updateAnime(Context context, String libraryEntryId, String accessToken, String refreshToken, AnimeStatus status, AnimeDetailBean animeDetail) {
        try {
            JSONObject changes = new JSONObject();
            // The status is sent as its Kitsu code, such as "current" for WATCHING.
            changes.put("status", status.getCode(Source.KITSU));
            // On hold and dropped change only the status, and keep both dates.
            if (status == AnimeStatus.WATCHING) {
                // formatDate sends today's local day as midnight UTC.
                changes.put("startedAt", formatDate(new Date()));
            } else if (status == AnimeStatus.COMPLETED) {
                changes.put("finishedAt", formatDate(new Date()));
            } else if (status == AnimeStatus.PLANTOWATCH) {
                // JSONObject.NULL rather than Java null makes the key appear as JSON null, which
                // clears the date. Java null would drop the key.
                changes.put("startedAt", JSONObject.NULL);
                changes.put("finishedAt", JSONObject.NULL);
            }
            // A refused token after the refresh raises UnauthorizedException, and any other
            // failure ends as ERROR.
            JSONObject attributes = updateEntry(context, libraryEntryId, accessToken, refreshToken, changes);
            if (animeDetail != null) {
                // Status, progress and dates are copied back as Kitsu stored them.
                readEntry(attributes, animeDetail);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Sets the score on the 0 to 10 scale; 0 removes it. Kitsu keeps ratings out of 20.
     */
    public static Result updateAnimeScore(Context context, String libraryEntryId, String accessToken, String refreshToken, Integer score) {
        // A score of 7 is sent as a ratingTwenty of 14.
        return updateScore(context, libraryEntryId, accessToken, refreshToken, score);
    }

    /**
     * Sets chapters and volumes read; a null count is left as it is. The entry as Kitsu saved it
     * goes to mangaDetail when it is given.
     */
    public static Result updateManga(Context context, String libraryEntryId, String accessToken, String refreshToken, Integer chaptersRead, Integer volumesRead, MangaDetailBean mangaDetail) {
        try {
            JSONObject changes = new JSONObject();
            // Only the counts that are given are put, so both null sends an empty set of
            // attributes.
            if (chaptersRead != null) {
                changes.put("progress", chaptersRead);
            }
            if (volumesRead != null) {
                // Kitsu's volumesOwned field holds the volumes read.
                changes.put("volumesOwned", volumesRead);
            }
            JSONObject attributes = updateEntry(context, libraryEntryId, accessToken, refreshToken, changes);
            if (mangaDetail != null) {
                // Chapters, volumes, status and dates are copied back from the saved entry.
                readEntry(attributes, mangaDetail);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    /**
     * Sets the status, with the same date rules as the anime status update.
     */
    public static Result updateManga(Context context, String libraryEntryId, String accessToken, String refreshToken, MangaStatus status, MangaDetailBean mangaDetail) {
        try {
            JSONObject changes = new JSONObject();
            // The manga status is sent as its Kitsu code.
            changes.put("status", status.getCode(Source.KITSU));
            // Reading sets the start day, completed sets the finish day, and planned sends JSON
            // null for both dates.
            if (status == MangaStatus.READING) {
                changes.put("startedAt", formatDate(new Date()));
            } else if (status == MangaStatus.COMPLETED) {
                changes.put("finishedAt", formatDate(new Date()));
            } else if (status == MangaStatus.PLANTOREAD) {
                changes.put("startedAt", JSONObject.NULL);
                changes.put("finishedAt", JSONObject.NULL);
            }
            // A token still refused after the refresh becomes UNAUTHORIZED below.
            JSONObject attributes = updateEntry(context, libraryEntryId, accessToken, refreshToken, changes);
            if (mangaDetail != null) {
                readEntry(attributes, mangaDetail);
            }
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    public static Result updateMangaScore(Context context, String libraryEntryId, String accessToken, String refreshToken, Integer score) {
        // Both scores go through updateScore, so a manga score of 8 is sent as 16.
        return updateScore(context, libraryEntryId, accessToken, refreshToken, score);
    }

    // ---------------------------------------------------------------------------------------
    // Catalogue

    /**
     * Reads an anime with its genres and studios, the user's library entry and favourite for it,
     * and the local sync links. Returns null when Kitsu has no such anime.
     */
    public static AnimeDetailBean getAnimeDetail(Context context, String animeId, String userId, String accessToken, String refreshToken) throws IOException {
        try {
            // One Tokens object is shared by the detail, entry and favourite requests, so a
            // refresh in the first carries to the rest.
            Tokens tokens = new Tokens(accessToken, refreshToken, userId);
            // The include parameter brings the category, production and producer resources into
            // the same reply, where getIncluded finds them.
            JSONObject root = readJson(request(context, tokens, "GET",
                    API_URL + "anime/" + encode(animeId) + "?include=categories,animeProductions.producer", null));
            JSONObject media = getObject(root, "data");
            // A 200 reply without data gives null. A 404 is already thrown by readJson.
            if (media == null) {
                return null;
            }
            HashMap<String, JSONObject> included = getIncluded(root);
            JSONObject attributes = getObject(media, "attributes");

            String title = getString(attributes, "canonicalTitle");
            // The last argument is true only while the Kitsu status is "current", meaning the
            // anime is airing.
            AnimeDetailBean anime = new AnimeDetailBean(Source.KITSU, animeId, title,
                    getInteger(attributes, "episodeCount"), getPageUrl("anime", media),
                    getImage(attributes, "posterImage"), getAverageRating(attributes),
                    formatSubtype(getString(attributes, "subtype")), "current".equals(getString(attributes, "status")));
            // The shown title is left out of the alternative names.
            anime.setAlternativeNames(getAlternativeNames(attributes, title));
            anime.setSynopsis(getString(attributes, "synopsis"));
            anime.setAnimeStatus(formatStatus(getString(attributes, "status"), false));
            anime.setAired(formatDateRange(getString(attributes, "startDate"), getString(attributes, "endDate")));
            Integer episodeLength = getInteger(attributes, "episodeLength");
            // An episodeLength of 24 is shown as "24 min".
            anime.setDuration(episodeLength == null ? null : episodeLength + " min");
            anime.setGenreList(getCategories(media, included));

            // Productions name their company and its role
            String studios = null, producers = null;
            // Each production links to its producer resource, which resolves because the producers
            // were included along with the productions.
            for (JSONObject production : getRelatedList(media, "animeProductions", included)) {
                JSONObject producer = getRelated(production, "producer", included);
                String name = getString(getObject(producer, "attributes"), "name");
                if (name != null) {
                    if ("studio".equals(getString(getObject(production, "attributes"), "role"))) {
                        // Names join as "A, B" in the order Kitsu lists the productions. Any role
                        // other than "studio" counts as a producer.
                        studios = studios == null ? name : studios + ", " + name;
                    } else {
                        producers = producers == null ? name : producers + ", " + name;
                    }
                }
            }
            anime.setStudios(studios);
            anime.setProducers(producers);

            String ageRating = getString(attributes, "ageRating");
            String ageRatingGuide = getString(attributes, "ageRatingGuide");
            // A rating of "PG" with a guide of "Children" gives "PG - Children". Without a guide,
            // the rating stands alone.
            anime.rating = ageRating != null && ageRatingGuide != null ? ageRating + " - " + ageRatingGuide : ageRating;
            Integer rank = getInteger(attributes, "ratingRank");
            // A rank of 120 is shown as "#120".
            anime.ranking = rank == null ? null : "#" + rank;
            rank = getInteger(attributes, "popularityRank");
            anime.setPopularity(rank == null ? null : "#" + rank);
            String youtubeId = getString(attributes, "youtubeVideoId");
            // An empty video id counts as none.
            anime.setPromoVideo(youtubeId == null || youtubeId.length() == 0 ? null : "https://www.youtube.com/embed/" + youtubeId);

            // The user's own entry and favourite
            JSONObject entry = getLibraryEntry(context, tokens, userId, "anime", animeId);
            if (entry != null) {
                JSONObject entryAttributes = getObject(entry, "attributes");
                // readEntry sets the status, progress and dates before the fields below are added.
                readEntry(entryAttributes, anime);
                anime.setSourceLibraryId(getString(entry, "id"));
                anime.setNote(getString(entryAttributes, "notes"));
                anime.setPrivate(entryAttributes != null && entryAttributes.optBoolean("private", false));
                anime.setRewatched(getInteger(entryAttributes, "reconsumeCount"));
                anime.setMyRating(getScore(entryAttributes));
                // Only an anime with a library entry is marked as linked.
                anime.setLinked(true);
            }
            // itemType is "Anime", capitalised, unlike the lower-case kind of the library filters.
            // The id is null when the anime is no favourite.
            anime.setFavoriteId(getFavoriteId(context, tokens, userId, "Anime", animeId));

            if (context != null) {
                // The local database is opened only to find the sync links. Any failure is
                // dropped, and the detail is still returned.
                DbManager manager = new DbManager(context);
                try {
                    manager.open();
                    anime.setSyncBean(manager.findSync(Source.KITSU, Constants.Type.ANIME, animeId));
                } catch (Exception e) {
                    // Sync data is optional; the remote detail is still returned
                } finally {
                    // The database is closed only if it opened, and errors on closing are ignored.
                    if (manager.isOpen()) {
                        try {
                            manager.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return anime;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a manga with its genres, the user's library entry and favourite for it, and the local
     * sync links. Chapter and volume totals go to repeatCount and chapterCount, the library notes
     * to syncState, the reread count to lastReadChapter and the favourite id to format, where the
     * manga screen reads them. Returns null when Kitsu has no such manga.
     */
    public static MangaDetailBean getMangaDetail(Context context, String mangaId, String userId, String accessToken, String refreshToken) throws IOException {
        try {
            Tokens tokens = new Tokens(accessToken, refreshToken, userId);
            // Only the categories are included, since the manga detail shows no companies.
            JSONObject root = readJson(request(context, tokens, "GET",
                    API_URL + "manga/" + encode(mangaId) + "?include=categories", null));
            JSONObject media = getObject(root, "data");
            // A 200 reply without data gives null.
            if (media == null) {
                return null;
            }
            HashMap<String, JSONObject> included = getIncluded(root);
            JSONObject attributes = getObject(media, "attributes");

            String title = getString(attributes, "canonicalTitle");
            // The count passed to the constructor is the volume total, and the last argument is
            // Kitsu's nsfw flag, false when it is missing.
            MangaDetailBean manga = new MangaDetailBean(Source.KITSU, mangaId, title,
                    getInteger(attributes, "volumeCount"), getPageUrl("manga", media),
                    getImage(attributes, "posterImage"), getAverageRating(attributes),
                    getString(attributes, "synopsis"), attributes != null && attributes.optBoolean("nsfw", false));
            manga.repeatCount = getInteger(attributes, "chapterCount");
            // The start and end dates are kept as the text Kitsu sends.
            manga.startedText = getString(attributes, "startDate");
            manga.finishedText = getString(attributes, "endDate");
            manga.genres = getCategories(media, included);
            manga.synonyms = getAlternativeNames(attributes, title);
            manga.publisher = getString(attributes, "serialization");
            JSONObject titles = getObject(attributes, "titles");
            // The Japanese and English titles are null when Kitsu lists none in that language.
            manga.originalTitle = getString(titles, "ja_jp");
            manga.englishTitle = getString(titles, "en");

            // The entry is looked up with the same Tokens object, so a refresh from the detail
            // request carries over.
            JSONObject entry = getLibraryEntry(context, tokens, userId, "manga", mangaId);
            if (entry != null) {
                JSONObject entryAttributes = getObject(entry, "attributes");
                // Status, chapters and volumes read, and the dates are copied from the entry.
                readEntry(entryAttributes, manga);
                manga.sourceLibraryId = getString(entry, "id");
                manga.syncState = getString(entryAttributes, "notes");
                manga.isPrivate = entryAttributes != null && entryAttributes.optBoolean("private", false);
                manga.lastReadChapter = getInteger(entryAttributes, "reconsumeCount");
                manga.userScore = getScore(entryAttributes);
                // isInLibrary is set only when an entry was found.
                manga.isInLibrary = true;
            }
            manga.format = getFavoriteId(context, tokens, userId, "Manga", mangaId);

            if (context != null) {
                DbManager manager = new DbManager(context);
                try {
                    manager.open();
                    // A failure to read the sync links is dropped, and the manga detail is still
                    // returned.
                    manga.syncBean = manager.findSync(Source.KITSU, Constants.Type.MANGA, mangaId);
                } catch (Exception e) {
                    // Sync data is optional
                } finally {
                    if (manager.isOpen()) {
                        try {
                            manager.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return manga;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Searches anime by text; the first page of matches, sorted by title.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(Context context, String accessToken, String refreshToken, String query) throws IOException {
        try {
            // The tokens carry no user id, since the search is not tied to the user.
            JSONObject root = readJson(request(context, new Tokens(accessToken, refreshToken, null), "GET",
                    API_URL + "anime?filter[text]=" + encode(query) + "&page[limit]=" + CATALOGUE_PAGE, null));
            ArrayList<AnimeDetailBean> beans = new ArrayList<>(CATALOGUE_PAGE);
            JSONArray data = getArray(root, "data");
            // A reply without data gives an empty list.
            for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                JSONObject media = data.getJSONObject(i);
                JSONObject attributes = getObject(media, "attributes");
                String title = getString(attributes, "canonicalTitle");
                // A null title is replaced by "" so that the beans can be sorted.
                AnimeDetailBean bean = new AnimeDetailBean(Source.KITSU, getString(media, "id"), title == null ? "" : title,
                        getInteger(attributes, "episodeCount"), getPageUrl("anime", media),
                        getImage(attributes, "posterImage"), getAverageRating(attributes),
                        formatSubtype(getString(attributes, "subtype")), "current".equals(getString(attributes, "status")));
                bean.setSynopsis(getString(attributes, "synopsis"));
                bean.setAnimeStatus(formatStatus(getString(attributes, "status"), false));
                bean.setAired(formatDateRange(getString(attributes, "startDate"), getString(attributes, "endDate")));
                beans.add(bean);
            }
            // ProviderUtils.sortAnime orders the list, as for the other sources.
            ProviderUtils.sortAnime(beans);
            return beans;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Searches manga by text; the first page of matches, sorted by title. Like the other search
     * results, summary holds the publishing status, startedText and finishedText the dates,
     * repeatCount the chapters and chapterCount the volumes.
     */
    public static ArrayList<MangaDetailBean> searchManga(Context context, String accessToken, String refreshToken, String query) throws IOException {
        try {
            // Only the first CATALOGUE_PAGE matches are read.
            JSONObject root = readJson(request(context, new Tokens(accessToken, refreshToken, null), "GET",
                    API_URL + "manga?filter[text]=" + encode(query) + "&page[limit]=" + CATALOGUE_PAGE, null));
            ArrayList<MangaDetailBean> beans = new ArrayList<>(CATALOGUE_PAGE);
            JSONArray data = getArray(root, "data");
            // A missing data array gives an empty list.
            for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                JSONObject media = data.getJSONObject(i);
                JSONObject attributes = getObject(media, "attributes");
                String title = getString(attributes, "canonicalTitle");
                MangaDetailBean bean = new MangaDetailBean(Source.KITSU, getString(media, "id"), title == null ? "" : title,
                        getInteger(attributes, "volumeCount"), getPageUrl("manga", media),
                        getImage(attributes, "posterImage"), getAverageRating(attributes),
                        formatStatus(getString(attributes, "status"), true), attributes != null && attributes.optBoolean("nsfw", false));
                bean.repeatCount = getInteger(attributes, "chapterCount");
                bean.startedText = getString(attributes, "startDate");
                bean.finishedText = getString(attributes, "endDate");
                beans.add(bean);
            }
            // ProviderUtils.sortManga orders the list.
            ProviderUtils.sortManga(beans);
            return beans;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Lists the anime of one season. quarterCode is "<season>-<year>" (winter, spring, summer or
     * fall); null means the current season.
     */
    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String quarterCode, String accessToken, String refreshToken) throws IOException {
        String season = null, year = null;
        // The dash must come after at least one character. "Summer-<year>" gives "summer" and the
        // year, while "-<year>" or text without a dash falls back to the current season.
        int index = quarterCode == null ? -1 : quarterCode.indexOf('-');
        if (index > 0) {
            season = quarterCode.substring(0, index).toLowerCase(Locale.US);
            year = quarterCode.substring(index + 1);
        } else {
            // Seasons start in January, April, July and October
            Calendar now = Calendar.getInstance();
            // Calendar months run 0 to 11, so dividing by 3 gives 0 to 3: May (4) gives 1, spring,
            // and December (11) gives 3, fall.
            season = new String[] {"winter", "spring", "summer", "fall"}[now.get(Calendar.MONTH) / 3];
            year = String.valueOf(now.get(Calendar.YEAR));
        }
        try {
            Tokens tokens = new Tokens(accessToken, refreshToken, null);
            ArrayList<JSONObject> animes = new ArrayList<>(CATALOGUE_PAGE);
            HashMap<String, JSONObject> included = new HashMap<>();
            // Pages are read until one holds fewer than CATALOGUE_PAGE anime. A season of exactly
            // 40 anime therefore ends with a request that returns an empty page.
            for (int offset = 0; ; offset += CATALOGUE_PAGE) {
                JSONObject root = readJson(request(context, tokens, "GET",
                        API_URL + "anime?filter[season]=" + encode(season) + "&filter[seasonYear]=" + encode(year)
                                + "&include=categories&page[limit]=" + CATALOGUE_PAGE + "&page[offset]=" + offset, null));
                // The included resources of every page are merged, so the genres of an anime on
                // any page resolve in toAnimeBeans.
                included.putAll(getIncluded(root));
                JSONArray data = getArray(root, "data");
                for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                    animes.add(data.getJSONObject(i));
                }
                if (data == null || data.length() < CATALOGUE_PAGE) {
                    break;
                }
            }
            // All pages are gathered before any bean is built, so the local database is opened
            // only once.
            return toAnimeBeans(context, animes, included);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static ArrayList<AnimeBean> getAnimeRelatedAnime(Context context, String animeId, String accessToken, String refreshToken) throws IOException {
        // Passing null for the included resources means the related beans carry no genres.
        return toAnimeBeans(context, getRelatedMedia(context, new Tokens(accessToken, refreshToken, null), "anime", animeId, "anime"), null);
    }

    public static ArrayList<AnimeBean> getMangaRelatedAnime(Context context, String mangaId, String accessToken, String refreshToken) throws IOException {
        // The relations of the manga are filtered down to anime destinations.
        return toAnimeBeans(context, getRelatedMedia(context, new Tokens(accessToken, refreshToken, null), "manga", mangaId, "anime"), null);
    }

    public static ArrayList<MangaBean> getAnimeRelatedManga(Context context, String animeId, String accessToken, String refreshToken) throws IOException {
        // The relations of the anime are filtered down to manga destinations.
        return toMangaBeans(context, getRelatedMedia(context, new Tokens(accessToken, refreshToken, null), "anime", animeId, "manga"));
    }

    public static ArrayList<MangaBean> getMangaRelatedManga(Context context, String mangaId, String accessToken, String refreshToken) throws IOException {
        // Manga related to a manga, read from the first page of relations.
        return toMangaBeans(context, getRelatedMedia(context, new Tokens(accessToken, refreshToken, null), "manga", mangaId, "manga"));
    }

    /**
     * The characters of an anime, main ones first. The role goes to category, the other names to
     * nicknames.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(Context context, String animeId, String accessToken, String refreshToken) throws IOException {
        try {
            ArrayList<AnimeCharacterBean> characters = new ArrayList<>(10);
            // getMediaCharacters already puts the main characters first, and the order is kept.
            for (JSONObject[] mediaCharacter : getMediaCharacters(context, new Tokens(accessToken, refreshToken, null), "anime", animeId)) {
                JSONObject attributes = getObject(mediaCharacter[1], "attributes");
                String role = getString(getObject(mediaCharacter[0], "attributes"), "role");
                // The role is passed as the category, and the list of anime titles stays empty in
                // this listing.
                AnimeCharacterBean character = new AnimeCharacterBean(Source.KITSU, getString(mediaCharacter[1], "id"),
                        getCharacterName(attributes), getImage(attributes, "image"), role,
                        getStrings(attributes, "otherNames"), new ArrayList<>(0));
                // "main" is shown as "Main"
                character.subtitle = formatSubtype(role);
                // The description is null when Kitsu has none.
                character.description = getString(attributes, "description");
                characters.add(character);
            }
            return characters;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * One character with the titles of the anime it appears in. Returns null when Kitsu has no
     * such character.
     */
    public static AnimeCharacterBean getAnimeCharacter(Context context, String characterId, String accessToken, String refreshToken) throws IOException {
        try {
            JSONObject root = readJson(request(context, new Tokens(accessToken, refreshToken, null), "GET",
                    API_URL + "characters/" + encode(characterId) + "?include=mediaCharacters.media", null));
            JSONObject data = getObject(root, "data");
            if (data == null) {
                // A 200 reply without data gives null.
                return null;
            }
            HashMap<String, JSONObject> included = getIncluded(root);
            JSONObject attributes = getObject(data, "attributes");
            ArrayList<String> animeTitles = new ArrayList<>(1);
            for (JSONObject mediaCharacter : getRelatedList(data, "mediaCharacters", included)) {
                JSONObject media = getRelated(mediaCharacter, "media", included);
                String title = getString(getObject(media, "attributes"), "canonicalTitle");
                // Appearances in manga are left out, along with media that have no title.
                if (title != null && "anime".equals(getString(media, "type"))) {
                    animeTitles.add(title);
                }
            }
            AnimeCharacterBean character = new AnimeCharacterBean(Source.KITSU, characterId,
                    getCharacterName(attributes), getImage(attributes, "image"), null,
                    getStrings(attributes, "otherNames"), animeTitles);
            // The Japanese name is null when the names object lacks it.
            character.nativeName = getString(getObject(attributes, "names"), "ja_jp");
            character.description = getString(attributes, "description");
            return character;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static ArrayList<MangaCharacterBean> getMangaCharacters(Context context, String mangaId, String accessToken, String refreshToken) throws IOException {
        try {
            ArrayList<MangaCharacterBean> characters = new ArrayList<>(10);
            // Main characters come first, as in the anime listing.
            for (JSONObject[] mediaCharacter : getMediaCharacters(context, new Tokens(accessToken, refreshToken, null), "manga", mangaId)) {
                JSONObject attributes = getObject(mediaCharacter[1], "attributes");
                MangaCharacterBean character = new MangaCharacterBean(Source.KITSU, getString(mediaCharacter[1], "id"),
                        getCharacterName(attributes), getImage(attributes, "image"), getPageUrl("characters", mediaCharacter[1]));
                character.description = getString(attributes, "description");
                characters.add(character);
            }
            return characters;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * One character; its other names are joined into nativeName. Returns null when Kitsu has no such
     * character.
     */
    public static MangaCharacterBean getMangaCharacter(Context context, String characterId, String accessToken, String refreshToken) throws IOException {
        try {
            JSONObject root = readJson(request(context, new Tokens(accessToken, refreshToken, null), "GET",
                    API_URL + "characters/" + encode(characterId), null));
            JSONObject data = getObject(root, "data");
            if (data == null) {
                return null;
            }
            JSONObject attributes = getObject(data, "attributes");
            // Only the character itself is read, without its media.
            MangaCharacterBean character = new MangaCharacterBean(Source.KITSU, characterId,
                    getCharacterName(attributes), getImage(attributes, "image"), getPageUrl("characters", data));
            ArrayList<String> otherNames = getStrings(attributes, "otherNames");
            String alias = null;
            // The names ["A", "B"] give "A, B", and an empty list leaves nativeName null.
            for (String name : otherNames) {
                alias = alias == null ? name : alias + ", " + name;
            }
            character.nativeName = alias;
            character.description = getString(attributes, "description");
            return character;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static ArrayList<ReviewBean> getAnimeReviews(Context context, String animeId, String accessToken, String refreshToken) throws IOException {
        // Kitsu's review filter takes the capitalised type, "Anime" or "Manga".
        return getReviews(context, new Tokens(accessToken, refreshToken, null), "Anime", animeId);
    }

    public static ArrayList<ReviewBean> getMangaReviews(Context context, String mangaId, String accessToken, String refreshToken) throws IOException {
        return getReviews(context, new Tokens(accessToken, refreshToken, null), "Manga", mangaId);
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    /**
     * Raised inside the change methods when the token is refused even after a refresh.
     */
    private static final class UnauthorizedException extends IOException {
    }

    /**
     * Status and body of one reply.
     */
    private static final class Reply {
        /**
         * The status code is kept after the connection is closed.
         */
        final int code;
        final String body;

        /**
         * The body is read in full and the response closed in finally, so a Reply never holds an
         * open connection, and its body can be read any number of times.
         */
        Reply(Response response) throws IOException {
            try {
                code = response.code();
                // The body is null only when OkHttp reports none.
                body = response.body() == null ? null : response.body().string();
            } finally {
                response.close();
            }
        }
    }

    /**
     * A client with the timeouts of the detail screens' own Kitsu requests.
     */
    private static OkHttpClient client() {
        // A new client is built for every request, so no client is shared between calls.
        return new OkHttpClient.Builder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();
    }

    private static Reply send(String method, String url, String accessToken, String body) throws IOException {
        // Every API request asks for the JSON:API media type.
        Request.Builder builder = new Request.Builder().url(url).addHeader("Accept", JSON_API);
        if (accessToken != null) {
            // A null token sends no Authorization header, which is what the public profile lookup
            // relies on.
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }
        // GET and DELETE go without a body, as OkHttp requires for GET. PATCH and POST bodies are
        // sent as JSON:API.
        builder.method(method, body == null ? null : RequestBody.create(MediaType.parse(JSON_API), body));
        return new Reply(client().newCall(builder.build()).execute());
    }

    private static Reply postForm(FormBody form) throws IOException {
        // The token endpoint answers plain JSON, so it is asked for application/json rather than
        // the JSON:API type.
        Request request = new Request.Builder().url(TOKEN_URL)
                .addHeader("Accept", "application/json")
                .post(form)
                .build();
        return new Reply(client().newCall(request).execute());
    }

    /**
     * Sends one request with the access token of tokens. When Kitsu refuses the token (401 or
     * 403), the token is refreshed once, tokens takes the new pair and the request is sent again
     * with it; a refused refresh leaves the first reply.
     */
    private static Reply request(Context context, Tokens tokens, String method, String url, String body) throws IOException {
        Reply reply = send(method, url, tokens.accessToken, body);
        // Without a refresh token the refused reply is returned at once.
        if ((reply.code == 401 || reply.code == 403) && tokens.refreshToken != null) {
            Tokens refreshed = refreshTokens(context, tokens.refreshToken);
            // A refused refresh gives null and leaves the first 401 or 403 for the caller to see.
            // A network failure during the refresh is thrown.
            if (refreshed != null) {
                // The shared Tokens object takes the new pair, so the caller's later requests use
                // it too.
                tokens.accessToken = refreshed.accessToken;
                tokens.refreshToken = refreshed.refreshToken;
                // The reply to the retry is returned whatever its status, and no second refresh is
                // tried.
                reply = send(method, url, tokens.accessToken, body);
            }
        }
        return reply;
    }

    private static Tokens refreshTokens(Context context, String refreshToken) throws IOException {
        Reply reply = postForm(new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build());
        // Any status but 200 means the refresh token was refused.
        if (reply.code != 200) {
            return null;
        }
        try {
            JSONObject jRoot = new JSONObject(reply.body);
            String accessToken = getString(jRoot, "access_token");
            // A reply without an access token is treated as a refusal.
            if (accessToken == null) {
                return null;
            }
            // Kitsu may hand out a new refresh token with the access token
            String newRefreshToken = getString(jRoot, "refresh_token");
            // The old refresh token is kept when the reply carries no new one.
            Tokens tokens = new Tokens(accessToken, newRefreshToken != null ? newRefreshToken : refreshToken, null);
            if (context != null) {
                // commit writes synchronously, so the stored pair is saved before the request that
                // needed it is sent again.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", tokens.accessToken)
                        .putString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", tokens.refreshToken)
                        .commit();
            }
            return tokens;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The body of a 200 reply; any other status is thrown.
     */
    private static JSONObject readJson(Reply reply) throws IOException {
        if (reply.code != 200) {
            // A 404, for example, is thrown as "HTTP 404".
            throw new IOException("HTTP " + reply.code);
        }
        try {
            return new JSONObject(reply.body);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The id of the user the token belongs to, or null.
     */
    private static String getSelfId(Context context, Tokens tokens) throws IOException {
        try {
            // filter[self]=true asks for the user the bearer token belongs to.
            JSONArray data = getArray(readJson(request(context, tokens, "GET",
                    API_URL + "users?filter[self]=true", null)), "data");
            // An empty user list gives null rather than an exception.
            return data == null || data.length() == 0 ? null : getString(data.getJSONObject(0), "id");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The signed-in user's id as sign-in stored it; asked from Kitsu and stored when missing.
     */
    private static String getUserId(Context context, Tokens tokens) throws IOException {
        // Without a context the stored id cannot be read, so Kitsu is asked every time.
        String userId = context == null ? null
                : PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
        if (userId == null) {
            userId = getSelfId(context, tokens);
            if (userId == null) {
                // A token that leads to no user makes every user-scoped request impossible, so
                // this is thrown.
                throw new IOException("No Kitsu user");
            }
            // The id is stored so that later calls skip the lookup.
            if (context != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("SETTINGS_SOURCE_KITSU_USER_ID", userId)
                        .commit();
            }
        }
        return userId;
    }

    /**
     * Every library entry of one kind ("anime" or "manga"), each paired with its media.
     */
    private static ArrayList<JSONObject[]> getLibraryEntries(Context context, Tokens tokens, String kind) throws Exception {
        // The user id is resolved before the first page, and may itself trigger a token refresh.
        String userId = getUserId(context, tokens);
        ArrayList<JSONObject[]> entries = new ArrayList<>(10);
        // Offsets run 0, 500, 1000 and so on. A library of 1200 entries gives pages of 500, 500
        // and 200, and the short third page ends the loop.
        for (int offset = 0; ; offset += LIBRARY_PAGE) {
            JSONObject root = readJson(request(context, tokens, "GET",
                    API_URL + "library-entries?filter[userId]=" + encode(userId) + "&filter[kind]=" + kind
                            + "&include=" + kind + "&page[limit]=" + LIBRARY_PAGE + "&page[offset]=" + offset, null));
            HashMap<String, JSONObject> included = getIncluded(root);
            JSONArray data = getArray(root, "data");
            for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                JSONObject entry = data.getJSONObject(i);
                // The relationship carries the kind's name, so "anime" entries point at their
                // included anime and "manga" entries at their manga.
                entries.add(new JSONObject[] {entry, getRelated(entry, kind, included)});
            }
            if (data == null || data.length() < LIBRARY_PAGE) {
                return entries;
            }
        }
    }

    /**
     * The user's library entry for one anime or manga, or null.
     */
    private static JSONObject getLibraryEntry(Context context, Tokens tokens, String userId, String kind, String mediaId) throws Exception {
        // The filter name is built from the kind, as animeId or mangaId, and one result is enough.
        JSONArray data = getArray(readJson(request(context, tokens, "GET",
                API_URL + "library-entries?filter[userId]=" + encode(userId) + "&filter[" + kind + "Id]=" + encode(mediaId)
                        + "&page[limit]=1", null)), "data");
        // No entry gives null.
        return data == null || data.length() == 0 ? null : data.getJSONObject(0);
    }

    private static String getLibraryEntryId(Context context, Tokens tokens, String userId, String kind, String mediaId) throws IOException {
        try {
            JSONObject entry = getLibraryEntry(context, tokens, userId, kind, mediaId);
            // An entry without an id also gives null.
            return entry == null ? null : getString(entry, "id");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates a library entry and returns its attributes with its id added, or null when Kitsu
     * did not create it.
     */
    private static JSONObject addEntry(Context context, Tokens tokens, String userId, String kind, String mediaId, String status, Boolean privateEntry) throws Exception {
        JSONObject attributes = new JSONObject();
        attributes.put("status", status);
        // A null privateEntry counts as false.
        attributes.put("private", Boolean.TRUE.equals(privateEntry));
        JSONObject relationships = new JSONObject();
        // The media and the user are linked as JSON:API relationships, each with its type and id.
        relationships.put(kind, new JSONObject().put("data", new JSONObject().put("type", kind).put("id", mediaId)));
        relationships.put("user", new JSONObject().put("data", new JSONObject().put("type", "users").put("id", userId)));
        JSONObject data = new JSONObject();
        data.put("type", "library-entries");
        data.put("attributes", attributes);
        data.put("relationships", relationships);

        // request retries once with refreshed tokens, so a 401 or 403 below means the refresh did
        // not help.
        Reply response = request(context, tokens, "POST", API_URL + "library-entries",
                new JSONObject().put("data", data).toString());
        if (response.code == 401 || response.code == 403) {
            throw new UnauthorizedException();
        }
        // Any status other than 201 Created or 200 gives null, which the callers report as ERROR.
        if (response.code != 201 && response.code != 200) {
            return null;
        }
        // A body that is not JSON throws, and the add methods report that as ERROR.
        JSONObject created = getObject(new JSONObject(response.body), "data");
        if (created == null || getString(created, "id") == null) {
            return null;
        }
        JSONObject createdAttributes = getObject(created, "attributes");
        if (createdAttributes == null) {
            // Missing attributes become an empty object so that the id can still be added to it.
            createdAttributes = new JSONObject();
        }
        // put returns the same object, so the attributes come back with the entry id added.
        return createdAttributes.put("id", getString(created, "id"));
    }

    /**
     * Changes attributes of a library entry and returns the attributes Kitsu saved.
     */
    private static JSONObject updateEntry(Context context, String libraryEntryId, String accessToken, String refreshToken, JSONObject changes) throws Exception {
        JSONObject data = new JSONObject();
        // JSON:API requires the id in the body to match the one in the address.
        data.put("id", libraryEntryId);
        data.put("type", "library-entries");
        data.put("attributes", changes);
        // The Tokens object here is local, so a refresh updates the preferences but not the
        // caller's token strings.
        Reply response = request(context, new Tokens(accessToken, refreshToken, null), "PATCH",
                API_URL + "library-entries/" + encode(libraryEntryId), new JSONObject().put("data", data).toString());
        if (response.code == 401 || response.code == 403) {
            throw new UnauthorizedException();
        }
        // readJson throws for every other status but 200, which the callers report as ERROR.
        JSONObject attributes = getObject(getObject(readJson(response), "data"), "attributes");
        // An empty object is returned in place of null, so readEntry always has attributes to
        // read.
        return attributes == null ? new JSONObject() : attributes;
    }

    private static Result updateScore(Context context, String libraryEntryId, String accessToken, String refreshToken, Integer score) {
        try {
            JSONObject changes = new JSONObject();
            // A score of 8 is sent as 16. Null, 0 or a negative score sends JSON null.
            changes.put("ratingTwenty", score == null || score <= 0 ? JSONObject.NULL : score * 2);
            // The saved attributes are not needed here, so the result is dropped.
            updateEntry(context, libraryEntryId, accessToken, refreshToken, changes);
            return Result.SUCCESS;
        } catch (UnauthorizedException e) {
            return Result.UNAUTHORIZED;
        } catch (Exception e) {
            return Result.ERROR;
        }
    }

    private static Result deleteEntry(Context context, String libraryEntryId, String accessToken, String refreshToken) {
        try {
            Reply response = request(context, new Tokens(accessToken, refreshToken, null), "DELETE",
                    API_URL + "library-entries/" + encode(libraryEntryId), null);
            // Kitsu usually answers a delete with 204 No Content, and 200 is accepted as well.
            if (response.code == 204 || response.code == 200) {
                return Result.SUCCESS;
            }
            // Unlike the add and update paths, the refusal is read from the reply here rather than
            // caught as an exception.
            if (response.code == 401 || response.code == 403) {
                return Result.UNAUTHORIZED;
            }
        } catch (Exception e) {
        }
        // Every other status, and any exception, ends as ERROR.
        return Result.ERROR;
    }

    /**
     * The id of the user's favourite for one item (itemType "Anime" or "Manga"), or null.
     */
    private static String getFavoriteId(Context context, Tokens tokens, String userId, String itemType, String itemId) throws Exception {
        // One favourite is enough to know that the item is favoured, so only one is asked for.
        JSONArray data = getArray(readJson(request(context, tokens, "GET",
                API_URL + "favorites?filter[userId]=" + encode(userId) + "&filter[itemType]=" + itemType
                        + "&filter[itemId]=" + encode(itemId) + "&page[limit]=1", null)), "data");
        // The id is null when the item is not favoured.
        return data == null || data.length() == 0 ? null : getString(data.getJSONObject(0), "id");
    }

    /**
     * The media of one kind ("anime" or "manga") related to an anime or manga.
     */
    private static ArrayList<JSONObject> getRelatedMedia(Context context, Tokens tokens, String kind, String mediaId, String relatedKind) throws IOException {
        try {
            // Only the first page of relations is read, with their destinations included.
            JSONObject root = readJson(request(context, tokens, "GET",
                    API_URL + kind + "/" + encode(mediaId) + "/media-relationships?include=destination&page[limit]=" + CATALOGUE_PAGE, null));
            HashMap<String, JSONObject> included = getIncluded(root);
            ArrayList<JSONObject> related = new ArrayList<>(10);
            JSONArray data = getArray(root, "data");
            for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                JSONObject destination = getRelated(data.getJSONObject(i), "destination", included);
                // Destinations of the other kind, or missing from the included resources, are
                // skipped.
                if (destination != null && relatedKind.equals(getString(destination, "type"))) {
                    related.add(destination);
                }
            }
            return related;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The characters of an anime or manga, main ones first, each as {media character, character}.
     */
    private static ArrayList<JSONObject[]> getMediaCharacters(Context context, Tokens tokens, String kind, String mediaId) throws Exception {
        JSONObject root = readJson(request(context, tokens, "GET",
                API_URL + kind + "/" + encode(mediaId) + "/characters?include=character&page[limit]=" + CATALOGUE_PAGE, null));
        HashMap<String, JSONObject> included = getIncluded(root);
        // Two lists are filled and then joined, so main characters come first and each group keeps
        // Kitsu's order.
        ArrayList<JSONObject[]> main = new ArrayList<>(10), supporting = new ArrayList<>(10);
        JSONArray data = getArray(root, "data");
        for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
            JSONObject mediaCharacter = data.getJSONObject(i);
            JSONObject character = getRelated(mediaCharacter, "character", included);
            // Links to characters that were not included, or that have no id, are skipped.
            if (character != null && getString(character, "id") != null) {
                // Any role other than "main" counts as supporting.
                boolean isMain = "main".equals(getString(getObject(mediaCharacter, "attributes"), "role"));
                (isMain ? main : supporting).add(new JSONObject[] {mediaCharacter, character});
            }
        }
        main.addAll(supporting);
        return main;
    }

    private static ArrayList<ReviewBean> getReviews(Context context, Tokens tokens, String mediaType, String mediaId) throws IOException {
        try {
            JSONObject root = readJson(request(context, tokens, "GET",
                    API_URL + "reviews?filter[mediaType]=" + mediaType + "&filter[mediaId]=" + encode(mediaId)
                            + "&include=user&sort=-likesCount&page[limit]=" + CATALOGUE_PAGE, null));
            HashMap<String, JSONObject> included = getIncluded(root);
            ArrayList<ReviewBean> reviews = new ArrayList<>(10);
            JSONArray data = getArray(root, "data");
            for (int i = 0, len = data == null ? 0 : data.length(); i < len; i++) {
                JSONObject review = data.getJSONObject(i);
                JSONObject attributes = getObject(review, "attributes");
                // The author is resolved from the included users, and an author that was not
                // included leaves userAttributes null.
                JSONObject userAttributes = getObject(getRelated(review, "user", included), "attributes");
                String userName = getString(userAttributes, "name");
                String content = getString(attributes, "content");
                // Reviews without an author name or text are skipped.
                if (userName == null || content == null) {
                    continue;
                }
                // As for the other sources, the author goes to seriesId, the text to reviewerName
                // and the author's avatar to text, where the review list reads them
                ReviewBean bean = new ReviewBean(Source.KITSU, userName, content);
                bean.seriesId = userName;
                Integer rating = getInteger(attributes, "rating");
                // The rating is halved, so 17 gives 8.5, and a missing rating stays null.
                bean.score = rating == null ? null : rating / 2.0;
                bean.likeCount = getInteger(attributes, "likesCount");
                // getImage picks the largest available avatar size.
                bean.text = getImage(userAttributes, "avatar");
                reviews.add(bean);
            }
            return reviews;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * List beans for anime resources, sorted by title, with the library status of each from the
     * local KITSU library, and the genres when the categories are included.
     */
    private static ArrayList<AnimeBean> toAnimeBeans(Context context, ArrayList<JSONObject> animes, HashMap<String, JSONObject> included) throws IOException {
        ArrayList<AnimeBean> beans = new ArrayList<>(animes.size());
        // One database connection serves every bean and is closed in finally.
        DbManager dbm = null;
        try {
            if (context != null) {
                dbm = new DbManager(context);
                dbm.open();
            }
            for (JSONObject media : animes) {
                String id = getString(media, "id");
                // Media without an id are skipped.
                if (id == null) {
                    continue;
                }
                JSONObject attributes = getObject(media, "attributes");
                String cover = getImage(attributes, "posterImage");
                // The poster address is passed both as the image and as the cover.
                AnimeBean bean = new AnimeBean(Source.KITSU, id, getString(attributes, "canonicalTitle"),
                        getInteger(attributes, "episodeCount"), cover, cover, getAverageRating(attributes),
                        formatSubtype(getString(attributes, "subtype")), "current".equals(getString(attributes, "status")));
                // Without included resources, genres stay unset.
                if (included != null) {
                    bean.genres = getCategories(media, included);
                }
                if (dbm != null) {
                    // The list status comes from the local KITSU library and is null when the
                    // anime is not in it.
                    LibraryAnimeDetailBean libraryAnime = dbm.getLibraryAnimeDetail(Source.KITSU, id);
                    bean.status = libraryAnime == null ? null : libraryAnime.status;
                }
                beans.add(bean);
            }
        } catch (Exception e) {
            // Any failure, including a database one, is thrown as an IOException.
            throw new IOException(e);
        } finally {
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        // Null titles sort as "", so they come first.
        Collections.sort(beans, (anime1, anime2) -> (anime1.title == null ? "" : anime1.title).compareToIgnoreCase(anime2.title == null ? "" : anime2.title));
        return beans;
    }

    /**
     * List beans for manga resources, sorted by title, with the library status of each from the
     * local KITSU library. chapterCount holds the volumes and summary the format, as the manga
     * list shows them.
     */
    private static ArrayList<MangaBean> toMangaBeans(Context context, ArrayList<JSONObject> mangas) throws IOException {
        ArrayList<MangaBean> beans = new ArrayList<>(mangas.size());
        // The database is opened once only when a context is given, and closed in finally.
        DbManager dbm = null;
        try {
            if (context != null) {
                dbm = new DbManager(context);
                dbm.open();
            }
            for (JSONObject media : mangas) {
                String id = getString(media, "id");
                // Media without an id are skipped.
                if (id == null) {
                    continue;
                }
                JSONObject attributes = getObject(media, "attributes");
                // The count passed to the constructor is the volume total, and the subtype goes
                // into summary.
                MangaBean bean = new MangaBean(Source.KITSU, id, getString(attributes, "canonicalTitle"),
                        getInteger(attributes, "volumeCount"), getPageUrl("manga", media), getImage(attributes, "posterImage"),
                        getAverageRating(attributes), formatSubtype(getString(attributes, "subtype")),
                        attributes != null && attributes.optBoolean("nsfw", false));
                if (dbm != null) {
                    LibraryMangaDetailBean libraryManga = dbm.getLibraryMangaDetail(Source.KITSU, id);
                    // The list status is null when the manga is not in the local KITSU library.
                    bean.status = libraryManga == null ? null : libraryManga.status;
                }
                beans.add(bean);
            }
        } catch (Exception e) {
            // Any failure, including a database one, is thrown as an IOException.
            throw new IOException(e);
        } finally {
            if (dbm != null && dbm.isOpen()) {
                dbm.close();
            }
        }
        // The sort is case-insensitive, and null titles count as "".
        Collections.sort(beans, (manga1, manga2) -> (manga1.title == null ? "" : manga1.title).compareToIgnoreCase(manga2.title == null ? "" : manga2.title));
        return beans;
    }

    // ---------------------------------------------------------------------------------------
    // JSON:API reading

    /**
     * Copies status, progress and dates of a library entry to an anime bean.
     */
    private static void readEntry(JSONObject attributes, AnimeDetailBean anime) {
        String status = getString(attributes, "status");
        // A missing status keeps the status the bean already had. The fields below are
        // overwritten, with null when absent.
        if (status != null) {
            anime.status = AnimeStatus.getStatusFromCode(Source.KITSU, status);
        }
        // A null progress sets episodesWatched to null.
        anime.episodesWatched = getInteger(attributes, "progress");
        anime.startDate = parseDate(getString(attributes, "startedAt"));
        anime.finishDate = parseDate(getString(attributes, "finishedAt"));
    }

    /**
     * Copies status, chapters and volumes read and dates of a library entry to a manga bean.
     */
    private static void readEntry(JSONObject attributes, MangaDetailBean manga) {
        String status = getString(attributes, "status");
        // An absent status leaves the bean's status unchanged.
        if (status != null) {
            manga.status = MangaStatus.getStatusFromCode(Source.KITSU, status);
        }
        manga.chaptersRead = getInteger(attributes, "progress");
        // volumesOwned holds the volumes read.
        manga.volumesRead = getInteger(attributes, "volumesOwned");
        manga.startDate = parseDate(getString(attributes, "startedAt"));
        manga.finishDate = parseDate(getString(attributes, "finishedAt"));
    }

    /**
     * The included resources of a document, keyed by "type/id".
     */
    private static HashMap<String, JSONObject> getIncluded(JSONObject root) throws Exception {
        HashMap<String, JSONObject> included = new HashMap<>();
        JSONArray array = getArray(root, "included");
        for (int i = 0, len = array == null ? 0 : array.length(); i < len; i++) {
            JSONObject resource = array.getJSONObject(i);
            // A key looks like "categories/12". A duplicate type and id keeps the resource listed
            // last.
            included.put(getString(resource, "type") + "/" + getString(resource, "id"), resource);
        }
        return included;
    }

    /**
     * The included resource that a to-one relationship points at, or null.
     */
    private static JSONObject getRelated(JSONObject resource, String relationship, HashMap<String, JSONObject> included) {
        // Every step yields null at a missing key. A to-many relationship, whose data is an array,
        // also gives null here.
        JSONObject linkage = getObject(getObject(getObject(resource, "relationships"), relationship), "data");
        // A linkage to a resource that was not included gives null.
        return linkage == null ? null : included.get(getString(linkage, "type") + "/" + getString(linkage, "id"));
    }

    /**
     * The included resources that a to-many relationship points at.
     */
    private static ArrayList<JSONObject> getRelatedList(JSONObject resource, String relationship, HashMap<String, JSONObject> included) throws Exception {
        ArrayList<JSONObject> related = new ArrayList<>(1);
        // A to-one relationship, whose data is an object, gives an empty list.
        JSONArray linkage = getArray(getObject(getObject(resource, "relationships"), relationship), "data");
        for (int i = 0, len = linkage == null ? 0 : linkage.length(); i < len; i++) {
            JSONObject link = linkage.getJSONObject(i);
            JSONObject item = included.get(getString(link, "type") + "/" + getString(link, "id"));
            // Links to resources that were not included are skipped.
            if (item != null) {
                related.add(item);
            }
        }
        return related;
    }

    private static ArrayList<String> getCategories(JSONObject media, HashMap<String, JSONObject> included) throws Exception {
        ArrayList<String> genres = new ArrayList<>(1);
        for (JSONObject category : getRelatedList(media, "categories", included)) {
            String genre = getString(getObject(category, "attributes"), "title");
            // Categories without a title, or with an empty one, are left out.
            if (genre != null && genre.length() > 0) {
                genres.add(genre);
            }
        }
        return genres;
    }

    /**
     * The titles other than the shown one, joined with ", ", or null.
     */
    private static String getAlternativeNames(JSONObject attributes, String title) throws Exception {
        ArrayList<String> names = new ArrayList<>(4);
        JSONObject titles = getObject(attributes, "titles");
        if (titles != null) {
            // Titles are taken in the order en, en_jp, ja_jp, followed by the abbreviations. Blank
            // titles, the shown title and repeated titles are skipped.
            for (String key : new String[] {"en", "en_jp", "ja_jp"}) {
                String name = getString(titles, key);
                if (name != null && name.trim().length() > 0 && !name.equals(title) && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        // getStrings returns an empty list when there are no abbreviations, so the loop needs no
        // null check.
        for (String name : getStrings(attributes, "abbreviatedTitles")) {
            if (name.trim().length() > 0 && !name.equals(title) && !names.contains(name)) {
                names.add(name);
            }
        }
        String alternativeNames = null;
        // The names ["A", "B"] give "A, B", and no names give null.
        for (String name : names) {
            alternativeNames = alternativeNames == null ? name : alternativeNames + ", " + name;
        }
        return alternativeNames;
    }

    private static String getCharacterName(JSONObject attributes) {
        // canonicalName is preferred, and name is the fallback.
        String name = getString(attributes, "canonicalName");
        return name != null ? name : getString(attributes, "name");
    }

    /**
     * The largest size of a Kitsu image object (posterImage, avatar, image), or null.
     */
    private static String getImage(JSONObject attributes, String name) {
        JSONObject image = getObject(attributes, name);
        // The first size that is present wins, so an image without "large" falls back to
        // "original". A missing image object gives null.
        for (String size : new String[] {"large", "original", "medium", "small", "tiny"}) {
            String url = getString(image, size);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private static String getPageUrl(String path, JSONObject resource) {
        // Library entries whose media was not included pass null here.
        if (resource == null) {
            return null;
        }
        String slug = getString(getObject(resource, "attributes"), "slug");
        // The slug is preferred, and without one the address ends with the resource id.
        return SITE_URL + path + "/" + (slug != null ? slug : getString(resource, "id"));
    }

    /**
     * The user's score of a library entry on the 0 to 10 scale, or null.
     */
    private static Integer getScore(JSONObject attributes) {
        Integer ratingTwenty = getInteger(attributes, "ratingTwenty");
        // Integer division rounds down, so a ratingTwenty of 15 gives 7.
        return ratingTwenty == null ? null : ratingTwenty / 2;
    }

    /**
     * Kitsu's average rating, a percentage, on the 0 to 10 scale; "82.5" gives 8.25.
     */
    private static Float getAverageRating(JSONObject attributes) {
        String averageRating = getString(attributes, "averageRating");
        try {
            // Text that is not a number gives null.
            return averageRating == null ? null : Float.parseFloat(averageRating) / 10f;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String getString(JSONObject o, String name) {
        // The has and isNull checks are needed because optString would return the text "null" for
        // a JSON null.
        return o != null && o.has(name) && !o.isNull(name) ? o.optString(name, null) : null;
    }

    private static Integer getInteger(JSONObject o, String name) {
        if (o != null && o.has(name) && !o.isNull(name)) {
            try {
                // getInt also accepts a number given as a string, such as "12", and truncates
                // fractions. Anything else gives null.
                return o.getInt(name);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static JSONObject getObject(JSONObject o, String name) {
        // optJSONObject gives null when the value is an array or a plain value.
        return o != null && o.has(name) && !o.isNull(name) ? o.optJSONObject(name) : null;
    }

    private static JSONArray getArray(JSONObject o, String name) {
        // optJSONArray gives null when the value is not an array.
        return o != null && o.has(name) && !o.isNull(name) ? o.optJSONArray(name) : null;
    }

    private static ArrayList<String> getStrings(JSONObject o, String name) {
        ArrayList<String> strings = new ArrayList<>(1);
        JSONArray array = getArray(o, name);
        for (int i = 0, len = array == null ? 0 : array.length(); i < len; i++) {
            // Null elements are skipped, and the returned list is never null.
            if (!array.isNull(i)) {
                strings.add(array.optString(i));
            }
        }
        return strings;
    }

    private static String encode(String value) throws IOException {
        // A null value is encoded as an empty string. URLEncoder writes a space as "+".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    // ---------------------------------------------------------------------------------------
    // Formats

    /**
     * Display text of a Kitsu media status; unknown values are returned unchanged.
     */
    private static String formatStatus(String status, boolean manga) {
        if (status != null) {
            switch (status) {
                case "current":
                    // "current" reads "Publishing" for manga and "Currently airing" for anime.
                    return manga ? "Publishing" : "Currently airing";
                case "finished":
                    return manga ? "Finished" : "Finished airing";
                case "upcoming":
                // "upcoming" and "unreleased" share the same text.
                case "unreleased":
                    return manga ? "Not yet published" : "Not yet aired";
                case "tba":
                    // "tba" reads the same for anime and manga.
                    return "TBA";
            }
        }
        // Null and unknown statuses fall through unchanged.
        return status;
    }

    /**
     * Display text of a Kitsu subtype: "TV", "OVA" and "ONA" as they are, "movie" as "Movie",
     * "oneshot" as "One shot".
     */
    private static String formatSubtype(String subtype) {
        if (subtype == null || subtype.length() == 0) {
            return subtype;
        }
        // Up to three letters are taken as an abbreviation, so "tv" gives "TV" and "ova" gives
        // "OVA".
        if (subtype.length() <= 3) {
            return subtype.toUpperCase(Locale.US);
        }
        // The one subtype whose display text is not built from its own letters.
        if ("oneshot".equals(subtype)) {
            return "One shot";
        }
        // Other subtypes get a capital first letter, so "manga" gives "Manga" and "special" gives
        // "Special".
        return subtype.substring(0, 1).toUpperCase(Locale.US) + subtype.substring(1);
    }

    /**
     * "start to end", "start to ?", "? to end" or null.
     */
    private static String formatDateRange(String startDate, String endDate) {
        if (startDate != null) {
            // "A" with no end gives "A to ?".
            return startDate + " to " + (endDate != null ? endDate : "?");
        }
        // An end without a start gives "? to B", and neither gives null.
        return endDate != null ? "? to " + endDate : null;
    }

    /**
     * A library date as the screens send it: the local calendar day at midnight UTC.
     */
    private static String formatDate(Date date) {
        // The day is formatted in the default time zone and then stamped as midnight UTC, so the
        // day sent matches the local calendar.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + "T00:00:00.000Z";
    }

    /**
     * The calendar day of a library date, as a local date; only the day is meant.
     */
    private static Date parseDate(String date) {
        // Text shorter than "yyyy-MM-dd" gives null.
        if (date == null || date.length() < 10) {
            return null;
        }
        try {
            // Only the first ten characters are parsed, in the default time zone, so
            // "2016-03-01T12:00:00.000Z" gives local midnight of that day.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.substring(0, 10));
        } catch (Exception e) {
            // A day that does not parse gives null.
            return null;
        }
    }

    private static Date parseDateTime(String dateTime) {
        // A missing timestamp gives null.
        if (dateTime == null) {
            return null;
        }
        try {
            // The format expects milliseconds and a literal Z, read as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(dateTime);
        } catch (Exception e) {
            // A timestamp in another form, such as one without milliseconds, falls back to its day
            // alone, at local midnight.
            return parseDate(dateTime);
        }
    }
}
