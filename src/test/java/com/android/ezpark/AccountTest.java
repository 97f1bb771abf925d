/*
 * Drives the Search tab's options menu through Robolectric: logging in and registering through the
 * dialog against the park server that the base class starts, then logging out, opening the about
 * screen and quitting. Login state is read straight from the MAP_LOGIN_USERID preference, where an
 * empty value means no user.
 */
package com.android.ezpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

	/**
	 * These are the item ids of the app's options menu, as clickMenuItem and findItem take them.
	 */
	private static final int LOGIN = 1, QUIT = 2, ABOUT = 3, LOGOUT = 4;

	private static Search anyScreen() {
		return start(Search.class, tab(start(Ezpark.class, launcher()), "search"));
	}

	/**
	 * Rebuilds the menu as the screen prepares it now, so the title reflects the current login
	 * state; it returns null when the item is absent.
	 */
	private static String menu(MainActivity screen, int item) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(item) == null ? null : menu.findItem(item).getTitle().toString();
	}

	private static String userid() {
		return context().getSharedPreferences("MAP_SHARE_LOGINANDREGISTER_TAG", 0).getString("MAP_LOGIN_USERID", "");
	}

	/**
	 * Returns true if any value in the login preferences equals the password, so the tests can
	 * assert that login or register leaves the password out of storage.
	 */
	private static boolean stored(String password) {
		return context().getSharedPreferences("MAP_SHARE_LOGINANDREGISTER_TAG", 0).getAll().containsValue(password);
	}

	/** Fills the open dialog's email, then nick (register only), then password, presses OK and waits for the toast. */
	private static String answer(String... fields) {
		AlertDialog dialog = dialog();
		type(dialog, R.id.useremail, fields[0]);
		// Three fields means the register dialog, whose nick box sits between email and password.
		if (fields.length == 3) type(dialog, R.id.username, fields[1]);
		type(dialog, R.id.password, fields[fields.length - 1]);
		// Clears old toasts so the wait below sees only the one this press raises.
		ShadowToast.reset();
		ok(dialog);
		// The server's reply arrives on a worker and is posted to the main looper, which waitFor
		// keeps running.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginChecksTheFormThenTheServer() {
		Search screen = anyScreen();
		assertEquals("登录", menu(screen, LOGIN));
		shadowOf(screen).clickMenuItem(LOGIN);
		assertEquals("登录", shadowOf(dialog()).getTitle().toString());

		// Toast texts end in a space, as the app writes them. The checks run empty email, email
		// format and empty password first, then the server's unknown-email and wrong-password
		// answers.
		assertEquals("请输入您的邮箱 ", answer("", "123456"));
		assertEquals("您输入的邮箱格式不正确 ", answer("driver@ezpark", "123456"));
		assertEquals("请输入您的密码 ", answer("driver@ezpark.example", ""));
		assertEquals("您输入的邮箱不存在 ", answer("nobody@ezpark.example", "123456"));
		assertEquals("您输入的密码不正确 ", answer("driver@ezpark.example", "654321"));
		assertEquals("", userid());
		assertEquals("登录成功 ", answer("driver@ezpark.example", "123456"));
		assertEquals("1", userid());
		assertTrue(!stored("123456"));
		assertEquals("退出", menu(screen, LOGOUT));
	}

	@Test
	public void registerChecksTheFormThenTheServerAndLogsIn() {
		Search screen = anyScreen();
		shadowOf(screen).clickMenuItem(LOGIN);
		// The reg button inside the login dialog replaces it with the register dialog.
		dialog().findViewById(R.id.reg).performClick();
		assertEquals("注册", shadowOf(dialog()).getTitle().toString());

		assertEquals("您输入的邮箱格式不正确 ", answer("new.driver", "新手", "abc123"));
		assertEquals("请输入您的昵称 ", answer("new.driver@ezpark.example", "", "abc123"));
		// An email already registered on the server is refused even with a new nick.
		assertEquals("您输入的邮箱或昵称已经注册 ", answer("driver@ezpark.example", "新手", "abc123"));
		assertEquals("注册并登录成功 ", answer("new.driver@ezpark.example", "新手", "abc123"));
		// New accounts get an id above the existing user 1.
		assertTrue(Integer.parseInt(userid()) > 1);
		assertTrue(!stored("abc123"));
	}

	@Test
	public void logoutAsksThenClearsTheUser() {
		// Logs in by writing the preference directly, bypassing the dialog.
		login("1");
		Search screen = anyScreen();
		shadowOf(screen).clickMenuItem(LOGOUT);
		assertEquals("你确定要退出吗？", shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		assertEquals("退出成功 ", ShadowToast.getTextOfLatestToast());
		assertEquals("", userid());
		assertEquals("登录", menu(screen, LOGIN));
	}

	@Test
	public void aboutOpensTheAboutScreenWhichRecommendsBySms() {
		Search screen = anyScreen();
		shadowOf(screen).clickMenuItem(ABOUT);
		AboutUs about = start(AboutUs.class, next(screen));
		assertEquals("易趴网 - 关于 我们", about.getTitle().toString());
		about.findViewById(R.id.sendmsg).performClick();
		Intent sms = next(about);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("推荐一款最好的停车网软件"));
	}

	@Test
	public void quitFinishesTheScreen() {
		Search screen = anyScreen();
		shadowOf(screen).clickMenuItem(QUIT);
		assertTrue(screen.isFinishing());
	}
}
