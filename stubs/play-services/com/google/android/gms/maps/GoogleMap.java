/*
 * Stand-in for Google Maps' map (no map renderer here): keeps the camera, traffic and my-location
 * state and writes it on the placeholder view of its SupportMapFragment.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    private final TextView view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private boolean trafficEnabled;
    private boolean myLocationEnabled;

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        show();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        show();
    }

    /**
     * Moves at once, unlike Google Maps, which animates the camera over time; here
     * getCameraPosition returns the new target right after this call.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void show() {
        view.setText(String.format(java.util.Locale.US, "Map (stand-in)\n%.4f, %.4f  zoom %.0f\ntraffic %s, my location %s",
                camera.target.latitude, camera.target.longitude, camera.zoom,
                trafficEnabled ? "on" : "off", myLocationEnabled ? "on" : "off"));
    }
}
