/*
 * Shows a user's AniList profile: anime and manga list counts, watch time, mean scores, avatar,
 * name and a favoured-genre table. onCreateView reads the access token from the arguments and
 * starts LoadAsyncTask. The task shows a progress dialog and fetches an AniListProfileBean through
 * AniListProvider on a background thread. Back on the main thread it hands the bean to
 * populateProfile if the view still exists, then shows an error message chosen by its status code.
 * populateProfile fills the views and stores the profile name in userName, which getTitle formats
 * into the action bar subtitle; onResume sets that subtitle too, so until the load finishes it
 * carries the placeholder name.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AniListProfileBean;
import net.melvono.kamuy.bean.FavouredGenreBean;
import net.melvono.kamuy.provider.AniListProvider;

public class AniListProfileFragment extends Fragment implements ITitle {
    
    /**
     * Set from the "PARAM_ACCESS_TOKEN" argument in onCreateView and handed to the task as its
     * only input.
     */
    public String accessToken;
    /**
     * Starts as "?" so getTitle has a name to format before the profile loads; populateProfile
     * replaces it with the loaded name.
     */
    public String userName = "?"; 

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anilist_profile, 
                container, false);
        
        // Arguments must be set on the fragment: without a bundle this line throws, and without
        // the key the token is null, which the task reports as code -2.
        Bundle arguments = getArguments();
        accessToken = arguments.getString("PARAM_ACCESS_TOKEN");
        
        // A new load starts every time the view is created, so coming back to this fragment
        // fetches the profile again. The activity is passed as the context, which onPostExecute
        // later casts to Activity.
        LoadAsyncTask loadAsyncTask = new LoadAsyncTask(getActivity());
        loadAsyncTask.execute(accessToken);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a live MainActivity has the refresh layout, navigation view and action bar that
        // this screen adjusts; any other host is left as it is.
        if (getActivity() != null && !getActivity().isFinishing() && 
                getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.swipeRefreshLayout.setEnabled(false);
            activity.showNavigationView(false);
            // Before populateProfile has run, getTitle still formats the "?" placeholder here.
            activity.getSupportActionBar().setSubtitle(getTitle());
        }
    }
    
    /**
     * Formats userName into the string resource, so the subtitle follows whatever name
     * populateProfile last stored.
     */
    public CharSequence getTitle() {
        return getResources().getString(R.string.anilist_profile_of_with_link, userName);
    }

    /**
     * Inner class, so it calls the fragment's getActivity, getString and getView, each of which
     * returns the fragment's state at the moment the callback runs.
     */
    public class LoadAsyncTask extends AsyncTask<String, Object, Integer> {

        public Context context;
        public Dialog progressDialog;
        public AniListProfileBean profileBean;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        public Integer doInBackground(String... inputs) {
            // -1 -> no network
            // 1 -> OK
            // -2 -> no access token
            Integer result = -1;
            
            if (Utils.isOnline(context)) {
                String accessToken = inputs[0];
                if (accessToken != null) {
                    try {
                        profileBean = 
                                AniListProvider.getProfile(context, accessToken);
                        result = 1;
                    } catch (IOException ioe) {
                        ioe.getMessage();
                        result = null;
                    }
                } else {
                    result = -2;
                }
            }
            
            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            // onPreExecute runs on the main thread before doInBackground, so the dialog is up for
            // the whole fetch.
            progressDialog = 
                    DialogHelper.createIndeterminateProgressDialog(getActivity(), 
                    getString(R.string.loading_header));
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Integer result) {
            // populateProfile dereferences getView directly, so it runs only when a profile
            // arrived and the fragment's view still exists.
            if (profileBean != null && getView() != null) {
                populateProfile(AniListProfileFragment.this, profileBean);
            }
            
            // Result 1 shows no message; null (IOException) and -2 (no token) share the general
            // error text, while -1 (offline) gets the network message.
            if (result == null) {
                Utils.showMessage(context, R.string.library_error_general);
            }
            else if (result.equals(-1)) {
                Utils.showMessage(context, R.string.network_problem);
            }
            else if (result.equals(-2)) {
                Utils.showMessage(context, R.string.library_error_general);
            }

            // The dialog is dismissed only while the host activity is not finishing; the cast
            // relies on the context being the activity passed in onCreateView, and any exception
            // from dismiss is caught and discarded.
            if (context != null && 
                    !((Activity) context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
            
            super.onPostExecute(result);
        }

    }


    /**
     * Must run on the main thread with the fragment's view created. It fills the anime bar and
     * labels, then the manga bar and labels, then the avatar, the name and subtitle, and finally
     * the genre table.
     */
    public static void populateProfile(AniListProfileFragment fragment, AniListProfileBean profileBean) {
        View rootView = fragment.getView();

        // Sum of the five anime list counts, each passed through Utils.getInt, used as the bar's
        // weight sum.
        int animesCompleted = Utils.getInt(profileBean.watchingCount) +
                Utils.getInt(profileBean.completedCount) + 
                Utils.getInt(profileBean.onHoldCount) + 
                Utils.getInt(profileBean.droppedCount) + 
                Utils.getInt(profileBean.planningCount);
        
        LinearLayout mainCompletedLayout = rootView
                .findViewById(R.id.anilist_profile_main_completed_layout);
        // With the weight sum set to the total and each segment weighted by its own count, each
        // segment's width is its share of the total. Example: watching 3, completed 5, on hold 0,
        // dropped 1 and planning 1 sum to 10, so completed fills half the bar and on hold takes no
        // width.
        mainCompletedLayout.setWeightSum(animesCompleted);
        
        View watchingView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_watching);
        // The weight is applied only when the segment's params are LinearLayout params; otherwise
        // the weight from the layout file stays.
        if (watchingView.getLayoutParams() != null && 
                watchingView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) watchingView.getLayoutParams()).weight = 
                    profileBean.watchingCount;
        
        View completedView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_completed);
        if (completedView.getLayoutParams() != null && 
                completedView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) completedView.getLayoutParams()).weight = 
                    profileBean.completedCount;
        
        View onHoldView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_onhold);
        if (onHoldView.getLayoutParams() != null && 
                onHoldView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) onHoldView.getLayoutParams()).weight = 
                    profileBean.onHoldCount;
        
        View droppedView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_dropped);
        if (droppedView.getLayoutParams() != null && 
                droppedView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) droppedView.getLayoutParams()).weight = 
                    profileBean.droppedCount;
        
        View planningView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_planning);
        if (planningView.getLayoutParams() != null && 
                planningView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) planningView.getLayoutParams()).weight = 
                    profileBean.planningCount;
        
        // The weights were changed on the existing LayoutParams objects, which does not schedule a
        // layout pass by itself; this call makes the bar remeasure with the new shares.
        mainCompletedLayout.requestLayout();
        
        int minutesWatched = profileBean.minutesWatched;
        // Zero or negative watch time leaves the days text as the layout defines it.
        if (minutesWatched > 0) {
            // Splits the minutes into days, hours and minutes. Example: 3000 minutes gives 2 days
            // (2880 minutes), leaving 120, which is 2 hours and 0 minutes.
            int days = minutesWatched / (24 * 60);
            minutesWatched = minutesWatched - days * 24 * 60;
            int hours = minutesWatched / 60;
            int minutes = minutesWatched - hours * 60;
            
            ((TextView) rootView.findViewById(R.id.anilist_profile_main_days))
                    .setText(fragment.getString(R.string.anilist_days_hours_minutes, 
                            days, hours, minutes));
        }
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_is_watching))
                .setText(String.valueOf(profileBean.watchingCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_is_completed))
                .setText(String.valueOf(profileBean.completedCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_is_on_hold))
                .setText(String.valueOf(profileBean.onHoldCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_is_dropped))
                .setText(String.valueOf(profileBean.droppedCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_is_planning))
                .setText(String.valueOf(profileBean.planningCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_main_completed_animes_completed))
                .setText(String.valueOf(profileBean.completedCount + profileBean.droppedCount
                        + profileBean.onHoldCount + profileBean.planningCount
                        + profileBean.watchingCount));
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_anime_mean_score)).setText(
                profileBean.meanScore == null ? "" : 
                        String.valueOf(profileBean.meanScore));
        
        // Same bar logic as for anime, driven by the five manga list counts.
        int mangasCompleted = Utils.getInt(profileBean.readingCount) +
                Utils.getInt(profileBean.completedMangaCount) +
                Utils.getInt(profileBean.onHoldMangaCount) +
                Utils.getInt(profileBean.droppedMangaCount) +
                Utils.getInt(profileBean.planningMangaCount);
        
        LinearLayout mainCompletedMangasLayout = rootView
                .findViewById(R.id.anilist_profile_main_completed_manga_layout);
        mainCompletedMangasLayout.setWeightSum(mangasCompleted);

        View readingView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_manga_reading);
        if (readingView.getLayoutParams() != null && 
                readingView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) readingView.getLayoutParams()).weight = 
                    profileBean.readingCount;

        View completedMangaView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_manga_completed);
        if (completedMangaView.getLayoutParams() != null && 
                completedMangaView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) completedMangaView.getLayoutParams()).weight = 
                    profileBean.completedMangaCount;

        View onHoldMangaView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_manga_on_hold);
        if (onHoldMangaView.getLayoutParams() != null && 
                onHoldMangaView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) onHoldMangaView.getLayoutParams()).weight = 
                    profileBean.onHoldMangaCount;

        View droppedMangaView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_manga_dropped);
        if (droppedMangaView.getLayoutParams() != null && 
                droppedMangaView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) droppedMangaView.getLayoutParams()).weight = 
                    profileBean.droppedMangaCount;

        View planningMangaView = 
                rootView.findViewById(R.id.anilist_profile_main_completed_manga_planning);
        if (planningMangaView.getLayoutParams() != null && 
                planningMangaView.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) planningMangaView.getLayoutParams()).weight = 
                    profileBean.planningMangaCount;

        // Remeasures the manga bar after its weights were changed in place.
        mainCompletedMangasLayout.requestLayout();
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_chapters_read))
                .setText(String.valueOf(profileBean.chaptersRead));
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_is_reading))
                .setText(String.valueOf(profileBean.readingCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_is_completed))
                .setText(String.valueOf(profileBean.completedMangaCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_is_on_hold))
                .setText(String.valueOf(profileBean.onHoldMangaCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_is_dropped))
                .setText(String.valueOf(profileBean.droppedMangaCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_is_planning))
                .setText(String.valueOf(profileBean.planningMangaCount));
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_completed_mangas_completed))
                .setText(String.valueOf(profileBean.completedMangaCount + profileBean.droppedMangaCount
                        + profileBean.onHoldMangaCount + profileBean.planningMangaCount
                        + profileBean.readingCount));
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_manga_mean_score)).setText(
                profileBean.mangaMeanScore == null ? "" : 
                        String.valueOf(profileBean.mangaMeanScore));
        
        // The avatar comes from a local file path. When the path is null, the file does not exist
        // or the loader returns null, the layout's own image stays.
        if (profileBean.avatarPath != null) {
            File file = new File(profileBean.avatarPath);
            if (file.exists()) {
                Drawable drawable = Utils.loadProfileImage(fragment.getActivity(), file);
                if (drawable != null)
                    ((ImageView) rootView.findViewById(R.id.anilist_profile_avatar))
                            .setImageDrawable(drawable);
            }
        }
        
        ((TextView) rootView.findViewById(R.id.anilist_profile_user_name))
                .setText(profileBean.name);
        
        // Stores the loaded name so getTitle, here and in later onResume calls, shows it instead
        // of "?".
        fragment.userName = profileBean.name;
        
        // onResume may have set the subtitle before the name was known, so it is set again here
        // under the same host checks.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && 
                fragment.getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) fragment.getActivity();
            activity.getSupportActionBar().setSubtitle(fragment.getTitle());
        }
        
        // 2dp converted to pixels for the current screen density; every cell padding below is a
        // multiple of it.
        int borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, 
                fragment.getResources().getDisplayMetrics());
        
        TableLayout table = rootView.findViewById(R.id.anilist_profile_genre);
        
        // A null genre list hides the table; an empty list leaves it visible but adds no rows.
        if (profileBean.favouredGenres == null) {
            table.setVisibility(View.GONE);
            
        } else {
            for (FavouredGenreBean genre : profileBean.favouredGenres) {
                TableRow row = new TableRow(fragment.getActivity());

                TextView genreNameCell = new TextView(fragment.getActivity());
                // The first column gets one unit on the left and two on the right, and the inner
                // columns get two on each side, so neighbouring cells sit four units apart.
                genreNameCell.setPadding(borderWidth, 0, 2 * borderWidth, 0);
                genreNameCell.setText(genre.genreName);
                row.addView(genreNameCell);

                TextView watchedCountCell = new TextView(fragment.getActivity());
                watchedCountCell.setPadding(2 * borderWidth, 0, 2 * borderWidth, 0);
                watchedCountCell.setText(String.valueOf(genre.count));
                watchedCountCell.setGravity(Gravity.CENTER);
                row.addView(watchedCountCell);
                
                TextView scoreCell = new TextView(fragment.getActivity());
                scoreCell.setPadding(2 * borderWidth, 0, 2 * borderWidth, 0);
                scoreCell.setText(String.valueOf(genre.score));
                scoreCell.setGravity(Gravity.CENTER);
                row.addView(scoreCell);
                
                int watchingTime = genre.minutesWatched;
                // Formats the genre time as hours:minutes with two-digit minutes. Example: 125
                // minutes gives 2 hours and 5 minutes, shown as "2:05"; hours are not split into
                // days here.
                int hoursSpent = watchingTime / 60;
                int minutesSpent = watchingTime - hoursSpent * 60;
                
                TextView hoursCell = new TextView(fragment.getActivity());
                hoursCell.setPadding(2 * borderWidth, 0, borderWidth, 0);
                hoursCell.setText(hoursSpent + ":" + 
                        (minutesSpent < 10 ? "0" : "") + minutesSpent);
                hoursCell.setGravity(Gravity.RIGHT);
                row.addView(hoursCell);

                // Each row spans the table's width and wraps its height.
                table.addView(row, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
