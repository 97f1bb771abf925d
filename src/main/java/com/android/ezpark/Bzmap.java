/*
 * Lets the user pick a map point for the address passed as KEY_ADDR and returns it to the caller
 * as a string. onCreate sets up a MapView at zoom 17 and starts getGeoByAddress, which geocodes
 * the address on a worker thread and falls back to MyLocation's point. It reports through handler,
 * which centres the map and draws the marker. addrgeopoint holds the looked-up point and
 * newgeopoint holds the chosen one. Map taps move newgeopoint, reset puts it back to addrgeopoint,
 * and submit or back returns it under "latlng". Each marker change clears the overlay list first,
 * so the map holds at most one marker.
 */
package com.android.ezpark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;
import java.util.Locale;

public class Bzmap extends MapActivity {

	private MapView mapview;

	private MapController mc;

	private MyLocation mylocation;

	private GeoPoint addrgeopoint, newgeopoint;

	/**
	 * Runs the worker's reports on the UI thread. Code -1 means the lookup failed and ends the
	 * activity with RESULT_FIRST_USER and no point. Codes 1 (geocoded address) and 2 (fallback
	 * location) both centre the map and place the marker. The code 0 sent at the start has no
	 * case.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case -1:
				setResult(RESULT_FIRST_USER);
				Bzmap.this.finish();
				break;

			case 1:
				newgeopoint = addrgeopoint;
				mc.animateTo(newgeopoint);
				showMarker();
				break;

			case 2:
				newgeopoint = addrgeopoint;
				mc.animateTo(newgeopoint);
				showMarker();
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bzmap);

		mylocation = new MyLocation(Bzmap.this);

		mapview = (MapView) findViewById(R.id.mapview);

		mapview.setBuiltInZoomControls(true);

		mapview.invalidate();

		mc = mapview.getController();

		mc.setZoom(17);

		// 获取Extras
		Bundle extras = getIntent().getExtras();
		String address = extras.getString("KEY_ADDR");

		getGeoByAddress(address);

		Button btn_submit = (Button) findViewById(R.id.submitlatlng);
		Button btn_reset = (Button) findViewById(R.id.resetlatlng);

		btn_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the lookup reports a point there is nothing to return.
				if (newgeopoint == null)
					return;
				Bundle mBundle = new Bundle();
				mBundle.putString("latlng", newgeopoint.toString());
				// Returns the point string on the same intent that started this activity.
				Bzmap.this.setResult(RESULT_OK,
						getIntent().putExtras(mBundle));
				Bzmap.this.finish();
			}
		});

		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (addrgeopoint == null)
					return;
				newgeopoint = addrgeopoint;
				List<Overlay> listOverlays = mapview.getOverlays();
				listOverlays.clear();
				listOverlays.add(new MyOverlay(newgeopoint));
				mc.animateTo(newgeopoint);
			}
		});

	}

	private void showMarker() {
		List<Overlay> listOverlays = mapview.getOverlays();
		listOverlays.clear();
		listOverlays.add(new MyOverlay(newgeopoint));
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	class MyOverlay extends Overlay {
		private GeoPoint gp;

		public MyOverlay(GeoPoint gp) {
			this.gp = gp;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();
			Point p = new Point();
			projection.toPixels(gp, p);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.marker);
			// Anchors the marker's bottom centre on the point. For example, a 32 by 48 bitmap at
			// pixel (100, 200) is drawn from (84, 152).
			canvas.drawBitmap(bmp, p.x - (bmp.getWidth() / 2), p.y
					- bmp.getHeight(), null);
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapview) {
			newgeopoint = p;
			List<Overlay> listOverlays = mapview.getOverlays();
			listOverlays.clear();
			listOverlays.add(new MyOverlay(newgeopoint));
			return true;
		}

	}

	private void getGeoByAddress(final String address) {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
				try {
					// A null address throws here inside the try, so it ends the activity through
					// code -1.
					if (!address.equals("")) {
						Geocoder fwdGeocoder = new Geocoder(Bzmap.this, Locale.getDefault());
						List<Address> lstAddress = fwdGeocoder.getFromLocationName(address, 1);
						if (!lstAddress.isEmpty()) {
							Address adsLocation = lstAddress.get(0);
							// GeoPoint takes integer microdegrees. For example, a latitude of
							// 31.2304 becomes 31230400, and the int cast truncates any remaining
							// fraction.
							double geoLatitude = adsLocation.getLatitude() * 1E6;
							double geoLongitude = adsLocation.getLongitude() * 1E6;
							addrgeopoint = new GeoPoint((int) geoLatitude,
									(int) geoLongitude);
							msg = handler.obtainMessage(1);
							handler.sendMessage(msg);
							return;
						}
					}
					// 地址为空或查不到时使用当前位置
					addrgeopoint = mylocation.getLocationGeoPiont();
					msg = handler.obtainMessage(2);
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg = handler.obtainMessage(-1);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back still returns the current point, but with RESULT_CANCELED so the caller can tell it
		// from submit. Before the lookup reports a point, back returns as a failed lookup does.
		if (keyCode == KeyEvent.KEYCODE_BACK && newgeopoint == null) {
			setResult(RESULT_FIRST_USER);
			Bzmap.this.finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle mBundle = new Bundle();
			mBundle.putString("latlng", newgeopoint.toString());
			setResult(RESULT_CANCELED,
					getIntent().putExtras(mBundle));
			Bzmap.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
