// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
