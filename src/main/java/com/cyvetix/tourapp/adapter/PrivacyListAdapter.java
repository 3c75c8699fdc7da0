/*
 * Binds each PrivacyModel row to its icon, name, content and an accept or unaccept image, and
 * reports taps on that image to the callback with the row position. The adapter only reads
 * isAccept, so the image changes only after the data is changed elsewhere and the row is bound
 * again.
 */
package com.cyvetix.tourapp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.base.BaseCommonAdapter;
import com.cyvetix.tourapp.base.BaseViewHolder;
import com.cyvetix.tourapp.model.PrivacyModel;

import java.util.List;

public class PrivacyListAdapter extends BaseCommonAdapter<PrivacyModel> {

    private OnSelectAcceptCallback mCallback;

    public PrivacyListAdapter(Context mContext, List<PrivacyModel> mData, int layoutId, OnSelectAcceptCallback callback) {
        super(mContext, mData, layoutId);
        mCallback = callback;
    }

    @Override
    public void convertView(final BaseViewHolder holder, final int position) {
        ImageView ivPrivacy = holder.getView(R.id.iv_privacy);
        ivPrivacy.setBackgroundResource(mData.get(position).getIcon());

        holder.setText(R.id.tv_privacy_name, mData.get(position).getName());
        holder.setText(R.id.tv_privacy_content, mData.get(position).getContent());
        ImageView ivPrivacyAccept = holder.getView(R.id.iv_privacy_accept);
        if (mData.get(position).isAccept()) {
            ivPrivacyAccept.setBackgroundResource(R.drawable.privacy_accept);
        } else {
            ivPrivacyAccept.setBackgroundResource(R.drawable.privacy_unaccept);
        }
        // A new listener is set on every bind so that a recycled row reports the position it now
        // shows, not the one it was first built for.
        ivPrivacyAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.selectAccept(position);
            }
        });

    }

    public interface OnSelectAcceptCallback {
        void selectAccept(int position);
    }

}
