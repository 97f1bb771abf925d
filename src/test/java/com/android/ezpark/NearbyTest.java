package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest extends AppTestBase {

	/** Opens the nearby tab; the phone gets its GPS fix once the screen shows, and it keeps locating till then. */
	private Nearby nearbyAt(double lat, double lng) {
		Nearby nearby = start(Nearby.class, tab(start(Ezpark.class, launcher()), "nearby"));
		waitFor(() -> !shown(nearby, R.id.mylocation_area));
		gpsFix(lat, lng);
		return nearby;
	}

	@Test
	public void locatesThePhoneAndListsParksWithinTheScope() {
		// This GPS fix lies about 70 m from 人民广场地下停车场 once turned into GCJ-02.
		Nearby nearby = nearbyAt(31.2324, 121.4692);
		ListView list = (ListView) nearby.findViewById(R.id.listview);
		waitFor(() -> rowsAboveFooter(list) == 1);
		assertEquals("上海市黄浦区人民大道 ", ((TextView) nearby.findViewById(R.id.mylocation_text)).getText().toString());
		assertTrue(shown(nearby, R.id.mylocation_area));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("人民广场地下停车场", ((TextView) row.findViewById(R.id.parkname)).getText().toString());
		assertEquals("约72米", ((TextView) row.findViewById(R.id.parkscope)).getText().toString());

		list.performItemClick(row, 0, 0);
		Intent park = next(nearby);
		assertEquals(ThisPark.class.getName(), park.getComponent().getClassName());
		assertEquals("1", park.getStringExtra("KEY_PARKID"));
		assertEquals("31.2311,121.4739", park.getStringExtra("KEY_PARKLATLNG"));

		// 500 m holds four parks, nearest first; the free one is marked. The parks of a scope picked
		// just before, still on their way, are dropped.
		pickWhileServerHolds((Spinner) nearby.findViewById(R.id.scopelist), 2, 1);
		waitFor(() -> rowsAboveFooter(list) == 4);
		assertEquals("(免) 约316米", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.parkscope)).getText().toString());

		// 1000 m holds all twelve: ten on page 1, the rest when the footer is reached.
		((Spinner) nearby.findViewById(R.id.scopelist)).setSelection(2);
		waitFor(() -> rowsAboveFooter(list) == 10);
		scrollToFooter(list);
		waitFor(() -> rowsAboveFooter(list) == 12);
		assertEquals("世纪公园停车场", ((Carpark) list.getAdapter().getItem(11)).getParkName());

		// Sorting by price per hour reloads from page 1.
		((Spinner) nearby.findViewById(R.id.sortlist)).setSelection(1);
		waitFor(() -> rowsAboveFooter(list) == 10);
		assertEquals("世纪公园停车场", ((Carpark) list.getAdapter().getItem(0)).getParkName());
	}

	@Test
	public void noParkWithinTheScopeShowsTheTip() {
		Nearby nearby = nearbyAt(31.1000, 121.3000);
		waitFor(() -> shown(nearby, R.id.noparkstips));
		assertEquals(0, rowsAboveFooter((ListView) nearby.findViewById(R.id.listview)));
	}
}
