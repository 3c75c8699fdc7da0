package com.cyvetix.pmsetting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and runs the caller's success or failure runnable once Android
 * answers; the activity forwards onRequestPermissionsResult to onPermissionResult.
 */
public class PermissionRequestUtil {

    private static final SparseArray<Runnable[]> mPending = new SparseArray<>();

    public static void requestPermission(Activity activity, String[] permissions, int requestCode,
                                         Runnable onSuccess, Runnable onFailed) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onSuccess.run();
            return;
        }
        mPending.put(requestCode, new Runnable[]{onSuccess, onFailed});
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public static void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Runnable[] callbacks = mPending.get(requestCode);
        if (callbacks == null) {
            return;
        }
        mPending.remove(requestCode);
        // an empty result means the request was interrupted: nothing was granted
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        (granted ? callbacks[0] : callbacks[1]).run();
    }

    /**
     * True when the permission is granted.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
