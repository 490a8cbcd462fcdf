/*
 * Binds MangaCharacterBean items to rows of the list_item_anime_character layout and opens a
 * character detail screen when a row is tapped. onCreateViewHolder inflates the row, and the
 * ViewHolder finds its views and attaches a click listener. onBindViewHolder writes the name and
 * description and, when there is an image URL, loads it into both the main and the background
 * image views. The click handler reads the shared characters list by adapter position and picks
 * the detail fragment from the character's source.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AbstractCharacterBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.fragment.AnimeCharacterDetailFragment;
import net.melvono.kamuy.fragment.MangaCharacterDetailFragment;

import unnamed.HttpRequestHelper;

public class RecyclerViewMangaCharacterAdapter extends RecyclerView.Adapter {

    /**
     * Backing list, kept by reference. Null reads as empty only in getItemCount.
     */
    public final ArrayList<MangaCharacterBean> characters;

    public RecyclerViewMangaCharacterAdapter(ArrayList<MangaCharacterBean> characters) {
        this.characters = characters;
        this.setHasStableIds(true);
    }

    public int getItemCount() {
        return characters == null ? 0 : characters.size();
    }

    public long getItemId(int position) {
        // The hash of characterId is widened to long and a fixed offset is added. Equal
        // characterIds give equal stable ids, and a null id throws.
        return characters.get(position).characterId.hashCode() + 2684354561L;
    }

    public int getItemViewType(int position) {
        // One view type per position, so a recycled holder only returns to the position it was
        // made for.
        return position >= 0 && position < getItemCount() ? position : -1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Read through the base bean type, since only name, description and imageUrl are used
        // here.
        AbstractCharacterBean character = characters.get(position);

        holder.nameView.setText(character.name);
        holder.descriptionView.setText(character.description);
        // Unique per position so the image can be the shared element of the detail transition.
        ViewCompat.setTransitionName(holder.imageView, "image_transition_" + position);

        if (character.imageUrl != null) {
            holder.imageView.setVisibility(View.VISIBLE);
            // The foreground image shows a placeholder while loading and is cropped to the
            // measured view size.
            RequestCreator requestCreator = Picasso.get().load(character.imageUrl);
            requestCreator.config(Bitmap.Config.RGB_565);
            requestCreator.placeholder(R.drawable.loading_placeholder);
            requestCreator.noFade();
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(holder.imageView, null);

            // The background gets the same URL without a placeholder.
            RequestCreator requestCreator2 = Picasso.get().load(character.imageUrl);
            requestCreator2.config(Bitmap.Config.RGB_565);
            requestCreator2.noFade();
            requestCreator2.fit();
            requestCreator2.centerCrop();
            requestCreator2.into(holder.backgroundImage, null);
        } else {
            // Only the foreground image is hidden; INVISIBLE keeps its space in the row.
            holder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateViewHolder(viewGroup);
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = HttpRequestHelper.inflate(viewGroup, R.layout.list_item_anime_character, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView backgroundImage;
        public TextView nameView;
        public TextView descriptionView;
        public View.OnClickListener clickListener;

        public ViewHolder(View view) {
            super(view);

            this.clickListener = new HolderOnClickListener();
            this.imageView = view.findViewById(R.id.list_item_anime_character_image);
            this.backgroundImage = view.findViewById(R.id.list_item_anime_character_background_image);
            this.nameView = view.findViewById(R.id.list_item_anime_character_name);
            this.descriptionView = view.findViewById(R.id.list_item_anime_character_description);

            view.setOnClickListener(clickListener);
        }

        /**
         * Returns the adapter this ViewHolder belongs to.
         *
         * @return adapter
         */
        final RecyclerViewMangaCharacterAdapter getOuterAdapter() {
            return RecyclerViewMangaCharacterAdapter.this;
        }

        /**
         * Builds the parameters shared by both detail screens and opens one of them, with the
         * tapped row's image as the shared element.
         */
        public class HolderOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // This is the current adapter position, and a click without one is ignored.
                final int index = getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                final MangaCharacterBean character = getOuterAdapter().characters.get(index);

                Context context = Utils.getRootContext(view.getContext());
                if (context != null && context instanceof MainActivity) {
                    MainActivity activity = (MainActivity) context;
                    if (!activity.isFinishing()) {
                        // Unlike the manga adapter there is no PARAM_URL entry; the image URL goes
                        // in as PARAM_COVER_URL.
                        HashMap parameters = new HashMap(1) {{
                            put("PARAM_SOURCE", character.source.code);
                            put("PARAM_ID", character.characterId);
                            put("PARAM_NAME", character.name);
                            put("PARAM_COVER_URL", character.imageUrl);
                        }};

                        // Characters from MY_ANIME_LIST open AnimeCharacterDetailFragment. Every
                        // other source opens MangaCharacterDetailFragment with the same
                        // parameters.
                        if (character.source == Constants.Source.MY_ANIME_LIST) {
                            activity.openFragment(AnimeCharacterDetailFragment.class, view.findViewById(R.id.list_item_anime_character_image), parameters);
                        } else {
                            activity.openFragment(MangaCharacterDetailFragment.class, view.findViewById(R.id.list_item_anime_character_image), parameters);
                        }
                    }
                }
            }
        }
    }
}
