/*
 * Feeds a list of BottomSheetMenuItem entries to an AdapterView, one row per item inflated from
 * bottom_sheet_item. Each item's visible flag drives both whether its row can be picked, through
 * isEnabled, and how strongly its icon is drawn in getView. Rows are recycled through a ViewHolder
 * that is kept as the row view's tag.
 */
package net.melvono.kamuy.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.melvono.kamuy.R;

import net.melvono.kamuy.bean.BottomSheetMenuItem;

public class BottomSheetAdapter extends BaseAdapter {
    public final ArrayList<BottomSheetMenuItem> items;

    public BottomSheetAdapter(ArrayList<BottomSheetMenuItem> items, boolean isHighQuality) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Inside the list's range the item's visible flag decides; a position outside it falls
        // back to BaseAdapter's default answer.
        if(position >= 0 && position < getCount())
            return items.get(position).visible;
        else
            return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BottomSheetMenuItem item = items == null ? null : items.get(position);
        ViewHolder holder;

        // A new row gets a ViewHolder that stores itself as the view's tag, which is what lets the
        // recycled branch below read it back with getTag.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false);
            holder = new ViewHolder(convertView);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setImageResource(item.titleResId);
        holder.title.setText(item.title);

        // A row whose visible flag is false has its icon drawn at a quarter of full opacity.
        if(item.visible) {
            holder.icon.setAlpha(1f);
            holder.title.setAlpha(1f);
        } else {
            holder.icon.setAlpha(0.25f);
            holder.title.setAlpha(1f);
        }

        return convertView;
    }

    public static class ViewHolder
    {
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.title);
            icon = (ImageView) v.findViewById(R.id.icon);
            // Tagging the row with its holder lets getView reuse the looked-up child views instead
            // of searching the row again on every bind.
            v.setTag(this);
        }

        public TextView title;
        public ImageView icon;
    }
}
