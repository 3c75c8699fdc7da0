/*
 * Supplies the row count, items and ids from the given list. Each row is built through
 * BaseViewHolder.getHolder with the recycled view, layout id and position, and the subclass's
 * convertView fills it.
 */
package com.cyvetix.tourapp.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter whose rows go through BaseViewHolder; subclasses only bind a row in convertView.
 */
public abstract class BaseCommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData;
    protected int mLayoutId;

    public BaseCommonAdapter(Context mContext, List<T> mData, int layoutId) {
        this.mContext = mContext;
        // The list is kept as passed, not copied, so later changes to it show up after
        // notifyDataSetChanged.
        this.mData = mData;
        this.mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = BaseViewHolder.getHolder(mContext, convertView, mLayoutId, parent, position);
        convertView(holder, position);
        return holder.getConvertView();
    }

    public abstract void convertView(BaseViewHolder holder, int position);
}
