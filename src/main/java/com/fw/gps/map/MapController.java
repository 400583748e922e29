/*
 * Declares the map operations that callers drive: markers, polylines, info windows, camera status,
 * zoom, map type, location and sensor display, and lifecycle forwarding. Four listener interfaces
 * let the map report back. Two tile URL templates are built from the app's package name, the
 * stored user id and the default locale. Their x, y and z values are filled through the %d
 * placeholders by String.format.
 */
package com.fw.gps.map;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;

import java.util.List;
import java.util.Locale;

public interface MapController {

    /**
     * Interface fields are implicitly static and final, so this string is built once, when the
     * interface is initialized. A later change of user id or locale is not picked up. The country
     * code is upper-cased, so an English/US default locale gives hl=en-US.
     */
    String tileUrlMap = "http://tiles.example/api/Tile?p=" + Application.getContext().getPackageName()
            + "&u=" + AppSettings.getInstance(Application.getContext()).getUserId()
            + "&lyrs=m&hl="
            + Locale.getDefault().getLanguage()
            + "-"
            + Locale.getDefault().getCountry().toUpperCase()
            + "&x=%d&y=%d&z=%d&scale=2";
    /**
     * Same template as tileUrlMap; only the lyrs value differs.
     */
    String tileUrlSatellite = "http://tiles.example/api/Tile?p=" + Application.getContext().getPackageName()
            + "&u=" + AppSettings.getInstance(Application.getContext()).getUserId()
            + "&lyrs=s,m&hl="
            + Locale.getDefault().getLanguage()
            + "-"
            + Locale.getDefault().getCountry().toUpperCase()
            + "&x=%d&y=%d&z=%d&scale=2";

    /**
     * Each listener is held one at a time, and its setter replaces the previous one.
     */
    interface MyLocationListener {
        void onMyLocation(GeoPoint point);
    }

    interface MapLoadedListener {

        void onMapLoaded();
    }

    interface MapStatusListener {
        void onMapStatusChanged(CameraUpdate mapStatus);
    }

    interface PopClickListener {
        void onPopClick(Marker2 item);
    }

    public void setZoom(float zoom);

    public void setMapStatus(CameraUpdate mapStatus);

    public void removePolyline(Polyline2 polyline);

    public void clearMap();

    public void setSensorEnabled(boolean enabled);

    public void removeMarker(Marker2 item);

    public void fitMarkers(List<GeoPoint> pts);

    public CameraUpdate getMapStatus();

    public float getMaxZoomLevel();

    public float getMinZoomLevel();

    public void addOrUpdateMarker(Marker2 item);

    public void showInfoWindow(Marker2 item);

    public void hideInfoWindow();

    public void addPolyline(Polyline2 polyline);

    public void setMapType(int key, int type);

    public void onDestroy();

    public void onPause();

    public void onResume();

    public void setMyLocationEnabled(boolean enabled);

    public void setOnFMapLoadedListener(MapLoadedListener listener);

    public void setOnFMapStatusChangedListener(MapStatusListener listener);

    public void setOnFMyLocationListener(MyLocationListener listener);

    public void setOnPopClickListener(PopClickListener listener);
}
