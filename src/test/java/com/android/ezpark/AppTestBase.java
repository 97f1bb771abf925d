package com.android.ezpark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ParkServer;

/** Starts the web API stand-in once and gives the tests what the device would give the app. */
@Config(shadows = AppTestBase.DeviceGeocoder.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		ParkServer.start();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, where the app's workers report, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** What the server answers at this URL, through the hosts file as the app reaches it. */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent that a TabActivity hands the tab of this tag. */
	static Intent tab(Activity host, String tag) {
		TabHost tabhost = ((android.app.TabActivity) host).getTabHost();
		return shadowOf(shadowOf(tabhost).getSpecByTag(tag)).getContentAsIntent();
	}

	/** How many rows a list shows above its footer. */
	static int rowsAboveFooter(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1;
	}

	/** The user scrolls a list of ten rows down to its footer and stops there. */
	static void scrollToFooter(ListView list) {
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScroll(list, 5, 6, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Picks these items in turn while the server holds its answers, as a slow server does, then lets it answer them. */
	static void pickWhileServerHolds(Spinner spinner, int... positions) {
		synchronized (ParkServer.answering()) {
			for (int position : positions) {
				spinner.setSelection(position);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent launcher() {
		return context().getPackageManager().getLaunchIntentForPackage("com.android.ezpark");
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void prefs(String file, String key, String value) {
		context().getSharedPreferences(file, 0).edit().putString(key, value).commit();
	}

	static void login(String userid) {
		prefs("MAP_SHARE_LOGINANDREGISTER_TAG", "MAP_LOGIN_USERID", userid);
	}

	static void city(String cnname, String enname) {
		prefs("MAP_SHARE_LOCATION_TAG", "MAP_LOCATION_CNCITY", cnname);
		prefs("MAP_SHARE_LOCATION_TAG", "MAP_LOCATION_ENCITY", enname);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's OK button, whose click the dialog hands on through the main looper. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** A GPS fix (WGS-84) as the device reports it. */
	static void gpsFix(double lat, double lng) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The device's geocoder: a reverse lookup in Shanghai, and the one street address it knows. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/** While set, a street lookup waits for it, as a slow network does. */
		static volatile CountDownLatch slow;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> list = new ArrayList<Address>();
			if (lat > 30 && lat < 32) {
				Address a = new Address(Locale.CHINA);
				a.setLocality("上海市");
				a.setAddressLine(0, "中国");
				a.setAddressLine(1, "上海市黄浦区");
				a.setAddressLine(2, "人民大道");
				a.setThoroughfare("人民大道");
				list.add(a);
			}
			return list;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws InterruptedException {
			if (slow != null) slow.await();
			List<Address> list = new ArrayList<Address>();
			if (name.contains("人民大道120号")) {
				Address a = new Address(Locale.CHINA);
				a.setLatitude(31.2311);
				a.setLongitude(121.4739);
				list.add(a);
			}
			return list;
		}
	}
}
