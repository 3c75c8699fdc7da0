package com.cyvetix.tourapp.model;

/**
 * One uploaded image: name comes from the upload reply, the rest is filled in from the local file.
 */
public class UploadImageInfo {

    private String name;
    private String path;
    private String dateTime;
    private String modifyDate;
    private double lng;
    private double lat;
    private String address;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
