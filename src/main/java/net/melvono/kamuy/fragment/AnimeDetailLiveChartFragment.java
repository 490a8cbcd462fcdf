/*
 * Shows the LiveChart detail page for one anime and lets the user manage it in their LiveChart
 * list. onCreateView reads the id, name, URL and cover from the fragment arguments and loads the
 * cover with Picasso. It then either binds an AnimeDetailBean it already holds, or starts
 * LoadAsyncTask, whose result reaches bindDetail through applyDetail. Once bound, the animeDetail
 * field is the shared state: the add, remove, status, rating and episode buttons read it to start
 * their AsyncTasks. Each task first calls LiveChartProvider, and on success writes the change to
 * the local database and then, back on the UI thread, to animeDetail before redrawing the buttons
 * through updateLibraryButtons. A successful change also sets the updated flag, which wasUpdated
 * reports through IChanged.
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
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.listener.LinkOnLongClickListener;
import net.melvono.kamuy.provider.LiveChartProvider;

import unnamed.HttpRequestHelper;

/**
 * The network and database work runs off the UI thread in the inner AsyncTask classes. They are
 * non-static, so they can read and write the fragment's fields and call its methods when they
 * finish.
 */
public class AnimeDetailLiveChartFragment extends Fragment implements IChanged {

  /**
   * Parsed from PARAM_SOURCE. The load and library tasks do network work only when it is
   * LIVECHART; for any other source they return -1.
   */
  public Constants.Source source;
  /**
   * Set only by bindDetail, so it stays null until the first load is bound. The library buttons
   * and their tasks read it and update it in place.
   */
  public AnimeDetailBean animeDetail;
  /**
   * Sent to LiveChartProvider, and used together with source as the key of the local database row.
   */
  public String animeId;
  public String animeName;
  public String animeUrl;
  /**
   * Becomes true after resync or after any successful library change, and nothing here resets it.
   */
  public boolean updated = false;

