// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one marker per item (no grouping into clusters). The markers are drawn again through the
 * renderer whenever the items change and when a renderer is set; a tap on one of them goes to the
 * OnClusterItemClickListener, and returning false from it shows the info window.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final List<T> mItems = new ArrayList<>();
    private final Map<Marker, T> mMarkers = new HashMap<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
        map.setOnMarkerClickListener(this);
    }

    public void clearItems() {
        mItems.clear();
        render();
    }

    public void addItems(Collection<T> items) {
        mItems.addAll(items);
        render();
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
        render();
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mMarkers.get(marker);
        return item != null && mOnClusterItemClickListener != null
                && mOnClusterItemClickListener.onClusterItemClick(item);
    }

    /** Removes the markers added before and adds one per item through the renderer. */
    private void render() {
        for (Marker marker : mMarkers.keySet()) {
            marker.remove();
        }
        mMarkers.clear();
        for (T item : mItems) {
            mMarkers.put(mRenderer.renderItem(item), item);
        }
    }
}
