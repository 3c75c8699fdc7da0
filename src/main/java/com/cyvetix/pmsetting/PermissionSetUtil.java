/*
 * Reports as ENABLE (1) or 0 whether the device's GPS or network location provider is switched on.
 */
package com.cyvetix.pmsetting;

import android.content.Context;
import android.location.LocationManager;

public class PermissionSetUtil {

    public static final int ENABLE = 1;

    /**
     * ENABLE when the GPS or the network location provider is on, else 0.
     */
    public static int isMobileLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider alone is enough; 0 comes back only when both are off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return ENABLE;
        }
        return 0;
    }
}
