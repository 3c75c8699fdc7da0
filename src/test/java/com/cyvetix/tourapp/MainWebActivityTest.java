/*
 * Robolectric tests that drive MainWebActivity through its WebView and its page-callable methods.
 * Each test opens the activity with Page.open and works its WebViewClient, WebChromeClient, views
 * or bridge methods. It then checks the script sent to the page, started intents, toasts, dialogs
 * or stored settings. Static helpers fake an installed app, a web request and a file-chooser
 * request.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.activity.TestWebViewActivity;
import com.cyvetix.tourapp.manager.SharePreferenceManager;
import com.cyvetix.tourapp.widget.ShareSelectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainWebActivityTest {

    /**
     * Registers a ResolveInfo for the intent, so the package manager resolves it to an activity in
     * packageName as if that app were installed.
     */
    static void installHandler(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * A minimal main-frame GET request with a user gesture and no headers, which is all
     * shouldOverrideUrlLoading is given here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A file-chooser request in open mode with one accept type and the given capture flag. Its
     * title, file name hint and createIntent are all null.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture, String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            public boolean isCaptureEnabled() {
                return capture;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void mainPageLoadsTheStartPageWithBothBridgesAndAnswersThePage() {
        MainWebActivity activity = Page.open();
        WebView webView = Page.webView(activity);
        // The first script sent after opening reports the background status as false.
        assertEquals("javascript:$appLJH.phoneBgStatusFeedback(false)", Page.js(activity));
        assertEquals("https://app.tour-portal.example/start.html", shadowOf(webView).getLastLoadedUrl());
        // The same activity object is registered as the JavaScript interface under both bridge
        // names.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("TravelAssistant"));
        assertSame(activity, shadowOf(webView).getJavascriptInterface("LongMarch"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The status bar is tinted normalBlue, and a Glide target tag on the share icon shows that
        // an image load into it has started.
        assertEquals(activity.getColor(R.color.normalBlue), activity.getWindow().getStatusBarColor());
        assertNotNull(activity.findViewById(R.id.iv_main_share).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.tour-portal.example/start.html");
        // Finishing the page load sends appLoadFinish.
        assertEquals("javascript:$appLJH.appLoadFinish()", Page.js(activity));
        // Called last with no assertion, so it only has to run without throwing.
        activity.isTourApp();
    }

    @Test
    public void linksOpenAppsOrStayInTheWebViewAndSslErrorsCancel() {
        MainWebActivity activity = Page.open();
        WebViewClient client = shadowOf(Page.webView(activity)).getWebViewClient();
        WebView webView = Page.webView(activity);

        // This intent: URL names a scanner package that is not installed. It is consumed (true),
        // and no activity starts.
        String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/chat"));
        installHandler(view, "com.tencent.mm");
        // With a weixin handler installed, the link is consumed, and the started intent carries
        // the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/chat")));
        assertEquals(Uri.parse("weixin://dl/chat"), shadowOf(activity).getNextStartedActivity().getData());

        // From here on, starting an activity that nothing resolves throws, as it would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // An alipays link with no matching app returns false and shows the not-installed toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp")));
        assertEquals("您所打开的第三方App未安装！", ShadowToast.getTextOfLatestToast());

        // An https page on the app's own host loads in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.tour-portal.example/a.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // cleartext or another site's pages never load beside the bridges
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://app.tour-portal.example/a.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/a.html")));

        android.webkit.SslErrorHandler handler = org.robolectric.shadow.api.Shadow.newInstanceOf(android.webkit.SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        // The SSL error is answered by cancelling, so the page does not load.
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void fileChooserReturnsPickedOrCapturedUrisAndNullOnCancel() throws Exception {
        MainWebActivity activity = Page.open();
        Page.forgetFileProviderRoots();
        WebView webView = Page.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;

        // An image chooser without capture opens a system chooser intent.
        assertTrue(chrome.onShowFileChooser(webView, callback, chooser(false, "image/*")));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent picked = new Intent();
        // Two picked items arrive as ClipData, and both URIs come back in the same order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, MainWebActivity.RESULT_OK, picked);
        assertEquals(2, answer[0].length);
        assertEquals(Uri.parse("content://media/2"), answer[0][1]);

        // With the camera allowed and a camera app present, capture goes straight to the camera
        // with an output URI from the app's FileProvider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        assertTrue(chrome.onShowFileChooser(webView, callback, chooser(true, "image/*")));
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvetix.tourapp.fileprovider", output.getAuthority());
        // The camera returns no data intent, so the answer is the output URI handed out
        // beforehand.
        shadowOf(activity).receiveResult(camera, MainWebActivity.RESULT_OK, null);
        assertEquals(output, answer[0][0]);

        installHandler(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "com.example.camera");
        // A video accept type with capture starts video capture. Cancelling it answers null.
        assertTrue(chrome.onShowFileChooser(webView, callback, chooser(true, "video/*")));
        Intent recorder = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        shadowOf(activity).receiveResult(recorder, MainWebActivity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void cameraDeniedShowsATipUntilNotAgain() {
        MainWebActivity activity = Page.open();
        WebView webView = Page.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Camera permission is never granted here, so each capture request returns false and asks
        // for CAMERA.
        for (int i = 0; i < 2; i++) {
            assertFalse(chrome.onShowFileChooser(webView, uris -> { }, chooser(true, "image/*")));
            assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The denial is fed back under request code 888.
            activity.onRequestPermissionsResult(888, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_DENIED});
            // Only the first denial shows the tip dialog, and its positive button closes it once
            // the main looper runs.
            if (i == 0) {
                AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(tip.isShowing());
                tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Page.idle();
                assertFalse(tip.isShowing());
            }
        }
        // After the loop, the stored tip flag is false, and only one dialog was ever shown. So the
        // second denial showed no tip.
        assertFalse((Boolean) SharePreferenceManager.get("cameraPermissionTip", true));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a single-pointer event at view-local x, y and recycles it after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void floatingButtonIsSizedInDpRunsItsMethodOnTapAndDrags() {
        MainWebActivity activity = Page.open();
        activity.isTourApp();
        // Width and height arrive as dp strings, and method is the script the button sends when
        // tapped.
        activity.showFloatAction("{\"width\":\"60\",\"height\":\"40\",\"url\":\"\",\"method\":\"javascript:$appLJH.floatTap()\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View button = activity.findViewById(R.id.dragFAB);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(View.VISIBLE, button.getVisibility());
        // The 60 and 40 dp values are multiplied by density and rounded to pixels.
        assertEquals(Math.round(60 * density), button.getLayoutParams().width);
        assertEquals(Math.round(40 * density), button.getLayoutParams().height);

        // DOWN and UP at the same point count as a tap, which sends the method script.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("javascript:$appLJH.floatTap()", Page.js(activity));

        // Makes the version script the latest one sent, so the drag below can be checked for
        // sending nothing.
        activity.getAPPVersion();
        Page.idle();
        float x = button.getX();
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        // Moving from 100 to 50 passes the touch slop, so the button follows the 50-pixel step to
        // the left. The UP after a drag sends no script, so the version script stays last.
        touch(button, MotionEvent.ACTION_MOVE, 50, 60);
        touch(button, MotionEvent.ACTION_UP, 50, 60);
        assertEquals(x - 50, button.getX(), 0.5);
        assertTrue(Page.js(activity).contains("phoneAPPVersionReturn"));

        // hideFloatAction sets the button to GONE once the main looper runs.
        activity.hideFloatAction();
        Page.idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void headersShowTitleAndShareAndBackHidesTheTemporaryOne() {
        MainWebActivity activity = Page.open();
        WebView webView = Page.webView(activity);
        View header = activity.findViewById(R.id.ll_main_head);
        // A plain header with a title. Back then steps back in the page once, and 1000 ms later
        // the header is gone.
        activity.makeHeaderVisible("景点", 0);
        Page.idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("景点", ((TextView) activity.findViewById(R.id.tv_main_title)).getText().toString());
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.ib_main_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, header.getVisibility());

        // A share header carries a title, description, image, link and status. Unlike the plain
        // header, back does not hide it.
        activity.makeShareHeaderVisible("{\"title\":\"游记\",\"desc\":\"d\",\"imgUrl\":\"i\",\"url\":\"u\",\"status\":\"1\"}");
        Page.idle();
        View share = activity.findViewById(R.id.iv_main_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals("游记", ((TextView) activity.findViewById(R.id.tv_main_title)).getText().toString());
        activity.findViewById(R.id.ib_main_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, header.getVisibility());
        // Tapping the share icon opens ShareSelectDialog.
        share.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareSelectDialog);
    }

    @Test
    public void dialDeviceInfoVersionHomeAndTestPage() {
        MainWebActivity activity = Page.open();
        // Only the dialer is opened, with a tel: URI; no call is placed.
        activity.telphoneCallNumber("10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        activity.getDeviceInfo();
        // Device info comes back through a global function. The app version comes through $appLJH
        // as "1.0.0".
        assertEquals("javascript:phoneDeviceInfoFeedback('Android')", Page.js(activity));
        activity.getAPPVersion();
        assertEquals("javascript:$appLJH.phoneAPPVersionReturn('1.0.0')", Page.js(activity));

        // longMarchGoBack loads the site root without a trailing slash.
        activity.longMarchGoBack("{}");
        Page.idle();
        assertEquals("https://app.tour-portal.example", shadowOf(Page.webView(activity)).getLastLoadedUrl());

        // The test URL reaches TestWebViewActivity inside the intent. Building that activity from
        // the intent loads the URL with JavaScript on.
        activity.goToTestWebpage("http://test.tour-portal.example/t.html");
        Page.idle();
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, TestWebViewActivity.class), test.getComponent());
        TestWebViewActivity page = Robolectric.buildActivity(TestWebViewActivity.class, test).setup().get();
        WebView testView = page.findViewById(R.id.web_view);
        assertEquals("http://test.tour-portal.example/t.html", shadowOf(testView).getLastLoadedUrl());
        assertTrue(testView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void backGoesBackInThePageThenNeedsASecondPressToLeave() {
        MainWebActivity activity = Page.open();
        WebView webView = Page.webView(activity);
        shadowOf(webView).setCanGoBack(true);
        // When the page has history, back steps back in the page without finishing the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // Without history, the first press only shows a toast and the second press finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedDataComesBackUnderItsKeyAndNullForAnUnknownKey() {
        MainWebActivity activity = Page.open();
        // saveData is itself a JSON string, stored under the key given in saveKey.
        activity.setSaveData("{\"saveKey\":\"route\",\"saveData\":\"{\\\"id\\\":7}\"}");
        activity.getSaveData("route");
        // The stored text comes back in double quotes with its inner quotes escaped.
        assertEquals("javascript:phoneSaveDataFeedback(\"{\\\"id\\\":7}\")", Page.js(activity));
        activity.getSaveData("unknown");
        // An unknown key yields the quoted string "null", not a JavaScript null.
        assertEquals("javascript:phoneSaveDataFeedback(\"null\")", Page.js(activity));
    }
}
