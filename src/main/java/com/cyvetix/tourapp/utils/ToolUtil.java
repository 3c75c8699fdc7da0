/*
 * Shows a short toast with the given message in the given context.
 */
package com.cyvetix.tourapp.utils;

import android.content.Context;
import android.widget.Toast;

public class ToolUtil {

    public static void createToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
