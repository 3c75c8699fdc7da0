/*
 * Drives PrivacyActivity under Robolectric through its two panels: an agreement panel whose tabs
 * load two URLs into one WebView, and a permission panel listing five items that can each be
 * toggled. The tests check that cancelling finishes without storing agreement, that agreeing is
 * stored in SharePreferenceManager so a later launch opens straight at the permission panel, and
 * that the final accept requests only the permissions of toggled rows and then starts
 * MainWebActivity whatever the answer. Stored flags carry over to later launches within the same
 * test, which is how each test checks what an earlier click remembered.
 */
package com.cyvetix.tourapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cyvetix.tourapp.activity.MainWebActivity;
import com.cyvetix.tourapp.activity.PrivacyActivity;
import com.cyvetix.tourapp.manager.SharePreferenceManager;
import com.cyvetix.tourapp.model.PrivacyModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * Agreement tab URL: loaded on launch, because the protocol tab is the default, and loaded
     * again when that tab is reselected.
     */
    private static final String PROTOCOL = "https://portal.example/user-e-qfy-protocol.html?sysId=e-qfy";

    /**
     * setup() runs create, start, resume and visible, so views and click listeners exist before
     * the test clicks anything.
     */
    private PrivacyActivity launch() {
        return Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    }

    private static int visibility(PrivacyActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchShowsAgreementTabsSwitchPagesAndCancelRemembersNothing() {
        PrivacyActivity activity = launch();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ll_protocol));
        assertEquals(View.GONE, visibility(activity, R.id.ll_permission));
        assertEquals(PROTOCOL, shadowOf(webView).getLastLoadedUrl());

        // Switching tabs reloads the same WebView with the privacy URL and swaps the underline
        // views; the unselected one becomes INVISIBLE, not GONE.
        activity.findViewById(R.id.rb_privacy).performClick();
        assertEquals("https://portal.example/user-e-qfy-privacy.html?sysId=e-qfy", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.view_privacy));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.view_protocol));

        activity.findViewById(R.id.rb_protocol).performClick();
        assertEquals(PROTOCOL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.view_protocol));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.view_privacy));

        // Cancel must finish the activity and leave isPrivacyAgree false; the fresh launch at the
        // end still opening on the agreement panel shows nothing was stored.
        activity.findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse((Boolean) SharePreferenceManager.get("isPrivacyAgree", false));
        assertEquals(View.VISIBLE, visibility(launch(), R.id.ll_protocol));
    }

    @Test
    public void agreeIsRememberedAndOpensThePermissionPanel() {
        PrivacyActivity activity = launch();
        activity.findViewById(R.id.tv_accept_protocol).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.ll_protocol));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ll_permission));
        // The permission panel's list adapter holds exactly five items.
        assertEquals(5, ((ListView) activity.findViewById(R.id.lv_privacy)).getAdapter().getCount());

        // A second launch reads the stored agreement, opens directly at the permission panel, and
        // does not finish, since isFirstApplication has not been cleared yet.
        PrivacyActivity later = launch();
        assertEquals(View.GONE, visibility(later, R.id.ll_protocol));
        assertEquals(View.VISIBLE, visibility(later, R.id.ll_permission));
        assertFalse(later.isFinishing());
    }

    /**
     * Builds a new row view for the position, clicks its accept icon, then drains the main looper
     * so posted updates apply; because each row is new, callers check the model or build another
     * row instead of reusing this one.
     */
    private static void tapAccept(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.iv_privacy_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAnItemsAcceptIconFlipsItsStateAndIconInPlace() {
        PrivacyActivity activity = launch();
        ListView list = activity.findViewById(R.id.lv_privacy);
        tapAccept(list, 2);
        // Position 2 is the third item in the fixed order asserted at the end of this test.
        PrivacyModel camera = (PrivacyModel) list.getAdapter().getItem(2);
        assertEquals("相机", camera.getName());
        assertTrue(camera.isAccept());
        assertFalse(((PrivacyModel) list.getAdapter().getItem(1)).isAccept());
        // A freshly built row shows the drawable matching the model's current state, so the icon
        // is chosen from the model when the row is bound.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.privacy_accept,
                shadowOf(row.findViewById(R.id.iv_privacy_accept).getBackground()).getCreatedFromResId());

        // A second tap on the same row toggles the model back and the icon follows.
        tapAccept(list, 2);
        assertFalse(((PrivacyModel) list.getAdapter().getItem(2)).isAccept());
        row = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.privacy_unaccept,
                shadowOf(row.findViewById(R.id.iv_privacy_accept).getBackground()).getCreatedFromResId());
        // Toggling never reorders the items; the five names stay in this order.
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = ((PrivacyModel) list.getAdapter().getItem(i)).getName();
        }
        assertArrayEquals(new String[]{"位置信息", "存储", "相机", "读取设备信息", "安装应用"}, names);
    }

    @Test
    public void acceptAsksOnlyForTheAcceptedItemsThenOpensTheMainPageEvenWhenDenied() {
        PrivacyActivity activity = launch();
        ListView list = activity.findViewById(R.id.lv_privacy);
        // Rows 0, 2 and 4 are toggled, yet the request holds exactly four permissions, the three
        // location ones and CAMERA, so row 4 adds nothing to it.
        tapAccept(list, 0);
        tapAccept(list, 2);
        tapAccept(list, 4);
        activity.findViewById(R.id.tv_accept).performClick();

        // Pressing accept clears isFirstApplication before any permission answer arrives.
        assertFalse((Boolean) SharePreferenceManager.get("isFirstApplication", true));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric also records the system permission screen as a started activity; reading it
        // here leaves the main-page intent as the next one.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // One denial for each of the four requested permissions; the main page still opens.
        int[] denied = new int[4];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With isFirstApplication cleared, a new launch skips both panels, starts MainWebActivity
        // and finishes at once.
        PrivacyActivity later = launch();
        assertEquals(MainWebActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void acceptWithNothingAcceptedAsksNothingAndOpensTheMainPage() {
        PrivacyActivity activity = launch();
        activity.findViewById(R.id.tv_accept).performClick();
        // With no row toggled, accept requests nothing and goes straight to the main page.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(MainWebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
