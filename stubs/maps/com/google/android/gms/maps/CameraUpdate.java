// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a given position, or to fit some bounds inside the map view. */
public final class CameraUpdate {
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
        mBounds = null;
        mPadding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        mPosition = null;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition resolve(int width, int height) {
        if (mPosition != null) return mPosition;
        double spanLat = mBounds.northeast.latitude - mBounds.southwest.latitude;
        double spanLng = mBounds.northeast.longitude - mBounds.southwest.longitude;
        double pixelsPerDegree = Math.min(Math.max(1, width - 2 * mPadding) / spanLng,
                Math.max(1, height - 2 * mPadding) / spanLat);
        double zoom = Math.log(pixelsPerDegree * 360 / 256) / Math.log(2);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(mBounds.getCenter(), (float) zoom, 0, 0);
    }
}
