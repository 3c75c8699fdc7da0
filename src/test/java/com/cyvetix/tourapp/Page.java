package com.cyvetix.tourapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvetix.tourapp.activity.MainWebActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Opens the main page and reads what the app asked the WebView to evaluate, as the page sees it.
 */
final class Page {

    private Page() {
    }

    static MainWebActivity open() {
        MainWebActivity activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * FileProvider keeps its roots statically, and each test has other data directories.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Plays the user on Android's permission screen that the activity opened last.
     */
    static void answerPermissions(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static String tipTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static WebView webView(MainWebActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String js(MainWebActivity activity) {
        idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main looper until the app evaluates a script starting with prefix (work on other threads).
     */
    static String awaitJs(MainWebActivity activity, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String js = js(activity);
            if (js != null && js.startsWith(prefix)) {
                return js;
            }
            Thread.sleep(50);
        }
        fail("no " + prefix + ", last: " + js(activity));
        return null;
    }
}
