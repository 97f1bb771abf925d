/*
 * Downloads the city list as XML on a worker thread, stores each city the local database lacks,
 * and shows the Chinese names below a header row. A tap passes the chosen city to
 * saveLocationCityShare, opens Ezpark and finishes this screen. The worker fills listcity and
 * posts codes to handler, which rebuilds the adapter on success or shows the error footer with its
 * retry button. The database adapter is opened in onCreate and closed in onDestroy.
 */
package com.android.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelectCity extends MainActivity {
	private View footerview,headerview,loading,loaderr;
	private ListView listview;
	private TextView listtitle;
	private ArrayAdapter<String> adapter;
	private EzparkDbAdapter myDbAdapter;
	private List<CityBean> listcity;
	private Button retrybtn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city);

		findViews();
		bindListener();
		
		//创建数据库对象
		myDbAdapter=new EzparkDbAdapter(this);
		myDbAdapter.open();
		
		listtitle.setText("所有城市");
		listcity=new ArrayList<CityBean>();
		listview.addFooterView(footerview);
		// The header still takes position 0 though it is added after the footer, since ListView
		// places headers before all items.
		listview.addHeaderView(headerview);
		// The first adapter is built from the empty list, so only the header and footer show until
		// the load ends.
		setCityListAdapter();
		getCitys();
	}
	
	private void findViews(){
		footerview=getLayoutInflater().inflate(R.layout.listview_footer,null);
		headerview=getLayoutInflater().inflate(R.layout.listview_header,null);
		retrybtn= (Button)footerview.findViewById(R.id.btnretry);
		listtitle= (TextView)headerview.findViewById(R.id.list_text);
		loading= footerview.findViewById(R.id.loading);
		loaderr= footerview.findViewById(R.id.loaderr);
		listview= (ListView)findViewById(R.id.listview);
	}
	
	private void bindListener(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(view!=footerview&&view!=headerview){
					// The header takes position 0, so row position maps to listcity index position-1.
					// Tapping the first city gives position=1, which is index 0.
					saveLocationCityShare(listcity.get(position-1));
					Intent intent=new Intent(SelectCity.this,Ezpark.class);
					startActivity(intent);
					SelectCity.this.finish();
				}
			}
		});
		listview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			    if(listview.isFocused()) {   
			    	// Position 1 is the first city, just past the header.
			    	listview.setSelection(1);
			    	adapter.notifyDataSetInvalidated();
			    }
			}
		});
		retrybtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				getCitys();
			}
		});
	}
	
	/**
	 * Names are copied in listcity order, so row position minus one indexes both the array and
	 * listcity. A fresh adapter is made on each call.
	 */
	private void setCityListAdapter(){
		String[] cncitys=new String[listcity.size()];
		for(int i=0;i<listcity.size();i++){
			cncitys[i]=listcity.get(i).getCnname();
		}
		adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,cncitys);
		listview.setAdapter(adapter);
	}
	
	private void getCitys() {
		new Thread(new Runnable(){
        	public void run(){
        		// Message codes: 0 shows loading, 1 means listcity is filled, -1 means failure.
        		Message msg=handler.obtainMessage(0); //初始化Message
        		handler.sendMessage(msg);
        		try{
        			String url="http://www.citylots.example/android/getcitys.php";

        			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        			factory.setNamespaceAware(true);
        			try{
        				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        			}catch(Exception e){
        				// the parser may not support this feature
        			}
        			DocumentBuilder db = factory.newDocumentBuilder();
        			URL ourl=new URL(url);
        			URLConnection connection=ourl.openConnection();
        			connection.setConnectTimeout(60*1000);
        			connection.connect();
        			Document document = parseAndClose(db, connection.getInputStream());
        			NodeList citys = document.getElementsByTagName("city");
        			int len=citys.getLength();
        			// A retry after a load that failed partway starts the list again.
        			listcity.clear();
        			for(int i=0;i<len;i++){
        				Element city = (Element)citys.item(i);
        				String cnname = city.getAttribute("cnname");
        				String enname = city.getAttribute("enname");
        				
        				CityBean c=new CityBean(cnname,enname);
        				listcity.add(c);

        				// Insertion is skipped when isCityExists reports the city, so repeated
        				// loads or retries add no duplicate rows.
        				if(!myDbAdapter.isCityExists(c)){
        					myDbAdapter.insertDataToCitys(c);
        				}
        			}
        			handler.sendEmptyMessage(1);
        		}catch(Exception e){
        			Log.d("DDD", "1");
        			handler.sendEmptyMessage(-1);
        		}
        	}
        }).start();
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				showLoading();
				break;
			case 1:
				// Success hides the whole footer, retry button included.
				hideFooterView();
				setCityListAdapter();
				break;
			case -1:
				showLoaderr();
				break;
			}
		}
	};
	
	private void showFooterView(){
		footerview.setVisibility(View.VISIBLE);
	}
	
	private void hideFooterView(){
		footerview.setVisibility(View.GONE);
	}
	
	private void showLoading(){
		showFooterView();
		hideLoaderr();
		loading.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading(){
		loading.setVisibility(View.GONE);
	}
	
	private void showLoaderr(){
		showFooterView();
		hideLoading();
		loaderr.setVisibility(View.VISIBLE);
	}

	private void hideLoaderr(){
		loaderr.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		myDbAdapter.close();
	}
}
