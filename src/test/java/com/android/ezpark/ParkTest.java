/*
 * Checks ThisPark and its tabs. Each tab gets the park's id, name and latlng, and the detail tab
 * formats the server's fields and offers a retry when loading fails. The map tab centres on the
 * park or, without a latlng, on the phone.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ParkServer;

@RunWith(RobolectricTestRunner.class)
public class ParkTest extends AppTestBase {

	static ThisPark thisPark(String id, String name, String latlng) {
		Intent intent = new Intent(context(), ThisPark.class).putExtra("KEY_PARKID", id).putExtra("KEY_PARKNAME", name);
		// A null latlng leaves the extra out, as when Add opens a new park.
		return start(ThisPark.class, latlng == null ? intent : intent.putExtra("KEY_PARKLATLNG", latlng));
	}

	static ParkDetail detail(String id) {
		ParkDetail detail = start(ParkDetail.class, tab(thisPark(id, "", null), "detail"));
		// Waits for either outcome, so the failure test can use this helper too.
		waitFor(() -> shown(detail, R.id.viewdetail) || shown(detail, R.id.loaderror));
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int rating(ImageView view) {
		// The rating image is told apart by the resource it was made from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void parkPageHandsEachTabTheParkIdNameAndLatlng() {
		ThisPark park = thisPark("1", "人民广场地下停车场", "31.2311,121.4739");
		assertEquals("人民广场地下停车场", park.getTitle().toString());
		String[] tags = {"detail", "comment", "map"};
		Class<?>[] tabs = {ParkDetail.class, ParkComment.class, ParkMap.class};
		for (int i = 0; i < 3; i++) {
			Intent intent = tab(park, tags[i]);
			assertEquals(tabs[i].getName(), intent.getComponent().getClassName());
			assertEquals("1", intent.getStringExtra("KEY_PARKID"));
			assertEquals("人民广场地下停车场", intent.getStringExtra("KEY_PARKNAME"));
			assertEquals("31.2311,121.4739", intent.getStringExtra("KEY_PARKLATLNG"));
		}
	}

	@Test
	public void detailShowsTheServerFieldsAsTheUserReadsThem() {
		ParkDetail detail = detail("1");
		assertEquals("人民广场地下停车场", detail.getTitle().toString());
		assertEquals("人民广场地下停车场 ", text(detail, R.id.carparkname));
		assertEquals("上海市黄浦区人民大道120号(西藏中路)", text(detail, R.id.carparkadd));
		assertEquals("10元/小时 包月800元", text(detail, R.id.carparkprice));
		assertEquals("021-63271234", text(detail, R.id.carparkphone));
		assertEquals("600", text(detail, R.id.carparknum));
		assertEquals("老司机", text(detail, R.id.carparkowner));
		assertEquals("来福士消费满200元免2小时", text(detail, R.id.carparkxfjm));
		// Park 1 has its carparkqnev row hidden.
		assertTrue(!shown(detail, R.id.carparkqnev));
		// The mean of its scores 4 and 5, rounded.
		assertEquals(R.drawable.good5, rating((ImageView) detail.findViewById(R.id.capparkgood)));

		// Park 12 shows 未知 for phone, number and entry, and rates as good0.
		ParkDetail free = detail("12");
		assertEquals("上海市浦东新区锦绣路1001号", text(free, R.id.carparkadd));
		assertEquals("免费", text(free, R.id.carparkprice));
		assertEquals("未知", text(free, R.id.carparkphone));
		assertEquals("未知", text(free, R.id.carparknum));
		assertEquals("未知", text(free, R.id.carparkentry));
		assertTrue(!shown(free, R.id.carparkxfjmv));
		assertEquals(R.drawable.good0, rating((ImageView) free.findViewById(R.id.capparkgood)));

		// Park 14's price text keeps a trailing space.
		assertEquals("15元/小时 80元/次·天 ", text(detail("14"), R.id.carparkprice));
	}

	@Test
	public void failedDetailLoadOffersRetry() throws Exception {
		// Stopping the server makes the first load fail; the finally restarts it so the retry and
		// later tests can reach it.
		ParkServer.stop();
		ParkDetail detail;
		try {
			detail = detail("2");
		} finally {
			ParkServer.start();
		}
		assertTrue(shown(detail, R.id.loaderror));
		detail.findViewById(R.id.btnretry).performClick();
		waitFor(() -> shown(detail, R.id.viewdetail));
		assertEquals("来福士广场停车场 ", text(detail, R.id.carparkname));
		assertTrue(!shown(detail, R.id.loaderror));
	}

	@Test
	public void mapTabCentresOnTheParkOrOnThePhone() {
		// The space after the comma is tolerated because ParkMap trims both parts.
		assertCentredOn(start(ParkMap.class, tab(thisPark("1", "人民广场地下停车场", "31.2311, 121.4739"), "map")),
				new GeoPoint(31231100, 121473900));
		// Add opens the new park's page with its id alone.
		gpsFix(31.2324, 121.4692);
		// This is the same fix and GCJ-02 point as in AddParkTest's Bzmap case, 31230470,
		// 121473737.
		assertCentredOn(start(ParkMap.class, tab(thisPark("16", null, null), "map")), new GeoPoint(31230470, 121473737));
	}

	private static void assertCentredOn(ParkMap map, GeoPoint point) {
		MapView view = (MapView) map.findViewById(R.id.parkmapview);
		Point p = view.getProjection().toPixels(point, new Point());
		// A positive width shows the map was laid out before its centre is checked.
		assertTrue(view.getWidth() > 0 && Math.abs(p.x - view.getWidth() / 2) <= 1 && Math.abs(p.y - view.getHeight() / 2) <= 1);
		// The one overlay is the park marker.
		assertEquals(1, view.getOverlays().size());
	}
}
