// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps): the camera moves the code makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                return new CameraPosition(target, zoom, current.camera.tilt, current.camera.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                return new CameraPosition(current.camera.target, zoom, current.camera.tilt, current.camera.bearing);
            }
        };
    }

    // Centres the bounds at the largest zoom that fits them, padding pixels in from each edge of the map's
    // view; the view must have been laid out.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Unlike the library, whose bounds update gives a camera with tilt 0 and bearing 0, this
        // one keeps the current tilt and bearing.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                if (current.width == 0 || current.height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                int width = current.width - 2 * padding;
                int height = current.height - 2 * padding;
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double zoomAt1 = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12))
                        / current.worldSize(0);
                float zoom = (float) (Math.log(zoomAt1) / Math.log(2));
                LatLng target = Projection.fromWorld(((west + east) / 2) % 1.0, (north + south) / 2);
                return new CameraPosition(target, zoom, current.camera.tilt, current.camera.bearing);
            }
        };
    }
}
