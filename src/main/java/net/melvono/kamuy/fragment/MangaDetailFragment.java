/*
 * Shows one manga from one of four list services and lets the user add it to, remove it from, or
 * edit it in their library there. onCreateView reads the series from the fragment arguments,
 * starts the cover loads, and then either fetches the detail bean on a background task or binds
 * the bean it already holds. bindDetails stores that bean in mangaDetail, fills the view, and
 * refreshes the action buttons and options menu. Each library action runs as an inner AsyncTask:
 * it calls the chosen service and mirrors the change to linked services through syncBean. On
 * success it writes the local database in a transaction, then updates mangaDetail, the buttons and
 * the updated flag on the UI thread.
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
import android.text.TextUtils;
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
import com.squareup.picasso.RequestCreator;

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
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.SyncBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SelectDateButton;
import net.melvono.kamuy.widget.SelectNumberButton;

import okhttp3.Call;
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

/**
 * The IChanged pair resync and wasUpdated works only through the updated flag, so callers learn
 * whether the library changed while this screen was open without any data being passed back.
 */
public class MangaDetailFragment extends Fragment implements IChanged {

    /**
     * Holds null until the first load completes, after which bindDetails sets it. Most click
     * handlers, menu branches and background tasks dereference it directly, so they assume the
     * load has already completed.
     */
    public MangaDetailBean mangaDetail;

    /**
     * Set from the fragment arguments in onCreateView; every background task receives it as its
     * first argument and branches on it to pick the service.
     */
    public Constants.Source source;
    public String mangaId;
    public String mangaName;
    /**
     * The series page address; the view, share, copy-link and navigation menu items act only when
     * it is non-null.
     */
    public String mangaUrl;

