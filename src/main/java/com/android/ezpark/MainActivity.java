/*
 * Implements an activity with an options menu, login and registration dialogs, and preference
 * storage for the signed-in user id, the last entered email and nickname, and a city. A dialog's
 * confirm button copies its fields into instance state and saves them to shared preferences. It
 * then starts a worker thread that validates the input and sends an HTTP GET built from it. The
 * worker reports each outcome as a message code to one Handler, which hides the spinner, shows a
 * toast and, on failure, reopens the dialog. The stored user id decides whether the menu offers
 * login or logout.
 */
package com.android.ezpark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity {
	
	/**
	 * Keys in the login and register preferences file. The user id key holds the server's positive
	 * id as text, and the key's absence means nobody is signed in.
	 */
	protected static final String SHARE_LOGINANDREGISTER_TAG = "MAP_SHARE_LOGINANDREGISTER_TAG"; 
	protected static final String SHARE_LOGIN_USEREMAIL = "MAP_LOGIN_USERNAME"; 
	protected static final String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_PASSWORD"; 
	protected static final String SHARE_LOGIN_USERID = "MAP_LOGIN_USERID"; 
	protected static final String SHARE_REGISTER_USEREMAIL = "MAP_REGISER_USERNAME";
	protected static final String SHARE_REGISTER_USERNICK = "MAP_REGISTER_USERNICK";
	protected static final String SHARE_REGISTER_PASSWORD = "MAP_REGISTER_PASSWORD";

	/**
	 * City keys live in a separate preferences file from the login keys, so logging out never
	 * touches them.
	 */
	protected static final String SHARE_LOCATION_TAG = "MAP_SHARE_LOCATION_TAG";
	protected static final String SHARE_LOCATION_CNCITY = "MAP_LOCATION_CNCITY";
	protected static final String SHARE_LOCATION_ENCITY = "MAP_LOCATION_ENCITY";
	
	protected static final String SHARE_LOCATION_ADDR = "MAP_LOCATION_ADDR";
	protected static final String SHARE_LOCATION_LAT = "MAP_LOCATION_LAT";
	protected static final String SHARE_LOCATION_LNG = "MAP_LOCATION_LNG";
	
	/**
	 * These widget fields are repointed by each open dialog call, so they always refer to the most
	 * recently opened dialog.
	 */
	private TextView view_regi;
	private EditText view_username;
	private EditText view_usernick;
	private EditText view_password;
	private String username;
	private String usernick;
	private String password;
	
	private ProgressDialog pgsdialog;
	/**
	 * Holds at most one login or register dialog; each open method dismisses the previous one
	 * before replacing it.
	 */
	AlertDialog mydialog = null;

	
	/**
	 * The values only need to be distinct for the switch in onOptionsItemSelected. Display order
	 * follows the menu.add calls, since every item uses Menu.NONE as its order.
	 */
	private final int MENU_LOGIN = Menu.FIRST;
	private final int MENU_LOGOUT = Menu.FIRST + 3;
	private final int MENU_QUIT = Menu.FIRST + 1;
	private final int MENU_ABOUT = Menu.FIRST + 2;
	
	/**
	 * Message codes (msg.what) for loginAndRegisterHandler. Login and register share that handler,
	 * so every code must differ from every other.
	 */
	private final int LOGIN_ERROR = -1;
	private final int LOGIN_LOADING = 0;
	private final int LOGIN_USERNAME_EMPTY = 1;
	private final int LOGIN_USERNAME_PATTERN_ERROR = 2;
	private final int LOGIN_USERNAME_ERROR = 3;
	private final int LOGIN_PASSWORD_EMPTY = 4;
	private final int LOGIN_PASSWORD_ERROR = 5;
	private final int LOGIN_COMPLETE = 6;
	
	/**
	 * Kept at -2 so it cannot collide with LOGIN_ERROR at -1.
	 */
	private final int REGISTER_LOADING = -2;
	private final int REGISTER_USERNAME_EMPTY = 7;
	private final int REGISTER_USERNAME_PATTERN_ERROR = 8;
	private final int REGISTER_USERNAME_REPEAT = 9;
	private final int REGISTER_USERNICK_EMPTY = 10;
	private final int REGISTER_PASSWORD_EMPTY = 11;
	private final int REGISTER_COMPLETE = 12;
	private final int REGISTER_ERROR = 13;
		
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Builds a new dialog on each call and overwrites pgsdialog, so hideProgressDialog only
	 * dismisses the latest one.
	 */
	private void showProgressDialog(String msg) {
		pgsdialog = new ProgressDialog(this);
		pgsdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pgsdialog.setTitle("请稍候");
		pgsdialog.setMessage(msg);
		pgsdialog.show();
	}

	private void hideProgressDialog() {
		// Requires showProgressDialog to have run first; each worker posts its LOADING message
		// before any outcome message.
		pgsdialog.dismiss();
	}
	
	private void showToastTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs each time before the menu is shown, so clearing and rebuilding lets the login item
	 * switch to logout as soon as a user id is stored.
	 */
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		menu.clear();
		
		// An empty id, which is also the default when the key is missing, means signed out.
		if("".equals(getLoginUserId())){
			menu.add(Menu.NONE, MENU_LOGIN, Menu.NONE, "登录");
		}else{
			menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "退出");
		}
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "关于");
		menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, "关闭");
		

		return super.onPrepareOptionsMenu( menu );
	}
	
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected( item );
		
		switch( item.getItemId() )
		{
			case MENU_LOGIN:
				openLoginDialog();
				
				break;
			case MENU_QUIT:
				finish();
				break;
			case MENU_LOGOUT:
				openLogoutDialog();
				break;
			case MENU_ABOUT:
				openAboutDialog();
				break;
			default:
				break;
		}
		
		// Always reports the item as handled, including unknown ids.
		return true;
	}
	
	protected void openLogoutDialog(){
		new AlertDialog.Builder(MainActivity.this)    
		.setTitle("退出")    
		.setMessage("你确定要退出吗？")    
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {    	
			public void onClick(DialogInterface dialog, int which) {
				actionLogout();
				showToastTips("退出成功 ");//退出成功之后，再次显示菜单的时候，需要显示的是登录功能。
			}    
		})    
		.setNegativeButton("取消",null)    
		.show();
	}

	private void openRegisterDialog(){
		// Dismissing first stops a login dialog and a register dialog from stacking when one is
		// opened from the other.
		if (mydialog != null) {
			mydialog.dismiss();
		}
		LayoutInflater inflater = getLayoutInflater();
		
		View layout = inflater.inflate( R.layout.register,(ViewGroup) findViewById(R.id.gregister));
		// Repointing these fields lets the handler's later requestFocus calls reach this dialog's
		// widgets.
		view_username = (EditText) layout.findViewById(R.id.useremail);
		view_usernick = (EditText) layout.findViewById(R.id.username);
		view_password = (EditText) layout.findViewById(R.id.password);
		
		
		mydialog = new AlertDialog.Builder(MainActivity.this).setTitle(
				"注册").setView(layout).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						username = view_username.getText().toString();
						usernick = view_usernick.getText().toString();
						password = view_password.getText().toString();
												
						// Email and nickname are saved before the request, so the dialog reopened
						// after a failed attempt is refilled by autoFillRegister.
						saveShareRegisterPreferences();
						actionRegister();
					}
				}).setNegativeButton("取消", null).show();
		
		// Runs after show, once the inflated fields exist in the dialog, and overwrites them with
		// stored or in-memory values.
		autoFillRegister();

	}
	
	/**
	 * Returns "" when no id is stored, including after actionLogout removed it.
	 */
	protected String getLoginUserId() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		String userid = share.getString(SHARE_LOGIN_USERID, "");
	    if ("".equals(userid)) {
	    	return "";
	    } else {
	    	return userid;
	    }
	}

	
	protected void openLoginDialog() {
		if (mydialog != null) {
			mydialog.dismiss();
		}
		LayoutInflater inflater = getLayoutInflater();
		
		View layout = inflater.inflate( R.layout.login,(ViewGroup) findViewById(R.id.glogin));
		view_username = (EditText) layout.findViewById(R.id.useremail);
		view_password = (EditText) layout.findViewById(R.id.password);
		// The register link replaces this dialog with the register dialog; view_usernick is only
		// set by that dialog.
		view_regi = (TextView) layout.findViewById(R.id.reg);
		view_regi.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openRegisterDialog();
			}
		});
		
		
		mydialog = new AlertDialog.Builder(MainActivity.this).setTitle(
				"登录").setView(layout).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						username = view_username.getText().toString();
						password = view_password.getText().toString();
						
						saveShareLoginPreferences();
						actionLogin();

					}
				}).setNegativeButton("取消", null).show();
		
		
		// Refills email from preferences and the password from memory; see autoFillLogin.
		autoFillLogin();
		
	}
	
	

	/**
	 * Performs a blocking GET on the calling thread, reads the whole body byte by byte into a
	 * growing buffer and decodes it with the platform default charset. Any failure (bad URL,
	 * connect or read error) is logged and turns the result into null. The inner catch rethrows so
	 * the outer catch can set that null, and the finally closes the stream either way.
	 */
	private String loginAndRegister(String queryString) {
		String result = null;
		URL url = null;
		BufferedInputStream bis = null;

		try {
			
			url = new URL(queryString);
			bis = new BufferedInputStream( url.openStream() );
			
			ByteArrayBuffer baf = new ByteArrayBuffer(64);
			int current = 0;
			
			
			try {
				while( ( current = bis.read() ) != -1 ) {
					baf.append( ( byte )current );
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				bis.close();
			}
			
			/* Init the result with the content of the ByteArrayBuffer. */
			result = new String( baf.toByteArray() );
			
		} catch (Exception e) {
			
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/** Parses a server's XML answer and closes its stream, also when the parse fails. */
	static Document parseAndClose(DocumentBuilder db, InputStream in) throws Exception {
		try {
			return db.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	/** Feeds a server's XML answer to the reader's handler and closes its stream, also when the parse fails. */
	static void parseAndClose(XMLReader reader, InputStream in) throws Exception {
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}
	
	/**
	 * The field initializer runs while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views. Workers only post codes to it.
	 */
	private Handler loginAndRegisterHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_ERROR:
				hideProgressDialog();
				showToastTips("登录失败，请重试 ");
				// Reopens the login dialog so the user can retry; autoFillLogin refills the email
				// and password.
				openLoginDialog();
				break;
			case LOGIN_LOADING:
				showProgressDialog("正在登录...");				
				break;
			case LOGIN_USERNAME_EMPTY:
				hideProgressDialog();
				// The dialog is opened before requestFocus because opening repoints view_username
				// to the new widget.
				openLoginDialog();
				view_username.requestFocus();
				showToastTips("请输入您的邮箱 ");
				break;
			case LOGIN_USERNAME_PATTERN_ERROR:
				hideProgressDialog();
				openLoginDialog();
				view_username.requestFocus();
				showToastTips("您输入的邮箱格式不正确 ");
				break;
			case LOGIN_USERNAME_ERROR:
				hideProgressDialog();
				openLoginDialog();
				view_username.requestFocus();
				showToastTips("您输入的邮箱不存在 ");
				break;
			case LOGIN_PASSWORD_EMPTY:
				hideProgressDialog();
				openLoginDialog();
				view_password.requestFocus();
				showToastTips("请输入您的密码 ");
				break;
			case LOGIN_PASSWORD_ERROR:
				hideProgressDialog();
				openLoginDialog();
				view_password.requestFocus();
				showToastTips("您输入的密码不正确 ");
				break;
			case LOGIN_COMPLETE:
				hideProgressDialog();
				showToastTips("登录成功 ");
				break;
			case REGISTER_LOADING:
				showProgressDialog("正在注册...");
				break;
			case REGISTER_USERNAME_EMPTY:
				hideProgressDialog();
				openRegisterDialog();
				view_username.requestFocus();
				showToastTips("请输入您的邮箱 ");
				break;
			case REGISTER_USERNAME_PATTERN_ERROR:
				hideProgressDialog();
				openRegisterDialog();
				view_username.requestFocus();
				showToastTips("您输入的邮箱格式不正确 ");
				break;
			case REGISTER_USERNICK_EMPTY:
				hideProgressDialog();
				openRegisterDialog();
				view_usernick.requestFocus();
				showToastTips("请输入您的昵称 ");
				break;
			case REGISTER_PASSWORD_EMPTY:
				hideProgressDialog();
				openRegisterDialog();
				view_password.requestFocus();
				showToastTips("请输入您的密码 ");
				break;
			case REGISTER_USERNAME_REPEAT:
				hideProgressDialog();
				openRegisterDialog();
				view_username.requestFocus();
				showToastTips("您输入的邮箱或昵称已经注册 ");
				break;
			case REGISTER_ERROR:
				hideProgressDialog();
				openRegisterDialog();
				view_username.requestFocus();
				showToastTips("注册失败，请重试 ");
				break;
			case REGISTER_COMPLETE:
				hideProgressDialog();
				// Copies the email from view_username, now the register dialog's field, into the
				// login email key, then clears the register draft.
				saveShareLoginPreferences();
				clearShareRegisterPreferences();
				showToastTips("注册并登录成功 ");
				break;
			default:
				break;
			}
		};
	};
	
	private void actionLogin() {
		
		// The network call cannot run on the main thread, so all checks and the request run here.
		// The outcome is reported only through the handler.
		new Thread(new Runnable() {
			public void run() {
					
					String loginurl = null;
					String state = null;
					// Sent first so the spinner is up before any outcome message. Messages sent
					// from one thread are handled in the order they were sent.
					Message msg = loginAndRegisterHandler.obtainMessage(LOGIN_LOADING);
					loginAndRegisterHandler.sendMessage(msg);
					
					// Only the first failing check is reported, in this order: email empty, email
					// pattern, password empty.
					if("".equals(username)){
						msg = loginAndRegisterHandler.obtainMessage(LOGIN_USERNAME_EMPTY);
						loginAndRegisterHandler.sendMessage(msg);
					}else if(!username.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z]++)+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
						msg = loginAndRegisterHandler.obtainMessage(LOGIN_USERNAME_PATTERN_ERROR);
						loginAndRegisterHandler.sendMessage(msg);
					}else if("".equals(password)){
						msg = loginAndRegisterHandler.obtainMessage(LOGIN_PASSWORD_EMPTY);
						loginAndRegisterHandler.sendMessage(msg);
					}else{
						try {

							// Both values are URL-encoded as UTF-8, so an '@' in the email is sent
							// as %40.
							loginurl = "http://www.app-service.example/android/login.php?useremail="
									+ URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
							// A null reply from a network failure makes equals throw, and the
							// catch below turns that into LOGIN_ERROR.
							state = loginAndRegister(loginurl);
							// Reply "-1" means unknown email and "0" means wrong password. A
							// positive number is the user id, and anything else, including
							// non-numeric text, ends in LOGIN_ERROR.
							if(state.equals("-1")){
								msg = loginAndRegisterHandler.obtainMessage(LOGIN_USERNAME_ERROR);
								loginAndRegisterHandler.sendMessage(msg);
			    			}else if(state.equals("0")){
			    				msg = loginAndRegisterHandler.obtainMessage(LOGIN_PASSWORD_ERROR);
			    				loginAndRegisterHandler.sendMessage(msg);
			    			}else{									    			
			    				// parseInt throws NumberFormatException on text such as "ok",
			    				// which lands in the catch as LOGIN_ERROR.
			    				if(Integer.parseInt(state) > 0){
			    					SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
			    				    // The id is committed before LOGIN_COMPLETE is posted, so the
			    				    // menu rebuilt after the toast already offers logout.
			    				    share.edit().putString(SHARE_LOGIN_USERID, state).commit(); 
			    					
			    					msg = loginAndRegisterHandler.obtainMessage(LOGIN_COMPLETE);
			    					loginAndRegisterHandler.sendMessage(msg);
			    				}else{
			    					msg = loginAndRegisterHandler.obtainMessage(LOGIN_ERROR);
			    					loginAndRegisterHandler.sendMessage(msg);
			    				}
			    			}
						}catch(Exception e){
							msg = loginAndRegisterHandler.obtainMessage(LOGIN_ERROR);
	    					loginAndRegisterHandler.sendMessage(msg);
						}
					}
			}
		}).start();
	}

	/**
	 * Follows the same thread and message pattern as actionLogin, with a nickname check placed
	 * between the email checks and the password check.
	 */
	private void actionRegister() {

		new Thread(new Runnable() {
			public void run() {

				String regiurl = null;
				String state = null;
				Message msg = loginAndRegisterHandler.obtainMessage(REGISTER_LOADING);
				loginAndRegisterHandler.sendMessage(msg);
				
				if("".equals(username)){
					msg = loginAndRegisterHandler.obtainMessage(REGISTER_USERNAME_EMPTY);
					loginAndRegisterHandler.sendMessage(msg);
				}else if(!username.matches("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z]++)+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
					msg = loginAndRegisterHandler.obtainMessage(REGISTER_USERNAME_PATTERN_ERROR);
					loginAndRegisterHandler.sendMessage(msg);
				}else if("".equals(usernick)){
					msg = loginAndRegisterHandler.obtainMessage(REGISTER_USERNICK_EMPTY);
					loginAndRegisterHandler.sendMessage(msg);				
				}else if("".equals(password)){
					msg = loginAndRegisterHandler.obtainMessage(REGISTER_PASSWORD_EMPTY);
					loginAndRegisterHandler.sendMessage(msg);
				}else{
					try {
						
						// All three values are URL-encoded as UTF-8 before being joined into the
						// query string.
						regiurl = "http://www.app-service.example/android/register.php?usernick=" + URLEncoder.encode(usernick, "UTF-8")
								+ "&useremail=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");    	
						state = loginAndRegister(regiurl);
						
						// "-1" means the email or nickname is taken. A positive number is the new
						// user id, which also signs the user in. "0", other values, null or
						// non-numeric replies end in REGISTER_ERROR.
						if(state.equals("-1")){
			    			msg = loginAndRegisterHandler.obtainMessage(REGISTER_USERNAME_REPEAT);
			    			loginAndRegisterHandler.sendMessage(msg);
			    		}else{
			    			if(Integer.parseInt(state) > 0){
			    				
			    				SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
			    				// Storing the id here makes registration also count as login for
			    				// getLoginUserId and the menu.
			    				share.edit().putString(SHARE_LOGIN_USERID, state).commit(); 
			    				
			    				msg = loginAndRegisterHandler.obtainMessage(REGISTER_COMPLETE);						
								loginAndRegisterHandler.sendMessage(msg);
			    			}else{
			    				msg = loginAndRegisterHandler.obtainMessage(REGISTER_ERROR);						
								loginAndRegisterHandler.sendMessage(msg);
			    			}
			    			
			    		}
					}catch(Exception e){
						msg = loginAndRegisterHandler.obtainMessage(REGISTER_ERROR);						
						loginAndRegisterHandler.sendMessage(msg);
					}
				}

			}
		}).start();
	}	
	
	/**
	 * Only non-empty values are written, so an empty store leaves the inflated fields as they are.
	 */
	private void autoFillLogin() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		String susername = share.getString(SHARE_LOGIN_USEREMAIL, "");
	    // Passwords are not stored: the one typed in this screen is filled in again.
	    String spassword = password == null ? "" : password;
	    if (!"".equals(susername)) {
	    	view_username.setText(susername);
	    }
	    if (!"".equals(spassword)) {
	    	view_password.setText(spassword);
	    }
	}
	
	private void autoFillRegister() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		String susername = share.getString(SHARE_REGISTER_USEREMAIL, "");
	    // The in-memory password is shared with the login dialog, so one typed there also appears
	    // here.
	    String spassword = password == null ? "" : password;
	    String susernick = share.getString(SHARE_REGISTER_USERNICK, "");
	    
	    if (!"".equals(susername)) {
	    	view_username.setText(susername);
	    }
	    if (!"".equals(spassword)) {
	    	view_password.setText(spassword);
	    }
	    if (!"".equals(susernick)) {
	    	view_usernick.setText(susernick);
	    }
	}
	
	private void saveShareLoginPreferences() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		// Reads the live widget, so it must be called while view_username points at the dialog
		// whose email should be kept.
		share.edit().putString(SHARE_LOGIN_USEREMAIL, view_username.getText().toString()).commit(); 
		// Removes any previously stored password so only the email persists.
		share.edit().remove(SHARE_LOGIN_PASSWORD).commit(); 
	}
	
	private void clearShareRegisterPreferences() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		// SharedPreferences treats putString with a null value as remove, so each of these three
		// calls deletes its key.
		share.edit().putString(SHARE_REGISTER_USEREMAIL, null).commit(); 
		share.edit().putString(SHARE_REGISTER_USERNICK, null).commit(); 
		share.edit().putString(SHARE_REGISTER_PASSWORD, null).commit(); 
	}
	
	private void saveShareRegisterPreferences() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		// The register password key is removed rather than saved; autoFillRegister takes the
		// password from memory instead.
		share.edit().putString(SHARE_REGISTER_USEREMAIL, view_username.getText().toString()).commit(); 
		share.edit().putString(SHARE_REGISTER_USERNICK, view_usernick.getText().toString()).commit(); 
		share.edit().remove(SHARE_REGISTER_PASSWORD).commit(); 
	}

	protected void saveLocationCityShare(CityBean city) {
		SharedPreferences share = getSharedPreferences(SHARE_LOCATION_TAG, Context.MODE_PRIVATE);
		share.edit().putString(SHARE_LOCATION_CNCITY, city.getCnname()).commit(); 
		share.edit().putString(SHARE_LOCATION_ENCITY, city.getEnname()).commit(); 
	}
	
	protected CityBean readLocationCityShare(){
		CityBean city = new CityBean();
		SharedPreferences share = getSharedPreferences(SHARE_LOCATION_TAG, Context.MODE_PRIVATE);
	    // A missing key yields "" for either name, so a city never saved reads back as two empty
	    // names.
	    city.setCnname(share.getString(SHARE_LOCATION_CNCITY, ""));
	    city.setEnname(share.getString(SHARE_LOCATION_ENCITY, ""));			    
		return city;
	}
	
	protected void actionLogout(){
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		// A null value removes the key, so getLoginUserId then returns "" and the next menu shows
		// login again.
		share.edit().putString(SHARE_LOGIN_USERID,null).commit(); 
	}
	
	protected void openAboutDialog(){
		Intent intent = new Intent();
		// An explicit intent names the target class directly, so the about screen opens on top of
		// this activity.
		intent.setClass(MainActivity.this, AboutUs.class);
		startActivity(intent);
	}
	
	
}
