/*
 * Holds a list row: it inflates the row layout, stores itself in the root view's tag so getHolder
 * can recover it when the adapter reuses a view, and caches child views by ID. Its setters return
 * the holder for chaining, and image setters load URLs through GlideEngine.
 */
package com.cyvetix.tourapp.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.tourapp.engine.GlideEngine;

public class BaseViewHolder {

    private View mConvertView;
    private Context mContext;
    private GlideEngine mGlideEngine;
    private SparseArray<View> mViews;
    private int mPosition;

    public BaseViewHolder(Context context, int layoutResId, ViewGroup parent, int position) {
        // Inflated against the parent without attaching, so the parent's layout params apply while
        // the adapter still returns the view itself.
        this.mConvertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        this.mContext = context;
        this.mViews = new SparseArray<>();
        this.mPosition = position;
        mConvertView.setTag(this);
        mGlideEngine = GlideEngine.createGlideEngine();
    }

    /**
     * A non-null convertView is taken to be one this class inflated, with its holder in the tag;
     * only the position is updated on reuse.
     */
    public static BaseViewHolder getHolder(Context context, View convertView, int layoutResId, ViewGroup parent, int position) {
        if (convertView == null) {
            return new BaseViewHolder(context, layoutResId, parent, position);
        }
        BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * Each ID is looked up once and then served from mViews. The cast is unchecked, so a wrong
     * target type throws ClassCastException at the caller's assignment.
     */
    public <T extends View> T getView(int vId) {
        View view = mViews.get(vId);
        if (view == null) {
            view = mConvertView.findViewById(vId);
            mViews.put(vId, view);
        }

        return (T) view;
    }

    public BaseViewHolder setText(int vId, String value) {
        TextView view = getView(vId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setBtnText(int vID, String value) {
        Button button = getView(vID);
        button.setText(value);

        return this;
    }

    public BaseViewHolder setImageWithRoundImageView(int vId, String url, int defaultResId) {
        ImageView view = getView(vId);
        mGlideEngine.loadImage(mContext, url, view);
        return this;
    }

    public BaseViewHolder setImageWithImageView(int vId, String url, int defaultResId) {
        ImageView view = getView(vId);
        mGlideEngine.loadImage(mContext, url, view);
        return this;
    }

}
