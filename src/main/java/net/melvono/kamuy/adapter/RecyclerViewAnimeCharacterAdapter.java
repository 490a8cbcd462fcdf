/*
 * Binds AnimeCharacterBean entries to RecyclerView rows inflated from list_item_character, showing
 * name, subtitle, nicknames and anime titles joined into single lines, and the character image
 * loaded twice with Picasso. Ids come from each characterId so they stay stable, and each position
 * reports its own view type. A click reads the bean at the row's current adapter position and asks
 * the hosting MainActivity to open AnimeCharacterDetailFragment with the image as shared element
 * and the character's fields as parameters.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.fragment.AnimeCharacterDetailFragment;

public class RecyclerViewAnimeCharacterAdapter extends RecyclerView.Adapter<RecyclerViewAnimeCharacterAdapter.ViewHolder> {
    public final ArrayList<AnimeCharacterBean> characters;

    public RecyclerViewAnimeCharacterAdapter(ArrayList<AnimeCharacterBean> characters)
    {
        super();
        this.characters = characters;

        setHasStableIds(true);
    }

    @Override
    public int getItemCount()
    {
        return characters == null ? 0 : characters.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the characterId's hash plus a fixed offset, so the same character keeps the
        // same id when the list changes.
        return 0x000000000_A000_0001L + characters.get(position).characterId.hashCode();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position >= 0 && position < getItemCount()) {
            // Each position is its own view type, so a holder is only recycled for the position it
            // was made for; out-of-range positions report INVALID_TYPE.
            return position;
        }

        return RecyclerView.INVALID_TYPE;
    }

    public RecyclerViewAnimeCharacterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_character, parent, false);
        return new RecyclerViewAnimeCharacterAdapter.ViewHolder(itemView);
    }

    @Override
    public RecyclerViewAnimeCharacterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view type is ignored; every row uses the same layout.
        return onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAnimeCharacterAdapter.ViewHolder holder, int position)
    {
        AnimeCharacterBean character = characters.get(position);

        holder.nameView.setText(character.name);
        holder.subtitleView.setText(character.subtitle);

        // One builder with room for 100 characters is reused for both joined lines.
        final StringBuilder sb = new StringBuilder(100);

        if(character.nicknames != null) {
            // Entries are joined with "; " only between them, so nicknames "A" and "B" give "A;
            // B"; a null list leaves the text empty.
            for (String alias : character.nicknames) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(alias);
            }
        }

        holder.aliasesView.setText(sb.toString());

        // Clearing the builder keeps the nicknames from being prefixed to the titles line.
        sb.setLength(0);

		if (character.animeTitles != null) {
			for (String role : character.animeTitles) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(role);
			}
		}

        holder.rolesView.setText(sb.toString());

        // A per-position name lets the detail fragment's shared-element transition match this
        // image.
        ViewCompat.setTransitionName(holder.coverImage, "image_transition_" + position);

        if(character.imageUrl != null) {
            holder.coverImage.setVisibility(View.VISIBLE);

            // The same image loads into both views in RGB_565; only the foreground image shows a
            // placeholder.
            Picasso.get()
                    .load(character.imageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.placeholder_cover)
                    .noFade()
					.fit()
					.centerCrop()
					.into(holder.coverImage);

            Picasso.get()
                    .load(character.imageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .noFade()
					.fit()
					.centerCrop()
					.into(holder.backgroundImage);
        } else {
            // Without an image the foreground view is hidden, and any pending load for the
            // background view is cancelled before it is cleared so a late result cannot fill a
            // holder that now shows another character.
            holder.coverImage.setVisibility(View.INVISIBLE);
            Picasso.get().cancelRequest(holder.backgroundImage);
            holder.backgroundImage.setImageDrawable(null);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView coverImage;
        public ImageView backgroundImage;
        public TextView nameView;
        public TextView subtitleView;
        public TextView aliasesView;
        public TextView rolesView;

        public View.OnClickListener clickListener = new HolderOnClickListener();

        public ViewHolder(View view)
        {
            super(view);

            coverImage = view.findViewById(R.id.list_item_anime_character_image);
            backgroundImage = view.findViewById(R.id.list_item_anime_character_background_image);
            nameView = view.findViewById(R.id.list_item_anime_character_name);
            subtitleView = view.findViewById(R.id.list_item_character_subtitle);
            aliasesView = view.findViewById(R.id.list_item_character_aliases);
            rolesView = view.findViewById(R.id.list_item_character_roles);

            // One listener per holder, reading its bean only at click time.
            view.setOnClickListener(clickListener);
        }

		public class HolderOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				// The position is read at click time so it follows moved items; a click without an
				// adapter position is ignored.
				final int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				final AnimeCharacterBean character = getOuterAdapter().characters.get(position);

				Context context = Utils.getRootContext(view.getContext());
				if (context != null && context instanceof MainActivity) {
					MainActivity activity = (MainActivity) context;

					// Nothing opens when the context is not a MainActivity or the activity is
					// finishing.
					if (!activity.isFinishing()) {
						activity.openFragment(AnimeCharacterDetailFragment.class,
								view.findViewById(R.id.list_item_anime_character_image),
								new HashMap<String, Object>(1) {
									{
										put("PARAM_SOURCE", character.source.code);
										put("PARAM_ID", character.characterId);
										put("PARAM_NAME", character.name);
										put("PARAM_COVER_URL", character.imageUrl);
									}
								});
					}
				}
			}
		}

        /**
         * Lets the nested click listener reach the adapter's character list.
         */
        final RecyclerViewAnimeCharacterAdapter getOuterAdapter() { return RecyclerViewAnimeCharacterAdapter.this; }
    }
}
