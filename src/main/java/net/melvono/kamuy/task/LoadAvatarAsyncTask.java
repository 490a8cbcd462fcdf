/*
 * Fetches a user's profile from one of three sources off the main thread, loads the avatar from
 * the local file that profile points to, and shows it on the UI thread. The caller passes the
 * context, source, user name, avatar view and placeholder view, in that order, as execute
 * arguments. doInBackground stores the two views so that onPostExecute can swap them. Any failed
 * step leaves the result null, and the placeholder then stays visible: offline, unknown source,
 * missing file, missing token or an I/O error.
 */
package net.melvono.kamuy.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AniListProfileBean;
import net.melvono.kamuy.bean.KitsuProfileBean;
import net.melvono.kamuy.bean.MalProfileBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

/**
 * Tarea para la carga de los avatares de los usuarios
 */

public class LoadAvatarAsyncTask extends AsyncTask {

    /**
     * Set by doInBackground from params[3] and params[4], and read by onPostExecute, which runs
     * only after the background step has finished.
     */
    public ImageView avatarView, placeholderView;

    @Override
    public Object doInBackground(Object[] params) {
        Drawable result = null;
        Context context = (Context) params[0];
        Constants.Source source = (Constants.Source) params[1];
        String user = (String) params[2];
        this.avatarView = (ImageView) params[3];
        this.placeholderView = (ImageView) params[4];

        // When Utils.isOnline is false, no source is queried and the task ends with a null
        // drawable.
        if (Utils.isOnline(context)) {
            if (source == Constants.Source.MY_ANIME_LIST) {
                try {
                    MalProfileBean bean = MyAnimeListProvider.getProfile(context, user);

                    // The profile's location is used as a local file path, and a path that is not
                    // on disk yields no image.
                    if (bean.location != null) {
                        File f = new File(bean.location);

                        if (f.exists()) {
                            result = Utils.loadProfileImage(context, f);
                        }
                    }
                } catch (IOException ex) {
                    ex.getMessage();
                }
            } else if (source == Constants.Source.KITSU) {
                try {
                    KitsuProfileBean bean = KitsuProvider.getProfile(context, user);

                    if (bean.avatarPath != null) {
                        File f = new File(bean.avatarPath);

                        if (f.exists()) {
                            result = Utils.loadProfileImage(context, f);
                        }
                    }
                } catch (IOException ex) {
                    ex.getMessage();
                }
            } else if (source == Constants.Source.ANILIST) {
                try {
                    // AniList is queried with the stored access token instead of the user
                    // argument. That argument goes unused for this source, and a missing token
                    // means no avatar.
                    String token = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);

                    if (token != null) {
                        AniListProfileBean bean = AniListProvider.getProfile(context, token);

                        if (bean.avatarPath != null) {
                            File f = new File(bean.avatarPath);

                            if (f.exists()) {
                                result = Utils.loadProfileImage(context, f);
                            }
                        }
                    }
                } catch (IOException ex) {
                    ex.getMessage();
                }
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        Drawable d = (Drawable) result;

        // The avatar is shown and the placeholder hidden only together, and only when a drawable
        // was produced.
        if (avatarView != null && placeholderView != null && d != null) {
            try {
                avatarView.setImageDrawable(d);
                avatarView.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        super.onPostExecute(d);
    }
}
