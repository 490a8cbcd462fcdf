/*
 * Shows the details of one manga character. onCreateView reads the source, id, name and image URL
 * from the arguments. It loads the image into the foreground and background views, shows the name
 * and alias labels with only their accent-colored prefixes, and starts LoadAsyncTask on the thread
 * pool. The task shows a progress dialog and fetches a MangaCharacterBean from the Kitsu, AniList
 * or Anime-Planet provider matching the source. Back on the main thread it passes the bean to
 * showCharacter, which rewrites both labels with the values appended and fills the description.
 * onResume disables refresh in MainActivity, hides its navigation view and shows the character
 * name as the subtitle.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;

/**
 * Character detail fragment
 */

public class MangaCharacterDetailFragment extends Fragment implements ITitle {

    /* Views */
    public TextView nameView;
    public TextView aliasView;
    public TextView descriptionView;

    /* Character data */
    public Constants.Source source;
    /**
     * characterUrl is assigned only in LoadAsyncTask's constructor, from the value passed to it;
     * the detail providers below receive only the id.
     */
    public String characterId, characterUrl;

    /* Character name */
    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate view */
        View view = inflater.inflate(R.layout.fragment_manga_character_detail, container, false);
        nameView = view.findViewById(R.id.text_view_name);
        aliasView = view.findViewById(R.id.text_view_alias);
        descriptionView = view.findViewById(R.id.text_view_description);

        /* Get details source from arguments */
        Bundle arguments = getArguments();
        // The fragment must be created with an argument Bundle, because getArguments() is
        // dereferenced without a null check.
        source = Constants.Source.getSourceFromCode(arguments.getString("PARAM_SOURCE"));

        /* Get character id */
        characterId = arguments.getString("PARAM_ID");

        /* Get character name */
        title = arguments.getString("PARAM_NAME");

        /* Get character image url and name for transition animation */
        String characterImageUrl = arguments.getString("PARAM_COVER_URL");
        // With no transition name in the arguments, the image keeps its layout defaults and no
        // shared-element name is set.
        String imageTransitionName = arguments.getString("PARAM_IMAGE_TRANSITION_NAME", null);

        /* Set transition name of character image */
        if(imageTransitionName != null)
            ViewCompat.setTransitionName(view.findViewById(R.id.image_view), imageTransitionName);

        /* Set character image */
        if(characterImageUrl != null) {
            /* Show image */
            view.setVisibility(View.VISIBLE);

            /* Load small version for item image */
            Picasso.get()
                    .load(characterImageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.character_placeholder)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(view.findViewById(R.id.image_view), null);
            // The same URL is loaded a second time for the background view, without a placeholder.
            // fit() sizes each request to its own target view, so the two views get separately
            // scaled bitmaps.
            Picasso.get()
                    .load(characterImageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(view.findViewById(R.id.character_background_imageview), null);
        }

        /* Get accent color */
        TypedValue typedValue = new TypedValue();
        // A fresh TypedValue carries data 0, so colorAccent is resolved through the context's
        // theme. If the attribute is absent, getColor falls back to 0.
        TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { me.zhanghai.android.materialprogressbar.R.attr.colorAccent });
        int accentColor = a.getColor(0, 0);
        // The TypedArray is recycled as soon as the single color is read, because it is not used
        // again.
        a.recycle();

