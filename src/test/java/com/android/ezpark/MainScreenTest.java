/*
 * Checks that the launcher screen builds four tabs with their labels and screens, and titles
 * itself from the saved city.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherOpensFourTabsAndTitleFollowsSavedCity() {
		Ezpark main = start(Ezpark.class, launcher());
		TabHost tabhost = main.getTabHost();
		String[] tags = {"search", "nearby", "add", "city"};
		String[] labels = {"搜索", "附近", "添加", "城市"};
		Class<?>[] screens = {Search.class, Nearby.class, Add.class, SelectCity.class};
		// The three arrays are matched by index i.
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = shadowOf(tabhost).getSpecByTag(tags[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(screens[i].getName(), tab(main, tags[i]).getComponent().getClassName());
		}
		// With no saved city, the title is bare.
		assertEquals("易趴网", main.getTitle().toString());

		city("北京", "beijing");
		// A fresh launch rereads the saved city.
		assertEquals("易趴网 - 北京站", start(Ezpark.class, launcher()).getTitle().toString());
	}
}
