/*
 * Binds FriendBean entries to RecyclerView rows inflated from list_item_friend, showing display
 * name, a formatted status line and bio. Ids are derived from each friend's userName so they stay
 * stable. A click reads the friend at the row's current adapter position and, when that friend has
 * a userName and the context is a MainActivity, opens MyAnimeListProfileFragment for that user
 * without a shared element.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.FriendBean;
import net.melvono.kamuy.fragment.MyAnimeListProfileFragment;

public class RecyclerViewFriendAdapter extends RecyclerView.Adapter<RecyclerViewFriendAdapter.ViewHolder> {
    public final ArrayList<FriendBean> friends;

    public RecyclerViewFriendAdapter(ArrayList<FriendBean> friends)
    {
        super();
        this.friends = friends;

        setHasStableIds(true);
    }

    @Override
    public int getItemCount()
    {
        return friends == null ? 0 : friends.size();
    }

    @Override
    public long getItemId(int position)
    {
        String userName = friends.get(position).userName;
        // A null userName adds 0, so the id falls back to the bare offset instead of failing.
        return 0x00000000_C000_0001L + (userName == null ? 0 : userName.hashCode());
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position >= 0 && position < getItemCount()) {
            // Each position is its own view type, so a holder is recycled only for that position;
            // out-of-range positions report INVALID_TYPE.
            return position;
        }

        return RecyclerView.INVALID_TYPE;
    }

    public RecyclerViewFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_friend, parent, false);
        return new RecyclerViewFriendAdapter.ViewHolder(itemView);
    }

    @Override
    public RecyclerViewFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view type is ignored; all rows use one layout.
        return onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerViewFriendAdapter.ViewHolder holder, int position)
    {
        FriendBean friend = friends.get(position);

        holder.usernameView.setText(friend.displayName);
        // The status is formatted into the friend_status string resource rather than shown raw.
        holder.statusView.setText(holder.statusView.getContext().getString(R.string.friend_status, friend.status));
        holder.bioView.setText(friend.bio);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView usernameView;
        public TextView statusView;
        public TextView bioView;

        public ViewHolder(View view)
        {
            super(view);

            usernameView = view.findViewById(R.id.friend_username);
            statusView = view.findViewById(R.id.friend_status);
            bioView = view.findViewById(R.id.friend_bio);

            // The lambda reads the adapter position at click time so it stays right after items
            // move; a click without a position is ignored.
            view.setOnClickListener((v) -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final FriendBean friend = friends.get(position);

                // Friends without a userName cannot be opened, since the profile fragment is given
                // only PARAM_USER.
                if(friend.userName != null) {
                    Context context = Utils.getRootContext(v.getContext());
                    if (context != null && context instanceof MainActivity) {
                        // The map is filled in an anonymous HashMap subclass's initializer with
                        // its single PARAM_USER entry.
                        HashMap<String, Object> params = new HashMap<String, Object>(1) {{
                            put("PARAM_USER", friend.userName);
                        }};

                        ((MainActivity) context).openFragment(MyAnimeListProfileFragment.class, null, params);
                    }
                }
            });
        }
    }
}
