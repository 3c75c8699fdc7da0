/*
 * A dialog that cannot be cancelled and shows a circular progress view and a message. Its views
 * are bound in onCreate, which runs when the dialog is first shown, so setProgress and setMsg must
 * be called after show().
 */
package com.cyvetix.tourapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.widget.DownloadCircleView;

public class DownloadCircleDialog extends Dialog {

    private DownloadCircleView mCircleView;
    private TextView mTvMsg;

    public DownloadCircleDialog(Context context) {
        super(context, R.style.Theme_Ios_Dialog);
    }

    public DownloadCircleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.download_circle_dialog_layout);
        // Back presses and outside touches can't close it; the caller has to dismiss it.
        setCancelable(false);
        mCircleView = findViewById(R.id.circle_view);
        mTvMsg = findViewById(R.id.tv_msg);

    }

    public void setProgress(int progress) {
        mCircleView.setProgress(progress);

    }

    public void setMsg(String msg) {
        mTvMsg.setText(msg);
    }
}
