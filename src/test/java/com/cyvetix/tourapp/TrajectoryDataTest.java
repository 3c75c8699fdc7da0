/*
 * Checks that trajectory points stored as LocationPoi rows reach the page in the order they were
 * saved, and that clearing the store leaves the page an empty array. Both saved rows exist before
 * the activity opens, and each getAllTrajectoryData call is read back through Page.js.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertEquals;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.model.LocationPoi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrajectoryDataTest {

    @Test
    public void allSavedPointsComeBackInOrderUntilCleared() {
        // Constructor arguments are date, longitude, latitude, and the expected JSON keeps that
        // same field order.
        new LocationPoi("2026-12-17 09:00:00", "120.161", "30.253").save();
        new LocationPoi("2026-12-17 09:00:10", "120.162", "30.254").save();
        MainWebActivity activity = Page.open();
        activity.getAllTrajectoryData();
        assertEquals("javascript:$appLJH.trajectoryAllDataReturn(["
                + "{\"date\":\"2026-12-17 09:00:00\",\"longitude\":\"120.161\",\"latitude\":\"30.253\"},"
                + "{\"date\":\"2026-12-17 09:00:10\",\"longitude\":\"120.162\",\"latitude\":\"30.254\"}])", Page.js(activity));

        // After the clear, the same query must produce an empty JSON array rather than no answer
        // at all.
        activity.clearTrajectoryData();
        activity.getAllTrajectoryData();
        assertEquals("javascript:$appLJH.trajectoryAllDataReturn([])", Page.js(activity));
    }
}
