/*
 * Shows a Kitsu user's profile for the name passed in the fragment arguments. onCreateView starts
 * LoadAsyncTask with that name. The task shows a wait dialog and fetches the profile off the main
 * thread. Back on the main thread it dismisses the dialog and calls bindProfile, which fills the
 * text views, splits watched minutes into days, hours and minutes, and loads the avatar from a
 * local file. A failed load shows a connectivity or server error depending on the result code.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.KitsuProfileBean;
import net.melvono.kamuy.provider.KitsuProvider;

public class KitsuProfileFragment extends Fragment implements ITitle {

    public String userName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        Bundle args = getArguments();
        // Arguments must be set; the name is passed to the task and also shown in the subtitle.
        userName = args.getString("PARAM_USER");

        // The user name travels as params[0], so a null name makes the task return -2.
        new LoadAsyncTask(getActivity()).execute(userName);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Pull-to-refresh is off, as this fragment has no refresh method.
            mainActivity.swipeRefreshLayout.setEnabled(false);
            mainActivity.showNavigationView(false);
            mainActivity.getSupportActionBar().setSubtitle(getResources().getString(R.string.activity_profile_myanimelist, userName));
        }
    }

    /**
     * Needs the fragment's view to exist, since every field is set through f.getView(); null text
     * fields become empty strings.
     */
    public static void bindProfile(KitsuProfileFragment f, final KitsuProfileBean b) {

        // A null count is treated as 0 so unboxing cannot fail, giving 0 days, 0 hours and 0
        // minutes.
        final int totalMinutes = (b.watchedMinutes == null ? 0 : b.watchedMinutes); // minutes
        // Integer division splits the total: 3000 minutes gives 3000/60/24 = 2 days, (3000 -
        // 2880)/60 = 2 hours and 3000 - 2880 - 120 = 0 minutes.
        final int wDays = totalMinutes / 60 / 24;
        final int wHours = (totalMinutes - wDays * 60 * 24) / 60;
        final int wMinutes = totalMinutes - wDays * 60 * 24 - wHours * 60;

        ((TextView) f.getView().findViewById(R.id.profile_description)).setText(b.description == null ? "" : b.description);
        ((TextView) f.getView().findViewById(R.id.profile_gender)).setText(b.gender == null ? "" : b.gender);
        ((TextView) f.getView().findViewById(R.id.profile_days)).setText(f.getString(R.string.days_watched, wDays, wHours, wMinutes));
        ((TextView) f.getView().findViewById(R.id.profile_name)).setText(b.name == null ? "" : b.name);

        // IMG
        if (b.avatarPath != null) {
            // The avatar is taken from a local file; if the path is null, the file doesn't exist
            // or loading returns null, the layout's own image stays.
            File imgFile = new File(b.avatarPath);
            if (imgFile.exists()) {
                Drawable avatarDrawable = Utils.loadProfileImage(f.getActivity(), imgFile);
                if (avatarDrawable != null) ((ImageView) f.getView().findViewById(R.id.imageView)).setImageDrawable(avatarDrawable);
            }
        }

        ((TextView) f.getView().findViewById(R.id.profile_website)).setText(b.website == null ? "" : f.getString(R.string.profile_web, b.website));
        ((TextView) f.getView().findViewById(R.id.profile_joined)).setText(b.joinedDate == null ? "" : f.getString(R.string.label_profile_joined, b.joinedDate));
    }

    public class LoadAsyncTask extends AsyncTask<String, Void, Integer> {
        public Context context;
        public Dialog progressDialog;

        /**
         * Set only when the fetch succeeds; it stays null otherwise, and bindProfile is then
         * skipped.
         */
        public KitsuProfileBean profile;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogHelper.createIndeterminateProgressDialog(KitsuProfileFragment.this.getActivity(), KitsuProfileFragment.this.getString(R.string.message_wait));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Result codes: 1 on success, -1 when offline or when the fetch throws IOException,
            // and -2 when online but no user name was given.
            int ret = -1;
            if (Utils.isOnline(context)) {
                if (params[0] != null) {
                    try {
                        // KITSU
                        profile = KitsuProvider.getProfile(context, params[0]);
                        ret = 1;
                    } catch (IOException e) {
                        e.getMessage();
                    }
                } else ret = -2;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // POST
            if (context != null && !((Activity) context).isFinishing()) {
                // The profile is bound only while the activity is not finishing, the dialog is
                // still showing and the view exists. If any is false, the loaded profile is dropped.
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final Exception e) {
                        e.getMessage();
                    }

                    if (profile != null && getView() != null) {
                        KitsuProfileFragment.bindProfile(KitsuProfileFragment.this, profile);
                    }
                }
                // As in the MyAnimeList profile, a failed load says why.
                if (success == -1) {
                    // An IOException while online also lands here, since it leaves the code at -1.
                    Utils.showMessage(context, R.string.message_connectivity_error);
                } else if (success == -2) {
                    Utils.showMessage(context, R.string.message_server_error);
                }
            }
            super.onPostExecute(success);
        }
    }
}
