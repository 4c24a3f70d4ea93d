// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps is not served
// for the support library). It keeps the markers, the camera, the settings and the listeners. The
// SupportMapFragment stand-in shows each marker as a button with its title: a tap runs the marker
// click listener and, unless that consumes it, centres the camera on the marker and shows its info
// window (from the InfoWindowAdapter) under the button.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LinearLayout markerList;
    private View infoWindow;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (markerList != null) {
            addMarkerButton(marker);
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindow = null;
        if (markerList != null) {
            markerList.removeAllViews();
        }
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Only stored here, while the real map changes what it draws.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Google Maps throws SecurityException without a location permission, but this stub only
     * stores the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called by SupportMapFragment with the list that shows the markers (null when it goes). */
    void setMarkerList(LinearLayout list) {
        markerList = list;
        infoWindow = null;
        if (list != null) {
            list.removeAllViews();
            for (Marker marker : markers) {
                addMarkerButton(marker);
            }
        }
    }

    private void addMarkerButton(final Marker marker) {
        Button button = new Button(markerList.getContext());
        button.setText(marker.getTitle());
        button.setTag(marker);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(marker);
            }
        });
        markerList.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The default behaviour of a map: centre on the marker and open its info window.
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                camera != null ? camera.zoom : 14));
        showInfoWindow(marker);
    }

    private void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView title = new TextView(markerList.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (infoWindow != null) {
            markerList.removeView(infoWindow);
        }
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        int index = 0;
        for (int i = 0; i < markerList.getChildCount(); i++) {
            if (markerList.getChildAt(i).getTag() == marker) {
                index = i + 1;
            }
        }
        markerList.addView(window, index, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = window;
    }
}
