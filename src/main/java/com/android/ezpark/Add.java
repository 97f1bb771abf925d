/*
 * Collects a new car park's details from a form, lets the user pick its position on a map, then
 * posts everything to the server and opens the created park's page. Submitting stays disabled
 * until the map screen returns, because that result fills parklatlng and parkcity. A background
 * thread does the POST and reports through handler with codes 0 (start), 1 (success) and -1
 * (failure), so dialogs, toasts and navigation all run on the UI thread. The user id is read from
 * the login shared preferences and refreshed by every isLogin call.
 */
package com.android.ezpark;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Add extends MainActivity {
	private EditText	view_parkname;
	private EditText	view_parkaddr;
	private EditText	view_parkphone;
	private EditText	view_parkprice;
	private EditText	view_parkdetail;
	private Button		btn_submit;
	private Button		btn_bzmap;
	
	private String		userid;
	private String		parkname;
	private String		parkaddr;
	private String		parkprice;
	private String		parkphone;
	private String		parkdetail;
	private String		parklatlng;
	private String		parkcity;
	private String		parkid;
	
	private ProgressDialog pgdialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);
		
        findViews();
        // The button is enabled only in onActivityResult for request code 1, that is, after the
        // map screen returns.
        btn_submit.setEnabled(false);
        btn_submit.setOnClickListener(actionSubmit);
        btn_bzmap.setOnClickListener(actionBzmap);
	}

	public void onResume() {
        super.onResume();
		
		// This check runs on every resume, including right after onCreate and on return from the
		// map screen, so the login prompt comes back while no user id is stored.
		if(!isLogin()) {
			super.openLoginDialog();
		}
    }

	private void showDialogLoading() {
		pgdialog = new ProgressDialog(this);
		pgdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pgdialog.setTitle("请稍候");
		pgdialog.setMessage("正在提交内容...");
		pgdialog.show();
	}
	
	private void hideDialogLoading() {
		pgdialog.dismiss();
	}
	
	/**
	 * The handler is created on the main thread, so messages sent from the worker in actionAddpark
	 * are handled on the UI thread. Code 1 starts ThisPark before the spinner is dismissed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				showDialogLoading();
				break;
			case 1:
				showThisPark();
				hideDialogLoading();
				break;
			case -1:
				hideDialogLoading();
				showToastTips("提交失败，请重试");
				break;
			}
		}
	};
	
	/**
	 * The reply body is taken as the new park id. A positive integer such as "57" sends code 1,
	 * and ThisPark opens with "57". A reply of "0" or a negative number sends -1. A non-numeric
	 * body makes parseInt throw, and the catch also sends -1.
	 */
	public void actionAddpark() {
		new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
				try {
					HttpClient httpclient = new DefaultHttpClient();  
					HttpPost httppost = new HttpPost("http://www.parking-app.example/android/parkadd.php");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
					nameValuePairs.add(new BasicNameValuePair("userid", userid));
					nameValuePairs.add(new BasicNameValuePair("parkname",   parkname));
					nameValuePairs.add(new BasicNameValuePair("parkprice",  parkprice));
					nameValuePairs.add(new BasicNameValuePair("parkaddr",   parkaddr));
					nameValuePairs.add(new BasicNameValuePair("parkphone",  parkphone));
					nameValuePairs.add(new BasicNameValuePair("parkdetail", parkdetail));
					nameValuePairs.add(new BasicNameValuePair("parklatlng", parklatlng));
					nameValuePairs.add(new BasicNameValuePair("parkcity",   parkcity));
					// The fields are form-encoded as UTF-8 so that non-ASCII text typed in the
					// form reaches the server intact.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);
					parkid = EntityUtils.toString(response.getEntity());
					
					if(Integer.parseInt(parkid) <= 0) {
						msg = handler.obtainMessage(-1);
						handler.sendMessage(msg);
					} else {
						msg = handler.obtainMessage(1);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					msg = handler.obtainMessage(-1);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private boolean isLogin() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGINANDREGISTER_TAG, Context.MODE_PRIVATE);
		// As a side effect this stores the id in userid. actionSubmit calls isLogin right before
		// actionAddpark, so the id that is posted is current.
		userid = share.getString(SHARE_LOGIN_USERID, "");
		if ("".equals(userid)) {
			return false;
		} else {
			return true;
		}
	}
	
	private void findViews() {
		view_parkname    = (EditText) findViewById(R.id.carpark_name);
		view_parkaddr    = (EditText) findViewById(R.id.carpark_address);
		view_parkphone   = (EditText) findViewById(R.id.carpark_phone);
		view_parkprice   = (EditText) findViewById(R.id.carpark_price);
		view_parkdetail  = (EditText) findViewById(R.id.carpark_detail);
		btn_submit       = (Button)   findViewById(R.id.btn_add);
		btn_bzmap        = (Button)   findViewById(R.id.btn_bzmap);
	}
	
	private View.OnClickListener actionBzmap = new View.OnClickListener() {
		public void onClick(View v) {
			// The form is read first so that the address currently typed is what gets passed under
			// KEY_ADDR.
			getParkValues();
			Intent intent = new Intent(Add.this, Bzmap.class);
			Bundle bundle = new Bundle();
			bundle.putString("KEY_ADDR", parkaddr);
			intent.putExtras(bundle);
			// Request code 1 is the value onActivityResult checks for.
			startActivityForResult(intent, 1);
		}
	};
	
	private View.OnClickListener actionSubmit = new View.OnClickListener() {
		public void onClick(View v) {
			if(!isLogin()) {
				Add.super.openLoginDialog();
			} else {
				getParkValues();
				// Fields are checked in the order name, address, price, detail; the first empty
				// one gets a toast and focus. Phone is not checked, so it may be sent empty.
				if(isEmpty(parkname)) {
					showToastTips("请输入停车场名称");
					view_parkname.requestFocus();
				} else if(isEmpty(parkaddr)) {
					showToastTips("请输入停车场地址");
					view_parkaddr.requestFocus();
				} else if(isEmpty(parkprice)) {
					showToastTips("请输入停车价格");
					view_parkprice.requestFocus();
				} else if(isEmpty(parkdetail)) {
					showToastTips("请输入停车场详细描述");
					view_parkdetail.requestFocus();
				} else {
					actionAddpark();
				}
			}
		}
	};
	
	private void getParkValues() {
		parkname   = view_parkname.getText().toString();
		parkaddr   = view_parkaddr.getText().toString();
		parkprice  = view_parkprice.getText().toString();
		parkphone  = view_parkphone.getText().toString();
		parkdetail = view_parkdetail.getText().toString();
	}
	
	/**
	 * Only the exact empty string counts as empty, so a value made only of spaces passes.
	 */
	private boolean isEmpty(String str) {
		if ("".equals(str)) {
			return true;
		} else {
			return false;
		}
	}
	
	private void showToastTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == 1 ) {
			// Both RESULT_OK and RESULT_CANCELED are treated as a picked point. The value arrives
			// as two integers scaled by 1E6, e.g. "31230000,121470000" becomes "31.23, 121.47".
			if( resultCode == RESULT_OK || resultCode == RESULT_CANCELED ) {
				Bundle bundle = data.getExtras();
				String latlng = bundle.getString("latlng");
				double lat = Double.parseDouble(latlng.split(",")[0]) / 1E6;
				double lng = Double.parseDouble(latlng.split(",")[1]) / 1E6;
				parklatlng = lat + ", " + lng;
				// The city comes from readLocationCityShare, which takes no input from the picked
				// coordinates.
				parkcity = readLocationCityShare().getEnname();
			}
			else if( resultCode == RESULT_FIRST_USER ) {
				// RESULT_FIRST_USER stores fixed placeholder values instead of coordinates; the
				// button below is enabled in this case too.
				parklatlng = "-1,-1";
				parkcity = "unknow";
			}
			btn_submit.setEnabled(true);
		}
    }

	private void showThisPark() {
		Intent intent = new Intent(Add.this, ThisPark.class);
		Bundle b = new Bundle();
		// parkid still holds the reply string, which actionAddpark has already checked is a
		// positive integer.
		b.putString("KEY_PARKID", parkid);
		intent.putExtras(b);
		startActivity(intent);
	}
}
