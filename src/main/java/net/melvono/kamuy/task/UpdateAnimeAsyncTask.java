/*
 * Pushes one change to a library entry (episodes watched, list status or rating) to the user's
 * account on the entry's source site, writes the same change to the local database, and asks the
 * library to refresh. The constructor picks the kind of change from which arguments are non-null
 * and loads the entry's cross-site id mapping. onPreExecute shows a progress dialog.
 * doInBackground reads per-site credentials from default shared preferences, calls the source
 * provider, repeats the change on other linked sites and returns a status code. onPostExecute
 * closes the dialog and then either posts a refresh event or shows a failure message.
 */
package net.melvono.kamuy.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.SyncBean;
import net.melvono.kamuy.event.RefreshLibraryEvent;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.LiveChartProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.provider.MyDramaListProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * The context given to this task must be an Activity. doInBackground casts it to check isFinishing
 * before every local write, and onPreExecute builds a dialog from it.
 */
public class UpdateAnimeAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * This context serves preferences, the database, the dialog and the failure message. It is the
     * same object in all four lifecycle steps, so the task keeps it alive until onPostExecute.
     */
    public Context context;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it is null until the
     * task is executed.
     */
    public Dialog progressDialog;
    /**
     * Local key of the entry. It is used for the sync lookup and the local row update, and it is
     * the remote id sent to MyAnimeList, AnimePlanet, MyDramaList and LiveChart when they are the
     * source.
     */
    public String animeId;
    /**
     * Remote id used when Kitsu or AniList is the source. The Kitsu branches require it to be
     * non-null and report -2 otherwise. In the Kitsu calls it sits in the argument position that
     * the mirror path fills with a library id.
     */
    public String sourceAnimeId;
    /**
     * Read only by the AnimePlanet branches, which pass it with animeId to getAnimeDetail to fetch
     * the entry's page token.
     */
    public String animePlanetSlug;
    /**
     * Decides which provider branch runs inside the chosen update type. A source with no branch
     * there gives 0.
     */
    public Constants.Source source;
    /**
     * Requested episode count. In the LiveChart branch it is overwritten with the count the
     * provider reports back, so the local write stores that value instead.
     */
    public Integer episodesWatched;
    /**
     * Score sent by the RATING branches, and also passed to LiveChart together with the episode
     * count.
     */
    public Integer rating;
    /**
     * New list status. A non-null status normally selects STATUS, except for LiveChart when an
     * episode count is also given.
     */
    public Constants.AnimeStatus status;
    /**
     * Set once in the constructor. Only the matching branch of doInBackground runs, and a null
     * value makes doInBackground return 0.
     */
    public UpdateType updateType;
    /**
     * Ids of the same title on other sites, loaded in the constructor. It stays null when no
     * mapping is found or the lookup throws, and then every mirror step is skipped.
     */
    public SyncBean syncBean = null;

    /**
     * The single field a task run changes. It selects one of three parallel branches in
     * doInBackground, each with its own remote calls and its own local columns.
     */
    public enum UpdateType {
        WATCH, STATUS, RATING
    }

    /**
     * Only the type choice, field copies and sync lookup happen here; no network work is done
     * until execute runs doInBackground.
     */
    public UpdateAnimeAsyncTask(Context context, String animeId, Constants.Source source, Integer episodesWatched, Integer rating, Constants.AnimeStatus status, String sourceAnimeId, String animePlanetSlug) {
        // Priority when several values are given: status beats episodes, which beats rating. For
        // example, (status=COMPLETED, episodes=12, rating=8) on Kitsu gives STATUS, and the rating
        // is ignored. LiveChart with both status and episodes gives WATCH, because only the WATCH
        // branch has a LiveChart case, and that case sends episodes, status and rating in one
        // call. If all three are null, updateType stays null.
        updateType = null;
        if (source == Constants.Source.LIVECHART && status != null && episodesWatched != null) {
            updateType = UpdateType.WATCH;
        }
        else if (status != null) {
            updateType = UpdateType.STATUS;
        }
        else if (episodesWatched != null) {
            updateType = UpdateType.WATCH;
        }
        else if (rating != null) {
            updateType = UpdateType.RATING;
        }
        this.context = context;
        this.animeId = animeId;
        this.sourceAnimeId = sourceAnimeId;
        this.animePlanetSlug = animePlanetSlug;
        this.source = source;
        this.episodesWatched = episodesWatched;
        this.rating = rating;
        this.status = status;
        // The mapping is read once, on the thread that builds the task, so doInBackground reads
        // only the cached syncBean. Any exception is swallowed and leaves syncBean null.
        DbManager db = new DbManager(context);
        try {
            db.open();
            syncBean = db.findSync(source, Constants.Type.ANIME, animeId);
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // close is attempted only when open succeeded. A failure while closing is ignored, so
            // the constructor never throws from this cleanup.
            if (db.isOpen()) {
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The dialog is built from the context, so execute must be called while that context can
        // still show windows. The dialog stays up until onPostExecute.
        progressDialog = DialogHelper.createIndeterminateProgressDialog(context, context.getString(R.string.progress_updating_entry));
        progressDialog.show();
    }

    // 1: updated, 0: nothing to update, -1: missing arguments,
    // -2: no credentials or request failed, -3: provider returned an error
    @Override
    public Integer doInBackground(Void... params) {
        // Each provider's SUCCESS value is held here and compared by identity with the value that
        // provider returns. Any other value maps to -3; LiveChart maps to -2 instead.
        AnimePlanetProvider.Result animePlanetResult = AnimePlanetProvider.Result.SUCCESS;
        MyDramaListProvider.Result myDramaListResult = MyDramaListProvider.Result.SUCCESS;
        KitsuProvider.Result kitsuResult = KitsuProvider.Result.SUCCESS;
        AniListProvider.Result aniListResult = AniListProvider.Result.SUCCESS;
        MyAnimeListProvider.Result myAnimeListResult = MyAnimeListProvider.Result.SUCCESS;
        // success holds 0, returned for a source the branch does not handle or a null updateType.
        // returnCode keeps -1 only when context, animeId or source is null, since every inner path
        // assigns it.
        Integer success = 0;
        Integer returnCode = -1;
        if (context != null && animeId != null && source != null) {
            String accessToken;
            String refreshToken;
            String user;
            String password;
            // WATCH sends the new episode count to the source, then repeats it on linked sites.
            // Only the source's own result sets returnCode. Mirror results are discarded, and the
            // Kitsu and AniList mirror calls catch and drop any Throwable.
            if (updateType == UpdateType.WATCH) {
                // Filled only by the Kitsu and LiveChart cases. When it is non-null, the status it
                // carries is also written to the local row.
                AnimeDetailBean animeDetail = null;
                if (source == Constants.Source.MY_ANIME_LIST) {
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                    // Missing MyAnimeList credentials give -2 and skip both the update and the
                    // mirrors.
                    if (user != null && password != null) {
                        // Example: the provider returns SUCCESS, so returnCode is 1. Any other
                        // result value gives -3, but the mirrors below still run.
                        MyAnimeListProvider.Result provResult = MyAnimeListProvider.updateAnime(animeId, user, password, episodesWatched);
                        returnCode = (provResult == myAnimeListResult) ? 1 : -3;

                        // The mirrors depend only on syncBean and on the linked ids being
                        // non-null, not on whether the source call succeeded.
                        if (syncBean != null) {
                            // Kitsu mirror: it needs the stored access token, refresh token and
                            // user name. The Kitsu user id is read but not required to be non-null
                            // before addAnime receives it.
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        // A null library id means the user has no Kitsu entry for
                                        // the linked series. addAnime then creates one and records
                                        // its library id in animeSync, and that id is used for the
                                        // update.
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        // The trailing null means no detail bean is filled, so
                                        // nothing from Kitsu's reply reaches the local row.
                                        KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, episodesWatched, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                            // Across the branches, updateAnimeSync's last three arguments are
                            // status, episodes and rating, and only the field being changed is
                            // non-null.
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, null, episodesWatched, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.KITSU) {
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    // Kitsu as source needs both tokens and sourceAnimeId. Missing any of them
                    // gives -2 without a network call.
                    if (accessToken != null && refreshToken != null && sourceAnimeId != null) {
                        animeDetail = new AnimeDetailBean();
                        // animeDetail is filled by the provider. Its status is later written to
                        // the local row with the episode count.
                        KitsuProvider.Result provResult = KitsuProvider.updateAnime(this.context, sourceAnimeId, accessToken, refreshToken, episodesWatched, animeDetail);
                        returnCode = (provResult == kitsuResult) ? 1 : -3;

                        if (syncBean != null) {
                            // The MyAnimeList mirror runs only when both a stored user and a
                            // stored password exist.
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                if (user != null && password != null) {
                                    MyAnimeListProvider.updateAnime(syncBean.getMalSeriesId(), user, password, episodesWatched);
                                }
                            }
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, null, episodesWatched, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANILIST) {
                    // AniList as source needs only a stored access token. The update goes to
                    // sourceAnimeId and fills no detail bean, so only episodes_watched is written
                    // locally.
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    if (accessToken != null) {
                        AniListProvider.Result provResult = AniListProvider.updateAnime(sourceAnimeId, accessToken, episodesWatched);
                        returnCode = (provResult == aniListResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                if (user != null && password != null) {
                                    MyAnimeListProvider.updateAnime(syncBean.getMalSeriesId(), user, password, episodesWatched);
                                }
                            }
                            // Same find-or-add step as the Kitsu mirror in the MyAnimeList case:
                            // look up the library id, add the series when it is absent, then
                            // update.
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, episodesWatched, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANIME_PLANET) {
                    // AnimePlanet needs a per-entry token. getAnimeDetail fetches it by animeId
                    // and slug, then updateAnime sends it with the count. Any Exception from
                    // either call becomes -2, including a NullPointerException from a null detail.
                    // No linked sites are mirrored.
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if (user != null && password != null) {
                        try {
                            AnimeDetailBean planetDetail = AnimePlanetProvider.getAnimeDetail(this.context, user, password, animeId, animePlanetSlug);
                            AnimePlanetProvider.Result provResult = AnimePlanetProvider.updateAnime(animeId, user, password, planetDetail.getToken(), episodesWatched);
                            returnCode = (provResult == animePlanetResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.MY_DRAMA_LIST) {
                    // MyDramaList requires a user id, user name and password. An Exception from
                    // the call maps to -2, and there is no mirroring.
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);
                    if (userId != null && user != null && password != null) {
                        try {
                            MyDramaListProvider.Result provResult = MyDramaListProvider.updateAnime(animeId, userId, user, password, episodesWatched);
                            returnCode = (provResult == myDramaListResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.LIVECHART) {
                    LiveChartProvider.Result provResult;
                    // LiveChart receives status and rating alongside the count in one call, which
                    // is why the constructor routes LiveChart tasks that carry both status and
                    // episodes to WATCH.
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
                    String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);
                    animeDetail = new AnimeDetailBean();
                    animeDetail.setEpisodesWatched(episodesWatched);

                    if (user != null && password != null) {
                        // animeDetail was seeded with the requested episode count, and the
                        // provider may change it. The value read back replaces episodesWatched, so
                        // the local row stores the count LiveChart ended with. Unlike the other
                        // sources, a LiveChart failure maps to -2, not -3, and its user id is not
                        // required to be non-null.
                        provResult = LiveChartProvider.updateAnime(animeId, episodesWatched, status, rating, userId, user, password, animeDetail);
                        episodesWatched = animeDetail.getEpisodesWatched();
                        returnCode = (provResult == LiveChartProvider.Result.SUCCESS) ? 1 : -2;
                    }
                    else returnCode = -2;
                }
                else returnCode = success;
                // The local row is written only after the source confirmed the update and only
                // while the Activity is not finishing. If it is finishing, the remote change stays
                // but the local row keeps its old values.
                if (context != null && !((Activity) context).isFinishing() && returnCode.equals(1)) {
                    // These final copies are what the anonymous map initializer reads. For
                    // LiveChart the count here is the one read back from the provider, not the
                    // requested one.
                    final Integer finalEpisodesWatched = episodesWatched;
                    final AnimeDetailBean finalAnimeDetail = animeDetail;
                    DbManager db = new DbManager(context);
                    try {
                        db.open();
                        // The update runs in a transaction. setTransactionSuccessful is reached
                        // only if updateAnime does not throw, and endTransaction then close run in
                        // finally whenever the database is open.
                        db.beginTransaction();
                        // The double-brace initializer makes an anonymous HashMap subclass. The
                        // serial warning is suppressed because that subclass declares no
                        // serialVersionUID.
                        @SuppressWarnings("serial")
                        HashMap<String, Object> updates = new HashMap<String, Object>() {{
                            put("episodes_watched", finalEpisodesWatched);
                        }};
                        // Only Kitsu and LiveChart fill animeDetail in this branch, so only they
                        // also replace the local status.
                        if (finalAnimeDetail != null) {
                            updates.put("status", finalAnimeDetail.getStatus());
                        }
                        // Keys are local column names. Only the columns put in the map are passed
                        // for this entry of this source.
                        db.updateAnime(source, animeId, updates);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        // When open failed, neither endTransaction nor close runs. Exceptions
                        // during cleanup are dropped, so the result code is already fixed at this
                        // point.
                        if (db.isOpen()) {
                            try {
                                db.endTransaction();
                                db.close();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            else if (updateType == UpdateType.RATING) {
                if (source == Constants.Source.MY_ANIME_LIST) {
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                    if (user != null && password != null) {
                        // The MyAnimeList score result alone decides 1 or -3. The mirrors below
                        // run either way.
                        MyAnimeListProvider.Result provResult = MyAnimeListProvider.updateAnimeScore(animeId, user, password, rating);
                        returnCode = (provResult == myAnimeListResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        // The Kitsu score mirror reuses the find-or-add step, so a
                                        // linked series missing from the Kitsu library is first
                                        // added and then scored.
                                        KitsuProvider.updateAnimeScore(this.context, libraryId, accessToken, refreshToken, rating);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, null, null, rating);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.KITSU) {
                    // Kitsu scoring, like the Kitsu episode update, needs both tokens and
                    // sourceAnimeId, and it targets sourceAnimeId.
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    if (accessToken != null && refreshToken != null && sourceAnimeId != null) {
                        KitsuProvider.Result provResult = KitsuProvider.updateAnimeScore(this.context, sourceAnimeId, accessToken, refreshToken, rating);
                        returnCode = (provResult == kitsuResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                MyAnimeListProvider.updateAnimeScore(syncBean.getMalSeriesId(), user, password, rating);
                            }
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, null, null, rating);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANILIST) {
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    if (accessToken != null) {
                        // AniList scoring uses sourceAnimeId and the stored access token. Mirrors
                        // go to MyAnimeList and to Kitsu through find-or-add.
                        AniListProvider.Result provResult = AniListProvider.updateAnimeScore(sourceAnimeId, accessToken, rating);
                        returnCode = (provResult == aniListResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                MyAnimeListProvider.updateAnimeScore(syncBean.getMalSeriesId(), user, password, rating);
                            }
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        KitsuProvider.updateAnimeScore(this.context, libraryId, accessToken, refreshToken, rating);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANIME_PLANET) {
                    // Here the detail is a local of this branch and is used only for its token,
                    // never for the local write.
                    AnimeDetailBean animeDetail = null;
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if (user != null && password != null) {
                        try {
                            animeDetail = AnimePlanetProvider.getAnimeDetail(this.context, user, password, animeId, animePlanetSlug);
                            // Order matters: the token comes from the detail fetch, so a failed
                            // fetch aborts the score update and gives -2.
                            AnimePlanetProvider.Result provResult = AnimePlanetProvider.updateAnimeScore(animeId, user, password, animeDetail.getToken(), rating);
                            returnCode = (provResult == animePlanetResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.MY_DRAMA_LIST) {
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);
                    if (userId != null && user != null && password != null) {
                        try {
                            // MyDramaList scoring takes the same three stored values as its
                            // episode update.
                            MyDramaListProvider.Result provResult = MyDramaListProvider.updateAnimeScore(animeId, userId, user, password, rating);
                            returnCode = (provResult == myDramaListResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else returnCode = success;
                // Only the rating column is written, and the initializer reads the rating field
                // directly.
                if (context != null && !((Activity) context).isFinishing() && returnCode.equals(1)) {
                    DbManager db = new DbManager(context);
                    try {
                        db.open();
                        db.beginTransaction();
                        @SuppressWarnings("serial")
                        HashMap<String, Object> updates = new HashMap<String, Object>() {{
                            put("rating", rating);
                        }};
                        db.updateAnime(source, animeId, updates);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        if (db.isOpen()) {
                            try {
                                db.endTransaction();
                                db.close();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            else if (updateType == UpdateType.STATUS) {
                AnimeDetailBean animeDetail = null;
                if (source == Constants.Source.MY_ANIME_LIST) {
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                    if (user != null && password != null) {
                        animeDetail = new AnimeDetailBean();
                        // The MyAnimeList status call also carries episodesWatched, which is null
                        // unless the caller supplied it too.
                        MyAnimeListProvider.Result provResult = MyAnimeListProvider.updateAnime(animeId, user, password, status, episodesWatched, animeDetail);
                        returnCode = (provResult == myAnimeListResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        // The status mirror to Kitsu uses the same find-or-add
                                        // path. The null bean means Kitsu's reply is not kept.
                                        KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, status, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        // Only status is sent to AniList here. Episodes and score
                                        // are null, so the provider is asked to change only the
                                        // status.
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, status, null, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.KITSU) {
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    if (accessToken != null && refreshToken != null && sourceAnimeId != null) {
                        animeDetail = new AnimeDetailBean();
                        // Kitsu as source fills animeDetail, so values Kitsu returns with the new
                        // status can reach the local row.
                        KitsuProvider.Result provResult = KitsuProvider.updateAnime(this.context, sourceAnimeId, accessToken, refreshToken, status, animeDetail);
                        returnCode = (provResult == kitsuResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                if (user != null && password != null) {
                                    // This mirror call passes a null detail bean, so its reply is
                                    // not kept.
                                    MyAnimeListProvider.updateAnime(syncBean.getMalSeriesId(), user, password, status, episodesWatched, null);
                                }
                            }
                            if (syncBean.getAniListSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    try {
                                        AniListProvider.updateAnimeSync(syncBean.getAniListSeriesId(), accessToken, status, null, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANILIST) {
                    accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    if (accessToken != null) {
                        animeDetail = new AnimeDetailBean();
                        // AniList as source takes status and episodes and fills animeDetail for
                        // the local write.
                        AniListProvider.Result provResult = AniListProvider.updateAnime(sourceAnimeId, accessToken, status, episodesWatched, animeDetail);
                        returnCode = (provResult == aniListResult) ? 1 : -3;

                        if (syncBean != null) {
                            if (syncBean.getMalSeriesId() != null) {
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                                password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                                if (user != null && password != null) {
                                    MyAnimeListProvider.updateAnime(syncBean.getMalSeriesId(), user, password, status, episodesWatched, null);
                                }
                            }
                            if (syncBean.getKitsuSeriesId() != null) {
                                accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                if (accessToken != null && refreshToken != null && user != null) {
                                    try {
                                        String libraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, syncBean.getKitsuSeriesId());
                                        if (libraryId == null) {
                                            AnimeDetailBean animeSync = new AnimeDetailBean();
                                            KitsuProvider.addAnime(context, syncBean.getKitsuSeriesId(), userId, false, accessToken, refreshToken, animeSync);
                                            libraryId = animeSync.getSourceLibraryId();
                                        }
                                        KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, status, null);
                                    } catch (Throwable t) {
                                        t.getMessage();
                                    }
                                }
                            }
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.ANIME_PLANET) {
                    user = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if (user != null && password != null) {
                        try {
                            // AnimePlanet status follows the same token-then-update order as its
                            // episode update. It fills no animeDetail, so only status is written
                            // locally.
                            AnimeDetailBean planetDetail = AnimePlanetProvider.getAnimeDetail(this.context, user, password, animeId, animePlanetSlug);
                            AnimePlanetProvider.Result provResult = AnimePlanetProvider.updateAnime(animeId, user, password, planetDetail.getToken(), status);
                            returnCode = (provResult == animePlanetResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else if (source == Constants.Source.MY_DRAMA_LIST) {
                    String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);
                    if (userId != null && user != null && password != null) {
                        try {
                            // MyDramaList status: an Exception maps to -2, a non-SUCCESS result to
                            // -3, and there is no mirroring.
                            MyDramaListProvider.Result provResult = MyDramaListProvider.updateAnime(animeId, userId, user, password, status);
                            returnCode = (provResult == myDramaListResult) ? 1 : -3;
                        } catch (Exception e) {
                            returnCode = -2;
                        }
                    }
                    else returnCode = -2;
                }
                else returnCode = success;
                if (context != null && !((Activity) context).isFinishing() && returnCode.equals(1)) {
                    final AnimeDetailBean finalAnimeDetail = animeDetail;
                    DbManager db = new DbManager(context);
                    try {
                        db.open();
                        db.beginTransaction();
                        @SuppressWarnings("serial")
                        HashMap<String, Object> updates = new HashMap<String, Object>() {{
                            put("status", status);
                        }};
                        // Example: Kitsu fills episodes 12 and a finish date but no start date.
                        // The map gets status, episodes_watched=12 and finish_date, and start_date
                        // is left out.
                        if (finalAnimeDetail != null) {
                            if (finalAnimeDetail.getEpisodesWatched() != null) {
                                updates.put("episodes_watched", finalAnimeDetail.getEpisodesWatched());
                            }
                            if (finalAnimeDetail.getStartDate() != null) {
                                updates.put("start_date", finalAnimeDetail.getStartDate());
                            }
                            if (finalAnimeDetail.getFinishDate() != null) {
                                updates.put("finish_date", finalAnimeDetail.getFinishDate());
                            }
                        }
                        // The same transaction and cleanup pattern as the other two branches
                        // applies here.
                        db.updateAnime(source, animeId, updates);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.getMessage();
                    } finally {
                        if (db.isOpen()) {
                            try {
                                db.endTransaction();
                                db.close();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            else returnCode = success;
        }
        return returnCode;
    }

    /**
     * onPreExecute runs before this, so progressDialog is set. Errors from dismiss are swallowed,
     * so the result handling below still runs.
     */
    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // 1 triggers a library refresh over EventBus, and 0 shows nothing. Any negative code (-1,
        // -2 or -3) shows the same failure message. The result is never null, so unboxing here
        // cannot throw.
        if (result == 1) {
            EventBus.getDefault().post(new RefreshLibraryEvent());
        }
        else if (result < 0) {
            Utils.showMessage(context, R.string.msg_update_failed);
        }
    }

}
