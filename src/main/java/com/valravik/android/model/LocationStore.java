/*
 * Plain holder of the last known position; only latitude has a starting value, while longitude and
 * altitude start at 0.
 */
package com.valravik.android.model;

/**
 * The last known location. A latitude of -1 means none was stored yet.
 */
public class LocationStore {
    private double latitude = -1;
    private double longitude;
    private double altitude;

    public double getLatitude() {
        return latitude;
    }

    /**
     * Setting -1 makes the store read as empty again.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
