/*
 * Covers adding a park. A logged-out user is asked to log in, the form is checked field by field,
 * and the park is posted once a point is marked. Bzmap centres on a geocoded address, or on the
 * phone's converted GPS fix, and returns the tapped point in microdegrees. Results are checked by
 * reading the server back through get.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddParkTest extends AppTestBase {

	/**
	 * This is the only street address DeviceGeocoder resolves, to 31.2311, 121.4739.
	 */
	private static final String ADDRESS = "上海市黄浦区人民大道120号";

	private static void fill(Activity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	/**
	 * Presses submit and returns the latest toast; no reset is needed because each expected
	 * message differs from the one before.
	 */
	private static String submitted(Add add) {
		add.findViewById(R.id.btn_add).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loggedOutUserIsAskedToLogIn() {
		start(Add.class, tab(start(Ezpark.class, launcher()), "add"));
		// With no stored user id, the Add tab opens the login dialog at once.
		assertEquals("登录", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void checkedParkWithItsPointIsPostedAndOpened() throws Exception {
		login("1");
		city("北京", "beijing");
		Add add = start(Add.class, tab(start(Ezpark.class, launcher()), "add"));
		fill(add, R.id.carpark_address, "北京市东城区王府井大街138号");
		add.findViewById(R.id.btn_bzmap).performClick();
		Intent bzmap = next(add);
		assertEquals(Bzmap.class.getName(), bzmap.getComponent().getClassName());
		assertEquals("北京市东城区王府井大街138号", bzmap.getStringExtra("KEY_ADDR"));
		// Submit stays disabled until Bzmap has returned a point.
		assertTrue(!add.findViewById(R.id.btn_add).isEnabled());
		// Bzmap's result extra holds "lat,lng" in microdegrees.
		shadowOf(add).receiveResult(bzmap, Activity.RESULT_OK, new Intent().putExtra("latlng", "39913800,116410300"));
		assertTrue(add.findViewById(R.id.btn_add).isEnabled());

		// With the address emptied, the name is checked first, then address, price and detail, in
		// that order.
		fill(add, R.id.carpark_address, "");
		assertEquals("请输入停车场名称", submitted(add));
		fill(add, R.id.carpark_name, "王府井停车场");
		assertEquals("请输入停车场地址", submitted(add));
		fill(add, R.id.carpark_address, "北京市东城区王府井大街138号");
		assertEquals("请输入停车价格", submitted(add));
		fill(add, R.id.carpark_price, "9");
		assertEquals("请输入停车场详细描述", submitted(add));
		fill(add, R.id.carpark_detail, "商场地下一层。");
		add.findViewById(R.id.btn_add).performClick();

		Intent[] opened = new Intent[1];
		// The lambda needs an effectively final variable, so the started intent is kept in a
		// one-slot array.
		waitFor(() -> (opened[0] = next(add)) != null);
		assertEquals(ThisPark.class.getName(), opened[0].getComponent().getClassName());
		String id = opened[0].getStringExtra("KEY_PARKID");
		// lid=1 names the logged-in user, who shows as the park's owner 老司机.
		String detail = get("http://www.parking.example/android/parkdetail.php?pid=" + id + "&lid=1");
		assertTrue(detail, detail.contains("<park_name>王府井停车场</park_name>") && detail.contains("<park_owner>老司机</park_owner>"));
		// The new park must be found by keyword in the saved city beijing; the keyword is
		// percent-encoded UTF-8.
		String found = get("http://www.citylots.example/android/search.php?kwds=%E7%8E%8B%E5%BA%9C%E4%BA%95&city=beijing&s=1&e=10&sort=0");
		// The park is stored in degrees, so 39913800 microdegrees reads back as 39.9138.
		assertTrue(found, found.contains("<park_id>" + id + "</park_id>") && found.contains("<park_latlng>39.9138,116.4103</park_latlng>"));
	}

	private static void tap(MapView map, float x, float y) {
		// Down and up share the down time t and lie 50 ms apart, so the map sees a tap.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static GeoPoint point(String latlng) {
		String[] ll = latlng.split(",");
		return new GeoPoint(Integer.parseInt(ll[0]), Integer.parseInt(ll[1]));
	}

	@Test
	public void mapCentresOnTheAddressAndReturnsTheTappedPoint() {
		Bzmap bzmap = start(Bzmap.class, new Intent(context(), Bzmap.class).putExtra("KEY_ADDR", ADDRESS));
		MapView map = (MapView) bzmap.findViewById(R.id.mapview);
		// Bzmap adds its single overlay only once the address lookup reports.
		waitFor(() -> map.getOverlays().size() == 1);
		GeoPoint address = new GeoPoint(31231100, 121473900);
		Point centre = map.getProjection().toPixels(address, new Point());
		// Centred within one pixel, allowing for integer rounding in the projection.
		assertTrue(Math.abs(centre.x - map.getWidth() / 2) <= 1 && Math.abs(centre.y - map.getHeight() / 2) <= 1);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

		// Taps 40 px to the right of and 30 px above the address point.
		tap(map, centre.x + 40, centre.y - 30);
		bzmap.findViewById(R.id.submitlatlng).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(bzmap).getResultCode());
		Point tapped = map.getProjection().toPixels(point(shadowOf(bzmap).getResultIntent().getStringExtra("latlng")), new Point());
		assertTrue(Math.abs(tapped.x - centre.x - 40) <= 1 && Math.abs(tapped.y - centre.y + 30) <= 1);

		// Reset moves the mark back to the address; back then cancels but still returns that
		// point.
		bzmap.findViewById(R.id.resetlatlng).performClick();
		bzmap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bzmap).getResultCode());
		assertEquals("31231100,121473900", shadowOf(bzmap).getResultIntent().getStringExtra("latlng"));

		// Before the lookup reports a point, submit and reset do nothing and back returns as a failed lookup does.
		DeviceGeocoder.slow = new CountDownLatch(1);
		// The finally releases the latch so the waiting lookup thread ends and later tests see no
		// delay.
		try {
			Bzmap early = start(Bzmap.class, new Intent(context(), Bzmap.class).putExtra("KEY_ADDR", ADDRESS));
			early.findViewById(R.id.submitlatlng).performClick();
			early.findViewById(R.id.resetlatlng).performClick();
			assertTrue(!early.isFinishing());
			early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(Activity.RESULT_FIRST_USER, shadowOf(early).getResultCode());
		} finally {
			DeviceGeocoder.slow.countDown();
			DeviceGeocoder.slow = null;
		}
	}

	@Test
	public void mapCentresOnThePhoneWhenTheAddressIsUnknown() {
		// The geocoder knows no "无名路", so Bzmap falls back to this fix converted to GCJ-02:
		// 31.2324, 121.4692 becomes 31230470, 121473737 in microdegrees.
		gpsFix(31.2324, 121.4692);
		Bzmap bzmap = start(Bzmap.class, new Intent(context(), Bzmap.class).putExtra("KEY_ADDR", "无名路"));
		MapView map = (MapView) bzmap.findViewById(R.id.mapview);
		waitFor(() -> map.getOverlays().size() == 1);
		bzmap.findViewById(R.id.submitlatlng).performClick();
		String latlng = shadowOf(bzmap).getResultIntent().getStringExtra("latlng");
		assertEquals("31230470,121473737", latlng);
	}
}
