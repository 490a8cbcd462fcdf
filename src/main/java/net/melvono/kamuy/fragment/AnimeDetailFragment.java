/*
 * Shows the detail page for one anime and lets the user manage that entry in their list on the
 * page's source. onCreateView reads the source and id from the arguments, starts LoadAsyncTask,
 * and bindDetail fills the views from the loaded AnimeDetailBean, which the views, the options
 * menu and every task then share. Button and menu handlers each start one AsyncTask (add, remove,
 * status, score, episodes or the other fields) that calls the source's service, writes a success
 * to the local database through DbManager, and then updates detail and the updated flag on the
 * main thread. A nested search dialog finds the same title on another source and records the
 * pairing in syncBean, and the status, score and episode tasks then repeat their change on each
 * paired service.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.melvono.kamuy.R;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.listener.LinkOnLongClickListener;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.provider.MyDramaListProvider;
import net.melvono.kamuy.widget.SelectDateButton;
import net.melvono.kamuy.widget.SelectNumberButton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimeDetailFragment extends Fragment implements IChanged {
    /**
     * Source of the page, set in onCreateView from the PARAM_SOURCE code. Every library task and
     * onPrepareOptionsMenu branch on this value to choose which service to call and which menu
     * items to show.
     */
    public Constants.Source source;
    /**
     * Detail shared by the views, the menu and all tasks. It stays null until LoadAsyncTask
     * delivers a bean. The tasks change fields on this same object in place, so the buttons
     * redrawn by updateLibraryButtons show the new values without a reload.
     */
    public AnimeDetailBean detail;
    public String animeId;
    public String animeName;
    public String animeUrl;
    /**
     * Becomes true after any successful library change or a resync call, and is reported through
     * wasUpdated. Nothing in this class sets it back to false.
     */
    public boolean updated = false;

    /**
     * Records that the page's entry is paired with the entry id right on the source whose code is
     * left, then re-reads syncBean and refreshes the menu. Does nothing when the activity is
     * missing or finishing, or when no detail has loaded yet.
     */
    public static void updateSourceSync(AnimeDetailFragment thisClass, String left, String right) {
        DbManager dbManager;
        Constants.Type type = Constants.Type.ANIME;
        Activity activity = thisClass.getActivity();
        AnimeDetailBean detail = thisClass.detail;

        if (activity != null && !activity.isFinishing() && detail != null) {
            dbManager = new DbManager(activity);
            try {
                dbManager.open();
                // updateSync and findSync run in one transaction. If either throws,
                // setTransactionSuccessful is skipped, so endTransaction in the finally block
                // rolls back and syncBean keeps its old value.
                dbManager.database.beginTransaction();
                dbManager.updateSync(detail.source, type, detail.animeId, Constants.Source.getSourceFromCode(left), right);
                // syncBean is read back from the database rather than patched, so it also shows
                // pairings with the other services that were stored earlier.
                detail.syncBean = dbManager.findSync(detail.source, type, detail.animeId);
                dbManager.database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                // The transaction is ended and the manager closed only if open succeeded. Errors
                // while closing are ignored, so a database failure never reaches the click handler
                // that called this.
                if (dbManager.isOpen()) {
                    try {
                        dbManager.database.endTransaction();
                        dbManager.close();
                    } catch (Exception ex2) {
                    }
                }
            }
            // Rebuilding the menu makes onPrepareOptionsMenu read the new syncBean, so the link
            // item for this service turns into its unlink item.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Switches the library controls between two states. When detail is not linked, only the add
     * button shows. When it is linked, the add button hides and remove, status, rating and episode
     * buttons show with labels taken from detail. bindDetail calls this, and so does each task
     * after a success.
     */
    public final void updateLibraryButtons(View rootView, AnimeDetailBean detail) {
        if (detail.linked) {
            rootView.findViewById(R.id.buttonAddLibrary).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonRemoveLibrary).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonStatus).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonRating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonEpisodesWatched).setVisibility(View.VISIBLE);

            // A null status shows a dash. A status outside these five cases leaves whatever text
            // the button already had.
            if (detail.status == null) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText("-");
            } else if (detail.status == Constants.AnimeStatus.WATCHING) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_watching);
            } else if (detail.status == Constants.AnimeStatus.PLANTOWATCH) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_plantowatch);
            } else if (detail.status == Constants.AnimeStatus.COMPLETED) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_completed);
            } else if (detail.status == Constants.AnimeStatus.ONHOLD) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_onhold);
            } else if (detail.status == Constants.AnimeStatus.DROPPED) {
                ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_dropped);
            }

            // Plan to watch disables the rating and episode buttons, and any other status enables
            // them. A null status leaves their enabled state unchanged.
            if (detail.status != null) {
                rootView.findViewById(R.id.buttonRating).setEnabled(detail.status != Constants.AnimeStatus.PLANTOWATCH);
                rootView.findViewById(R.id.buttonEpisodesWatched).setEnabled(detail.status != Constants.AnimeStatus.PLANTOWATCH);
            }

            // A null or zero rating shows a dash. Otherwise the rating is used as an index into
            // entries_my_score. For example, 7 shows entry 7 when the array has more than 7
            // entries; otherwise it shows the text "7".
            if (detail.myRating == null || detail.myRating.equals(0)) {
                ((Button) rootView.findViewById(R.id.buttonRating)).setText("-");
            } else {
                String[] displayedValues = getResources().getStringArray(R.array.entries_my_score);
                if (detail.myRating < displayedValues.length) {
                    ((Button) rootView.findViewById(R.id.buttonRating)).setText(displayedValues[detail.myRating]);
                } else {
                    ((Button) rootView.findViewById(R.id.buttonRating)).setText(detail.myRating.toString());
                }
            }

            ((Button) rootView.findViewById(R.id.buttonEpisodesWatched)).setText(
                    (detail.episodesWatched != null ? detail.episodesWatched.toString() : "-") + " / " +
                    (detail.episodes != null ? detail.episodes.toString() : "-"));
        } else {
            // Not linked: only the add button is shown. The status, rating and episode buttons are
            // hidden rather than cleared, so their old labels stay in place until a later linked
            // bind.
            rootView.findViewById(R.id.buttonAddLibrary).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonRemoveLibrary).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonStatus).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonRating).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonEpisodesWatched).setVisibility(View.GONE);
        }
    }

    /**
     * Only inflates the menu. Which items are visible is decided each time in
     * onPrepareOptionsMenu, from source, detail and the saved logins.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_anime_detail, menu);
    }

    /**
     * Builds the page. It wires every library button, reads the arguments, loads the cover twice,
     * then either starts LoadAsyncTask or binds a detail the fragment already holds. The click
     * handlers read detail when they run, not when they are created, so they see the bean that
     * loads later.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not called at all.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_anime_detail, container, false);

        // Add to library. Only KITSU and ANILIST can add the entry as private. For them,
        // addPrivate turns true if any genre of the title is in that service's chosen-genre set,
        // or if the service's global private setting is on. For example, genres {Action, Drama}
        // with the set {Drama} give true. Every other source passes false.
        rootView.findViewById(R.id.buttonAddLibrary).setOnClickListener((v) -> {
            Boolean addPrivate = false;

            if (Constants.Source.KITSU == source) {
                Set<String> addPrivateGenres = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("setting_kitsu_add_private_genres", null);
                if (detail.genres != null && addPrivateGenres != null) {
                    for (String genre : detail.genres) {
                        if (addPrivateGenres.contains(genre)) {
                            addPrivate = true;
                        }
                    }
                }

                // The OR keeps a genre match even when the global setting is off, and turns the
                // flag on for every title when the setting is on.
                addPrivate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_kitsu_add_private", false) || addPrivate;
            } else if (Constants.Source.ANILIST == source) {
                Set<String> addPrivateGenres = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("setting_anilist_add_private_genres", null);
                if (detail.genres != null && addPrivateGenres != null) {
                    for (String genre : detail.genres) {
                        if (addPrivateGenres.contains(genre)) {
                            addPrivate = true;
                        }
                    }
                }

                addPrivate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_anilist_add_private", false) || addPrivate;
            }

            // The argument order (source, anime id, token, private flag) must match the indexes
            // AddLibraryAsyncTask.doInBackground reads. THREAD_POOL_EXECUTOR lets this run
            // alongside other tasks instead of waiting in the serial queue.
            new AddLibraryAsyncTask(getActivity()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, detail.token, addPrivate);
        });

        // The argument order (source, anime id, library entry id, token) matches
        // RemoveLibraryAsyncTask.doInBackground. KITSU and ANILIST delete by the library entry id,
        // and ANIME_PLANET needs the token.
        rootView.findViewById(R.id.buttonRemoveLibrary).setOnClickListener((v) -> {
            new RemoveLibraryAsyncTask(getActivity()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, detail.sourceLibraryId, detail.token);
        });

        // Status picker. The labels in items and the values in items2 are parallel arrays, so
        // index i of one must stay in step with index i of the other. Changing the order of either
        // one alone would send the wrong status.
        rootView.findViewById(R.id.buttonStatus).setOnClickListener((v) -> {
            String[] items = {
                    getString(R.string.status_anime_watching),
                    getString(R.string.status_anime_completed),
                    getString(R.string.status_anime_on_hold),
                    getString(R.string.status_anime_dropped),
                    getString(R.string.status_anime_plan_to_watch)
            };
            Constants.AnimeStatus[] items2 = {
                    Constants.AnimeStatus.WATCHING,
                    Constants.AnimeStatus.COMPLETED,
                    Constants.AnimeStatus.ONHOLD,
                    Constants.AnimeStatus.DROPPED,
                    Constants.AnimeStatus.PLANTOWATCH
            };

            // single-element holder so the dialog callbacks can change the selection
            List<Constants.AnimeStatus> items3 = Arrays.asList(new Constants.AnimeStatus[]{
                    detail.status
            });

            // The loop finds the index of the current status. When the status is null or not one
            // of the five, select stays 0 and the dialog opens with the first label checked.
            int select = 0;
            for (int i = 0; i < 5; i++) {
                if (items3.get(0) == items2[i]) {
                    select = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_status_title);
            // Tapping a choice only updates the holder. Nothing is sent until OK, and Cancel
            // discards the choice.
            builder.setSingleChoiceItems(items, select, (dialog, which) -> {
                items3.set(0, items2[which]);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            // A request is sent only when the choice differs from the current status. The sixth
            // argument is the total episode count, which StatusLibraryAsyncTask passes on to the
            // services as the episodes value.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (items3.get(0) != detail.status) {
                    new StatusLibraryAsyncTask(getActivity()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, items3.get(0), detail.sourceLibraryId, detail.token, detail.episodes);
                }
            });
            builder.show();
        });

        // Score picker with values 0 to 10. The formatter shows the label from entries_my_score
        // for each value, so that array needs at least 11 entries. The chosen number itself is
        // what gets sent as the score.
        rootView.findViewById(R.id.buttonRating).setOnClickListener((v) -> {
            String[] displayedValues = getResources().getStringArray(R.array.entries_my_score);

            NumberPicker np = new NumberPicker(getActivity());
            np.setMinValue(0);
            np.setMaxValue(10);
            // A null rating starts the picker at 0. updateLibraryButtons shows 0 as a dash, the
            // same as having no score.
            np.setValue(detail.myRating != null ? detail.myRating : 0);
            np.setFormatter(index -> displayedValues[index]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_rating_title);
            builder.setView(np);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // clearFocus commits a number typed into the picker's text field, so getValue
                // returns it instead of the previous value.
                np.clearFocus();
                Integer result = np.getValue();

                try {
                    // The argument order (source, anime id, score, library entry id, token)
                    // matches ScoreLibraryAsyncTask.doInBackground.
                    new ScoreLibraryAsyncTask(getActivity()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, result, detail.sourceLibraryId, detail.token);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            });
            builder.show();
        });

        // Episode picker. Its maximum is the total episode count, or 9999 when the total is null
        // or 0. For example, a 12-episode title allows 0 to 12, and a title with unknown length
        // allows 0 to 9999.
        rootView.findViewById(R.id.buttonEpisodesWatched).setOnClickListener((v) -> {
            NumberPicker np = new NumberPicker(getActivity());
            np.setMinValue(0);
            np.setMaxValue(detail.episodes == null || detail.episodes.equals(0) ? 9999 : detail.episodes);
            np.setValue(detail.episodesWatched != null ? detail.episodesWatched : 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_episodes_title);
            builder.setView(np);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                np.clearFocus();
                Integer result = np.getValue();

                // The picker's minimum is 0, so every value it returns passes this check. The task
                // then receives the number of watched episodes, not a change relative to the old
                // count.
                if (result != null && result.compareTo(0) >= 0) {
                    try {
                        new EpisodeLibraryAsyncTask(getActivity()).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, result, detail.sourceLibraryId, detail.token);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            });
            builder.show();
        });

        // The arguments must be set before the fragment is shown. PARAM_SOURCE carries the source
        // code, which getSourceFromCode turns into the enum value.
        final Bundle bundle = this.getArguments();
        this.source = Constants.Source.getSourceFromCode(bundle.getString("PARAM_SOURCE"));

        this.animeId = bundle.getString("PARAM_ID");
        this.animeName = bundle.getString("PARAM_NAME");
        this.animeUrl = bundle.getString("PARAM_URL");

        final String coverUrl = bundle.getString("PARAM_COVER_URL");

        // When a transition name is passed, the cover view takes it, so a shared element
        // transition from the previous screen can land on this image.
        String imageName = bundle.getString("PARAM_IMAGE_TRANSITION_NAME", null);
        if (imageName != null) {
            ViewCompat.setTransitionName(rootView.findViewById(R.id.ivCover), imageName);
        }

        rootView.setVisibility(View.VISIBLE);

        // RGB_565 stores two bytes per pixel instead of four, which halves the bitmap memory. The
        // thumbnail click listener is attached only after a successful load, so tapping the
        // placeholder does nothing.
        Picasso.get()
                .load(coverUrl)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.placeholder_cover)
                .fit()
                .centerCrop()
                .into((ImageView) rootView.findViewById(R.id.ivCover), new Callback() {
                    @Override
                    public void onSuccess() {
                        // The callback can arrive after the view has been destroyed. getView is
                        // called again here and checked for null instead of using the captured
                        // rootView.
                        View rootView = getView();

                        if (rootView != null) {
                            rootView.findViewById(R.id.ivCover).setOnClickListener((v) -> {
                                // The listener reads detail when tapped, so it passes the loaded
                                // bean even if the image finished loading first.
                                Utils.openThumbnail(v, detail);
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

        // The same URL is loaded again into the collapsing header, without a placeholder or a
        // callback.
        Picasso.get()
                .load(coverUrl)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .into((ImageView) rootView.findViewById(R.id.ivCoverCollapsible), null);

        // A detail that is still held, for example when the view is rebuilt for a fragment that
        // kept its instance, is bound directly without a new network load.
        if (this.detail == null) {
            new LoadAsyncTask(getActivity()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, animeUrl);
        } else {
            this.bindDetail(rootView, detail);
        }

        return rootView;
    }

    /**
     * Handles every menu action. Each handled id returns true, even when a guard skips the action,
     * so the activity does not act on the item. Ids not listed fall through to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the characters list through MainActivity. It needs both the URL and the id,
            // and it reads detail.title, so it relies on detail having loaded.
            case R.id.action_a_characters: {
                if (this.animeUrl != null && this.animeId != null) {
                    // An anonymous HashMap subclass whose instance initializer fills the map while
                    // it is being created. The number passed to the constructor is only an initial
                    // capacity and does not limit the entries.
                    HashMap<String, String> parameters = new HashMap<String, String>(3) {
                        {
                            put("PARAM_SOURCE", source.code);
                            put("PARAM_URL", animeUrl);
                            put("PARAM_ID", animeId);
                            put("PARAM_NAME", detail.title);
                        }
                    };

                    if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
                        ((MainActivity)this.getActivity()).openFragment(AnimeCharactersListFragment.class, null, parameters);
                    }
                }
                return true;
            }
            // The four copy actions share one handler. The inner switch chooses a clipboard label
            // and a value. Alternate names and the cover item read from detail, while link and
            // name come from the arguments, so those two work before detail loads.
            case R.id.context_a_altnames:
            case R.id.context_a_link:
            case R.id.context_a_cover:
            case R.id.context_a_name: {
                String urlToCopy = null;
                String labelToCopy = null;

                switch (item.getItemId()) {
                    case R.id.context_a_altnames:
                        labelToCopy = "Alternate names";
                        urlToCopy = this.detail != null ? this.detail.alternativeNames : null;
                        break;
                    case R.id.context_a_cover:
                        labelToCopy = "Cover link";
                        // The cover item copies detail.type. AnimeResultAdapter also loads type as
                        // the cover image URL of search results.
                        urlToCopy = this.detail != null ? this.detail.type : null;
                        break;
                    case R.id.context_a_link:
                        labelToCopy = "Link";
                        urlToCopy = animeUrl;
                        break;
                    case R.id.context_a_name:
                        labelToCopy = "Name";
                        urlToCopy = animeName;
                        break;
                }

                // Nothing is copied, and no message is shown, when the chosen value is null or the
                // activity is gone.
                if (urlToCopy != null && getActivity() != null) {
                    Context context = getActivity();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(labelToCopy, urlToCopy));

                    Utils.showMessage(context, R.string.msg_copy_nothing);
                }
                return true;
            }
            // Opens the edit dialog for the page's source. MY_ANIME_LIST shows dates, tags and
            // rewatch count. KITSU and ANILIST show dates, notes, private, favorite and rewatch
            // count. Other sources do nothing, and onPrepareOptionsMenu hides this item for
            // ANIME_PLANET and MY_DRAMA_LIST.
            case R.id.action_a_edit: {
                if (Constants.Source.MY_ANIME_LIST == this.source) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // The flags follow createEditDialogView's order: start date, finish date,
                    // tags, notes, private, favorite, rewatched. Each OK handler below reads only
                    // the views that its own flags show.
                    final View contentView = createEditDialogView(true, true, true, false, false, false, true);

                    builder.setTitle(R.string.dialog_edit_entry_title);
                    builder.setView(contentView);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // The edited values are written into detail before the task starts, so the
                    // page keeps them even if the request fails. For this source a null library id
                    // and false for private are sent, because the MAL branch of the task does not
                    // use them.
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Calendar startDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_start_date)).value;
                        detail.startDate = startDateCal != null ? startDateCal.getTime() : null;
                        Calendar finishDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_finish_date)).value;
                        detail.finishDate = finishDateCal != null ? finishDateCal.getTime() : null;
                        detail.customTags = ((EditText)contentView.findViewById(R.id.edit_note)).getText().toString();
                        detail.rewatched = ((SelectNumberButton)contentView.findViewById(R.id.manga_last_read_chapter)).currentValue;

                        // Positions match UpdateOthersLibraryAsyncTask: source, anime id, library
                        // id, start, finish, tags, notes and private at 0 to 7, then favorite data
                        // at 9 and rewatch count at 10.
                        new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, null,
                                detail.startDate, detail.finishDate, detail.customTags, null, false, null, null, detail.rewatched);
                    });
                    builder.show();
                } else if (Constants.Source.KITSU == this.source) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final View contentView = createEditDialogView(true, true, false, true, true, true, true);

                    builder.setTitle(R.string.dialog_edit_entry_title);
                    builder.setView(contentView);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Calendar startDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_start_date)).value;
                        detail.startDate = startDateCal != null ? startDateCal.getTime() : null;
                        Calendar finishDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_finish_date)).value;
                        detail.finishDate = finishDateCal != null ? finishDateCal.getTime() : null;
                        detail.note = ((EditText)contentView.findViewById(R.id.edit_sync_state)).getText().toString();
                        detail.privateEntry = ((CompoundButton)contentView.findViewById(R.id.edit_private_toggle)).isChecked();

                        // The favorite request is chosen by comparing the toggle with the stored
                        // favoriteId. Toggle on with no id sends a new FavoriteData, which means
                        // create. Toggle off with an id sends that id, which means delete. An
                        // unchanged toggle leaves note null, and no favorite request is made.
                        KitsuProvider.FavoriteData note = null;
                        boolean globalVal = ((CompoundButton)contentView.findViewById(R.id.edit_favorite_toggle)).isChecked();
                        if (globalVal && this.detail.favoriteId == null) {
                            note = new KitsuProvider.FavoriteData();
                        } else if (!globalVal && this.detail.favoriteId != null) {
                            note = new KitsuProvider.FavoriteData(this.detail.favoriteId);
                        }

                        detail.rewatched = ((SelectNumberButton)contentView.findViewById(R.id.manga_last_read_chapter)).currentValue;

                        // KITSU sends its library entry id and notes but null tags; it is the
                        // notes field, not tags, that the Kitsu branch of the task writes.
                        new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, detail.sourceLibraryId,
                                detail.startDate, detail.finishDate, null, detail.note, detail.privateEntry, null, note, detail.rewatched);
                    });
                    builder.show();
                } else if (Constants.Source.ANILIST == this.source) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final View contentView = createEditDialogView(true, true, false, true, true, true, true);

                    builder.setTitle(R.string.dialog_edit_entry_title);
                    builder.setView(contentView);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Calendar startDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_start_date)).value;
                        detail.startDate = startDateCal != null ? startDateCal.getTime() : null;
                        Calendar finishDateCal = ((SelectDateButton)contentView.findViewById(R.id.manga_finish_date)).value;
                        detail.finishDate = finishDateCal != null ? finishDateCal.getTime() : null;
                        detail.note = ((EditText)contentView.findViewById(R.id.edit_sync_state)).getText().toString();
                        detail.privateEntry = ((CompoundButton)contentView.findViewById(R.id.edit_private_toggle)).isChecked();

                        // Same three-way choice as for KITSU, built with AniList's FavoriteData,
                        // which the ANILIST branch of the task requires.
                        AniListProvider.FavoriteData note = null;
                        boolean globalVal = ((CompoundButton)contentView.findViewById(R.id.edit_favorite_toggle)).isChecked();
                        if (globalVal && this.detail.favoriteId == null) {
                            note = new AniListProvider.FavoriteData();
                        } else if (!globalVal && this.detail.favoriteId != null) {
                            note = new AniListProvider.FavoriteData(this.detail.favoriteId);
                        }

                        detail.rewatched = ((SelectNumberButton)contentView.findViewById(R.id.manga_last_read_chapter)).currentValue;

                        new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, detail.sourceLibraryId,
                                detail.startDate, detail.finishDate, null, detail.note, detail.privateEntry, null, note, detail.rewatched);
                    });
                    builder.show();
                }
                return true;
            }
            // The three link items open the search dialog for the chosen service, seeded with the
            // title. The dialog cannot be cancelled by tapping outside it, so it closes only
            // through its own buttons. detailFragment is handed over so that confirming can call
            // updateSourceSync on this page.
            case R.id.action_a_link_anilist:
            case R.id.action_a_link_kitsu:
            case R.id.action_a_link_mal: {
                if (this.detail != null) {
                    SearchDialogFragment searchDialogFragment = new SearchDialogFragment();

                    Bundle bundle = new Bundle();
                    // The item id picks the target source code. Any id other than the MAL and
                    // Kitsu items falls back to the AniList code.
                    bundle.putString("source", item.getItemId() == R.id.action_a_link_mal ? Constants.Source.MY_ANIME_LIST.code :
                            (item.getItemId() == R.id.action_a_link_kitsu ? Constants.Source.KITSU.code : Constants.Source.ANILIST.code));
                    bundle.putString("name", this.detail.title);
                    searchDialogFragment.setArguments(bundle);

                    searchDialogFragment.setCancelable(false);

                    searchDialogFragment.detailFragment = this;
                    searchDialogFragment.show(getChildFragmentManager(), "SEARCH");
                }
                return true;
            }
            // Opens the page URL through Utils.openURL when one was passed in the arguments.
            case R.id.action_a_browser: {
                if (this.animeUrl != null) {
                    Utils.openURL(getActivity(), this.animeUrl);
                }
                return true;
            }
            // Recommendations open with only source, URL and title; no id is passed, unlike the
            // other list pages.
            case R.id.action_a_recommendations: {
                if (this.animeUrl != null) {
                    HashMap<String, String> parameters = new HashMap<String, String>(3) {
                        {
                            put("PARAM_SOURCE", source.code);
                            put("PARAM_URL", animeUrl);
                            put("PARAM_NAME", detail.title);
                        }
                    };

                    if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
                        ((MainActivity)this.getActivity()).openFragment(AnimeListRecommendationsFragment.class, null, parameters);
                    }
                }
                return true;
            }
            // Related anime and related manga send the same five parameters, including the anime
            // type code, and differ only in the fragment class they open.
            case R.id.action_a_related_anime: {
                if (this.animeUrl != null && this.animeId != null) {
                    HashMap<String, Object> parameters = new HashMap<String, Object>(5) {
                        {
                            put("PARAM_SOURCE", source.code);
                            put("PARAM_URL", animeUrl);
                            put("PARAM_ID", animeId);
                            put("PARAM_NAME", detail.title);
                            put("PARAM_TYPE", Constants.Type.ANIME.code);
                        }
                    };

                    if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
                        ((MainActivity)this.getActivity()).openFragment(AnimeListRelatedFragment.class, null, parameters);
                    }
                }
                return true;
            }
            case R.id.action_a_related_manga: {
                if (this.animeUrl != null && this.animeId != null) {
                    HashMap<String, Object> parameters = new HashMap<String, Object>(5) {
                        {
                            put("PARAM_SOURCE", source.code);
                            put("PARAM_URL", animeUrl);
                            put("PARAM_ID", animeId);
                            put("PARAM_NAME", detail.title);
                            put("PARAM_TYPE", Constants.Type.ANIME.code);
                        }
                    };

                    if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
                        ((MainActivity)this.getActivity()).openFragment(MangaListRelatedFragment.class, null, parameters);
                    }
                }
                return true;
            }
            // Opens reviews with source, URL, id and title, and needs both URL and id to be
            // present.
            case R.id.action_a_reviews: {
                if (this.animeUrl != null && this.animeId != null) {
                    HashMap<String, String> parameters = new HashMap<String, String>(3) {
                        {
                            put("PARAM_SOURCE", source.code);
                            put("PARAM_URL", animeUrl);
                            put("PARAM_ID", animeId);
                            put("PARAM_NAME", detail.title);
                        }
                    };

                    if (this.getActivity() != null && this.getActivity() instanceof MainActivity) {
                        ((MainActivity)this.getActivity()).openFragment(AnimeReviewsListFragment.class, null, parameters);
                    }
                }
                return true;
            }
            // Shares the page with a system chooser: the title goes in the subject and the URL in
            // the text. It does nothing unless both were passed in the arguments.
            case R.id.action_a_share: {
                if (this.animeName != null && this.animeUrl != null) {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.animeName);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, this.animeUrl);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
                }
                return true;
            }
            // Unlinking follows updateSourceSync, but deletes the pairing row for the chosen
            // service instead of writing one. syncBean is then re-read, and the menu rebuilt so
            // the link item comes back.
            case R.id.action_a_unlink_anilist:
            case R.id.action_a_unlink_kitsu:
            case R.id.action_a_unlink_mal: {
                String sourceCode = item.getItemId() == R.id.action_a_unlink_mal ? Constants.Source.MY_ANIME_LIST.code :
                        (item.getItemId() == R.id.action_a_unlink_kitsu ? Constants.Source.KITSU.code : Constants.Source.ANILIST.code);
                DbManager dbManager;
                Constants.Type type = Constants.Type.ANIME;
                Activity activity = this.getActivity();
                AnimeDetailBean detail = this.detail;

                if (activity != null && !activity.isFinishing() && detail != null) {
                    dbManager = new DbManager(activity);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        // Only the sync row for the chosen service is removed. The page's own
                        // library entry and the other pairings stay.
                        dbManager.deleteSync(detail.source, type, detail.animeId, Constants.Source.getSourceFromCode(sourceCode));
                        detail.syncBean = dbManager.findSync(detail.source, type, detail.animeId);
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                    activity.invalidateOptionsMenu();
                }
                return true;
            }
        }
        // Returning false lets the activity or other fragments handle ids this fragment does not
        // know.
        return false;
    }

    /**
     * Sets item visibility before each display of the menu. Edit needs a linked entry on a source
     * other than ANIME_PLANET and MY_DRAMA_LIST. Browser, share and the copy items are always
     * shown, and the list pages show only for the sources that support them.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_a_edit).setVisible(this.source != Constants.Source.ANIME_PLANET &&
                this.source != Constants.Source.MY_DRAMA_LIST && this.detail != null && this.detail.linked);

        menu.findItem(R.id.action_a_browser).setVisible(true);

        menu.findItem(R.id.action_a_share).setVisible(true);
        menu.findItem(R.id.context_a_copy).setVisible(true);
        menu.findItem(R.id.context_a_name).setVisible(true);
        menu.findItem(R.id.context_a_altnames).setVisible(true);
        menu.findItem(R.id.context_a_link).setVisible(true);
        menu.findItem(R.id.context_a_cover).setVisible(true);

        menu.findItem(R.id.action_a_recommendations).setVisible(Constants.Source.MY_ANIME_LIST == this.source ||
                Constants.Source.ANIME_PLANET == this.source || Constants.Source.MY_DRAMA_LIST == this.source);

        menu.findItem(R.id.action_a_characters).setVisible(this.source != Constants.Source.MY_DRAMA_LIST);

        menu.findItem(R.id.action_a_reviews).setVisible(Constants.Source.MY_ANIME_LIST == this.source ||
                Constants.Source.KITSU == this.source || Constants.Source.ANIME_PLANET == this.source || Constants.Source.MY_DRAMA_LIST == this.source);

        menu.findItem(R.id.action_a_related_anime).setVisible(Constants.Source.MY_ANIME_LIST == this.source ||
                Constants.Source.KITSU == this.source || Constants.Source.ANILIST == this.source);

        menu.findItem(R.id.action_a_related_manga).setVisible(Constants.Source.MY_ANIME_LIST == this.source ||
                Constants.Source.KITSU == this.source || Constants.Source.ANILIST == this.source);

        // Link and unlink items are set only while the entry is linked. For each of the two other
        // services, both items hide when no login for that service is saved. Otherwise link shows
        // when syncBean has no id for that service and unlink shows when it has one. The items for
        // the page's own source are not touched here.
        if (this.detail != null && this.detail.linked) {
            // A stored MAL user name, Kitsu user id or AniList access token is taken as the sign
            // that the user has logged in to that service.
            String usernameMal = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("SETTINGS_SOURCE_MAL_USER", null);
            String useridKitsu = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
            String tokenAniList = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

            if (Constants.Source.MY_ANIME_LIST == this.source) {
                boolean kitsuId = this.detail.syncBean != null && this.detail.syncBean.kitsuSeriesId != null;
                boolean anilistId = this.detail.syncBean != null && this.detail.syncBean.aniListSeriesId != null;

                if (useridKitsu == null) {
                    menu.findItem(R.id.action_a_link_kitsu).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_kitsu).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_kitsu).setVisible(!kitsuId);
                    menu.findItem(R.id.action_a_unlink_kitsu).setVisible(kitsuId);
                }

                if (tokenAniList == null) {
                    menu.findItem(R.id.action_a_link_anilist).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_anilist).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_anilist).setVisible(!anilistId);
                    menu.findItem(R.id.action_a_unlink_anilist).setVisible(anilistId);
                }
            } else if (Constants.Source.KITSU == this.source) {
                boolean malId = this.detail.syncBean != null && this.detail.syncBean.malSeriesId != null;
                boolean anilistId = this.detail.syncBean != null && this.detail.syncBean.aniListSeriesId != null;

                if (usernameMal == null) {
                    menu.findItem(R.id.action_a_link_mal).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_mal).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_mal).setVisible(!malId);
                    menu.findItem(R.id.action_a_unlink_mal).setVisible(malId);
                }

                if (tokenAniList == null) {
                    menu.findItem(R.id.action_a_link_anilist).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_anilist).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_anilist).setVisible(!anilistId);
                    menu.findItem(R.id.action_a_unlink_anilist).setVisible(anilistId);
                }
            } else if (Constants.Source.ANILIST == this.source) {
                boolean malId = this.detail.syncBean != null && this.detail.syncBean.malSeriesId != null;
                boolean kitsuId = this.detail.syncBean != null && this.detail.syncBean.kitsuSeriesId != null;

                if (usernameMal == null) {
                    menu.findItem(R.id.action_a_link_mal).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_mal).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_mal).setVisible(!malId);
                    menu.findItem(R.id.action_a_unlink_mal).setVisible(malId);
                }

                if (useridKitsu == null) {
                    menu.findItem(R.id.action_a_link_kitsu).setVisible(false);
                    menu.findItem(R.id.action_a_unlink_kitsu).setVisible(false);
                } else {
                    menu.findItem(R.id.action_a_link_kitsu).setVisible(!kitsuId);
                    menu.findItem(R.id.action_a_unlink_kitsu).setVisible(kitsuId);
                }
            }
        }
    }

    /**
     * While this page is shown in MainActivity, pull-to-refresh is turned off, the navigation view
     * is hidden, and the action bar subtitle shows the anime name from the arguments. It does
     * nothing for other activities or while the activity is finishing.
     */
    @Override
    public void onResume() {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            if (this.getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)this.getActivity();
                mainActivity.swipeRefreshLayout.setEnabled(false);
                mainActivity.showNavigationView(false);

                mainActivity.getSupportActionBar().setSubtitle(animeName);
            }
        }

        super.onResume();
    }

    /**
     * Part of IChanged. It only marks the page as changed, so wasUpdated reports true afterwards.
     */
    @Override
    public void resync() {
        this.updated = true;
    }

    @Override
    public boolean wasUpdated() {
        return this.updated;
    }

    /**
     * Builds the edit form from the shared manga edit layout, which is used for anime as well.
     * Each flag either hides one field or fills it from detail, so detail must not be null. The
     * rewatch count reuses the last-read-chapter number button with the range 0 to 999.
     */
    public final View createEditDialogView(boolean showStartDate, boolean showFinishDate, boolean showTags, boolean showNotes, boolean showPrivate, boolean showFavorite, boolean showRewatched) {
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_manga_edit, null, false);

        if (!showStartDate) {
            // Hidden fields keep their default state. The OK handlers do not read them, because
            // each one passes the same flags it reads.
            contentView.findViewById(R.id.manga_start_date).setVisibility(View.GONE);
        } else {
            ((SelectDateButton)contentView.findViewById(R.id.manga_start_date)).init(R.string.edit_start_date, R.string.edit_start_date);
            ((SelectDateButton)contentView.findViewById(R.id.manga_start_date)).setValueDate(this.detail.startDate);
        }

        if (!showFinishDate) {
            contentView.findViewById(R.id.manga_finish_date).setVisibility(View.GONE);
        } else {
            ((SelectDateButton)contentView.findViewById(R.id.manga_finish_date)).init(R.string.edit_finish_date, R.string.edit_finish_date);
            ((SelectDateButton)contentView.findViewById(R.id.manga_finish_date)).setValueDate(this.detail.finishDate);
        }

        if (!showTags) {
            contentView.findViewById(R.id.layout_note).setVisibility(View.GONE);
        } else {
            ((EditText)contentView.findViewById(R.id.edit_note)).setText(this.detail.customTags);
        }

        if (!showNotes) {
            contentView.findViewById(R.id.layout_sync_state).setVisibility(View.GONE);
        } else {
            ((EditText)contentView.findViewById(R.id.edit_sync_state)).setText(this.detail.note);
        }

        if (!showPrivate) {
            contentView.findViewById(R.id.edit_private_toggle).setVisibility(View.GONE);
        } else {
            ((CompoundButton)contentView.findViewById(R.id.edit_private_toggle)).setChecked(this.detail.privateEntry);
        }

        if (!showFavorite) {
            contentView.findViewById(R.id.edit_favorite_toggle).setVisibility(View.GONE);
        } else {
            ((CompoundButton)contentView.findViewById(R.id.edit_favorite_toggle)).setChecked(this.detail.favoriteId != null);
        }

        if (!showRewatched) {
            contentView.findViewById(R.id.manga_last_read_chapter).setVisibility(View.GONE);
        } else {
            SelectNumberButton numberButton = (SelectNumberButton)contentView.findViewById(R.id.manga_last_read_chapter);
            numberButton.init(R.string.edit_rewatched, 0, 999);
            // currentValue is set directly, so updateText must follow it for the button to show
            // the number.
            numberButton.currentValue = this.detail.rewatched;
            numberButton.updateText();
        }

        return contentView;
    }

    /**
     * Stores the bean, then fills the page when a view exists. A null rootView still stores
     * detail, so the menu and tasks work. The order matters: the text rows and controls are filled
     * first, then the library buttons, and finally the menu rebuild, which reads the now-linked
     * state and syncBean.
     */
    public final void bindDetail(View rootView, AnimeDetailBean detail) {
        this.detail = detail;

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);

            // Each field goes through setTextOrHide, so a null value hides its whole table row. An
            // empty string leaves the row visible but blank.
            setTextOrHide(rootView, R.id.tvSynopsis, detail.synopsis);
            setTextOrHide(rootView, R.id.tvAlternativeNames, detail.alternativeNames);
            setTextOrHide(rootView, R.id.tvSeason, detail.season);
            setTextOrHide(rootView, R.id.tvEpisodes, detail.episodes != null ? detail.episodes.toString() : null);
            setTextOrHide(rootView, R.id.tvAnimeStatus, detail.animeStatus);
            setTextOrHide(rootView, R.id.tvAired, detail.aired);
            setTextOrHide(rootView, R.id.tvBroadcastTime, detail.broadcastTime);
            setTextOrHide(rootView, R.id.tvDirectors, detail.directors);
            setTextOrHide(rootView, R.id.tvProducers, detail.producers);
            setTextOrHide(rootView, R.id.tvWriters, detail.writers);
            setTextOrHide(rootView, R.id.tvStudios, detail.studios);
            setTextOrHide(rootView, R.id.tvSourceMaterial, detail.sourceMaterial);
            setTextOrHide(rootView, R.id.tvDuration, detail.duration);
            setTextOrHide(rootView, R.id.tvRating, detail.rating);
            setTextOrHide(rootView, R.id.tvRanking, detail.ranking);
            setTextOrHide(rootView, R.id.tvPopularity, detail.popularity);
            setTextOrHide(rootView, R.id.tvAgeRating, detail.ageRating);
            setTextOrHide(rootView, R.id.tvBackground, detail.background);

            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBarScore);
            // The score is multiplied by 5 and truncated. For example, 7.5 gives progress 37, and
            // a null score gives 0.
            ratingBar.setProgress(detail.score == null ? 0 : (int)(detail.score.floatValue() * 5));

            // With a promo video, its label is shown, and a long press on the cover goes to
            // LinkOnLongClickListener with the video link. Without one, the label keeps its layout
            // visibility.
            if (detail.promoVideo != null) {
                rootView.findViewById(R.id.tvPromoVideo).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivCover).setOnLongClickListener(new LinkOnLongClickListener(detail.promoVideo));
            }

            // Tapping the synopsis switches between three lines and no limit. A view whose maximum
            // is not three lines gets three on the first tap.
            rootView.findViewById(R.id.tvSynopsis).setOnClickListener((v) -> {
                TextView textView = (TextView)v;
                if (textView.getMaxLines() == 3) {
                    textView.setMaxLines(Integer.MAX_VALUE);
                } else {
                    textView.setMaxLines(3);
                }
            });

            // Tapping the alternative names copies the text currently shown in that view, not the
            // bean field.
            rootView.findViewById(R.id.tvAlternativeNames).setOnClickListener((v) -> {
                CharSequence englishTitle = ((TextView)v).getText();

                if (getActivity() != null) {
                    Context context = getActivity();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Alternate names", englishTitle));

                    Utils.showMessage(context, R.string.msg_copy_nothing);
                }
            });

            // Adds one rounded chip per genre to llGenres. The dp sizes are turned into pixels for
            // the screen density; on a 2.0 density screen, for example, 16 dp becomes a 32 px
            // corner radius.
            if (detail.genres != null) {
                LinearLayout genreList = (LinearLayout) rootView.findViewById(R.id.llGenres);

                int px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                int px16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                TypedValue value = new TypedValue();
                // Reads the accent and primary-dark colors from the theme, with 0 when an
                // attribute is missing. The TypedArray is recycled right after, as the platform
                // requires.
                TypedArray typedArray = getContext().obtainStyledAttributes(value.data, new int[] {
                        R.attr.colorAccent, R.attr.colorPrimaryDark });
                int colorPrimary = typedArray.getColor(0, 0);
                int colorPrimaryBorder = typedArray.getColor(1, 0);
                typedArray.recycle();
                int whitePrimaryColor = ContextCompat.getColor(getContext(), R.color.material_white);

                for (String g : detail.genres) {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.RECTANGLE);
                    // Eight values, x and y radius for each of the four corners, all 16 dp, give
                    // the chip its pill shape.
                    shape.setCornerRadii(new float[] { px16, px16, px16, px16, px16, px16, px16, px16 });
                    shape.setColor(colorPrimary);
                    shape.setStroke(px1, colorPrimaryBorder);

                    TextView genre = new TextView(getActivity());
                    genre.setText(g);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(px2, px2, px2, px2);
                    genre.setLayoutParams(layoutParams);
                    genre.setBackground(shape);
                    // The horizontal padding is twice the vertical padding: 8 dp at the sides and
                    // 4 dp at the top and bottom.
                    genre.setPadding(px4 * 2, px4, px4 * 2, px4);
                    genre.setTextColor(whitePrimaryColor);

                    genreList.addView(genre);
                }
            }

            // Openings and endings are each joined with newlines. When one list is empty, only
            // that list and its label are hidden. When both are empty, the shared themes header is
            // hidden too.
            if ((detail.openings != null && detail.openings.size() > 0) || (detail.endings != null && detail.endings.size() > 0)) {
                if (detail.openings != null && detail.openings.size() > 0) {
                    StringBuilder sb = new StringBuilder(100);

                    for (String item : detail.openings) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(item);
                    }

                    TextView textView = (TextView) rootView.findViewById(R.id.tvOpeningThemes);
                    textView.setText(sb.toString());
                } else {
                    rootView.findViewById(R.id.tvOpeningThemesLabel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tvOpeningThemes).setVisibility(View.GONE);
                }

                if (detail.endings != null && detail.endings.size() > 0) {
                    StringBuilder sb = new StringBuilder(100);

                    for (String item : detail.endings) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(item);
                    }

                    TextView textView = (TextView) rootView.findViewById(R.id.tvEndingThemes);
                    textView.setText(sb.toString());
                } else {
                    rootView.findViewById(R.id.tvEndingThemesLabel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tvEndingThemes).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.tvThemesLabel).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvOpeningThemesLabel).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvOpeningThemes).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvEndingThemesLabel).setVisibility(View.GONE);
                rootView.findViewById(R.id.tvEndingThemes).setVisibility(View.GONE);
            }

            // The buttons are updated after detail is stored, so they show the loaded linked
            // state, status, rating and episode counts.
            this.updateLibraryButtons(rootView, detail);

            // The menu is rebuilt because the edit, link and unlink items depend on the linked
            // state and syncBean, which are known only now.
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Sets text on a TextView found by id. A null text also hides the view's parent when that
     * parent is a TableRow, which removes the label with the value. A row is never shown again
     * here, and views that are missing or not TextViews are skipped.
     */
    public final void setTextOrHide(View container, @IdRes int viewId, CharSequence text) {
        if (container != null) {
            View view = container.findViewById(viewId);
            if (view != null && view instanceof TextView) {
                ((TextView)view).setText(text);
                if (text == null && view.getParent() instanceof TableRow) {
                    ((TableRow)view.getParent()).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Static entry used by LoadAsyncTask. It binds to the fragment's current view, which may be
     * null; in that case bindDetail only stores the bean.
     */
    public static void refreshDetail(AnimeDetailFragment thisClass, AnimeDetailBean d) {
        thisClass.bindDetail(thisClass.getView(), d);
    }

    /**
     * List adapter for search results in the link dialog. A null list counts as empty. Each row
     * gets a new view and convertView is not reused.
     */
    public static class AnimeResultAdapter extends BaseAdapter {
        public ArrayList<AnimeDetailBean> items;

        public AnimeResultAdapter(ArrayList<AnimeDetailBean> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int idx) {
            // A null list or an index out of range gives null instead of throwing.
            return items == null || idx < 0 || idx >= items.size() ? null : items.get(idx);
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_series_list_item_small, parent, false);

            AnimeDetailBean item = (AnimeDetailBean) getItem(idx);

            TextView text = (TextView)rootView.findViewById(R.id.series_title);
            text.setText(item == null ? "" : item.title);

            text = (TextView)rootView.findViewById(R.id.series_summary);
            // Builds a summary such as "S - Airing\n12 episodes" from season S, status Airing, 12
            // episodes and no air date. The dash appears only when both season and status are
            // present, and each missing part is left out.
            text.setText(item == null ? "" : ((item.season == null ? "" : item.season) +
                    (item.season == null || item.animeStatus == null ? "" : " - ") +
                    (item.animeStatus == null ? "" : item.animeStatus) +
                    (item.episodes == null ? "" : ("\n" + item.episodes.toString() + " episodes")) +
                    (item.aired == null ? "" : ("\n" + item.aired))));

            // In search results, type holds the cover image URL, which Picasso loads into the row
            // when it is present.
            if (item.type != null) {
                ImageView cover = (ImageView)rootView.findViewById(R.id.series_cover);

                Picasso.get()
                        .load(item.type)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(cover, null);
            }

            return rootView;
        }

        @Override
        public long getItemId(int idx) {
            // The row position doubles as its id, so ids are stable only while the list stays the
            // same.
            return idx;
        }
    }

    /**
     * Search dialog used to pair the page's entry with the same title on another service. It
     * searches for the title as soon as it opens, searches again one second after typing stops,
     * and on confirm stores the pairing and makes sure the chosen entry is in that service's list.
     */
    public static class SearchDialogFragment extends AppCompatDialogFragment {

        public ListView listView;
        public AnimeDetailFragment detailFragment;
        /**
         * Handler used to delay searches while the user types. onDestroyView removes every pending
         * callback, so a search queued just before closing never starts.
         */
        public Handler handler;
        public View loadingView;
        public String sourceCode;
        /**
         * Holds the latest search text. Each text change rewrites it.
         */
        public String query;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sourceCode = getArguments().getString("source");
            query = getArguments().getString("name");
            this.handler = new Handler();
        }

        @Override
        public void onDestroyView() {
            handler.removeCallbacksAndMessages(null);
            super.onDestroyView();
        }

        /**
         * The title is chosen from the source code: MAL and Kitsu have their own titles, and any
         * other code gets the AniList title.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Constants.Source source = Constants.Source.getSourceFromCode(sourceCode);
            getDialog().setTitle(source == Constants.Source.MY_ANIME_LIST ? R.string.dialog_link_mal_title :
                    (source == Constants.Source.KITSU ? R.string.dialog_link_kitsu_title : R.string.dialog_link_anilist_title));
            View rootView = inflater.inflate(R.layout.layout_search, container, false);

            TextView queryView = (TextView)rootView.findViewById(R.id.edit_search);
            queryView.setText(query);

            loadingView = rootView.findViewById(R.id.progress_loading);
            listView = (ListView) rootView.findViewById(R.id.list_results);
            // The results stay hidden behind the progress view until the first search finishes.
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            ((Button)rootView.findViewById(R.id.button_search)).setOnClickListener((v) -> {
                // The button_search button only dismisses the dialog; no pairing is saved.
                dismiss();
            });

            ((Button)rootView.findViewById(R.id.button_confirm)).setOnClickListener((v) -> {
                // getCheckedItemPosition returns -1 when nothing is checked, and this range check
                // sends that case to the plain dismiss below. A checked row only exists if the
                // list uses single-choice mode.
                int position = listView.getCheckedItemPosition();
                if (position >= 0 && position < listView.getCount()) {
                    String selectedId = ((AnimeDetailBean) listView.getItemAtPosition(position)).animeId;

                    // The pairing is written on the main thread before the background add starts.
                    // It stays even if the add then fails.
                    updateSourceSync(this.detailFragment, sourceCode, selectedId);

                    // Adds the anime in params[1] to the library of the source whose code is in
                    // params[0], then closes the dialog.
                    new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {
                            // For KITSU and ANILIST the entry is added only when no list entry
                            // exists for that user yet. For MY_ANIME_LIST the add is sent
                            // directly. An IOException in either check is ignored.
                            Constants.Source sourceFromCode = Constants.Source.getSourceFromCode(params[0]);
                            String animeId = params[1];
                            if (sourceFromCode == Constants.Source.MY_ANIME_LIST) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    // A null activity means the dialog is already detached, so the
                                    // add is skipped but the dialog still closes in onPostExecute.
                                    MyAnimeListProvider.addAnime(animeId, PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_USER", null), PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_PASSWORD", null));
                                }
                            } else if (sourceFromCode == Constants.Source.KITSU) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                    String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                    try {
                                        if (KitsuProvider.getLibraryEntryAnime(activity, userId, animeId, accessToken, refreshToken) == null) {
                                            // The entry is added as not private, with no bean to
                                            // receive the new library id, so this page never
                                            // learns the id on the other service.
                                            KitsuProvider.addAnime(activity, animeId, userId, Boolean.valueOf(false), accessToken, refreshToken, null);
                                        }
                                    } catch (IOException e) {
                                        e.getMessage();
                                    }
                                }
                            } else if (sourceFromCode == Constants.Source.ANILIST) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                    String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);
                                    try {
                                        if (AniListProvider.getEntryAnime(accessToken, userId, animeId) == null) {
                                            AniListProvider.addAnime(animeId, Boolean.valueOf(false), accessToken, null);
                                        }
                                    } catch (IOException e) {
                                        e.getMessage();
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // This runs on the main thread whatever the branch did, including an IO failure or an
                            // unknown source, so the dialog always closes.
                            dismiss();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceCode, selectedId);
                } else {
                    dismiss();
                }
            });

            (new LoadAsyncTask(this.getContext(), this.listView, this.loadingView))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceCode, query);

            // Searches as the user types, with a one-second delay. Each change clears the pending
            // callback and schedules a new one, so typing "abc" quickly runs one search for "abc".
            // The lambda captures the text as it was when scheduled.
            queryView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    query = s.toString();
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        (new LoadAsyncTask(getContext(), listView, loadingView))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceCode, s.toString());
                    }, 1000);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            return rootView;
        }

        /**
         * Runs one search on the chosen service and shows the results. The static runningTask
         * makes a newer search cancel the one still running. Once cancelled, a task does not reach
         * onPostExecute, so an older, slower search cannot replace newer results.
         */
        public static class LoadAsyncTask extends AsyncTask<String, Integer, ArrayList<AnimeDetailBean>> {
            /**
             * Static, so it is shared by every dialog instance. A search started in a second
             * dialog cancels one still running in the first.
             */
            public static AsyncTask runningTask;
            public ListView listView;
            public View loadingView;
            public Context context;

            public LoadAsyncTask(Context context, ListView listView, View loadingView) {
                this.listView = listView;
                this.loadingView = loadingView;
                this.context = context;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();

                if (runningTask != null) {
                    // cancel(true) also interrupts the worker thread when the request is blocked
                    // in a call that responds to interrupts.
                    runningTask.cancel(true);
                }
                runningTask = this;

                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public ArrayList<AnimeDetailBean> doInBackground(String... params) {
                // An unknown source, or an IOException, leaves the result null. AnimeResultAdapter
                // shows null as an empty list.
                ArrayList<AnimeDetailBean> detailBean = null;

                Constants.Source source = Constants.Source.getSourceFromCode(params[0]);
                if (source == Constants.Source.MY_ANIME_LIST) {
                    try {
                        String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                        detailBean = MyAnimeListProvider.searchAnime(user, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if (source == Constants.Source.KITSU) {
                    try {
                        String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                        String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                        detailBean = KitsuProvider.searchAnime(context, accessToken, refreshToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if (source == Constants.Source.ANILIST) {
                    try {
                        String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                        detailBean = AniListProvider.searchAnime(accessToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }

                return detailBean;
            }

            @Override
            public void onPostExecute(ArrayList<AnimeDetailBean> result) {
                super.onPostExecute(result);

                // Clearing runningTask here means the next search has nothing to cancel.
                runningTask = null;
                listView.setAdapter(new AnimeResultAdapter(result));
                listView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the edit-dialog fields (dates, tags or notes, private flag, favorite and rewatch
     * count) to the page's source. It returns 1 on success, -2 on failure, and -1 for a source it
     * does not handle. On success the same values go into the local anime row, and onPostExecute
     * only sets updated, because the OK handler already wrote them into detail.
     */
    public class UpdateOthersLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public Dialog dialog;
        public Context context;

        public UpdateOthersLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            dialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            // Starts as failure. A source whose credentials are missing therefore returns -2
            // without any request being made.
            Integer result = -2;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            String libraryId = (String) params[2];
            Date startDate = (Date)params[3];
            Date finishDate = (Date)params[4];
            String tags = (String)params[5];
            String notes = (String)params[6];
            // Unboxing requires a non-null Boolean at position 7; every caller passes one, with
            // false for the MAL source.
            boolean isPrivate = (Boolean)params[7];
            Object favoriteData = params[9];
            Integer rewatched = (Integer) params[10];

            // The MAL branch edits the entry through the website's edit form. It loads the form,
            // copies every named field so untouched values are sent back as they were, replaces
            // the dates, tags and times-watched fields, and posts the result back.
            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                if (user != null && password != null) {
                    MyAnimeListProvider.Result res = MyAnimeListProvider.Result.ERROR;

                    try {
                        final String urlCommand = "https://myanimelist.net/ownlist/anime/%1$s/edit";
                        final String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0";

                        Connection connection = Jsoup.connect(String.format(urlCommand, animeId));
                        connection.userAgent(userAgent).timeout(20000).maxBodySize(Integer.MAX_VALUE);
                        Document doc = connection.get();

                        boolean loggedIn = MyAnimeListProvider.isLoggedIn(doc);
                        // Logs in only when the page shows no logged-in user, then fetches the
                        // form again. If login fails, loggedIn stays false and the result is -2.
                        if (!loggedIn && MyAnimeListProvider.login(doc, user, password)) {
                            connection = Jsoup.connect(String.format(urlCommand, animeId));
                            connection.userAgent(userAgent).timeout(20000).maxBodySize(Integer.MAX_VALUE);
                            doc = connection.get();
                            loggedIn = true;
                        }

                        if (loggedIn) {
                            HashMap<String, String> payload = new HashMap<>();
                            // Inputs and textareas are sent with their current values, so fields
                            // this dialog does not edit keep their stored values.
                            Elements elements = doc.select("form#main-form input[name], form#main-form textarea[name]");
                            for (Element el : elements) {
                                payload.put(el.attr("name"), el.val());
                            }
                            // For each select, the value of its selected option is sent, or an
                            // empty string when no option is marked selected.
                            elements = doc.select("form#main-form select[name]");
                            for (Element el : elements) {
                                Elements options = el.select("option[selected]");
                                if (!options.isEmpty()) {
                                    payload.put(el.attr("name"), options.first().val());
                                } else {
                                    payload.put(el.attr("name"), "");
                                }
                            }
                            // The page's CSRF token is copied into the form data under the name
                            // the form expects; without a meta tag, none is sent.
                            elements = doc.select("meta[name=csrf_token]");
                            if (!elements.isEmpty()) {
                                payload.put("csrf_token", elements.first().attr("content"));
                            }

                            // This key is removed so it is left out of the post entirely.
                            payload.remove("add_anime[is_rewatching]");

                            // Calendar.MONTH counts from 0, hence the +1. For example, 5 March
                            // 2021 gives day 5, month 3, year 2021. A null date sends empty
                            // strings, which clear the date.
                            if (startDate != null) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(startDate);
                                payload.put("add_anime[start_date][day]", String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
                                payload.put("add_anime[start_date][month]", String.valueOf(c.get(Calendar.MONTH) + 1));
                                payload.put("add_anime[start_date][year]", String.valueOf(c.get(Calendar.YEAR)));
                            } else {
                                payload.put("add_anime[start_date][day]", "");
                                payload.put("add_anime[start_date][month]", "");
                                payload.put("add_anime[start_date][year]", "");
                            }
                            if (finishDate != null) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(finishDate);
                                payload.put("add_anime[finish_date][day]", String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
                                payload.put("add_anime[finish_date][month]", String.valueOf(c.get(Calendar.MONTH) + 1));
                                payload.put("add_anime[finish_date][year]", String.valueOf(c.get(Calendar.YEAR)));
                            } else {
                                payload.put("add_anime[finish_date][day]", "");
                                payload.put("add_anime[finish_date][month]", "");
                                payload.put("add_anime[finish_date][year]", "");
                            }
                            payload.put("add_anime[tags]", tags != null ? tags : "");
                            payload.put("add_anime[num_watched_times]", rewatched != null ? rewatched.toString() : "");

                            // The post goes to doc.location(), the final URL after any redirects,
                            // and uses the same address as the referrer.
                            connection = Jsoup.connect(doc.location());
                            connection.userAgent(userAgent).timeout(20000).method(Connection.Method.POST)
                                    .header("Content-Type", "application/x-www-form-urlencoded").referrer(doc.location());

                            for (Map.Entry<String, String> formItem : payload.entrySet()) {
                                connection.data(formItem.getKey(), formItem.getValue());
                            }
                            connection.execute();
                            // SUCCESS is set as soon as execute returns. Any exception before that
                            // point leaves the result at ERROR.
                            res = MyAnimeListProvider.Result.SUCCESS;
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }

                    result = res == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);

                if (accessToken != null && refreshToken != null && libraryId != null && userId != null) {
                    if (startDate == null) {
                        // A null start date is replaced by the current time. That date is sent,
                        // stored in the database, and copied back into detail.
                        startDate = Calendar.getInstance().getTime();
                    }
                    KitsuProvider.FavoriteData favorite = favoriteData != null && favoriteData instanceof KitsuProvider.FavoriteData ? (KitsuProvider.FavoriteData)favoriteData : null;
                    KitsuProvider.Result res = KitsuProvider.Result.ERROR;
                    // The date is formatted in the device's local time zone, and a fixed midnight
                    // UTC suffix is added. For example, 5 March 2021 becomes
                    // "2021-03-05T00:00:00.000Z".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                    try {
                        String url = String.format("https://kitsu.io/api/edge/library-entries/%1$s", libraryId);
                        // The notes go straight into a JSON string literal, so backslash, double
                        // quote and line breaks are escaped here. Backslashes are replaced first so the
                        // backslashes added for quotes are not doubled again. Unescaped, a note
                        // ending in a backslash would escape the closing quote of the field.
                        String escapedNotes = notes == null ? "" : notes.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
                        String started = startDate != null ? "\"" + format.format(startDate) + "T00:00:00.000Z\"" : "null";
                        String finished = finishDate == null ? "null" : "\"" + format.format(finishDate) + "T00:00:00.000Z\"";
                        // The PATCH body is JSON built by string formatting. A null rewatch count
                        // is sent as 0, and a null finish date as JSON null. For example, library
                        // id 42 with empty notes and not private gives notes "" and private false.
                        String body = String.format("{\"data\":{\"id\":\"%1$s\",\"attributes\":{\"notes\":\"%2$s\", \"private\":%3$s, \"reconsumeCount\":%4$s, \"startedAt\":%5$s, \"finishedAt\":%6$s},\"type\":\"library-entries\"}}",
                                libraryId, escapedNotes, Boolean.toString(isPrivate), rewatched == null ? "0" : rewatched.toString(), started, finished);

                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                                .build();

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(url);
                        requestBuilder.addHeader("Accept", "application/vnd.api+json");
                        requestBuilder.addHeader("Content-Type", "application/vnd.api+json");
                        requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
                        requestBuilder.method("PATCH", RequestBody.create(MediaType.parse("application/vnd.api+json"), body));
                        Response response = client.newCall(requestBuilder.build()).execute();

                        // On 401 or 403 the access token is refreshed once, and the same PATCH is
                        // sent again with the new token. If the refresh returns null, the first
                        // response is kept and the result is UNAUTHORIZED.
                        if (response.code() == 401 || response.code() == 403) {
                            accessToken = KitsuProvider.refreshAccessToken(this.context, refreshToken);
                            if (accessToken != null) {
                                Request.Builder retryBuilder = new Request.Builder();
                                retryBuilder.url(url);
                                retryBuilder.addHeader("Accept", "application/vnd.api+json");
                                retryBuilder.addHeader("Content-Type", "application/vnd.api+json");
                                retryBuilder.addHeader("Authorization", "Bearer " + accessToken);
                                retryBuilder.method("PATCH", RequestBody.create(MediaType.parse("application/vnd.api+json"), body));
                                // The first response is closed before it is replaced, so its
                                // connection is released.
                                response.close();
                                response = client.newCall(retryBuilder.build()).execute();
                            }
                        }
                        // Only the status code is read from here on, so the body is released now.
                        response.close();

                        // Only 200 counts as success. Any other code apart from 401 and 403 leaves
                        // the result at ERROR.
                        if (response.code() == 200) {
                            res = KitsuProvider.Result.SUCCESS;
                        } else if (response.code() == 401 || response.code() == 403) {
                            res = KitsuProvider.Result.UNAUTHORIZED;
                        }

                        // Favorite changes are sent only after a successful PATCH. With no
                        // favoriteId a favorite is created; otherwise the stored one is deleted by
                        // its id.
                        if (response.code() == 200 && favorite != null) {
                            OkHttpClient favoriteClient = new OkHttpClient.Builder()
                                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                                    .readTimeout(60000L, TimeUnit.MILLISECONDS)
                                    .build();

                            if (favorite.favoriteId == null) {
                                String favoriteBody = String.format("{\"data\":{\"relationships\":{\"item\":{\"data\":{\"type\":\"anime\",\"id\":\"%1$s\"}},\"user\":{\"data\":{\"type\":\"users\",\"id\":\"%2$s\"}}},\"type\":\"favorites\"}}",
                                        animeId, userId);

                                Request.Builder favoriteBuilder = new Request.Builder();
                                favoriteBuilder.url("https://kitsu.io/api/edge/favorites");
                                favoriteBuilder.addHeader("Accept", "application/vnd.api+json");
                                favoriteBuilder.addHeader("Content-Type", "application/vnd.api+json");
                                favoriteBuilder.addHeader("Authorization", "Bearer " + accessToken);
                                favoriteBuilder.method("POST", RequestBody.create(MediaType.parse("application/vnd.api+json"), favoriteBody));
                                Response favoriteResponse = favoriteClient.newCall(favoriteBuilder.build()).execute();

                                // A 201 reply is parsed, and its id is kept in mediaId only when
                                // the returned data has type "favorites". Any other reply leaves
                                // mediaId as the FavoriteData constructor set it.
                                if (favoriteResponse.code() == 201) {
                                    JSONObject jsonObject = new JSONObject(favoriteResponse.body().string());
                                    if (jsonObject.has("data") && !jsonObject.isNull("data") && jsonObject.get("data") instanceof JSONObject) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        if (data.has("id") && !data.isNull("id") && data.has("type") && !data.isNull("type")) {
                                            String favoriteId = data.getString("id");
                                            if ("favorites".equals(data.getString("type"))) {
                                                favorite.mediaId = favoriteId;
                                            }
                                        }
                                    }
                                }
                                favoriteResponse.close();
                            } else {
                                Request.Builder favoriteBuilder = new Request.Builder();
                                favoriteBuilder.url(String.format("https://kitsu.io/api/edge/favorites/%1$s", favorite.favoriteId));
                                favoriteBuilder.addHeader("Accept", "application/vnd.api+json");
                                favoriteBuilder.addHeader("Content-Type", "application/vnd.api+json");
                                favoriteBuilder.addHeader("Authorization", "Bearer " + accessToken);
                                favoriteBuilder.method("DELETE", RequestBody.create(MediaType.parse("application/vnd.api+json"), body));

                                // Only a 204 counts as a successful delete and clears mediaId, the
                                // id copied back to detail; any other status keeps it.
                                Response deleteResponse = favoriteClient.newCall(favoriteBuilder.build()).execute();
                                if (deleteResponse.code() == 204) {
                                    favorite.mediaId = null;
                                }
                                deleteResponse.close();
                            }
                        }
                    } catch (Exception ex) {
                    }

                    result = res == KitsuProvider.Result.SUCCESS ? 1 : -2;

                    // Runs on the worker thread and writes straight into the fragment's detail.
                    // The favorite id, as the favorite requests left it, and the start date sent
                    // become the page's values.
                    if (favoriteData != null && AnimeDetailFragment.this.detail != null) {
                        AnimeDetailFragment.this.detail.favoriteId = ((KitsuProvider.FavoriteData) favoriteData).mediaId;
                    }
                    if (AnimeDetailFragment.this.detail != null) {
                        AnimeDetailFragment.this.detail.startDate = startDate;
                    }
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                if (accessToken != null) {
                    AniListProvider.FavoriteData favorite = favoriteData != null && favoriteData instanceof AniListProvider.FavoriteData ? (AniListProvider.FavoriteData)favoriteData : null;
                    AniListProvider.Result res = AniListProvider.Result.ERROR;
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                    SimpleDateFormat monthFormat = new SimpleDateFormat("M");
                    // The month and day patterns have no zero padding. For example, 5 March 2021
                    // gives year:2021, month:3, day:5. A null date sends explicit nulls, which
                    // clear it.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("d");

                    String started;
                    if (startDate != null) {
                        started = ", startedAt:{year:" + yearFormat.format(startDate) + ", month:" + monthFormat.format(startDate)
                                + ", day:" + dayFormat.format(startDate) + '}';
                    } else {
                        started = ", startedAt:{year: null, month: null, day: null}";
                    }
                    String completed;
                    if (finishDate != null) {
                        completed = ", completedAt:{year:" + yearFormat.format(finishDate) + ", month:" + monthFormat.format(finishDate)
                                + ", day:" + dayFormat.format(finishDate) + '}';
                    } else {
                        completed = ", completedAt:{year: null, month: null, day: null}";
                    }
                    // A null rewatch count sends repeat 0.
                    String repeat = rewatched == null ? ", repeat: 0" : ", repeat: " + rewatched;
                    String notesPart;
                    if (notes == null) {
                        notesPart = ", notes: null";
                    } else {
                        // Notes are escaped twice, once for the GraphQL string and once more
                        // because the whole query sits inside a JSON string. For example, the note
                        // a"b appears in the JSON as \"a\\\"b\", which becomes "a\"b" in GraphQL,
                        // which yields a"b.
                        notesPart = ", notes: \\\"" + notes.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"").replace("\n", "\\\\n").replace("\r", "\\\\r") + "\\\"";
                    }
                    String privatePart = ", private: " + isPrivate;

                    try {
                        // Every part begins with its own comma, so they can be placed after the id
                        // one after another. A null libraryId would be written as the text null.
                        String query = String.format("{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s %2$s %3$s %4$s %5$s %6$s) {    id   }}\", \"variables\":null}",
                                libraryId, privatePart, notesPart, started, completed, repeat);
                        Connection connection = Jsoup.connect("https://graphql.anilist.co/");
                        connection.ignoreContentType(true);
                        // Success requires HTTP 200 from the save mutation. Only after that is the
                        // favourite toggled.
                        if (connection.method(Connection.Method.POST).timeout(20000)
                                .header("Authorization", "Bearer " + accessToken)
                                .header("Accept", "application/json")
                                .header("Content-Type", "application/json").requestBody(query).execute()
                                .statusCode() == 200) {
                            if (favorite != null) {
                                // ToggleFavourite flips the server-side state by anime id. Its
                                // response is not read, so a failed toggle still counts as
                                // success.
                                String toggleQuery = String.format("{\"query\":\"mutation {   ToggleFavourite(animeId:%1$s) {    anime{edges{node{id, isFavourite}}, nodes{id, isFavourite, title{userPreferred}}}   }}\", \"variables\":null}",
                                        animeId);
                                Connection toggleConnection = Jsoup.connect("https://graphql.anilist.co/");
                                toggleConnection.ignoreContentType(true);
                                toggleConnection.method(Connection.Method.POST).timeout(20000)
                                        .header("Authorization", "Bearer " + accessToken)
                                        .header("Accept", "application/json")
                                        .header("Content-Type", "application/json").requestBody(toggleQuery).execute();

                                // After the toggle, an existing favourite id (held in mediaId) is cleared; for a new
                                // favourite, mediaId takes the anime id. The copy into
                                // detail.favoriteId further down reads mediaId.
                                if (favorite.mediaId != null) {
                                    favorite.mediaId = null;
                                } else {
                                    favorite.mediaId = animeId;
                                }
                            }
                            res = AniListProvider.Result.SUCCESS;
                        }
                    } catch (Exception ex) {
                    }

                    // The outcome depends only on the save mutation. A failed toggle does not
                    // change it.
                    result = res == AniListProvider.Result.SUCCESS ? 1 : -2;

                    // Like the Kitsu branch, this writes the new favorite id into detail from the
                    // worker thread.
                    if (favoriteData != null && AnimeDetailFragment.this.detail != null) {
                        AnimeDetailFragment.this.detail.favoriteId = ((AniListProvider.FavoriteData) favoriteData).mediaId;
                    }
                }
            } else {
                // -1 skips the database write, and onPostExecute shows no message for it.
                result = -1;
            }

            // The context is cast to Activity, so callers must pass an Activity, as getActivity()
            // does. The local row is written only on success and while the activity is alive.
            if (this.context != null && !((Activity) context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        // A double-brace map of the columns to change. start_date is put
                        // separately but in the same map, and uses the local startDate, so the
                        // KITSU branch's current-time default is stored as it was sent.
                        HashMap<String, Object> values = new HashMap<String, Object>() {{
                            put("finish_date", finishDate);
                            put("private", isPrivate);
                            put("tags", tags);
                            put("note", notes);
                            put("rewatched", rewatched);
                        }};
                        values.put("start_date", startDate);
                        dbManager.updateAnime(source, animeId, values);
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Success only sets updated, because the OK handler already wrote the new values into
         * detail. -2 and null show a failure message. The progress dialog is closed only while the
         * activity is alive.
         */
        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                AnimeDetailFragment.this.updated = true;
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sets the watched-episode count on the page's source, then repeats it on every service paired
     * in syncBean. The result depends only on the page's own source; failures on paired services
     * are caught and ignored. On success the count is stored locally and written into detail.
     */
    public class EpisodeLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public int episode;
        public Dialog progressDialog;
        /**
         * Set only by the KITSU branch. When set, its status and episode count take the place of
         * the plain episode number in the database and in detail.
         */
        public AnimeDetailBean updates = null;
        public Context context;

        public EpisodeLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            Integer result = -2;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            // Kept in a field so onPostExecute can write the same number into detail.
            episode = (Integer) params[2];
            String libraryId = (String) params[3];
            String token = (String) params[4];

            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                if (user != null && password != null) {
                    // Reads detail.syncBean on the worker thread. It must not be replaced while
                    // the task is running.
                    result = MyAnimeListProvider.updateAnime(animeId, user, password, Integer.valueOf(episode)) == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            // To mirror to Kitsu, the library entry for the paired series is
                            // looked up. If it is missing, it is added first (not private) and the
                            // new entry id is used. The update is then sent without an updates
                            // bean.
                            if (accessToken != null && refreshToken != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken, refreshToken, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    KitsuProvider.updateAnime(this.context, sourceLibraryId, accessToken, refreshToken, Integer.valueOf(episode), null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken, null, episode, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                // updates starts with the current status and is passed to
                // KitsuProvider.updateAnime. Whatever status and episode count it holds afterwards
                // are what get stored and shown.
                this.updates = new AnimeDetailBean();
                this.updates.status = detail.status;

                if (accessToken != null && refreshToken != null && libraryId != null) {
                    result = KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, Integer.valueOf(episode), updates) == KitsuProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            // The MAL mirror is sent with the saved user and password, and its
                            // result is ignored.
                            MyAnimeListProvider.updateAnime(detail.syncBean.malSeriesId, user, password, Integer.valueOf(episode));
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken1 != null) {
                                try {
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken1, null, episode, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                if (accessToken != null) {
                    result = AniListProvider.updateAnime(libraryId, accessToken, Integer.valueOf(episode)) == AniListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            MyAnimeListProvider.updateAnime(detail.syncBean.malSeriesId, user, password, Integer.valueOf(episode));
                        }
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken1 != null && refreshToken1 != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken1, refreshToken1, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken1, refreshToken1, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    KitsuProvider.updateAnime(this.context, sourceLibraryId, accessToken1, refreshToken1, Integer.valueOf(episode), null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                // ANIME_PLANET also needs the page token from the loaded detail.
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                if (username != null && password != null && token != null) {
                    result = AnimePlanetProvider.updateAnime(animeId, username, password, token, Integer.valueOf(episode)) == AnimePlanetProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                // MY_DRAMA_LIST uses three saved values: user id, user name and password.
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                if (username != null && userdn != null && password != null) {
                    result = MyDramaListProvider.updateAnime(animeId, username, userdn, password, Integer.valueOf(episode)) == MyDramaListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else {
                result = -1;
            }

            if (this.context != null && !((Activity) this.context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        // Runs in its own transaction, so a failure while updating rolls back and
                        // leaves the local row as it was.
                        dbManager.updateAnime(source, animeId, new HashMap<String, Object>() {{
                            // When updates is set, status comes from it, and so does episodes
                            // watched when it holds one. Otherwise the task's episode is sent.
                            put("episodes_watched", Integer.valueOf(updates == null || updates.episodesWatched == null ? episode : updates.episodesWatched.intValue()));
                            if (updates != null) {
                                put("status", updates.status);
                            }
                        }});
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                AnimeDetailFragment.this.updated = true;
                // The chosen episode is stored first. If updates came back with its own count,
                // that count replaces it, and a non-null status there replaces the status.
                AnimeDetailFragment.this.detail.episodesWatched = episode;
                if (this.updates != null) {
                    if (this.updates.status != null) {
                        AnimeDetailFragment.this.detail.status = this.updates.status;
                    }
                    if (this.updates.episodesWatched != null) {
                        AnimeDetailFragment.this.detail.episodesWatched = this.updates.episodesWatched;
                    }
                }
                // The buttons are redrawn only when the view still exists; detail is updated
                // either way.
                if (AnimeDetailFragment.this.getView() != null) {
                    updateLibraryButtons(AnimeDetailFragment.this.getView(), AnimeDetailFragment.this.detail);
                }
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sets the user's score on the page's source, then repeats it on every paired service. Only
     * the page's own source decides the result. On success the score is stored in the local row
     * under "rating", and written to detail.myRating.
     */
    public class ScoreLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public int score;
        public Dialog progressDialog;
        public Context context;

        public ScoreLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            Integer result = -2;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            // Kept in a field for the database write and for onPostExecute.
            score = (Integer)params[2];
            String libraryId = (String) params[3];
            String token = (String) params[4];

            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                if (user != null && password != null) {
                    result = MyAnimeListProvider.updateAnimeScore(animeId, user, password, Integer.valueOf(score)) == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken, refreshToken, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    // The Kitsu mirror receives the same 0 to 10 value, with no
                                    // conversion.
                                    KitsuProvider.updateAnimeScore(this.context, sourceLibraryId, accessToken, refreshToken, score);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    // AniList's sync update takes status, progress and score. Only
                                    // the score is passed here, and the other two are null.
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken, null, null, score);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                if (accessToken != null && refreshToken != null && libraryId != null) {
                    result = KitsuProvider.updateAnimeScore(this.context, libraryId, accessToken, refreshToken, Integer.valueOf(score)) == KitsuProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            // MAL mirrors are sent only when both the user and the password are
                            // saved.
                            if (user != null && password != null) {
                                MyAnimeListProvider.updateAnimeScore(detail.syncBean.malSeriesId, user, password, score);
                            }
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken1 != null) {
                                try {
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken1, null, null, score);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                if (accessToken != null) {
                    result = AniListProvider.updateAnimeScore(libraryId, accessToken, Integer.valueOf(score)) == AniListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            if (user != null && password != null) {
                                MyAnimeListProvider.updateAnimeScore(detail.syncBean.malSeriesId, user, password, score);
                            }
                        }
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken1 != null && refreshToken1 != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken1, refreshToken1, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken1, refreshToken1, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    KitsuProvider.updateAnimeScore(this.context, sourceLibraryId, accessToken1, refreshToken1, score);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                if (username != null && password != null && token != null) {
                    result = AnimePlanetProvider.updateAnimeScore(animeId, username, password, token, Integer.valueOf(score)) == AnimePlanetProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                if (username != null && userdn != null && password != null) {
                    result = MyDramaListProvider.updateAnimeScore(animeId, username, userdn, password, Integer.valueOf(score)) == MyDramaListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else {
                result = -1;
            }

            if (this.context != null && !((Activity) this.context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        dbManager.updateAnime(source, animeId, new HashMap<String, Object>() {{
                            // Only the rating column changes. A score of 0 is stored as 0, which
                            // the button shows as a dash.
                            put("rating", score);
                        }});
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                // A null detail skips all updates, including the updated flag, but the progress
                // dialog is still closed below.
                if (AnimeDetailFragment.this.detail != null) {
                    AnimeDetailFragment.this.updated = true;
                    AnimeDetailFragment.this.detail.myRating = score;
                    updateLibraryButtons(AnimeDetailFragment.this.getView(), AnimeDetailFragment.this.detail);
                }
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Changes the list status on the page's source and on paired services. For MY_ANIME_LIST,
     * KITSU and ANILIST, it first snapshots the watched count and dates into updates, which is
     * passed to that provider. Whatever updates holds afterwards is stored locally and copied into
     * detail.
     */
    public class StatusLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public Dialog progressDialog;
        public Constants.AnimeStatus status;
        public AnimeDetailBean updates = null;
        public Context context;

        public StatusLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            Integer result = -2;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            status = (Constants.AnimeStatus) params[2];
            String libraryId = (String) params[3];
            String token = (String) params[4];
            // The total episode count of the title, passed by the status dialog and sent along as
            // the episodes value.
            Integer episodes = (Integer) params[5];

            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                // updates starts from the current watched count and dates. The database and detail
                // receive these fields after the call, whether the provider changed them or not.
                this.updates = new AnimeDetailBean();
                this.updates.episodesWatched = detail.episodesWatched;
                this.updates.startDate = detail.startDate;
                this.updates.finishDate = detail.finishDate;

                if (user != null && password != null) {
                    result = MyAnimeListProvider.updateAnime(animeId, user, password, status, episodes, updates) == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken != null && refreshToken != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken, refreshToken, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken, refreshToken, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    KitsuProvider.updateAnime(this.context, sourceLibraryId, accessToken, refreshToken, status, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken != null) {
                                try {
                                    // The AniList mirror gets the status and the total episode
                                    // count, with no score.
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken, status, episodes, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                this.updates = new AnimeDetailBean();
                this.updates.episodesWatched = detail.episodesWatched;
                this.updates.startDate = detail.startDate;
                this.updates.finishDate = detail.finishDate;

                if (accessToken != null && refreshToken != null && libraryId != null) {
                    result = KitsuProvider.updateAnime(this.context, libraryId, accessToken, refreshToken, status, this.updates) == KitsuProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            // The MAL mirror gets no updates bean, so nothing it returns reaches
                            // the database.
                            MyAnimeListProvider.updateAnime(detail.syncBean.malSeriesId, user, password, status, episodes, null);
                        }
                        if (detail.syncBean.aniListSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (accessToken1 != null) {
                                try {
                                    AniListProvider.updateAnimeSync(detail.syncBean.aniListSeriesId, accessToken1, status, episodes, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                this.updates = new AnimeDetailBean();
                this.updates.episodesWatched = detail.episodesWatched;
                this.updates.startDate = detail.startDate;
                this.updates.finishDate = detail.finishDate;

                if (accessToken != null) {
                    result = AniListProvider.updateAnime(libraryId, accessToken, status, episodes, this.updates) == AniListProvider.Result.SUCCESS ? 1 : -2;

                    if (detail.syncBean != null) {
                        if (detail.syncBean.malSeriesId != null) {
                            String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                            MyAnimeListProvider.updateAnime(detail.syncBean.malSeriesId, user, password, status, episodes, null);
                        }
                        if (detail.syncBean.kitsuSeriesId != null) {
                            String accessToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String refreshToken1 = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (accessToken1 != null && refreshToken1 != null && username != null) {
                                try {
                                    String sourceLibraryId = KitsuProvider.getLibraryIdAnime(this.context, accessToken1, refreshToken1, detail.syncBean.kitsuSeriesId);
                                    if (sourceLibraryId == null) {
                                        AnimeDetailBean detailBean = new AnimeDetailBean();
                                        KitsuProvider.addAnime(this.context, detail.syncBean.kitsuSeriesId, userId, false, accessToken1, refreshToken1, detailBean);
                                        sourceLibraryId = detailBean.sourceLibraryId;
                                    }

                                    KitsuProvider.updateAnime(this.context, sourceLibraryId, accessToken1, refreshToken1, status, null);
                                } catch (Throwable ex) {
                                    ex.getMessage();
                                }
                            }
                        }
                    }
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                if (username != null && password != null && token != null) {
                    // ANIME_PLANET and MY_DRAMA_LIST get no updates bean, so only the status is
                    // stored.
                    result = AnimePlanetProvider.updateAnime(animeId, username, password, token, status) == AnimePlanetProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                if (username != null && userdn != null && password != null) {
                    result = MyDramaListProvider.updateAnime(animeId, username, userdn, password, status) == MyDramaListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else {
                result = -1;
            }

            if (this.context != null && !((Activity) this.context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        dbManager.updateAnime(source, animeId, new HashMap<String, Object>() {{
                            // Status is always stored. The watched count and both dates are stored
                            // only when updates exists, and null dates clear the stored ones.
                            put("status", status);
                            if (updates != null) {
                                put("episodes_watched", updates.episodesWatched);
                                put("start_date", updates.startDate);
                                put("finish_date", updates.finishDate);
                            }
                        }});
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                AnimeDetailFragment.this.updated = true;
                // The chosen status is set first. A non-null updates.status replaces it, and so
                // does a non-null watched count. The dates are copied even when null.
                AnimeDetailFragment.this.detail.status = status;
                if (this.updates != null) {
                    if (this.updates.status != null) {
                        AnimeDetailFragment.this.detail.status = this.updates.status;
                    }
                    if (this.updates.episodesWatched != null) {
                        AnimeDetailFragment.this.detail.episodesWatched = this.updates.episodesWatched;
                    }
                    AnimeDetailFragment.this.detail.startDate = this.updates.startDate;
                    AnimeDetailFragment.this.detail.finishDate = this.updates.finishDate;
                }
                updateLibraryButtons(AnimeDetailFragment.this.getView(), AnimeDetailFragment.this.detail);
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Removes the entry from the list on the page's source. It returns 1 on success, -2 when
     * credentials are missing or the call fails, and -1 for an unknown source. On success the
     * local anime row and its three pairing rows are deleted.
     */
    public class RemoveLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public Dialog progressDialog;
        public Context context;

        public RemoveLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            // Starts at -1 so that a source no branch handles is reported as -1. Every handled
            // branch sets either 1 or -2.
            Integer result = -1;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            String libraryId = (String) params[2];
            String token = (String) params[3];

            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                if (user != null && password != null) {
                    result = MyAnimeListProvider.deleteAnime(animeId, user, password) == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;
                } else {
                    result = -2;
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);

                if (accessToken != null && refreshToken != null && libraryId != null) {
                    result = KitsuProvider.deleteAnime(this.context, libraryId, accessToken, refreshToken) == KitsuProvider.Result.SUCCESS ? 1 : -2;
                } else {
                    result = -2;
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                if (accessToken != null) {
                    result = AniListProvider.deleteAnime(libraryId, accessToken) == AniListProvider.Result.SUCCESS ? 1 : -2;
                } else {
                    result = -2;
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                if (username != null && password != null && token != null) {
                    result = AnimePlanetProvider.deleteAnime(animeId, username, password, token) == AnimePlanetProvider.Result.SUCCESS ? 1 : -2;
                } else {
                    result = -2;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                if (username != null && userdn != null && password != null) {
                    result = MyDramaListProvider.deleteAnime(animeId, username, userdn, password) == MyDramaListProvider.Result.SUCCESS ? 1 : -2;
                } else {
                    result = -2;
                }
            }

            if (this.context != null && !((Activity) this.context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        // The anime row and the pairing rows for all three services are deleted in
                        // one transaction, so a failure leaves them all in place.
                        dbManager.deleteAnime(source, animeId);
                        dbManager.deleteSync(source, Constants.Type.ANIME, animeId, Constants.Source.MY_ANIME_LIST);
                        dbManager.deleteSync(source, Constants.Type.ANIME, animeId, Constants.Source.KITSU);
                        dbManager.deleteSync(source, Constants.Type.ANIME, animeId, Constants.Source.ANILIST);
                        // syncBean is cleared on the worker thread inside the transaction. If a
                        // later step throws, the rows come back on rollback, but the field stays
                        // cleared.
                        AnimeDetailFragment.this.detail.syncBean = null;
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                if (AnimeDetailFragment.this.detail != null) {
                    // Marking the entry unlinked shows the add button again. The menu rebuild then
                    // hides edit and every link and unlink item.
                    AnimeDetailFragment.this.detail.linked = false;
                    AnimeDetailFragment.this.updated = true;
                    updateLibraryButtons(AnimeDetailFragment.this.getView(), AnimeDetailFragment.this.detail);

                    if (AnimeDetailFragment.this.getActivity() != null && !AnimeDetailFragment.this.getActivity().isFinishing()) {
                        AnimeDetailFragment.this.getActivity().invalidateOptionsMenu();
                    }
                }
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Adds the entry to the list on the page's source as plan to watch, with the private flag
     * where the source supports one. On success a local row is created from detail. For KITSU and
     * ANILIST it also includes the new library entry id and private flag, which the provider
     * writes into addedDetail.
     */
    public class AddLibraryAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public Dialog progressDialog;
        public AnimeDetailBean addedDetail = null;
        public Context context;

        public AddLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_updating_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            // Every source adds with this one status, and the local row and detail both record it.
            final Constants.AnimeStatus status = Constants.AnimeStatus.PLANTOWATCH;

            Integer result = -2;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            String token = (String) params[2];
            Boolean addPrivate = (Boolean) params[3];

            if (source == Constants.Source.MY_ANIME_LIST) {
                String user = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

                if (user != null && password != null) {
                    result = MyAnimeListProvider.addAnime(animeId, user, password) == MyAnimeListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.KITSU) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);

                if (accessToken != null && refreshToken != null && userId != null) {
                    addedDetail = new AnimeDetailBean();
                    result = KitsuProvider.addAnime(this.context, animeId, userId, addPrivate, accessToken, refreshToken, addedDetail) == KitsuProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.ANILIST) {
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                if (accessToken != null) {
                    addedDetail = new AnimeDetailBean();
                    result = AniListProvider.addAnime(animeId, addPrivate, accessToken, addedDetail) == AniListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

                // The ANIME_PLANET add reuses the logged-in session. When no user is logged in it
                // logs in; when a different user is logged in it logs out first. It then calls the
                // list-status endpoint with the anime id and page token.
                if (username != null && password != null && token != null) {
                    AnimePlanetProvider.Result res = AnimePlanetProvider.Result.ERROR;

                    try {
                        boolean loggedIn = true;
                        String loggedUser = AnimePlanetProvider.userLogged();
                        if (loggedUser == null) {
                            loggedIn = AnimePlanetProvider.login(username, password) != null;
                        } else if (!loggedUser.equals(username)) {
                            AnimePlanetProvider.logout();

                            loggedIn = AnimePlanetProvider.login(username, password) != null;
                        }

                        if (loggedIn) {
                            String url = String.format("https://www.anime-planet.com/api/list/status/anime/%1$s/4/%2$s", animeId, token);
                            Connection connection = Jsoup.connect(url);
                            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
                            String body = connection.timeout(20000).ignoreContentType(true)
                                    .header("X-Requested-With", "XMLHttpRequest").method(Connection.Method.GET)
                                    .execute().body();

                            JSONObject jsonObject = new JSONObject(body);
                            // Success is read from the reply's "success" field, and a missing
                            // field counts as false. Any exception, including a reply that is not
                            // JSON, leaves ERROR.
                            boolean success = jsonObject.has("success") ? jsonObject.getBoolean("success") : false;
                            if (success) {
                                res = AnimePlanetProvider.Result.SUCCESS;
                            }
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    result = res == AnimePlanetProvider.Result.SUCCESS ? 1 : -2;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                if (username != null && userdn != null && password != null) {
                    // MY_DRAMA_LIST has no separate add here; setting the status to plan to watch
                    // adds the entry.
                    result = MyDramaListProvider.updateAnime(animeId, username, userdn, password, status) == MyDramaListProvider.Result.SUCCESS ? 1 : -2;
                }
            } else {
                result = -1;
            }

            if (this.context != null && !((Activity) this.context).isFinishing()) {
                if (result.equals(1)) {
                    DbManager dbManager = new DbManager(this.context);
                    try {
                        dbManager.open();
                        dbManager.database.beginTransaction();
                        AnimeDetailBean detail = AnimeDetailFragment.this.detail;
                        // The local row takes its title, counts, images and labels from the loaded
                        // detail. It gets a library entry id and private flag only when
                        // addedDetail was filled, and null and false otherwise.
                        dbManager.addAnime(source, animeId, detail.title, detail.episodes, status, detail.imageUrl, detail.type,
                                detail.animeStatus, detail.season, addedDetail == null ? null : addedDetail.sourceLibraryId,
                                addedDetail == null ? false : addedDetail.privateEntry);
                        dbManager.database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result == null) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            } else if (result.equals(1)) {
                // Reads the fragment's detail, since this task has no detail field of its own. The
                // new status, linked flag and returned ids are set before the buttons and menu are
                // redrawn.
                if (detail != null) {
                    detail.status = Constants.AnimeStatus.PLANTOWATCH;
                    detail.linked = true;

                    if (addedDetail != null) {
                        detail.sourceLibraryId = addedDetail.sourceLibraryId;
                        detail.privateEntry = addedDetail.privateEntry;
                    }

                    AnimeDetailFragment.this.updated = true;
                    updateLibraryButtons(AnimeDetailFragment.this.getView(), detail);

                    if (AnimeDetailFragment.this.getActivity() != null && !AnimeDetailFragment.this.getActivity().isFinishing()) {
                        AnimeDetailFragment.this.getActivity().invalidateOptionsMenu();
                    }
                }
            } else if (result.equals(-2)) {
                Utils.showMessage(this.context, R.string.msg_operation_failed);
            }
            if (this.context != null && !((Activity)this.context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the page's detail from its source in the background. It returns -1 when a needed
     * login is missing, an IOException occurs or the source is unknown, and 1 otherwise. The
     * detail field holds the bean for onPostExecute, which binds it and leaves the page on
     * failure.
     */
    public class LoadAsyncTask extends AsyncTask<Object, Integer, Integer> {
        public Dialog progressDialog;
        /**
         * The task's own copy of the result; it shadows the fragment's detail inside this class.
         */
        public AnimeDetailBean detail = null;
        public Context context;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens before the request and is closed in onPostExecute once the
            // result is handled.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeDetailFragment.this.getActivity(), AnimeDetailFragment.this.getString(R.string.progress_adding_library));
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Object... params) {
            Integer result = -1;

            Constants.Source source = (Constants.Source) params[0];
            String animeId = (String) params[1];
            String url = (String) params[2];
            if (source == Constants.Source.MY_ANIME_LIST) {
                try {
                    detail = MyAnimeListProvider.getAnimeDetail(this.context, animeId, url);
                } catch (IOException e) {
                    e.getMessage();
                    // On any failure the result is returned at once with no bean, so onPostExecute
                    // shows the not-found message.
                    return result;
                }
            } else if (source == Constants.Source.KITSU) {
                try {
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    String userId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);

                    if (accessToken == null || refreshToken == null || userId == null) {
                        return result;
                    }

                    detail = KitsuProvider.getAnimeDetail(this.context, animeId, userId, accessToken, refreshToken);
                } catch (IOException e) {
                    e.getMessage();
                    return result;
                }
            } else if (source == Constants.Source.ANILIST) {
                try {
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                    if (accessToken == null) {
                        return result;
                    }

                    detail = AniListProvider.getAnimeDetail(this.context, animeId, accessToken);
                } catch (IOException e) {
                    e.getMessage();
                    return result;
                }
            } else if (source == Constants.Source.ANIME_PLANET) {
                try {
                    String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if (username == null || password == null) {
                        return result;
                    }

                    detail = AnimePlanetProvider.getAnimeDetail(this.context, username, password, animeId, url);
                } catch (IOException e) {
                    e.getMessage();
                    return result;
                }
            } else if (source == Constants.Source.MY_DRAMA_LIST) {
                try {
                    String username = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null);
                    String userdn = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
                    String password = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

                    if (username == null || userdn == null || password == null) {
                        return result;
                    }

                    detail = MyDramaListProvider.getAnimeDetail(this.context, animeId, url);
                } catch (IOException e) {
                    e.getMessage();
                    return result;
                }
            } else {
                return result;
            }

            // Reached even when the provider returns null. The result is then 1 with nothing to
            // bind, so the page stays empty and is not closed.
            result = 1;
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // When the activity is gone or finishing, everything is skipped, including closing the
            // progress dialog.
            if (AnimeDetailFragment.this.getActivity() != null && !AnimeDetailFragment.this.getActivity().isFinishing()) {
                if (this.detail != null) {
                    // Binding happens before the result check, so a bean is shown whenever one
                    // exists.
                    refreshDetail(AnimeDetailFragment.this, this.detail);
                }

                if (result == null) {
                    Utils.showMessage(this.context, R.string.msg_operation_failed);

                    try {
                        // popBackStackImmediate closes this page. It can throw when the activity
                        // has already saved its state, so the call is wrapped and any exception is
                        // ignored.
                        AnimeDetailFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                } else if (result.equals(-1)) {
                    // -1 shows the not-found message and also leaves the page.
                    Utils.showMessage(this.context, R.string.msg_not_found);

                    try {
                        AnimeDetailFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                } else if (result.equals(-2)) {
                    Utils.showMessage(this.context, R.string.msg_operation_failed);

                    try {
                        AnimeDetailFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
                if (this.context != null && !((Activity)this.context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }
    }
}
