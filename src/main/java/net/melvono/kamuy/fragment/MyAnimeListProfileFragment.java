/*
 * Shows the MyAnimeList profile of the user named in the fragment arguments. onCreateView inflates
 * the layout, wires two cards that open anime or manga history lists in MainActivity, and starts
 * LoadAsyncTask. The task shows a progress dialog, fetches the profile through MyAnimeListProvider
 * off the main thread, then hands it to bindProfile, picks a message from its result code and
 * dismisses the dialog. bindProfile fills two proportional status bars, the statistic labels, the
 * cached avatar and the avatar URL and birthday lines. The userName field ties these steps
 * together: view creation sets it, and the click handlers, onResume and the task read it.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.MalProfileBean;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MyAnimeListProfileFragment extends Fragment implements ITitle {
    /**
     * Set from the "PARAM_USER" argument in onCreateView. The click handlers read it when a click
     * happens, and onResume reads it for the subtitle, so both see whatever value onCreateView
     * last stored.
     */
    public String userName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_anime_list_profile, container, false);

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle. If the "PARAM_USER" key is absent, userName is null, and the task then reports
        // code -2 when the device is online.
        userName = getArguments().getString("PARAM_USER");

        // The listener does nothing when the fragment is detached, because getActivity() is then
        // null. It also does nothing in any activity other than MainActivity, since openFragment
        // is called only on that type.
        rootView.findViewById(R.id.anime_history_cardview_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {
                    ((MainActivity) fragmentActivity).openFragment(
                            AnimeHistoryListFragment.class,
                            null,
                            new HashMap<String, Object>(1) {{
                                // The double-brace map is an anonymous HashMap subclass whose
                                // initializer stores the source code and user name as the
                                // arguments of the opened list.
                                put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                                put("PARAM_USER", userName);
                            }});
                }
            }
        });

        // Mirrors the anime card but opens MangaHistoryListFragment with the same source and user
        // arguments.
        rootView.findViewById(R.id.manga_history_cardview_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {
                    ((MainActivity) fragmentActivity).openFragment(
                            MangaHistoryListFragment.class,
                            null,
                            new HashMap<String, Object>(1) {{
                                put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                                put("PARAM_USER", userName);
                            }});
                }
            }
        });

        // The fragment's activity is passed as the task's Context, and onPostExecute later casts
        // it to Activity. A new load runs every time the view is created, so recreating the view
        // fetches the profile again.
        LoadAsyncTask asyncTask = new LoadAsyncTask(getActivity());
        asyncTask.execute(userName);

        return rootView;
    }

    /**
     * Static, but it needs the fragment's view to exist, because every lookup goes through
     * fragment.getView(). onPostExecute checks this before calling it.
     */
    public static void bindProfile(MyAnimeListProfileFragment fragment, MalProfileBean malProfileBean) {
        // The bar's weight sum is the total of the five status counts. For example, watching 10,
        // completed 30, on hold 0, dropped 5 and plan to watch 5 give 50, so the completed segment
        // receives 30 of the 50 shares the layout hands out by weight.
        int animePackageWeightSum = Utils.getInt(malProfileBean.animeWatching);
        animePackageWeightSum += Utils.getInt(malProfileBean.animeCompleted);
        animePackageWeightSum += Utils.getInt(malProfileBean.animeOnHold);
        animePackageWeightSum += Utils.getInt(malProfileBean.animeDropped);
        animePackageWeightSum += Utils.getInt(malProfileBean.animePlanToWatch);

        LinearLayout animePackageBarLayout = fragment.getView().findViewById(R.id.anime_package_layout_id);
        // Because the weight sum equals the total of the segment weights, the segments together
        // fill the whole bar. With all counts zero, the sum and every weight are zero.
        animePackageBarLayout.setWeightSum(animePackageWeightSum);

        View animePackageBarView;
        animePackageBarView = fragment.getView().findViewById(R.id.anime_watching_view_id);
        // A segment's weight is changed only when its params are LinearLayout.LayoutParams.
        // Otherwise it keeps the weight it had in the layout, and the bar no longer matches the
        // sum.
        if (animePackageBarView.getLayoutParams() != null
                && animePackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) animePackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.animeWatching);
        }

        animePackageBarView = fragment.getView().findViewById(R.id.anime_completed_view_id);
        if (animePackageBarView.getLayoutParams() != null
                && animePackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) animePackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.animeCompleted);
        }

        animePackageBarView = fragment.getView().findViewById(R.id.anime_on_hold_view_id);
        if (animePackageBarView.getLayoutParams() != null
                && animePackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) animePackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.animeOnHold);
        }

        animePackageBarView = fragment.getView().findViewById(R.id.anime_dropped_view_id);
        if (animePackageBarView.getLayoutParams() != null
                && animePackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) animePackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.animeDropped);
        }

        animePackageBarView = fragment.getView().findViewById(R.id.anime_plan_to_watch_view_id);
        if (animePackageBarView.getLayoutParams() != null
                && animePackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) animePackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.animePlanToWatch);
        }

        // The weights were written straight into the existing LayoutParams objects, and that alone
        // does not start a layout pass. This call makes the bar apply the new proportions.
        animePackageBarLayout.requestLayout();

        TextView animeLabelView;
        animeLabelView = fragment.getView().findViewById(R.id.anime_days_watched_label_id);
        // Each label shows "0" when its field is null; otherwise it shows the field's toString()
        // output. The same pattern repeats for every anime statistic below.
        animeLabelView.setText(malProfileBean.animeDaysWatched == null ? "0" : malProfileBean.animeDaysWatched.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_mean_score_label_id);
        animeLabelView.setText(malProfileBean.animeMeanScore == null ? "0" : malProfileBean.animeMeanScore.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_watching_label_id);
        animeLabelView.setText(malProfileBean.animeWatching == null ? "0" : malProfileBean.animeWatching.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_completed_label_id);
        animeLabelView.setText(malProfileBean.animeCompleted == null ? "0" : malProfileBean.animeCompleted.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_on_hold_label_id);
        animeLabelView.setText(malProfileBean.animeOnHold == null ? "0" : malProfileBean.animeOnHold.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_dropped_label_id);
        animeLabelView.setText(malProfileBean.animeDropped == null ? "0" : malProfileBean.animeDropped.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_plan_to_watch_label_id);
        animeLabelView.setText(malProfileBean.animePlanToWatch == null ? "0" : malProfileBean.animePlanToWatch.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_total_entries_label_id);
        animeLabelView.setText(malProfileBean.animeTotalEntries == null ? "0" : malProfileBean.animeTotalEntries.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_episodes_watched_label_id);
        animeLabelView.setText(malProfileBean.animeEpisodesWatched == null ? "0" : malProfileBean.animeEpisodesWatched.toString());
        animeLabelView = fragment.getView().findViewById(R.id.anime_rewatched_label_id);
        animeLabelView.setText(malProfileBean.animeRewatched == null ? "0" : malProfileBean.animeRewatched.toString());

        // The manga bar repeats the anime steps, with reading and plan-to-read in place of
        // watching and plan-to-watch. Its weight sum is likewise the total of the five manga
        // status counts.
        int mangaPackageWeightSum = Utils.getInt(malProfileBean.mangaReading);
        mangaPackageWeightSum += Utils.getInt(malProfileBean.mangaCompleted);
        mangaPackageWeightSum += Utils.getInt(malProfileBean.mangaOnHold);
        mangaPackageWeightSum += Utils.getInt(malProfileBean.mangaDropped);
        mangaPackageWeightSum += Utils.getInt(malProfileBean.mangaPlanToRead);

        LinearLayout mangaPackageBarLayout = fragment.getView().findViewById(R.id.manga_package_layout_id);
        mangaPackageBarLayout.setWeightSum(mangaPackageWeightSum);

        View mangaPackageBarView;
        // Each manga segment gets its own count as its weight, again only when its params are
        // LinearLayout.LayoutParams.
        mangaPackageBarView = fragment.getView().findViewById(R.id.manga_reading_view_id);
        if (mangaPackageBarView.getLayoutParams() != null
                && mangaPackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) mangaPackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.mangaReading);
        }
        mangaPackageBarView = fragment.getView().findViewById(R.id.manga_completed_view_id);
        if (mangaPackageBarView.getLayoutParams() != null
                && mangaPackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) mangaPackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.mangaCompleted);
        }

        mangaPackageBarView = fragment.getView().findViewById(R.id.manga_on_hold_view_id);
        if (mangaPackageBarView.getLayoutParams() != null
                && mangaPackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) mangaPackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.mangaOnHold);
        }

        mangaPackageBarView = fragment.getView().findViewById(R.id.manga_dropped_view_id);
        if (mangaPackageBarView.getLayoutParams() != null
                && mangaPackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) mangaPackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.mangaDropped);
        }

        mangaPackageBarView = fragment.getView().findViewById(R.id.manga_plan_to_read_view_id);
        if (mangaPackageBarView.getLayoutParams() != null
                && mangaPackageBarView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) mangaPackageBarView.getLayoutParams()).weight = Utils.getInt(malProfileBean.mangaPlanToRead);
        }

        // Needed for the same reason as the anime bar: the weights were changed in place without
        // triggering a relayout.
        mangaPackageBarLayout.requestLayout();

        TextView mangaLabelView;
        // Like the anime labels, a null manga statistic shows "0", and any other value shows its
        // toString().
        mangaLabelView = fragment.getView().findViewById(R.id.manga_days_read_label_id);
        mangaLabelView.setText(malProfileBean.mangaDaysRead == null ? "0" : malProfileBean.mangaDaysRead.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_mean_score_label_id);
        mangaLabelView.setText(malProfileBean.mangaMeanScore == null ? "0" : malProfileBean.mangaMeanScore.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_reading_label_id);
        mangaLabelView.setText(malProfileBean.mangaReading == null ? "0" : malProfileBean.mangaReading.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_completed_label_id);
        mangaLabelView.setText(malProfileBean.mangaCompleted == null ? "0" : malProfileBean.mangaCompleted.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_on_hold_label_id);
        mangaLabelView.setText(malProfileBean.mangaOnHold == null ? "0" : malProfileBean.mangaOnHold.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_dropped_label_id);
        mangaLabelView.setText(malProfileBean.mangaDropped == null ? "0" : malProfileBean.mangaDropped.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_plan_to_read_label_id);
        mangaLabelView.setText(malProfileBean.mangaPlanToRead == null ? "0" : malProfileBean.mangaPlanToRead.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_total_entries_label_id);
        mangaLabelView.setText(malProfileBean.mangaTotalEntries == null ? "0" : malProfileBean.mangaTotalEntries.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_chapters_read_label_id);
        mangaLabelView.setText(malProfileBean.mangaChaptersRead == null ? "0" : malProfileBean.mangaChaptersRead.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_volumes_read_label_id);
        mangaLabelView.setText(malProfileBean.mangaVolumesRead == null ? "0" : malProfileBean.mangaVolumesRead.toString());
        mangaLabelView = fragment.getView().findViewById(R.id.manga_reread_label_id);
        mangaLabelView.setText(malProfileBean.mangaReread == null ? "0" : malProfileBean.mangaReread.toString());

        // The avatar is loaded from the local file path in location, and only when that file
        // exists and Utils.loadProfileImage returns a drawable. Otherwise the ImageView keeps what
        // the layout gave it. After this step, the avatar URL and birthday lines are filled from
        // string templates, or set to empty text when the field is null.
        if (malProfileBean.location != null) {
            File file = new File(malProfileBean.location);
            if (file.exists()) {
                Drawable drawable = Utils.loadProfileImage(fragment.getActivity(), file);
                if (drawable != null) {
                    ((ImageView) fragment.getView().findViewById(R.id.avatarImage)).setImageDrawable(drawable);
                }
            }
        }

        ((TextView) fragment.getView().findViewById(R.id.avatar_url_label_id))
                .setText(malProfileBean.avatarUrl == null
                        ? ""
                        : fragment.getString(R.string.avatar_template, malProfileBean.avatarUrl));
        ((TextView) fragment.getView().findViewById(R.id.birthday_label_id))
                .setText(malProfileBean.birthday == null
                        ? ""
                        : fragment.getString(R.string.birthday_template, malProfileBean.birthday));
    }

    /**
     * Runs on every resume, so returning from a history list restores this screen's state: swipe
     * refresh is disabled, the navigation view is hidden, and the subtitle names the profile user.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Skips the activity changes while the activity is finishing, or when it is not a
        // MainActivity whose fields and methods are used below.
        if (activity != null
                && !activity.isFinishing()
                && activity instanceof MainActivity) {

            MainActivity mainActivity = ((MainActivity) activity);
            mainActivity.swipeRefreshLayout.setEnabled(false);
            mainActivity.showNavigationView(false);
            mainActivity.getSupportActionBar().setSubtitle(getResources().getString(R.string.subtitle_profile, userName));
        }
    }

    /**
     * An inner class, so onPostExecute can reach the fragment through
     * MyAnimeListProfileFragment.this. profile is written in doInBackground and read on the main
     * thread in onPostExecute.
     */
    public class LoadAsyncTask extends AsyncTask<String, Object, Integer> {
        public Dialog progressDialog;
        public MalProfileBean profile;
        public Context context;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public Integer doInBackground(String... params) {
            // Result codes: 1 means loaded, -1 means offline or an IOException, and -2 means the
            // user name was null.
            int result = -1;
            // When the device is offline, result stays -1, so onPostExecute shows the connectivity
            // message.
            if (Utils.isOnline(this.context)) {
                if (params[0] != null) {
                    try {
                        // Any return without an exception counts as success (code 1). If that
                        // return is null, onPostExecute binds nothing and shows no message.
                        profile = MyAnimeListProvider.getProfile(context, params[0]);
                        result = 1;
                    } catch (IOException ex) {
                        // An IOException is mapped to the same code as being offline, so the user
                        // sees the connectivity message in both cases.
                        result = -1;
                        ex.getMessage();
                    }
                } else {
                    // Reached only while online. A null user name gives -2, which onPostExecute
                    // reports as a server error.
                    result = -2;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer response) {
            // The profile is bound whenever it was loaded and the view still exists, whatever the
            // code. Binding happens before any message is shown.
            if (profile != null && MyAnimeListProfileFragment.this.getView() != null) {
                bindProfile(MyAnimeListProfileFragment.this, profile);
            }
            if (response == null) {
                Utils.showMessage(context, R.string.message_server_error);
            } else {
                // Code 1 shows no message. -1 shows the connectivity error and -2 shows the server
                // error.
                if (response.equals(-1)) {
                    Utils.showMessage(context, R.string.message_connectivity_error);
                } else if (response.equals(-2)) {
                    Utils.showMessage(context, R.string.message_server_error);
                }
            }
            // The dialog is dismissed only when the context exists, the activity is not finishing
            // and the dialog is still showing. The cast works because the constructor received the
            // fragment's activity.
            if (context != null
                    && !((Activity) context).isFinishing()
                    && progressDialog.isShowing()) {
                try {
                    // Any exception from dismiss is swallowed, so super.onPostExecute still runs.
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            super.onPostExecute(response);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on the fragment's current activity, not on the context field.
            // onPreExecute runs on the main thread before doInBackground, so progressDialog is
            // already set when onPostExecute reads it.
            this.progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.progress_loading_profile));
            progressDialog.show();
        }
    }
}
