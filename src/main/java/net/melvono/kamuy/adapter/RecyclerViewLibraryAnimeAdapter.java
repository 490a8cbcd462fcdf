/*
 * Binds a list of library anime entries to RecyclerView rows that switch between a list layout and
 * a grid layout, and turns taps on those rows into navigation and edits. setListMode picks the
 * mode and the grid cell size, onCreateViewHolder records the layout's default cover size, and
 * onBindViewHolder resizes and fills each recycled row from those shared values. A tap opens a
 * detail fragment through MainActivity. A long press shows a bottom sheet whose dialogs, like the
 * increment button, send changes through UpdateAnimeAsyncTask. Stable ids come from each entry's
 * animeId, and the fast scroller's section text comes from each title's first character.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.l4digital.fastscroll.FastScroller;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.BottomSheetMenuItem;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeDetailLiveChartFragment;
import net.melvono.kamuy.task.UpdateAnimeAsyncTask;
import net.melvono.kamuy.widget.BottomSheetBuilder;

/**
 * Also a SectionIndexer, so the fast scroller can show a letter for the row being dragged past.
 */
public class RecyclerViewLibraryAnimeAdapter extends RecyclerView.Adapter implements FastScroller.SectionIndexer {

    /**
     * Held by reference, not copied, so the caller's list is the adapter's data; binding and every
     * listener read positions from it.
     */
    public final ArrayList<LibraryAnimeDetailBean> animes;
    /**
     * Zero lets bound rows show the status icon and any other value hides it; it is also part of
     * each cover's transition name. setListMode does not change it.
     */
    public int spanCount = 0;

    /**
     * Built on the first bind from that row's context, then reused for every date.
     */
    public DateFormat dateFormat = null;
    public Constants.ListMode listMode = Constants.ListMode.LIST;
    /**
     * Cover size read from the inflated layout and applied in list mode; itemWidth and itemHeight
     * hold the grid size computed by setListMode.
     */
    public int defaultItemWidth = 0;
    public int defaultItemHeight = 0;
    public int itemWidth = 0;
    public int itemHeight = 0;

    public RecyclerViewLibraryAnimeAdapter(ArrayList<LibraryAnimeDetailBean> items, int spanCount) {
        animes = items;
        this.spanCount = spanCount;
        // Stable ids let RecyclerView keep rows matched to entries across data changes, using
        // getItemId below.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return animes == null ? 0 : animes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every valid position gets type 1; the type is not used when holders are created.
        return position >= 0 && position < getItemCount() ? 1 : -1;
    }

    @Override
    public long getItemId(int position) {
        // hashCode spans -2147483648 to 2147483647, and adding 2147483649 maps that onto 1 through
        // 4294967296, e.g. a hash of -2147483648 gives id 1. animeId must be non-null.
        long id = (long) animes.get(position).animeId.hashCode();
        return Integer.MAX_VALUE + 2L + id; // Offset keeps ids positive
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The view type argument, named position here, is ignored, so every row uses the same
        // layout.
        return onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ViewHolder holder = (ViewHolder) viewHolder;
        LibraryAnimeDetailBean anime = animes.get(position);

        if(dateFormat == null)
            dateFormat = android.text.format.DateFormat.getDateFormat(holder.dateText.getContext());

        if(anime.updatedAt != null) holder.dateText.setText(dateFormat.format(anime.updatedAt));
        else holder.dateText.setText("");

        holder.title.setText(anime.title);
        // Unknown counts show as dashes, e.g. 3 watched with a null total reads "3 / -". The
        // shadow views below copy the finished texts.
        holder.countText.setText((anime.episodesWatched == null? "-" : anime.episodesWatched.toString()) + " / " + (anime.episodes == null? "-" : anime.episodes.toString()));
        holder.shadowTitle.setText(holder.title.getText());
        holder.shadowCount.setText(holder.countText.getText());
        // The " - " separator appears only when both url and type are present, e.g. just "TV" when
        // url is null.
        holder.subtitle.setText((anime.url == null ? "" : anime.url) + (anime.url != null && anime.type != null ? " - " : "") + (anime.type != null ? anime.type : ""));

        // The rating is used as raw progress against the maximum of 10 set in ViewHolder; null
        // shows an empty bar.
        holder.ratingBar.setProgress(anime.rating == null ? 0 : anime.rating);
        holder.favoriteIcon.setVisibility(anime.privateEntry ? View.VISIBLE : View.GONE);

        // Status icon picked by the status' position in its enum
        int statusIcon = 0;
        // Ordinals 4 and 5 share the completed icon; any other ordinal, or a null status, leaves
        // 0.
        if (anime.status != null) {
            switch (anime.status.ordinal()) {
                case 0:
                    statusIcon = R.drawable.ic_anime_status_on_hold;
                    break;
                case 1:
                    statusIcon = R.drawable.ic_anime_status_dropped;
                    break;
                case 2:
                    statusIcon = R.drawable.ic_anime_status_plan_to_watch;
                    break;
                case 3:
                    statusIcon = R.drawable.ic_anime_status_watching;
                    break;
                case 4:
                case 5:
                    statusIcon = R.drawable.ic_anime_status_completed;
                    break;
            }
        }
        // The icon shows only in list mode with a zero spanCount field and a matched status; every
        // other case hides it, so a recycled row does not keep an old icon.
        if (statusIcon == 0 || spanCount != 0 || listMode != Constants.ListMode.LIST)
            holder.statusIcon.setVisibility(View.GONE);
        else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(statusIcon);
        }

