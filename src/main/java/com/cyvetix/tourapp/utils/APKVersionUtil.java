package com.cyvetix.tourapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class APKVersionUtil {

    /**
     * The app's versionName, empty when the package cannot be read.
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
