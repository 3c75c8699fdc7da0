/*
 * Checks helper code against fixed inputs without opening the main page: PermissionRequestUtil's
 * choice between success and failure callbacks, conversion of coordinates to BD-09, EXIF reading,
 * SharePreferenceManager's type handling, PositionLocationService's filtering of fixes, and
 * DownloadUtil against a MockWebServer. Each test builds its own fixtures, and Robolectric resets
 * the application between tests. The download test polls with sleeps and main-looper drains,
 * because its listener is called back from work running on other threads.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocation;
import com.cyvetix.commonutils.ImageInfoUtil;
import com.cyvetix.commonutils.LocationChangeUtil;
import com.cyvetix.pmsetting.PermissionRequestUtil;
import com.cyvetix.tourapp.manager.SharePreferenceManager;
import com.cyvetix.tourapp.service.PositionLocationService;
import com.cyvetix.tourapp.utils.DownloadUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionRequestRunsSuccessOrFailureByWhatIsGrantedAndAsksOnlyTheMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ran = new ArrayList<>();
        Runnable success = () -> ran.add("success");
        Runnable failed = () -> ran.add("failed");

        // An empty permission list counts as all granted, so success runs at once without a
        // request.
        PermissionRequestUtil.requestPermission(activity, new String[0], 1, success, failed);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequestUtil.requestPermission(activity, new String[]{Manifest.permission.CAMERA}, 1, success, failed);
        assertEquals(List.of("success", "success"), ran);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        // Only READ_PHONE_STATE is missing, so only it is requested, and both callbacks wait for a
        // result under code 2.
        PermissionRequestUtil.requestPermission(activity, both, 2, success, failed);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result with code 3 does not match the pending code 2 and runs nothing.
        PermissionRequestUtil.onPermissionResult(activity, 3, both, new int[2]);
        // One denied slot is enough to run failed; the all-zero answer on the next line, all
        // PERMISSION_GRANTED, then runs nothing, so a pending pair of callbacks fires only once.
        PermissionRequestUtil.onPermissionResult(activity, 2, both, new int[]{0, PackageManager.PERMISSION_DENIED});
        PermissionRequestUtil.onPermissionResult(activity, 2, both, new int[2]);
        assertEquals(List.of("success", "success", "failed"), ran);

        // A new request under code 4, answered with all grants, runs success.
        PermissionRequestUtil.requestPermission(activity, both, 4, success, failed);
        PermissionRequestUtil.onPermissionResult(activity, 4, both, new int[2]);
        PermissionRequestUtil.requestPermission(activity, both, 5, success, failed);
        // An answer with empty arrays counts as failure, which gives the fifth entry checked
        // below.
        PermissionRequestUtil.onPermissionResult(activity, 5, new String[0], new int[0]);
        assertEquals(List.of("success", "success", "failed", "success", "failed"), ran);
        assertTrue(PermissionRequestUtil.isPermissionGranted(app, Manifest.permission.CAMERA));
    }

    @Test
    public void coordinatesConvertToBd09AtKnownPoints() {
        double[] bd = LocationChangeUtil.gcj02_To_Bd09(39.915, 116.404);
        assertEquals(39.92133699351021, bd[0], 1e-9);
        assertEquals(116.41036949371029, bd[1], 1e-9);
        // WGS-84 (39.915, 116.404) is GCJ-02 (39.91640428150164, 116.41024449916938)
        assertArrayEquals(LocationChangeUtil.gcj02_To_Bd09(39.91640428150164, 116.41024449916938),
                LocationChangeUtil.gps84_To_bd09(39.915, 116.404), 1e-9);
        // outside China GPS and GCJ-02 are the same
        assertArrayEquals(LocationChangeUtil.gcj02_To_Bd09(48.8584, 2.2945), LocationChangeUtil.gps84_To_bd09(48.8584, 2.2945), 0);
    }

    @Test
    public void imageInfoReadsExifDateAndGpsOrGivesEmpty() throws Exception {
        // Two JPEGs from UploadTest.jpeg, one given a date and coordinates and one given no date.
        File tagged = UploadTest.jpeg(app.getCacheDir(), "tagged.jpg", "2025:10:01 12:00:00", 30.25, 120.15);
        File plain = UploadTest.jpeg(app.getCacheDir(), "plain.jpg", null);
        assertEquals("2025:10:01 12:00:00", ImageInfoUtil.getImageDateTime(tagged.getPath()));
        // The location string has the form "POI (lng,lat)"; stripping the wrapper and splitting on
        // the comma puts longitude 120.15 first and latitude 30.25 second.
        String[] lngLat = ImageInfoUtil.getImageGPSLocation(tagged.getPath()).replace("POI (", "").replace(")", "").split(",");
        assertEquals(120.15, Double.parseDouble(lngLat[0]), 1e-5);
        assertEquals(30.25, Double.parseDouble(lngLat[1]), 1e-5);
        // Missing tags or a missing file give empty strings, not null or an exception.
        assertEquals("", ImageInfoUtil.getImageDateTime(plain.getPath()));
        assertEquals("", ImageInfoUtil.getImageGPSLocation(plain.getPath()));
        assertEquals("", ImageInfoUtil.getImageGPSLocation(new File(app.getCacheDir(), "missing.jpg").getPath()));
    }

    @Test
    public void preferencesKeepEachTypeAndStoreOthersAsText() {
        SharePreferenceManager.put("s", "text");
        SharePreferenceManager.put("i", 7);
        SharePreferenceManager.put("b", true);
        SharePreferenceManager.put("f", 1.5f);
        SharePreferenceManager.put("l", 9L);
        SharePreferenceManager.put("d", 2.5d);
        assertEquals("text", SharePreferenceManager.get("s", ""));
        assertEquals(7, SharePreferenceManager.get("i", 0));
        assertEquals(true, SharePreferenceManager.get("b", false));
        assertEquals(1.5f, SharePreferenceManager.get("f", 0f));
        assertEquals(9L, SharePreferenceManager.get("l", 0L));
        // get answers in the type of its default: a String default returns "2.5", while a Double
        // default on the same key returns null.
        assertEquals("2.5", SharePreferenceManager.get("d", ""));
        assertNull(SharePreferenceManager.get("d", 0d));
        // An absent key returns the given default.
        assertEquals("none", SharePreferenceManager.get("unknown", "none"));
    }

    @Test
    public void locationServicePassesOnlyFixesOfAKnownType() throws Exception {
        // The service is created but not started; its private listener is read by reflection so
        // fixes can be fed to it directly.
        PositionLocationService service = Robolectric.buildService(PositionLocationService.class).create().get();
        List<AMapLocation> received = new ArrayList<>();
        service.setLocationCallback(received::add);
        Field listener = PositionLocationService.class.getDeclaredField("mAMapBgLocationListener");
        listener.setAccessible(true);
        AMapLocation failed = new AMapLocation("lbs");
        // A fix of location type 0 is not passed on; only the GPS-typed fix reaches the callback.
        failed.setLocationType(0);
        AMapLocation gps = new AMapLocation("gps");
        gps.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
        ((com.amap.api.location.AMapLocationListener) listener.get(service)).onLocationChanged(failed);
        ((com.amap.api.location.AMapLocationListener) listener.get(service)).onLocationChanged(gps);
        assertEquals(List.of(gps), received);
    }

    @Test
    public void downloadReportsProgressToOneHundredLandsTheFileOrFails() throws Exception {
        // The 30000-byte body has a nonzero last byte, so a truncated file would differ; throttled
        // at 10000 bytes per 10 ms it arrives in three chunks, which yields more than one progress
        // report.
        byte[] body = new byte[30000];
        body[29999] = 5;
        File dir = new File(app.getCacheDir(), "downloads");
        List<Integer> percents = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        DownloadUtil.OnDownloadListener listener = new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess() {
                ends.add("success");
            }

            public void onDownloading(ProgressInfo progress) {
                percents.add(progress.getPercent());
            }

            public void onDownloadFailed() {
                ends.add("failed");
            }
        };
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(body)).throttleBody(10000, 10, TimeUnit.MILLISECONDS));
            // The second download gets this 500 response, and the test expects it to end in
            // failed.
            server.enqueue(new MockResponse().setResponseCode(500));
            DownloadUtil.getInstance().download(server.url("/a").toString(), dir.getPath(), "a.bin", listener);
            // Polls up to 100 times at 50 ms, about five seconds, draining the main looper each
            // round so callbacks queued there can run.
            for (int i = 0; i < 100 && ends.isEmpty(); i++) {
                Thread.sleep(50);
                Page.idle();
            }
            DownloadUtil.getInstance().download(server.url("/b").toString(), dir.getPath(), "b.bin", listener);
            for (int i = 0; i < 100 && ends.size() < 2; i++) {
                Thread.sleep(50);
                Page.idle();
            }
        }
        assertEquals(List.of("success", "failed"), ends);
        // Progress must be reported more than once and end at exactly 100.
        assertTrue(percents.size() > 1);
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // The file must land under the given directory and name, byte for byte.
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.bin").toPath()));
    }
}
