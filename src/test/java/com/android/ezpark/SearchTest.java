/*
 * Robolectric tests of the search tab, hot keywords, paged and sorted results and the all-areas
 * list, run against the in-process ParkServer. Most tests drive a screen, then check the intent it
 * starts next for the keyword and city extras. Outages are made with ParkServer.stop() and undone
 * with start() in a finally block, so later tests still have a server.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ParkServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	private Search openSearch() {
		// The search tab is opened from the main Ezpark activity's tab intent.
		return start(Search.class, tab(start(Ezpark.class, launcher()), "search"));
	}

	private static ListView list(android.app.Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static String row(ListView list, int position) {
		// The adapter item's toString, which for hot keywords is the area name.
		return list.getAdapter().getItem(position).toString();
	}

	@Test
	public void hotKeywordsListTheCityAreasAndOpenResultsOrAllAreas() {
		Search search = openSearch();
		ListView list = list(search);
		// ParkServer's hotkwds sorts the city's areas by how many parks contain them in name or
		// address, most first. List.sort is stable, so ties keep the data's order.
		waitFor(() -> list.getAdapter() != null);
		// 南京东路 names two of Shanghai's parks, more than any other area.
		assertEquals("南京东路", row(list, 0));
		// Ten rows in all. The last, position 9, opens all areas instead of a keyword search.
		assertEquals(10, list.getCount());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent result = next(search);
		assertEquals(SearchResult.class.getName(), result.getComponent().getClassName());
		assertEquals("南京东路", result.getStringExtra("KEY_KWD"));
		assertEquals("shanghai", result.getStringExtra("KEY_ENCITY"));

		View footer = list.getAdapter().getView(9, null, list);
		list.performItemClick(footer, 9, 0);
		Intent areas = next(search);
		assertEquals(AllArea.class.getName(), areas.getComponent().getClassName());
		assertEquals("shanghai", areas.getStringExtra("KEY_ENCITY"));
	}

	@Test
	public void failedHotKeywordLoadOffersRetry() throws Exception {
		ParkServer.stop();
		Search search;
		try {
			search = openSearch();
			// With nothing listening the error view must show; after the restart, the retry must
			// fill the list and hide it.
			waitFor(() -> shown(search, R.id.loaderror));
		} finally {
			ParkServer.start();
		}
		search.findViewById(R.id.btnretry).performClick();
		waitFor(() -> list(search).getAdapter() != null);
		assertTrue(!shown(search, R.id.loaderror));
	}

	@Test
	public void typedKeywordOpensResultsAndEmptyTextWarns() {
		Search search = openSearch();
		// With the field empty the button only warns and starts no activity, so next returns null.
		search.findViewById(R.id.search_button).performClick();
		assertEquals("请输入地址或名称 ", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(search));

		((EditText) search.findViewById(R.id.search_input)).setText("人民广场");
		search.findViewById(R.id.search_button).performClick();
		Intent result = next(search);
		assertEquals(SearchResult.class.getName(), result.getComponent().getClassName());
		assertEquals("人民广场", result.getStringExtra("KEY_KWD"));
		assertEquals("shanghai", result.getStringExtra("KEY_ENCITY"));
	}

	@Test
	public void resultsArePagedSortedAndOpenThePark() {
		Intent intent = new Intent(context(), SearchResult.class).putExtra("KEY_KWD", "上海市").putExtra("KEY_ENCITY", "shanghai");
		SearchResult results = start(SearchResult.class, intent);
		ListView list = list(results);
		TextView title = (TextView) results.findViewById(R.id.title);
		// The title joins the keyword with the server's total of 12, while only the first page of
		// ten is shown.
		waitFor(() -> title.getText().toString().equals("上海市-12条"));
		assertEquals(10, rowsAboveFooter(list));

		// Reaching the footer loads page 2: rows 11 and 12, none twice.
		scrollToFooter(list);
		waitFor(() -> rowsAboveFooter(list) == 12);
		// Item 9 is the last row of page 1 and item 11 the last of page 2.
		assertEquals("中信泰富停车场", ((Carpark) list.getAdapter().getItem(9)).getParkName());
		assertEquals("世纪公园停车场", ((Carpark) list.getAdapter().getItem(11)).getParkName());

		// Sorting by price per hour starts again from page 1, the free park first; the page of a
		// sort picked just before, still on its way, is dropped.
		pickWhileServerHolds((Spinner) results.findViewById(R.id.sortlist), 2, 1);
		waitFor(() -> rowsAboveFooter(list) == 10);
		Carpark first = (Carpark) list.getAdapter().getItem(0);
		// ParkServer's price sort (sort=1) orders by the number in the price field and sends "免费"
		// for 0, so the free park comes first.
		assertEquals("世纪公园停车场", first.getParkName());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("(免) 免费", ((TextView) row.findViewById(R.id.parkprice)).getText().toString());

		list.performItemClick(row, 0, 0);
		Intent park = next(results);
		assertEquals(ThisPark.class.getName(), park.getComponent().getClassName());
		// The list item's id, name and "lat,lng" are passed on to ThisPark.
		assertEquals("12", park.getStringExtra("KEY_PARKID"));
		assertEquals("世纪公园停车场", park.getStringExtra("KEY_PARKNAME"));
		assertEquals("31.2233,121.4685", park.getStringExtra("KEY_PARKLATLNG"));
	}

	@Test
	public void failedResultPageOffersRetry() throws Exception {
		Intent intent = new Intent(context(), SearchResult.class).putExtra("KEY_KWD", "南京东路").putExtra("KEY_ENCITY", "shanghai");
		SearchResult results;
		ParkServer.stop();
		try {
			results = start(SearchResult.class, intent);
			waitFor(() -> shown(results, R.id.loaderr));
		} finally {
			ParkServer.start();
		}
		results.findViewById(R.id.btnretry).performClick();
		// After the retry the two matches for 南京东路 show, and the total appears in the title.
		waitFor(() -> rowsAboveFooter(list(results)) == 2);
		assertEquals("南京东路-2条", ((TextView) results.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void allAreasListDistrictsAndSearchAnAreaOrTheWholeDistrict() {
		Intent intent = new Intent(context(), AllArea.class).putExtra("KEY_ENCITY", "shanghai");
		AllArea all = start(AllArea.class, intent);
		ExpandableListView list = all.getExpandableListView();
		waitFor(() -> list.getExpandableListAdapter() != null);
		// Four districts, the first with four children.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
		list.expandGroup(0);
		// Flat positions: group 0, its "全部", then 人民广场.
		list.performItemClick(null, 1, 0);
		assertEquals("黄浦区", next(all).getStringExtra("KEY_KWD"));
		list.performItemClick(null, 2, 0);
		Intent area = next(all);
		assertEquals(SearchResult.class.getName(), area.getComponent().getClassName());
		assertEquals("人民广场", area.getStringExtra("KEY_KWD"));
		assertEquals("shanghai", area.getStringExtra("KEY_ENCITY"));
	}
}
