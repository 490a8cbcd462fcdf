/*
 * Shows a character's detail page: a cover image in two header views, the name and alternate name
 * with accent-coloured labels, a description, a nickname list and a title list. onCreateView reads
 * the source, id, name and cover URL from the arguments, sets up the labels and images, then runs
 * LoadAsyncTask on the thread pool with the source. The task chooses a provider by source, reading
 * Kitsu or AniList tokens from default shared preferences, and fetches an AnimeCharacterBean. Back
 * on the main thread populateCharacter fills the views held in the fragment's fields, and the
 * general error message is shown when the result is -1.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class AnimeCharacterDetailFragment extends Fragment implements ITitle {

    /**
     * Set from the arguments in onCreateView and passed to the task, which uses it to choose a
     * provider.
     */
    public Constants.Source source;
    public String characterId;
    public String sourceId;
    /**
     * Used as the action bar subtitle in onResume.
     */
    public String characterName;
    
    /**
     * Kept so populateCharacter can fill them after the load; genresView receives the nicknames
     * and tagsView the anime titles.
     */
    public TextView nameView;
    public TextView alternateNameView;
    public TextView descriptionView;
    public TextView genresView;
    public TextView tagsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anime_character_detail, 
                container, false);

        nameView = rootView.findViewById(R.id.anime_character_detail_name);
        alternateNameView = rootView.findViewById(R.id.anime_character_detail_alternate_name);
        descriptionView = rootView.findViewById(R.id.anime_character_detail_description);
        genresView = rootView.findViewById(R.id.anime_character_detail_genres);
        tagsView = rootView.findViewById(R.id.anime_character_detail_tags);
        
        Bundle arguments = getArguments();
        // The source code string is mapped through Constants.Source.getSourceFromCode; the
        // arguments bundle must be set or this line throws.
        source = Constants.Source.getSourceFromCode(
                arguments.getString("PARAM_SOURCE"));
        characterId = arguments.getString("PARAM_ID");
        characterName = arguments.getString("PARAM_NAME");
        String coverUrl = arguments.getString("PARAM_COVER_URL");
        
        String imageTransitionName = arguments
                .getString("PARAM_IMAGE_TRANSITION_NAME", null);
        // Giving the header image the caller's transition name lets a shared-element transition
        // animate into it; without the argument no name is set.
        if (imageTransitionName != null) {
            View headerImageView = rootView
                    .findViewById(R.id.anime_character_detail_header_imageview);
            ViewCompat.setTransitionName(headerImageView, imageTransitionName);
        }
        
        // Without a cover URL no request is made and both header views keep their layout images.
        if (coverUrl != null) {
            rootView.setVisibility(View.VISIBLE);
            
            // Two separate Picasso requests load the same URL into the sharp header and the
            // blurred header. RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha; fit
            // waits for the target's measured size and centerCrop fills it.
            RequestCreator requestCreator = Picasso.get().load(coverUrl);
            requestCreator.config(Bitmap.Config.RGB_565);
            requestCreator.placeholder(R.drawable.placeholder_character);
            requestCreator.fit();
            requestCreator.centerCrop();
            // noFade shows the sharp header without Picasso's fade-in; only this request sets the
            // character placeholder.
            requestCreator.noFade();
            requestCreator.into((ImageView) rootView.findViewById(
                    R.id.anime_character_detail_header_imageview), null);
            
            requestCreator = Picasso.get().load(coverUrl);
            requestCreator.config(Bitmap.Config.RGB_565);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into((ImageView) rootView.findViewById(
                    R.id.anime_character_detail_header_blurimageview), null);
        }
        
        // Reads colorAccent from the context's theme, falling back to 0 if the attribute is
        // absent; the TypedArray is recycled right after reading, as the API requires.
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, 
                new int[] { R.attr.colorAccent });
        int colorAccent = typedArray.getColor(0, 0);
        typedArray.recycle();
        
        // Until data arrives each line shows just its label, entirely in the accent colour.
        String label = getString(R.string.name);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(label);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(colorAccent), 0, 
                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameView.setText(spannableStringBuilder);
        
        label = getString(R.string.alternate_name);
        spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(label);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(colorAccent), 0, 
                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        alternateNameView.setText(spannableStringBuilder);
        
        LoadAsyncTask loadAsyncTask = new LoadAsyncTask(
                getActivity(), characterId, sourceId);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // on the default serial executor.
        loadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing() && 
                getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.swipeRefreshLayout.setEnabled(false);
            activity.showNavigationView(false);

            // The subtitle uses the name from the arguments, not the name of the loaded character.
            activity.getSupportActionBar().setSubtitle(characterName);
        }
    }
    
    /**
     * Must run on the main thread with the view created. It makes the root view visible and
     * rewrites each label line as the label, two spaces and the value.
     */
    public static void populateCharacter(AnimeCharacterDetailFragment fragment, AnimeCharacterBean animeBean) {
        fragment.getView().setVisibility(View.VISIBLE);
        
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = fragment.getContext().obtainStyledAttributes(typedValue.data, 
                new int[] { R.attr.colorAccent });
        int colorAccent = typedArray.getColor(0, 0);
        typedArray.recycle();
        
        String label = fragment.getString(R.string.name);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(label)
                .append("  ")
                .append(animeBean.name == null ? "" : animeBean.name);
        // Only the label range is coloured. Example: a 4-character label followed by two spaces
        // and a name colours indexes 0 to 4, and the spaces and name keep the default colour; a
        // null name leaves just the label and the spaces.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(colorAccent), 0, 
                label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragment.nameView.setText(spannableStringBuilder);
        
        label = fragment.getString(R.string.alternate_name);
        spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(label)
                .append("  ")
                .append(animeBean.nativeName == null ? "" : animeBean.nativeName);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(colorAccent), 0, 
                label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragment.alternateNameView.setText(spannableStringBuilder);
        
        fragment.descriptionView.setText(animeBean.description);

        // Nicknames are joined with "; " between entries, so A and B become "A; B"; a null or
        // empty list gives empty text.
        StringBuilder text = new StringBuilder(100);
        if (animeBean.nicknames != null) {
            for (String genre : animeBean.nicknames) {
                if (text.length() > 0) text.append("; ");
                text.append(genre);
            }
        }
        fragment.genresView.setText(text.toString());
        
        // Clears the builder so the same buffer can be reused for the title list, which is joined
        // the same way.
        text.setLength(0);
        if (animeBean.animeTitles != null) {
            for (String tag : animeBean.animeTitles) {
                if (text.length() > 0) text.append("; ");
                text.append(tag);
            }
        }
        fragment.tagsView.setText(text.toString());
    }


    public class LoadAsyncTask extends AsyncTask<Constants.Source, Object, Integer> {

        public String characterId;
        public Context context;
        public Dialog progressDialog;
        public AnimeCharacterBean character = null;

        public LoadAsyncTask(Context context, String characterId, String sourceId) {
            this.context = context;
            this.characterId = characterId;
            // Writes the sourceId argument to the enclosing fragment's field, not to a field of
            // the task.
            AnimeCharacterDetailFragment.this.sourceId = sourceId;
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {
            // -1 -> error
            // 1 -> OK
            Integer result = -1;
            
            // MyAnimeList is called with no token and no null check on the id.
            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    character = 
                            MyAnimeListProvider.getCharacter(characterId);
                    result = 1;
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
                
            } else if (params[0] == Constants.Source.KITSU) {
                // Kitsu needs both tokens from default shared preferences; if either is missing
                // the task ends with -1 before any request.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", 
                                null);
                String refreshToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", 
                                null);
                if (accessToken == null || refreshToken == null) {
                    return result;
                }
                if (characterId == null) {
                    return result;
                }
                try {
                    character = 
                            KitsuProvider.getAnimeCharacter(context, characterId, 
                                    accessToken, refreshToken);
                    result = 1;
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
                
            } else if (params[0] == Constants.Source.ANILIST) {
                // AniList needs only the access token from preferences, plus a non-null id.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", 
                                null);
                if (accessToken == null) {
                    return result;
                }
                if (characterId == null) {
                    return result;
                }
                try {
                    character = AniListProvider.getAnimeCharacter(characterId, accessToken);
                    result = 1;
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
                
            } else if (params[0] == Constants.Source.ANIME_PLANET) {
                // Anime-Planet needs no token, only a non-null id.
                if (characterId == null) {
                    return result;
                }
                try {
                    character = AnimePlanetProvider.getAnimeCharacter(characterId);
                    result = 1;
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
            }
            
            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            // Created and shown on the main thread before the background fetch starts.
            progressDialog = 
                    DialogHelper.createIndeterminateProgressDialog(
                            getActivity(), getString(R.string.loading_header));
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Integer result) {
            // Populates only when a character arrived and the fragment still has a view, since
            // populateCharacter dereferences getView directly.
            if (character != null && getView() != null) {
                populateCharacter(AnimeCharacterDetailFragment.this, character);
            }
            
            // Both null and -1 show the general error; 1 shows nothing.
            if (result == null) {
                Utils.showMessage(context, R.string.library_error_general);
            }
            else if (result.equals(-1)) {
                Utils.showMessage(context, R.string.library_error_general);
            }

            // The dialog is dismissed only while the host activity is not finishing; the cast
            // relies on the context being the activity passed in onCreateView, and any exception
            // from dismiss is caught and discarded.
            if (context != null && !((Activity) context).isFinishing()) {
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

}
