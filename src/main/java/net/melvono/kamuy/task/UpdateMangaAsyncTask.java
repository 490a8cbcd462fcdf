/*
 * Pushes one change to a manga list entry (chapters and volumes read, a rating, or a reading
 * status) to the list service the entry belongs to. It copies the same change to the other
 * services linked by a stored sync record, and after a successful primary update it writes the
 * matching fields into the local database. The constructor picks the kind of update and loads the
 * sync record. onPreExecute shows a progress dialog, doInBackground does the network and database
 * work and returns a result code, and onPostExecute dismisses the dialog and either posts a
 * library refresh event or shows an error. Only the primary service's call assigns the result
 * code; the mirror calls never do.
 */
package net.melvono.kamuy.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Constants.Type;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.SyncBean;
import net.melvono.kamuy.event.RefreshLibraryEvent;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes no input parameters and publishes no progress. Its Integer result is the code that
 * onPostExecute turns into a refresh event or an error message.
 */
public class UpdateMangaAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * The kind of change this task sends. The constructor sets it from which arguments are
     * non-null, and doInBackground branches on it.
     */
    public enum UpdateType {
        READ, STATUS, RATING;
    }

    /**
     * Must be an Activity when a remote update succeeds, because doInBackground casts it to
     * Activity to check isFinishing before writing locally. It is also used for preferences, the
     * dialog and the error message.
     */
    public Context context;
    /**
     * Id of the manga on the primary source. It is the key for the sync lookup and the local
     * database update, and it is sent directly to the MyAnimeList and Anime-Planet providers.
     */
    public String mangaSourceId;
    /**
     * Library entry id on the primary source. The Kitsu branches require it to be non-null, and
     * the AniList branches pass it through unchecked.
     */
    public String libraryId;
    /**
     * Used only by the Anime-Planet branches, to fetch the detail page that supplies the update
     * token.
     */
    public String slug;
    public Source source;
    /**
     * Either count may be null. A null count means that count is not being changed, and the local
     * READ write stores only the non-null counts.
     */
    public Integer chaptersRead;
    public Integer volumesRead;
    /**
     * Read only in the RATING branches.
     */
    public Integer rating;
    /**
     * A non-null status makes this a STATUS update, whatever the other arguments hold.
     */
    public MangaStatus status;
    /**
     * Stays null when status, both counts and rating are all null. doInBackground then matches no
     * branch and returns 0.
     */
    public UpdateType updateType;

    /**
     * Links this manga to its ids on the other services. It stays null when no record exists or
     * the lookup throws, and then the primary update is sent with no mirroring.
     */
    public SyncBean syncBean = null;

    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it is non-null by the
     * time onPostExecute runs.
     */
    public Dialog progressDialog;

    /**
     * The update kind follows a fixed precedence: status, then either count, then rating. For
     * example, status COMPLETED with chaptersRead 10 gives STATUS, and the 10 still goes along in
     * the status calls that accept counts. The sync record is read here, on the thread that
     * creates the task, before the task executes.
     */
    public UpdateMangaAsyncTask(Context context, String mangaSourceId, Source source, Integer chaptersRead, Integer volumesRead, Integer rating, MangaStatus status, String libraryId, String slug) {
        if (status != null) {
            updateType = UpdateType.STATUS;
        } else if (chaptersRead != null || volumesRead != null) {
            updateType = UpdateType.READ;
        } else if (rating != null) {
            updateType = UpdateType.RATING;
        }
        this.context = context;
        this.mangaSourceId = mangaSourceId;
        this.libraryId = libraryId;
        this.slug = slug;
        this.source = source;
        this.chaptersRead = chaptersRead;
        this.volumesRead = volumesRead;
        this.rating = rating;
        this.status = status;

        // Looks up the sync record by source, the MANGA type and mangaSourceId. Any exception is
        // swallowed, which leaves syncBean null and turns off mirroring.
        DbManager dbManager = new DbManager(context);
        try {
            dbManager.open();
            syncBean = dbManager.findSync(source, Type.MANGA, mangaSourceId);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
        } finally {
            // Closes only when open, since open itself may have been the call that threw.
            if (dbManager.isOpen()) {
                try {
                    dbManager.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible for the whole network
     * round trip.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate because this task publishes no progress.
        progressDialog = DialogHelper.createIndeterminateProgressDialog(context, context.getString(R.string.progress_dialog_updating));
        progressDialog.show();
    }

    /**
     * Runs off the UI thread. It branches first on updateType and then on source. Each branch
     * reads that service's credentials from the default shared preferences, makes the primary
     * call, mirrors the change to any services linked in syncBean, and finally writes the local
     * database if the primary call gave 1.
     */
    @Override
    public Integer doInBackground(Void... voids) {
        // Each provider's SUCCESS value is the comparison target: a primary call equal to it maps
        // to 1, and any other returned value maps to -3.
        KitsuProvider.Result kitsuProviderResult = KitsuProvider.Result.SUCCESS;
        AniListProvider.Result aniListProviderResult = AniListProvider.Result.SUCCESS;
        MyAnimeListProvider.Result myAnimeListProviderResult = MyAnimeListProvider.Result.SUCCESS;
        AnimePlanetProvider.Result animePlanetProviderResult = AnimePlanetProvider.Result.SUCCESS;

        // Result codes: 1 means the source service accepted the update, -1 means context, id or
        // source is missing, -2 means credentials are missing or Anime-Planet threw, and -3 means
        // the provider returned a non-success result. The value stays 0 when updateType is null or
        // the source matches no branch, and onPostExecute then shows nothing.
        Integer result = 0;
        // These locals are reused across branches. The same accessToken variable holds the Kitsu
        // token in one step and the AniList token in the next.
        String user;
        String password;
        String libId;
        String accessToken;
        String refreshToken;
        String userName;
        String userId;
        // Non-null only where the primary call is given a bean to fill. That is Kitsu in READ, and
        // MyAnimeList, Kitsu and AniList in STATUS. The local write uses it to store the values
        // the service reported back.
        MangaDetailBean mangaDetailBean = null;

        // This check runs before any branch, so a missing context, id or source skips the network
        // and the local write and gives -1 straight away.
        if (context == null || mangaSourceId == null || source == null) {
            result = -1;
        } else if (updateType == UpdateType.READ) {
            // MyAnimeList as the primary source: the update uses the stored user name and
            // password, then mirrors to Kitsu and AniList if the sync record links them.
            if (source == Source.MY_ANIME_LIST) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if (user != null && password != null) {
                    // The result is fixed before mirroring, and mirroring still runs when this
                    // call gives -3, because the syncBean check does not look at the result.
                    result = MyAnimeListProvider.updateManga(mangaSourceId, user, password, chaptersRead, volumesRead) == myAnimeListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            // Mirroring to Kitsu needs the access token, the refresh token and the
                            // user name. The user id is read but not checked, and it is passed
                            // only when a new library entry has to be added.
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    // Kitsu updates address a library entry, not a series. The
                                    // code looks for the user's existing entry for the linked
                                    // series, and if there is none, it adds one and reads the new
                                    // entry id from the bean that addManga filled, then updates
                                    // that entry.
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    KitsuProvider.updateManga(context, libId, accessToken, refreshToken, chaptersRead, volumesRead, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }

                        // Reaches AniList through the series id from the sync record and the
                        // AniList token, with status and rating passed as null so that only the
                        // counts are sent.
                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, null, chaptersRead, volumesRead, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.KITSU) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if (accessToken != null && refreshToken != null && libraryId != null) {
                    // Passed so that the Kitsu update can report the entry back. The local write
                    // then stores the status from this bean along with the counts.
                    mangaDetailBean = new MangaDetailBean();
                    result = KitsuProvider.updateManga(context, libraryId, accessToken, refreshToken, chaptersRead, volumesRead, mangaDetailBean) == kitsuProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        // Mirrors the counts to MyAnimeList only when both stored credentials are
                        // present. Nothing is recorded if they are absent.
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            if (user != null && password != null) {
                                MyAnimeListProvider.updateManga(syncBean.getMalSeriesId(), user, password, chaptersRead, volumesRead);
                            }
                        }

                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, null, chaptersRead, volumesRead, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANILIST) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if (accessToken != null) {
                    result = AniListProvider.updateManga(libraryId, accessToken, chaptersRead, volumesRead) == aniListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            if (user != null && password != null) {
                                MyAnimeListProvider.updateManga(syncBean.getMalSeriesId(), user, password, chaptersRead, volumesRead);
                            }
                        }

                        // The same Kitsu find-or-add-then-update sequence as in the MyAnimeList
                        // branch.
                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    KitsuProvider.updateManga(context, libId, accessToken, refreshToken, chaptersRead, volumesRead, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANIME_PLANET) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                if (user != null && password != null) {
                    try {
                        // The detail fetch must come first, because the update call needs the
                        // token it returns. Any exception from either call gives -2.
                        MangaDetailBean mangaDetail = AnimePlanetProvider.getMangaDetail(context, user, password, mangaSourceId, slug);
                        result = AnimePlanetProvider.updateManga(mangaSourceId, user, password, mangaDetail.getToken(), chaptersRead, volumesRead) == animePlanetProviderResult ? 1 : -3;
                    } catch (Exception e) {
                        result = -2;
                    }
                } else {
                    result = -2;
                }
            }

            // The local copy changes only after the remote service accepted the update, and only
            // while the Activity is still alive. A failed or rejected remote call leaves the local
            // row unchanged.
            if (context != null && !((Activity) context).isFinishing() && result.equals(1)) {
                DbManager dbManager = new DbManager(context);
                try {
                    dbManager.open();
                    dbManager.beginTransaction();
                    // A double-brace initializer: an anonymous HashMap subclass whose initializer
                    // reads this task's count fields. With chaptersRead 12 and volumesRead null,
                    // only chapters_read=12 is stored. The last branch runs only with both counts
                    // set, since READ is chosen only when at least one is non-null.
                    HashMap<String, Object> fieldsToUpdate = new HashMap<String, Object>() {{
                        if (chaptersRead != null && volumesRead == null) {
                            put("chapters_read", chaptersRead);
                        } else if (chaptersRead == null && volumesRead != null) {
                            put("volumes_read", volumesRead);
                        } else {
                            put("chapters_read", chaptersRead);
                            put("volumes_read", volumesRead);
                        }
                    }};
                    // Only the Kitsu READ path fills this bean, so only a Kitsu-sourced count
                    // update also refreshes the stored status.
                    if (mangaDetailBean != null) {
                        fieldsToUpdate.put("status", mangaDetailBean.getStatus());
                    }
                    // The row is found by source and mangaSourceId, the same pair the sync lookup
                    // used.
                    dbManager.updateManga(source, mangaSourceId, fieldsToUpdate);
                    // Marked successful only after updateManga returns, so an exception in
                    // building or applying the update skips this mark before endTransaction runs.
                    dbManager.setTransactionSuccessful();
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                } finally {
                    // The isOpen check keeps endTransaction and close from running when open
                    // failed.
                    if (dbManager.isOpen()) {
                        try {
                            dbManager.endTransaction();
                            dbManager.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else if (updateType == UpdateType.RATING) {
            if (source == Source.MY_ANIME_LIST) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if (user != null && password != null) {
                    // MyAnimeList rating as primary. The mirrors send the same rating to Kitsu via
                    // updateMangaScore and to AniList via updateMangaSync with the status and
                    // counts passed as null.
                    result = MyAnimeListProvider.updateMangaScore(mangaSourceId, user, password, rating) == myAnimeListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    // The Kitsu entry is resolved as in the READ branches, then
                                    // only the score is sent.
                                    KitsuProvider.updateMangaScore(context, libId, accessToken, refreshToken, rating);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }

                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, null, null, null, rating);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else
                    result = -2;
            } else if (source == Source.KITSU) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if (accessToken != null && refreshToken != null && libraryId != null) {
                    // Kitsu rating as primary, with the same libraryId requirement as the Kitsu
                    // READ branch.
                    result = KitsuProvider.updateMangaScore(context, libraryId, accessToken, refreshToken, rating) == kitsuProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            // This mirror call uses the MyAnimeList credentials exactly as they
                            // were read from preferences.
                            MyAnimeListProvider.updateMangaScore(syncBean.getMalSeriesId(), user, password, rating);
                        }

                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, null, null, null, rating);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANILIST) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if (accessToken != null) {
                    // AniList rating as primary, with libraryId passed without a check.
                    result = AniListProvider.updateMangaScore(libraryId, accessToken, rating) == aniListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            MyAnimeListProvider.updateMangaScore(syncBean.getMalSeriesId(), user, password, rating);
                        }

                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    KitsuProvider.updateMangaScore(context, libId, accessToken, refreshToken, rating);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANIME_PLANET) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                if (user != null && password != null) {
                    try {
                        MangaDetailBean mangaDetail = AnimePlanetProvider.getMangaDetail(context, user, password, mangaSourceId, slug);
                        // As in READ, the rating goes with the token from the freshly fetched
                        // detail page.
                        result = AnimePlanetProvider.updateMangaScore(mangaSourceId, user, password, mangaDetail.getToken(), rating) == animePlanetProviderResult ? 1 : -3;
                    } catch (Exception e) {
                        result = -2;
                    }
                } else {
                    result = -2;
                }
            }

            // Stores only the rating, and only after the primary service accepted it and the
            // Activity is not finishing.
            if (context != null && !((Activity) context).isFinishing() && result.equals(1)) {
                DbManager dbManager = new DbManager(context);
                try {
                    dbManager.open();
                    dbManager.beginTransaction();
                    dbManager.updateManga(source, mangaSourceId, new HashMap<String, Object>() {{
                        put("rating", rating);
                    }});
                    dbManager.setTransactionSuccessful();
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                } finally {
                    if (dbManager.isOpen()) {
                        try {
                            dbManager.endTransaction();
                            dbManager.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else if (updateType == UpdateType.STATUS) {
            if (source == Source.MY_ANIME_LIST) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if (user != null && password != null) {
                    mangaDetailBean = new MangaDetailBean();
                    // The MyAnimeList status call also carries the counts, which may be null,
                    // given to the constructor.
                    result = MyAnimeListProvider.updateManga(mangaSourceId, user, password, status, chaptersRead, volumesRead, mangaDetailBean) == myAnimeListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    // The Kitsu mirror sends only the status; no counts are
                                    // mirrored here.
                                    KitsuProvider.updateManga(context, libId, accessToken, refreshToken, status, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }

                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    // The AniList mirror sends only the status, with counts and
                                    // rating passed as null.
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, status, null, null, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else
                    result = -2;
            } else if (source == Source.KITSU) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if (accessToken != null && refreshToken != null && libraryId != null) {
                    mangaDetailBean = new MangaDetailBean();
                    // The Kitsu status call, unlike the MyAnimeList and AniList ones, gets no
                    // counts.
                    result = KitsuProvider.updateManga(context, libraryId, accessToken, refreshToken, status, mangaDetailBean) == kitsuProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            if (user != null && password != null) {
                                // The MyAnimeList mirror carries the counts along with the status
                                // but passes no bean, so nothing it returns reaches the local
                                // write.
                                MyAnimeListProvider.updateManga(syncBean.getMalSeriesId(), user, password, status, chaptersRead, volumesRead, null);
                            }
                        }

                        if (syncBean.getAniListSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateMangaSync(syncBean.getAniListSeriesId(), accessToken, status, null, null, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANILIST) {
                accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if (accessToken != null) {
                    mangaDetailBean = new MangaDetailBean();
                    // AniList status as primary: it takes the counts, and it fills the bean that
                    // the local write reads.
                    result = AniListProvider.updateManga(libraryId, accessToken, status, chaptersRead, volumesRead, mangaDetailBean) == aniListProviderResult ? 1 : -3;
                    if (syncBean != null) {
                        if (syncBean.getMalSeriesId() != null) {
                            user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            if (user != null && password != null) {
                                MyAnimeListProvider.updateManga(syncBean.getMalSeriesId(), user, password, status, chaptersRead, volumesRead, null);
                            }
                        }

                        if (syncBean.getKitsuSeriesId() != null) {
                            accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && userName != null) {
                                try {
                                    libId = KitsuProvider.getLibraryIdManga(context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                    if (libId == null) {
                                        MangaDetailBean mangaDetail = new MangaDetailBean();
                                        KitsuProvider.addManga(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, mangaDetail);
                                        libId = mangaDetail.getSourceLibraryId();
                                    }
                                    KitsuProvider.updateManga(context, libId, accessToken, refreshToken, status, null);
                                } catch (Throwable t) {
                                    String error = t.getMessage();
                                }
                            }
                        }
                    }
                } else {
                    result = -2;
                }
            } else if (source == Source.ANIME_PLANET) {
                user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                password = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                if (user != null && password != null) {
                    try {
                        MangaDetailBean mangaDetail = AnimePlanetProvider.getMangaDetail(context, user, password, mangaSourceId, slug);
                        // The Anime-Planet status call fills no bean, so the local write for this
                        // source stores the status alone.
                        result = AnimePlanetProvider.updateManga(mangaSourceId, user, password, mangaDetail.getToken(), status) == animePlanetProviderResult ? 1 : -3;
                    } catch (Exception e) {
                        result = -2;
                    }
                } else {
                    result = -2;
                }
            }

            // Runs only after a primary result of 1, with the same Activity check as the other
            // kinds.
            if (context != null && !((Activity) context).isFinishing() && result.equals(1)) {
                DbManager dbManager = new DbManager(context);
                try {
                    dbManager.open();
                    dbManager.beginTransaction();
                    // The status is always written. Each other field is added only when the
                    // provider left a non-null value in the bean, so a provider that reports no
                    // finish date leaves the stored finish_date unchanged.
                    HashMap<String, Object> fieldsToUpdate = new HashMap<String, Object>() {{
                        put("status", status);
                    }};
                    if (mangaDetailBean != null) {
                        if (mangaDetailBean.getChaptersRead() != null) {
                            fieldsToUpdate.put("chapters_read", mangaDetailBean.getChaptersRead());
                        }
                        if (mangaDetailBean.getVolumesRead() != null) {
                            fieldsToUpdate.put("volumes_read", mangaDetailBean.getVolumesRead());
                        }
                        if (mangaDetailBean.getStartDate() != null) {
                            fieldsToUpdate.put("start_date", mangaDetailBean.getStartDate());
                        }
                        if (mangaDetailBean.getFinishDate() != null) {
                            fieldsToUpdate.put("finish_date", mangaDetailBean.getFinishDate());
                        }
                    }
                    // All the collected fields go in one updateManga call inside the transaction.
                    dbManager.updateManga(source, mangaSourceId, fieldsToUpdate);
                    dbManager.setTransactionSuccessful();
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                } finally {
                    if (dbManager.isOpen()) {
                        try {
                            dbManager.endTransaction();
                            dbManager.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // This is 0 when no branch assigned a code, meaning updateType is null or the source is
        // none of the four handled.
        return result;
    }

    /**
     * Runs on the UI thread with the code from doInBackground.
     */
    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The dismiss is guarded and its exceptions are swallowed, so a dialog that can't be
        // dismissed does not stop the result handling below.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                String errorMessage = e.getMessage();
            }
        }

        // 1 posts a RefreshLibraryEvent on the default EventBus so subscribers can reload the
        // library.
        if (result == 1) {
            EventBus.getDefault().post(new RefreshLibraryEvent());
        } else if (result < 0) {
            Utils.showMessage(context, R.string.msg_generic_error);
        }
    }
}
