/*
 * Robolectric test of MainWebActivity's current-location flow. The shadow LocationManager switches
 * providers and feeds GPS fixes. Page opens the activity and answers its permission requests.
 * fixUntil repeats a fix until the page is sent a result script.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvetix.tourapp.activity.MainWebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager, through which the test switches providers and injects
     * fixes.
     */
    private final ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));

    /**
     * Builds a fresh GPS fix with accuracy, wall and realtime clocks and a satellite count, so it
     * resembles a real device reading.
     */
    static Location gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // a fix with no altitude, bearing or speed counts as mocked for AMap
        fix.setAltitude(12);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 6);
        fix.setExtras(extras);
        return fix;
    }

    /**
     * Plays the GPS device: sends the fix until the app evaluates a script starting with prefix.
     */
    private String fixUntil(MainWebActivity activity, Location fix, String prefix) throws InterruptedException {
        // Sends up to 50 fixes, each followed by four 50 ms polls, so the search gives up after
        // about 10 seconds of real sleeping.
        for (int i = 0; i < 50; i++) {
            locationManager.simulateLocation(fix);
            for (int j = 0; j < 4; j++) {
                // The real sleep lets background threads run, and idleFor then runs main-looper
                // work that falls due within the next 50 ms.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                String js = Page.js(activity);
                if (js.startsWith(prefix)) {
                    return js;
                }
            }
        }
        // Reaching this point means no poll saw a script with the prefix.
        throw new AssertionError("no " + prefix);
    }

    @Test
    public void currentLocationNeedsLocationOnAndPermissionThenAnswersOneBd09Fix() throws Exception {
        // With both providers off, the request should stop at the location-services tip.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainWebActivity activity = Page.open();
        activity.startCurrentLocate();
        assertEquals("定位功能", Page.tipTitle());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.startCurrentLocate();
        // With the providers on, the activity asks for coarse and then fine location, in that
        // order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Page.answerPermissions(activity, false);
        assertEquals("定位权限", Page.tipTitle());

        activity.startCurrentLocate();
        Page.answerPermissions(activity, true);
        String js = fixUntil(activity, gpsFix(30.25, 120.15), "javascript:$appLJH.phonePoiReturn(");
        // Takes the text from the opening parenthesis up to just before the final character, then
        // drops that parenthesis. For example, "…phonePoiReturn({...})" becomes "{...}".
        JSONObject poi = new JSONObject(js.substring(js.indexOf('('), js.length() - 1).replaceAll("^\\(", ""));
        // Six decimals are expected, and the shifted longitude must fall between 120.15 and
        // 120.17.
        assertTrue(poi.getString("lng").matches("120\\.1[5-7]\\d{4}"));
        assertTrue(poi.getString("lat").matches("30\\.2[5-6]\\d{4}"));
        // The expected sum is 120.15 + 0.0047 + 0.0065 = 120.1612, allowing 0.002 either side.
        double lng = Double.parseDouble(poi.getString("lng"));
        // WGS-84 to GCJ-02 shifts this point about 0.0047 east, BD-09 another 0.0065
        assertEquals(120.15 + 0.0047 + 0.0065, lng, 0.002);
    }
}
