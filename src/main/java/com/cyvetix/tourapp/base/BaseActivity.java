/*
 * Gives every screen a shared frame of a header, a content frame and a progress bar. onCreate sets
 * that frame, inflates the subclass layout into the content frame, then calls initView and then
 * initData. Subclasses supply the layout ID and those two hooks, and can override userCommonTitle
 * to hide the header. Helper methods start other activities, some with a slide transition.
 */
package com.cyvetix.tourapp.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvetix.tourapp.R;

public abstract class BaseActivity extends Activity {

    /**
     * Set to this in onCreate, so subclasses can use it as a Context from initView onward.
     */
    public Context mActivity;

    protected ImageButton mIbBack, mIbHeaderRight;
    protected TextView mTvTitle, mTvHeaderRight;
    protected LinearLayout mLlHeader, mLlHeaderRight;
    protected FrameLayout mFlContent;
    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // This must come before setContentView; Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base);
        mLlHeader = findViewById(R.id.ll_head);
        mIbBack = findViewById(R.id.ib_back);
        mTvTitle = findViewById(R.id.tv_title);
        mLlHeaderRight = findViewById(R.id.ll_head_right);
        mTvHeaderRight = findViewById(R.id.tv_head_right);
        mIbHeaderRight = findViewById(R.id.ib_head_right);
        mFlContent = findViewById(R.id.fl_content);
        mProgressBar = findViewById(R.id.progress_bar);

        if (userCommonTitle()) {
            mLlHeader.setVisibility(View.VISIBLE);
        } else {
            mLlHeader.setVisibility(View.GONE);
        }

        // The subclass layout is attached before initView runs, so lookups by ID in initView find
        // its views.
        mFlContent.addView(View.inflate(this, getLayoutId(), null));
        initView();
        initData();

    }

    /**
     * Read once in onCreate; return false to hide the shared header.
     */
    protected boolean userCommonTitle() {
        return true;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    /**
     * setStatusBarColor only takes effect when the translucent status flag is cleared and the
     * window draws system bar backgrounds, hence the two flag changes first. It acts on the
     * activity passed in, which need not be this one.
     */
    public void setStatusBarBackground(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        // The animation is overridden right after the start call so it applies to this transition.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    /**
     * Extras are added only when a bundle is given. No transition override is made here, so the
     * default animation plays.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);

        }
        startActivity(intent);

    }

    /**
     * The result comes back to onActivityResult with this requestCode.
     */
    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

}
