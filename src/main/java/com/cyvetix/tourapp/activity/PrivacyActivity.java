/*
 * Runs a first-launch consent screen in two stages. The first stage is a WebView panel showing the
 * user agreement or the privacy page. The second is a list of permission items the user can toggle
 * before continuing. Accepting the agreement stores isPrivacyAgree and swaps the protocol panel
 * for the permission panel; onStart repeats that swap on later launches, and skips straight to
 * MainWebActivity once isFirstApplication is false. Taps in the list travel from the adapter
 * callback through a Handler that flips the matching PrivacyModel. The accept button maps each
 * accepted list index to Android permissions and asks PermissionRequestUtil for them; both the
 * granted and the refused outcome end in goNextActivity.
 */
package com.cyvetix.tourapp.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvetix.pmsetting.PermissionRequestUtil;
import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.adapter.PrivacyListAdapter;
import com.cyvetix.tourapp.base.BaseActivity;
import com.cyvetix.tourapp.manager.SharePreferenceManager;
import com.cyvetix.tourapp.model.PrivacyModel;

import java.util.ArrayList;
import java.util.List;

public class PrivacyActivity extends BaseActivity {

    /**
     * Passed to PermissionRequestUtil and carried back in onRequestPermissionsResult, so the
     * result can be matched to this request.
     */
    private static final int REQUEST_CODE_PERMISSION = 888;

    private ListView mLvPrivacy;
    private TextView mTvAccept;
    private LinearLayout mLlPermission;
    private LinearLayout mLlProtocol;
    private RadioGroup mRpProtocol;
    private View mViewPrivacy;
    private View mViewProtocol;
    private WebView mWebView;

    /**
     * Holds the five consent items in a fixed order. The accept button relies on that order, since
     * list indexes 0 to 3 select which permissions are requested.
     */
    private List<PrivacyModel> mPrivacyList;
    private PrivacyListAdapter mAdapter;

    /**
     * Receives the tapped row's position from the adapter and posts it as a Message instead of
     * editing the list here, so the toggle runs on a later turn of the main looper, after the
     * adapter's call has returned.
     */
    private PrivacyListAdapter.OnSelectAcceptCallback mCallback = new PrivacyListAdapter.OnSelectAcceptCallback() {
        @Override
        public void selectAccept(int pos) {
            Message message = new Message();
            // The int is boxed to Integer here and unboxed again by the cast in handleMessage.
            message.obj = pos;
            mRefreshViewHandler.sendMessage(message);
        }
    };

