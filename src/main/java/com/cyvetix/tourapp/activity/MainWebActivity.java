package com.cyvetix.tourapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.cyvetix.commonutils.ImageInfoUtil;
import com.cyvetix.commonutils.LocationChangeUtil;
import com.cyvetix.commonutils.WXShareUtil;
import com.cyvetix.pmsetting.PermissionRequestUtil;
import com.cyvetix.pmsetting.PermissionSetUtil;
import com.cyvetix.tourapp.R;
import com.cyvetix.tourapp.base.BaseActivity;
import com.cyvetix.tourapp.dialog.DownloadCircleDialog;
import com.cyvetix.tourapp.engine.GlideEngine;
import com.cyvetix.tourapp.global.CyvetixApplication;
import com.cyvetix.tourapp.manager.SharePreferenceManager;
import com.cyvetix.tourapp.model.LocationPoi;
import com.cyvetix.tourapp.model.SaveData;
import com.cyvetix.tourapp.model.UploadImageInfo;
import com.cyvetix.tourapp.service.PositionLocationService;
import com.cyvetix.tourapp.utils.APKVersionUtil;
import com.cyvetix.tourapp.utils.DownloadUtil;
import com.cyvetix.tourapp.utils.GeocodeSearchUtil;
import com.cyvetix.tourapp.utils.QQShareUtil;
import com.cyvetix.tourapp.utils.ToolUtil;
import com.cyvetix.tourapp.widget.DragFloatActionButton;
import com.cyvetix.tourapp.widget.ShareSelectDialog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.jessyan.progressmanager.body.ProgressInfo;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * getLayoutId and userCommonTitle are the hooks BaseActivity reads: the layout holds a header row
 * (back button, title, share icon), the WebView and a draggable floating button. The header is
 * shown only when the page asks for it through a header bridge.
 */
public class MainWebActivity extends BaseActivity {

       /**
        * Bound in initView and used by initData, the header handlers and setHeaderGone, so
        * initView must run before any of them touch these fields.
        */
       private LinearLayout mLlMainHeader;
       private ImageButton mIbMainBack;
       private ImageView mIvMainShare;
       private TextView mTvMainTitle;
       private WebView mWebView;
       private DragFloatActionButton mDragFABtn;

       /**
        * Start page loaded by initData. Its host also decides which navigations stay in this
        * WebView, since shouldOverrideUrlLoading compares every request's host against it.
        */
       private String url = "https://app.tour-portal.example/start.html";

       /**
        * ALIPAY_CODE is written into msg.what of the Alipay result message; mPayResultHandler
        * reads only msg.obj, so what does not change how the result is handled.
        */
       private static final int ALIPAY_CODE = 987;
       private static final int WECHAT_CODE = 988;

       /**
        * Request codes handed to PermissionRequestUtil; onRequestPermissionsResult forwards each
        * result with its code, and each request also carries its own success and failure
        * Runnables.
        */
       private static final int REQUEST_CODE_LOCATION_PERMISSION = 886;
       private static final int REQUEST_CODE_CAMERA_PERMISSION = 888;
       private static final int REQUEST_CODE_PERMISSION = 4096;
       private static final int REQUEST_CODE_UPDATE_PERMISSION = 896;
       private static final int REQUEST_CODE_RECOGNITION_PERMISSION = 896;
       private static final int REQUEST_CODE_INSTALL_PERMISSION = 898;

       /**
        * A new dialog is created by mDownloadAPKHandler before each download and updated from the
        * download progress callback.
        */
       private DownloadCircleDialog mDownloadDialog;

       /**
        * Returns a picked image from the system chooser to mImagePathValueCallback, through
        * onActivityResultValueCallback.
        */
       private static final int FILE_CHOOSER_RESULT_CODE = 876;

       /**
        * Camera result codes; onActivityResult answers filePathCallback (API 21+) or uploadFile
        * (older) with the captured Uri.
        */
       private static final int REQUEST_CODE_RECORDER_VIDEO = 848;
       private static final int REQUEST_CODE_RECORDER_IMAGE = 846;

       /**
        * Result code of the picture selector opened by selectImageForUpload; its selection starts
        * uploadImageList.
        */
       private static final int REQUEST_SELECT_IMAGES_CODE = 868;

       /**
        * Non-null only from registerPayResultReceiver until the first pay result or onDestroy;
        * unregisterPayResultReceiver checks for null, so unregistering more than once does
        * nothing.
        */
       private WechatPayResultReceiver mWechatPayResultReceiver;

       /**
        * Share content last sent by shareInfo or makeShareHeaderVisible. The header share icon
        * reuses these values, so until the page sends content it shares empty strings.
        */
       private String mShareTitle = "";
       private String mShareDesc = "";
       private String mShareImgUrl = "";
       private String mShareUrl = "";

       /**
        * Script run by the floating button when tapped. mShowFloatBtnHandler resets it to empty
        * before each parse and sets it from the page's "method" field.
        */
       private String mMethod = "";

       @Override
       protected int getLayoutId() {
              return R.layout.activity_main_web;
       }

       /**
        * Returns false so BaseActivity does not set up its common title; this activity shows and
        * hides its own header row.
        */
       @Override
       protected boolean userCommonTitle() {
              return false;
       }

       /**
        * Only binds views; initData and the Handlers dereference these fields without null checks.
        */
       @Override
       protected void initView() {
              mLlMainHeader = findViewById(R.id.ll_main_head);
              mIbMainBack = findViewById(R.id.ib_main_back);
              mIvMainShare = findViewById(R.id.iv_main_share);
              mTvMainTitle = findViewById(R.id.tv_main_title);
              mWebView = findViewById(R.id.web_view);
              mDragFABtn = findViewById(R.id.dragFAB);
       }

       /**
        * Decides which navigations stay in the WebView, tells the page when each load finishes,
        * and cancels loads whose certificate cannot be verified.
        */
       private WebViewClient mWebViewClient = new WebViewClient() {

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                     Log.e("main_web", "shouldOverrideUrlLoading");
                     String url = request.getUrl().toString();
                     // Only the portal's own https pages load here, beside the bridges
                     boolean portal = url.startsWith("https://")
                             && Uri.parse(MainWebActivity.this.url).getHost().equals(request.getUrl().getHost());
                     if (url.startsWith("intent://")) {
                            try {
                                   Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                   intent.addCategory("android.intent.category.BROWSABLE");
                                   intent.setComponent(null);
                                   if (MainWebActivity.this.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                          MainWebActivity.this.startActivityIfNeeded(intent, -1);
                                   }
                                   return true;
                            }catch (URISyntaxException e) {
                                   e.printStackTrace();
                            }
                     }
                     // Every non-portal URL goes through this branch, including tel:, mailto: and
                     // plain http pages; the VIEW intent is launched with NEW_TASK and SINGLE_TOP
                     // flags.
                     if (!portal) {
                            try {
                                   Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                   MainWebActivity.this.startActivity(intent);
                                   return true;
                            }catch (Exception e) {
                                   e.printStackTrace();
                                   ToolUtil.createToast(MainWebActivity.this, "您所打开的第三方App未安装！");
                            }
                     }
                     // Reached only for portal pages or after a failed external launch. A failed
                     // http(s) link still returns true, so the WebView does not load it. Any other
                     // scheme, and any portal page, gets the superclass result.
                     return (url.startsWith("http") && !portal) || super.shouldOverrideUrlLoading(view, request);
              }

