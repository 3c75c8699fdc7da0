package com.cyvetix.commonutils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Reads an image file's EXIF date-time and GPS position.
 */
public class ImageInfoUtil {

    /**
     * The EXIF date-time, "yyyy:MM:dd HH:mm:ss", or "" when the image has none.
     */
    public static String getImageDateTime(String path) {
        try {
            String dateTime = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            return dateTime == null ? "" : dateTime;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The EXIF GPS position in decimal degrees as "POI (lng,lat)", or "" when the image has none.
     */
    public static String getImageGPSLocation(String path) {
        try {
            double[] latLong = new ExifInterface(path).getLatLong();
            return latLong == null ? "" : "POI (" + latLong[1] + "," + latLong[0] + ")";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
