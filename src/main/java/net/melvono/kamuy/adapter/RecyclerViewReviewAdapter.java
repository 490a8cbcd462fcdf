/*
 * Binds ReviewBean items to rows of the list_item_anime_review layout and lets a tap expand or
 * collapse a row's text. onBindViewHolder fills the author, content, rating, helpful count and
 * image from the bean, and limits the content to three lines unless hasSpoiler is true. The click
 * listener flips hasSpoiler on the shared reviews list and asks the adapter to rebind that row.
 * The bean's flag is therefore the only expand state, and it survives view recycling.
 */
package net.melvono.kamuy.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import net.melvono.kamuy.R;
import net.melvono.kamuy.bean.ReviewBean;

import unnamed.HttpRequestHelper;

public class RecyclerViewReviewAdapter extends RecyclerView.Adapter {

    public final ArrayList<ReviewBean> reviews;

    public RecyclerViewReviewAdapter(ArrayList<ReviewBean> reviews) {
        this.reviews = reviews;
        this.setHasStableIds(true);
    }

    public int getItemCount() {
        return reviews == null ? 0 : reviews.size();
    }

    public long getItemId(int position) {
        // Same hash-plus-offset scheme as the other adapters; equal seriesIds share an id.
        return reviews.get(position).seriesId.hashCode() + 2684354561L;
    }

    public int getItemViewType(int position) {
        return position >= 0 && position < getItemCount() ? position : -1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        ReviewBean review = reviews.get(position);

        // The author line shows seriesId and the content line shows reviewerName, as the bean
        // names them.
        holder.authorView.setText(review.seriesId);
        holder.contentView.setText(review.reviewerName);
        // hasSpoiler doubles as the expanded flag: true removes the line cap, and false limits the
        // text to 3 lines.
        holder.contentView.setMaxLines(review.hasSpoiler ? Integer.MAX_VALUE : 3);
        holder.ratingBar.setMax(100);
        // The score is scaled by 10 against a max of 100, so a score of 8 fills 80 of 100. A null
        // score empties the bar.
        holder.ratingBar.setProgress(review.score == null ? 0 : (int)(review.score * 10));
        // The like count fills the format argument of text_helpful_count, with 0 used when it is
        // null.
        holder.helpfulView.setText(holder.helpfulView.getContext().getString(R.string.text_helpful_count, review.likeCount == null ? 0 : review.likeCount));

        // The image URL is taken from review.text. When it is null, the image is hidden but keeps
        // its space.
        if (review.text != null) {
            holder.imageView.setVisibility(View.VISIBLE);
            RequestCreator requestCreator = Picasso.get().load(review.text);
            requestCreator.config(Bitmap.Config.RGB_565);
            requestCreator.placeholder(R.drawable.loading_placeholder);
            requestCreator.noFade();
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(holder.imageView, null);
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateViewHolder(viewGroup);
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = HttpRequestHelper.inflate(viewGroup, R.layout.list_item_anime_review, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView authorView;
        public TextView contentView;
        public TextView helpfulView;
        public RatingBar ratingBar;
        public View.OnClickListener clickListener;

        public ViewHolder(View view) {
            super(view);

            this.clickListener = new HolderOnClickListener();
            this.imageView = view.findViewById(R.id.list_item_anime_character_image);
            this.authorView = view.findViewById(R.id.list_item_review_author);
            this.contentView = view.findViewById(R.id.list_item_review_content);
            this.helpfulView = view.findViewById(R.id.list_item_review_helpful);
            this.ratingBar = view.findViewById(R.id.list_item_review_ratingBar);

            view.setOnClickListener(clickListener);
        }

        public class HolderOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The layout position is the row as currently drawn. The range check drops clicks
                // that fall outside the list, such as NO_POSITION (-1).
                final int index = getLayoutPosition();

                if (index >= 0 && index < getItemCount()) {
                    ReviewBean review = reviews.get(index);
                    // Flipping the flag and then notifying that index makes onBindViewHolder
                    // reapply the line limit.
                    review.hasSpoiler = !review.hasSpoiler;
                    notifyItemChanged(index);
                }
            }
        }
    }
}
