// Stand-in for the Google Maps add-on's MapController: sets the MapView's zoom and centre.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
        mapView.invalidate();
        return zoomLevel;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }
}
