// Stand-in for Google Maps: keeps markers and camera, turns taps into positions.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final float START_ZOOM = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = START_ZOOM;
    private OnMapClickListener onMapClickListener;

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                    onMapClickListener.onMapClick(project(event.getX(), event.getY()));
                }
                return true;
            }
        });
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /**
     * The position under a point of the view, whose centre shows the camera target: the world's 360
     * degrees span 256 pixels at zoom 0, twice as many at each zoom level above.
     */
    private LatLng project(float x, float y) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
        return new LatLng(cameraTarget.latitude - (y - view.getHeight() / 2.0) * degreesPerPixel,
                cameraTarget.longitude + (x - view.getWidth() / 2.0) * degreesPerPixel);
    }
}
