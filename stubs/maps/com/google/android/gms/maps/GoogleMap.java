// Stand-in for Google Maps (a renderer that needs Google Play services), used so the app runs here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map: keeps its markers and camera. There are no tiles and no location layer; each marker is
 * shown as a row (its icon and title) in a scrolling list inside the fragment's FrameLayout.
 * Tapping a row shows the marker's info window at the bottom of the map, and tapping the info
 * window calls the OnInfoWindowClickListener. Tapping elsewhere on the map closes the info window.
 */
public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Returning true means the tap was handled, so no info window is shown. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Context mContext;
    private final FrameLayout mView;
    private final LinearLayout mMarkerList;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Marker, View> mMarkers = new LinkedHashMap<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private View mInfoWindow;
    private Marker mInfoWindowMarker;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;

    GoogleMap(FrameLayout view) {
        mContext = view.getContext();
        mView = view;
        ScrollView scroll = new ScrollView(mContext);
        scroll.setFillViewport(true);
        mMarkerList = new LinearLayout(mContext);
        mMarkerList.setOrientation(LinearLayout.VERTICAL);
        mMarkerList.setOnClickListener(v -> hideInfoWindow());
        scroll.addView(mMarkerList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mView.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker);
        View view = markerView(marker, options.getIcon());
        mMarkers.put(marker, view);
        mMarkerList.addView(view);
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(mMarkers.keySet())) {
            marker.remove();
        }
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        mCamera = update.resolve(width(), height());
    }

    /** Moves the camera when durationMs has passed, then calls callback.onFinish(). */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        mAnimationCallback = callback;
        mAnimation = () -> {
            mAnimation = null;
            mAnimationCallback = null;
            mCamera = update.resolve(width(), height());
            if (callback != null) callback.onFinish();
        };
        mHandler.postDelayed(mAnimation, durationMs);
    }

    public Projection getProjection() {
        return new Projection(mCamera, width(), height());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Nothing to show: the stand-in has no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Always null: the stand-in has no location layer. */
    public Location getMyLocation() {
        return null;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** Stops a running animateCamera; its callback gets onCancel. */
    void cancelAnimation() {
        if (mAnimation == null) return;
        mHandler.removeCallbacks(mAnimation);
        CancelableCallback callback = mAnimationCallback;
        mAnimation = null;
        mAnimationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void removeMarker(Marker marker) {
        View view = mMarkers.remove(marker);
        if (view != null) mMarkerList.removeView(view);
        if (marker == mInfoWindowMarker) hideInfoWindow();
    }

    private View markerView(final Marker marker, BitmapDescriptor icon) {
        int padding = dp(8);
        TextView view = new TextView(mContext);
        view.setText(marker.getTitle());
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        if (icon != null && icon.getResourceId() != 0) {
            Drawable drawable = mContext.getDrawable(icon.getResourceId());
            drawable.setBounds(0, 0, dp(32), dp(32));
            view.setCompoundDrawables(drawable, null, null, null);
            view.setCompoundDrawablePadding(padding);
        }
        view.setOnClickListener(v -> {
            // When the listener returns false, the real Maps API also moves the camera to centre
            // the marker before opening its info window; this stub only opens the info window and
            // leaves mCamera as it is.
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        return view;
    }

    /**
     * The adapter's getInfoWindow view is the whole window; otherwise its getInfoContents view, or
     * the marker's title and snippet, is put in a white frame.
     */
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View content = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
        FrameLayout window = new FrameLayout(mContext);
        if (content == null) {
            content = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoContents(marker);
            if (content == null) content = defaultInfoContents(marker);
            window.setBackgroundColor(Color.WHITE);
            window.setPadding(dp(8), dp(8), dp(8), dp(8));
        }
        if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
        // The real Maps API draws the info window as a still image above its marker, so taps reach
        // only the whole window. Here the content is a live view at the bottom of the frame, and
        // its own child views can take clicks.
        window.addView(content);
        window.setOnClickListener(v -> {
            if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(marker);
        });
        mView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mInfoWindow = window;
        mInfoWindowMarker = marker;
    }

    private void hideInfoWindow() {
        if (mInfoWindow == null) return;
        mView.removeView(mInfoWindow);
        mInfoWindow = null;
        mInfoWindowMarker = null;
    }

    private View defaultInfoContents(Marker marker) {
        LinearLayout contents = new LinearLayout(mContext);
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mContext);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(mContext);
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            contents.addView(snippet);
        }
        return contents;
    }

    /** The view's size once laid out, else the screen's. */
    private int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : mContext.getResources().getDisplayMetrics().heightPixels;
    }

    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
