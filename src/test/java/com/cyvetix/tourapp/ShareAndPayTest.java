/*
 * Exercises MainWebActivity's bridge methods for sharing and paying while faking the apps they
 * talk to: a WeChat package carrying the signature the SDK checks, a QQ share handler, a
 * MockWebServer serving the share thumbnail, and a content provider under the authority the WeChat
 * SDK queries for mini-program launches. The tests inspect the intents and queries the SDKs
 * produce, the message each QQ result logs under QQ_Share, and the script each payment answer
 * evaluates in the WebView through Page. Share choices are made by clicking the latest
 * ShareSelectDialog's grid, so each shareInfo call must come before the pick that follows it.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.widget.ShareSelectDialog;
import com.cyvetix.tourapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPayTest {

    /**
     * A WeChat app, signed as the SDK expects WeChat to be.
     */
    private static void installWeChat() throws ReflectiveOperationException {
        // Reads the signature constant out of the SDK class by reflection, so the installed
        // package matches whatever value the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // Also passes a launcher intent for the WeChat package to
        // MainWebActivityTest.installHandler.
        MainWebActivityTest.installHandler(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.tencent.mm"), "com.tencent.mm");
    }

    /**
     * Clicks the grid item at this position in the newest share dialog and checks that a choice
     * closes the dialog; position 1 shares to WeChat, 2 and 3 go through the QQ SDK under
     * different request codes.
     */
    private static void pick(int position) {
        ShareSelectDialog dialog = (ShareSelectDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gd_share);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wechatShareSendsAWebPageWithTheFetchedThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installWeChat();
        try (MockWebServer server = new MockWebServer()) {
            // Serves the app's own ic_weixin.png as the thumbnail, so the fetched bytes are a real
            // image.
            server.enqueue(new MockResponse().setBody(new Buffer().write(
                    Files.readAllBytes(Paths.get("src/main/res/drawable/ic_weixin.png")))));
            MainWebActivity activity = Page.open();
            activity.shareInfo("{\"title\":\"西湖\",\"desc\":\"一日游\",\"imgUrl\":\"" + server.url("/logo.png")
                    + "\",\"url\":\"http://www.tour-portal.example/x\"}");
            pick(1);
            Intent sent = null;
            // The thumbnail is fetched off the main thread, so this polls for up to about five
            // seconds until the app starts an activity.
            for (int i = 0; i < 100 && sent == null; i++) {
                Thread.sleep(50);
                Page.idle();
                sent = shadowOf(app).getNextStartedActivity();
            }
            // The app must have fetched the imgUrl from the share JSON.
            assertEquals("/logo.png", server.takeRequest().getPath());
            Bundle message = sent.getExtras();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            // Picking position 1 sends scene 1 in the request bundle.
            assertEquals(1, message.getInt("_wxapi_sendmessagetowx_req_scene"));
            assertEquals("西湖", message.getString("_wxobject_title"));
            assertEquals("一日游", message.getString("_wxobject_description"));
            assertEquals("http://www.tour-portal.example/x", message.getString("_wxwebpageobject_webpageUrl"));
            // The thumbnail bytes from the server are embedded in the message.
            assertTrue(message.getByteArray("_wxobject_thumbdata").length > 0);
        }
    }

    @Test
    public void qqShareAnswersReachTheListenerAndBadJsonFallsBackToDefaults() {
        MainWebActivity activity = Page.open();
        // Makes the QQ share action resolve to the QQ package, so the SDK starts it for a result.
        MainWebActivityTest.installHandler(new Intent(Tencent.ACTION_SHARE).setPackage(Tencent.QQ_PACKAGE), Tencent.QQ_PACKAGE);
        activity.shareInfo("not json");
        assertEquals(4, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gd_share)).getAdapter().getCount());
        pick(2);
        ShadowActivity.IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10103, qq.requestCode);
        assertEquals("全福游", qq.intent.getStringExtra("title"));
        assertEquals("http://www.tour-portal.example", qq.intent.getStringExtra("targetUrl"));
        // Each result code maps to one QQ_Share log message: RESULT_OK here, RESULT_CANCELED and
        // RESULT_FIRST_USER below.
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK, new Intent());
        assertEquals("分享成功", lastLog("QQ_Share"));

        activity.shareInfo("{\"title\":\"灵隐寺\",\"desc\":\"d\",\"imgUrl\":\"http://i/x.png\",\"url\":\"http://u\"}");
        pick(3);
        ShadowActivity.IntentForResult qzone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10104, qzone.requestCode);
        assertEquals("灵隐寺", qzone.intent.getStringExtra("title"));
        // The image URL is sent as the first entry of a list extra for position 3.
        assertEquals("http://i/x.png", qzone.intent.getStringArrayListExtra("imageUrl").get(0));
        shadowOf(activity).receiveResult(qzone.intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消分享", lastLog("QQ_Share"));
        // An empty object also opens the dialog, using defaults for every field.
        activity.shareInfo("{}");
        pick(2);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("分享失败", lastLog("QQ_Share"));

        activity.shareInfo("{}");
        ShareSelectDialog dialog = (ShareSelectDialog) ShadowDialog.getLatestDialog();
        // The dialog's cancel button closes it and starts no share.
        dialog.findViewById(R.id.tv_share_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Returns the newest message logged under the tag; an empty log for the tag makes get throw.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void alipayAnswersWithEmptyTradeNumbersWhenUnpaid() throws Exception {
        MainWebActivity activity = Page.open();
        // Runs main-looper work scheduled within five minutes after the page opened, before
        // payment starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // An order string that is never paid; the answer carries empty out_trade_no and trade_no,
        // and awaitJs waits because payment runs on another thread.
        activity.alipayForPayment("app_id=2021000000000000&biz_content=%7B%7D&sign=x");
        assertEquals("javascript:$appLJH.phonePayResultReturn({\"out_trade_no\":\"\",\"trade_no\":\"\"})",
                Page.awaitJs(activity, "javascript:$appLJH.phonePayResultReturn"));
    }

    @Test
    public void wechatPayAnswerComesBackThroughTheEntryActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainWebActivity activity = Page.open();
        activity.wechatpayForPayment("{\"partnerid\":\"p\",\"prepayid\":\"wx1\",\"package\":\"Sign=WXPay\","
                + "\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"paySign\":\"s\"}");

        // A WeChat answer with errCode -2, serialized into the bundle that MMessageActV2 delivers
        // to WXPayEntryActivity.
        PayResp resp = new PayResp();
        resp.errCode = -2;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.token = "com.tencent.mm.openapi.token";
        args.launchMode = 0;
        args.bundle = bundle;
        // Clears earlier starts so the next started activity is the one send produces.
        shadowOf(app).clearNextStartedActivities();
        MMessageActV2.send(app, args);
        // Adds the token under wx_token_key with the same value as args.token before handing the
        // intent to the entry activity.
        Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        // The entry activity finishes after handling the answer, and the page receives the raw
        // errCode -2.
        assertEquals("javascript:$appLJH.phonePayResultReturn(-2)", Page.js(activity));
    }

    /**
     * WeChat's provider, which the SDK asks to open a mini program; it keeps the last query's arguments.
     */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static so the test can read it after the SDK's query; each query overwrites it, and its
         * value carries over to later tests in the same JVM.
         */
        static String[] lastQuery;

        public boolean onCreate() {
            return true;
        }

        /**
         * Records only the selection arguments; the null cursor is what the SDK gets back.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastQuery = args;
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void miniProgramJumpSendsALaunchRequestWithThePathOnlyWhenGiven() throws Exception {
        installWeChat();
        // Registers the provider under the authority the SDK queries, so its mini-program launch
        // reaches lastQuery.
        Robolectric.buildContentProvider(WeChatProvider.class).create("com.tencent.mm.sdk.comm.provider");
        MainWebActivity activity = Page.open();
        // Both the program id and the path must appear among the query's arguments.
        activity.wechatProgramJump("gh_abc", "pages/index?id=1");
        List<String> args = Arrays.asList(WeChatProvider.lastQuery);
        assertTrue(args.contains("gh_abc"));
        assertTrue(args.contains("pages/index?id=1"));

        // With an empty path, the new query carries the id and not the earlier path, since
        // lastQuery is replaced on each query.
        activity.wechatProgramJump("gh_def", "");
        args = Arrays.asList(WeChatProvider.lastQuery);
        assertTrue(args.contains("gh_def"));
        assertFalse(args.contains("pages/index?id=1"));
    }
}
