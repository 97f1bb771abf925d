package com.android.ezpark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * ThisPark's map tab: the map centred on the park's "lat,lng" extra with the marker on it, or on
 * the current location when the extra is missing.
 */
public class ParkMap extends MapActivity {

	private MapView mapview;

	private MapController mc;

	private GeoPoint parkgeopoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkmap);

		mapview = (MapView) findViewById(R.id.parkmapview);
		mapview.setBuiltInZoomControls(true);
		mc = mapview.getController();
		mc.setZoom(17);

		String latlng = getIntent().getExtras().getString("KEY_PARKLATLNG");
		if (latlng == null) {
			parkgeopoint = new MyLocation(ParkMap.this).getLocationGeoPiont();
		} else {
			String[] ll = latlng.split(",");
			parkgeopoint = new GeoPoint((int) (Double.parseDouble(ll[0].trim()) * 1E6),
					(int) (Double.parseDouble(ll[1].trim()) * 1E6));
		}
		mc.animateTo(parkgeopoint);
		mapview.getOverlays().add(new ParkOverlay());
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	class ParkOverlay extends Overlay {
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Point p = mapView.getProjection().toPixels(parkgeopoint, new Point());
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
			// The marker's bottom centre sits on the park, as in Bzmap.
			canvas.drawBitmap(bmp, p.x - (bmp.getWidth() / 2), p.y - bmp.getHeight(), null);
		}
	}
}
