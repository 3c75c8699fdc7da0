/*
 * Runs the page's trajectory flow end to end against the real PositionLocationService. The
 * activity requests background location, binds the service, and queues each new GPS fix. The page
 * drains the queue with getTrajectoryData and stops tracking. A new activity then reads the stored
 * points back. awaitQueued feeds simulated fixes until a point is queued, and the assertions check
 * that an unchanged fix is not queued again.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.LocationManager;
import android.os.Looper;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.service.PositionLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrajectoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Plays the GPS device until the page's trajectory queue holds a point.
     */
    private String awaitQueued(MainWebActivity activity, double lat, double lng) throws InterruptedException {
        // Up to 100 rounds of about 100 ms of real time each, so roughly ten seconds before giving
        // up.
        for (int i = 0; i < 100; i++) {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(LocationTest.gpsFix(lat, lng));
            // A real sleep gives any background work time to run, and idling the main looper then
            // delivers what it posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getTrajectoryData();
            String js = Page.js(activity);
            if (js.startsWith("javascript:$appLJH.trajectoryDataReturn(")) {
                // Answers the script's evaluation callback with "null", as a page returning
                // nothing would, before handing back the queued script.
                shadowOf(Page.webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
                return js;
            }
        }
        throw new AssertionError("nothing queued");
    }

    @Test
    public void trajectoryBindsTheServiceQueuesEachChangedFixOnceAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainWebActivity activity = Page.open();
        // Starting with interval "300" and fine and coarse location already granted asks only for
        // background location, as the next assertion checks.
        activity.startTrajectoryLocate("300");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A real service instance is registered as the target of bindService, so the activity's
        // binding reaches its binder.
        PositionLocationService service = Robolectric.buildService(PositionLocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PositionLocationService.class), service.onBind(null));
        Page.answerPermissions(activity, true);
        assertEquals("javascript:$appLJH.startTrajectoryReturn()", Page.js(activity));

        String first = awaitQueued(activity, 30.25, 120.15);
        assertTrue(first.contains("\"latitude\":\"30.25"));
        // Device info followed by an empty queue read must leave the device-info script last; the
        // first fix was already taken, so nothing new is queued.
        activity.getDeviceInfo();
        activity.getTrajectoryData();
        assertEquals("javascript:phoneDeviceInfoFeedback('Android')", Page.js(activity));

        // After the interval change, a fix about 0.0005 degrees away must be queued as a new
        // point.
        activity.setupLocateInterval("200");
        String second = awaitQueued(activity, 30.2505, 120.1505);
        // Counting "longitude" through split: one point gives two parts, so the result is 1.
        assertEquals(1, second.split("longitude").length - 1);
        assertNotEquals(first.substring(first.indexOf("longitude")), second.substring(second.indexOf("longitude")));

        activity.stopTrajectoryLocate();
        assertEquals("javascript:$appLJH.stopTrajectoryReturn()", Page.js(activity));
        // Stopping must release exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        MainWebActivity recreated = Page.open();
        recreated.getAllTrajectoryData();
        String all = Page.js(recreated);
        assertTrue(all.startsWith("javascript:$appLJH.trajectoryAllDataReturn([{"));
        // The two queued fixes persist beyond the activity, so a fresh activity's full query
        // returns both.
        assertEquals(2, all.split("longitude").length - 1);
    }
}
