/*
 * Checks choosing a city. The city list loads from the server into the local database, and a pick
 * reopens the main screen titled with that city and drives the Search tab's keywords.
 * EzparkDbAdapter is also checked on its own as it inserts, finds, lists and deletes city rows.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CityTest extends AppTestBase {

	@Test
	public void chosenCityIsStoredSavedAndUsedByTheMainScreenAndSearch() {
		SelectCity select = start(SelectCity.class, tab(start(Ezpark.class, launcher()), "city"));
		ListView list = (ListView) select.findViewById(R.id.listview);
		// Rows: the header, 上海, 北京, the footer.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("北京", list.getAdapter().getItem(2));
		EzparkDbAdapter db = new EzparkDbAdapter(context());
		db.open();
		// The loaded list is also stored, so the English name can be found from the Chinese one.
		assertEquals("beijing", db.getEnnameByCnname("北京"));
		db.close();

		// Clicks row 2, 北京, since the header takes row 0.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		Intent main = next(select);
		assertEquals(Ezpark.class.getName(), main.getComponent().getClassName());
		assertTrue(select.isFinishing());
		Ezpark ezpark = start(Ezpark.class, main);
		assertEquals("易趴网 - 北京站", ezpark.getTitle().toString());
		Search search = start(Search.class, tab(ezpark, "search"));
		ListView keywords = (ListView) search.findViewById(R.id.listview);
		waitFor(() -> keywords.getAdapter() != null);
		// Keywords now come from the beijing list, led by 国贸.
		assertEquals("国贸", keywords.getAdapter().getItem(0));
	}

	@Test
	public void cityStoreInsertsFindsListsAndDeletes() {
		EzparkDbAdapter db = new EzparkDbAdapter(context());
		db.open();
		CityBean shanghai = new CityBean("上海", "shanghai");
		// The database starts empty in each test.
		assertFalse(db.isCityExists(shanghai));
		assertTrue(db.insertDataToCitys(shanghai) > 0);
		db.insertDataToCitys(new CityBean("北京", "beijing"));
		assertTrue(db.isCityExists(shanghai));
		assertEquals("shanghai", db.getEnnameByCnname("上海"));
		// An unknown city gives an empty string rather than null.
		assertEquals("", db.getEnnameByCnname("广州"));
		Cursor all = db.getAllCitys();
		assertEquals(2, all.getCount());
		all.moveToFirst();
		// Column 1 holds the Chinese name, and the first row is 上海.
		assertEquals("上海", all.getString(1));
		all.close();
		// The count returned is the number of rows deleted.
		assertEquals(2, db.deleteAllCitys());
		assertFalse(db.isCityExists(shanghai));
		db.close();
	}
}