    /**
     * Set true by every task that succeeds and by resync, and never reset in this class, so once
     * true it stays true for the life of the instance.
     */
    public boolean updated = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment, and the edit, copy and sync items would never appear.
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.activity_manga_detail, container, false);

        // For Kitsu and AniList the new entry is made private when any genre of the series is in
        // the user's private-genre set, or when the blanket private setting is on. For example,
        // genres Drama and Horror with a private set holding Horror give true. Entries for the
        // other sources are always added with false.
        view.findViewById(R.id.button_action_add).setOnClickListener(v -> {
            Boolean setAsPrivate = false;
            if(Constants.Source.KITSU == source) {
                Set<String> privateGenres = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("setting_kitsu_add_private_genres", null);
                // Either set may be missing, so the genre scan is skipped when the series has no
                // genres or the user never chose any private genres.
                if(mangaDetail.genres != null && privateGenres != null) {
                    for (String genre : mangaDetail.genres) {
                        if (privateGenres.contains(genre)) setAsPrivate = true;
                    }
                }
                if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_kitsu_add_private", false)) setAsPrivate = true;
            } else if(Constants.Source.ANILIST == source) {
                Set<String> privateGenres = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("setting_anilist_add_private_genres", null);
                if(mangaDetail.genres != null && privateGenres != null) {
                    for (String genre : mangaDetail.genres) {
                        if (privateGenres.contains(genre)) setAsPrivate = true;
                    }
                }
                if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_anilist_add_private", false)) setAsPrivate = true;
            }

            // The argument order is source, series id, Anime-Planet token, private flag, and it
            // must match the indexes AddLibraryAsyncTask.doInBackground reads.
            new AddLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, mangaDetail.token, setAsPrivate);
        });

        // Arguments are source, series id, library entry id and token; Kitsu needs the entry id
        // and Anime-Planet needs the token, and each fails with -2 when its value is null.
        view.findViewById(R.id.button_action_remove).setOnClickListener(v ->
                new RemoveLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, mangaDetail.sourceLibraryId, mangaDetail.token));

        view.findViewById(R.id.button_action_progress).setOnClickListener(v -> {
            // items and types are parallel arrays: the label at index i stands for the status at
            // index i, so both must change together.
            final String[] items = new String[]{getString(R.string.manga_status_reading), getString(R.string.manga_status_completed), getString(R.string.manga_status_on_hold), getString(R.string.manga_status_dropped), getString(R.string.manga_status_plan_to_read)};
            final Constants.MangaStatus[] types = new Constants.MangaStatus[]{Constants.MangaStatus.READING, Constants.MangaStatus.COMPLETED, Constants.MangaStatus.ONHOLD, Constants.MangaStatus.DROPPED, Constants.MangaStatus.PLANTOREAD};

            int startWith = 0;
            // A one-element list built by Arrays.asList serves as a mutable holder, because the
            // lambdas below can only capture effectively final locals while set still works on
            // that list. A null status leaves null in the slot, so no type matches and the dialog
            // starts on the first row.
            final List<Constants.MangaStatus> selectedItems = Arrays.asList(mangaDetail.status);
            // The bound of 5 is the length of the two arrays above; a new status would need it
            // raised too.
            for (int i = 0; i < 5; i++) {
                if (selectedItems.get(0) == types[i]) startWith = i;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.update);
            // Each radio click only overwrites the held status; nothing is sent until OK is
            // pressed.
            builder.setSingleChoiceItems(items, startWith, (dialog, position) -> selectedItems.set(0, types[position]));

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                // The task runs only when the choice differs from the current status, so pressing
                // OK on the same row sends nothing. The last two arguments, repeatCount and
                // chapterCount, reach the task as its count arguments at indexes 5 and 6.
                if(selectedItems.get(0) != mangaDetail.status)
                    new StatusLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, selectedItems.get(0), mangaDetail.sourceLibraryId, mangaDetail.token, mangaDetail.repeatCount, mangaDetail.chapterCount);
            });
            builder.show();
        });

        view.findViewById(R.id.button_action_rating).setOnClickListener(v -> {
            // The picker runs from 0 to 10 and its formatter shows rating_values[i] for each
            // position, so that array needs at least 11 entries. A null score opens at 0.
            final String[] intRate = getResources().getStringArray(R.array.rating_values);
            final NumberPicker numberPicker = new NumberPicker(getActivity());
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(10);
            numberPicker.setValue(mangaDetail.userScore != null ? mangaDetail.userScore : 0);
            numberPicker.setFormatter(i -> intRate[i]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scores);
            builder.setView(numberPicker);

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                // clearFocus makes the picker commit any value typed into its edit field before
                // getValue reads it.
                numberPicker.clearFocus();
                Integer score = numberPicker.getValue();
                try {
                    // The score is boxed as an Integer, and ScoreLibraryAsyncTask casts index 2
                    // back to Integer and unboxes it.
                    new ScoreLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, score, mangaDetail.sourceLibraryId, mangaDetail.token);
                } catch (Exception e) {
                    e.getMessage();
                }
            });
            builder.show();
        });

        view.findViewById(R.id.button_action_episodes).setOnClickListener(v -> {
            LayoutInflater inflater1 = getActivity().getLayoutInflater();
            View dialogView = inflater1.inflate(R.layout.layout_manga_read, null, false);
            // np1 holds the chapter count and np2 the volume count; both are read back as the
            // progress values by the OK handler below.
            final NumberPicker np1 = (NumberPicker) dialogView.findViewById(R.id.m_form_read_c);
            final NumberPicker np2 = (NumberPicker) dialogView.findViewById(R.id.m_form_read_v);
            np1.setMinValue(0);
            // Each upper bound comes from the bean when it is non-null and non-zero, or falls back
            // to 9999. For example, repeatCount 50 caps np1 at 50, while null or 0 allows up to
            // 9999.
            np1.setMaxValue((mangaDetail.repeatCount != null && !mangaDetail.repeatCount.equals(0)) ? mangaDetail.repeatCount : 9999);
            // The current progress is applied after the range is set so that it is checked against
            // the new maximum; null progress opens at 0.
            np1.setValue(mangaDetail.chaptersRead != null ? mangaDetail.chaptersRead : 0);
            np2.setMinValue(0);
            np2.setMaxValue((mangaDetail.chapterCount != null && !mangaDetail.chapterCount.equals(0)) ? mangaDetail.chapterCount : 9999);
            np2.setValue(mangaDetail.volumesRead != null ? mangaDetail.volumesRead : 0);
            np1.setValue(mangaDetail.chaptersRead != null ? mangaDetail.chaptersRead : 0);
            np2.setValue(mangaDetail.volumesRead != null ? mangaDetail.volumesRead : 0);

            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle(R.string.series_manga_chapters);
            builder1.setView(dialogView);

            builder1.setNegativeButton(android.R.string.cancel, null);
            builder1.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                // Both pickers must drop focus first so that text typed into either one is
                // committed before getValue.
                np1.clearFocus();
                np2.clearFocus();
                Integer progressC = np1.getValue();
                Integer progressV = np2.getValue();
                try {
                    // With both minimums at 0 these values cannot be negative, so the guard lets a
                    // reset to 0 and 0 through and sends it like any other value.
                    if (progressC != null && progressC.compareTo(0) >= 0 && progressV != null && progressV.compareTo(0) >= 0) {
                        new ReadLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, progressC, progressV, mangaDetail.sourceLibraryId, mangaDetail.token, mangaDetail.chaptersRead, mangaDetail.volumesRead);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            });
            builder1.show();
        });

        // The arguments bundle must be present and hold these keys; only the transition name has
        // an explicit null default.
        Bundle args = getArguments();
        // The stored source code is turned back into the enum here, so an unknown code leaves
        // source as whatever getSourceFromCode returns for it.
        source = Constants.Source.getSourceFromCode(args.getString("PARAM_SOURCE"));
        mangaId = args.getString("PARAM_ID");
        mangaName = args.getString("PARAM_NAME");
        mangaUrl = args.getString("PARAM_URL");
        String animeCoverUrl = args.getString("PARAM_COVER_URL");
        String transitionName = args.getString("PARAM_IMAGE_TRANSITION_NAME", null);

        // Gives the cover the same shared-element name the opening screen used, so the transition
        // can match the two images.
        if(transitionName != null) {
            ViewCompat.setTransitionName(view.findViewById(R.id.cover_image), transitionName);
        }

        view.setVisibility(View.VISIBLE);
        // The same cover address is loaded twice: once into the cover with a placeholder and a tap
        // handler, and once into the header without either. RGB_565 stores two bytes per pixel
        // instead of four, which halves the bitmap memory; fit defers the load until the target
        // has been measured.
        RequestCreator picassoRequest = Picasso.get().load(animeCoverUrl);
        picassoRequest.config(Bitmap.Config.RGB_565);
        picassoRequest.placeholder(R.drawable.ic_placeholder_24dp);
        picassoRequest.fit();
        picassoRequest.centerCrop();
        picassoRequest.into(((ImageView)view.findViewById(R.id.cover_image)), new Callback() {
            @Override
            public void onSuccess() {
                // The tap-to-open handler is attached only after a successful load, so a
                // placeholder opens nothing. The getView check covers a view destroyed before
                // Picasso finished.
                View v = getView();
                if(v != null) View.class.cast(v.findViewById(R.id.cover_image)).setOnClickListener(v1 -> Utils.openThumbnail(v1, mangaDetail));
            }
            @Override
            public void onError(Exception e) {}
        });

        picassoRequest  = Picasso.get().load(animeCoverUrl);
        picassoRequest.config(Bitmap.Config.RGB_565);
        picassoRequest.fit();
        picassoRequest.centerCrop();
        // Passing a null callback means failures of the header image are not observed.
        picassoRequest.into(((ImageView)view.findViewById(R.id.cover_header)), null);

        // When the view is created again on the same instance, the bean is already held and is
        // rebound at once without a network call; otherwise the load task fetches it and binds it
        // when it finishes.
        if(mangaDetail == null) {
            new LoadAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, mangaUrl);
        } else bindDetails(view, mangaDetail);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled branch returns true even when its own preconditions fail, so the item
        // counts as consumed; only unknown items fall through to false.
        if(item.getItemId() == R.id.action_toolbar_view) {
            if(mangaUrl != null)
                Utils.openURL(getActivity(), mangaUrl);
            return true;
        } else if(item.getItemId() == R.id.action_toolbar_share) {
            if(mangaName != null && mangaUrl != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_DOCUMENT asks for the chooser to open as its own entry in
                // recent tasks rather than inside this one.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mangaName);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mangaUrl);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.recommendation_share)));
            }
            return true;
        } else if (item.getItemId() == R.id.action_toolbar_copy_name || item.getItemId() == R.id.action_toolbar_copy_notes || item.getItemId() == R.id.action_toolbar_copy_link || item.getItemId() == R.id.action_toolbar_copy_item_url) {
            String copyText = null;
            String label = null;

            // Each copy item maps to one value and a clipboard label: name to mangaName, notes to
            // mangaDetail.notes, link to mangaUrl, and item address to mangaDetail.url. The last
            // two are null while the bean is unloaded.
            switch (item.getItemId()) {
                case R.id.action_toolbar_copy_name:
                    copyText = mangaName;
                    label = "Name";
                    break;
                case R.id.action_toolbar_copy_notes:
                    copyText = mangaDetail != null ? mangaDetail.notes : null;
                    label = "Alternate names";
                    break;
                case R.id.action_toolbar_copy_link:
                    copyText = mangaUrl;
                    label = "Link";
                    break;
                case R.id.action_toolbar_copy_item_url:
                    copyText = mangaDetail != null ? mangaDetail.url : null;
                    label = "Cover link";
                    break;
            }
            // A null value copies nothing and shows no message, but the item still counts as
            // handled.
            if(copyText != null && getActivity() != null) {
                Context context = getActivity();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, copyText);
                clipboard.setPrimaryClip(clip);
                Utils.showMessage(context, R.string.action_copied_clipboard);
            }
            return true;
        } else if(item.getItemId() == R.id.action_search_recommendations) {
            if(mangaUrl != null) {
                // The double-brace map is an anonymous HashMap subclass filled in its initializer,
                // and it reads mangaDetail.title, so the bean must already be loaded. The keys are
                // the argument names the opened fragment reads.
                HashMap<String, String> args = new HashMap<String, String>() {{put("PARAM_SOURCE", source.code); put("PARAM_URL", mangaUrl);  put("PARAM_NAME", mangaDetail.title);}};
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openFragment(MangaListRecommendationsFragment.class, null, args);
            }
            return true;
        } else if(item.getItemId() == R.id.action_search_characters) {
            if(mangaUrl != null && mangaId != null) {
                HashMap<String, String> args = new HashMap<String, String>() {{put("PARAM_SOURCE", source.code); put("PARAM_URL", mangaUrl); put("PARAM_ID", mangaId); put("PARAM_NAME", mangaDetail.title);}};
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openFragment(MangaCharactersListFragment.class, null, args);
            }
            return true;
        } else if(item.getItemId() == R.id.action_search_reviews) {
            if(mangaUrl != null && mangaId != null) {
                HashMap<String, String> args = new HashMap<String, String>() {{put("PARAM_SOURCE", source.code); put("PARAM_URL", mangaUrl); put("PARAM_ID", mangaId); put("PARAM_NAME", mangaDetail.title);}};
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openFragment(MangaReviewsListFragment.class, null, args);
            }
            return true;
        } else if(item.getItemId() == R.id.action_search_related_anime) {
            if(mangaUrl != null && mangaId != null) {
                // The related lists take a map of Object values because, besides the strings, they
                // receive the MANGA type code under PARAM_TYPE.
                HashMap<String, Object> args = new HashMap<String, Object>() {{put("PARAM_SOURCE", source.code); put("PARAM_URL", mangaUrl); put("PARAM_ID", mangaId); put("PARAM_NAME", mangaDetail.title); put("PARAM_TYPE", Constants.Type.MANGA.code);}};
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openFragment(AnimeListRelatedFragment.class, null, args);
            }
            return true;
        } else if(item.getItemId() == R.id.action_search_related_mangas) {
            if(mangaUrl != null && mangaId != null) {
                HashMap<String, Object> args = new HashMap<String, Object>() {{put("PARAM_SOURCE", source.code); put("PARAM_URL", mangaUrl); put("PARAM_ID", mangaId); put("PARAM_NAME", mangaDetail.title); put("PARAM_TYPE", Constants.Type.MANGA.code);}};
                if (getActivity() != null && getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).openFragment(MangaListRelatedFragment.class, null, args);
            }
            return true;
        } else if(item.getItemId() == R.id.action_edit) {
            // Each source gets an edit dialog with its own set of fields. MyAnimeList gets dates,
            // tag notes and the reread count; Kitsu and AniList get dates, sync notes, the private
            // and favorite toggles and the reread count. Anime-Planet has no branch, and
            // onPrepareOptionsMenu hides this item for it.
            if(Constants.Source.MY_ANIME_LIST == source) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View viewEdit = createEditView(true, true, true, false, false, false, true);

                builder.setTitle(R.string.more_options);
                builder.setView(viewEdit);

                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                    // A SelectDateButton with no value yields null, which is stored as no date and
                    // sent as an empty or cleared date by the task.
                    Calendar cStart = ((SelectDateButton)viewEdit.findViewById(R.id.manga_start_date)).value;
                    mangaDetail.startDate = (cStart == null ? null : cStart.getTime());
                    Calendar cFinish = ((SelectDateButton)viewEdit.findViewById(R.id.manga_finish_date)).value;
                    mangaDetail.finishDate = (cFinish == null ? null : cFinish.getTime());
                    mangaDetail.note = ((EditText)viewEdit.findViewById(R.id.edit_note)).getText().toString();
                    // The value read from the last-read-chapter button travels as the task's
                    // reread count at index 10.
                    mangaDetail.lastReadChapter =  ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).currentValue;

                    // The argument positions are 0 source, 1 series id, 2 library entry id, 3
                    // start, 4 finish, 5 tag notes, 6 sync notes, 7 private flag, 8 type flag, 9
                    // favorite data, 10 reread count. Index 7 is unboxed as a primitive, so it
                    // must never be null. MyAnimeList works by series id, so its library id, sync
                    // notes and favorite data are null and private is false.
                    new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, null, mangaDetail.startDate, mangaDetail.finishDate, mangaDetail.note, null, false, null, null, mangaDetail.lastReadChapter);
                });
                builder.show();
            } else if(Constants.Source.KITSU == source) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View viewEdit = createEditView(true, true, false, true, true, true, true);

                builder.setTitle(R.string.more_options);
                builder.setView(viewEdit);

                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                    Calendar cStart = ((SelectDateButton)viewEdit.findViewById(R.id.manga_start_date)).value;
                    mangaDetail.startDate = (cStart == null ? null : cStart.getTime());
                    Calendar cFinish = ((SelectDateButton)viewEdit.findViewById(R.id.manga_finish_date)).value;
                    mangaDetail.finishDate = (cFinish == null ? null : cFinish.getTime());
                    // The sync-state text goes to index 6, which the Kitsu and AniList branches
                    // send as the entry's notes.
                    mangaDetail.syncState = ((EditText)viewEdit.findViewById(R.id.edit_sync_state)).getText().toString();
                    mangaDetail.isPrivate = ((CompoundButton)viewEdit.findViewById(R.id.edit_private_toggle)).isChecked();
                    boolean favoriteEdit = ((CompoundButton)viewEdit.findViewById(R.id.edit_favorite_toggle)).isChecked();
                    KitsuProvider.FavoriteData favoriteData = null;
                    // A non-null mangaDetail.format means the series is currently a favorite,
                    // matching how createEditView sets the toggle. Toggling on from not-favorite
                    // gives an empty FavoriteData, which adds a favorite; toggling off from
                    // favorite gives one built from format, which removes it. Leaving the state
                    // unchanged gives null, so nothing is sent.
                    if(favoriteEdit && mangaDetail.format == null) favoriteData = new KitsuProvider.FavoriteData();
                    else if(!favoriteEdit) favoriteData = mangaDetail.format != null ? new KitsuProvider.FavoriteData(mangaDetail.format) : null;
                    mangaDetail.lastReadChapter =  ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).currentValue;

                    // Unlike MyAnimeList, Kitsu needs the library entry id, and the task returns
                    // -2 when it is null.
                    new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, mangaDetail.sourceLibraryId, mangaDetail.startDate, mangaDetail.finishDate, null, mangaDetail.syncState, mangaDetail.isPrivate, null, favoriteData, mangaDetail.lastReadChapter);
                });
                builder.show();
            } else if(Constants.Source.ANILIST == source) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View viewEdit = createEditView(true, true, false, true, true, true, true);

                builder.setTitle(R.string.more_options);
                builder.setView(viewEdit);

                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, (dialog, position) -> {
                    Calendar cStart = ((SelectDateButton)viewEdit.findViewById(R.id.manga_start_date)).value;
                    mangaDetail.startDate = (cStart == null ? null : cStart.getTime());
                    Calendar cFinish = ((SelectDateButton)viewEdit.findViewById(R.id.manga_finish_date)).value;
                    mangaDetail.finishDate = (cFinish == null ? null : cFinish.getTime());
                    mangaDetail.syncState = ((EditText)viewEdit.findViewById(R.id.edit_sync_state)).getText().toString();
                    mangaDetail.isPrivate = ((CompoundButton)viewEdit.findViewById(R.id.edit_private_toggle)).isChecked();
                    boolean favoriteEdit = ((CompoundButton)viewEdit.findViewById(R.id.edit_favorite_toggle)).isChecked();
                    AniListProvider.FavoriteData favoriteData = null;
                    // Same three cases as the Kitsu branch, but with AniList's FavoriteData type,
                    // which the task checks with instanceof before using it.
                    if(favoriteEdit && mangaDetail.format == null) favoriteData = new AniListProvider.FavoriteData();
                    else if(!favoriteEdit) favoriteData = mangaDetail.format != null ? new AniListProvider.FavoriteData(mangaDetail.format) : null;
                    mangaDetail.lastReadChapter =  ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).currentValue;

                    new UpdateOthersLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, mangaId, mangaDetail.sourceLibraryId, mangaDetail.startDate, mangaDetail.finishDate, null, mangaDetail.syncState, mangaDetail.isPrivate, null, favoriteData, mangaDetail.lastReadChapter);
                });
                builder.show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_add_sync_mal || item.getItemId() == R.id.action_add_sync_kitsu || item.getItemId() == R.id.action_add_sync_anilist) {
            // Opens a search on the chosen service so the user can link this series to an entry
            // there. The dialog gets the service code and the current title as its first query. It
            // cannot be cancelled from outside, so only its two buttons close it.
            if (mangaDetail != null) {
                SearchDialogFragment searchDialog = new SearchDialogFragment();
                Bundle args = new Bundle();
                // The service is picked from the item id; anything that is neither the MyAnimeList
                // nor the Kitsu item is treated as AniList.
                args.putString("source", item.getItemId() == R.id.action_add_sync_mal ? Constants.Source.MY_ANIME_LIST.code : item.getItemId() == R.id.action_add_sync_kitsu ? Constants.Source.KITSU.code : Constants.Source.ANILIST.code);
                args.putString("name", mangaDetail.title);
                searchDialog.setArguments(args);
                searchDialog.setCancelable(false);
                // owner is a plain field rather than an argument, so the dialog can call
                // updateSync on this fragment when a result is confirmed.
                searchDialog.owner = this;
                // The child fragment manager ties the dialog's lifetime to this fragment rather
                // than to the activity.
                searchDialog.show(getChildFragmentManager(), "SEARCH");
            }
            return true;
        } else if (item.getItemId() == R.id.action_remove_sync_mal || item.getItemId() == R.id.action_remove_sync_kitsu || item.getItemId() == R.id.action_remove_sync_anilist) {
            // Resolves which service link to delete, using the same fallback to AniList as the add
            // branch.
            final String sourceCode = item.getItemId() == R.id.action_remove_sync_mal ? Constants.Source.MY_ANIME_LIST.code : item.getItemId() == R.id.action_remove_sync_kitsu ? Constants.Source.KITSU.code : Constants.Source.ANILIST.code;
            final Constants.Type type = Constants.Type.MANGA;
            final Activity activity = getActivity();
            final MangaDetailBean detailBean = mangaDetail;
            // Nothing happens while the bean is unloaded or the activity is finishing.
            if (activity != null && !activity.isFinishing() && detailBean != null) {
                DbManager db = new DbManager(activity);
                try {
                    db.open();
                    // The transaction commits only if the delete and the reload of syncBean both
                    // succeed. endTransaction in the finally block rolls back otherwise, and the
                    // caught exception leaves syncBean unchanged.
                    db.database.beginTransaction();
                    db.deleteSync(detailBean.source, type, detailBean.seriesId, Constants.Source.getSourceFromCode(sourceCode));
                    // syncBean is read back from the database so that onPrepareOptionsMenu sees
                    // the link gone and shows Add again for that service.
                    detailBean.syncBean = db.findSync(detailBean.source, type, detailBean.seriesId);
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if (db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) {
                    }
                }
                // The menu is rebuilt whether or not the database work succeeded.
                activity.invalidateOptionsMenu();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manga_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Edit appears only for library entries outside Anime-Planet. Recommendations show for
        // MyAnimeList and Anime-Planet, reviews for every source but AniList, and the related
        // lists for every source but Anime-Planet.
        menu.findItem(R.id.action_edit).setVisible(source != Constants.Source.ANIME_PLANET && mangaDetail != null && mangaDetail.isInLibrary);
        menu.findItem(R.id.action_toolbar_view).setVisible(true);
        menu.findItem(R.id.action_toolbar_share).setVisible(true);
        menu.findItem(R.id.action_toolbar_copy).setVisible(true);
        menu.findItem(R.id.action_toolbar_copy_name).setVisible(true);
        menu.findItem(R.id.action_toolbar_copy_notes).setVisible(true);
        menu.findItem(R.id.action_toolbar_copy_link).setVisible(true);
        menu.findItem(R.id.action_toolbar_copy_item_url).setVisible(true);
        menu.findItem(R.id.action_search_recommendations).setVisible(source == Constants.Source.MY_ANIME_LIST || source == Constants.Source.ANIME_PLANET);
        menu.findItem(R.id.action_search_characters).setVisible(true);
        menu.findItem(R.id.action_search_reviews).setVisible(source == Constants.Source.MY_ANIME_LIST || source == Constants.Source.KITSU || source == Constants.Source.ANIME_PLANET);
        menu.findItem(R.id.action_search_related_anime).setVisible(source == Constants.Source.MY_ANIME_LIST || source == Constants.Source.KITSU || source == Constants.Source.ANILIST);
        menu.findItem(R.id.action_search_related_mangas).setVisible(source == Constants.Source.MY_ANIME_LIST || source == Constants.Source.KITSU || source == Constants.Source.ANILIST);
        // A local copy keeps every check below on one bean even if mangaDetail is replaced while
        // the menu is being prepared.
        final MangaDetailBean d = mangaDetail;
        // Link items are managed only for library entries. For each service other than the current
        // one, both items hide when the user is not signed in there. Otherwise exactly one shows,
        // depending on whether syncBean holds that service's id. For example, on MyAnimeList with
        // a Kitsu user id stored and no kitsuSeriesId, Add Kitsu shows and Remove Kitsu hides.
        if (d != null && d.isInLibrary) {
            String malUser = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SETTINGS_SOURCE_MAL_USER", null);
            String kitsuUserId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
            String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

            // The current source's own link items are not touched in any branch and keep the
            // visibility they were inflated with.
            if (source == Constants.Source.MY_ANIME_LIST) {
                boolean isKitsuSeries = d.syncBean != null && d.syncBean.kitsuSeriesId != null;
                boolean isAniListSeries = d.syncBean != null && d.syncBean.aniListSeriesId != null;
                if (kitsuUserId == null) {
                    menu.findItem(R.id.action_add_sync_kitsu).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_kitsu).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_kitsu).setVisible(!isKitsuSeries);
                    menu.findItem(R.id.action_remove_sync_kitsu).setVisible(isKitsuSeries);
                }
                if (aniListAccessToken == null) {
                    menu.findItem(R.id.action_add_sync_anilist).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_anilist).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_anilist).setVisible(!isAniListSeries);
                    menu.findItem(R.id.action_remove_sync_anilist).setVisible(isAniListSeries);
                }
            } else if (source == Constants.Source.KITSU) {
                boolean isMalSeries = d.syncBean != null && d.syncBean.malSeriesId != null;
                boolean isAniListSeries = d.syncBean != null && d.syncBean.aniListSeriesId != null;
                if (malUser == null) {
                    menu.findItem(R.id.action_add_sync_mal).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_mal).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_mal).setVisible(!isMalSeries);
                    menu.findItem(R.id.action_remove_sync_mal).setVisible(isMalSeries);
                }
                if (aniListAccessToken == null) {
                    menu.findItem(R.id.action_add_sync_anilist).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_anilist).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_anilist).setVisible(!isAniListSeries);
                    menu.findItem(R.id.action_remove_sync_anilist).setVisible(isAniListSeries);
                }
            } else if (source == Constants.Source.ANILIST) {
                boolean isMalSeries = d.syncBean != null && d.syncBean.malSeriesId != null;
                boolean isKitsuSeries = d.syncBean != null && d.syncBean.kitsuSeriesId != null;
                if (malUser == null) {
                    menu.findItem(R.id.action_add_sync_mal).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_mal).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_mal).setVisible(!isMalSeries);
                    menu.findItem(R.id.action_remove_sync_mal).setVisible(isMalSeries);
                }
                if (kitsuUserId == null) {
                    menu.findItem(R.id.action_add_sync_kitsu).setVisible(false);
                    menu.findItem(R.id.action_remove_sync_kitsu).setVisible(false);
                } else {
                    menu.findItem(R.id.action_add_sync_kitsu).setVisible(!isKitsuSeries);
                    menu.findItem(R.id.action_remove_sync_kitsu).setVisible(isKitsuSeries);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a live MainActivity is adjusted: pull-to-refresh is turned off and the navigation
        // view hidden while this screen shows, and the series name becomes the action bar
        // subtitle.
        if(getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)getActivity();

            mainActivity.swipeRefreshLayout.setEnabled(false);
            mainActivity.showNavigationView(false);

            mainActivity.getSupportActionBar().setSubtitle(mangaName);
        }
    }

    @Override
    public void resync() {
        updated = true;
    }

    @Override
    public boolean wasUpdated() {
        return updated;
    }

    /**
     * Builds the edit dialog body. Each flag either hides its field or fills it from mangaDetail,
     * so the bean must be loaded. The OK handlers in onOptionsItemSelected read back exactly the
     * fields they asked for here.
     */
    public final View createEditView(boolean date, boolean finish, boolean notes, boolean sync, boolean privateToggle, boolean isFavorite, boolean lastRead) {
        // The layout is inflated with no parent because the AlertDialog attaches it when the
        // dialog is shown.
        View viewEdit = LayoutInflater.from(getActivity()).inflate(R.layout.layout_manga_edit, null, false);

        // Each date button gets the same string as its title and hint; a null date leaves it
        // empty.
        if (!date) viewEdit.findViewById(R.id.manga_start_date).setVisibility(View.GONE);
        else {
            ((SelectDateButton) viewEdit.findViewById(R.id.manga_start_date)).init(R.string.title_started, R.string.title_started);
            ((SelectDateButton) viewEdit.findViewById(R.id.manga_start_date)).setValueDate(mangaDetail.startDate);
        }
        if (!finish) viewEdit.findViewById(R.id.manga_finish_date).setVisibility(View.GONE);
        else {
            ((SelectDateButton) viewEdit.findViewById(R.id.manga_finish_date)).init(R.string.title_finished, R.string.title_finished);
            ((SelectDateButton) viewEdit.findViewById(R.id.manga_finish_date)).setValueDate(mangaDetail.finishDate);
        }
        if (!notes) viewEdit.findViewById(R.id.layout_note).setVisibility(View.GONE);
        else ((EditText) viewEdit.findViewById(R.id.edit_note)).setText(mangaDetail.note);
        if (!sync) viewEdit.findViewById(R.id.layout_sync_state).setVisibility(View.GONE);
        else ((EditText) viewEdit.findViewById(R.id.edit_sync_state)).setText(mangaDetail.syncState);
        // The toggle shows the stored private state, and the OK handler writes the toggle back
        // into mangaDetail.isPrivate.
        if (!privateToggle) viewEdit.findViewById(R.id.edit_private_toggle).setVisibility(View.GONE);
        else ((CompoundButton) viewEdit.findViewById(R.id.edit_private_toggle)).setChecked(mangaDetail.isPrivate);
        // Favorite is shown as on whenever format is non-null, the same test the OK handlers use
        // to choose between adding and removing.
        if (!isFavorite) viewEdit.findViewById(R.id.edit_favorite_toggle).setVisibility(View.GONE);
        else ((CompoundButton) viewEdit.findViewById(R.id.edit_favorite_toggle)).setChecked(mangaDetail.format != null);
        // The last-read picker is limited to 0 through 999; updateText refreshes the label after
        // currentValue is assigned directly.
        if(!lastRead) viewEdit.findViewById(R.id.manga_last_read_chapter).setVisibility(View.GONE);
        else {
            ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).init(R.string.edit_last_read_chapter, 0, 999);
            ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).currentValue = mangaDetail.lastReadChapter;
            ((SelectNumberButton)viewEdit.findViewById(R.id.manga_last_read_chapter)).updateText();
        }

        return viewEdit;
    }

    /**
     * Outside the library, only Add shows. In the library, Add is hidden and the other four show
     * current values. While the status is plan-to-read, the rating and progress buttons are
     * disabled; a null status leaves their enabled state as it was. The progress text reads
     * chapters read / repeatCount, then volumes read / chapterCount, with 0 or null shown as "-".
     * Example: 12 read of 50, 0 volumes of 5 gives "12 / 50   - / 5".
     */
    public final void updateActionButtons(View view, MangaDetailBean detailBean) {
        // The doc comment above this method covers visibility and text. Note also that a status
        // outside the five handled values leaves the status button's text unchanged.
        if (detailBean.isInLibrary) {
            view.findViewById(R.id.button_action_add).setVisibility(View.GONE);
            view.findViewById(R.id.button_action_remove).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_action_progress).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_action_rating).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_action_episodes).setVisibility(View.VISIBLE);

            if (detailBean.status == null)
                ((Button) view.findViewById(R.id.button_action_progress)).setText("-");
            else if (detailBean.status == Constants.MangaStatus.READING)
                ((Button) view.findViewById(R.id.button_action_progress)).setText(R.string.status_reading);
            else if (detailBean.status == Constants.MangaStatus.PLANTOREAD)
                ((Button) view.findViewById(R.id.button_action_progress)).setText(R.string.status_plan_to_read);
            else if (detailBean.status == Constants.MangaStatus.COMPLETED)
                ((Button) view.findViewById(R.id.button_action_progress)).setText(R.string.status_completed);
            else if (detailBean.status == Constants.MangaStatus.ONHOLD)
                ((Button) view.findViewById(R.id.button_action_progress)).setText(R.string.status_on_hold);
            else if (detailBean.status == Constants.MangaStatus.DROPPED)
                ((Button) view.findViewById(R.id.button_action_progress)).setText(R.string.status_dropped);
            // Enabling is decided only when a status is known, so a null status keeps whatever
            // enabled state the buttons had before.
            if (detailBean.status != null) {
                view.findViewById(R.id.button_action_rating).setEnabled(detailBean.status != Constants.MangaStatus.PLANTOREAD);
                view.findViewById(R.id.button_action_episodes).setEnabled(detailBean.status != Constants.MangaStatus.PLANTOREAD);
            }

            // A score of 0 counts as unrated and shows "-". Scores within the rating_values array
            // show their label, and larger scores show the number itself. For example, a score of
            // 7 shows rating_values[7].
            if (detailBean.userScore != null && !detailBean.userScore.equals(0)) {
                final String[] intRate = getResources().getStringArray(R.array.rating_values);
                if (detailBean.userScore < intRate.length)
                    ((Button) view.findViewById(R.id.button_action_rating)).setText(intRate[detailBean.userScore]);
                else
                    ((Button) view.findViewById(R.id.button_action_rating)).setText(detailBean.userScore.toString());
            } else
                ((Button) view.findViewById(R.id.button_action_rating)).setText("-");
            ((Button) view.findViewById(R.id.button_action_episodes)).setText((detailBean.chaptersRead != null && !detailBean.chaptersRead.equals(0) ? detailBean.chaptersRead.toString() : "-") + " / " + (detailBean.repeatCount != null ? detailBean.repeatCount.toString() : "-") + "   " + (detailBean.volumesRead != null && !detailBean.volumesRead.equals(0) ? detailBean.volumesRead.toString() : "-") + " / " + (detailBean.chapterCount != null ? detailBean.chapterCount.toString() : "-"));
        } else {
            view.findViewById(R.id.button_action_add).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_action_remove).setVisibility(View.GONE);
            view.findViewById(R.id.button_action_progress).setVisibility(View.GONE);
            view.findViewById(R.id.button_action_rating).setVisibility(View.GONE);
            view.findViewById(R.id.button_action_episodes).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text of the view with the given id. When the value is null and that view sits in a
     * TableRow, the whole row is hidden, so a missing detail removes its label as well. A missing
     * id or a non-TextView is ignored, and rows hidden here are never shown again by this method.
     */
    public final void setTextIfPresent(View view, @IdRes int id, CharSequence value) {
        if(view != null) {
            View valueView = view.findViewById(id);
            if (valueView != null && valueView instanceof TextView) {
                ((TextView) valueView).setText(value);
                if (value == null && valueView.getParent() instanceof TableRow)
                    ((TableRow) valueView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    public final void bindDetails(View view, MangaDetailBean detailBean) {
        // The bean is stored before the view check, so handlers and tasks can use it even when
        // there is no view to fill.
        mangaDetail = detailBean;
        if(view != null) {
            view.setVisibility(View.VISIBLE);

            // Each id receives the field passed with it, including item_repeat from repeatCount,
            // item_type from chapterCount, item_voice_studio from publisher, item_producer from
            // author and item_source from artist. The integer fields are turned to text or left
            // null so their rows can hide.
            setTextIfPresent(view, R.id.item_synonyms, mangaDetail.synonyms);
            setTextIfPresent(view, R.id.item_notes, mangaDetail.notes);
            setTextIfPresent(view, R.id.item_description, mangaDetail.summary);
            setTextIfPresent(view, R.id.item_repeat, (mangaDetail.repeatCount != null ? mangaDetail.repeatCount.toString() : null));
            setTextIfPresent(view, R.id.item_type, (mangaDetail.chapterCount != null ? mangaDetail.chapterCount.toString() : null));
            setTextIfPresent(view, R.id.item_start_date, mangaDetail.startedText);
            setTextIfPresent(view, R.id.item_end_date, mangaDetail.finishedText);
            setTextIfPresent(view, R.id.item_personal_tag, mangaDetail.personalTag);
            setTextIfPresent(view, R.id.item_voice_studio, mangaDetail.publisher);
            setTextIfPresent(view, R.id.item_producer, mangaDetail.author);
            setTextIfPresent(view, R.id.item_source, mangaDetail.artist);
            setTextIfPresent(view, R.id.item_native_name, mangaDetail.originalTitle);
            // The rating bar set just after this gets rating multiplied by 5 and truncated to an
            // int. For example, 0.73 gives 3.65, shown as progress 3; a null rating shows 0.
            setTextIfPresent(view, R.id.item_english_name, mangaDetail.englishTitle);

            ((RatingBar)view.findViewById(R.id.item_rating_bar)).setProgress((mangaDetail.rating != null ? (int)(mangaDetail.rating*5) : 0));

            // Tapping the synonyms toggles between a three-line limit and no limit; if the layout
            // starts with any other limit, the first tap sets three.
            view.findViewById(R.id.item_synonyms).setOnClickListener(v -> {
                TextView t = (TextView)v;
                if(t.getMaxLines() == 3) t.setMaxLines(Integer.MAX_VALUE);
                else t.setMaxLines(3);
            });

            // Tapping the notes copies the text currently shown, under the same clipboard label
            // the copy-notes menu item uses.
            view.findViewById(R.id.item_notes).setOnClickListener(v -> {
                CharSequence copyText = ((TextView)v).getText();
                if(getActivity() != null) {
                    Context context = getActivity();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Alternate names", copyText);
                    clipboard.setPrimaryClip(clip);
                    Utils.showMessage(context, R.string.action_copied_clipboard);
                }
            });

            // Builds one rounded chip per genre. The sizes are converted from dp to pixels: 1 for
            // the stroke, 2 for the margin, 16 for the corner radius and 4 for the vertical
            // padding, doubled to 8 horizontally. On a screen with density 2 these become 2, 4, 32
            // and 8 pixels.
            if(mangaDetail.genres != null) {
                LinearLayout ll = view.findViewById(R.id.layout_genres);
                final int strokeSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                final int borderSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                final int borderRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                final int textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                TypedValue typedValue = new TypedValue();
                // Reads the accent color for the fill and the dark primary color for the stroke
                // from the theme, with 0 when an attribute is missing. The TypedArray is recycled
                // right after both reads.
                TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent, R.attr.colorPrimaryDark });
                final int color = a.getColor(0, 0);
                final int strokeColor = a.getColor(1, 0);
                a.recycle();
                final int textColor = ContextCompat.getColor(getContext(), R.color.colorWhiteTransparent);

                // Each call appends one chip per genre to whatever the layout already holds.
                for(String item: mangaDetail.genres) {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.RECTANGLE);
                    // All eight radii are equal, so the drawable gets the same round corner at
                    // each of its four corners.
                    gd.setCornerRadii(new float[] {borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius });
                    gd.setColor(color);
                    gd.setStroke(strokeSize, strokeColor);

                    TextView textGenre = new TextView(getActivity());
                    textGenre.setText(item);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(borderSize, borderSize, borderSize, borderSize);
                    textGenre.setLayoutParams(params);
                    textGenre.setBackground(gd);
                    textGenre.setPadding(textPadding*2, textPadding, textPadding*2, textPadding);
                    textGenre.setTextColor(textColor);
                    ll.addView(textGenre);
                }
            }
            // Buttons and menu are refreshed last so that they reflect the bean just stored;
            // getActivity must be non-null at this point.
            updateActionButtons(view, detailBean);

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Fetches the full detail bean from the chosen service. doInBackground returns 1 on success
     * and -1 when credentials are missing, the source is unknown or the fetch throws.
     * onPostExecute binds any bean it got, and on -1 shows a not-supported message and leaves the
     * screen.
     */
    public class LoadAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;
        /**
         * Filled on the background thread and read in onPostExecute, which runs only after
         * doInBackground has returned.
         */
        public MangaDetailBean loadedBean = null;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }


        @Override
        public Object doInBackground(Object[] objs) {
            // One code, -1, covers missing credentials, unknown sources and IO errors, so the
            // caller cannot tell them apart and shows the same message for all three.
            Integer successful = -1;

            Constants.Source source = (Constants.Source)objs[0];
            String id = (String)objs[1];
            String url = (String)objs[2];

            // Each service needs different stored values: MyAnimeList none, Kitsu an access token,
            // refresh token and user id, AniList an access token, and Anime-Planet a user name and
            // password.
            if(source == Constants.Source.MY_ANIME_LIST) {
                try {
                    loadedBean = MyAnimeListProvider.getMangaDetail(context, id, url);
                } catch (IOException e) {
                    e.getMessage();
                    return successful;
                }
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                String kitsuUserId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                if(kitsuAccessToken == null || kitsuRefreshToken == null || kitsuUserId == null) return successful;
                try {
                    loadedBean = KitsuProvider.getMangaDetail(context, id, kitsuUserId, kitsuAccessToken, kitsuRefreshToken);
                } catch (IOException e) {
                    e.getMessage();
                    return successful;
                }
            } else if(source == Constants.Source.ANILIST) {
                try {
                    String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                    if(aniListAccessToken == null) return successful;
                    loadedBean = AniListProvider.getMangaDetail(context, id, aniListAccessToken);
                } catch (IOException e) {
                    e.getMessage();
                    return successful;
                }
            } else if(source == Constants.Source.ANIME_PLANET) {
                try {
                    String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                    String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                    if(animePlanetUser == null || animePlanetPassword == null) return successful;
                    loadedBean = AnimePlanetProvider.getMangaDetail(context, animePlanetUser, animePlanetPassword, id, url);
                } catch (IOException e) {
                    e.getMessage();
                    return successful;
                }
            } else return successful;

            // 1 is returned even if the provider returned null, in which case onPostExecute binds
            // nothing and shows no message.
            return 1;
        }

        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            // When the activity is gone, nothing is bound and the progress dialog is left alone,
            // since its window belongs to that activity.
            if(getActivity() == null || getActivity().isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            // The bean is bound before the result check, so on 1 the view is filled before the
            // progress dialog closes.
            if(loadedBean != null)
                refreshDetails(MangaDetailFragment.this, loadedBean);

            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
                try {
                    // popBackStackImmediate can throw once the activity's state has been saved;
                    // the exception is caught so the message still shows.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            else if (result.equals(-1)) {
                Utils.showMessage(context, R.string.series_not_supported);
                try {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            else if (result.equals(-2)) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
                try {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            // The context given to every library task is the fragment's activity, and this cast
            // depends on that.
            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            // The dialog was created and shown in onPreExecute on the UI thread before
            // doInBackground started, so it is set here.
            if (progressDialog.isShowing())
                try {progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.series_loading_message));
            progressDialog.show();
        }
    }

    /**
     * Adds the series to the library of the current source, then records it locally with
     * plan-to-read status. Like the other library tasks it returns 1 on success and -2 on failure
     * or missing credentials. -1 stays only when the source matches no branch, and in that case no
     * message is shown.
     */
    public class AddLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;
        /**
         * Only Kitsu and AniList fill this bean, with the new library entry id and privacy; later
         * remove, status and score calls need that id.
         */
        public MangaDetailBean addedBean = null;

        public AddLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public Object doInBackground(Object[] objs) {
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            String token = (String)objs[2];
            // The private flag is used only by Kitsu and AniList; MyAnimeList and Anime-Planet
            // ignore it.
            Boolean setAsPrivate = (Boolean)objs[3];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if(userName != null && userPassword != null) {
                    MyAnimeListProvider.Result result = MyAnimeListProvider.addManga(id, userName, userPassword);
                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                String kitsuUserId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                if(kitsuAccessToken != null && kitsuRefreshToken != null && kitsuUserId != null) {
                    addedBean = new MangaDetailBean();
                    KitsuProvider.Result result = KitsuProvider.addManga(context, id, kitsuUserId, setAsPrivate, kitsuAccessToken, kitsuRefreshToken, addedBean);
                    successful = (result == KitsuProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if(aniListAccessToken != null) {
                    addedBean = new MangaDetailBean();
                    AniListProvider.Result result = AniListProvider.addManga(id, setAsPrivate, aniListAccessToken, addedBean);
                    successful = (result == AniListProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            } else if(source == Constants.Source.ANIME_PLANET) {
                String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                // Anime-Planet also needs the page token carried in the bean; without any of the
                // three values the add fails with -2 and no request is made.
                if(animePlanetUser != null && animePlanetPassword != null && token != null) {
                    AnimePlanetProvider.Result result = AnimePlanetProvider.Result.ERROR;
                    try {
                        // Log in again when no session exists or the session belongs to another user
                        String user = AnimePlanetProvider.userLogged();
                        boolean loggedIn = true;
                        if (user == null) {
                            loggedIn = AnimePlanetProvider.login(animePlanetUser, animePlanetPassword) != null;
                        } else if (!user.equals(animePlanetUser)) {
                            AnimePlanetProvider.logout();
                            loggedIn = AnimePlanetProvider.login(animePlanetUser, animePlanetPassword) != null;
                        }
                        if (loggedIn) {
                            // The list-status call is a GET that carries the series id and the
                            // page token in its path. The XMLHttpRequest header and fixed browser
                            // user agent are sent with it, and the body is read as JSON even
                            // though its content type is not checked.
                            Connection.Response r = Jsoup.connect(String.format("https://www.anime-planet.com/api/list/status/manga/%1$s/4/%2$s", id, token))
                                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                                    .timeout(20 * 1000)
                                    .ignoreContentType(true)
                                    .header("X-Requested-With", "XMLHttpRequest")
                                    .method(Connection.Method.GET)
                                    .execute();
                            JSONObject obj = new JSONObject(r.body());
                            // Success requires a success key set to true; a missing key, false, or
                            // any exception in this block leaves the result at ERROR.
                            result = ((obj.has("success") && (obj.getBoolean("success"))) ? AnimePlanetProvider.Result.SUCCESS : AnimePlanetProvider.Result.ERROR);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    successful = (result == AnimePlanetProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            }

            // The local row is written only after the remote add succeeded, with plan-to-read as
            // its status, matching what onPostExecute puts into mangaDetail. MyAnimeList and
            // Anime-Planet have no addedBean, so their entry id is null and private is false.
            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    // Exceptions from the local write are caught, and the returned code reflects
                    // only the remote call.
                    db.addManga(source, id, mangaDetail.title, mangaDetail.repeatCount, mangaDetail.chapterCount, Constants.MangaStatus.PLANTOREAD, mangaDetail.coverUrl, mangaDetail.url, mangaDetail.startedText, mangaDetail.summary, (addedBean == null ? null : addedBean.sourceLibraryId), (addedBean == null ? false : addedBean.isPrivate));
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }

            return successful;
        }

        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                // The in-memory bean is updated to match the new row. For example, after a Kitsu
                // add the bean gets plan-to-read, isInLibrary true and the entry id.
                // updateActionButtons then shows Remove, status, rating and progress, with rating
                // and progress disabled because the status is plan-to-read.
                if (mangaDetail != null) {
                    mangaDetail.status = Constants.MangaStatus.PLANTOREAD;
                    mangaDetail.isInLibrary = true;
                    if (addedBean != null) {
                        mangaDetail.sourceLibraryId = addedBean.sourceLibraryId;
                        mangaDetail.isPrivate = addedBean.isPrivate;
                    }
                    updated = true;
                    // The menu is invalidated as well so that Edit and the link items, which need
                    // isInLibrary, can appear.
                    updateActionButtons(getView(), mangaDetail);
                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();
                }
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);

            // The same closing steps run in every library task: an error message for -2, then the
            // progress dialog is dismissed unless the activity is finishing.
            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if(progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }
    }

    /**
     * Removes the series from the current source's library and, on success, deletes its local row.
     * Kitsu removes by library entry id, AniList by library entry id, and MyAnimeList and
     * Anime-Planet by series id.
     */
    public class RemoveLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;

        public RemoveLibraryAsyncTask(Context context) {
            this.context = context;
        }


        @Override
        public Object doInBackground(Object[] objs) {
            // Each branch either sets 1 or -2 or returns -2 early, so -1 reaches the caller only
            // for an unknown source.
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            String libraryId = (String)objs[2];
            String token = (String)objs[3];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if(userName != null && userPassword != null) {
                    MyAnimeListProvider.Result result = MyAnimeListProvider.deleteManga(id, userName, userPassword);
                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                // Kitsu fails early without a library entry id, since the entry id, not the series
                // id, names what to delete.
                if(kitsuAccessToken == null || kitsuRefreshToken == null || libraryId == null) return -2;
                KitsuProvider.Result result = KitsuProvider.deleteManga(context, libraryId, kitsuAccessToken, kitsuRefreshToken);
                successful = (result == KitsuProvider.Result.SUCCESS ? 1 : -2);
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if(aniListAccessToken == null) return -2;
                AniListProvider.Result result = AniListProvider.deleteManga(libraryId, aniListAccessToken);
                successful = (result == AniListProvider.Result.SUCCESS ? 1 : -2);
            } else if(source == Constants.Source.ANIME_PLANET) {
                String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                // Anime-Planet needs its page token as well as the stored user name and password.
                if(animePlanetUser == null || animePlanetPassword == null || token == null) return -2;
                AnimePlanetProvider.Result result = AnimePlanetProvider.deleteManga(id, animePlanetUser, animePlanetPassword, token);
                successful = (result == AnimePlanetProvider.Result.SUCCESS ? 1 : -2);
            }

            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    // The row is deleted only after the remote call succeeded, inside the same
                    // transaction pattern as the add.
                    db.deleteManga(source, id);
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }
            return successful;
        }

        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                if (mangaDetail != null) {
                    // Only the in-library flag is cleared; status, score and progress stay in the
                    // bean, but updateActionButtons hides the buttons that show them.
                    mangaDetail.isInLibrary = false;
                    updated = true;
                    updateActionButtons(getView(), mangaDetail);
                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();
                }
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);


            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if (progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }
    }

    /**
     * Changes the reading status on the current source, mirrors it to each linked service, and
     * writes the status and any returned progress and dates locally. The primary call alone
     * decides the result; mirror failures are caught or ignored.
     */
    public class StatusLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;
        public MangaDetailBean resultBean = null;

        /**
         * Kept as a field so that onPostExecute can apply the same status that was sent.
         */
        public Constants.MangaStatus status;

        public StatusLibraryAsyncTask(Context context) {
            this.context = context;
        }


        @Override
        public Object doInBackground(Object[] objs) {
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            status = (Constants.MangaStatus)objs[2];
            String libraryId = (String)objs[3];
            String token = (String)objs[4];
            // These are the repeatCount and chapterCount values from the click handler, passed on
            // to the MyAnimeList and AniList calls.
            Integer numberR = (Integer)objs[5];
            Integer numberV = (Integer)objs[6];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                // The bean is seeded with the current progress and dates, so any value the
                // provider leaves untouched is written back to the database and the screen
                // unchanged.
                resultBean = new MangaDetailBean();
                resultBean.chaptersRead = mangaDetail.chaptersRead;
                resultBean.volumesRead = mangaDetail.volumesRead;
                resultBean.startDate = mangaDetail.startDate;
                resultBean.finishDate = mangaDetail.finishDate;
                if(userName != null && userPassword != null) {
                    MyAnimeListProvider.Result result = MyAnimeListProvider.updateManga(id, userName, userPassword, status, numberR, numberV, resultBean);
                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                    // Mirroring runs after the primary call whatever its outcome, and it reads
                    // syncBean from the shared bean on this background thread.
                    SyncBean sync = mangaDetail.syncBean;
                    if(sync != null) {
                        if(sync.kitsuSeriesId != null) {
                            String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            // The Kitsu mirror needs the stored access token, refresh token and
                            // user name. It finds the user's entry for the linked series and, if
                            // there is none, adds a non-private one first. It then sets the status
                            // on that entry, passing no bean so nothing comes back.
                            if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                                String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                                if (tempId == null) {
                                    MangaDetailBean tempBean = new MangaDetailBean();
                                    KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                    tempId = tempBean.sourceLibraryId;
                                }
                                KitsuProvider.updateManga(context, tempId, kitsuAccessToken, kitsuRefreshToken, status, null);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                        // AniList mirrors are addressed by the linked series id through
                        // updateMangaSync; status and the two counts are passed and the score is
                        // left null.
                        if(sync.aniListSeriesId != null) {
                            String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (anilistToken != null) try {
                                AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, status, numberR, numberV, null);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                    }
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                resultBean = new MangaDetailBean();
                resultBean.chaptersRead = mangaDetail.chaptersRead;
                resultBean.volumesRead = mangaDetail.volumesRead;
                resultBean.startDate = mangaDetail.startDate;
                resultBean.finishDate = mangaDetail.finishDate;
                // The result bean is built before this early return, but returning -2 here skips
                // the database write.
                if(kitsuAccessToken == null || kitsuRefreshToken == null || libraryId == null) return -2;
                KitsuProvider.Result result = KitsuProvider.updateManga(context, libraryId, kitsuAccessToken, kitsuRefreshToken, status, resultBean);
                successful = (result == KitsuProvider.Result.SUCCESS ? 1 : -2);
                SyncBean sync = mangaDetail.syncBean;
                if(sync != null) {
                    if(sync.malSeriesId != null) {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        // The MyAnimeList mirror passes the stored credentials as read, with no
                        // result bean.
                        MyAnimeListProvider.updateManga(sync.malSeriesId, userName, userPassword, status, numberR, numberV, null);
                    }
                    if(sync.aniListSeriesId != null) {
                        String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                        if (anilistToken != null) try {
                            AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, status, numberR, numberV, null);
                        } catch (Throwable ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                resultBean = new MangaDetailBean();
                resultBean.chaptersRead = mangaDetail.chaptersRead;
                resultBean.volumesRead = mangaDetail.volumesRead;
                resultBean.startDate = mangaDetail.startDate;
                resultBean.finishDate = mangaDetail.finishDate;
                if(aniListAccessToken != null) {
                    AniListProvider.Result result = AniListProvider.updateManga(libraryId, aniListAccessToken, status, numberR, numberV, resultBean);
                    successful = (result == AniListProvider.Result.SUCCESS ? 1 : -2);
                    SyncBean sync = mangaDetail.syncBean;
                    if (sync != null) {
                        if(sync.malSeriesId != null) {
                            String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                            String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                            MyAnimeListProvider.updateManga(sync.malSeriesId, userName, userPassword, status, numberR, numberV, null);
                        }
                        if(sync.kitsuSeriesId != null) {
                            String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                                String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                                if (tempId == null) {
                                    MangaDetailBean tempBean = new MangaDetailBean();
                                    KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                    tempId = tempBean.sourceLibraryId;
                                }
                                KitsuProvider.updateManga(context, tempId, kitsuAccessToken, kitsuRefreshToken, status, null);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                    }
                } else successful = -2;
            } else if(source == Constants.Source.ANIME_PLANET) {
                String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                // Anime-Planet sends only the status and leaves resultBean null, so the local
                // update below writes the status alone.
                if(animePlanetUser == null || animePlanetPassword == null || token == null) return -2;
                AnimePlanetProvider.Result result = AnimePlanetProvider.updateManga(id, animePlanetUser, animePlanetPassword, token, status);
                successful = (result == AnimePlanetProvider.Result.SUCCESS ? 1 : -2);
            }

            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    // The map's keys are column names handed to DbManager.updateManga. Progress
                    // and dates are added only when a result bean exists, so for Anime-Planet only
                    // the status column changes.
                    db.updateManga(source, id, new HashMap<String, Object>() {{
                        put("status", status);
                        if (resultBean != null) {
                            put("chapters_read", resultBean.chaptersRead);
                            put("volumes_read", resultBean.volumesRead);
                            put("start_date", resultBean.startDate);
                            put("finish_date", resultBean.finishDate);
                        }
                    }});
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }

            return successful;
        }

        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                if (mangaDetail != null) {
                    // The chosen status is applied first, and then overridden by any non-null
                    // status, chapter or volume values the provider returned. The dates are copied
                    // even when null, so a date the provider cleared is cleared on screen too.
                    mangaDetail.status = status;

                    updated = true;
                    if(resultBean != null) {
                        if(resultBean.status != null)
                            mangaDetail.status = resultBean.status;
                        if(resultBean.chaptersRead != null)
                            mangaDetail.chaptersRead = resultBean.chaptersRead;
                        if(resultBean.volumesRead != null)
                            mangaDetail.volumesRead = resultBean.volumesRead;
                        mangaDetail.startDate = resultBean.startDate;
                        mangaDetail.finishDate = resultBean.finishDate;
                    }
                    updateActionButtons(getView(), mangaDetail);
                }
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);


            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if (progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }
    }

    /**
     * Sets the user's score on the current source, mirrors it to linked services, and on success
     * stores it in the rating column and in mangaDetail.userScore.
     */
    public class ScoreLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;
        /**
         * Held as a field so that onPostExecute and the database map see the score that was sent.
         */
        public int score;

        public ScoreLibraryAsyncTask(Context context) {
            this.context = context;
        }


        @Override
        public Object doInBackground(Object[] objs) {
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            // The Integer argument is unboxed here, so a null score would throw before any
            // request; the picker always supplies a value.
            score = (Integer)objs[2];
            String libraryId = (String)objs[3];
            String token = (String)objs[4];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if(userName != null && userPassword != null) {
                    // The MyAnimeList score call takes the series id, while Kitsu and AniList take
                    // the library entry id.
                    MyAnimeListProvider.Result result = MyAnimeListProvider.updateMangaScore(id, userName, userPassword, score);
                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                    SyncBean sync = mangaDetail.syncBean;
                    if (sync != null) {
                        if(sync.kitsuSeriesId != null) {
                            String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                                String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                                if (tempId == null) {
                                    MangaDetailBean tempBean = new MangaDetailBean();
                                    KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                    tempId = tempBean.sourceLibraryId;
                                }
                                KitsuProvider.updateMangaScore(context, tempId, kitsuAccessToken, kitsuRefreshToken, score);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                        if(sync.aniListSeriesId != null) {
                            String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if (anilistToken != null) try {
                                // Only the score is passed to the AniList mirror; status and both
                                // counts are null.
                                AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, null, null, null, score);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                    }
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                if(kitsuAccessToken == null || kitsuRefreshToken == null || libraryId == null) return -2;
                KitsuProvider.Result result = KitsuProvider.updateMangaScore(context, libraryId, kitsuAccessToken, kitsuRefreshToken, score);
                successful = (result == KitsuProvider.Result.SUCCESS ? 1 : -2);
                SyncBean sync = mangaDetail.syncBean;
                if (sync != null) {
                    if (sync.malSeriesId != null) {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        // The MyAnimeList mirror runs only when both stored credentials are
                        // present.
                        if (userName != null && userPassword != null)
                            MyAnimeListProvider.updateMangaScore(sync.malSeriesId, userName, userPassword, score);
                    }
                    if (sync.aniListSeriesId != null) {
                        String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                        if (anilistToken != null) try {
                            AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, null, null, null, score);
                        } catch (Throwable ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if(aniListAccessToken == null) return -2;
                AniListProvider.Result result = AniListProvider.updateMangaScore(libraryId, aniListAccessToken, score);
                successful = (result == AniListProvider.Result.SUCCESS ? 1 : -2);
                SyncBean sync = mangaDetail.syncBean;
                if (sync != null) {
                    if(sync.malSeriesId != null) {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        if (userName != null && userPassword != null)
                            MyAnimeListProvider.updateMangaScore(sync.malSeriesId, userName, userPassword, score);
                    }
                    if(sync.kitsuSeriesId != null) {
                        String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                        String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                        String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                        if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                            String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                            if (tempId == null) {
                                MangaDetailBean tempBean = new MangaDetailBean();
                                KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                tempId = tempBean.sourceLibraryId;
                            }
                            KitsuProvider.updateMangaScore(context, tempId, kitsuAccessToken, kitsuRefreshToken, score);
                        } catch (Throwable ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else if(source == Constants.Source.ANIME_PLANET) {
                String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                if(animePlanetUser == null || animePlanetPassword == null || token == null) return -2;
                AnimePlanetProvider.Result result = AnimePlanetProvider.updateMangaScore(id, animePlanetUser, animePlanetPassword, token, score);
                successful = (result == AnimePlanetProvider.Result.SUCCESS ? 1 : -2);
            }

            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    // The score is stored under the rating column, the same value
                    // updateActionButtons later turns into a label.
                    db.updateManga(source, id, new HashMap<String, Object>() {{put("rating", score);}});
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }
            return successful;
        }

        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                if (mangaDetail != null) {
                    // The score button's text is refreshed from this value; for example, 0 shows
                    // "-".
                    mangaDetail.userScore = score;
                    updated = true;
                    updateActionButtons(getView(), mangaDetail);
                }
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);


            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if (progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }
    }

    /**
     * Saves the chapter and volume progress to the current source, mirrors it to linked services,
     * and stores it locally. Only the Kitsu branch returns a result bean, so only Kitsu can also
     * change the status along with the progress.
     */
    public class ReadLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;
        public MangaDetailBean resultBean = null;

        /**
         * Held as fields so that the database map and onPostExecute use the values that were sent.
         */
        public int chaptersRead;
        public int volumesRead;

        public ReadLibraryAsyncTask(Context context) {
            this.context = context;
        }



        /**
         * Argument layout: 0 source; 1 series id; 2 chapters and 3 volumes, both unboxed, so
         * neither may be null; 4 library entry id; 5 Anime-Planet token; 6 and 7 the previous
         * chapter and volume counts, which may be null and are not read.
         */
        @Override
        public Object doInBackground(Object[] objs) {
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            chaptersRead = (int)objs[2];
            volumesRead = (int)objs[3];
            String libraryId = (String)objs[4];
            String token = (String)objs[5];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if(userName != null && userPassword != null) {
                    // The MyAnimeList and Anime-Planet overloads take the counts directly; AniList
                    // addresses its entry by library id.
                    MyAnimeListProvider.Result result = MyAnimeListProvider.updateManga(id, userName, userPassword, chaptersRead, volumesRead);
                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                    SyncBean sync = mangaDetail.syncBean;
                    if(sync != null) {
                        if(sync.kitsuSeriesId != null) {
                            String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                            String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                            String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                            if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                                String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                                if (tempId == null) {
                                    MangaDetailBean tempBean = new MangaDetailBean();
                                    KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                    tempId = tempBean.sourceLibraryId;
                                }
                                // The Kitsu mirror follows the same find-or-add order as the
                                // status task, then sends both counts with no result bean.
                                KitsuProvider.updateManga(context, tempId, kitsuAccessToken, kitsuRefreshToken, chaptersRead, volumesRead, null);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                        if(sync.aniListSeriesId != null) {
                            String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                            if(anilistToken != null) try {
                                // The AniList mirror sends the counts with null status and score.
                                AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, null, chaptersRead, volumesRead, null);
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }
                    }
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                // The result bean is created before the credential check, but the early return
                // skips the database write.
                resultBean = new MangaDetailBean();
                if(kitsuAccessToken == null || kitsuRefreshToken == null || libraryId == null) return -2;
                // The bean filled by this call supplies the status and counts the database and
                // screen use afterwards.
                KitsuProvider.Result result = KitsuProvider.updateManga(context, libraryId, kitsuAccessToken, kitsuRefreshToken, chaptersRead, volumesRead, resultBean);
                successful = (result == KitsuProvider.Result.SUCCESS ? 1 : -2);
                SyncBean sync = mangaDetail.syncBean;
                if (sync != null) {
                    if(sync.malSeriesId != null) {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        MyAnimeListProvider.updateManga(sync.malSeriesId, userName, userPassword, chaptersRead, volumesRead);
                    }
                    if(sync.aniListSeriesId != null) {
                        String anilistToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                        if(anilistToken != null) try {
                            AniListProvider.updateMangaSync(sync.aniListSeriesId, anilistToken, null, chaptersRead, volumesRead, null);
                        } catch (Throwable ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if(aniListAccessToken == null) return -2;
                // This AniList overload takes only the counts and no result bean, so resultBean
                // stays null on this path.
                AniListProvider.Result result = AniListProvider.updateManga(libraryId, aniListAccessToken, chaptersRead, volumesRead);
                successful = (result == AniListProvider.Result.SUCCESS ? 1 : -2);
                SyncBean sync = mangaDetail.syncBean;
                if (sync != null) {
                    if(sync.malSeriesId != null) {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        MyAnimeListProvider.updateManga(sync.malSeriesId, userName, userPassword, chaptersRead, volumesRead);
                    }
                    if(sync.kitsuSeriesId != null) {
                        String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                        String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                        String userToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER", null);
                        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                        if (kitsuAccessToken != null && kitsuRefreshToken != null && userToken != null) try {
                            String tempId = KitsuProvider.getLibraryIdManga(context, kitsuAccessToken, kitsuRefreshToken, sync.kitsuSeriesId);
                            if (tempId == null) {
                                MangaDetailBean tempBean = new MangaDetailBean();
                                KitsuProvider.addManga(context, sync.kitsuSeriesId, userId, false, kitsuAccessToken, kitsuRefreshToken, tempBean);
                                tempId = tempBean.sourceLibraryId;
                            }
                            KitsuProvider.updateManga(context, tempId, kitsuAccessToken, kitsuRefreshToken, chaptersRead, volumesRead, null);
                        } catch (Throwable ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else if(source == Constants.Source.ANIME_PLANET) {
                String animePlanetUser = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
                String animePlanetPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);
                if(animePlanetUser == null || animePlanetPassword == null || token == null) return -2;
                AnimePlanetProvider.Result result = AnimePlanetProvider.updateManga(id, animePlanetUser, animePlanetPassword, token, chaptersRead, volumesRead);
                successful = (result == AnimePlanetProvider.Result.SUCCESS ? 1 : -2);
            }

            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    db.updateManga(source, id, new HashMap<String, Object>() {{
                        // With a result bean, the counts come from it and are unboxed, so the
                        // provider must have filled both; otherwise the picker values are stored.
                        // The status column is written only when a result bean exists.
                        put("chapters_read", resultBean == null ? chaptersRead : resultBean.chaptersRead.intValue());
                        put("volumes_read", resultBean == null ? volumesRead : resultBean.volumesRead.intValue());
                        if (resultBean != null) {
                            put("status", resultBean.status);
                        }
                    }});
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }

            return successful;
        }


        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                if (mangaDetail != null) {
                    updated = true;
                    // The picker values are applied first, and any non-null status and counts from
                    // Kitsu then override them. For example, sending 12 chapters while Kitsu
                    // reports a completed status updates the status button as well.
                    mangaDetail.chaptersRead = chaptersRead;
                    mangaDetail.volumesRead = volumesRead;
                    if(resultBean != null) {
                        if(resultBean.status != null)
                            mangaDetail.status = resultBean.status;
                        if(resultBean.chaptersRead != null)
                            mangaDetail.chaptersRead = resultBean.chaptersRead;
                        if(resultBean.volumesRead != null)
                            mangaDetail.volumesRead = resultBean.volumesRead;
                    }
                    updateActionButtons(getView(), mangaDetail);
                }
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);

            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if (progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }

    }

    /**
     * Saves the extra fields edited in the options dialog: dates, notes, privacy, reread count and
     * favorite. MyAnimeList is updated by posting its edit form back, Kitsu by a JSON:API PATCH
     * sent with OkHttp, and AniList by a GraphQL mutation sent with Jsoup. Anime-Planet has no
     * branch and returns -1 without writing anything.
     */
    public class UpdateOthersLibraryAsyncTask extends AsyncTask {
        public Dialog progressDialog;
        public Context context;

        public UpdateOthersLibraryAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public Object doInBackground(Object[] objs) {
            // Stays -1 only for a source with no branch; each handled branch sets 1 or -2 or
            // returns -2.
            Integer successful = -1;
            Constants.Source source = (Constants.Source)objs[0];
            String id =(String)objs[1];
            String libraryId = (String)objs[2];
            Date startDate = (Date)objs[3];
            Date finishDate = (Date)objs[4];
            String note = (String)objs[5];
            String sync = (String)objs[6];
            // Unboxed to a primitive, so every caller must pass a non-null Boolean at index 7.
            boolean isPrivate = (boolean)objs[7];
            Boolean newType = (Boolean)objs[8];
            Object favData = objs[9];
            Integer rereadC = (Integer)objs[10];

            if(source == Constants.Source.MY_ANIME_LIST) {
                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                String userPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                if(userName != null && userPassword != null) {
                    MyAnimeListProvider.Result result = MyAnimeListProvider.Result.ERROR;

                    try {
                        // The edit page is loaded first to learn whether the stored session is
                        // still logged in; the page also supplies the form that will be posted
                        // back.
                        Document d = Jsoup.connect(String.format("https://myanimelist.net/ownlist/manga/%1$s/edit",  id))
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                                .timeout(20 * 1000)
                                .maxBodySize(Integer.MAX_VALUE)
                                .get();

                        boolean loggedIn = MyAnimeListProvider.isLoggedIn(d);
                        if (loggedIn || MyAnimeListProvider.login(d, userName, userPassword)) {
                            // After a fresh login the edit form has to be loaded again
                            if (!loggedIn) {
                                d = Jsoup.connect(String.format("https://myanimelist.net/ownlist/manga/%1$s/edit",  id))
                                        .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                                        .timeout(20 * 1000)
                                        .maxBodySize(Integer.MAX_VALUE)
                                        .get();
                            }

                            Map<String, String> postData = new HashMap<>();
                            // Every named input and textarea is collected with its current value,
                            // so fields this code does not set are sent back as the page had them.
                            for (Element e : d.select("form#main-form input[name], form#main-form textarea[name]")) {
                                postData.put(e.attr("name"), e.val());
                            }
                            // Each select sends the value of its option marked selected, or an
                            // empty string when none is marked.
                            for (Element e : d.select("form#main-form select[name]")) {
                                Elements selected = e.select("option[selected]");
                                if (!selected.isEmpty())
                                    postData.put(e.attr("name"), selected.first().val());
                                else
                                    postData.put(e.attr("name"), "");
                            }

                            // The page's CSRF token is copied into the post data, since the form
                            // is submitted outside a browser.
                            Elements csrfTags = d.select("meta[name=csrf_token]");
                            if (!csrfTags.isEmpty())
                                postData.put("csrf_token", csrfTags.first().attr("content"));

                            postData.remove("add_manga[is_rereading]");

                            // Calendar months are zero-based, hence the +1; for example, a date in
                            // the third month reads as 2 and is sent as 3. A null date sends three
                            // empty strings, which leaves the date blank on the form.
                            if (startDate != null) {
                                Calendar fDate = Calendar.getInstance();
                                fDate.setTime(startDate);
                                postData.put("add_manga[start_date][day]", String.valueOf(fDate.get(Calendar.DAY_OF_MONTH)));
                                postData.put("add_manga[start_date][month]", String.valueOf(fDate.get(Calendar.MONTH) + 1));
                                postData.put("add_manga[start_date][year]", String.valueOf(fDate.get(Calendar.YEAR)));
                            } else {
                                postData.put("add_manga[start_date][day]", "");
                                postData.put("add_manga[start_date][month]", "");
                                postData.put("add_manga[start_date][year]", "");
                            }

                            if (finishDate != null) {
                                Calendar fDate = Calendar.getInstance();
                                fDate.setTime(finishDate);
                                postData.put("add_manga[finish_date][day]", String.valueOf(fDate.get(Calendar.DAY_OF_MONTH)));
                                postData.put("add_manga[finish_date][month]", String.valueOf(fDate.get(Calendar.MONTH) + 1));
                                postData.put("add_manga[finish_date][year]", String.valueOf(fDate.get(Calendar.YEAR)));
                            } else {
                                postData.put("add_manga[finish_date][day]", "");
                                postData.put("add_manga[finish_date][month]", "");
                                postData.put("add_manga[finish_date][year]", "");
                            }

                            // The tag notes and the reread count are sent as the matching form
                            // fields; a null value sends an empty string.
                            postData.put("add_manga[tags]", (note == null ? "" : note));
                            postData.put("add_manga[num_read_times]", (rereadC != null ? rereadC.toString(): ""));

                            // The form is posted to the address the page was finally loaded from,
                            // with that same address as referrer.
                            Connection postRequest = Jsoup.connect(d.location())
                                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                                    .timeout(20 * 1000)
                                    .method(Connection.Method.POST)
                                    .header("Content-Type", "application/x-www-form-urlencoded")
                                    .referrer(d.location());

                            for (Map.Entry<String, String> p : postData.entrySet())
                                postRequest.data(p.getKey(), p.getValue());
                            // Jsoup's execute throws on an HTTP error status by default, so
                            // reaching the next line means the post got a non-error response; the
                            // response body is not examined.
                            postRequest.execute();

                            result = MyAnimeListProvider.Result.SUCCESS;
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    successful = (result == MyAnimeListProvider.Result.SUCCESS ? 1 : -2);
                } else successful = -2;
            } else if(source == Constants.Source.KITSU) {
                String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                String kitsuUserId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                // The user id is required here as well because the favorite request names the
                // user.
                if(kitsuAccessToken == null || kitsuRefreshToken == null || libraryId == null || kitsuUserId == null) return -2;

                // A missing start date is replaced with the current time before the request. That
                // date is sent, stored in mangaDetail and written to the database, so Kitsu
                // entries always end up with a start date.
                if(startDate == null) startDate = Calendar.getInstance().getTime();

                Context c = context;
                // Favorite data is used only when it is Kitsu's type; instanceof is already false
                // for null.
                final KitsuProvider.FavoriteData finalFavData = favData != null && favData instanceof KitsuProvider.FavoriteData ? (KitsuProvider.FavoriteData)favData : null;

                KitsuProvider.Result res = KitsuProvider.Result.ERROR;
                Response response = null;
                try {
                    String url = String.format("https://kitsu.io/api/edge/library-entries/%1$s", libraryId);

                    // Escapes the note for a JSON string. Backslashes are doubled first, so the
                    // backslashes added by the later replacements are not doubled again. For
                    // example, the text a"b becomes a\"b.
                    String notesText = (sync == null ? "" : sync.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
                    // Dates are formatted as year-month-day in the device's time zone and then
                    // suffixed as midnight UTC, so the day sent is the local calendar day. A null
                    // date sends the JSON literal null.
                    SimpleDateFormat shortDate = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStart = "null";
                    if(startDate != null) dateStart = "\"" + shortDate.format(startDate) + "T00:00:00.000Z\"";
                    String dateFinish = "null";
                    if(finishDate != null) dateFinish = "\"" + shortDate.format(finishDate) + "T00:00:00.000Z\"";
                    // Private is sent as true or false, and a null reread count is sent as 0.
                    String postBody = String.format("{\"data\":{\"id\":\"%1$s\",\"attributes\":{\"notes\":\"%2$s\", \"private\":%3$s, \"reconsumeCount\":%4$s, \"startedAt\":%5$s, \"finishedAt\":%6$s},\"type\":\"library-entries\"}}", libraryId, notesText, Boolean.toString(isPrivate), (rereadC == null ? "0" : rereadC.toString()), dateStart, dateFinish);

                    // Allows 20 seconds to connect and 60 seconds to read the response.
                    OkHttpClient.Builder builderClient = new OkHttpClient.Builder();
                    builderClient.connectTimeout(20 * 1000, TimeUnit.MILLISECONDS);
                    builderClient.readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
                    final OkHttpClient client = builderClient.build();

                    Call httpRequest = client.newCall(new Request.Builder()
                            .url(url)
                            .addHeader("Accept", "application/vnd.api+json")
                            .addHeader("Content-Type", "application/vnd.api+json")
                            .addHeader("Authorization", "Bearer " + kitsuAccessToken)
                            .method("PATCH", RequestBody.create(MediaType.parse("application/vnd.api+json"), postBody))
                            .build());

                    final String finalPostBody = postBody;
                    // The response is kept in this variable so that the finally block can close
                    // whichever response is current.
                    response = httpRequest.execute();
                    // Expired token: refresh it and repeat the update once
                    if (response.code() == 401 || response.code() == 403) {
                        kitsuAccessToken = KitsuProvider.refreshAccessToken(c, kitsuRefreshToken);
                        if (kitsuAccessToken != null) {
                            httpRequest = client.newCall(new Request.Builder()
                                    .url(url)
                                    .addHeader("Accept", "application/vnd.api+json")
                                    .addHeader("Content-Type", "application/vnd.api+json")
                                    .addHeader("Authorization", "Bearer " + kitsuAccessToken)
                                    .method("PATCH", RequestBody.create(MediaType.parse("application/vnd.api+json"), postBody)).build());
                            // The first response is closed before it is replaced, so its
                            // connection is released.
                            response.close();
                            response = httpRequest.execute();
                        }
                    }

                    // The result depends on the entry update alone, so a failed favorite request
                    // does not change it. An exception before this point leaves res at ERROR, so
                    // the task reports -2.
                    if (response.code() == 200)
                        res = KitsuProvider.Result.SUCCESS;
                    else if (response.code() == 401 || response.code() == 403)
                        res = KitsuProvider.Result.UNAUTHORIZED;

                    // Favorites change only after the entry update returned 200. FavoriteData
                    // without a mediaId creates a favorite; one with a mediaId deletes that
                    // favorite.
                    if (response.code() == 200 && finalFavData != null) {
                        if(finalFavData.mediaId == null) {
                            // The new favorite links the series id to the stored user id.
                            String postBodyFav = String.format("{\"data\":{\"relationships\":{\"item\":{\"data\":{\"type\":\"manga\",\"id\":\"%1$s\"}},\"user\":{\"data\":{\"type\":\"users\",\"id\":\"%2$s\"}}},\"type\":\"favorites\"}}", id, kitsuUserId);

                            OkHttpClient.Builder builderClientFav = new OkHttpClient.Builder();
                            builderClientFav.connectTimeout(20 * 1000, TimeUnit.MILLISECONDS);
                            builderClientFav.readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
                            final OkHttpClient clientFav = builderClientFav.build();

                            httpRequest = clientFav.newCall(new Request.Builder()
                                    .url("https://kitsu.io/api/edge/favorites")
                                    .addHeader("Accept", "application/vnd.api+json")
                                    .addHeader("Content-Type", "application/vnd.api+json")
                                    .addHeader("Authorization", "Bearer " + kitsuAccessToken)
                                    .method("POST", RequestBody.create(MediaType.parse("application/vnd.api+json"), postBodyFav))
                                    .build());

                            try (Response favResponse = httpRequest.execute()) {
                                // A 201 response carries the created favorite; its id is kept only
                                // when the returned type is favorites.
                                if(favResponse.code() == 201) {
                                    JSONObject jsonRes = new JSONObject(favResponse.body().string());
                                    // Each key is checked before it is read, so an unexpected body
                                    // leaves the favorite data unchanged instead of throwing.
                                    if (jsonRes.has("data") && (!jsonRes.isNull("data") && jsonRes.get("data") instanceof JSONObject)) {
                                        final JSONObject dataCreated = jsonRes.getJSONObject("data");
                                        if (dataCreated.has("id") && (!dataCreated.isNull("id") && dataCreated.has("type") && !dataCreated.isNull("type"))) {
                                            String itId = dataCreated.getString("id");
                                            if ("favorites".equals(dataCreated.getString("type")))
                                                finalFavData.mediaType = itId;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            OkHttpClient.Builder builderClientFav = new OkHttpClient.Builder();
                            builderClientFav.connectTimeout(20 * 1000, TimeUnit.MILLISECONDS);
                            builderClientFav.readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
                            final OkHttpClient clientFav = builderClientFav.build();

                            httpRequest = clientFav.newCall(new Request.Builder()
                                    .url(String.format("https://kitsu.io/api/edge/favorites/%1$s", finalFavData.mediaId))
                                    .addHeader("Accept", "application/vnd.api+json")
                                    .addHeader("Content-Type", "application/vnd.api+json")
                                    .addHeader("Authorization", "Bearer " + kitsuAccessToken)
                                    .method("DELETE", RequestBody.create(MediaType.parse("application/vnd.api+json"), finalPostBody))
                                    .build());
                            // A 204 reply to the delete clears mediaId; any other code leaves it
                            // set.
                            Response delResponse = httpRequest.execute();
                            if (delResponse.code() == 204)
                                finalFavData.mediaId = null;
                            delResponse.close();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Exceptions in this block are caught silently, and res keeps whatever value
                    // it had reached.
                    if (response != null) response.close();
                }
                // The favorite data is copied into the bean even when the update failed. This
                // happens on the background thread, as does the start-date update below.
                successful = (res == KitsuProvider.Result.SUCCESS ? 1 : -2);
                if(favData != null && mangaDetail != null)
                    mangaDetail.format = ((KitsuProvider.FavoriteData)favData).mediaType;
                if(mangaDetail != null)
                    mangaDetail.startDate = startDate;
            } else if(source == Constants.Source.ANILIST) {
                String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                if(aniListAccessToken == null) return -2;

                // Only AniList's FavoriteData type is used here; any other object counts as no
                // favorite change.
                final AniListProvider.FavoriteData finalFavData = favData != null && favData instanceof AniListProvider.FavoriteData ? (AniListProvider.FavoriteData)favData : null;

                AniListProvider.Result res = AniListProvider.Result.ERROR;

                // AniList wants the date as separate numbers, so month and day are formatted
                // without padding; for example, the fifth day of the ninth month gives month 9 and
                // day 5. A null date sends all three fields as null.
                SimpleDateFormat shortYear = new SimpleDateFormat("yyyy");
                SimpleDateFormat shortMonth = new SimpleDateFormat("M");
                SimpleDateFormat shortDay = new SimpleDateFormat("d");
                String dateStart = "";
                if(startDate != null) dateStart = ", startedAt:" + "{year:" + shortYear.format(startDate) + ", month:" + shortMonth.format(startDate) + ", day:" + shortDay.format(startDate) + '}';
                else dateStart = ", startedAt:{year: null, month: null, day: null}";
                String dateFinish = "";
                if(finishDate != null) dateFinish = ", completedAt:" + "{year:" + shortYear.format(finishDate) + ", month:" + shortMonth.format(finishDate) + ", day:" + shortDay.format(finishDate) + '}';
                else dateFinish = ", completedAt:{year: null, month: null, day: null}";
                // A null reread count sends repeat 0.
                String repeat = rereadC == null ? ", repeat: 0" : ", repeat: " + rereadC;
                // The note is escaped twice: once for the GraphQL string literal and once more for
                // the JSON string that carries the query. A single backslash becomes four in the
                // request body: JSON decoding turns it into two, and GraphQL decoding into one. A
                // null note sends notes as null.
                String notesQuery = sync == null ? ", notes: null" : ", notes: \\\"" + sync.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"").replace("\n", "\\\\n").replace("\r", "\\\\r") + "\\\"";
                String privateT = ", private: " + isPrivate;
                try {
                    // The six placeholders take the library entry id followed by the privacy,
                    // notes, start, finish and repeat fragments, each of which begins with its own
                    // comma.
                    String tempQuery = "{\"query\":\"mutation {   SaveMediaListEntry(id:%1$s %2$s %3$s %4$s %5$s %6$s) {    id   }}\", \"variables\":null}";
                    String query = String.format(tempQuery, libraryId, privateT, notesQuery, dateStart, dateFinish, repeat);

                    Connection.Response r = Jsoup.connect("https://graphql.anilist.co/")
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .timeout(20 * 1000)
                            .header("Authorization", "Bearer " + aniListAccessToken)
                            .header("Accept", "application/json")
                            .header("Content-Type", "application/json")
                            .requestBody(query)
                            .execute();
                    // Only a 200 reply counts. The favorite toggle runs afterwards, and an
                    // exception from it skips the success line, leaving res at ERROR.
                    if(r.statusCode() == 200) {
                        if(finalFavData != null) {
                            // ToggleFavourite flips the favorite state, so the same request both
                            // adds and removes; its reply is not read.
                            tempQuery = "{\"query\":\"mutation {   ToggleFavourite(mangaId:%1$s) {    anime{edges{node{id, isFavourite}}, nodes{id, isFavourite, title{userPreferred}}}   }}\", \"variables\":null}";
                            query = String.format(tempQuery, id);

                            Jsoup.connect("https://graphql.anilist.co/")
                                    .ignoreContentType(true)
                                    .method(Connection.Method.POST)
                                    .timeout(20 * 1000)
                                    .header("Authorization", "Bearer " + aniListAccessToken)
                                    .header("Accept", "application/json")
                                    .header("Content-Type", "application/json")
                                    .requestBody(query)
                                    .execute();

                            // Removing clears mediaId, and adding stores the series id in
                            // mediaTitle, which is later copied into mangaDetail.format.
                            if (finalFavData.mediaId != null)
                                finalFavData.mediaId = null;
                            else
                                finalFavData.mediaTitle = id;
                        }

                        res = AniListProvider.Result.SUCCESS;
                    }
                } catch (Exception e) {
                }

                successful = (res == AniListProvider.Result.SUCCESS ? 1 : -2);
                if(favData != null && mangaDetail != null)
                    mangaDetail.format = ((AniListProvider.FavoriteData)favData).mediaTitle;
            }

            // On success every edited field is stored: the tag notes go to the tags column and the
            // sync notes to the note column. For Kitsu the start date is the replaced current time
            // when none was chosen.
            if(context != null && !((Activity)context).isFinishing() && successful.equals(1)) {
                DbManager db = new DbManager(context);
                try {
                    db.open();
                    db.database.beginTransaction();
                    // Final copies are needed because the double-brace map is an anonymous class
                    // and can capture only effectively final locals.
                    final Date fStart = startDate; final Date fFinish = finishDate; final String fNote = note; final String fSync = sync; final boolean fPrivate = isPrivate; final Integer fReread = rereadC;
                    db.updateManga(source, id, new HashMap<String, Object>() {{put("start_date", fStart); put("finish_date", fFinish); put("tags", fNote); put("note", fSync); put("private", fPrivate); put("reread", fReread);}});
                    db.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    try {
                        if(db.isOpen()) {
                            db.database.endTransaction();
                            db.close();
                        }
                    } catch (Exception e) { }
                }
            }

            return successful;
        }


        @Override
        public void onPostExecute(Object obj) {
            Integer result = (Integer)obj;
            if(result == null) {
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            }
            else if (result.equals(1)) {
                // Only the updated flag changes here; none of these fields appear on the action
                // buttons, and the bean was already edited by the dialog.
                updated = true;
            }
            else if (result.equals(-2))
                Utils.showMessage(context, R.string.series_could_not_perform_operation);
            if (context == null || ((Activity)context).isFinishing()) {
                super.onPostExecute(result);
                return;
            }

            if (progressDialog.isShowing())
                try { progressDialog.dismiss(); } catch(Exception ex) { ex.getMessage(); }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(
                    MangaDetailFragment.this.getActivity(),
                    MangaDetailFragment.this.getString(R.string.action_wait_operation));
            progressDialog.show();
        }

    }

    /**
     * A dialog that searches another service by title and lets the user pick one result.
     * Confirming stores the link through updateSync and then adds the chosen entry to that
     * service's library. Results load through the static LoadAsyncTask, and typing reruns the
     * search after a pause.
     */
    public static class SearchDialogFragment extends AppCompatDialogFragment {
        public String sourceCode;
        public String query;
        public View loadingView;
        public ListView listView;
        public Handler handler;
        public MangaDetailFragment owner;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The service code and starting query come from the arguments set by
            // onOptionsItemSelected, so the arguments must be present.
            sourceCode = getArguments().getString("source");
            query = getArguments().getString("name");
            // Created on the main thread during onCreate, so the delayed searches posted to it run
            // on the main thread.
            handler = new Handler();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Constants.Source s = Constants.Source.getSourceFromCode(sourceCode);
            // The title names MyAnimeList, Kitsu, or AniList for any other code.
            getDialog().setTitle(s == Constants.Source.MY_ANIME_LIST ? R.string.anime_mal : s == Constants.Source.KITSU ? R.string.anime_kitsu : R.string.anime_anilist);
            final View viewSearch = inflater.inflate(R.layout.layout_search, container, false);

            final TextView editText = viewSearch.findViewById(R.id.edit_search);
            editText.setText(query);
            loadingView = viewSearch.findViewById(R.id.progress_loading);
            listView = viewSearch.findViewById(R.id.list_results);
            // The list starts hidden with the spinner showing, until the first search finishes.
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            Button btn = viewSearch.findViewById(R.id.button_search);
            // The button with the search id only closes the dialog, without linking anything.
            btn.setOnClickListener(v -> dismiss());
            btn = viewSearch.findViewById(R.id.button_confirm);
            // Confirm stores the link at once, then adds the chosen entry to that source's
            // library and closes the dialog. With nothing checked, it closes.
            btn.setOnClickListener(v -> {
                // getCheckedItemPosition returns -1 when nothing is checked or the list has no
                // choice mode, so the range check sends that case to dismiss.
                int pos = listView.getCheckedItemPosition();
                if(pos >= 0 && pos < listView.getCount()) {
                    String id = ((MangaDetailBean)listView.getItemAtPosition(pos)).seriesId;
                    // The link is stored on the UI thread before the network task starts, so it is
                    // kept even if the add below fails.
                    MangaDetailFragment.updateSync(owner, sourceCode, id);
                    // Its two parameters are the service code and the chosen series id, which the
                    // task calls searchTitle. MyAnimeList adds the entry without checking. Kitsu
                    // and AniList add it only when the user has no entry for it yet. Every
                    // outcome, including exceptions, ends by dismissing the dialog.
                    new AsyncTask<String, Void, Void>() {
                        @Override
                        public Void doInBackground(String... params) {
                            FragmentActivity activity;
                            Constants.Source source = Constants.Source.getSourceFromCode(params[0]);
                            // false is passed as the private flag, so entries added from here are
                            // public.
                            Boolean status = Boolean.valueOf(false);
                            String searchTitle = params[1];
                            if (source == Constants.Source.MY_ANIME_LIST) {
                                activity = getActivity();
                                if (activity != null) {
                                    MyAnimeListProvider.addManga(searchTitle, PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_USER", null), PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_MAL_PASSWORD", null));
                                }
                            } else if (source == Constants.Source.KITSU) {
                                activity = getActivity();
                                if (activity != null) {
                                    String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_USER_ID", null);
                                    String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                                    try {
                                        if (KitsuProvider.getLibraryEntryManga(activity, userId, searchTitle, accessToken, refreshToken) == null) {
                                            KitsuProvider.addManga(activity, searchTitle, userId, status, accessToken, refreshToken, null);
                                        }
                                    } catch (IOException e) {
                                        e.getMessage();
                                    }
                                }
                            } else if (source == Constants.Source.ANILIST) {
                                activity = getActivity();
                                if (activity != null) {
                                    String accessToken = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                    String userIdString = PreferenceManager.getDefaultSharedPreferences(activity).getString("SETTINGS_SOURCE_ANILIST_USER_ID", null);
                                    try {
                                        if (AniListProvider.getEntryManga(accessToken, userIdString, searchTitle) == null) {
                                            AniListProvider.addManga(searchTitle, status, accessToken, null);
                                        }
                                    } catch (IOException e) {
                                        e.getMessage();
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void result) {
                            dismiss();
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceCode, id);
                } else dismiss();
            });
            // The first search runs at once with the starting title.
            new LoadAsyncTask(getContext(), listView, loadingView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sourceCode, query});
            // Empty before and after callbacks are needed because TextWatcher requires all three
            // methods.
            editText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    query = s.toString();
                    // Each keystroke cancels the pending search and schedules a new one. For
                    // example, five quick keystrokes end up starting a single search.
                    handler.removeCallbacksAndMessages(null);
                    // Search again once typing has paused for a second
                    handler.postDelayed(() -> {
                        new LoadAsyncTask(getContext(), listView, loadingView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sourceCode, s.toString()});
                    }, 1000);
                }
            });

            return viewSearch;
        }

        @Override
        public void onDestroyView() {
            // Pending searches are dropped so that none starts after the list and spinner views
            // are gone.
            handler.removeCallbacksAndMessages(null);
            super.onDestroyView();
        }

        /**
         * A static task, so it holds no reference to the dialog; it gets its context and views
         * through the constructor.
         */
        public static class LoadAsyncTask extends AsyncTask {
            public Context context;
            public ListView listView;
            public View progressView;

            public LoadAsyncTask(Context context, ListView listView, View progressView) {
                this.listView = listView;
                this.progressView = progressView;
                this.context = context;
            }

            @Override
            public Object doInBackground(Object[] objs) {
                ArrayList<MangaDetailBean> results = null;
                // The String[] passed to executeOnExecutor arrives as the parameter array itself,
                // so the cast recovers it; index 0 is the service code and index 1 the query.
                String[] params = (String[])objs;
                Constants.Source s = Constants.Source.getSourceFromCode(params[0]);

                if(s == Constants.Source.MY_ANIME_LIST) {
                    try {
                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_USER", null);
                        PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);
                        // MyAnimeList is searched with the stored user name.
                        results = MyAnimeListProvider.searchManga(userName, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if(s == Constants.Source.KITSU) {
                    try {
                        String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                        String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                        results = KitsuProvider.searchManga(context, kitsuAccessToken, kitsuRefreshToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if(s == Constants.Source.ANILIST) {
                    try {
                        String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                        results = AniListProvider.searchManga(aniListAccessToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }

                // null means the search failed or the service code matched none; the adapter
                // treats null as an empty list.
                return results;
            }

            @Override
            public void onPostExecute(Object obj) {
                // A task cancelled by a newer search does not reach onPostExecute, so only the
                // latest search fills the list.
                ArrayList<MangaDetailBean> results = (ArrayList<MangaDetailBean>)obj;
                super.onPostExecute(results);
                // Clearing the shared field means the next search has nothing left to cancel.
                currentTask = null;

                // The adapter is replaced rather than updated, which also clears any checked row.
                listView.setAdapter(new MangaResultAdapter(results));
                listView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Only the latest search is kept running
                AsyncTask affecting = currentTask;
                if(affecting != null)
                    affecting.cancel(true);
                // The field is static, so it is shared by every dialog instance; a new search in
                // any of them cancels the previous one.
                currentTask = this;
                listView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }
            public static AsyncTask currentTask;
        }

        class MangaAsyncTask extends AsyncTask {
            @Override
            public Object doInBackground(Object[] objs) {
                ArrayList<MangaDetailBean> results = null;
                String[] params = (String[])objs;
                Constants.Source s = Constants.Source.getSourceFromCode(params[0]);

                if(s == Constants.Source.MY_ANIME_LIST) {
                    try {
                        String userName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("SETTINGS_SOURCE_MAL_USER", null);
                        results = MyAnimeListProvider.searchManga(userName, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if(s == Constants.Source.KITSU) {
                    try {
                        String kitsuAccessToken = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                        String kitsuRefreshToken = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                        results = KitsuProvider.searchManga(getContext(), kitsuAccessToken, kitsuRefreshToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else if(s == Constants.Source.ANILIST) {
                    try {
                        String aniListAccessToken = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                        results = AniListProvider.searchManga(aniListAccessToken, params[1]);
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }

                return results;
            }

            @Override
            public void onPostExecute(Object obj) {
                ArrayList<MangaDetailBean> items = (ArrayList<MangaDetailBean>)obj;
                int pos = listView.getCheckedItemPosition();
                String id = "";
                if(pos >= 0 && pos < listView.getCount())
                    id = ((MangaDetailBean)listView.getItemAtPosition(pos)).seriesId;
                if(!TextUtils.isEmpty(id) && items != null) {
                    for (MangaDetailBean it : items) {
                        if (id.equals(it.seriesId)) {
                            pos = items.indexOf(it);
                            break;
                        }
                    }
                }
                super.onPostExecute(items);

                listView.setAdapter(new MangaResultAdapter(items));
                listView.setItemChecked(pos, true);
            }
        }
    }

    /**
     * Adapter for search results: a null list counts as empty, getItem returns null outside the
     * range, and each item's id is its position.
     */
    public static class MangaResultAdapter extends BaseAdapter {
        public ArrayList<MangaDetailBean> results;

        public MangaResultAdapter(ArrayList<MangaDetailBean> results) {
            this.results = results;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so the list shows nothing rather than failing.
            return results == null ? 0 : results.size();
        }

        @Override
        public Object getItem(int i) {
            return results != null && i >= 0 && i < results.size() ? results.get(i) : null;
        }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for each position, and convertView is not used.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_series_list_item_small, parent, false);

            // The second line joins summary and start text with " - " when both exist, then adds
            // chapters, volumes and finish text on separate lines when present. For example, a
            // summary S with start T, repeatCount 40 and chapterCount 4 gives "S - T", then "40
            // chapters", then "4 volumes".
            MangaDetailBean detail = (MangaDetailBean)getItem(position);
            ((TextView)view.findViewById(R.id.series_title)).setText(detail == null ? "" : detail.title);
            ((TextView)view.findViewById(R.id.series_summary)).setText(detail == null ? "" : (detail.summary == null ? "" : detail.summary) + (detail.summary != null && detail.startedText != null ? " - " : "") + (detail.startedText == null ? "" : detail.startedText) + (detail.repeatCount == null ? "" : "\n" + detail.repeatCount.toString() + " chapters") + (detail.chapterCount == null ? "" : "\n" + detail.chapterCount.toString() + " volumes") + (detail.finishedText == null ? "" : "\n" + detail.finishedText));
            // The cover loads only when a url is present, and detail is dereferenced here without
            // a null check.
            if(detail.url != null) {
                RequestCreator picassoRequest = Picasso.get().load(detail.url);
                picassoRequest.config(Bitmap.Config.RGB_565);
                picassoRequest.fit();
                picassoRequest.centerCrop();
                picassoRequest.into(((ImageView) view.findViewById(R.id.series_cover)), null);
            }
            return view;
        }
    }

    /**
     * Stores a link from this series to the given id on another service, then reloads syncBean so
     * the menu swaps that service's Add item for Remove. Nothing is done when the activity is gone
     * or the bean is unloaded.
     */
    public static void updateSync(final MangaDetailFragment mangaDetailFragment, String sourceCode, String id) {
        final Constants.Type type = Constants.Type.MANGA;
        final Activity activity = mangaDetailFragment.getActivity();
        final MangaDetailBean detailBean = mangaDetailFragment.mangaDetail;
        if (activity != null && !activity.isFinishing() && detailBean != null) {
            DbManager db = new DbManager(activity);
            try {
                db.open();
                db.database.beginTransaction();
                // The link is keyed by the current source, the manga type and the current series
                // id, and names the target service and its id.
                db.updateSync(detailBean.source, type, detailBean.seriesId, Constants.Source.getSourceFromCode(sourceCode), id);
                // syncBean is reloaded inside the same transaction, so the bean matches the stored
                // links only if the update succeeded.
                detailBean.syncBean = db.findSync(detailBean.source, type, detailBean.seriesId);
                db.database.setTransactionSuccessful();
            } catch (Exception e) {
                e.getMessage();
            } finally {
                try {
                    if(db.isOpen()) {
                        db.database.endTransaction();
                        db.close();
                    }
                } catch (Exception e) { }
            }
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Binds into the fragment's current view; when that view is null, bindDetails only stores the
     * bean.
     */
    public static void refreshDetails(MangaDetailFragment fragment, MangaDetailBean detailBean) {
        fragment.bindDetails(fragment.getView(), detailBean);
    }
}
