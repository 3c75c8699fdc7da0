/*
 * Shows share targets in a grid, pairing a name and an image resource ID by list index. It uses
 * the view holder pattern, keeping child lookups in each cell's tag so recycled cells skip
 * findViewById.
 */
package com.cyvetix.tourapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.tourapp.R;

import java.util.List;

public class ShareGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private int mLayoutId;
    private List<String> mItemNames;
    private List<Integer> mItemImgs;

    public ShareGridViewAdapter(Context mContext, int mLayoutId, List<String> mItemNames, List<Integer> mItemImgs) {
        this.mContext = mContext;
        this.mLayoutId = mLayoutId;
        this.mItemNames = mItemNames;
        this.mItemImgs = mItemImgs;
    }

    @Override
    public int getCount() {
        // The count comes from the names list alone, so mItemImgs needs at least as many entries,
        // or the image lookup in getView throws IndexOutOfBoundsException.
        return mItemNames.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareViewHolder holder = null;
        // The children of a newly inflated cell are found once and the holder is stored in the
        // view's tag; a reused view gets that holder back from the tag instead.
        if (convertView == null) {
            holder = new ShareViewHolder();
            convertView = View.inflate(mContext, mLayoutId, null);

            holder.ivShareItem = convertView.findViewById(R.id.iv_share_item);
            holder.tvShareItem = convertView.findViewById(R.id.tv_share_item);
            convertView.setTag(holder);
        } else {
            holder = (ShareViewHolder) convertView.getTag();
        }

        holder.ivShareItem.setImageResource(mItemImgs.get(position));
        holder.tvShareItem.setText(mItemNames.get(position));

        return convertView;
    }

    private class ShareViewHolder {
        private ImageView ivShareItem;
        private TextView tvShareItem;
    }

}
