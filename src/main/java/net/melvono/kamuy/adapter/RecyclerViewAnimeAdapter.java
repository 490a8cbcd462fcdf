/*
 * Binds AnimeBean entries to RecyclerView rows inflated from list_item_anime, showing title, a
 * season and episode subtitle, watched episode count, a score bar, a status icon, genre chips and
 * two images loaded with Picasso. Item ids are derived from each anime's animeId so they stay
 * stable across data changes. A click on a row reads the bean at the row's current adapter
 * position and asks the hosting MainActivity to open a detail fragment, passing the cover image
 * view for the shared transition and the anime's fields as parameters.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.R;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.AnimeDetailLiveChartFragment;

public class RecyclerViewAnimeAdapter extends RecyclerView.Adapter<RecyclerViewAnimeAdapter.ViewHolder> {
    public final ArrayList<AnimeBean> animes;

    public RecyclerViewAnimeAdapter(ArrayList<AnimeBean> animes)
    {
        super();
        this.animes = animes;

        // With stable ids RecyclerView can track rows across data changes, so getItemId must
        // return the same value for the same anime wherever it sits in the list.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount()
    {
        return animes == null ? 0 : animes.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Offset keeps ids of this adapter apart from those of the other adapters
        return 0x000000000_A000_0001L + animes.get(position).animeId.hashCode();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position >= 0 && position < getItemCount()) {
            // Each position is its own view type, so a holder made for one position is only
            // recycled for that same position; positions out of range report INVALID_TYPE.
            return position;
        }

        return RecyclerView.INVALID_TYPE;
    }

    public RecyclerViewAnimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_anime, parent, false);
        return new RecyclerViewAnimeAdapter.ViewHolder(itemView);
    }

    @Override
    public RecyclerViewAnimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view type is not used here: every row is built from the same layout.
        return onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAnimeAdapter.ViewHolder holder, int position)
    {
        AnimeBean anime = animes.get(position);
        // A blank or whitespace-only season counts as missing. Example: season "Fall" with
        // episodes 12 gives "Fall - 12 ep", no season with 12 episodes gives "12 ep", and neither
        // leaves the subtitle null.
        String subtitle = anime.season != null && anime.season.trim().length() > 0 ? anime.season : null;

        if (anime.episodes != null) {
            subtitle = (subtitle != null ? subtitle + " - " : "") +
                    anime.episodes +
                    " ep";
        }

        holder.titleView.setText(anime.title);
        holder.subtitleView.setText(subtitle);

        // A null progress hides the count view instead of showing zero episodes.
        if(anime.progress == null) {
            holder.episodeCountView.setVisibility(View.GONE);
        }
        else {
            holder.episodeCountView.setVisibility(View.VISIBLE);
            // The plural form is chosen by progress and progress is also the formatted argument,
            // so 1 and 5 pick different forms of text_episode.
            holder.episodeCountView.setText(
                    holder.episodeCountView.getContext().getResources().getQuantityString(
                            R.plurals.text_episode,
                            anime.progress,
                            anime.progress));
        }

        // The bar's maximum is 1000, set in the holder, so a score of 7.5 becomes 750 and fills
        // three quarters of the bar; a missing score empties it.
        holder.ratingBar.setProgress(anime.score == null ? 0 : (int) (anime.score * 100.f));

        if(anime.status == null) {
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            int statusResId;

            // Status icon by position of the status in Constants.AnimeStatus
            switch (anime.status.ordinal())
            {
                case 0:
                    statusResId = R.drawable.ic_anime_status_on_hold;
                    break;

                case 1:
                    statusResId = R.drawable.ic_anime_status_dropped;
                    break;

                case 2:
                    statusResId = R.drawable.ic_anime_status_plan_to_watch;
                    break;

                case 3:
                    statusResId = R.drawable.ic_anime_status_watching;
                    break;

                // Ordinals 4 and 5 share the completed icon.
                case 4:
                case 5:
                    statusResId = R.drawable.ic_anime_status_completed;
                    break;

                // Any other ordinal yields 0, which hides the icon below.
                default:
                    statusResId = 0;
                    break;
            }

            if(statusResId == 0) {
                holder.statusIcon.setVisibility(View.GONE);
            } else {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(statusResId);
            }
        }

        if (anime.genres != null && !anime.genres.isEmpty())
        {
            // Old chips are removed first because a recycled holder may still show another anime's
            // genres.
            holder.genreContainer.removeAllViews();

            // Sizes are given in dp and converted to pixels for the screen's density, so 4 dp
            // becomes 8 px at a density of 2.
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, holder.genreContainer.getContext().getResources().getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, holder.genreContainer.getContext().getResources().getDisplayMetrics());
            int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, holder.genreContainer.getContext().getResources().getDisplayMetrics());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, holder.genreContainer.getContext().getResources().getDisplayMetrics());
            TypedValue tv = new TypedValue();
            // Both colors are read from the context's theme attributes, with 0 as the fallback,
            // and the TypedArray is recycled once they are read because it comes from a shared
            // pool.
            TypedArray a = holder.genreContainer.getContext().obtainStyledAttributes(tv.data, new int[] {
                    R.attr.colorAccent,
                    R.attr.colorPrimaryDark
            });
            int colorAccent = a.getColor(0, 0);
            int colorPrimaryDark = a.getColor(1, 0);
            a.recycle();
            final int colorText = ContextCompat.getColor(holder.genreContainer.getContext(), R.color.material_white);

            for(String genre: anime.genres)
            {
                // Each chip gets its own drawable: a rectangle with 4 dp rounded corners, accent
                // fill and a 1 dp border in colorPrimaryDark.
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
                gd.setColor(colorAccent);
                gd.setStroke(strokeWidth, colorPrimaryDark);

                TextView genreView = new TextView(holder.genreContainer.getContext());
                genreView.setText(genre);
                genreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, margin, margin);

                genreView.setLayoutParams(params);
                genreView.setBackground(gd);
                // Horizontal padding is twice the vertical padding, 4 dp against 2 dp.
                genreView.setPadding(2 * padding, padding, 2 * padding, padding);
                genreView.setTextColor(colorText);

                holder.genreContainer.addView(genreView);
            }
        }
        else
        {
            // With no genres the container is still cleared so chips from an earlier bind do not
            // remain.
            holder.genreContainer.removeAllViews();
        }

        // The name is unique per position so the shared-element transition started on click can
        // match this cover image in the detail fragment.
        ViewCompat.setTransitionName(holder.coverImage, "image_transition_" + position);

        if(anime.type != null) {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.backgroundImage.setVisibility(View.VISIBLE);

            // The same image from anime.type is loaded into both views in RGB_565, which drops
            // alpha and takes half the memory of ARGB_8888; only the cover shows a placeholder
            // while loading.
            Picasso.get()
                    .load(anime.type)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.placeholder_cover)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(holder.coverImage);

            Picasso.get()
                    .load(anime.type)
                    .config(Bitmap.Config.RGB_565)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(holder.backgroundImage);
        } else {
            // INVISIBLE rather than GONE keeps the space of both images in the row layout.
            holder.coverImage.setVisibility(View.INVISIBLE);
            holder.backgroundImage.setVisibility(View.INVISIBLE);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public ImageView backgroundImage;
        public TextView titleView;
        public TextView subtitleView;
        public RatingBar ratingBar;
        public TextView episodeCountView;
        public ImageView statusIcon;
        public ViewGroup genreContainer;

        public View.OnClickListener clickListener = new HolderOnClickListener();

        public ViewHolder(View view)
        {
            super(view);

            coverImage = view.findViewById(R.id.list_item_anime_cover_image);
            backgroundImage = view.findViewById(R.id.list_item_anime_background_image);
            titleView = view.findViewById(R.id.series_title);
            subtitleView = view.findViewById(R.id.item_subtitle);
            ratingBar = view.findViewById(R.id.ratingBarScore);
            statusIcon = view.findViewById(R.id.item_status_icon);
            episodeCountView = view.findViewById(R.id.item_episode_count);
            genreContainer = view.findViewById(R.id.item_genres_layout);

            // 1000 matches the scaling of score by 100 in onBindViewHolder.
            ratingBar.setMax(1000);

            // One listener is made per holder and looks up its bean only when clicked.
            view.setOnClickListener(clickListener);
        }

		public class HolderOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				// The position is read at click time, so it stays right after items move without a
				// rebind. A click without an adapter position is ignored.
				final int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				// getOuterAdapter reaches the list of the adapter that created this holder.
				final AnimeBean anime = getOuterAdapter().animes.get(position);

				Context context = Utils.getRootContext(view.getContext());
				if (context != null && context instanceof MainActivity) {
					MainActivity activity = (MainActivity) context;

					// A finishing activity is not asked to open a fragment, so the click does
					// nothing.
					if (!activity.isFinishing()) {
						// An anonymous HashMap subclass fills the map in its initializer; the
						// initial capacity of 1 simply grows as the five entries are added.
						HashMap<String, Object> params = new HashMap<String, Object>(1) {
							{
								put("PARAM_SOURCE", anime.source.code);
								put("PARAM_ID", anime.animeId);
								put("PARAM_NAME", anime.title);
								put("PARAM_URL", anime.imageUrl);
								put("PARAM_COVER_URL", anime.type);
							}
						};

						// LIVECHART entries open AnimeDetailLiveChartFragment; entries from any
						// other source open AnimeDetailFragment, both with the row's cover image
						// as the shared element.
						if (Constants.Source.LIVECHART == anime.source) {
							activity.openFragment(AnimeDetailLiveChartFragment.class,
									view.findViewById(R.id.list_item_anime_cover_image), params);
						} else {
							activity.openFragment(AnimeDetailFragment.class,
									view.findViewById(R.id.list_item_anime_cover_image), params);
						}
					}
				}
			}
		}

        /**
         * Gives the nested click listener access to the enclosing adapter's character of this
         * holder, since the listener is itself an inner class of the holder.
         */
        final RecyclerViewAnimeAdapter getOuterAdapter() { return RecyclerViewAnimeAdapter.this; }
    }
}
