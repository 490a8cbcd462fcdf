/*
 * Binds AnimeHistoryBean entries to two-line RecyclerView rows inflated from
 * list_item_anime_history. The first line joins the title and episode number and styles the number
 * bold in the listItemHeader color; the second shows entry.type. Ids come from each entry's
 * animeId so they stay stable, rows have no click handling, and each position reports its own view
 * type.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeHistoryBean;

public class RecyclerViewAnimeHistoryAdapter extends RecyclerView.Adapter<RecyclerViewAnimeHistoryAdapter.ViewHolder> {
    public final ArrayList<AnimeHistoryBean> histories;

    public RecyclerViewAnimeHistoryAdapter(ArrayList<AnimeHistoryBean> histories)
    {
        super();
        this.histories = histories;

        // Stable ids depend on getItemId returning the same value for the same entry.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount()
    {
        return histories == null ? 0 : histories.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the animeId's hash plus this adapter's own offset.
        return 0x00000000_B000_0001L + histories.get(position).animeId.hashCode();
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

    public RecyclerViewAnimeHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_anime_history, parent, false);
        return new RecyclerViewAnimeHistoryAdapter.ViewHolder(itemView);
    }

    @Override
    public RecyclerViewAnimeHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view type is not used; every row shares one layout.
        return onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAnimeHistoryAdapter.ViewHolder holder, int position)
    {
        AnimeHistoryBean entry = histories.get(position);
        // This context supplies the color for the highlight span below.
        Context ctx = Utils.getRootContext(holder.summaryView.getContext());
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(entry.title);
        // Title "X" with episodes 12 gives "X - 12"; with no episodes the line is the bare title.
        ssb.append((entry.episodes != null ? new StringBuilder(" - ").append(entry.episodes).toString() : ""));
        // Highlight the trailing episode number
        if (entry.episodes != null) {
            // The spans cover only the trailing digits: for "X - 12" the range runs from length 6
            // minus 2 to 6, marking "12".
            ssb.setSpan(new StyleSpan(Typeface.BOLD), ssb.length() - entry.episodes.toString().length(), ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.listItemHeader)), ssb.length() - entry.episodes.toString().length(), ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.summaryView.setText(ssb);
        // The second line shows entry.type as it stands.
        holder.dateView.setText(entry.type);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView summaryView;
        public TextView dateView;

        public ViewHolder(View view)
        {
            super(view);

            summaryView = view.findViewById(R.id.history_summary);
            dateView = view.findViewById(R.id.history_date);
        }
    }
}
