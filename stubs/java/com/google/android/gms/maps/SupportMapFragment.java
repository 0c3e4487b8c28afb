// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps), on the support-v4 Fragment: a plain
// view for the map; getMapAsync callbacks get the GoogleMap on the main looper once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();
    // One map for the fragment's life, shown in each view it creates.
    private GoogleMap mMap;

    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        if (mMap != null) {
            deliverLater();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        final MapView view = new MapView(inflater.getContext(), mMap);
        mMap.setView(view);
        deliverLater();
        // The map has loaded once its view is laid out; like a real map it then reports the camera idle.
        view.post(new Runnable() {
            @Override
            public void run() {
                mMap.idleLater();
            }
        });
        return view;
    }

    private void deliverLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mCallbacks);
                mCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    private static final class MapView extends FrameLayout {
        private final GoogleMap mMap;

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        }

        // Like a real map surface, it takes the space it is given (an empty FrameLayout would wrap to nothing).
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mMap.onTap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
