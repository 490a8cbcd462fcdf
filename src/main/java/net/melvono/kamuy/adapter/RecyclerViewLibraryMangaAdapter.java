/*
 * Binds a list of library manga entries to cards in a RecyclerView and turns taps on those cards
 * into navigation or library updates. onBindViewHolder fills each card from its
 * LibraryMangaDetailBean and switches between two layouts, using the listMode, spanCount and item
 * sizes that setListMode and onCreateViewHolder store in the adapter's fields. Each ViewHolder
 * wires three listeners that look up the entry by adapter position at event time. A tap opens the
 * detail fragment through MainActivity. A long press opens a bottom-sheet menu whose choices build
 * an UpdateMangaAsyncTask, and so does the card's update button.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.BottomSheetMenuItem;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.fragment.MangaDetailFragment;
import net.melvono.kamuy.task.UpdateMangaAsyncTask;
import net.melvono.kamuy.widget.BottomSheetBuilder;

/**
 * Also acts as the fast scroller's section indexer, labelling each position by the first character
 * of its title.
 */
public class RecyclerViewLibraryMangaAdapter extends RecyclerView.Adapter
        implements FastScroller.SectionIndexer {

    /**
     * Holds the backing list as passed in, with no copy, so the listeners always read whatever the
     * caller's list holds at click time.
     */
    public final ArrayList<LibraryMangaDetailBean> mangaList;
    /**
     * Zero is the only group for which status icons are drawn; the value also goes into each
     * cover's transition name.
     */
    public int groupId = 0;
    /**
     * Created on the first bind from the view's context and then reused for every row.
     */
    public java.text.DateFormat dateFormat = null;
    /**
     * Compared against LIST in onBindViewHolder to choose between the two card layouts;
     * setListMode sets it.
     */
    public Constants.ListMode listMode = Constants.ListMode.LIST;
    /**
     * Read once from the inflated layout in onCreateViewHolder and applied to covers while the
     * mode is LIST.
     */
    public int gridItemWidth = 0;
    public int gridItemHeight = 0;
    /**
     * Computed by setListMode from screen width and span count and applied to covers while the
     * mode is GRID.
     */
    public int listItemWidth = 0;
    public int listItemHeight = 0;
    /**
     * Above 3, the count texts show only the read numbers instead of "read / total".
     */
    public int spanCount = 1;

    public RecyclerViewLibraryMangaAdapter(final ArrayList<LibraryMangaDetailBean> mangaList, int groupId) {
        super();
        this.mangaList = mangaList;
        this.groupId = groupId;
        // Stable ids let RecyclerView keep views attached to the same entry when the list changes;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return mangaList == null ? 0 : mangaList.size();
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the mangaId hash plus a fixed offset, so two entries with equal
        // mangaId get the same id.
        return mangaList.get(position).mangaId.hashCode() + 2415919105L;
    }

    @Override
    public int getItemViewType(int position) {
        // Every valid position has the single view type 1, so onCreateViewHolder ignores viewType.
        if (position >= 0 && position < getItemCount()) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public CharSequence getSectionText(int position) {
        // Positions past the end of the list get null, meaning no section label for the scroller.
        return position < mangaList.size() ?
                mangaList.get(position).title.substring(0, 1) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        // This local always holds LIST, so every "this.listMode != listMode" test below means "the
        // adapter is in GRID mode".
        Constants.ListMode listMode = Constants.ListMode.LIST;
        LibraryMangaDetailBean mangaDetailBean = mangaList.get(position);

        // The date format is built lazily because a Context is only available from a bound view.
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat
                    .getDateFormat(viewHolder.dateText.getContext());
        }

        if (mangaDetailBean.updatedAt != null) {
            viewHolder.dateText.setText(dateFormat.format(mangaDetailBean.updatedAt));
        } else {
            viewHolder.dateText.setText("");
        }
        viewHolder.titleText.setText(mangaDetailBean.title);
        // Joins url and type with " - " only when both are present; for example, url null and type
        // "Manga" gives "Manga".
        viewHolder.subtitleText.setText(
                (mangaDetailBean.url != null ? mangaDetailBean.url : "")
                        + (mangaDetailBean.url != null && mangaDetailBean.type != null ? " - " : "")
                        + (mangaDetailBean.type != null ? mangaDetailBean.type : "")
        );
        // volumeText receives chaptersRead / chapters and chapterText receives volumesRead /
        // volumes, with "-" for a missing number; for example, 12 read of unknown total shows "12
        // / -".
        viewHolder.volumeText.setText((mangaDetailBean.chaptersRead != null ? mangaDetailBean.chaptersRead.toString() : "-") + " / " +
                (mangaDetailBean.chapters != null ? mangaDetailBean.chapters.toString() : "-"));
        viewHolder.chapterText.setText((mangaDetailBean.volumesRead != null ? mangaDetailBean.volumesRead.toString() : "-") + " / " +
                (mangaDetailBean.volumes != null ? mangaDetailBean.volumes.toString() : "-"));
        // The shadow text copies the title so both title views show the same string.
        viewHolder.titleShadowText.setText(viewHolder.titleText.getText());

        // With fewer than four columns the count texts reuse the full "read / total" strings. From
        // four columns up they show only the read counts, with "-" when unknown.
        if (spanCount < 4) {
            viewHolder.volumeCountText.setText(viewHolder.volumeText.getText());
            viewHolder.chapterCountText.setText(viewHolder.chapterText.getText());
        } else {
            viewHolder.volumeCountText.setText(
                    mangaDetailBean.chaptersRead != null ? mangaDetailBean.chaptersRead.toString() : "-");
            viewHolder.chapterCountText.setText(
                    mangaDetailBean.volumesRead != null ? mangaDetailBean.volumesRead.toString() : "-");
        }

        // A missing rating shows as an empty bar; ViewHolder sets the bar's maximum to 10.
        viewHolder.ratingBar.setProgress(mangaDetailBean.rating != null ? mangaDetailBean.rating : 0);
        viewHolder.favoriteIcon.setVisibility(mangaDetailBean.privateEntry ? View.VISIBLE : View.GONE);

        final int statusIconId;

        // A status icon is chosen only in LIST mode, only for group 0, and only when the entry has
        // a status; any other status value falls to the default and hides the icon.
        if (groupId != 0 || this.listMode != listMode || mangaDetailBean.status == null) {
            statusIconId = 0;
        } else {
            switch (mangaDetailBean.status) {
                case READING:
                    statusIconId = R.drawable.ic_bookmark_blue_24dp;
                    break;
                case COMPLETED:
                    statusIconId = R.drawable.ic_bookmark_green_24dp;
                    break;
                case ONHOLD:
                    statusIconId = R.drawable.ic_bookmark_orange_24dp;
                    break;
                case DROPPED:
                    statusIconId = R.drawable.ic_bookmark_red_24dp;
                    break;
                case PLANTOREAD:
                    statusIconId = R.drawable.ic_bookmark_violet_24dp;
                    break;
                default:
                    statusIconId = 0;
                    break;
            }
        }

        // An id of 0 marks "no icon", so the view is hidden instead of being given an image.
        if (statusIconId == 0) {
            viewHolder.statusIcon.setVisibility(View.GONE);
        } else {
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
            viewHolder.statusIcon.setImageResource(statusIconId);
        }

        // The update button shows only in LIST mode and never for plan-to-read entries.
        viewHolder.updateButton.setVisibility(this.listMode != listMode
                             || mangaDetailBean.status == Constants.MangaStatus.PLANTOREAD
                ? View.GONE : View.VISIBLE);

        // Missing counts are treated as 0, which the ratio checks below turn into zero progress.
        int chaptersRead = (mangaDetailBean.chaptersRead == null) ? 0 : mangaDetailBean.chaptersRead;
        int chapters = (mangaDetailBean.chapters == null) ? 0 : mangaDetailBean.chapters;
        int volumesRead = (mangaDetailBean.volumesRead == null) ? 0 : mangaDetailBean.volumesRead;
        int volumes = (mangaDetailBean.volumes == null ) ? 0 : mangaDetailBean.volumes;

        // The progress ratio is zero when nothing is read, the total is unknown, or read exceeds
        // total. Otherwise it is read / total; for example, 30 of 120 chapters gives 0.25.
        float chapterProgress = (chaptersRead == 0 || chapters == 0
                                || chaptersRead > chapters) ? 0
                                                 : (float) chaptersRead * 1 / chapters;
        float volumeProgress = (volumesRead == 0 || volumes == 0
                                || volumesRead > volumes) ? 0 
                                                 : (float) volumesRead * 1 / volumes;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.progressText.getLayoutParams();
        // The progress bar's layout weight is the larger of the two ratios; chapters 30/120 (0.25)
        // and volumes 2/10 (0.2) give a weight of 0.25.
        params.weight = Math.max(chapterProgress, volumeProgress);
        viewHolder.progressText.setLayoutParams(params);

        // The transition name combines group and position, for example "image_transition_0_3", so
        // covers in different groups or rows get distinct names.
        ViewCompat.setTransitionName(viewHolder.coverImage, "image_transition_" + groupId + "_" + position);

        // japaneseTitle is used as the image location. Both cover and background are decoded as
        // RGB_565, two bytes per pixel, and are scaled with fit and centerCrop to their views'
        // sizes.
        if (mangaDetailBean.japaneseTitle != null) {
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.backgroundImage.setVisibility(View.VISIBLE);

            Picasso.get().load(mangaDetailBean.japaneseTitle)
            		  .config(android.graphics.Bitmap.Config.RGB_565)
                      .placeholder(R.drawable.no_cover)
					  .fit()
					  .centerCrop()
                      .into(viewHolder.coverImage);
			
            Picasso.get().load(mangaDetailBean.japaneseTitle)
            		  .config(android.graphics.Bitmap.Config.RGB_565)
					  .fit()
					  .centerCrop()
                      .into(viewHolder.backgroundImage);
        } else {
            // INVISIBLE rather than GONE keeps the space the images would take, so the card layout
            // does not collapse.
            viewHolder.coverImage.setVisibility(View.INVISIBLE);
            viewHolder.backgroundImage.setVisibility(View.INVISIBLE);
        }

        // LIST mode uses the grid-named views and the sizes read from the inflated layout.
        if (this.listMode == listMode) { //list
            viewHolder.gridLayout.setVisibility(View.VISIBLE);
            viewHolder.ratingBar.setVisibility(View.VISIBLE);
            viewHolder.listLayout.setVisibility(View.GONE);
            viewHolder.listCover.setVisibility(View.GONE);
            viewHolder.coverImage.getLayoutParams().width = gridItemWidth;
            viewHolder.coverImage.getLayoutParams().height = gridItemHeight;
            viewHolder.coverContainer.getLayoutParams().width = gridItemWidth;
            ((View) viewHolder.progressText.getParent()).getLayoutParams().width = gridItemWidth;
        } else { //grid
            // GRID mode uses the list-named views and the sizes from setListMode, and it also
            // hides the background image that the cover branch may have just shown.
            viewHolder.gridLayout.setVisibility(View.GONE);
            viewHolder.ratingBar.setVisibility(View.GONE);
            viewHolder.backgroundImage.setVisibility(View.GONE);
            viewHolder.listLayout.setVisibility(View.VISIBLE);
            viewHolder.listCover.setVisibility(View.VISIBLE);
            viewHolder.coverImage.getLayoutParams().width = listItemWidth;
            viewHolder.coverImage.getLayoutParams().height = listItemHeight;
            viewHolder.listCover.getLayoutParams().width = listItemWidth;
            viewHolder.listCover.getLayoutParams().height = listItemHeight;
            viewHolder.coverContainer.getLayoutParams().width = listItemWidth;
            ((View) viewHolder.progressText.getParent()).getLayoutParams().width = listItemWidth;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to the single-argument overload, because there is only one view type.
        return onCreateViewHolder(parent);
    }

    /**
     * Call this before binding, because onBindViewHolder reads listMode, spanCount and the list
     * item sizes it sets.
     */
    public void setListMode(final Context context, int spanCount) {
        // One column means LIST and any other count means GRID. A count of zero therefore reaches
        // the division below and throws ArithmeticException.
        this.listMode = spanCount == 1 ? Constants.ListMode.LIST : Constants.ListMode.GRID;
        this.spanCount = spanCount;

        if (this.listMode == Constants.ListMode.GRID) {
            // widthPixels / spanCount is integer division done before the float assignment; for
            // example, 1080 / 3 = 360, and the height becomes 360 * 6 / 4 = 540.
            float screenDispl = context.getResources().getDisplayMetrics().widthPixels / spanCount;
            listItemWidth = (int) screenDispl;
            listItemHeight = (int) (screenDispl * 6 / 4);
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_manga, parent, false);
        ViewHolder viewHolder = new ViewHolder(rootView);
        // The first inflated view supplies the grid cover size from the layout's declared params.
        // Later views keep it, since bind only changes the params of views already inflated.
        if (gridItemWidth == 0 || gridItemHeight == 0) {
            gridItemWidth = rootView.findViewById(R.id.card_image).getLayoutParams().width;
            gridItemHeight = rootView.findViewById(R.id.card_image).getLayoutParams().height;
        }
        return viewHolder;
    }

    /**
     * Inner, non-static class so its listeners can read the adapter's mangaList at event time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView coverImage;
        public ImageView backgroundImage;
        public ImageView favoriteIcon, statusIcon;
        public TextView progressText;
        public TextView titleText, titleShadowText;
        public TextView subtitleText;
        public TextView volumeText, chapterText;
        public TextView volumeCountText, chapterCountText;
        public TextView dateText;
        public RatingBar ratingBar;
        public View coverContainer, listCover;
        public Button updateButton;
        public View listLayout, gridLayout;

        public ViewHolder(final View rootView) {
            super(rootView);
            coverImage = (ImageView) rootView.findViewById(R.id.card_image);
            backgroundImage = (ImageView) rootView.findViewById(R.id.card_background_image);
            coverContainer = rootView.findViewById(R.id.card_background);
            progressText = rootView.findViewById(R.id.card_progress);
            titleText = (TextView) rootView.findViewById(R.id.card_title);
            titleShadowText = (TextView) rootView.findViewById(R.id.card_title_shadow);
            subtitleText = (TextView) rootView.findViewById(R.id.card_subtitle);
            volumeText = (TextView) rootView.findViewById(R.id.card_volume);
            chapterText = (TextView) rootView.findViewById(R.id.card_chapter);
            volumeCountText = (TextView) rootView.findViewById(R.id.card_volume_count);
            chapterCountText = (TextView) rootView.findViewById(R.id.card_chapter_count);
            dateText = rootView.findViewById(R.id.card_date);
            ratingBar = rootView.findViewById(R.id.card_rate_bar);
            // Ratings span 0 to 10, matching the rating picker in the long-press menu.
            ratingBar.setMax(10);
            listCover = rootView.findViewById(R.id.card_image_list_container);
            gridLayout = rootView.findViewById(R.id.card_main_layout_grid);
            listLayout = rootView.findViewById(R.id.card_main_layout_list);
            favoriteIcon = rootView.findViewById(R.id.card_favorite_icon);
            statusIcon = rootView.findViewById(R.id.card_state_icon);
            updateButton = rootView.findViewById(R.id.card_update_button);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The item is looked up by the holder's current adapter position at click
                    // time. A position captured at bind time could be stale after changes.
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final LibraryMangaDetailBean mangaDetailBean = mangaList.get(position);
                    // Entries whose source has detail disabled ignore taps.
                    if (!mangaDetailBean.source.detailEnabled) {
                        return;
                    }
                    final Context context = Utils.getRootContext(view.getContext());
                    final String mangaId = mangaDetailBean.mangaId;
                    final String mangaTitle = mangaDetailBean.title;
                    final String mangaUrl = mangaDetailBean.englishTitle;
                    final String mangaCoverUrl = mangaDetailBean.japaneseTitle;
                    // The five PARAM_ keys carry source code, id, title, englishTitle as PARAM_URL
                    // and japaneseTitle as PARAM_COVER_URL into the detail fragment.
                    final HashMap<String, Object> params = new HashMap<String, Object>(4) {{
                        put("PARAM_SOURCE", mangaDetailBean.source.code);
                        put("PARAM_ID", mangaId);
                        put("PARAM_NAME", mangaTitle);
                        put("PARAM_URL", mangaUrl);
                        put("PARAM_COVER_URL", mangaCoverUrl);
                    }};
                    Context rootContext = Utils.getRootContext(context);
                    // Navigation needs MainActivity as the root context. The fragment is opened
                    // only while that activity is not finishing, and the card's cover view is
                    // passed along with the params.
                    if (rootContext != null && rootContext instanceof MainActivity) {
                        if (!((MainActivity) rootContext).isFinishing() ) {
                            ((MainActivity) rootContext).openFragment(MangaDetailFragment.class,
                                    view.findViewById(R.id.card_image), params);
                        }
                    }
                }
            });
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read at press time for the same reason as in the tap
                    // listener.
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    final LibraryMangaDetailBean mangaDetailBean = mangaList.get(position);
                    // Returning false when the source forbids editing leaves the long press
                    // unconsumed, so no menu appears.
                    if ( ! mangaDetailBean.source.editEnabled) {
                        return false;
                    }
                    // Menu ids 1 to 5 are the ids the item click listener below dispatches on.
                    // Items 1, 3, 4 and 5 get false as their last argument for plan-to-read
                    // entries, while item 2 (status) is built without it.
                    ArrayList<BottomSheetMenuItem> menuItems = new ArrayList<>(6);
                    menuItems.add(new BottomSheetMenuItem(1, R.drawable.ic_check_box_white_24dp, view.getContext().getString(R.string.manga_chapters),
                            mangaDetailBean.status == Constants.MangaStatus.PLANTOREAD ? false : true));
                    menuItems.add(new BottomSheetMenuItem(2, R.drawable.ic_favorite_white_24dp, view.getContext().getString(R.string.manga_status)));
                    menuItems.add(new BottomSheetMenuItem(3, R.drawable.ic_star_white_24dp, view.getContext().getString(R.string.manga_rating),
                            mangaDetailBean.status == Constants.MangaStatus.PLANTOREAD ? false : true));
                    menuItems.add(new BottomSheetMenuItem(4, R.drawable.ic_book_white_24dp, view.getContext().getString(R.string.manga_read_chapters),
                            mangaDetailBean.status == Constants.MangaStatus.PLANTOREAD ? false : true));
                    menuItems.add(new BottomSheetMenuItem(5, R.drawable.ic_chrome_reader_mode_white_24dp, view.getContext().getString(R.string.manga_read_volumes),
                            mangaDetailBean.status == Constants.MangaStatus.PLANTOREAD ? false : true));

                    BottomSheetBuilder builder = new BottomSheetBuilder(view.getContext(), menuItems);
                    builder.title = builder.context.getString(R.string.library);
                    // The menu is shown as a three-column grid titled with the library string.
                    builder.useGrid = true;
                    builder.columnCount = 3;
                    builder.itemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                            // The context comes from the clicked menu view, not the card, and is
                            // unwrapped to its root for the dialogs and tasks.
                            final Context context = Utils.getRootContext(view.getContext());
                            // Id 1 edits both read counts in one dialog with two number pickers.
                            if (id == 1L) {
                                View customView = LayoutInflater.from(context)
                                        .inflate(R.layout.dialog_number_picker, null, false);
                                final NumberPicker chapterPicker =
                                        customView.findViewById(R.id.number_picker_first);
                                final NumberPicker volumePicker =
                                        customView.findViewById(R.id.number_picker_second);
                                chapterPicker.setMinValue(0);
                                // An unknown or zero total caps the picker at 9999; otherwise the
                                // known total is the maximum, so read can't be set above it.
                                chapterPicker.setMaxValue(mangaDetailBean.chapters == null
                                                          || mangaDetailBean.chapters.equals(0) ? 9999
                                                          : mangaDetailBean.chapters);
                                chapterPicker.setValue(mangaDetailBean.chaptersRead == null ?
                                        0 : mangaDetailBean.chaptersRead);
                                volumePicker.setMinValue(0);
                                volumePicker.setMaxValue(mangaDetailBean.volumes == null
                                                         || mangaDetailBean.volumes.equals(0) ? 9999
                                                         : mangaDetailBean.volumes);
                                volumePicker.setValue(mangaDetailBean.volumesRead == null ?
                                        0 : mangaDetailBean.volumesRead);
                                chapterPicker.setValue(mangaDetailBean.chaptersRead == null ? 0 : mangaDetailBean.chaptersRead);
                                volumePicker.setValue(mangaDetailBean.volumesRead == null ? 0 : mangaDetailBean.volumesRead);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.filter_set_manga_chapter_volume_read)
                                        .setView(customView)
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Clearing focus applies a number still being typed
                                                // into a picker's text field before getValue reads
                                                // it.
                                                chapterPicker.clearFocus();
                                                volumePicker.clearFocus();
                                                final Integer chaptersRead = chapterPicker.getValue();
                                                final Integer volumesRead = volumePicker.getValue();

                                                if (chaptersRead != null &&
                                                        chaptersRead.compareTo(0) >= 0
                                                        && volumesRead != null &&
                                                        volumesRead.compareTo(0) >= 0) {
                                                    try {
                                                        // Sends chaptersRead and volumesRead with rating and
                                                        // status left null. Any exception from building or
                                                        // running the task is caught here and not shown to
                                                        // the user.
                                                        new UpdateMangaAsyncTask(context, mangaDetailBean.mangaId,
                                                                mangaDetailBean.source,
                                                                Integer.valueOf(chaptersRead), Integer.valueOf(volumesRead),
                                                                null, null, mangaDetailBean.sourceLibraryId,
                                                                mangaDetailBean.englishTitle)
                                                                .execute();
                                                    } catch (Exception ex) {
                                                        ex.getMessage();
                                                    }
                                                }
                                            }
                                        });
                                dialog.show();
                            } else if (id == 2L) {
                                final String[] mStatusDescRes = new String[5];
                                mStatusDescRes[0] = context.getString(R.string.manga_status_reading);
                                mStatusDescRes[1] = context.getString(R.string.manga_status_completed);
                                mStatusDescRes[2] = context.getString(R.string.manga_status_onhold);
                                mStatusDescRes[3] = context.getString(R.string.manga_status_dropped);
                                mStatusDescRes[4] = context.getString(R.string.manga_status_plantoread);
                                final Constants.MangaStatus mangaStatus[] = new Constants.MangaStatus[5];
                                mangaStatus[0] = Constants.MangaStatus.READING;
                                mangaStatus[1] = Constants.MangaStatus.COMPLETED;
                                mangaStatus[2] = Constants.MangaStatus.ONHOLD;
                                mangaStatus[3] = Constants.MangaStatus.DROPPED;
                                mangaStatus[4] = Constants.MangaStatus.PLANTOREAD;
                                // A one-element fixed-size list acts as a mutable holder that the
                                // final-capturing listeners can update with set(0, ...).
                                final List<Constants.MangaStatus> listMangaStatus =
                                        Arrays.asList(new Constants.MangaStatus[]{mangaDetailBean.status});
                                // If the entry's status is null or not among the five, the first
                                // choice (reading) is pre-checked.
                                int checkedItem = 0;
                                for (int index = 0; index < 5; index++) {
                                    if (listMangaStatus.get(0) == mangaStatus[index]) {
                                        checkedItem = index;
                                    }
                                }
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.set_manga_status)
                                        .setSingleChoiceItems(mStatusDescRes, checkedItem, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Selecting a row only records the choice; nothing
                                                // is sent until OK.
                                                listMangaStatus.set(0, mangaStatus[which]);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The task is started only when the chosen status
                                                // differs from the current one. It also passes the
                                                // entry's chapters and volumes fields and leaves
                                                // rating null.
                                                if (listMangaStatus.get(0) != mangaDetailBean.status) {
                                                    new UpdateMangaAsyncTask(context,
                                                            mangaDetailBean.mangaId, mangaDetailBean.source,
                                                            mangaDetailBean.chapters, mangaDetailBean.volumes,
                                                            null, listMangaStatus.get(0), mangaDetailBean.sourceLibraryId,
                                                            mangaDetailBean.englishTitle)
                                                            .execute();
                                                }
                                            }
                                        });
                                dialog.show();
                            } else if (id == 3L) {
                                // Id 3 edits the rating with a 0 to 10 picker whose labels come
                                // from this string array.
                                final String entries[] = context.getResources().getStringArray(R.array.manga_rate_entries_values);
                                final NumberPicker numberPicker = new NumberPicker(context);
                                numberPicker.setMinValue(0);
                                numberPicker.setMaxValue(10);
                                numberPicker.setValue(mangaDetailBean.rating == null ? 0 : mangaDetailBean.rating);
                                numberPicker.setFormatter(new NumberPicker.Formatter() {
                                    @Override
                                    public String format(int value) {
                                        // Each picker value indexes the array directly, so the
                                        // array needs at least 11 entries for values 0 to 10.
                                        return entries[value];
                                    }
                                });
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.set_manga_rating)
                                        .setView(numberPicker)
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                numberPicker.clearFocus();
                                                final Integer rating = numberPicker.getValue();
                                                try {
                                                    // Only the rating is sent; counts and status are
                                                    // left null.
                                                    new UpdateMangaAsyncTask(context, mangaDetailBean.mangaId,
                                                            mangaDetailBean.source,
                                                            null, null, rating,
                                                            null, mangaDetailBean.sourceLibraryId,
                                                            mangaDetailBean.englishTitle)
                                                            .execute();
                                                } catch (Exception ex) {
                                                    ex.getMessage();
                                                }
                                            }
                                        });
                                dialog.show();
                            } else if (id == 4L) {
                                // Id 4 adds one to chaptersRead without a dialog; a missing count
                                // becomes 1.
                                new UpdateMangaAsyncTask(context, mangaDetailBean.mangaId,
                                        mangaDetailBean.source,
                                        mangaDetailBean.chaptersRead != null ?
                                                mangaDetailBean.chaptersRead + 1 : 1,
                                        null, null,
                                        null, mangaDetailBean.sourceLibraryId,
                                        mangaDetailBean.englishTitle)
                                        .execute();
                            } else if (id == 5L) {
                                // Id 5 does the same for volumesRead, passing null for
                                // chaptersRead.
                                new UpdateMangaAsyncTask(context, mangaDetailBean.mangaId,
                                        mangaDetailBean.source,
                                        null, mangaDetailBean.volumesRead != null ?
                                        mangaDetailBean.volumesRead + 1 : 1,
                                        null,
                                        null, mangaDetailBean.sourceLibraryId,
                                        mangaDetailBean.englishTitle)
                                        .execute();
                            }
                        }
                    };
                    // Returning true consumes the long press so the tap listener does not also
                    // fire.
                    builder.build().show();

                    return true;
                }
            });
            // The update button is a one-tap version of menu id 4: chaptersRead + 1, or 1 when
            // unknown. Unlike the menu, it does not check editEnabled.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final LibraryMangaDetailBean mangaDetailBean = mangaList.get(position);
                    Context context = Utils.getRootContext(view.getContext());
                    new UpdateMangaAsyncTask(context, mangaDetailBean.mangaId,
                            mangaDetailBean.source,
                            mangaDetailBean.chaptersRead != null ?
                                    mangaDetailBean.chaptersRead + 1 : 1,
                            null, null,
                            null, mangaDetailBean.sourceLibraryId,
                            mangaDetailBean.englishTitle)
                            .execute();
                }
            });
        }
    }
}