  /**
   * Runs only because onCreateView calls setHasOptionsMenu(true). Which items are enabled is then
   * set in onPrepareOptionsMenu.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_anime_detail, menu);
  }

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setHasOptionsMenu(true);
    View rootView = inflater.inflate(R.layout.fragment_anime_detail, container, false);

    // Both tasks take (source, animeId) as params[0] and params[1]. Any other data they need comes
    // from the fragment's animeDetail.
    rootView.findViewById(R.id.buttonAddLibrary).setOnClickListener(view -> new AddLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId));
    rootView.findViewById(R.id.buttonRemoveLibrary).setOnClickListener(view -> new RemoveLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId));

    rootView.findViewById(R.id.buttonStatus).setOnClickListener(v -> {

      // The labels and statuses2 are parallel arrays: label i names statuses2[i], so both must
      // keep the same order.
      final String[] statuses = new String[]{
              getString(R.string.txt_status_watching),
              getString(R.string.txt_status_plantowatch),
              getString(R.string.txt_status_skipping),
              getString(R.string.txt_status_completed)};

      final AnimeStatus[] statuses2 = new AnimeStatus[]{
              AnimeStatus.WATCHING, AnimeStatus.PLANTOWATCH, AnimeStatus.SKIPPING, AnimeStatus.COMPLETED};

      int selectedIndex = 0;
      // Arrays.asList over one element gives a fixed-size list whose single slot can still be set.
      // It serves as a mutable holder that the dialog lambdas can change, and it starts at the
      // current status, which may be null.
      List<AnimeStatus> vals = Arrays.asList(animeDetail.status);
      // Finds the row to preselect. A null status, or one outside the four choices, leaves index
      // 0, the Watching row.
      for (int i = 0; i < statuses.length; i++)
        if (vals.get(0) == statuses2[i]) selectedIndex = i;

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.txt_status));

      // Picking a row only changes the holder; nothing is sent until OK is pressed.
      builder.setSingleChoiceItems(statuses, selectedIndex, (dialogInterface, i) -> vals.set(0, statuses2[i]));
      builder.setNegativeButton(android.R.string.cancel, null);
      builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {

        // Sends only when the choice differs by identity from the current status. For example,
        // picking PLANTOWATCH while already PLANTOWATCH starts no task. The task takes (source,
        // animeId, status).
        if (vals.get(0) != animeDetail.status)
          new StatusLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, vals.get(0));
      });
      builder.show();
    });

    rootView.findViewById(R.id.buttonRating).setOnClickListener(v -> {

      final String[] ratings = getResources().getStringArray(R.array.entries_my_score);

      // Scores run from 0 to 10, and 0 is shown when no rating is set.
      final NumberPicker picker = new NumberPicker(getActivity());
      picker.setMinValue(0);
      picker.setMaxValue(10);
      picker.setValue(animeDetail.myRating != null ? animeDetail.myRating : 0);

      // Displays ratings[value] instead of the number, so entries_my_score must hold at least 11
      // entries for indices 0 through 10.
      picker.setFormatter(value -> ratings[value]);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.txt_rating));
      builder.setView(picker);
      builder.setNegativeButton(android.R.string.cancel, null);

      builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {

        // Commit a value typed into the picker before reading it
        picker.clearFocus();

        Integer rating = picker.getValue();

        try {
          // Params follow UpdateLibraryAsyncTask's order (source, id, episodes, status, rating).
          // Only the rating changes; the watched count and status are passed through as they are.
          // Any exception from starting the task is dropped and the dialog simply closes.
          new UpdateLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, animeDetail.episodesWatched, animeDetail.status, rating);

        } catch (Exception e) {
          e.getMessage();
        }
      });
      builder.show();
    });

    rootView.findViewById(R.id.buttonEpisodesWatched).setOnClickListener(v -> {

      final NumberPicker picker = new NumberPicker(getActivity());
      picker.setMinValue(0);
      // The upper bound is the episode count, or 9999 when the count is unknown or zero. For a
      // 12-episode show the picker stops at 12.
      picker.setMaxValue((animeDetail.episodes == null || animeDetail.episodes.equals(0)) ? 9999 : animeDetail.episodes);
      picker.setValue(animeDetail.episodesWatched != null ? animeDetail.episodesWatched : 0);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.txt_episodes_watched));
      builder.setView(picker);
      builder.setNegativeButton(android.R.string.cancel, null);

      builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {

        // Commit a value typed into the picker before reading it
        picker.clearFocus();

        Integer episodes = picker.getValue();

        try {
          // Sends the picked count, with the current status and rating unchanged.
          if (episodes != null && episodes.compareTo(0) >= 0)
            new UpdateLibraryAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, episodes, animeDetail.status, (animeDetail.myRating == null ? null : animeDetail.myRating));

        } catch (Exception e) {
          e.getMessage();
        }
      });
      builder.show();
    });

    // Anime info
    source = Constants.Source.getSourceFromCode(getArguments().getString("PARAM_SOURCE"));
    // getArguments() must not be null here. A missing key leaves its field null, because these
    // reads have no fallback value.
    animeId = getArguments().getString("PARAM_ID");
    animeName = getArguments().getString("PARAM_NAME");
    animeUrl = getArguments().getString("PARAM_URL");
    String coverUrl = getArguments().getString("PARAM_COVER_URL");

    // When the caller passes a transition name, the cover takes it so a shared-element transition
    // can land on this view.
    String transitionName = getArguments().getString("PARAM_IMAGE_TRANSITION_NAME", null);
    if (transitionName != null) {

      ImageView ivc = rootView.findViewById(R.id.ivCover);
      ViewCompat.setTransitionName(ivc, transitionName);
    }

    // Loading
    rootView.setVisibility(View.VISIBLE);

    // RGB_565 stores two bytes per pixel instead of four. The click handler for the full thumbnail
    // is attached only after the image loads, and it is found through getView() because the
    // callback may arrive after the view is gone. The error callback does nothing, so a failed
    // load leaves the cover without a click handler.
    Picasso.get().load(coverUrl).config(Bitmap.Config.RGB_565).placeholder(R.drawable.anim_placeholder).fit().centerCrop().into((ImageView) rootView.findViewById(R.id.ivCover), new Callback() {
      @Override
      public void onSuccess() {
        View fragmentView = getView();
        // animeDetail is read when the cover is tapped, not when the listener is set, so a tap
        // after the load sees the bound detail.
        if (fragmentView != null) fragmentView.findViewById(R.id.ivCover).setOnClickListener(view -> Utils.openThumbnail(view, animeDetail));
      }

      @Override
      public void onError(Exception e) {
      }
    });

    // Loads the same cover into the collapsible header, with no placeholder and no callback.
    Picasso.get().load(coverUrl).config(Bitmap.Config.RGB_565).fit().centerCrop().into((ImageView) rootView.findViewById(R.id.ivCoverCollapsible), null);

    // animeDetail lives as long as the fragment instance, so a view created again later is bound
    // at once instead of loading again. The load params are (source, animeId, animeUrl).
    if (animeDetail == null) new LoadAsyncTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, animeId, animeUrl);
    else bindDetail(rootView, animeDetail);

    return rootView;
  }

  /* LIBRARY STATUS, RATING AND EPISODES
   * Shows the library buttons for the current library state */
  public final void updateLibraryButtons(AnimeDetailBean animeDetail) {

    // getView() is null once the fragment's view is destroyed; nothing is updated then.
    View rootView = getView();
    if (rootView == null) return;

    // linked decides the layout. A linked anime shows remove, status, rating and episodes; an
    // unlinked one shows only add.
    if (animeDetail.linked) {
      HttpRequestHelper.setViewsVisibility(rootView, R.id.buttonAddLibrary, View.GONE, R.id.buttonRemoveLibrary, View.VISIBLE);
      HttpRequestHelper.setViewsVisibility(rootView, R.id.buttonStatus, View.VISIBLE, R.id.buttonRating, View.VISIBLE);
      rootView.findViewById(R.id.buttonEpisodesWatched).setVisibility(View.VISIBLE);

      // A null status shows "-". A status outside the four handled ones leaves the button text as
      // it was.
      if (animeDetail.status == null)
        ((Button) rootView.findViewById(R.id.buttonStatus)).setText("-");
      else {
        if (animeDetail.status == AnimeStatus.WATCHING)
          ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_watching);
        else if (animeDetail.status == AnimeStatus.PLANTOWATCH)
          ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_plantowatch);
        else if (animeDetail.status == AnimeStatus.SKIPPING)
          ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_skipping);
        else if (animeDetail.status == AnimeStatus.COMPLETED)
          ((Button) rootView.findViewById(R.id.buttonStatus)).setText(R.string.msg_library_status_completed);
      }

      // A rating of 0 counts as unrated and shows "-", matching the 0 the rating picker uses for
      // no score. After this, the episode button shows watched over total, e.g. "3 / 12", with "-"
      // for either unknown value.
      if (animeDetail.myRating != null && !animeDetail.myRating.equals(0))
        ((Button) rootView.findViewById(R.id.buttonRating)).setText(animeDetail.myRating.toString());
      else
        ((Button) rootView.findViewById(R.id.buttonRating)).setText("-");

      ((Button) rootView.findViewById(R.id.buttonEpisodesWatched)).setText((animeDetail.episodesWatched == null ? "-" : animeDetail.episodesWatched.toString()) + " / " + (animeDetail.episodes == null ? "-" : animeDetail.episodes.toString()));
    } else {
      // Status, rating and episodes apply only to list entries, so an unlinked anime hides them.
      HttpRequestHelper.setViewsVisibility(rootView, R.id.buttonAddLibrary, View.VISIBLE, R.id.buttonRemoveLibrary, View.GONE);
      HttpRequestHelper.setViewsVisibility(rootView, R.id.buttonStatus, View.GONE, R.id.buttonRating, View.GONE);
      rootView.findViewById(R.id.buttonEpisodesWatched).setVisibility(View.GONE);
    }
  }

  /* BIND PAGE */
  public final void bindDetail(View rootView, AnimeDetailBean animeDetail) {

    // Keeps the bound detail in the fragment so the buttons, the menu items and the library tasks
    // all read the same object. This also holds when the call comes from LoadAsyncTask through
    // applyDetail.
    this.animeDetail = animeDetail;

    rootView.setVisibility(View.VISIBLE);

    // Info
    setTextOrHide(rootView, R.id.tvSynopsis, animeDetail.synopsis);
    setTextOrHide(rootView, R.id.tvAlternativeNames, animeDetail.alternativeNames);
    setTextOrHide(rootView, R.id.tvSeason, animeDetail.season);
    // Episodes is turned into text here. A null count passes null, which hides its row.
    setTextOrHide(rootView, R.id.tvEpisodes, (animeDetail.episodes == null ? null : animeDetail.episodes.toString()));
    setTextOrHide(rootView, R.id.tvAnimeStatus, animeDetail.animeStatus);
    setTextOrHide(rootView, R.id.tvAired, animeDetail.aired);
    setTextOrHide(rootView, R.id.tvBroadcastTime, animeDetail.broadcastTime);
    setTextOrHide(rootView, R.id.tvDirectors, animeDetail.directors);
    setTextOrHide(rootView, R.id.tvProducers, animeDetail.producers);
    setTextOrHide(rootView, R.id.tvWriters, animeDetail.writers);
    setTextOrHide(rootView, R.id.tvStudios, animeDetail.studios);
    setTextOrHide(rootView, R.id.tvSourceMaterial, animeDetail.sourceMaterial);
    setTextOrHide(rootView, R.id.tvDuration, animeDetail.duration);
    setTextOrHide(rootView, R.id.tvRating, animeDetail.rating);
    setTextOrHide(rootView, R.id.tvRanking, animeDetail.ranking);
    setTextOrHide(rootView, R.id.tvPopularity, animeDetail.popularity);
    setTextOrHide(rootView, R.id.tvAgeRating, animeDetail.ageRating);
    setTextOrHide(rootView, R.id.tvBackground, animeDetail.background);
    RatingBar ratingBarScore = rootView.findViewById(R.id.ratingBarScore);
    // Scales the score by five, so a score of 8 gives progress 40, and a null score gives 0.
    ratingBarScore.setProgress(animeDetail.score == null ? 0 : (int) (animeDetail.score * 5));

    // Only a detail with a promo video shows its label and gets a long press on the cover bound to
    // that link.
    if (animeDetail.promoVideo != null) {
      rootView.findViewById(R.id.tvPromoVideo).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.ivCover).setOnLongClickListener(new LinkOnLongClickListener(animeDetail.promoVideo));
    }

    rootView.findViewById(R.id.tvSynopsis).setOnClickListener(view -> {
      // Tapping toggles between three lines and no limit. Any limit other than 3 collapses back to
      // 3.
      if (((TextView) view).getMaxLines() == 3) ((TextView) view).setMaxLines(Integer.MAX_VALUE);
      else ((TextView) view).setMaxLines(3);
    });

    // Copies the text currently displayed, not the bean field, and only while the fragment is
    // attached to an activity.
    rootView.findViewById(R.id.tvAlternativeNames).setOnClickListener(v -> {
      CharSequence text = ((TextView) v).getText();
      if (getActivity() != null) {
        Context ct = getActivity();
        ClipboardManager clipboard = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("Alternate names", text);
        clipboard.setPrimaryClip(clip);
        Utils.showMessage(ct, R.string.msg_cliptext);
      }
    });

    // The Genres
    if (animeDetail.genres != null) {

      LinearLayout llGenres = rootView.findViewById(R.id.llGenres);

      // Sizes are given in dp, converted to pixels and truncated to int. On a 2.0 density screen
      // the stroke, margin, radius and padding come to 2, 4, 32 and 8 px.
      int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
      int dpMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
      int borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
      int dpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

      TypedValue outValue = new TypedValue();
      // A new TypedValue has data 0, so no style resource is passed and the colours come from the
      // theme. Index 0 is the accent fill and index 1 the primary-dark border, and each defaults
      // to 0 when it does not resolve.
      TypedArray attributeArray = getContext().obtainStyledAttributes(outValue.data, new int[]{
              R.attr.colorAccent,
              R.attr.colorPrimaryDark
      });
      int fillColor = attributeArray.getColor(0, 0);
      int borderColor = attributeArray.getColor(1, 0);
      // The TypedArray must be recycled after its values have been read.
      attributeArray.recycle();
      int textColor = ContextCompat.getColor(getContext(), R.color.material_white);

      // Each genre becomes its own TextView with its own drawable, appended to llGenres in list
      // order.
      for (String genre : animeDetail.genres) {

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The eight values are the x and y radii of the four corners, all equal here.
        drawable.setCornerRadii(new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius});
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, borderColor);

        TextView tv = new TextView(getActivity());
        tv.setText(genre);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);

        tv.setLayoutParams(params);
        tv.setBackground(drawable);
        // Horizontal padding is twice the vertical padding: 8 dp by 4 dp.
        tv.setPadding(dpPadding * 2, dpPadding, dpPadding * 2, dpPadding);
        tv.setTextColor(textColor);

        llGenres.addView(tv);
      }

      // These labels and dividers are hidden only when the detail carries a genre list.
      HttpRequestHelper.setViewsVisibility(rootView, R.id.tvSynopsisLabel, View.GONE, R.id.dividerSynopsis, View.GONE);
      HttpRequestHelper.setViewsVisibility(rootView, R.id.tvBackgroundLabel, View.GONE, R.id.dividerBackground, View.GONE);
      rootView.findViewById(R.id.paddedDivider2).setVisibility(View.GONE);
    }

    // Uses the detail passed in to choose which buttons to show and what they say.
    updateLibraryButtons(animeDetail);

    // Asks the activity to rebuild its menu, which runs onPrepareOptionsMenu again. The fragment
    // must still be attached at this point.
    getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {

    // Turns on the browser, share and copy entries, passed as pairs of item id and state, and
    // shows the cover copy item.
    HttpRequestHelper.setMenuItemsState(menu, R.id.action_a_browser, true, R.id.action_a_share, true);
    HttpRequestHelper.setMenuItemsState(menu, R.id.context_a_copy, true, R.id.context_a_name, true);
    HttpRequestHelper.setMenuItemsState(menu, R.id.context_a_altnames, true, R.id.context_a_link, true);
    menu.findItem(R.id.context_a_cover).setVisible(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Browser needs animeUrl, and share needs both animeName and animeUrl. Without them nothing
    // opens, but the click is still reported as handled.
    if (item.getItemId() == R.id.action_a_browser) {

      if (animeUrl != null) Utils.openURL(getActivity(), animeUrl);
      return true;

    } else if (item.getItemId() == R.id.action_a_share) {

      if (animeName != null && animeUrl != null) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the target as a separate document. The subject carries
        // the name and the text carries the link.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, animeName);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, animeUrl);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share)));
      }

      return true;

    } else if (item.getItemId() == R.id.context_a_name || item.getItemId() == R.id.context_a_altnames || item.getItemId() == R.id.context_a_link || item.getItemId() == R.id.context_a_cover) {

      // Each copy item picks a text and a clip label. The alternative-names and cover cases read
      // animeDetail, so they yield null before the detail has loaded.
      String txt = null, lbl = null;

      switch (item.getItemId()) {
        case R.id.context_a_name:
          txt = animeName;
          lbl = "Name";
          break;
        case R.id.context_a_link:
          txt = animeUrl;
          lbl = "Link";
          break;
        case R.id.context_a_altnames:
          txt = (animeDetail != null ? animeDetail.alternativeNames : null);
          lbl = "Alternate names";
          break;
        case R.id.context_a_cover:
          txt = (animeDetail != null ? (animeDetail.type) : null);
          lbl = "Cover link";
          break;
      }

      // A null text or a detached fragment copies nothing, yet the item still counts as handled.
      if (txt != null && getActivity() != null) {

        Context ct = getActivity();

        ClipboardManager clipboard = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(lbl, txt);
        clipboard.setPrimaryClip(clip);

        Utils.showMessage(ct, R.string.msg_cliptext);

      }

      return true;
    }

    // Any other id, including context_a_copy, returns false so other handlers can take it.
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Inside a live MainActivity, each resume turns off pull-to-refresh, hides the navigation view
    // and shows the anime name as the subtitle.
    if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {

      MainActivity ma = (MainActivity) getActivity();
      ma.swipeRefreshLayout.setEnabled(false);
      ma.showNavigationView(false);

      ma.getSupportActionBar().setSubtitle(animeName);
    }
  }

  @Override
  public void resync() {
    // Only marks the page as changed; nothing is reloaded here.
    updated = true;
  }

  @Override
  public boolean wasUpdated() {
    return updated;
  }

  /**
   * Raw AsyncTask: params are (Source, id, url), and the result is an Integer code that
   * onPostExecute reads.
   */
  public class LoadAsyncTask extends AsyncTask {

    public Context context;
    public Dialog progressDialog;
    /**
     * Inside this task this field hides the fragment's animeDetail. It holds the loaded detail
     * until onPostExecute hands it to bindDetail.
     */
    public AnimeDetailBean animeDetail = null;

    public LoadAsyncTask(Context context) {
      this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
      // Params
      Constants.Source source = (Constants.Source) params[0];
      String animeId = (String) params[1];
      String animeUrl = (String) params[2];

      // Return: 1 on success, -1 when the detail could not be loaded
      Integer resultCode = -1;

      // Only LIVECHART sources are fetched. Any other source keeps -1 and ends in the load error.
      if (source == Constants.Source.LIVECHART) {

        try {
          // An IOException leaves resultCode at -1 and animeDetail null, so onPostExecute shows
          // the load error and pops the page.
          animeDetail = LiveChartProvider.getAnimeDetail(context, animeId, animeUrl);
          resultCode = 1;

        } catch (IOException e) {
          e.getMessage();
        }
      }

      // Return result code
      return resultCode;
    }

    @Override
    public void onPreExecute() {
      // The dialog appears on the UI thread before the background work starts, and onPostExecute
      // dismisses it.
      super.onPreExecute();

      // Create progressdialog
      progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.label_loading));

      // Generate and show progress dialog
      progressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) {

      // Once the activity is gone or finishing, nothing happens here, not even dismissing the
      // dialog.
      if (getActivity() != null && !getActivity().isFinishing()) {

        // Get result code
        Integer resultCode = (Integer) result;

        // Binds whatever was loaded before the result code is checked; on failure the task's
        // animeDetail stays null and nothing is bound, nor once the view is destroyed.
        if (animeDetail != null && getView() != null) applyDetail(AnimeDetailLiveChartFragment.this, animeDetail);

        // Codes map to messages: null and -2 give the generic error and -1 the load error, and
        // each of these pops this fragment off the back stack. A result of 1 keeps the page.
        if (resultCode == null) {
          Utils.showMessage(context, R.string.msg_error);
          getActivity().getSupportFragmentManager().popBackStackImmediate();

        } else if (resultCode.equals(-1)) {
          Utils.showMessage(context, R.string.msg_error_loading_anime);
          getActivity().getSupportFragmentManager().popBackStackImmediate();

        } else if (resultCode.equals(-2)) {
          Utils.showMessage(context, R.string.msg_error);
          getActivity().getSupportFragmentManager().popBackStackImmediate();
        }

        // Dismiss the progress dialog
        if (context != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
          // context is cast to Activity, so it must be one. Any exception from dismiss is dropped.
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
   * Binds into f's current view. Callers must check getView() first, as LoadAsyncTask does,
   * because bindDetail uses the view directly.
   */
  public static void applyDetail(AnimeDetailLiveChartFragment f, AnimeDetailBean detail) {
    f.bindDetail(f.getView(), detail);
  }

  /**
   * Adds the anime to the LiveChart list as Plan to Watch, then inserts it into the local
   * database.
   */
  public class AddLibraryAsyncTask extends AsyncTask {

    public Context context;
    public Dialog progressDialog;

    public AddLibraryAsyncTask(Context context) {
      this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
      // Set status
      Constants.AnimeStatus status = Constants.AnimeStatus.PLANTOWATCH;

      // Params
      Constants.Source source = (Constants.Source) params[0];
      String animeId = (String) params[1];

      // Return: 1 on success, -2 when the LiveChart request fails or no account is set
      Integer resultCode = -1;

      // Network logic
      if (source == Constants.Source.LIVECHART) {

        // The USER key holds the device id, USER_ID the device token and PASSWORD the profile
        // token. Only the device id and profile token are required; if either is missing the
        // result is -2 and no request is sent.
        String livechartDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
        String livechartDeviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);
        String livechartProfileToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);

        if (livechartDeviceId != null && livechartProfileToken != null) {
          // The provider takes (id, device token, device id, profile token, status) in that order.
          resultCode = LiveChartProvider.updateAnime(animeId, livechartDeviceToken, livechartDeviceId, livechartProfileToken, status) == LiveChartProvider.Result.SUCCESS ? 1 : -2;
        } else {
          resultCode = -2;
        }
      }

      // Database logic
      if (context != null && !((Activity) context).isFinishing() && resultCode.equals(1)) {

        // The local row is written only after LiveChart reports success and while the activity is
        // alive, so this task writes nothing locally after a refused request.
        DbManager dbManager = new DbManager(context);
        try {
          dbManager.open();
          dbManager.database.beginTransaction();
          // The row fields come from the fragment's animeDetail, read on the background thread,
          // because this task holds no detail of its own.
          dbManager.addAnime(source, animeId, animeDetail.title, animeDetail.episodes, status, animeDetail.imageUrl, animeDetail.type, animeDetail.animeStatus, animeDetail.season, null, false);
          // If anything before this line throws, the transaction is not marked successful and
          // endTransaction rolls it back. The exception is dropped and the result code stays 1.
          dbManager.database.setTransactionSuccessful();

        } catch (Exception e) {

          e.getMessage();
        } finally {
          // Ends the transaction and closes only when the database is open; errors here are
          // ignored.
          if (dbManager.isOpen()) {
            try {
              dbManager.database.endTransaction();
              dbManager.close();
            } catch (Exception e) {
              // nothing
            }
          }
        }

      }

      // Return result code
      return resultCode;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Create progressdialog
      progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.label_updating));

      // Generate and show progress dialog
      progressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) {

      // Get result code
      Integer resultCode = (Integer) result;

      // A -1 from a non-LiveChart source matches none of these branches, so no message is shown.
      if (resultCode == null) {
        Utils.showMessage(context, R.string.msg_error);
      } else if (resultCode.equals(1)) {
        // Update anime local object value
        if (animeDetail != null) {
          // Copies the status the task sent into the bean, so the buttons update without a reload.
          animeDetail.status = Constants.AnimeStatus.PLANTOWATCH;
          animeDetail.linked = true;
          updated = true;

          // updateLibraryButtons returns early by itself once the view is gone.
          updateLibraryButtons(animeDetail);
        }
      } else if (resultCode.equals(-2)) {
        Utils.showMessage(context, R.string.msg_error);
      }

      // Dismiss the progress dialog
      if (context != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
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
   * Removes the anime from the LiveChart list, then deletes its local row.
   */
  public class RemoveLibraryAsyncTask extends AsyncTask {
    public Context context;
    public Dialog progressDialog;

    public RemoveLibraryAsyncTask(Context context) {
      this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
      // Params
      Constants.Source source = (Constants.Source) params[0];
      String animeId = (String) params[1];

      // Return: 1 on success, -2 when the LiveChart request fails or no account is set
      Integer resultCode = -1;

      // Network logic
      if (source == Constants.Source.LIVECHART) {

        String livechartDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
        String livechartDeviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);
        String livechartProfileToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);

        // Same credential check and preference mapping as in AddLibraryAsyncTask.
        if (livechartDeviceId != null && livechartProfileToken != null) {
          // A null status removes the anime from the list
          resultCode = LiveChartProvider.updateAnime(animeId, livechartDeviceToken, livechartDeviceId, livechartProfileToken, null) == LiveChartProvider.Result.SUCCESS ? 1 : -2;
        } else {
          resultCode = -2;
        }
      }

      // Database logic
      if (context != null && !((Activity) context).isFinishing() && resultCode.equals(1)) {

        DbManager dbManager = new DbManager(context);
        try {
          dbManager.open();
          dbManager.database.beginTransaction();
          // The row is found by source and id together.
          dbManager.deleteAnime(source, animeId);
          dbManager.database.setTransactionSuccessful();

        } catch (Exception e) {

          e.getMessage();

        } finally {

          if (dbManager.isOpen()) {
            try {
              dbManager.database.endTransaction();
              dbManager.close();
            } catch (Exception e) {
              // nothing
            }
          }
        }

      }

      // Return result code
      return resultCode;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Create progressdialog
      progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.label_updating));

      // Generate and show progress dialog
      progressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) {

      // Get result code
      Integer resultCode = (Integer) result;

      if (resultCode == null) {
        Utils.showMessage(context, R.string.msg_error);

      } else if (resultCode.equals(1)) {

        // Update anime local object value
        if (animeDetail != null) {
          // Only linked is cleared. Status and counts stay in the bean, but their buttons are
          // hidden.
          animeDetail.linked = false;
          updated = true;

          updateLibraryButtons(animeDetail);
        }
      } else if (resultCode.equals(-2)) {

        Utils.showMessage(context, R.string.msg_error);
      }

      // Dismiss the progress dialog
      if (context != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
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
   * Changes only the list status, first on LiveChart and then in the local row.
   */
  public class StatusLibraryAsyncTask extends AsyncTask {

    public Context context;
    public Dialog progressDialog;
    /**
     * Set in doInBackground and read later by onPostExecute and by the map initializer. The
     * initializer is an anonymous subclass, so it can see this task's fields.
     */
    public Constants.AnimeStatus status;

    public StatusLibraryAsyncTask(Context context) {
      this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
      // Params
      Constants.Source source = (Constants.Source) params[0];
      String animeId = (String) params[1];
      status = (Constants.AnimeStatus) params[2];

      // Return: 1 on success, -2 when the LiveChart request fails or no account is set
      Integer resultCode = -1;

      // Network logic
      if (source == Constants.Source.LIVECHART) {

        String livechartDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
        String livechartDeviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);
        String livechartProfileToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);

        // Same credential rule as the other library tasks; status is the value taken from
        // params[2].
        if (livechartDeviceId != null && livechartProfileToken != null) {
          resultCode = LiveChartProvider.updateAnime(animeId, livechartDeviceToken, livechartDeviceId, livechartProfileToken, status) == LiveChartProvider.Result.SUCCESS ? 1 : -2;
        } else {
          resultCode = -2;
        }
      }

      // Database logic
      if (context != null && !((Activity) context).isFinishing() && resultCode.equals(1)) {

        DbManager dbManager = new DbManager(context);
        try {
          dbManager.open();
          dbManager.database.beginTransaction();
          // Only the status column is changed, named by the map key "status".
          dbManager.updateAnime(source, animeId, new HashMap<String, Object>() {{
            put("status", status);
          }});
          dbManager.database.setTransactionSuccessful();

        } catch (Exception e) {

          e.getMessage();
        } finally {
          if (dbManager.isOpen()) {
            try {
              dbManager.database.endTransaction();
              dbManager.close();
            } catch (Exception e) {
              // nothing
            }
          }

        }

      }

      // Return result code
      return resultCode;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Create progressdialog
      progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.label_updating));

      // Generate and show progress dialog
      progressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) {

      // Get result code
      Integer resultCode = (Integer) result;

      if (resultCode == null) {
        Utils.showMessage(context, R.string.msg_error);
      } else if (resultCode.equals(1)) {

        updated = true;
        // animeDetail must already be bound here, since its status is written directly.
        animeDetail.status = status;

        updateLibraryButtons(animeDetail);
      } else if (resultCode.equals(-2)) {

        Utils.showMessage(context, R.string.msg_error);
      }

      // Dismiss the progress dialog
      if (context != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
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
   * Sends watched episodes, status and rating together. The rating and episode dialogs each change
   * one value and pass the others through unchanged.
   */
  public class UpdateLibraryAsyncTask extends AsyncTask {

    public int episodes;
    public Dialog progressDialog;
    public Constants.AnimeStatus status;
    /**
     * Seeded with the current watched count and passed to the provider. Its episodesWatched,
     * status and myRating are then the values written to the database and copied back to the bean.
     */
    public AnimeDetailBean updatedDetail = null;
    public Integer rating = null;
    public Context context;

    public UpdateLibraryAsyncTask(Context context) {
      this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
      // Params
      Constants.Source source = (Constants.Source) params[0];
      String animeId = (String) params[1];
      // A null watched count is sent as 0.
      episodes = ((params[2] != null) ? (Integer) params[2] : 0);
      status = (Constants.AnimeStatus) params[3];
      rating = (Integer) params[4];

      // Return: 1 on success, -2 when the LiveChart request fails or no account is set
      Integer resultCode = -1;

      // Network logic
      if (source == Constants.Source.LIVECHART) {

        String livechartDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
        String livechartDeviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null);
        String livechartProfileToken = PreferenceManager.getDefaultSharedPreferences(context).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);

        updatedDetail = new AnimeDetailBean();
        // Reads the fragment's animeDetail on the background thread, so it must be bound before
        // this task starts.
        updatedDetail.episodesWatched = animeDetail.episodesWatched;

        // Same credential rule as the other tasks. This overload also takes updatedDetail after
        // the tokens.
        if (livechartDeviceId != null && livechartProfileToken != null) {
          resultCode = LiveChartProvider.updateAnime(animeId, episodes, status, rating, livechartDeviceToken, livechartDeviceId, livechartProfileToken, updatedDetail) == LiveChartProvider.Result.SUCCESS ? 1 : -2;
        } else {
          resultCode = -2;
        }
      }

      // Database logic
      if (context != null && !((Activity) context).isFinishing() && resultCode.equals(1)) {

        DbManager dbManager = new DbManager(context);
        try {
          dbManager.open();
          dbManager.database.beginTransaction();
          dbManager.updateAnime(source, animeId, new HashMap<String, Object>() {{
            // Each map key names a column to change; the watched count, status and rating come
            // from updatedDetail.
            put("episodes_watched", updatedDetail == null ? episodes : updatedDetail.episodesWatched);
            if (updatedDetail != null) {
              put("status", updatedDetail.status);
              put("rating", updatedDetail.myRating);
            }
          }});
          dbManager.database.setTransactionSuccessful();

        } catch (Exception e) {

          e.getMessage();
        } finally {

          if (dbManager.isOpen()) {
            try {
              dbManager.database.endTransaction();
              dbManager.close();
            } catch (Exception e) {
              // nothing
            }
          }
        }

      }

      // Return result code
      return resultCode;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      // Create progressdialog
      progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.label_updating));

      // Generate and show progress dialog
      progressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) {

      // Get result code
      Integer resultCode = (Integer) result;

      // On success, updated is set before anything else.
      if (resultCode == null) {
        Utils.showMessage(context, R.string.msg_error);
      } else if (resultCode.equals(1)) {

        // Update anime local object value
        updated = true;
        // A null watched count from the provider keeps the old one. myRating, however, is copied
        // even when null, which turns the rating button back to "-".
        if (updatedDetail != null) {
          if (updatedDetail.episodesWatched != null)
            animeDetail.episodesWatched = updatedDetail.episodesWatched;

          animeDetail.myRating = updatedDetail.myRating;
        }

        updateLibraryButtons(animeDetail);
      } else if (resultCode.equals(-2)) {
        Utils.showMessage(context, R.string.msg_error);
      }

      // Dismiss the progress dialog
      if (context != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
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
   * Sets the text of a TextView found by id, and hides its TableRow when the text is null. An
   * empty string is still shown; a null root or a view that is not a TextView is skipped; and
   * nothing here makes a hidden row visible again.
   */
  public final void setTextOrHide(View rootView, @IdRes int id, CharSequence text) {

    if (rootView != null) {

      View v = rootView.findViewById(id);
      if (v != null && v instanceof TextView) {

        ((TextView) v).setText(text);
        if (text == null && v.getParent() instanceof TableRow)
          ((TableRow) v.getParent()).setVisibility(View.GONE);
      }
    }
  }
}
