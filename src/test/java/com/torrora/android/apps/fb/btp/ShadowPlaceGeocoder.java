package com.torrora.android.apps.fb.btp;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder (named in robolectric.properties, so every test class keeps one sandbox):
 * for any fix, the addresses a test puts in {@code near}, at most as many as asked for; none by
 * default. The app makes its Geocoder itself, out of a test's reach.
 */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {

    public static List<Address> near = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(near.subList(0, Math.min(maxResults, near.size())));
    }
}