        // PLANTOWATCH entries get no increment button unless they come from LIVECHART, and grid
        // mode never shows it.
        if(listMode == Constants.ListMode.LIST && (anime.status != Constants.AnimeStatus.PLANTOWATCH || anime.source == Constants.Source.LIVECHART))
            holder.incrementButton.setVisibility(View.VISIBLE);
        else
            holder.incrementButton.setVisibility(View.GONE);

        int watched = (anime.episodesWatched == null) ? 0 : anime.episodesWatched;
        int episodes = (anime.episodes == null) ? 0 : anime.episodes;
        float weight = 0f;

        // Weight is the watched fraction, e.g. 3 of 12 gives 0.25. It stays 0 when either count is
        // missing or zero, or when watched exceeds episodes.
        if (watched != 0 && episodes != 0 && watched <= episodes)
            weight = (float) watched * 1f / (float) episodes;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.progressText.getLayoutParams();
        layoutParams.weight = weight;
        // Setting the params back makes the layout apply the changed weight.
        holder.progressText.setLayoutParams(layoutParams);

        // Gives names such as "image_transition_2_7" for span 2, position 7; the click listener
        // passes this cover to openFragment as the shared element.
        String imageTransitionName = "image_transition_" + spanCount + '_' + position;
        ViewCompat.setTransitionName(holder.cover, imageTransitionName);

        if (anime.japaneseTitle != null) {

            // Cover image
            holder.cover.setVisibility(View.VISIBLE);
            holder.backgroundCover.setVisibility(View.VISIBLE);

            // japaneseTitle is the image source for both covers; the same value goes into
            // PARAM_COVER_URL when the row is tapped.
            RequestCreator request = Picasso.get().load(anime.japaneseTitle);
            // RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
            request.config(Bitmap.Config.RGB_565);
            request.placeholder(R.drawable.placeholder_cover);
            // fit() waits for the view's measured size before decoding, and the placeholder shows
            // until the image arrives.
            request.fit().centerCrop().into(holder.cover, null);

            // Background cover image
            RequestCreator requestBlurred = Picasso.get().load(anime.japaneseTitle);
            requestBlurred.config(Bitmap.Config.RGB_565);
            // This load has no placeholder, so the background stays empty until the image arrives.
            requestBlurred.fit().centerCrop().into(holder.backgroundCover, null);

        } else {

            // INVISIBLE keeps the covers' space, so rows without an image keep the same height.
            holder.cover.setVisibility(View.INVISIBLE);
            holder.backgroundCover.setVisibility(View.INVISIBLE);

        }