        /* Set colored name prefix */
        String namePrefix = getString(R.string.name_label);
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
        nameBuilder.append(namePrefix);
        // The builder holds only the prefix at this point, so the span covers the whole text. The
        // values are added later by showCharacter.
        nameBuilder.setSpan(
                new ForegroundColorSpan(accentColor),
                0,
                nameBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameView.setText(nameBuilder);

        /* Set colored alias prefix */
        String aliasPrefix = getString(R.string.alias_label);
        SpannableStringBuilder aliasBuilder = new SpannableStringBuilder();
        aliasBuilder.append(aliasPrefix);
        aliasBuilder.setSpan(
                new ForegroundColorSpan(accentColor),
                0,
                aliasBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        aliasView.setText(aliasBuilder);

        /* Start task to load detail */
        new LoadAsyncTask(getActivity(), characterId, characterUrl)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);

        /* Return view */
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Disable refresh, hide navigation view and set subtitle */
        if(getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).swipeRefreshLayout.setEnabled(false);
            ((MainActivity) getActivity()).showNavigationView(false);
            ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(title);
        }
    }

    /**
     * Results are encoded as 1 when a provider call returned normally and -1 on any missing token,
     * missing id, IOException or unsupported source.
     */
    public class LoadAsyncTask extends AsyncTask<Constants.Source, Void, Integer> {
        /**
         * Written on the background thread and read in onPostExecute. It stays null on every
         * failure path.
         */
        public MangaCharacterBean character = null;

        public Dialog progressDialog;
        public Context context;
        public String characterId;

        public LoadAsyncTask(Context context, String characterId, String characterUrl) {
            this.context = context;
            this.characterId = characterId;
            // Writes to the enclosing fragment's characterUrl, not to a task field. Constructing a
            // task therefore overwrites the fragment's value.
            MangaCharacterDetailFragment.this.characterUrl = characterUrl;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            /* Create progress dialog */
            progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.loading_label));
            // Shown on the main thread before doInBackground starts and dismissed in
            // onPostExecute, so it spans the whole network call.
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // Only the first source is used; onCreateView passes exactly one. A null source
            // matches no branch and ends in the final else.
            if(params[0] == Constants.Source.KITSU) {
                /* Get auth token */
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                // Kitsu requires both stored tokens; if either is missing, the task fails before
                // any network call.
                if(accessToken == null || refreshToken == null)
                    return -1;

                if(characterId == null)
                    return -1;

                /* Get character detail */
                try {
                    // Unlike the other providers, the Kitsu call also receives the context and the
                    // refresh token.
                    character = KitsuProvider.getMangaCharacter(context, characterId, accessToken, refreshToken);
                } catch (IOException e) {
                    e.getMessage();
                    // On IOException, character stays null, so onPostExecute shows only the error
                    // message.
                    return -1;
                }
            } else if(params[0] == Constants.Source.ANILIST) {
                /* Get auth token */
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                // AniList needs only the access token from the default shared preferences.
                if(accessToken == null)
                    return -1;

                if(characterId == null)
                    return -1;

                /* Get character detail */
                try {
                    character = AniListProvider.getMangaCharacter(characterId, accessToken);
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else if(params[0] == Constants.Source.ANIME_PLANET) {
                // Anime-Planet is called with the id alone and needs no token.
                if(characterId == null)
                    return -1;

                /* Get character detail */
                try {
                    character = AnimePlanetProvider.getMangaCharacter(characterId);
                } catch (IOException e) {
                    e.getMessage();
                    return -1;
                }
            } else {
                // Any other source value, such as MY_ANIME_LIST, fails here without a request.
                return -1;
            }

            // Success means only that no exception was thrown. If a provider returns null, nothing
            // is displayed and no error is shown.
            return 1;
        }

        /**
         * Order matters: show a loaded character while the view exists, then report an error,
         * then dismiss. The context must be an Activity because of the cast. The dismiss is
         * skipped while the activity finishes, and any exception from it is ignored.
         */
        @Override
        public void onPostExecute(Integer result) {
            /* Show character detail */
            if(character != null && getView() != null)
                showCharacter(MangaCharacterDetailFragment.this, character);

            /* Show error */
            if(result == null || result.equals(-1)) {
                // result is never null from doInBackground, but the null check also covers a
                // cancelled or unset result.
                Utils.showMessage(context, R.string.unknown_error_label);
            }

            /* Hide progress dialog */
            if(context != null
                    && !((Activity)context).isFinishing()
                    && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Static, so the fragment is passed explicitly. The caller must ensure getView() is non-null,
     * since it is dereferenced at once.
     */
    public static void showCharacter(MangaCharacterDetailFragment fragment, MangaCharacterBean character) {
        // Makes the root view visible.
        fragment.getView().setVisibility(View.VISIBLE);

        /* Get accent color */
        TypedValue typedValue = new TypedValue();
        // Reads the accent color the same way as onCreateView, from the fragment's context theme.
        TypedArray a = fragment.getContext().obtainStyledAttributes(typedValue.data, new int[] { me.zhanghai.android.materialprogressbar.R.attr.colorAccent });
        int accentColor = a.getColor(0, 0);
        a.recycle();

        /* Set colored name prefix */
        String namePrefix = fragment.getString(R.string.name_label);
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder();
        // Two spaces separate prefix and value, and a null name becomes empty. For example, a
        // 5-character prefix and the name "Ann" give a 10-character text.
        nameBuilder.append(namePrefix).append("  ").append(character.name != null ? character.name : "");
        // The span ends at the prefix length, so only the label is colored. In the example above
        // it covers characters 0 to 5.
        nameBuilder.setSpan(
                new ForegroundColorSpan(accentColor),
                0,
                namePrefix.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragment.nameView.setText(nameBuilder);

        /* Set colored alias prefix */
        String aliasPrefix = fragment.getString(R.string.alias_label);
        SpannableStringBuilder aliasBuilder = new SpannableStringBuilder();
        // The alias line shows nativeName, with null treated as empty.
        aliasBuilder.append(aliasPrefix).append("  ").append(character.nativeName != null ? character.nativeName : "");
        aliasBuilder.setSpan(
                new ForegroundColorSpan(accentColor),
                0,
                aliasPrefix.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The description is set as-is, without a prefix or a null substitution.
        fragment.aliasView.setText(aliasBuilder);

        /* Show character description */
        fragment.descriptionView.setText(character.description);
    }
}
