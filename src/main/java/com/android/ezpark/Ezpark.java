/*
 * The launcher screen. It sets a title from the saved city and hosts four tabs in order: Search,
 * Nearby, Add and SelectCity, each an activity started through its own intent. The city is read
 * from the shared preferences that MainActivity's constants name.
 */
package com.android.ezpark;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class Ezpark extends TabActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		String city = readLocationCnCityShare();
		// An empty string is the default from readLocationCnCityShare, meaning no city has been
		// saved yet, so the title is left as it is.
		if (!city.equals("")){
			setTitle("易趴网 - " + city + "站");
		}
		
		Resources res = getResources();
		TabHost tabhost = getTabHost();

		Intent intent = new Intent().setClass(this, Search.class);
		TabHost.TabSpec spec = tabhost
				.newTabSpec("search")
				.setIndicator(getString(R.string.tab_search),
						res.getDrawable(R.drawable.tab_search)).setContent(intent);
		// Tabs appear in the order they are added, and the first one added is the one shown at
		// start.
		tabhost.addTab(spec);

		intent = new Intent().setClass(this, Nearby.class);
		spec = tabhost
				.newTabSpec("nearby")
				.setIndicator(getString(R.string.tab_nearby),
						res.getDrawable(R.drawable.tab_nearby)).setContent(intent);
		tabhost.addTab(spec);

		intent = new Intent().setClass(this, Add.class);
		spec = tabhost
				.newTabSpec("add")
				.setIndicator(getString(R.string.tab_add),
						res.getDrawable(R.drawable.tab_add)).setContent(intent);
		tabhost.addTab(spec);
		
		intent = new Intent().setClass(this, SelectCity.class);
		spec = tabhost
				.newTabSpec("city")
				.setIndicator(getString(R.string.tab_city),
						res.getDrawable(R.drawable.tab_city)).setContent(intent);
		tabhost.addTab(spec);
	}
	
	private String readLocationCnCityShare() {		
		SharedPreferences settings = getSharedPreferences(MainActivity.SHARE_LOCATION_TAG, Context.MODE_PRIVATE);
		// Returns the empty string when nothing is stored, which onCreate treats as no city.
		return settings.getString(MainActivity.SHARE_LOCATION_CNCITY, "");
	}
	
}
