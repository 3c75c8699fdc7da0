/*
 * Exercises updateNewVersion, which downloads an APK into the external cache and starts its
 * install. update() serves the file from a throttled MockWebServer and tells the package manager
 * what the downloaded archive claims to be. It waits for the progress dialog to close and returns
 * the started intent, or null when nothing was started. The tests check that only a download with
 * the app's own package name and signer is installed, and that a missing permission or a failed
 * download brings up a tip.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.dialog.DownloadCircleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    /**
     * 20000 bytes at 5000 bytes per 100 ms makes each download take about 400 ms, long enough for
     * the progress dialog to be seen.
     */
    private final byte[] apk = new byte[20000];

    /**
     * Downloads an update described by its package and signer, and returns what was started.
     */
    private Intent update(MainWebActivity activity, MockResponse response, String packageName, String signer)
            throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(response.throttleBody(5000, 100, TimeUnit.MILLISECONDS));
            File target = new File(activity.getExternalCacheDir(), "TourApp.apk");
            PackageInfo archive = new PackageInfo();
            archive.packageName = packageName;
            archive.signatures = new Signature[]{new Signature(signer)};
            // Registers the package name and signer the package manager reports for the file at
            // the download path, whatever bytes it holds.
            packageManager.setPackageArchiveInfo(target.getPath(), archive);
            // Clears earlier starts so getNextStartedActivity returns only what this download
            // started, or null.
            shadowOf(activity).clearNextStartedActivities();
            activity.updateNewVersion(server.url("/TourApp.apk").toString());
            Page.idle();
            // the progress dialog was shown
            DownloadCircleDialog dialog = (DownloadCircleDialog) ShadowDialog.getLatestDialog();
            // Waits up to 100 rounds of 50 ms for the dialog to close; it must close on success
            // and on failure alike.
            for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                Thread.sleep(50);
                Page.idle();
            }
            assertFalse(dialog.isShowing());
            return shadowOf(activity).getNextStartedActivity();
        }
    }

    @Test
    public void updateDownloadsTheApkAndInstallsItOnlyFromTheSamePackageAndSigner() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The install permission and the app's own signer are set up front so that only the
        // archive's claims differ between the cases below.
        packageManager.setCanRequestPackageInstalls(true);
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
        MainWebActivity activity = Page.open();
        Page.forgetFileProviderRoots();
        // A non-zero byte lets the content comparison tell the download from an empty file of the
        // same length.
        apk[7] = 42;
        Intent install = update(activity, new MockResponse().setBody(new Buffer().write(apk)), app.getPackageName(), "0a0b0c");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.cyvetix.tourapp.fileprovider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalCacheDir(), "TourApp.apk").toPath()));

        // A different package name, a different signer, or a 404 response must each end without
        // any install started.
        assertNull(update(activity, new MockResponse().setBody(new Buffer().write(apk)), "com.other.app", "0a0b0c"));
        assertNull(update(activity, new MockResponse().setBody(new Buffer().write(apk)), app.getPackageName(), "0d0e0f"));
        assertNull(update(activity, new MockResponse().setResponseCode(404), app.getPackageName(), "0a0b0c"));
    }

    @Test
    public void updateWithoutStorageOrInstallPermissionShowsATip() throws Exception {
        MainWebActivity activity = Page.open();
        activity.updateNewVersion("http://localhost:1/TourApp.apk");
        // Refusing the requested permissions must bring up the first tip.
        Page.answerPermissions(activity, false);
        assertEquals("版本更新", Page.tipTitle());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage granted but the install permission never set in this test, the download
        // leads to no install and a tip with a different title.
        assertNull(update(activity, new MockResponse().setBody(new Buffer().write(apk)), app.getPackageName(), "0a0b0c"));
        assertEquals("提示", Page.tipTitle());
    }
}
