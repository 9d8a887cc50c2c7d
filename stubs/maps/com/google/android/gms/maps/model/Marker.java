// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker. Two markers are equal only when they are
 * the same marker.
 */
public final class Marker {
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final Consumer<Marker> mOnRemove;

    /** onRemove is the map's hook that takes the marker (and its view) off the map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void remove() {
        mOnRemove.accept(this);
    }
}
