/*
 * Binds a list of MangaBean items to rows of the list_item_1 layout and opens a detail screen when
 * a row is tapped. onCreateViewHolder inflates a row, and its ViewHolder looks up the child views
 * once and attaches a click listener. onBindViewHolder then fills those views from the bean at the
 * given position, builds genre chips and starts two Picasso loads for the cover and the
 * background. The mangas list is shared by the adapter and the click listener, which reads it by
 * adapter position, so the list must stay in step with the change notifications the adapter
 * receives.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.fragment.MangaDetailFragment;

import unnamed.HttpRequestHelper;

public class RecyclerViewMangaAdapter extends RecyclerView.Adapter {

    /**
     * Backing list, held by the reference passed in. A null list reads as empty in getItemCount,
     * but getItemId and onBindViewHolder index it directly.
     */
    public final ArrayList<MangaBean> mangas;

    public RecyclerViewMangaAdapter(ArrayList<MangaBean> mangas) {
        this.mangas = mangas;
        // Stable ids let RecyclerView track rows across data changes; they come from getItemId
        // below.
        this.setHasStableIds(true);
    }

    public int getItemCount() {
        return mangas == null ? 0 : mangas.size();
    }

    public long getItemId(int position) {
        // The int hash of seriesId is widened to long and a fixed offset is added, so two entries
        // with equal seriesId get the same id. A null seriesId throws here.
        return mangas.get(position).seriesId.hashCode() + 2952790017L;
    }

    public int getItemViewType(int position) {
        // Each valid position is its own view type, so RecyclerView's pool only hands a recycled
        // holder back to the same position. onCreateViewHolder ignores the type and always
        // inflates the same layout.
        return position >= 0 && position < getItemCount() ? position : -1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        MangaBean manga = mangas.get(position);
        // Subtitle text. It stays null, which clears the subtitle view, when there is neither a
        // non-blank summary nor a chapter count.
        String currentSeason = null;

        // A summary made only of whitespace counts as missing.
        if (manga.summary != null && manga.summary.trim().length() > 0) {
            currentSeason = manga.summary;
        }

        // The chapter count goes after the summary with a " - " separator, or stands alone, and is
        // followed by " vol".
        if (manga.chapterCount != null) {
            if (currentSeason != null) {
                currentSeason = HttpRequestHelper.startBuilder(HttpRequestHelper.withSeparator(currentSeason, " - ")).append(manga.chapterCount).append(" vol").toString();
            } else {
                currentSeason = HttpRequestHelper.startBuilder("").append(manga.chapterCount).append(" vol").toString();
            }
        }

        holder.titleView.setText(manga.title);
        holder.subtitleView.setText(currentSeason);

        if (manga.volumeCount == null) {
            holder.volumeCountView.setVisibility(View.GONE);
        } else {
            holder.volumeCountView.setVisibility(View.VISIBLE);
            // The quantity string picks the plural form from volumeCount and also takes it as the
            // format argument.
            holder.volumeCountView.setText(holder.volumeCountView.getContext().getResources().getQuantityString(R.plurals.text_volume, manga.volumeCount.intValue(), manga.volumeCount));
        }

        // The rating bar's max is set to 1000 in ViewHolder, so a rating of 7.5 becomes 750, three
        // quarters of the bar. A null rating empties it.
        holder.ratingBar.setProgress(manga.rating == null ? 0 : (int)(manga.rating * 100f));

        // Zero means no icon. It stays zero for a null status or an ordinal past 4, and the icon
        // view is then hidden.
        int statusIcon = 0;

        if (manga.status != null) {
            // Icon chosen by the ordinal of the status
            switch (manga.status.ordinal()) {
                case 0: statusIcon = R.drawable.ic_baseline_pause_24px; break;
                case 1: statusIcon = R.drawable.ic_baseline_error_outline_24px; break;
                case 2: statusIcon = R.drawable.ic_baseline_calendar_today_24px; break;
                case 3: statusIcon = R.drawable.ic_baseline_directions_run_24px; break;
                case 4: statusIcon = R.drawable.ic_baseline_check_circle_outline_24px; break;
                default: break;
            }
        }

        if (statusIcon == 0) {
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(statusIcon);
        }

        // Rows are reused, so old genre chips are removed in both branches before any new ones are
        // added.
        if (manga.genres == null || manga.genres.isEmpty()) {
            holder.genresLayout.removeAllViews();
        } else {
            holder.genresLayout.removeAllViews();

            // Chip sizes are converted from dp to pixels for the current display and truncated to
            // int. For example, at density 2.0 the 1dp stroke becomes 2px and the 4dp radius
            // becomes 8px.
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, holder.genresLayout.getContext().getResources().getDisplayMetrics());
            int marginValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, holder.genresLayout.getContext().getResources().getDisplayMetrics());
            int radiusValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, holder.genresLayout.getContext().getResources().getDisplayMetrics());
            int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, holder.genresLayout.getContext().getResources().getDisplayMetrics());

            TypedValue typedValue = new TypedValue();
            // Fill and stroke colours are read from the accent and dark primary attributes, in
            // that index order. A missing attribute yields 0, which is a fully transparent colour.
            TypedArray a = holder.genresLayout.getContext().obtainStyledAttributes(typedValue.data, new int []
                    { me.zhanghai.android.materialprogressbar.R.attr.colorAccent, me.zhanghai.android.materialprogressbar.R.attr.colorPrimaryDark });
            int fillColor = a.getColor(0, 0);
            int strokeColor = a.getColor(1, 0);
            // The TypedArray must be recycled once both colours have been read.
            a.recycle();

            int textColor = ContextCompat.getColor(holder.genresLayout.getContext(), R.color.material_white);

            for (String currentGenre: manga.genres) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                // The eight values give an x and a y radius for each of the four corners, so every
                // corner is rounded equally.
                gd.setCornerRadii(new float[]{radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue});
                gd.setColor(fillColor);
                gd.setStroke(strokeWidth, strokeColor);

                TextView tv = new TextView(holder.genresLayout.getContext());
                tv.setText(currentGenre);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(marginValue, marginValue, marginValue, marginValue);
                tv.setLayoutParams(lp);
                tv.setBackground(gd);
                // Horizontal padding is twice the vertical padding, for example 4px and 2px at
                // density 1.0.
                tv.setPadding(paddingValue * 2, paddingValue, paddingValue * 2, paddingValue);
                tv.setTextColor(textColor);

                holder.genresLayout.addView(tv);
            }
        }

        // The transition name is unique per position, so the cover can act as the shared element
        // when MangaDetailFragment is opened from a click.
        ViewCompat.setTransitionName(holder.coverImage, "image_transition_" + position);

        if (manga.url != null) {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.backgroundImage.setVisibility(View.VISIBLE);
            // The cover loads url with a placeholder. fit() waits until the view is measured and
            // scales the image to that size, and RGB_565 drops alpha to use two bytes per pixel.
            RequestCreator requestCreator = Picasso.get().load(manga.url);
            requestCreator.config(Bitmap.Config.RGB_565);
            requestCreator.placeholder(R.drawable.loading_placeholder);
            requestCreator.noFade();
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(holder.coverImage, null);

            // The background loads the same url without a placeholder, so it stays blank until the
            // image arrives.
            RequestCreator requestCreator2 = Picasso.get().load(manga.url);
            requestCreator2.config(Bitmap.Config.RGB_565);
            requestCreator2.noFade();
            requestCreator2.fit();
            requestCreator2.centerCrop();
            requestCreator2.into(holder.backgroundImage, null);
        } else {
            // INVISIBLE rather than GONE keeps the image areas in the layout, so the row keeps its
            // size.
            holder.coverImage.setVisibility(View.INVISIBLE);
            holder.backgroundImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateViewHolder(viewGroup);
    }

    /**
     * Every view type gets the list_item_1 row, and each call wraps a new view in a new holder.
     */
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = HttpRequestHelper.inflate(viewGroup, R.layout.list_item_1, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Holds the row's child views, looked up once per inflated row, and a click listener that
     * resolves this holder's position at click time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public ImageView backgroundImage;
        public TextView titleView;
        public TextView subtitleView;
        public RatingBar ratingBar;
        public ImageView statusIcon;
        public TextView volumeCountView;
        public ViewGroup genresLayout;
        public View.OnClickListener clickListener;

        public ViewHolder(View view) {
            super(view);

            this.clickListener = new HolderOnClickListener();
            this.coverImage = view.findViewById(R.id.list_item_anime_cover_image);
            this.backgroundImage = view.findViewById(R.id.list_item_anime_background_image);
            this.titleView = view.findViewById(R.id.item_title);
            this.subtitleView = view.findViewById(R.id.item_subtitle);
            this.ratingBar = view.findViewById(R.id.list_item_review_ratingBar);
            this.statusIcon = view.findViewById(R.id.item_status_icon);
            this.volumeCountView = view.findViewById(R.id.item_episode_count);
            this.genresLayout = view.findViewById(R.id.item_genres_layout);

            // The max of 1000 pairs with the rating times 100 set in onBindViewHolder.
            this.ratingBar.setMax(1000);
            view.setOnClickListener(clickListener);
        }

        /**
         * Returns the adapter this ViewHolder belongs to.
         *
         * @return adapter
         */
        final RecyclerViewMangaAdapter getOuterAdapter() {
            return RecyclerViewMangaAdapter.this;
        }

        /**
         * Opens MangaDetailFragment for the tapped row. It passes the cover image view for the
         * shared transition and the bean's fields as string-keyed parameters.
         */
        public class HolderOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // This is the current adapter position, and a click without one is ignored.
                final int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                final MangaBean manga = getOuterAdapter().mangas.get(index);

                // The click is dropped unless the view's root context is a MainActivity that is
                // not finishing.
                Context context = Utils.getRootContext(view.getContext());
                if (context != null && context instanceof MainActivity) {
                    MainActivity activity = (MainActivity) context;
                    if (!activity.isFinishing()) {
                        // The anonymous HashMap subclass is filled in its initializer. PARAM_URL
                        // takes coverUrl and PARAM_COVER_URL takes url, as the bean names them.
                        activity.openFragment(MangaDetailFragment.class, view.findViewById(R.id.list_item_anime_cover_image), new HashMap(1) {{
                            put("PARAM_SOURCE", manga.source.code);
                            put("PARAM_ID", manga.seriesId);
                            put("PARAM_NAME", manga.title);
                            put("PARAM_URL", manga.coverUrl);
                            put("PARAM_COVER_URL", manga.url);
                        }});
                    }
                }
            }
        }
    }
}
