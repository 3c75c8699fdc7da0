/*
 * Holds one track point stored with LitePal: a date, a longitude and a latitude, all kept as
 * strings. Values are written through the three-argument constructor and read back through the
 * getters.
 */
package com.cyvetix.tourapp.model;

import org.litepal.crud.LitePalSupport;

/**
 * 轨迹定位点 (BD-09), saved with LitePal and handed to the page as JSON.
 */
public class LocationPoi extends LitePalSupport {

    private String date;
    private String longitude;
    private String latitude;

    public LocationPoi() {
    }

    /**
     * Longitude comes before latitude here, which is the reverse of LocationChangeUtil's order.
     */
    public LocationPoi(String date, String longitude, String latitude) {
        this.date = date;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getDate() {
        return date;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