              @Override
              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                     Log.e("main_web", "onPageStarted");
              }

              // Calls $appLJH.appLoadFinish() after every finished load, including reloads and
              // back navigation; the evaluation result is only logged.
              @Override
              public void onPageFinished(WebView view, String url) {
                     Log.e("main_web", "onPageFinished");
                     mWebView.evaluateJavascript("javascript:$appLJH.appLoadFinish()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                   Log.e("evaluateJS", s);
                            }
                     });

              }

              @Override
              public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                     // Reject pages whose certificate cannot be verified
                     handler.cancel();
              }

              @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                     super.onReceivedError(view, errorCode, description, failingUrl);
              }
       };

       /**
        * Waiting WebView file-input callbacks. uploadFile serves the legacy openFileChooser path
        * and filePathCallback the onShowFileChooser camera path; onActivityResult answers each
        * once and then clears it. videoUri and imageUri hold the capture target, so a result can
        * be reported even when the camera returns no data Uri.
        */
       private ValueCallback<Uri> uploadFile = null;
       private ValueCallback<Uri[]> filePathCallback = null;
       private Uri videoUri = null;
       private Uri imageUri = null;

       /**
        * Sends page file inputs by type: capture-enabled video or image inputs launch the camera,
        * non-capture image inputs open the system image picker, and everything else gets the
        * default WebView handling.
        */
       private WebChromeClient mWebChromeClient = new WebChromeClient() {
              public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                     boolean captureEnabled = !TextUtils.isEmpty(capture);
                     if (acceptType != null && acceptType.contains("video") && captureEnabled && captureVideoFromCamera()) {
                            uploadFile = valueCallback;
                            return;
                     }
                     if (acceptType != null && acceptType.contains("image") && captureEnabled && captureImageFromCamera()) {
                            uploadFile = valueCallback;
                     }
              }

              @Override
              public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                     boolean captureEnable = fileChooserParams.isCaptureEnabled();
                     String[] acceptTypes = fileChooserParams.getAcceptTypes();
                     // A null or empty accept array gets the default handling without any camera
                     // or picker attempt.
                     if (acceptTypes == null || acceptTypes.length <= 0) {
                            return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
                     }
                     boolean acceptTypeIsVideo = false;
                     for (String acceptType : acceptTypes) {
                            if (acceptType.contains("video")) {
                                   acceptTypeIsVideo = true;
                                   break;
                            }
                     }
                     // When the camera could not start (permission missing or no camera app),
                     // control goes on to the image check with the same callback still unowned.
                     if (acceptTypeIsVideo && captureEnable && captureVideoFromCamera()) {
                            filePathCallback = valueCallback;
                            return true;
                     }
                     boolean acceptTypeIsImage = false;
                     for (String acceptType : acceptTypes) {
                            if (acceptType.contains("image")) {
                                   acceptTypeIsImage = true;
                                   break;
                            }
                     }
                     if (acceptTypeIsImage) {
                            if (!captureEnable) {
                                   mImagePathValueCallback = valueCallback;
                                   openImageChooserActivity();
                                   return true;
                            }
                            // A denied permission or missing camera app falls through to the
                            // superclass with the callback unowned, so the page input gets the
                            // default handling.
                            if (captureImageFromCamera()) {
                                   filePathCallback = valueCallback;
                                   return true;
                            }
                     }
                     return super.onShowFileChooser(webView, valueCallback, fileChooserParams);
              }
       };

       /**
        * Waiting callback for the non-capture image picker; onActivityResultValueCallback answers
        * it once and clears it.
        */
       private ValueCallback<Uri[]> mImagePathValueCallback;

       /**
        * Creates the location client, wires the floating button and share icon, applies settings
        * and registers both bridge names before loadUrl, so the first page already sees the
        * bridges. The location bridges and onDestroy use mAMapLocationClient, so they depend on
        * this having run.
        */
       @Override
       protected void initData() {
              setStatusBarBackground((MainWebActivity)mActivity,
                      ContextCompat.getColor(this, R.color.normalBlue));
              mAMapLocationClient = new AMapLocationClient(CyvetixApplication.mContext);
              // Runs mMethod, the script from the last showFloatAction call, each time the button
              // is clicked.
              mDragFABtn.setOnClickListener(new DragFloatActionButton.OnClickListener() {
                     @Override
                     public void onClick() {
                            mWebView.evaluateJavascript(mMethod, new ValueCallback<String>() {
                                   @Override
                                   public void onReceiveValue(String s) {
                                          Log.e("evaluateJS", s);
                                   }
                            });
                     }
              });

              mIvMainShare.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                            showShareAlert();
                     }
              });

              // Fetches the share icon image over the network into the header's share ImageView.
              GlideEngine.createGlideEngine().loadImage(this,
                      "http://file.tour-portal.example/icons/ic_share.png", mIvMainShare);

              // Wide viewport plus overview mode lay pages out at their declared viewport width
              // and zoom out to fit the screen; zoom is enabled with built-in controls.
              mWebView.getSettings().setUseWideViewPort(true);
              mWebView.getSettings().setLoadWithOverviewMode(true);
              mWebView.getSettings().setSupportZoom(true);
              mWebView.getSettings().setBuiltInZoomControls(true);
              mWebView.getSettings().setSavePassword(false);

              mWebView.getSettings().setJavaScriptEnabled(true);
              mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
              mWebView.getSettings().setAllowFileAccess(true);
              mWebView.getSettings().setSupportZoom(true);
              mWebView.getSettings().setBuiltInZoomControls(true);
              mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
              // LOAD_NO_CACHE sends every load to the network, while DOM storage and database keep
              // the page's own client-side state across loads.
              mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
              mWebView.getSettings().setDomStorageEnabled(true);
              mWebView.getSettings().setDatabaseEnabled(true);
              mWebView.getSettings().setAllowContentAccess(true);

              // The same object is registered under two names, so page scripts can call any
              // @JavascriptInterface method of this activity through either name; only annotated
              // methods are reachable from scripts.
              mWebView.addJavascriptInterface(this, "TravelAssistant");
              mWebView.addJavascriptInterface(this, "LongMarch");
              mWebView.setWebChromeClient(mWebChromeClient);
              mWebView.setWebViewClient(mWebViewClient);
              mWebView.loadUrl(url);
       }

       /**
        * 调用视频录制
        */
       private boolean captureVideoFromCamera() {
              // The output file goes to external cache when storage is mounted, else to internal
              // cache, named by the current time in milliseconds plus .mp4. Returns true only if
              // the capture activity started. When CAMERA is not granted it asks for it and
              // returns false, and the caller falls back to other handling.
              File externalDataDir = null;
              if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                     externalDataDir = getExternalCacheDir();
              }
              if (externalDataDir == null) {
                     externalDataDir = getCacheDir();
              }
              long timeStamp = System.currentTimeMillis();
              File recorderVideoFile = new File(externalDataDir, timeStamp + ".mp4");
              Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                     videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", recorderVideoFile);
                     captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                     captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              } else {
                     videoUri = Uri.fromFile(recorderVideoFile);
                     captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                     captureIntent.addCategory(Intent.CATEGORY_DEFAULT);
              }
              int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
              if (permission == PackageManager.PERMISSION_GRANTED) {
                     // resolveActivity returns null when no camera app handles the intent, so
                     // nothing starts and false is returned.
                     if (captureIntent.resolveActivity(getPackageManager()) != null) {
                            try {
                                   startActivityForResult(captureIntent, REQUEST_CODE_RECORDER_VIDEO);
                                   return true;
                            } catch (Exception e) {
                                   e.printStackTrace();
                            }
                     }
              } else {
                     PermissionRequestUtil.requestPermission(this, permissionsCamera,
                             REQUEST_CODE_CAMERA_PERMISSION, onPermissionCameraSuccess, onPermissionCameraFailed);
              }
              return false;
       }

       /**
        * 启动照相机
        */
       private boolean captureImageFromCamera() {
              // Same flow as captureVideoFromCamera but with a .jpg file, ACTION_IMAGE_CAPTURE and
              // REQUEST_CODE_RECORDER_IMAGE. onActivityResult reports imageUri rather than the
              // returned data, because an image capture with EXTRA_OUTPUT writes to that file.
              File externalDataDir = null;
              if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                     externalDataDir = getExternalCacheDir();
              }
              if (externalDataDir == null) {
                     externalDataDir = getCacheDir();
              }
              long timeStamp = System.currentTimeMillis();
              File recorderVideoFile = new File(externalDataDir, timeStamp + ".jpg");
              Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                     imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", recorderVideoFile);
                     captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                     captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              } else {
                     imageUri = Uri.fromFile(recorderVideoFile);
                     captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                     captureIntent.addCategory(Intent.CATEGORY_DEFAULT);
              }
              int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
              if (permission == PackageManager.PERMISSION_GRANTED) {
                     if (captureIntent.resolveActivity(getPackageManager()) != null) {
                            try {
                                   startActivityForResult(captureIntent, REQUEST_CODE_RECORDER_IMAGE);
                                   return true;
                            } catch (Exception e) {
                                   e.printStackTrace();
                            }
                     }
              } else {
                     PermissionRequestUtil.requestPermission(this, permissionsCamera,
                             REQUEST_CODE_CAMERA_PERMISSION, onPermissionCameraSuccess, onPermissionCameraFailed);
              }
              return false;
       }

       /**
        * Success and failure callbacks for requestPermission; both are empty, so a caller that
        * needs the permission has to check it again itself.
        */
       private Runnable mOnPermissionSuccess = new Runnable() {
              @Override
              public void run() {

              }
       };

       private Runnable mOnPermissionFailed = new Runnable() {
              @Override
              public void run() {

              }
       };

       /**
        * Turns the list into an array and asks under REQUEST_CODE_PERMISSION with the two empty
        * callbacks above.
        */
       private void requestPermission(List<String> permissionsList) {
              PermissionRequestUtil.requestPermission(this, permissionsList.toArray(new String[permissionsList.size()]),
                      REQUEST_CODE_PERMISSION, mOnPermissionSuccess, mOnPermissionFailed);
       }

       /**
        * Opens a chooser over ACTION_GET_CONTENT for openable images; the picked content Uri comes
        * back under FILE_CHOOSER_RESULT_CODE. Multiple selection is not requested.
        */
       private void openImageChooserActivity() {
              Intent i = new Intent(Intent.ACTION_GET_CONTENT);
              i.addCategory(Intent.CATEGORY_OPENABLE);
              i.setType("image/*");
              startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
       }

       /**
        * Receives the pay result broadcast registered in registerPayResultReceiver and passes
        * errCode, or -1 when the extra is absent, to the main-thread handler, which forwards it to
        * the page.
        */
       private class WechatPayResultReceiver extends BroadcastReceiver {
              @Override
              public void onReceive(Context context, Intent intent) {
                     Message msg = new Message();
                     msg.obj = intent.getIntExtra("errCode", -1);
                     mWechatPayResultHandler.sendMessage(msg);
              }
       }

       /**
        * Empty body: a call from the page succeeds and changes nothing on the native side.
        */
       @JavascriptInterface
       public void isTourApp() {

       }

       private String[] permissionsCamera = new String[] {
               Manifest.permission.CAMERA,
       };

       /**
        * Empty: after a grant the page's file input must be triggered again, because the original
        * callback was not stored when permission was missing.
        */
       private Runnable onPermissionCameraSuccess = new Runnable() {
              @Override
              public void run() {

              }
       };

       /**
        * Shows a one-button reminder unless the user earlier turned it off. The button stores
        * false under cameraPermissionTip, which suppresses it from then on; dismissing the dialog
        * by tapping outside leaves the tip on.
        */
       private Runnable onPermissionCameraFailed = new Runnable() {
              @Override
              public void run() {
                     boolean tip = (boolean) SharePreferenceManager.get("cameraPermissionTip", true);
                     if (tip) {
                            AlertDialog cameraDialog = new AlertDialog.Builder(MainWebActivity.this)
                                    .setTitle("相机权限")
                                    .setMessage("您已关闭相机权限，请开启权限，以便于给您带来优质的服务。")
                                    .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int which) {
                                                  SharePreferenceManager.put("cameraPermissionTip", false);
                                                  dialogInterface.dismiss();
                                           }
                                    })
                                    .show();
                            // getButton returns a button only once the dialog has been shown, so
                            // the text color is set on the dialog that show() returned.
                            cameraDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                     }
              }
       };

       /**
        * Sends each result by request code. The chooser code goes to
        * onActivityResultValueCallback; camera codes answer whichever file callback is waiting; QQ
        * and QZone codes go to the Tencent SDK with mQQShareResultListener; the install code
        * retries installation; the selector code starts the upload.
        */
       @Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
              super.onActivityResult(requestCode, resultCode, data);
              if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                     if (mImagePathValueCallback == null) {
                            return;
                     } else {
                            onActivityResultValueCallback(requestCode, resultCode, data);
                            return;
                     }
              } else {
                     if (requestCode == REQUEST_CODE_RECORDER_VIDEO
                             || requestCode == REQUEST_CODE_RECORDER_IMAGE) {
                            Uri uriResult = null;
                            // For video the returned data Uri, when present, wins over videoUri;
                            // some camera apps return none, hence the fallback. A cancelled
                            // capture leaves uriResult null, and that null is still delivered so
                            // the page's input can be used again.
                            if (requestCode == REQUEST_CODE_RECORDER_VIDEO && resultCode == RESULT_OK) {
                                   uriResult = data != null ? data.getData() : null;
                                   if (uriResult == null) {
                                          uriResult = videoUri;
                                   }
                            }
                            if (requestCode == REQUEST_CODE_RECORDER_IMAGE && resultCode == RESULT_OK) {
                                   uriResult = imageUri;
                            }
                            // On API 21 and later the array callback from onShowFileChooser is
                            // used; below that the single-Uri callback from openFileChooser is
                            // used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                   if (filePathCallback != null) {
                                          if (uriResult != null) {
                                                 filePathCallback.onReceiveValue(new Uri[]{uriResult});
                                          } else {
                                                 filePathCallback.onReceiveValue(null);
                                          }
                                          filePathCallback = null;
                                   }
                            } else {
                                   if (uploadFile != null) {
                                          if (uriResult != null) {
                                                 uploadFile.onReceiveValue(uriResult);
                                          } else {
                                                 uploadFile.onReceiveValue(null);
                                          }
                                          uploadFile = null;
                                   }
                            }
                     } else if (requestCode == Tencent.REQUEST_QQ_SHARE) {
                            // QQ share result
                            Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareResultListener);
                     } else if (requestCode == Tencent.REQUEST_QZONE_SHARE) {
                            // QZone share result
                            Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareResultListener);
                     } else if (requestCode == REQUEST_CODE_INSTALL_PERMISSION){
                            // Runs installAPKReady again, which installs if the unknown-sources
                            // permission is now granted and otherwise shows its reminder.
                            installAPKReady();
                     } else if (requestCode == REQUEST_SELECT_IMAGES_CODE) {
                            // An empty selection still answers the page with an empty list through
                            // feedbackImageToWebpage, so the page is not left waiting. A non-empty
                            // selection goes to uploadImageList.
                            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                            if (selectList.size() <= 0) {
                                   List<UploadImageInfo> imageInfoList = new ArrayList<>();
                                   feedbackImageToWebpage(imageInfoList);
                                   return;
                            }
                            List<String> needUploadList = new ArrayList<>();
                            for (LocalMedia localMedia : selectList) {
                                   needUploadList.add(localMedia.getCompressPath());
                            }
                            uploadImageList(selectList);
                     }
              }
       }

       /**
        * Builds the Uri array and, after the guard, always answers and clears
        * mImagePathValueCallback, passing null when the result is not OK or data is missing. If
        * both clip data and a data string are present, the single data string replaces the clip
        * list. Example: one picked image usually arrives as a data string only, giving an array
        * with that one Uri.
        */
       private void onActivityResultValueCallback(int requestCode, int resultCode, Intent data) {
              if (requestCode != FILE_CHOOSER_RESULT_CODE || mImagePathValueCallback == null) {
                     return;
              }
              Uri[] results = null;
              if (resultCode == RESULT_OK && data != null) {
                     String dataString = data.getDataString();
                     ClipData clipData = data.getClipData();
                     if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                   ClipData.Item item = clipData.getItemAt(i);
                                   results[i] = item.getUri();
                            }
                     }
                     if (dataString != null) {
                            results = new Uri[] {Uri.parse(dataString)};
                     }
              }
              mImagePathValueCallback.onReceiveValue(results);
              mImagePathValueCallback = null;
       }

       /**
        * Expects JSON with width and height in dp, url for the button image and method for the
        * script run on tap; parsing and all view changes happen on the main thread through
        * mShowFloatBtnHandler.
        */
       @JavascriptInterface
       public void showFloatAction(String params) {
              Message msg = new Message();
              msg.obj = params;
              mShowFloatBtnHandler.sendMessage(msg);
       }

       /**
        * The defaults (50 x 50 dp, no image) last only until a field is read, and getString throws
        * at the first missing key. Example: {"width":"60"} gives 60 x 50 and an empty method.
        * getString also accepts numbers, turning them into strings, but a non-numeric width or
        * height makes Integer.parseInt throw NumberFormatException here.
        */
       private Handler mShowFloatBtnHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String jsonStr = (String) message.obj;
                     String width = "50";
                     String height = "50";
                     String picUrl = "";
                     mMethod = "";
                     try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            width = jsonObject.getString("width");
                            height = jsonObject.getString("height");
                            picUrl = jsonObject.getString("url");
                            mMethod = jsonObject.getString("method");
                     } catch (JSONException e) {
                            e.printStackTrace();
                     }
                     int normalWidth = Integer.parseInt(width);
                     int normalHeight = Integer.parseInt(height);

                     // applyDimension turns dp into pixels by multiplying by display density: 50
                     // dp at density 3.0 gives 150 px, and the cast truncates fractions. The cast
                     // to RelativeLayout.LayoutParams requires the button's parent to be a
                     // RelativeLayout.
                     RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDragFABtn.getLayoutParams();
                     layoutParams.width =
                             (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, normalWidth,
                                     MainWebActivity.this.getResources().getDisplayMetrics());
                     layoutParams.height =
                             (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, normalHeight,
                                     MainWebActivity.this.getResources().getDisplayMetrics());
                     mDragFABtn.setLayoutParams(layoutParams);

                     GlideEngine.createGlideEngine().loadImage(MainWebActivity.this, picUrl, mDragFABtn);
                     mDragFABtn.setVisibility(View.VISIBLE);
              }
       };

       /**
        * Hides the button on the main thread; mMethod is kept, so a later showFloatAction sets it
        * again.
        */
       @JavascriptInterface
       public void hideFloatAction() {
              mHideFloatBtnHandler.sendEmptyMessage(0);
       }

       private Handler mHideFloatBtnHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     mDragFABtn.setVisibility(View.GONE);
              }
       };

       /**
        * Opens TestWebViewActivity with the given address in the "url" extra; startActivity is
        * deferred to the main-thread handler.
        */
       @JavascriptInterface
       public void goToTestWebpage(String url) {
              Message msg = new Message();
              msg.obj = url;
              mGoToWebpageHandler.sendMessage(msg);
       }

       private Handler mGoToWebpageHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String url = (String) message.obj;
                     Intent intent = new Intent(MainWebActivity.this, TestWebViewActivity.class);
                     intent.putExtra("url", url);
                     startActivity(intent);
              }
       };

       /**
        * Replies later through $appLJH.phoneAPPVersionReturn, with the version name placed between
        * single quotes as a JS string.
        */
       @JavascriptInterface
       public void getAPPVersion() {
              mAppVersionHandler.sendEmptyMessage(1);
       }

       private Handler mAppVersionHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String js =  "javascript:$appLJH.phoneAPPVersionReturn('" +
                             APKVersionUtil.getVerName(CyvetixApplication.mContext) + "')";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                   Log.e("evaluateJS", s);
                            }
                     });
              }
       };

       /**
        * Stores the APK address, then runs the storage permission check right on the bridge
        * thread; the download itself starts from mDownloadAPKHandler on the main thread.
        */
       @JavascriptInterface
       public void updateNewVersion(String url) {
              mDownloadUrl = url;
              updateAppNewVersion();
       }

       /**
        * Same as selectImageUpload with an empty upload address, which picks the default upload
        * endpoint.
        */
       @JavascriptInterface
       public void getImageUpload(String count) {
              selectImageUpload(count, "", "");
       }

       /**
        * Reads title, desc, imgUrl and url in that order. getString throws at the first missing
        * key, so keys read before it keep their parsed values and later ones keep the defaults.
        * Example: {"title":"A"} shares title A with the default image and link. Unlike most
        * bridges it calls showShareAlert directly rather than posting to a Handler.
        */
       @JavascriptInterface
       public void shareInfo(String jsonStr) {
              String shareTitle = "全福游";
              String shareDesc = "";
              String shareImgUrl = "http://tour-portal.example:8073/Themes/Scripts/utf8-net/net/upload/image/logo1114110.png";
              String shareUrl = "http://www.tour-portal.example";
              try {
                     JSONObject jsonObject = new JSONObject(jsonStr);
                     shareTitle = jsonObject.getString("title");
                     shareDesc = jsonObject.getString("desc");
                     shareImgUrl = jsonObject.getString("imgUrl");
                     shareUrl = jsonObject.getString("url");
              } catch (JSONException e) {
                     e.printStackTrace();
              }
              mShareTitle = shareTitle;
              mShareDesc = shareDesc;
              mShareImgUrl = shareImgUrl;
              mShareUrl = shareUrl;
              showShareAlert();
       }

       /**
        * Parses like shareInfo, plus a "status" field that becomes mHeaderVisibilityState: 0 lets
        * the header hide again on back, any other value keeps it. A missing status leaves 0. A
        * non-numeric status throws NumberFormatException, which the JSONException catch does not
        * cover.
        */
       @JavascriptInterface
       public void makeShareHeaderVisible(String jsonStr) {
              String shareTitle = "全福游";
              String shareDesc = "";
              String shareImgUrl = "http://tour-portal.example:8073/Themes/Scripts/utf8-net/net/upload/image/logo1114110.png";
              String shareUrl = "http://www.tour-portal.example";
              int state = 0;
              try {
                     JSONObject jsonObject = new JSONObject(jsonStr);
                     shareTitle = jsonObject.getString("title");
                     shareDesc = jsonObject.getString("desc");
                     shareImgUrl = jsonObject.getString("imgUrl");
                     shareUrl = jsonObject.getString("url");
                     state = Integer.parseInt(jsonObject.getString("status"));
              } catch (JSONException e) {
                     e.printStackTrace();
              }
              mShareTitle = shareTitle;
              mShareDesc = shareDesc;
              mShareImgUrl = shareImgUrl;
              mShareUrl = shareUrl;
              Message msg = new Message();
              msg.obj = shareTitle;
              msg.what = state;
              mShareHeaderHandler.sendMessage(msg);
       }

       /**
        * Maps the dialog's four choices to WeChat session, WeChat timeline, QQ and QZone. The
        * mShare* fields are read when a choice is made, not when the dialog opens.
        */
       private void showShareAlert() {
              ShareSelectDialog.ShareTypeSelectCallback shareTypeSelectCallback = new ShareSelectDialog.ShareTypeSelectCallback() {
                     @Override
                     public void onShareTypeSelect(int type) {
                            if (type == ShareSelectDialog.SHARETYPEWECHAT) {
                                   doShareToWechat(mShareTitle, mShareDesc, mShareImgUrl, mShareUrl, SendMessageToWX.Req.WXSceneSession);
                            } else if (type == ShareSelectDialog.SHARETYPEPYQ) {
                                   doShareToWechat(mShareTitle, mShareDesc, mShareImgUrl, mShareUrl, SendMessageToWX.Req.WXSceneTimeline);
                            } else if (type == ShareSelectDialog.SHARETYPEQQ) {
                                   doShareToQQ(mShareTitle, mShareDesc, mShareImgUrl, mShareUrl, ShareSelectDialog.SHARETYPEQQ);
                            } else if (type == ShareSelectDialog.SHARETYPEQZONE) {
                                   doShareToQQ(mShareTitle, mShareDesc, mShareImgUrl, mShareUrl, ShareSelectDialog.SHARETYPEQZONE);
                            }
                     }
              };
              new ShareSelectDialog(this, shareTypeSelectCallback).show();
       }

       /**
        * Runs the WeChat share on a new plain thread; the parameters are captured as effectively
        * final values.
        */
       public void doShareToWechat(String title, String desc, String imgUrl, String url, int scene) {
              new Thread(new Runnable() {
                     @Override
                     public void run() {
                            WXShareUtil.getInstance(CyvetixApplication.mContext, "YOUR_WECHAT_APP_ID")
                                    .shareWebpage(title, desc, imgUrl, url, scene);
                     }
              }).start();
       }

       /**
        * SHARETYPEQQ shares to QQ, any other type to QZone
        */
       public void doShareToQQ(String title, String desc, String imgUrl, String url, int type) {
              // Shares to QQ for SHARETYPEQQ and to QZone for any other type; results come back
              // through onActivityResult to mQQShareResultListener.
              QQShareUtil qqShareUtil = QQShareUtil.getInstance(CyvetixApplication.mContext, "YOUR_QQ_APP_ID");
              if (type == ShareSelectDialog.SHARETYPEQQ) {
                     qqShareUtil.shareWebpageToQQ(title, desc, imgUrl, url, this, mQQShareResultListener);
              } else {
                     // The QZone call takes a list of images, so the single image address is
                     // wrapped in a one-item list.
                     ArrayList<String> imgUrlList = new ArrayList<>();
                     imgUrlList.add(imgUrl);
                     qqShareUtil.shareWebpageToQZone(title, desc, imgUrlList, url, this, mQQShareResultListener);
              }
       }

       /**
        * Only logs success, failure or cancel; the page is not told the outcome.
        */
       private IUiListener mQQShareResultListener = new IUiListener() {
              @Override
              public void onComplete(Object o) {
                     Log.i("QQ_Share", "分享成功");
              }

              @Override
              public void onError(UiError uiError) {
                     Log.i("QQ_Share", "分享失败");
              }

              @Override
              public void onCancel() {
                     Log.i("QQ_Share", "取消分享");
              }
       };

       /**
        * Shows the header with the share icon, sets its title and stores the stay-visible state.
        * The back button listener is set again on each call: it steps the WebView back when it
        * can, then hides the header one second later unless the state is non-zero.
        */
       private Handler mShareHeaderHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String title = (String) message.obj;
                     mHeaderVisibilityState = message.what;
                     mTvMainTitle.setText(title);
                     mLlMainHeader.setVisibility(View.VISIBLE);
                     mIvMainShare.setVisibility(View.VISIBLE);
                     mIbMainBack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                   if (mWebView.canGoBack()) {
                                          mWebView.goBack();
                                   }
                                   setHeaderGone();
                            }
                     });
              }
       };

       /**
        * 0 means the header may hide itself on back navigation; any other value keeps it. Both
        * header handlers write it, and the last one wins.
        */
       private int mHeaderVisibilityState = 0;

       /**
        * Like makeShareHeaderVisible but leaves the share icon and share fields alone; state
        * arrives as a JS number.
        */
       @JavascriptInterface
       public void makeHeaderVisible(String title, int state) {
              Message msg = new Message();
              msg.obj = title;
              msg.what = state;
              mHeaderHandler.sendMessage(msg);
       }

       private Handler mHeaderHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     String title = (String) msg.obj;
                     mHeaderVisibilityState = msg.what;
                     mTvMainTitle.setText(title);
                     mLlMainHeader.setVisibility(View.VISIBLE);
                     mIbMainBack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                   if (mWebView.canGoBack()) {
                                          mWebView.goBack();
                                   }
                                   setHeaderGone();
                            }
                     });
              }
       };

       /**
        * orderInfo is passed unchanged to PayTask.payV2. That call blocks until the payment UI
        * finishes, so it runs on its own thread, and the "result" entry of the returned map goes
        * to mPayResultHandler.
        */
       @JavascriptInterface
       public void alipayForPayment(String orderInfo) {
              Runnable payRunnable = new Runnable() {
                     @Override
                     public void run() {
                            //支付功能
                            PayTask alipay = new PayTask(MainWebActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            //构造Message对象
                            Message msg = new Message();
                            msg.what = ALIPAY_CODE;
                            msg.obj = result.get("result");
                            //发送消息给Handler
                            mPayResultHandler.sendMessage(msg);
                     }
              };
              Thread payThread = new Thread(payRunnable);
              payThread.start();
       }

       /**
        * Always calls $appLJH.phonePayResultReturn with an object. When the result holds
        * alipay_trade_app_pay_response both trade numbers are copied; if parsing fails partway the
        * object carries only what was put before the failure, possibly {}. An empty result gives
        * both numbers as empty strings.
        */
       private Handler mPayResultHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     String objStr = (String) msg.obj;
                     if (!TextUtils.isEmpty(objStr)) {
                            JSONObject jsonObject = new JSONObject();

                            try {
                                   JSONObject result = new JSONObject(objStr);
                                   JSONObject alipay_trade_app_pay_response = result.getJSONObject("alipay_trade_app_pay_response");
                                   String out_trade_no = alipay_trade_app_pay_response.getString("out_trade_no");
                                   String trade_no = alipay_trade_app_pay_response.getString("trade_no");
                                   jsonObject.put("out_trade_no", out_trade_no);
                                   jsonObject.put("trade_no", trade_no);
                            } catch (JSONException e) {
                                   e.printStackTrace();
                            }

                            String js =  "javascript:$appLJH.phonePayResultReturn(" + jsonObject.toString() + ")";
                            mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                                   @Override
                                   public void onReceiveValue(String s) {
                                          Log.e("evaluateJS", s);
                                   }
                            });
                     } else {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                   jsonObject.put("out_trade_no", "");
                                   jsonObject.put("trade_no", "");
                            } catch (JSONException e) {
                                   e.printStackTrace();
                            }
                            String js =  "javascript:$appLJH.phonePayResultReturn(" + jsonObject.toString() + ")";
                            mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                                   @Override
                                   public void onReceiveValue(String s) {
                                          Log.e("evaluateJS", s);
                                   }
                            });
                     }
              }
       };

       /**
        * Key names are case-sensitive: partnerid, prepayid and package in lower case, nonceStr,
        * timeStamp and paySign in camel case. From the first missing key on, fields keep their
        * empty defaults. The receiver is registered before sendReq so it is listening before the
        * pay flow starts. The request uses the fixed package value "Sign=WXPay" and signType MD5.
        */
       @JavascriptInterface
       public void wechatpayForPayment(String jsonStr) {

              String appid = "YOUR_WECHAT_APP_ID";
              String noncestr = "";
              String packageValue = "";
              String partnerid = "";
              String prepayid = "";
              String sign = "";
              String timestamp = "";

              try {
                     JSONObject jsonObject = new JSONObject(jsonStr);
                     partnerid = jsonObject.getString("partnerid");
                     prepayid = jsonObject.getString("prepayid");
                     packageValue = jsonObject.getString("package");
                     noncestr = jsonObject.getString("nonceStr");
                     timestamp = jsonObject.getString("timeStamp");
                     sign = jsonObject.getString("paySign");
              } catch (JSONException e) {
                     e.printStackTrace();
              }
              registerPayResultReceiver();
              IWXAPI wxapi = WXAPIFactory.createWXAPI(this, appid, true);
              wxapi.registerApp(appid);
              PayReq request = new PayReq();
              request.appId = appid;
              request.partnerId = partnerid;
              request.prepayId = prepayid;
              request.packageValue = "Sign=WXPay";
              request.nonceStr = noncestr;
              request.timeStamp = timestamp;
              request.sign = sign;
              request.signType = "MD5";
              wxapi.sendReq(request);
       }

       /**
        * Unregisters any earlier receiver first, so repeated pay calls leave only one registered.
        * The action string must match the one the result sender broadcasts.
        */
       private void registerPayResultReceiver() {
              unregisterPayResultReceiver();
              mWechatPayResultReceiver = new WechatPayResultReceiver();
              IntentFilter intentFilter = new IntentFilter();
              intentFilter.addAction("com.cyvetix.tourapp.wxapi.WXPayEntryActivity");
              registerReceiver(mWechatPayResultReceiver, intentFilter);
       }

       /**
        * Unregisters before replying, so one broadcast ends the listening. msg.obj is the integer
        * errCode (-1 when absent), inserted as a bare JS number, e.g. phonePayResultReturn(0).
        */
       private Handler mWechatPayResultHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     unregisterPayResultReceiver();
                     String js =  "javascript:$appLJH.phonePayResultReturn(" + msg.obj + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                   Log.e("evaluateJS", s);
                            }
                     });
              }
       };

       /**
        * The null check plus clearing lets registerPayResultReceiver, the result handler and
        * onDestroy all call it without unregistering twice.
        */
       private void unregisterPayResultReceiver() {
              if (mWechatPayResultReceiver != null) {
                     unregisterReceiver(mWechatPayResultReceiver);
                     mWechatPayResultReceiver = null;
              }
       }

       /**
        * Runs only when the state is 0, then hides header and share icon after 1000 ms. new
        * Handler() binds to the calling thread's looper; the callers here are the main-thread back
        * button and onBackPressed.
        */
       private void setHeaderGone() {
              if (mHeaderVisibilityState == 0) {
                     new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                   mLlMainHeader.setVisibility(View.GONE);
                                   mIvMainShare.setVisibility(View.GONE);
                            }
                     }, 1000);
              }
       }

       /**
        * Hides only the share icon one second later and leaves the header row as it is.
        */
       private void setShareGone() {
              new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                            mIvMainShare.setVisibility(View.GONE);
                     }
              }, 1000);
       }

       /**
        * Opens the dialer with the number filled in. ACTION_DIAL needs no CALL_PHONE permission,
        * because the user still places the call.
        */
       @JavascriptInterface
       public void telphoneCallNumber(String phone) {
              Intent intent = new Intent(Intent.ACTION_DIAL);
              intent.setData(Uri.parse("tel:" + phone));
              startActivity(intent);
       }

       /**
        * Endpoint for uploadImageList; each selectImageUpload call sets it again, so the address
        * from the latest selection request is used.
        */
       private String uploadImageUrl = "";

        /**
         * count is the maximum number of images to pick, parsed as an int; non-numeric text throws
         * NumberFormatException. An empty uploadUrl selects the default upload endpoint.
         */
        @JavascriptInterface
        public void selectImageUpload(String count, String uploadUrl, String param) {
               if (TextUtils.isEmpty(uploadUrl)) {
                      uploadImageUrl = "http://fileapi.tour-portal.example/bo/api/v1/file/upload";
               } else {
                      uploadImageUrl = uploadUrl;
               }
               int maxCount = Integer.parseInt(count);
               selectImageForUpload(maxCount);
        }

        /**
         * Three checks in order: the device location switch, then both fine and coarse
         * permissions, then a one-shot request. Missing permissions trigger a request whose
         * success runs this method again. A disabled switch shows a reminder unless
         * mobileLocationPermissionTip has been turned off.
         */
        private void startOnceLocation() {
               int isGPSopen = PermissionSetUtil.isMobileLocationEnabled(this);
               if (isGPSopen == PermissionSetUtil.ENABLE) {
                      if (PermissionRequestUtil.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                              PermissionRequestUtil.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                             initOnceLocationOptionAndListener();
                             // initOnceLocationOptionAndListener must run before startLocation so
                             // the one-shot options and the listener are in place for this
                             // request.
                             mAMapLocationClient.startLocation();
                      } else {
                             PermissionRequestUtil.requestPermission(this, permissionsLocation,
                                     REQUEST_CODE_LOCATION_PERMISSION, onPermissionLocationSuccess, onPermissionLocationFailed);
                      }
               } else {
                      boolean tip = (boolean) SharePreferenceManager.get("mobileLocationPermissionTip", true);
                      if (tip) {
                             AlertDialog alertDialog = new AlertDialog.Builder(MainWebActivity.this)
                                     .setTitle("定位功能")
                                     .setMessage("手机定位功能未开启，请开启定位，以便于给您带来优质的服务。")
                                     .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                   SharePreferenceManager.put("mobileLocationPermissionTip", false);
                                                   dialogInterface.dismiss();
                                            }
                                     }).show();
                             alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                     ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                      }
               }
       }

       /**
        * Removes the listener and stops the client. The listener calls it on its own first
        * callback, so each session ends after one fix; onDestroy also calls it.
        */
       private void stopOnceLocation() {
               mAMapLocationClient.unRegisterLocationListener(mAMapOnceLocationListener);
               mAMapLocationClient.stopLocation();
       }

       /**
        * msg.obj is the JSONObject built by the listener; its toString is inserted as an object
        * literal, e.g. phonePoiReturn({"lng":"120.000000","lat":"30.000000"}).
        */
       private Handler mOnceLocationSuccessHandler = new Handler() {
              @Override
              public void handleMessage(Message msg) {
                     String js =  "javascript:$appLJH.phonePoiReturn(" + msg.obj.toString() + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                   Log.e("evaluateJS", s);
                            }
                     });
                     super.handleMessage(msg);
              }
       };

       private AMapLocationClient mAMapLocationClient;
       /**
        * Stops location on the first callback whatever the outcome. A location type of 0 is
        * treated as a failed fix, nothing is sent, and the page gets no reply. Coordinates go
        * through LocationChangeUtil.gcj02_To_Bd09, whose array is read as [lat, lng].
        */
       private AMapLocationListener mAMapOnceLocationListener = new AMapLocationListener() {
              @Override
              public void onLocationChanged(AMapLocation aMapLocation) {
                     stopOnceLocation();
                     if (aMapLocation.getLocationType() != 0) {
                            double[] bdLatLngs = LocationChangeUtil.gcj02_To_Bd09(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                            JSONObject jsonObject = new JSONObject();
                            try {
                                   double lng = bdLatLngs[1];
                                   double lat = bdLatLngs[0];
                                   // %.6f rounds to six decimals and the values are sent as
                                   // strings, e.g. 120.1234567 becomes "120.123457".
                                   jsonObject.put("lng", String.format("%.6f", lng));
                                   jsonObject.put("lat", String.format("%.6f", lat));
                            } catch (JSONException e) {
                                   e.printStackTrace();
                            }
                            Message message = new Message();
                            message.obj = jsonObject;
                            mOnceLocationSuccessHandler.sendMessage(message);
                     }
              }
       };

       /**
        * Options for a single high-accuracy fix that waits for the latest position, with no
        * address lookup, mock locations turned off and the location cache off; the listener is
        * attached here as well.
        */
       private void initOnceLocationOptionAndListener() {
              AMapLocationClientOption option = new AMapLocationClientOption();
              option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
              option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

              option.setOnceLocation(true);
              option.setOnceLocationLatest(true);

              option.setNeedAddress(false);

              option.setMockEnable(false);
              option.setLocationCacheEnable(false);

              mAMapLocationClient.setLocationOption(option);
              mAMapLocationClient.setLocationListener(mAMapOnceLocationListener);
       }

       /**
        * The pair checked and requested by startOnceLocation and by the non-background branch of
        * startBgLocation.
        */
       private String[] permissionsLocation = new String[] {
               Manifest.permission.ACCESS_COARSE_LOCATION,
               Manifest.permission.ACCESS_FINE_LOCATION
       };

       /**
        * Runs startOnceLocation again after a grant; this time it passes the permission check.
        */
       private Runnable onPermissionLocationSuccess = new Runnable() {
              @Override
              public void run() {
                     startOnceLocation();
              }
       };

       // 当前定位
       private Runnable onPermissionLocationFailed = new Runnable() {
              @Override
              public void run() {
                     // The tip key locationPermissionTip is shared with startBgLocation's
                     // disabled-switch reminder, so "do not remind" in either dialog turns off
                     // both.
                     boolean tip = (boolean) SharePreferenceManager.get("locationPermissionTip", true);
                     if (tip) {
                            AlertDialog locationDialog = new AlertDialog.Builder(MainWebActivity.this)
                                    .setTitle("定位权限")
                                    .setMessage("您已关闭定位，请开启定位，以便于给您带来优质的服务。")
                                    .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {
                                                  SharePreferenceManager.put("locationPermissionTip", false);
                                                  dialogInterface.dismiss();
                                           }
                                    })
                                    .show();
                            locationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                     }
              }
       };

       /**
        * Sends only points buffered since the last delivery, through mTrajectoryHandler.
        */
       @JavascriptInterface
       public void getTrajectoryData() {
              mTrajectoryHandler.sendEmptyMessage(0);
       }

       /**
        * Sends a snapshot of mUploadLocationList and removes exactly those points once the
        * evaluation callback runs, so points added in the meantime stay for the next call. Both
        * that callback and mLocationUpdateHandler run on the main thread. With an empty buffer
        * nothing is sent and the page gets no reply.
        */
       private Handler mTrajectoryHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     Log.i("MainWebActivity", "trajectorydata");
                     if (mUploadLocationList.size() <= 0) {
                            return;
                     }
                     final List<LocationPoi> sentList = new ArrayList<>(mUploadLocationList);
                     String jsonStr = new Gson().toJson(sentList);
                     Log.e("location_json", jsonStr);
                     String js =  "javascript:$appLJH.trajectoryDataReturn(" + jsonStr + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                   Log.e("evaluateJS", value);
                                   mUploadLocationList.removeAll(sentList);
                            }
                     });
              }
       };

       @JavascriptInterface
       public void getAllTrajectoryData() {
              mTrajectoryAllDataHandler.sendEmptyMessage(0);
       }

       /**
        * Reads every stored LocationPoi from LitePal, all sessions until clearTrajectoryData, and
        * returns them as a JSON array; with no rows the page receives an empty array.
        */
       private Handler mTrajectoryAllDataHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     List<LocationPoi> locationPois = LitePal.findAll(LocationPoi.class);
                     for (LocationPoi locationPoi : locationPois) {
                            Log.e("litepal_location", locationPoi.getDate() + "," + locationPoi.getLongitude() + "," + locationPoi.getLatitude());
                     }
                     String jsonStr = new Gson().toJson(locationPois);
                     Log.e("all_location_json", jsonStr);
                     String js =  "javascript:$appLJH.trajectoryAllDataReturn(" + jsonStr + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                   Log.e("evaluateJS", value);
                            }
                     });
              }
       };

       /**
        * Deletes all stored points and resets the duplicate filter, so the next fix is recorded
        * even if the position has not changed.
        */
       @JavascriptInterface
       public void clearTrajectoryData() {
              previousLat = "";
              previousLng = "";
              Log.e("clearTrajectoryData", "清除成功");
              LitePal.deleteAll(LocationPoi.class);
       }

       /**
        * Adds ACCESS_BACKGROUND_LOCATION, which exists from API 29; startBgLocation requests this
        * set only on Q and later.
        */
       private String[] permissionsBgLocation = new String[] {
               Manifest.permission.ACCESS_COARSE_LOCATION,
               Manifest.permission.ACCESS_FINE_LOCATION,
               Manifest.permission.ACCESS_BACKGROUND_LOCATION
       };

       /**
        * Runs startBgLocation again after a grant, moving on to the next missing permission or
        * starting tracking.
        */
       private Runnable onPermissionBgLocationSuccess = new Runnable() {
              @Override
              public void run() {
                     startBgLocation();
              }
       };

       // 后台定位
       private Runnable onPermissionBgLocationFailed = new Runnable() {
              @Override
              public void run() {
                     // Reminder for a refused background location request; "do not remind" stores
                     // false under backgroundLocationPermissionTip.
                     boolean tip = (boolean) SharePreferenceManager.get("backgroundLocationPermissionTip", true);
                     if (tip) {
                            AlertDialog locationDialog = new AlertDialog.Builder(MainWebActivity.this)
                                    .setTitle("后台位置定位")
                                    .setMessage("您已关闭后台定位，请开启定位，以便于给您带来优质的服务。")
                                    .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {
                                                  SharePreferenceManager.put("backgroundLocationPermissionTip", false);
                                                  dialogInterface.dismiss();
                                           }
                                    })
                                    .show();
                            locationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                     }
              }
       };

       /**
        * One-shot position; the reply arrives through $appLJH.phonePoiReturn, or not at all if the
        * fix fails.
        */
       @JavascriptInterface
       public void startCurrentLocate() {
              startOnceLocation();
       }

       /**
        * time is the sampling period in milliseconds, as text, e.g. "10000" for 10 s. It is stored
        * before startBgLocation schedules the timer; non-numeric text throws
        * NumberFormatException.
        */
       @JavascriptInterface
       public void startTrajectoryLocate(String time) {
              mLocationInterval = Integer.parseInt(time);
              startBgLocation();
       }

       /**
        * Unbinds the service, notifies the page and cancels the sampling timer.
        */
       @JavascriptInterface
       public void stopTrajectoryLocate() {
              stopBgLocation();
       }

       /**
        * Replaces the timer with a new one at the new period, first tick after 2000 ms. Without a
        * bound service no fixes arrive, so these ticks store nothing.
        */
       @JavascriptInterface
       public void setupLocateInterval(String time) {
              mLocationInterval = Integer.parseInt(time);
              timerAndTaskNew();
              mUpdateTimer.schedule(mUpdateTask, 2000, mLocationInterval);
       }

       /**
        * Latest new fix from the service, waiting for the next timer tick. Each tick stores at
        * most one point, so with fixes every second and a 10000 ms period only the last fix of
        * each 10 s is kept.
        */
       private LocationPoi mUploadLocation = null;
       /**
        * Sampling period in ms used when scheduling mUpdateTask; the default 10000 holds until a
        * bridge call sets it.
        */
       private int mLocationInterval = 10000;

       /**
        * Converts each fix and drops it when both coordinate strings equal the previous ones;
        * otherwise it replaces the waiting point, stamped with local time in yyyy-MM-dd HH:mm:ss.
        * previousLng and previousLat change here, when the point is taken, not when it is saved.
        * Coordinates keep full String.valueOf precision, unlike the six decimals of the one-shot
        * path.
        */
       private PositionLocationService.LocationCallback mLocationCallback = new PositionLocationService.LocationCallback() {
              @Override
              public void onLocationChange(AMapLocation lastLocation) {
                     Log.e("trajectory_location", lastLocation.getLongitude() + "," + lastLocation.getLatitude());
                     double[] bdLatLngs = LocationChangeUtil.gcj02_To_Bd09(lastLocation.getLatitude(), lastLocation.getLongitude());
                     String lng = String.valueOf(bdLatLngs[1]);
                     String lat = String.valueOf(bdLatLngs[0]);
                     Date date = new Date();
                     SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                     String currentTime = dateFormat.format(date);
                     if (lng.equals(previousLng) && lat.equals(previousLat)) {
                            return;
                     } else {
                            mUploadLocation = new LocationPoi(currentTime, lng, lat);
                            previousLng = lng;
                            previousLat = lat;
                     }
              }
       };

       /**
        * Once the service is bound, passes it mLocationCallback. The cast requires the service to
        * return a PositionLocationBinder.
        */
       private ServiceConnection mPositionLocationConnection = new ServiceConnection() {
              @Override
              public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                     PositionLocationService positionLocationService =
                             ((PositionLocationService.PositionLocationBinder) iBinder).getService();
                     positionLocationService.setLocationCallback(mLocationCallback);
              }

              @Override
              public void onServiceDisconnected(ComponentName componentName) {

              }
       };

       /**
        * Checks in order: location switch, fine and coarse permissions, then background permission
        * on Q and later. When all pass it binds the service (creating it if needed), tells the
        * page tracking started, and starts the sampling timer after 2000 ms at mLocationInterval.
        * Each permission request uses onPermissionBgLocationSuccess, which runs this method again.
        */
       private void startBgLocation() {
              int isGPSopen = PermissionSetUtil.isMobileLocationEnabled(this);
              if (isGPSopen == PermissionSetUtil.ENABLE) {
                     if (PermissionRequestUtil.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                             PermissionRequestUtil.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                   if (PermissionRequestUtil.isPermissionGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                          Intent locationServiceIntent = new Intent(this, PositionLocationService.class);
                                          bindService(locationServiceIntent, mPositionLocationConnection, BIND_AUTO_CREATE);
                                          mTrajectoryStartReturnHandler.sendEmptyMessage(0);
                                          timerAndTaskNew();
                                          mUpdateTimer.schedule(mUpdateTask, 2000, mLocationInterval);
                                   } else {
                                          PermissionRequestUtil.requestPermission(this, permissionsBgLocation,
                                                  REQUEST_CODE_LOCATION_PERMISSION, onPermissionBgLocationSuccess, onPermissionBgLocationFailed);
                                   }
                            } else {
                                   Intent locationServiceIntent = new Intent(this, PositionLocationService.class);
                                   bindService(locationServiceIntent, mPositionLocationConnection, BIND_AUTO_CREATE);
                                   mTrajectoryStartReturnHandler.sendEmptyMessage(0);
                                   timerAndTaskNew();
                                   mUpdateTimer.schedule(mUpdateTask, 2000, mLocationInterval);
                            }
                     } else {
                             PermissionRequestUtil.requestPermission(this, permissionsLocation,
                                     REQUEST_CODE_LOCATION_PERMISSION, onPermissionBgLocationSuccess, onPermissionBgLocationFailed);
                     }
              } else {
                     // Disabled-switch reminder using the same locationPermissionTip key as
                     // onPermissionLocationFailed.
                     boolean tip = (boolean) SharePreferenceManager.get("locationPermissionTip", true);
                     if (tip) {
                            AlertDialog locationDialog = new AlertDialog.Builder(MainWebActivity.this)
                                    .setTitle("定位权限")
                                    .setMessage("您已关闭定位，请开启定位，以便于给您带来优质的服务。")
                                    .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {
                                                  SharePreferenceManager.put("locationPermissionTip", false);
                                                  dialogInterface.dismiss();
                                           }
                                    })
                                    .show();
                            locationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                     }
              }
       }

       /**
        * The catch covers a service that is not bound. The page is always told tracking stopped,
        * and the timer is cancelled and cleared when one exists; mUploadTask stays set until
        * timerAndTaskNew replaces it.
        */
       private void stopBgLocation() {
              try {
                     unbindService(mPositionLocationConnection);
              } catch (IllegalArgumentException e) {
                     // the location service was never bound
                     e.printStackTrace();
              }
              mTrajectoryStopReturnHandler.sendEmptyMessage(0);
              if (mUpdateTask != null && mUpdateTimer != null) {
                     mUpdateTimer.cancel();
                     mUpdateTimer = null;
              }
       }

       /**
        * String forms of the last accepted fix, compared by mLocationCallback; clearTrajectoryData
        * resets them.
        */
       private String previousLng = "";
       private String previousLat = "";

       /**
        * Points saved to LitePal but not yet delivered by getTrajectoryData; it grows with each
        * stored tick until the page asks for them.
        */
       private List<LocationPoi> mUploadLocationList = new ArrayList<>();

       /**
        * Answers the page after a successful start with $appLJH.startTrajectoryReturn().
        */
       private Handler mTrajectoryStartReturnHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     mWebView.evaluateJavascript("javascript:$appLJH.startTrajectoryReturn()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * Answers the page on every stopBgLocation call, including the one in onDestroy.
        */
       private Handler mTrajectoryStopReturnHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     mWebView.evaluateJavascript("javascript:$appLJH.stopTrajectoryReturn()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice, so
        * timerAndTaskNew builds a fresh pair each time. The task runs on the Timer's own thread
        * and only posts to mLocationUpdateHandler.
        */
       private Timer mUpdateTimer;
       private TimerTask mUpdateTask;

       /**
        * Each tick saves the waiting point to LitePal, buffers it for getTrajectoryData and clears
        * it, so an unchanged position adds no new rows.
        */
       private Handler mLocationUpdateHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     Log.e("MainWebActivity", "updatelocation");
                     if (mUploadLocation != null) {
                            mUploadLocation.save();
                            mUploadLocationList.add(mUploadLocation);
                            mUploadLocation = null;
                     }
              }
       };

       /**
        * Cancels any running timer first, so only one sampling timer exists; callers must then
        * schedule mUpdateTask on mUpdateTimer themselves.
        */
       private void timerAndTaskNew() {
              if (mUpdateTimer != null) {
                     mUpdateTimer.cancel();
                     mUpdateTimer = null;
              }
              mUpdateTimer = new Timer();
              mUpdateTask = null;
              mUpdateTask = new TimerTask() {
                     @Override
                     public void run() {
                            mLocationUpdateHandler.sendEmptyMessage(1);
                     }
              };
       }

       /**
        * Needs both read and write external storage before downloading; after a grant,
        * onPermissionNewVersionSuccess posts the same download message.
        */
       private void updateAppNewVersion() {
              boolean writeStorageGranted = PermissionRequestUtil
                      .isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
              boolean readStorageGranted = PermissionRequestUtil
                      .isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE);
              if (writeStorageGranted && readStorageGranted) {
                     mDownloadAPKHandler.sendEmptyMessage(1);
              } else {
                     PermissionRequestUtil.requestPermission(this, permissionsNewVersion,
                             REQUEST_CODE_UPDATE_PERMISSION, onPermissionNewVersionSuccess, onPermissionNewVersionFailed);
              }
       }

       /**
        * Set by updateNewVersion and read by downloadApk.
        */
       private String mDownloadUrl = "";
       private String[] permissionsNewVersion = new String[] {
               Manifest.permission.WRITE_EXTERNAL_STORAGE,
               Manifest.permission.READ_EXTERNAL_STORAGE
       };

       /**
        * Posts to mDownloadAPKHandler so the dialog is created and shown on the main thread.
        */
       private Runnable onPermissionNewVersionSuccess = new Runnable() {
              @Override
              public void run() {
                     mDownloadAPKHandler.sendEmptyMessage(1);
              }
       };

       /**
        * Downloads into external cache as TourApp.apk with a progress dialog. Success dismisses it
        * and moves on to installation; failure only dismisses it. installAPK reads the same path,
        * so the file name must match in both places.
        */
       private void downloadApk() {
              mDownloadDialog.show();
              String path = MainWebActivity.this.getExternalCacheDir().getPath();
              DownloadUtil.getInstance().download(mDownloadUrl, path, "TourApp.apk", new DownloadUtil.OnDownloadListener() {
                     @Override
                     public void onDownloadSuccess() {
                            mDownloadDialog.dismiss();
                            installAPKReady();
                     }

                     @Override
                     public void onDownloading(ProgressInfo progress) {
                            // Shows the percent reported by the progress listener.
                            mDownloadDialog.setProgress(progress.getPercent());
                     }

                     @Override
                     public void onDownloadFailed() {
                            mDownloadDialog.dismiss();
                     }
              });
       }

       /**
        * Builds a new dialog for each download and starts it, on the main thread because it shows
        * UI.
        */
       private Handler mDownloadAPKHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message msg) {
                     mDownloadDialog = new DownloadCircleDialog(MainWebActivity.this);
                     downloadApk();
              }
       };

       private Runnable onPermissionNewVersionFailed = new Runnable() {
              @Override
              public void run() {
                     // Storage reminder; "do not remind" stores false under savePermissionTip.
                     boolean tip = (boolean) SharePreferenceManager.get("savePermissionTip", true);
                     if (tip) {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainWebActivity.this)
                                    .setTitle("版本更新")
                                    .setMessage("您已关闭存储操作权限，无法进行版本更新，请开启权限，以便于给您带来优质的服务。")
                                    .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {
                                                  SharePreferenceManager.put("savePermissionTip", false);
                                                  dialogInterface.dismiss();
                                           }
                                    })
                                    .show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                    ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                     }
              }
       };

       /**
        * On API 26 and later it installs only if the app may request package installs; otherwise
        * it shows a reminder that installAPKTip can turn off, without opening settings. Below 26
        * it installs directly.
        */
       private void installAPKReady() {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     boolean isOpenPermission = MainWebActivity.this.getPackageManager().canRequestPackageInstalls();
                     if (isOpenPermission) {
                            Log.i("install_permission", "8.0手机已经拥有安装未知来源应用的权限，直接安装！");
                            installAPK();
                     } else {
                            boolean tip = (boolean) SharePreferenceManager.get("installAPKTip", true);
                            if (tip) {
                                   AlertDialog alertDialog = new AlertDialog.Builder(MainWebActivity.this)
                                           .setTitle("提示")
                                           .setMessage("安装应用需要打开安装未知来源应用权限，请去设置中开启权限")
                                           .setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialogInterface, int i) {
                                                         SharePreferenceManager.put("installAPKTip", false);
                                                         dialogInterface.dismiss();
                                                  }
                                           })
                                           .show();
                                   alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                           ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                                   alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                           ContextCompat.getColor(MainWebActivity.this, R.color.normalBlue));
                            }
                     }
              } else {
                     installAPK();
              }
       }

       private void installAPK() {
              String path = MainWebActivity.this.getExternalCacheDir() + "/TourApp.apk";
              Intent intent = new Intent(Intent.ACTION_VIEW);
              File file = new File(path);
              Log.i("install_apk", "安装路径==" + path);
              if (!isSameAppAndSigner(file)) {
                     Log.i("install_apk", "安装包与当前应用的包名或签名不一致");
                     return;
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                     //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                     Uri apkUri = FileProvider.getUriForFile(MainWebActivity.this,
                             MainWebActivity.this.getPackageName() + ".fileprovider", file);
                     //添加这一句表示对目标应用临时授权该Uri所代表的文件
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
              } else {
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
              }
              MainWebActivity.this.startActivity(intent);
       }

       /**
        * Returns false for an archive that cannot be parsed, missing signatures or a different
        * package name; otherwise compares the signer sets as HashSets, so order is ignored and
        * duplicates collapse. Example: archive {A} against installed {A} gives true; {A,B} against
        * {A} gives false.
        */
       private boolean isSameAppAndSigner(File apkFile) {
              PackageManager pm = getPackageManager();
              PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
              if (archiveInfo == null || archiveInfo.signatures == null
                      || !getPackageName().equals(archiveInfo.packageName)) {
                     return false;
              }
              try {
                     PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                     if (installedInfo.signatures == null) {
                            return false;
                     }
                     return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                             .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
              } catch (PackageManager.NameNotFoundException e) {
                     e.printStackTrace();
                     return false;
              }
       }

       /**
        * Each call creates a new IWXAPI and hands the launch request to WeChat; nothing comes
        * back, and the page is not told the outcome.
        */
       @JavascriptInterface
       public void wechatProgramJump(String origin, String path) {
              IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
              WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
              req.userName = origin; // 填小程序原始id
              if (!TextUtils.isEmpty(path)) {
                     req.path = path;  // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
              }

              req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
              wxapi.sendReq(req);
       }

       @Override
       public void onConfigurationChanged(Configuration newConfig) {
              super.onConfigurationChanged(newConfig);
       }

       /**
        * Forwards every result with its request code to PermissionRequestUtil; this class never
        * calls the success and failure Runnables directly.
        */
       @Override
       public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              PermissionRequestUtil.onPermissionResult(this, requestCode, permissions, grantResults);
       }

       /**
        * Replies through the global phoneDeviceInfoFeedback function, not under $appLJH, always
        * with the fixed text 'Android'.
        */
       @JavascriptInterface
       public void getDeviceInfo() {
              mDeviceInfoHandler.sendEmptyMessage(0);
       }

       private Handler mDeviceInfoHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String js =  "javascript:phoneDeviceInfoFeedback('Android')";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * Navigates to the portal root whatever params holds.
        */
       @JavascriptInterface
       public void longMarchGoBack(String params) {
              // WebView must be driven from the UI thread
              mWebView.post(new Runnable() {
                     @Override
                     public void run() {
                            mWebView.loadUrl("https://app.tour-portal.example");
                     }
              });
       }

       /**
        * Back steps through WebView history and may hide the header. At the first page, the first
        * press shows a toast and a second press within 2000 ms exits. Example: presses at t=0 and
        * t=1500 ms exit; at t=0 and t=2500 ms the second press only shows the toast again. Since
        * exitTime starts at 0, the first press never exits.
        */
       @Override
       public void onBackPressed() {
              if (mWebView.canGoBack()) {
                     mWebView.goBack();
                     setHeaderGone();
              } else {
                     if ((System.currentTimeMillis() - exitTime) > 2000) {
                            ToolUtil.createToast(this, "再按一次退出程序");
                            exitTime = System.currentTimeMillis();
                     } else {
                            super.onBackPressed();
                     }
              }
       }

       private long exitTime = 0L;

       @Override
       protected void onStart() {
              super.onStart();
              Log.e("appStatus", "onStart");
       }

       /**
        * On each resume tells the page, through phoneBgStatusFeedback(false), that the app is in
        * the foreground.
        */
       @Override
       protected void onResume() {
              super.onResume();
              Log.e("appStatus", "onResume");
              isAppBackground = false;
              mBgStatusHandler.sendEmptyMessage(1);
       }

       @Override
       protected void onPause() {
              super.onPause();
              Log.e("appStatus", "onPause");
       }

       @Override
       protected void onStop() {
              super.onStop();
              Log.e("appStatus", "onStop");
       }

       /**
        * Stops the one-shot location, then tracking (which also notifies the page and cancels the
        * timer), destroys the location client and removes the pay receiver, all before
        * super.onDestroy.
        */
       @Override
       protected void onDestroy() {
              stopOnceLocation();
              stopBgLocation();
              mAMapLocationClient.onDestroy();
              unregisterPayResultReceiver();
              super.onDestroy();
       }

       private boolean isAppBackground = false;
       /**
        * Inserts the boolean as a bare JS literal, true or false.
        */
       private Handler mBgStatusHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String js =  "javascript:$appLJH.phoneBgStatusFeedback(" + isAppBackground + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * Opens the picture selector for images only, at most maxSelectNum picks, in four columns,
        * with a camera entry and compression above a minimum size of 100; the result comes back
        * under REQUEST_SELECT_IMAGES_CODE.
        */
       private void selectImageForUpload(int maxSelectNum) {
              PictureSelector.create(this)
                      .openGallery(PictureMimeType.ofImage())
                      .loadImageEngine(GlideEngine.createGlideEngine())
                      .maxSelectNum(maxSelectNum)
                      .imageSpanCount(4)
                      .isCamera(true)
                      .compress(true)
                      .minimumCompressSize(100)
                      .forResult(REQUEST_SELECT_IMAGES_CODE);
       }

       /**
        * Sends one multipart POST to uploadImageUrl, using each file's real path when present and
        * its path otherwise. Existing files become parts named image0, image1… in order; missing
        * files are skipped and use no index. The call runs asynchronously: failure sends
        * phoneFeedbackImageFailInfo, success parses on OkHttp's callback thread.
        */
       private void uploadImageList(List<LocalMedia> dataList) {
              if (dataList.size() <= 0) {
                     return;
              }
              File cacheDir = getExternalCacheDir();
              // A new client for each upload, with 15 s connect and 20 s read and write timeouts
              // and a 10 MiB (1024*1024*10 = 10,485,760 bytes) response cache in external cache.
              OkHttpClient okHttpClient = new OkHttpClient.Builder()
                      .connectTimeout(15, TimeUnit.SECONDS)
                      .writeTimeout(20, TimeUnit.SECONDS)
                      .readTimeout(20, TimeUnit.SECONDS)
                      .cache(new Cache(cacheDir.getAbsoluteFile(), 1024 * 1024 * 10))
                      .build();

              MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                      .setType(MultipartBody.FORM);
              List<File> fileList = new ArrayList<>();
              for (LocalMedia localMedia : dataList) {
                     if (!TextUtils.isEmpty(localMedia.getRealPath())) {
                            fileList.add(new File(localMedia.getRealPath()));
                     } else {
                            fileList.add(new File(localMedia.getPath()));
                     }
              }
              int imageIndex = 0;
              for (File file : fileList) {
                     if (file.exists()) {
                            String fileName = "image" + imageIndex;
                            Log.i("imageName:", file.getName());
                            multipartBodyBuilder.addFormDataPart(fileName, file.getName(),
                                    RequestBody.create(file, MediaType.parse("image/*")));
                            imageIndex++;
                     }
              }
              MultipartBody multipartBody = multipartBodyBuilder.build();
              Request request = new Request.Builder()
                      .url(uploadImageUrl) //设置请求路劲
                      .post(multipartBody) //设置为POST类型请求，并将传参封装为RequestBody传入
                      .build();
              Call call = okHttpClient.newCall(request);
              call.enqueue(new okhttp3.Callback() {
                     @Override
                     public void onFailure(Call call, IOException e) {
                            feedbackImageInfoFailHandler.sendEmptyMessage(0);
                     }

                     @Override
                     public void onResponse(Call call, Response response) throws IOException {
                            // Any HTTP status reaches this callback; analysisImageData decides
                            // from the body's content.
                            String result = response.body().string();
                            analysisImageData(result, dataList);
                     }
              });
       }

       /**
        * Expects a JSON body whose "data" value is an array of UploadImageInfo. If Gson returns
        * null the page gets the failure callback instead of a list.
        */
       private void analysisImageData(String result, List<LocalMedia> dataList) {
              String tempDataStr = "";
              try {
                     JSONObject jsonObject = new JSONObject(result);
                     tempDataStr = jsonObject.getString("data");
              } catch (JSONException e) {
                     e.printStackTrace();
              }
              Gson gson = new Gson();
              List<UploadImageInfo> imageInfoList = gson
                      .fromJson(tempDataStr, new TypeToken<List<UploadImageInfo>>(){}.getType());
              if (imageInfoList == null) {
                     feedbackImageInfoFailHandler.sendEmptyMessage(0);
                     return;
              }
              // Matches each returned item to the first local file whose path contains the item's
              // name, then removes that file from dataList, so two items never bind to one file.
              // Example: names a.jpg and b.jpg against paths /x/b.jpg and /x/a.jpg give a to
              // /x/a.jpg, then b to /x/b.jpg. An item with no match keeps its path unset. dataList
              // is the caller's selection list and shrinks as matches are found.
              for (int i = 0; i < imageInfoList.size(); i++) {
                     UploadImageInfo imageInfo = imageInfoList.get(i);
                     for (int j = 0; j < dataList.size(); j++) {
                            LocalMedia localMedia = dataList.get(j);
                            if (!TextUtils.isEmpty(localMedia.getRealPath())) {
                                   if (localMedia.getRealPath().contains(imageInfo.getName())) {
                                          imageInfo.setPath(localMedia.getRealPath());
                                          dataList.remove(j);
                                          break;
                                   }
                            } else {
                                   if (localMedia.getPath().contains(imageInfo.getName())) {
                                          imageInfo.setPath(localMedia.getPath());
                                          dataList.remove(j);
                                          break;
                                   }
                            }
                     }
              }
              feedbackImageToWebpage(imageInfoList);
       }

       /**
        * Sets each item's capture time from ImageInfoUtil, or the current time in yyyy:MM:dd
        * HH:mm:ss when none is found, and its modify date to now. Items with a GPS string also get
        * an address and converted coordinates. In the upload path this runs on OkHttp's thread,
        * which matters because geocodeSearchAddress blocks; for an empty selection it runs on the
        * main thread and the loop does nothing.
        */
       private void feedbackImageToWebpage(List<UploadImageInfo> imageInfoList) {
              List<UploadImageInfo> totalUploadImageList = new ArrayList<>();
              for (UploadImageInfo imageInfo : imageInfoList) {
                     String dateTime = ImageInfoUtil.getImageDateTime(imageInfo.getPath());
                     Date date = new Date();
                     SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                     String currentTime = dateFormat.format(date);
                     if (TextUtils.isEmpty(dateTime)) {
                            dateTime = currentTime;
                     }
                     imageInfo.setDateTime(dateTime);
                     imageInfo.setModifyDate(currentTime);

                     String gpsLocation = ImageInfoUtil.getImageGPSLocation(imageInfo.getPath());
                     if (!TextUtils.isEmpty(gpsLocation)) {
                            LatLonPoint latLonPoint = changeLocationStringToLatlng(gpsLocation);
                            UploadImageInfo tempImageInfo = geocodeSearchAddress(latLonPoint, imageInfo);
                            // geocodeSearchAddress returns the same object it was given, so
                            // tempImageInfo is imageInfo. gps84_To_bd09's array is read as [lat,
                            // lng], hence index 1 for longitude.
                            double[] bdLatLngs = LocationChangeUtil.gps84_To_bd09(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                            tempImageInfo.setLng(bdLatLngs[1]);
                            tempImageInfo.setLat(bdLatLngs[0]);
                            totalUploadImageList.add(tempImageInfo);
                     } else {
                            totalUploadImageList.add(imageInfo);
                     }
              }

              String uploadImageListJson = new Gson().toJson(totalUploadImageList);
              Message msg = new Message();
              msg.obj = uploadImageListJson;
              feedbackImageInfoHandler.sendMessage(msg);
       }

       /**
        * Blocks the calling thread on a one-count latch until the search callback sets the
        * address. await has no timeout, so it returns only when geocodeSearch is called or the
        * thread is interrupted; on interrupt the address stays unset. It must not run on the
        * thread that delivers the search callback, or the latch is never released.
        */
       private UploadImageInfo geocodeSearchAddress(LatLonPoint latLonPoint, UploadImageInfo imageInfo) {
              final CountDownLatch countDownLatch = new CountDownLatch(1);
              GeocodeSearchUtil geocodeSearchUtil = GeocodeSearchUtil.getInstance(this);
              geocodeSearchUtil.locationGeocodeSearch(latLonPoint, new GeocodeSearchUtil.GeocodeSearchCallback() {
                     @Override
                     public void geocodeSearch(String formatAddress) {
                            imageInfo.setAddress(formatAddress);
                            countDownLatch.countDown();
                     }
              });
              try {
                     countDownLatch.await();
              } catch (InterruptedException e) {
                     e.printStackTrace();
              }
              return imageInfo;
       }

       /**
        * Parses text shaped like "POI (lng,lat)": removes the prefix and the closing parenthesis,
        * splits on the comma and reads longitude first. Example: "POI (120.5,30.25)" gives lat
        * 30.25, lng 120.5. Text without a comma throws ArrayIndexOutOfBoundsException.
        */
       private LatLonPoint changeLocationStringToLatlng(String poiStr) {
              String[] strs = poiStr
                      .replace("POI (", "")
                      .replace(")", "").split(",");
              double lat = Double.parseDouble(strs[1]);
              double lng = Double.parseDouble(strs[0]);
              return new LatLonPoint(lat, lng);
       }

       /**
        * The JSON array is inserted as a literal, e.g. phoneFeedbackImageInfo([]) for an empty
        * selection.
        */
       private Handler feedbackImageInfoHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String imageListJson = (String) message.obj;
                     String js =  "javascript:$appLJH.phoneFeedbackImageInfo(" + imageListJson + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * Tells the page the upload failed, either from the network failure path or when the
        * response held no usable list.
        */
       private Handler feedbackImageInfoFailHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String js =  "javascript:$appLJH.phoneFeedbackImageFailInfo()";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

       /**
        * 设置数据
        *
        * @param data data
        */
       @JavascriptInterface
       public void setSaveData(String data) {
              // Expects JSON that maps to SaveData and stores its value under its key in
              // SharePreferenceManager, where getSaveData can read it later.
              SaveData saveData = new Gson().fromJson(data, SaveData.class);
              SharePreferenceManager.put(saveData.getSaveKey(), saveData.getSaveData());
       }

       /**
        * Reads the stored value, defaulting to the text "null" when the key is absent, and replies
        * through the global phoneSaveDataFeedback. The cast requires the stored value to be a
        * String.
        */
       @JavascriptInterface
       public void getSaveData(String saveKey) {
              String saveVal = (String) SharePreferenceManager.get(saveKey, "null");
              Message message = new Message();
              message.obj = saveVal;
              mSaveDataHandler.sendMessage(message);
       }


       /**
        * JSONObject.quote returns a double-quoted, escaped literal, e.g. a"b becomes "a\"b", so
        * the page receives the original text, and an absent key arrives as the string "null".
        */
       private Handler mSaveDataHandler = new Handler() {
              @Override
              public void handleMessage(@NonNull Message message) {
                     String data = (String) message.obj;
                     // pass the value as an escaped JS string literal
                     String js =  "javascript:phoneSaveDataFeedback(" + JSONObject.quote(data) + ")";
                     mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                   Log.e("evaluateJS", result);
                            }
                     });
              }
       };

}
