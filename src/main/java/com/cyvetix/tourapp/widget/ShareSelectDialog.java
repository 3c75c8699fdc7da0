/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a grid of four share targets
 * and a cancel label. onCreate builds parallel lists of labels and icons and gives them to the
 * grid adapter. Tapping a cell passes its position to the callback given at construction and then
 * dismisses the dialog; the cancel label only dismisses it.
 */
package com.cyvetix.tourapp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.adapter.ShareGridViewAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Bottom dialog that lets the user pick a share target.
 */
public class ShareSelectDialog extends Dialog {
    /**
     * These values equal grid positions, because the tapped position is passed straight to the
     * callback, so they must stay in step with the order of typeStr and typeIds.
     */
    public static final int SHARETYPEWECHAT = 0;
    public static final int SHARETYPEPYQ = 1;
    public static final int SHARETYPEQQ = 2;
    public static final int SHARETYPEQZONE = 3;
    private Context mContext;
    private ShareTypeSelectCallback mShareTypeSelectCallback;

    public interface ShareTypeSelectCallback {
        public void onShareTypeSelect(int shareType);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is passed unchanged, so tapping the third cell sends 2, which is
            // SHARETYPEQQ; the callback must be non-null.
            mShareTypeSelectCallback.onShareTypeSelect(position);
            dismiss();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public ShareSelectDialog(Context context, int theme, ShareTypeSelectCallback shareTypeSelectCallback) {
        super(context, theme);
        this.mContext = context;
        this.mShareTypeSelectCallback = shareTypeSelectCallback;
    }

    /**
     * Same as the other constructor, but with the ShareDialogTheme style preset.
     */
    public ShareSelectDialog(Context context, ShareTypeSelectCallback shareTypeSelectCallback) {
        super(context, R.style.ShareDialogTheme);
        this.mContext = context;
        this.mShareTypeSelectCallback = shareTypeSelectCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_share_view);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        if (params != null) {
            // Full width plus bottom gravity makes the dialog span the screen along its lower
            // edge.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            this.getWindow().setAttributes(params);
        }
        String[] typeStr = {mContext.getResources().getString(R.string.weixin), mContext.getResources().getString(R.string.pyq),
                mContext.getResources().getString(R.string.qq), mContext.getResources().getString(R.string.qzone)};
        // Icons are in the same order as the labels, so index i in both lists describes the same
        // target.
        Integer[] typeIds = {R.drawable.ic_weixin, R.drawable.ic_pyq, R.drawable.ic_qq, R.drawable.ic_qzone};
        List<String> typeStrList = Arrays.asList(typeStr);
        List<Integer> typeIdsList = Arrays.asList(typeIds);
        GridView gridView = this.findViewById(R.id.gd_share);
        TextView tvCancel = this.findViewById(R.id.tv_share_cancel);
        gridView.setAdapter(new ShareGridViewAdapter(mContext, R.layout.item_share_grid, typeStrList, typeIdsList));
        gridView.setOnItemClickListener(mOnItemClickListener);
        tvCancel.setOnClickListener(mOnClickListener);
    }
}
