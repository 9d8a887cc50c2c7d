// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A plain linear projection around the camera target, which sits at the centre of the map view.
 * At zoom z the world (360 degrees) is 256 * 2^z pixels wide, as on a tile map.
 */
public final class Projection {
    private final LatLng mTarget;
    private final double mPixelsPerDegree;
    private final int mCenterX;
    private final int mCenterY;

    Projection(CameraPosition camera, int width, int height) {
        mTarget = camera.target;
        mPixelsPerDegree = pixelsPerDegree(camera.zoom);
        mCenterX = width / 2;
        mCenterY = height / 2;
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(mCenterX + (location.longitude - mTarget.longitude) * mPixelsPerDegree),
                (int) Math.round(mCenterY - (location.latitude - mTarget.latitude) * mPixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mTarget.latitude - (point.y - mCenterY) / mPixelsPerDegree,
                mTarget.longitude + (point.x - mCenterX) / mPixelsPerDegree);
    }
}
