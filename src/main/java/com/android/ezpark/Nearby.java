/*
 * Shows car parks near the user in a paged list. initLocation resolves the position on a worker
 * thread and posts message 1, which displays the address and starts getParkListByUrl. Each load
 * fetches one page of limit parks as XML, parses it with ParkHandler and posts the result to
 * handler, which appends it to listpark on the UI thread. Reaching the footer at the end of the
 * loaded rows requests the next page, and changing scope or sort clears the list and restarts at
 * page 1. The footer switches between loading and error states, and loads lets late answers from
 * superseded requests be ignored.
 */
package com.android.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class Nearby extends MainActivity {
		
	private View footerview;
	private View loading;
	private View loaderr;
	private Button retrybtn;
	private ListView listview;
	private ProgressBar mylocation_prsbar;
	private TextView view_loca;
	private View mylocation_area;
	private TextView noparkstips;
	private Spinner scopelist;
	private Spinner sortlist;

	private EzparkDbAdapter myDbAdapter;
	private MyLocation mylocation;
	/**
	 * Decimal latitude and longitude strings, set on the location thread and read by every page
	 * request.
	 */
	private String[] latlng;
	/**
	 * Has the form "city|lines+street" from MyLocation.getAddress; an empty string makes
	 * initLocation post -1 instead of 1.
	 */
	private String address;
	private List<Carpark> listpark;
	private List<Carpark> plist;
	private ParkListAdapter parksadapter;
	
	
	/**
	 * Page size: page N covers rows (N-1)*limit+1 to N*limit.
	 */
	private int limit=10;
	private int page=1;
	/**
	 * Total number of parks reported for the current query, compared with listpark's size to tell
	 * whether more pages remain.
	 */
	private int allcount=0;
	/**
	 * Index of the last visible row, recomputed on every scroll callback.
	 */
	private int lastitem=0;
	
	
	private String scope="200";
	private String[] scopestext={"附近200米","附近500米","附近1000米"};
	private String[] scopesvalue={"200","500","1000"};
	
	private String sort="0";
	private String[] sortstext={"距离（近到远）","价格/时（低到高）","价格/月（低到高）","性价比（高到低）"};
	private String[] sortsvalue={"0","1","2","3"};
	
	
	/**
	 * Becomes true once a location with an address is found; until then, retry repeats the
	 * location lookup and spinner selections are ignored.
	 */
	private boolean flag=false;
	/**
	 * Footer position chosen by keyboard selection, so the selection can return there after the
	 * next page arrives; 0 means none.
	 */
	private int selected_position=0;
	// The number of the latest park list load; the handler drops the answers of earlier ones.
	private int loads=0;
	
	// Message codes: 0 loading, -1 retry location, -2 load error, -3 no parks, 1 location found, 2 parks loaded.
	// -2, -3 and 2 carry the number of their load, and 2 also the parks and their count.
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg){
			
			switch(msg.what){
			
				case 0:
					showLoading();
					break;
				case -1:
					// A failed lookup or an empty address starts a new lookup at once, with no
					// delay and no limit on attempts.
					initLocation();
					break;
				case -2:
					if(msg.arg1!=loads) break;
					showLoaderr();
					break;
				case -3:
					if(msg.arg1!=loads) break;
					showNoParksTips();
					break;
				case 1 :
					flag=true;
					showMyAddr();
					getParkListByUrl();
					break;
				case 2 :
					if(msg.arg1!=loads) break;
					plist=(List<Carpark>)msg.obj;
					allcount=msg.arg2;
					addListParks();
					hideLoading();
					setParksListAdapter();
					break;
			}
			
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby);
		
		myDbAdapter=new EzparkDbAdapter(this);
		myDbAdapter.open();
		
		findViews();

		bindSpinnerScopeList();
		bindSpinnerSortList();
		bindListener();
		
		// The footer is added before setAdapter, which older ListView versions require.
		listview.addFooterView(footerview);
		
		listpark = new ArrayList<Carpark>();
		parksadapter = new ParkListAdapter(this, listpark, true);
		listview.setAdapter(parksadapter);
		
		initLocation();		
		
	}
	
	private void findViews(){
		
		footerview = getLayoutInflater().inflate(R.layout.listview_footer,
				null);

		loading = footerview.findViewById(R.id.loading);
		loaderr=footerview.findViewById(R.id.loaderr);
		listview = (ListView) findViewById(R.id.listview);
		scopelist=(Spinner)findViewById(R.id.scopelist);
		sortlist=(Spinner)findViewById(R.id.sortlist);
		retrybtn=(Button)footerview.findViewById(R.id.btnretry);
		view_loca=(TextView)findViewById(R.id.mylocation_text);
		mylocation_prsbar=(ProgressBar)findViewById(R.id.mylocation_prsbar);
		mylocation_area=findViewById(R.id.mylocation_area);
		noparkstips=(TextView)findViewById(R.id.noparkstips);
		
	}
	
	
	private void bindListener(){
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row has no Carpark behind it, so only park rows open ThisPark.
				if (view != footerview) {
					Intent intent = new Intent(Nearby.this, ThisPark.class);
					Carpark carpark=parksadapter.getItem(position);
					Bundle bd=new Bundle();
					bd.putString("KEY_PARKID", carpark.getParkId());
					bd.putString("KEY_PARKNAME", carpark.getParkName());
					bd.putString("KEY_PARKLATLNG", carpark.getParkLatlng());
					intent.putExtras(bd);
					startActivity(intent);
				}
			}
		});

		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (view == footerview && listview.isFocused()) {
					// The footer follows the loaded rows: with page 1 and limit 10 it sits at
					// position 10, so reaching it there means a full page is shown and the next
					// page is requested.
					if (position == page*limit) {
						selected_position=position;
						page++;
						getParkListByUrl();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		listview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(listview.isFocused()){
					listview.setSelection(listview.getFirstVisiblePosition());
					parksadapter.notifyDataSetInvalidated();
				}
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Any scroll clears the remembered footer selection, so setParksListAdapter then
				// keeps the first visible row instead.
				selected_position=0;
				lastitem = firstVisibleItem + visibleItemCount - 1;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// With 10 parks on page 1 the footer is at 10, so lastitem reaching 10 loads
					// page 2; a short last page never matches, so no further request is made.
					if (lastitem == page*limit) {
						page++;
						getParkListByUrl();
					}
				}
			}
			
		});
		
		retrybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Before a location is known, retrying has no coordinates for a park request, so
				// it repeats the lookup instead.
				if(flag){
					getParkListByUrl();
				}else{
					
					initLocation();
				}
				
			}
		});
		
		scopelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id){
				
				// While flag is false the choice is not stored in scope, so later loads keep using
				// the previous value until the spinner is changed again.
				if(flag){
					
					showLoading();
					
					scope=scopesvalue[position];
					page=1;
					listpark.clear();
					// A new adapter over the cleared list also returns the view to the top.
					parksadapter=new ParkListAdapter(Nearby.this, listpark,true);
					listview.setAdapter(parksadapter);
					
					hideNoParksTips();
					getParkListByUrl();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		
		sortlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id){
				
				if(flag){
					
					showLoading();
					
					sort=sortsvalue[position];
					page=1;
					listpark.clear();
					parksadapter=new ParkListAdapter(Nearby.this, listpark,true);
					listview.setAdapter(parksadapter);
					
					hideNoParksTips();
					getParkListByUrl();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		
	}
	
	
	private void addListParks(){
		
		for(Carpark carpark : plist){
			
			listpark.add(carpark);
			
		}
	}
	
	private void setParksListAdapter(){
		
		// Equal sizes mean every park is loaded, so the footer is hidden; fewer keep the loading
		// indicator visible as the end-of-list row that triggers the next page.
		if(listpark.size()==allcount){
			
			hideFooterView();
		}else if(listpark.size()<allcount){
			
			showLoading();
		}
		
		if(selected_position>0){
			
			listview.setSelection(selected_position);
		}else{
			
			listview.setSelection(listview.getFirstVisiblePosition());
		}
		
		parksadapter.notifyDataSetChanged();
		
	}
	
	private void initLocation(){

		// MyLocation and its geocoding block, so they run off the UI thread and report back only
		// through handler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {				
				handler.sendEmptyMessage(0);
				
				try{
						mylocation=new MyLocation(Nearby.this);
						latlng=mylocation.getLocationLatlng();
						address=mylocation.getAddress();
						if("".equals(address)){		
							
							handler.sendEmptyMessage(-1);
						}else{
							
							handler.sendEmptyMessage(1);
						}
						
					}catch(Exception e){
						
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();

	}
	
	
	private void bindSpinnerScopeList(){
		
		ArrayAdapter<String> scopeadapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,scopestext);
		
		scopeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		scopelist.setAdapter(scopeadapter);
	}
	
	private void bindSpinnerSortList(){
		
		ArrayAdapter<String> sortadapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sortstext);
		
		sortadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sortlist.setAdapter(sortadapter);
	}
	
	private void showMyAddr(){
		mylocation_area.setVisibility(View.VISIBLE);
		mylocation_prsbar.setVisibility(View.GONE);
		// Shows only the part after the first '|', that is the address lines and street; message 1
		// is sent only for a non-empty address, which always contains the '|'.
		view_loca.setText(address.split("\\|", 2)[1]+" ");
		
	}
	
	public void getParkListByUrl() {
		// Numbers this load; once a scope or sort change starts a newer one, a slower earlier
		// answer no longer matches loads and is dropped.
		final int load=++loads;
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				handler.sendEmptyMessage(0);
				
				try {
					
					// s and e are 1-based inclusive row bounds: page 3 with limit 10 asks for rows
					// 21 to 30.
					String url = "http://www.nearby-service.example/android/getnearparks.php?lat="+latlng[0]+"&lng="+ latlng[1]+"&scope="+scope+"&s="+((page-1)*limit+1)+"&e="+(page*limit)+"&sort="+sort;
					
					List<Carpark> parks = getParksListByUrl(url);

					// null comes from getParksListByUrl when connecting or parsing threw, and is
					// shown as a load error with retry; an empty list instead shows the no-parks
					// tip.
					if (parks == null) {
						handler.obtainMessage(-2, load, 0).sendToTarget();
					} else if (parks.size() == 0) {
						handler.obtainMessage(-3, load, 0).sendToTarget();
					}else{

						handler.obtainMessage(2, load, allcount, parks).sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(-2, load, 0).sendToTarget();
				}
			}
		}).start();
	}
	
	private List<Carpark> getParksListByUrl(String url)
	{
		List<Carpark> list=null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();  
            // ParkHandler receives namespace-aware SAX events.
            spf.setNamespaceAware(true);
	        SAXParser sp  = spf.newSAXParser();                      
	        XMLReader reader =sp.getXMLReader();
	        // Refuse external entities where the parser supports it
	        try {
	        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception e) {}
	        ParkHandler parkhandler = new ParkHandler();
	        reader.setContentHandler(parkhandler);
	        URL connectionUrl;
	        URLConnection connection;
			connectionUrl = new  URL(url);
			connection = connectionUrl.openConnection();
			// Waits up to 60 seconds to connect; the read itself uses URLConnection's default
			// timeout.
			connection.setConnectTimeout(60000);
			connection.connect();
	        // ParkHandler collects the parks and the total count while the stream is parsed.
	        parseAndClose(reader, connection.getInputStream());
	        // allcount is set here on the worker thread, which hands it on in message 2; the handler
	        // sets it again from there before setParksListAdapter reads it.
	        allcount=parkhandler.getParkAllCount();
	        list=parkhandler.getParkList();
		} catch (Exception e) {}
        
        return list;	
	}
	
	private void showFooterView(){
		
		footerview.setVisibility(View.VISIBLE);
	}
	
	private void hideFooterView(){
	
		footerview.setVisibility(View.GONE);
	}
	
	/**
	 * Loading and error share the footer, and showing one hides the other.
	 */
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
	
	private void showNoParksTips(){
		
		noparkstips.setVisibility(View.VISIBLE);
	}
	
	private void hideNoParksTips(){
		// Also hides the footer, so a freshly cleared list shows neither loading nor error until
		// the next message 0 arrives.
		hideFooterView();
		noparkstips.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		myDbAdapter.close();
	}
	
}
