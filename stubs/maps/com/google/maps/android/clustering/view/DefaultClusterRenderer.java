// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/** Draws each item as one marker; subclasses adjust the marker in onBeforeClusterItemRendered. */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap mMap;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Fills the title and snippet from the item, where they are not set yet. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (markerOptions.getTitle() == null) markerOptions.title(item.getTitle());
        if (markerOptions.getSnippet() == null) markerOptions.snippet(item.getSnippet());
    }

    /** Called by ClusterManager: adds the item's marker to the map. */
    public Marker renderItem(T item) {
        MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, markerOptions);
        return mMap.addMarker(markerOptions);
    }
}