        // Both branches set every size and visibility, because a recycled holder may last have
        // been bound in the other mode.
        if(listMode == Constants.ListMode.LIST) {
            holder.ratingContainer.setVisibility(View.VISIBLE);
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.detailsPanel.setVisibility(View.GONE);
            holder.gridStatusPanel.setVisibility(View.GONE);
            holder.cover.getLayoutParams().width = defaultItemWidth;
            holder.cover.getLayoutParams().height = defaultItemHeight;
            holder.overlay.getLayoutParams().width = defaultItemWidth;
            ((View) holder.progressText.getParent()).getLayoutParams().width = defaultItemWidth;
        } else {
            holder.ratingContainer.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            // Grid mode hides the background cover even after the image branch above made it
            // visible, so this step has to come after that branch.
            holder.backgroundCover.setVisibility(View.GONE);
            holder.detailsPanel.setVisibility(View.VISIBLE);
            holder.gridStatusPanel.setVisibility(View.VISIBLE);
            holder.cover.getLayoutParams().width = itemWidth;
            holder.cover.getLayoutParams().height = itemHeight;
            holder.gridStatusPanel.getLayoutParams().width = itemWidth;
            holder.gridStatusPanel.getLayoutParams().height = itemHeight;
            holder.overlay.getLayoutParams().width = itemWidth;
            ((View) holder.progressText.getParent()).getLayoutParams().width = itemWidth;
        }
    }

    @Override
    public CharSequence getSectionText(int position) {
        // Positions past the end give null; a title must be non-null and non-empty, since
        // substring(0, 1) reads its first character.
        return position < animes.size() ? animes.get(position).title.substring(0, 1) : null;
    }

    public void setListMode(Context context, int spanCount) {
        // A span of 1 means list mode; any other span means grid mode.
        listMode = spanCount == 1 ? Constants.ListMode.LIST : Constants.ListMode.GRID;
        if (listMode == Constants.ListMode.GRID) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Grid cells divide the screen width and keep a 4:6 shape, e.g. 1080 px over 3 spans
            // gives 360 by 540. spanCount must not be 0. List mode leaves the old grid size in
            // place.
            itemWidth = screenWidth / spanCount;
            itemHeight = (int) (itemWidth * 6f / 4f);
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library, parent, false);

        ViewHolder holder = new ViewHolder(view);

        // Only the first inflated row supplies the defaults, read before any bind resizes its
        // cover.
        if (defaultItemWidth == 0 || defaultItemHeight == 0) {
            defaultItemWidth = view.findViewById(R.id.cover_view).getLayoutParams().width;
            defaultItemHeight = view.findViewById(R.id.cover_view).getLayoutParams().height;
        }

        return holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView cover;
        public View overlay;
        public TextView title;
        public TextView shadowTitle;
        public TextView progressText;
        public TextView countText;
        public TextView shadowCount;
        public ImageView backgroundCover;
        public TextView subtitle;
        public TextView dateText;
        public RatingBar ratingBar;
        public ImageView favoriteIcon;
        public ImageView statusIcon;
        public View ratingContainer;
        public View detailsPanel;
        public View gridStatusPanel;
        public Button incrementButton;

        public ViewHolder(View itemView) {

            super(itemView);
            cover = itemView.findViewById(R.id.cover_view);
            overlay = itemView.findViewById(R.id.overlay);
            progressText = itemView.findViewById(R.id.progress_text);
            title = itemView.findViewById(R.id.title);
            shadowTitle = itemView.findViewById(R.id.shadow_title);
            countText = itemView.findViewById(R.id.count);
            shadowCount = itemView.findViewById(R.id.shadow_count);
            backgroundCover = itemView.findViewById(R.id.background_cover_view);
            subtitle = itemView.findViewById(R.id.subtitle);
            dateText = itemView.findViewById(R.id.date);
            ratingBar = itemView.findViewById(R.id.anime_rating);
            // Matches the 0 to 10 range of the rating picker in the long-press sheet.
            ratingBar.setMax(10);
            gridStatusPanel = itemView.findViewById(R.id.gridStatusPanel);
            ratingContainer = itemView.findViewById(R.id.ratingContainer);
            detailsPanel = itemView.findViewById(R.id.details);
            favoriteIcon = itemView.findViewById(R.id.private_entry_icon);
            statusIcon = itemView.findViewById(R.id.statusIcon);
            incrementButton = itemView.findViewById(R.id.increment_button);

            itemView.setOnClickListener(v -> {

                // The adapter position is read at click time, so the item matches the current
                // list. A click without one is ignored.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                LibraryAnimeDetailBean item = animes.get(position);

                // Taps on entries whose source lacks detailEnabled are ignored.
                if (!item.source.detailEnabled)
                    return;

                Context context = Utils.getRootContext(v.getContext());

                // The double-brace block builds an anonymous HashMap subclass. PARAM_URL takes
                // englishTitle and PARAM_COVER_URL takes japaneseTitle, the same value the cover
                // loads from.
                final Map<String, String> params = new HashMap<String, String>(4) {{
                    put("PARAM_SOURCE", item.source.code);
                    put("PARAM_ID", item.animeId);
                    put("PARAM_NAME", item.title);
                    put("PARAM_URL", item.englishTitle);
                    put("PARAM_COVER_URL", item.japaneseTitle);
                }};

                context = Utils.getRootContext(context);

                // Navigation needs a live MainActivity; any other context, or an activity that is
                // finishing, drops the tap.
                if (context == null || !(context instanceof MainActivity) || ((MainActivity) context).isFinishing())
                    return;

                // LIVECHART entries open their own detail fragment and all other sources share
                // AnimeDetailFragment; both receive the cover view for the transition.
                if (Constants.Source.LIVECHART == item.source)
                    ((MainActivity) context).openFragment(AnimeDetailLiveChartFragment.class, v.findViewById(R.id.cover_view), params);
                else
                    ((MainActivity) context).openFragment(AnimeDetailFragment.class, v.findViewById(R.id.cover_view), params);

            });

            itemView.setOnLongClickListener(v -> {

                final int adapterPosition = getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                LibraryAnimeDetailBean item = animes.get(adapterPosition);

                // Returning false leaves the long press unconsumed for entries that cannot be
                // edited and for LIVECHART entries.
                if (!item.source.editEnabled || item.source == Constants.Source.LIVECHART)
                    return false;

                ArrayList<BottomSheetMenuItem> menuItems = new ArrayList<>(3);
                // LIVECHART items have already returned above, so these flags depend only on
                // status: for PLANTOWATCH the last argument is false on every item except status.
                menuItems.add(new BottomSheetMenuItem(1, R.drawable.ic_sheet_episodes, v.getContext().getString(R.string.bottom_sheet_episodes), item.status != Constants.AnimeStatus.PLANTOWATCH && item.source != Constants.Source.LIVECHART));
                menuItems.add(new BottomSheetMenuItem(2, R.drawable.ic_sheet_status, v.getContext().getString(R.string.bottom_sheet_status), item.source != Constants.Source.LIVECHART));
                menuItems.add(new BottomSheetMenuItem(3, R.drawable.ic_sheet_rating, v.getContext().getString(R.string.bottom_sheet_rating), item.status != Constants.AnimeStatus.PLANTOWATCH && item.source != Constants.Source.LIVECHART));
                menuItems.add(new BottomSheetMenuItem(4, R.drawable.ic_sheet_increment, v.getContext().getString(R.string.bottom_sheet_increment_episode), (item.status != Constants.AnimeStatus.PLANTOWATCH && item.source != Constants.Source.LIVECHART)));

                BottomSheetBuilder builder = new BottomSheetBuilder(v.getContext(), menuItems);
                builder.title = builder.context.getString(R.string.bottom_sheet_title);
                builder.useGrid = true;
                builder.columnCount = 3;

                // The id argument is the menu item id given above, 1 to 4.
                builder.itemClickListener = (view, itemView1, position, id) -> {

                    Context viewContext = Utils.getRootContext(itemView1.getContext());

                    if (id == 1) {

                        NumberPicker numberPicker = new NumberPicker(viewContext);
                        numberPicker.setMinValue(0);
                        // An unknown or zero episode total allows values up to 9999; otherwise the
                        // picker stops at the total.
                        numberPicker.setMaxValue(item.episodes == null || item.episodes.equals(Integer.valueOf("0")) ? 9999 : item.episodes);
                        numberPicker.setValue(item.episodesWatched != null ? item.episodesWatched : 0);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewContext);
                        alertDialog.setTitle(R.string.episodes_library_dialog);
                        alertDialog.setView(numberPicker);
                        alertDialog.setNegativeButton(android.R.string.cancel, null);
                        alertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {

                            // clearFocus commits any number typed into the picker before getValue
                            // reads it.
                            numberPicker.clearFocus();
                            Integer value = numberPicker.getValue();

                            // Only the episode count is sent, with rating and status null; any
                            // exception from creating or starting the task is swallowed.
                            try {
                                if (value != null && value.compareTo(0) >= 0)
                                    new UpdateAnimeAsyncTask(viewContext, item.animeId, item.source, value, null, null, item.sourceLibraryId, item.englishTitle).execute();
                            } catch (Exception ignored) {
                                ignored.getMessage();
                            }

                        });
                        alertDialog.show();

                    } else if (id == 2) {

                        String[] values = {v.getContext().getString(R.string.watching), v.getContext().getString(R.string.completed),
                                v.getContext().getString(R.string.on_hold), v.getContext().getString(R.string.dropped),
                                v.getContext().getString(R.string.plan_to_watch)};
                        // Parallel to values: the label at each index names the status at the same
                        // index.
                        Constants.AnimeStatus[] status = {Constants.AnimeStatus.WATCHING, Constants.AnimeStatus.COMPLETED,
                                Constants.AnimeStatus.ONHOLD, Constants.AnimeStatus.DROPPED, Constants.AnimeStatus.PLANTOWATCH};

                        int current = 0;
                        // A one-element list lets the choice lambda change the selected status,
                        // since lambdas can capture only effectively final locals.
                        List<Constants.AnimeStatus> currentStatus = new ArrayList<>(Arrays.asList(item.status));
                        // A status matching none of the five leaves row 0, Watching, checked.
                        for (int i = 0; i < 5; i++) {
                            if (currentStatus.get(0) == status[i])
                                current = i;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewContext);
                        alertDialog.setTitle(R.string.status_library_dialog);
                        alertDialog.setSingleChoiceItems(values, current, (dialogInterface, which) -> {
                            // Picking a row only records the choice; nothing is sent until OK.
                            Constants.AnimeStatus set = currentStatus.set(0, status[which]);
                        });
                        alertDialog.setNegativeButton(android.R.string.cancel, null);
                        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // OK with an unchanged status sends nothing.
                            if (currentStatus.get(0) != item.status) {
                                UpdateAnimeAsyncTask asyncTask = new UpdateAnimeAsyncTask(viewContext, item.animeId, item.source, item.episodes, null, currentStatus.get(0), item.sourceLibraryId, item.englishTitle);
                                asyncTask.execute();
                            }
                        });
                        alertDialog.show();

                    } else if (id == 3) {

                        final String[] values = v.getContext().getResources().getStringArray(R.array.rating_library_values);

                        NumberPicker numberPicker = new NumberPicker(viewContext);
                        numberPicker.setMinValue(0);
                        numberPicker.setMaxValue(10);
                        numberPicker.setValue(item.rating != null ? item.rating.intValue() : 0);
                        // Each value 0 to 10 is shown as values[value], so rating_library_values
                        // needs at least 11 entries.
                        numberPicker.setFormatter(value -> values[value]);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(viewContext);
                        alertDialog.setTitle(R.string.rating_library_dialog);
                        alertDialog.setView(numberPicker);
                        alertDialog.setNegativeButton(android.R.string.cancel, null);
                        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            numberPicker.clearFocus();
                            Integer selectedValue = numberPicker.getValue();

                            try {
                                // Sends only the rating; episodes and status stay null.
                                UpdateAnimeAsyncTask asyncTask = new UpdateAnimeAsyncTask(viewContext, item.animeId, item.source, null, selectedValue, null, item.sourceLibraryId, item.englishTitle);
                                asyncTask.execute();
                            } catch (Exception ignored) {
                                ignored.getMessage();
                            }

                        });
                        alertDialog.show();

                    } else if (id == 4) {

                        // Same +1 step as the row's increment button, but it never resends status
                        // or rating; a null count sends 1.
                        AsyncTask<Void, Void, Integer> updateTask = new UpdateAnimeAsyncTask(viewContext, item.animeId, item.source, item.episodesWatched != null ? (item.episodesWatched + 1) : 1, null, null, item.sourceLibraryId, item.englishTitle);
                        updateTask.execute();

                    }

                };

                builder.build().show();

                return true;
            });

            incrementButton.setOnClickListener(v -> {

                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                LibraryAnimeDetailBean item = animes.get(position);
                // LIVECHART entries resend their current status and rating with the new count,
                // while other sources send neither.
                Constants.AnimeStatus newStatus = item.source == Constants.Source.LIVECHART ? item.status : null;

                Context context = Utils.getRootContext(v.getContext());

                // A null watched count sends 1, otherwise the count plus one, e.g. 5 watched sends
                // 6.
                AsyncTask<Void, Void, Integer> updateTask = new UpdateAnimeAsyncTask(context, item.animeId, item.source, item.episodesWatched != null ? (item.episodesWatched + 1) : 1, item.source == Constants.Source.LIVECHART ? item.rating : null, newStatus, item.sourceLibraryId, item.englishTitle);
                updateTask.execute();

            });
        }
    }

}
