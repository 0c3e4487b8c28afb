// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps): the map's state (markers, camera, map type,
// UI settings, listeners) without tiles. Camera moves report start and then idle; taps on the view hit markers
// or the map.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final float TAP_RADIUS_DP = 24;

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = 1;
    private boolean mTrafficEnabled;
    private View mView;
    private boolean mIdlePending;

    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;

    GoogleMap() {
    }

    void setView(View view) {
        mView = view;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    /**
     * This listener is stored but never called, unlike the library, which calls it when a shown
     * info window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(getProjection());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        mCameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        idleLater();
    }

    /** Tells the idle listener, once, on the main looper that the camera has stopped. */
    void idleLater() {
        if (mIdlePending) {
            return;
        }
        mIdlePending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mIdlePending = false;
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        synchronized (mMarkers) {
            mMarkers.add(marker);
        }
        return marker;
    }

    public void clear() {
        List<Marker> markers;
        synchronized (mMarkers) {
            markers = new ArrayList<Marker>(mMarkers);
        }
        for (Marker marker : markers) {
            marker.remove();
        }
    }

    public Projection getProjection() {
        int width = mView != null ? mView.getWidth() : 0;
        int height = mView != null ? mView.getHeight() : 0;
        float density = mView != null ? mView.getResources().getDisplayMetrics().density : 1;
        return new Projection(mCameraPosition, width, height, density);
    }

    /** A tap at (x, y) on the map's view: the topmost marker there is clicked, else the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        List<Marker> markers;
        synchronized (mMarkers) {
            markers = new ArrayList<Marker>(mMarkers);
        }
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= TAP_RADIUS_DP * projection.density) {
                hit = marker;
            }
        }
        if (hit != null) {
            // When the listener returns false or is absent, the library moves the camera to the
            // marker and shows its info window, but this stub only shows the info window and
            // leaves the camera where it is.
            if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
            return;
        }
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
