/*
 * Search screen that takes the stored city, or a fixed default when either of its names is empty,
 * and fetches that city's hot keywords on a worker thread. The keywords are then shown as a list
 * with a "more" footer. The worker reports only through handler messages: 0 shows the loading tip,
 * 1 hides it and shows the list, and -1 hides it and shows the retry view. Pressing search with
 * typed text, or tapping a keyword, opens SearchResult with the keyword and the city's English
 * name. The footer opens AllArea instead, and retry hides the error view and fetches again.
 */
package com.android.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Search extends MainActivity {
	private EditText view_search = null;
	private View loadingtips = null;
	private View loaderror = null;
	private ListView listview = null;
	private ImageButton button_search = null;
	private Button retrybtn = null;
	private View footermoreview = null;
	private CityBean city = null;
	private ArrayAdapter<String> adapter = null;
	/**
	 * Filled on the worker thread before message 1 is posted. The item click then indexes it by
	 * row position.
	 */
	private String[] hotkwds;
	/**
	 * Set by the search button or by a keyword tap just before StartResultIntent reads it.
	 */
	private String kwds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		findViews();
		bindListener();
		city = readLocationCityShare();
		if (city.getCnname().equals("") || city.getEnname().equals(""))
			city = new CityBean("上海", "shanghai");
		getHotKeywords();
	}

	private void findViews() {
		loadingtips = findViewById(R.id.loadingtips);
		loaderror = findViewById(R.id.loaderror);
		view_search = (EditText) findViewById(R.id.search_input);
		listview = (ListView) findViewById(R.id.listview);
		button_search = (ImageButton) findViewById(R.id.search_button);
		retrybtn = (Button) findViewById(R.id.btnretry);
		// Inflated once and kept, so the item click can tell the footer apart by comparing
		// references.
		footermoreview = getLayoutInflater().inflate(
				R.layout.list_footer_more, null);
	}

	private OnClickListener calcsearch = new OnClickListener() {
		public void onClick(View v) {
			kwds = view_search.getText().toString();
			// Only an exactly empty string is rejected. Input made only of spaces still starts a
			// search.
			if (kwds.equals("")) {
				showToastTips("请输入地址或名称 ");
			} else {
				StartResultIntent();
			}
		}
	};

	private void StartResultIntent() {
		Intent intent = new Intent(Search.this, SearchResult.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("KEY_KWD", kwds);
		// The English name is the city key passed on. The same key is used in the fetch URL.
		mBundle.putString("KEY_ENCITY", city.getEnname());
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	private void bindListener() {
		button_search.setOnClickListener(calcsearch);
		// The field starts with no input type. A click on it switches to the type set in the
		// listener below.
		view_search.setInputType(InputType.TYPE_NULL);
		view_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				view_search.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		});
		listview.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (listview.isFocused()) {
					listview.setSelection(listview.getFirstVisiblePosition());
					adapter.notifyDataSetInvalidated();
				}
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer is matched by identity. Every other row is a keyword, and with no
				// header view position indexes hotkwds directly.
				if (view == footermoreview) {
					Intent intent = new Intent(Search.this, AllArea.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("KEY_ENCITY", city.getEnname());
					intent.putExtras(mBundle);
					startActivity(intent);
				} else {
					kwds = hotkwds[position];
					StartResultIntent();
				}
			}
		});
		retrybtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideRetryTips();
				getHotKeywords();
			}
		});
	}

	private void showHotKeywords() {
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, hotkwds);
		listview.addFooterView(footermoreview);
		listview.setAdapter(adapter);
	}

	private void getHotKeywords() {
		new Thread(new Runnable() {
			public void run() {
				// Posted before any network work, so the loading tip shows while the request runs.
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
				try {
					String url = "http://www.carlot.example/android/hotkwds.php?phone=Android&city="
							+ city.getEnname();
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setNamespaceAware(true);
					DocumentBuilder db = factory.newDocumentBuilder();
					URL ourl = new URL(url);
					URLConnection connection = ourl.openConnection();
					// Limits only the connect step to 60 seconds. No read timeout is set.
					connection.setConnectTimeout(60000);
					connection.connect();
					Document document = parseAndClose(db, connection.getInputStream());
					// Expects a "citys" element whose "zone" children each carry one keyword in
					// their name attribute. A reply without "citys" fails here and ends in message
					// -1.
					Element cityxml = (Element) document.getElementsByTagName(
							"citys").item(0);
					NodeList zones = cityxml.getElementsByTagName("zone");
					hotkwds = new String[zones.getLength()];
					for (int i = 0; i < zones.getLength(); i++) {
						Element zone = (Element) zones.item(i);
						hotkwds[i] = zone.getAttribute("name");
					}
					msg = handler.obtainMessage(1);
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg = handler.obtainMessage(-1);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Created when the activity is constructed, so handleMessage runs on the main thread. This is
	 * why the views can be changed from here even though the worker thread posts the messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showLoadingTips();
				break;
			case -1:
				hideLoadingTips();
				showRetryTips();
				break;
			case 1:
				hideLoadingTips();
				showHotKeywords();
				break;
			default:
				break;
			}
		}
	};

	private void showLoadingTips() {
		loadingtips.setVisibility(View.VISIBLE);
	}

	private void hideLoadingTips() {
		loadingtips.setVisibility(View.GONE);
	}

	private void hideRetryTips() {
		loaderror.setVisibility(View.GONE);
	}

	private void showRetryTips() {
		loaderror.setVisibility(View.VISIBLE);
	}

	private void showToastTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