    // Toggles the accept state of the item at the given position and refreshes the list
    private Handler mRefreshViewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int pos = (int) msg.obj;
            PrivacyModel privacy = mPrivacyList.get(pos);
            privacy.setAccept(!privacy.isAccept());
            // Removing and reinserting the same object at pos leaves the list order unchanged; for
            // example, pos 2 flips the camera item from false to true and it stays third.
            mPrivacyList.remove(pos);
            mPrivacyList.add(pos,privacy);
            // Redraws the rows so the new accept state shows.
            mAdapter.notifyDataSetChanged();
        }

    };

    private TextView mTvCancel;
    private TextView mTvAcceptProtocol;

    /**
     * Rebuilt on each accept tap and null until the first one.
     */
    private String[] mPermissions;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected boolean userCommonTitle() {
        return false;
    }

    @Override
    protected void initView() {
        mLvPrivacy = findViewById(R.id.lv_privacy);
        mTvAccept = findViewById(R.id.tv_accept);
        mLlPermission = findViewById(R.id.ll_permission);
        mLlProtocol = findViewById(R.id.ll_protocol);
        mRpProtocol = findViewById(R.id.rp_protocol);
        mViewProtocol = findViewById(R.id.view_protocol);
        mViewPrivacy = findViewById(R.id.view_privacy);
        mWebView = findViewById(R.id.web_view);
        mTvCancel = findViewById(R.id.tv_cancel);
        mTvAcceptProtocol = findViewById(R.id.tv_accept_protocol);
    }

    @Override
    protected void initData() {

        // Every item starts unaccepted, so tapping accept without toggling anything requests an
        // empty permission array.
        PrivacyModel locationPrivacy = new PrivacyModel();
        locationPrivacy.setIcon(R.drawable.privacy_location);
        locationPrivacy.setName("位置信息");
        locationPrivacy.setContent("查看景区景点定位、导航、出行社交、服务设施、酒店预定等功能时，会获取您的当前位置信息。");
        locationPrivacy.setAccept(false);

        PrivacyModel savePrivacy = new PrivacyModel();
        savePrivacy.setIcon(R.drawable.privacy_save);
        savePrivacy.setName("存储");
        savePrivacy.setContent("用于常用数据在手机本地，方便写入、查询和删除");
        savePrivacy.setAccept(false);

        PrivacyModel cameraPrivacy = new PrivacyModel();
        cameraPrivacy.setIcon(R.drawable.privacy_camera);
        cameraPrivacy.setName("相机");
        cameraPrivacy.setContent("用于游记感悟-上传图片功能时，需要获取您的相机权限");
        cameraPrivacy.setAccept(false);

        PrivacyModel devicePrivacy = new PrivacyModel();
        devicePrivacy.setIcon(R.drawable.privacy_device);
        devicePrivacy.setName("读取设备信息");
        devicePrivacy.setContent("读取通话状态和移动网络信息");
        devicePrivacy.setAccept(false);

        PrivacyModel installPrivacy = new PrivacyModel();
        installPrivacy.setIcon(R.drawable.privacy_install);
        installPrivacy.setName("安装应用");
        installPrivacy.setContent("全褔游APP新版本发布时，提示下载和安装功能");
        installPrivacy.setAccept(false);

        mPrivacyList = new ArrayList<>();
        mPrivacyList.add(locationPrivacy);
        mPrivacyList.add(savePrivacy);
        mPrivacyList.add(cameraPrivacy);
        mPrivacyList.add(devicePrivacy);
        mPrivacyList.add(installPrivacy);

        // The adapter receives this same list instance, so the Handler's edits are what
        // notifyDataSetChanged draws.
        mAdapter = new PrivacyListAdapter(this, mPrivacyList, R.layout.item_privacy, mCallback);
        mLvPrivacy.setAdapter(mAdapter);

        mTvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Written before the permission request, so from here on onStart sends this screen
                // straight to MainWebActivity, whatever the permission outcome.
                SharePreferenceManager.put("isFirstApplication", false);

                // Collect the permissions for every item the user accepted
                List<String> permissionList = new ArrayList<>();
                for (int i = 0; i < mPrivacyList.size(); i++) {

                    if (mPrivacyList.get(i).isAccept()) {
                        // Index 0 maps to three location permissions, 1 to two storage
                        // permissions, 2 to camera and 3 to phone state; index 4 falls to default
                        // and adds nothing. Accepting items 0 and 2, for example, gives four
                        // entries.
                        switch (i) {

                            case 0:
                                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                break;

                            case 1:
                                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                break;

                            case 2:
                                permissionList.add(Manifest.permission.CAMERA);
                                break;

                            case 3:
                                permissionList.add(Manifest.permission.READ_PHONE_STATE);
                                break;

                            default:
                                break;

                        }
                    }
                }

                // Sized to the collected list, so the array has exactly one slot per requested
                // permission.
                mPermissions = permissionList.toArray(new String[permissionList.size()]);

                // Both runnables lead to goNextActivity, so refusing permissions does not keep the
                // user on this screen.
                PermissionRequestUtil.requestPermission(PrivacyActivity.this, mPermissions,
                        REQUEST_CODE_PERMISSION, mOnPermissionSuccess, mOnPermissionFailed);

            }
        });

        mWebView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放 
        mWebView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        mWebView.getSettings().setSupportZoom(true);//设置支持缩放 
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);

        // Installs the client defined below, which logs page events and cancels pages with
        // certificate errors.
        mWebView.setWebViewClient(mWebViewClient);
        // Loads the agreement page on entry, the same page the protocol tab reloads.
        mWebView.loadUrl("https://portal.example/user-e-qfy-protocol.html?sysId=e-qfy");

        mRpProtocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                switch (i) {

                    case R.id.rb_protocol:

                        // INVISIBLE rather than GONE keeps each indicator's space, so the tab row
                        // does not shift when switching.
                        mViewProtocol.setVisibility(View.VISIBLE);
                        mViewPrivacy.setVisibility(View.INVISIBLE);

                        mWebView.loadUrl("https://portal.example/user-e-qfy-protocol.html?sysId=e-qfy");
                        break;

                    case R.id.rb_privacy:

                        mViewPrivacy.setVisibility(View.VISIBLE);
                        mViewProtocol.setVisibility(View.INVISIBLE);

                        mWebView.loadUrl("https://portal.example/user-e-qfy-privacy.html?sysId=e-qfy");
                        break;

                    default:
                        break;
                }

            }
        });


        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without storing either consent flag, so the next launch
                // starts here again.
                finish();
            }
        });

        mTvAcceptProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored so that onStart shows the permission panel directly on later launches
                // instead of the agreement.
                SharePreferenceManager.put("isPrivacyAgree", true);

                mLlProtocol.setVisibility(View.GONE);
                mLlPermission.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("appStatus", "onStart");

        // The stored values come back as Object, hence the Boolean casts; the defaults false and
        // true describe a user who has agreed to nothing yet.
        if ((Boolean)SharePreferenceManager.get("isPrivacyAgree", false)){

            mLlProtocol.setVisibility(View.GONE);
            mLlPermission.setVisibility(View.VISIBLE);
        }

        // Checked after the panel swap; when it forwards, the activity finishes, so the swap never
        // shows.
        if (!(Boolean) SharePreferenceManager.get("isFirstApplication", true)) {

            goNextActivity();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionRequestUtil, which was given REQUEST_CODE_PERMISSION and
        // both runnables when the request was made.
        PermissionRequestUtil.onPermissionResult(PrivacyActivity.this, requestCode, permissions, grantResults);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.e("main_web", "shouldOverrideUrlLoading");
            // The default returns false, so the WebView follows links itself rather than handing
            // them to another app.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("main_web", "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.e("main_web", "onPageFinished");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Do not load pages whose certificate cannot be verified
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };

    private void goNextActivity() {

        startActivity(new Intent(PrivacyActivity.this, MainWebActivity.class));
        // finish removes this screen from the back stack, so Back from MainWebActivity does not
        // return to the consent pages.
        finish();
    }

    /**
     * Runs after the permissions are granted; its body matches mOnPermissionFailed, so navigation
     * is the same either way.
     */
    private Runnable mOnPermissionSuccess = new Runnable() {
        @Override
        public void run() {

            goNextActivity();
        }
    };

    /**
     * Runs when the permissions are refused and still moves on to the next screen.
     */
    private Runnable mOnPermissionFailed = new Runnable() {
        @Override
        public void run() {

            goNextActivity();
        }
    };
}
