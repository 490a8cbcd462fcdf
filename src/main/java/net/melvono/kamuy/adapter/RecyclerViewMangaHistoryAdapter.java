/*
 * Shows reading history as rows of a title with an optional chapter number and the read time
 * underneath. onBindViewHolder builds a SpannableStringBuilder so that the chapter number, when
 * present, is bold and tinted with the listItemHeader colour. Rows have no click handling.
 */
package net.melvono.kamuy.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.MangaHistoryBean;

import unnamed.HttpRequestHelper;

public class RecyclerViewMangaHistoryAdapter extends RecyclerView.Adapter {

    public final ArrayList<MangaHistoryBean> histories;

    public RecyclerViewMangaHistoryAdapter(ArrayList<MangaHistoryBean> histories) {
        this.histories = histories;
        this.setHasStableIds(true);
    }

    public int getItemCount() {
        return histories == null ? 0 : histories.size();
    }

    public long getItemId(int position) {
        // Same hash-plus-offset stable id scheme as the other adapters. Two history entries for
        // one seriesId share an id.
        return histories.get(position).seriesId.hashCode() + 3221225473L;
    }

    public int getItemViewType(int position) {
        return position >= 0 && position < getItemCount() ? position : -1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        MangaHistoryBean history = histories.get(position);
        // The root context is used only to resolve the listItemHeader colour for the chapter span.
        Context context = Utils.getRootContext(holder.titleView.getContext());
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(history.title);
        // The chapter part is appended only when chapterNumber is set; the spans below then cover
        // its final characters.
        sb.append(history.chapterNumber != null ? HttpRequestHelper.startBuilder(" - ").append(history.chapterNumber).toString() : "");
        if (history.chapterNumber != null) {
            // Both spans start at the total length minus the length of the chapter number's text,
            // so they cover just the number. For example, with a total length of 8 and chapter
            // "12", they span 6 to 8. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
            // outside the span.
            sb.setSpan (new StyleSpan(Typeface.BOLD), sb.length() - history.chapterNumber.toString().length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.listItemHeader)), sb.length() - history.chapterNumber.toString().length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.titleView.setText(sb);
        // readAt is shown unchanged in the detail line.
        holder.detailView.setText(history.readAt);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateViewHolder(viewGroup);
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = HttpRequestHelper.inflate(viewGroup, R.layout.list_item_manga_history, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView detailView;

        public ViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.history_title);
            this.detailView = view.findViewById(R.id.item_detail);
        }
    }
}
