/*
 * Requests one location fix, preferring GPS over the network provider, and delivers it to the
 * callback on the main looper as a GPSCoordinates pair. When neither provider is enabled, or the
 * request throws SecurityException for lack of permission, the callback still runs once with null.
 * That null is posted to the main thread, not passed inline.
 */
package br.usp.campus_usp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Pede uma única posição por chamada e a entrega na thread principal. Sem provedor ligado ou sem
 * permissão, entrega null.
 */
public class SingleLocationProvider {

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    public static void requestSingleUpdate(final Context context, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        // Only the enabled state is checked; GPS wins when both are on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        try {
            if (provider != null) {
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
                    }
                }, Looper.getMainLooper());
                // Skips the null fallback; the listener answers later on the main looper.
                return;
            }
        } catch (SecurityException e) {
            // Falls through to the null delivery below.
            MyLog.e("SingleLocationProvider", e.toString());
        }
        // Posting keeps the failure path asynchronous like the success path, so the caller sees
        // the result only after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNewLocationAvailable(null);
            }
        });
    }

    /**
     * Latitude and longitude as read from Location, fixed at construction.
     */
    public static class GPSCoordinates {
        private final double latitude;
        private final double longitude;

        public GPSCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
