/*
 * Shows the car parks matching a keyword and city from the intent extras, ten rows per page,
 * loaded from a server as XML. Each load runs on a worker thread that builds the query from page,
 * limit and sort, parses the reply with ParkHandler and posts the page and total to handler, which
 * appends the page to listpark and updates the footer. The footer shows either a loading row or an
 * error with a retry button. Scrolling to the footer or selecting it asks for the next page, retry
 * repeats the current one, and choosing a sort clears the list and starts again at page 1.
 */
package com.android.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class SearchResult extends MainActivity {
	private ListView listview;
	private TextView listtitle;
	private ParkListAdapter parksadapter;
	private List<Carpark> listpark,plist;
	private View footerview,loading,loaderr;
	/**
	 * limit is the page size and page is 1-based; allcount is the total the server reports, and
	 * lastitem is the position of the last visible row, which can be the footer.
	 */
	private int limit=10,page=1,allcount=0,lastitem=0;
	private String kwd,encity,sort="0";
	private Spinner sortlist;
	/**
	 * Labels and sortsvalue line up by index, so spinner position 2 sends sort=2.
	 */
	private String[] sortstext={"默认排序","价格/时（低到高）","价格/月（低到高）","性价比（高到低）"};
	private String[] sortsvalue={"0","1","2","3"};
	/**
	 * Footer position saved when a selection on the footer starts a load, and restored once the
	 * page arrives; any scroll resets it to 0.
	 */
	private int selected_position=0;
	// The number of the latest load; the handler drops the answers of earlier ones.
	private int loads=0;
	private Button retrybtn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);

		findViews();
		bindListener();
		
		String share_cnname=readLocationCityShare().getCnname();
	    setTitle("易趴网 - "+share_cnname+"站");
		
		// The adapter wraps this same list object, so appending to it and calling
		// notifyDataSetChanged is how new pages appear.
		listpark = new ArrayList<Carpark>();
		
		Bundle bundle=this.getIntent().getExtras();
		kwd=bundle.getString("KEY_KWD");
		encity=bundle.getString("KEY_ENCITY");
		
		listtitle.setText(kwd);
		
		listview.addFooterView(footerview);
		
		parksadapter=new ParkListAdapter(SearchResult.this,listpark,false);
		listview.setAdapter(parksadapter);
		
        // No load starts here directly; the first fetch comes from the sort spinner's listener,
        // which the spinner calls for its initial selection.
        bindSpinnerSortList();
	}
	
	
	private void addListParks(){
		listpark.addAll(plist);
	}
	
	/**
	 * With allcount 23, three pages fill the list to 23 and the footer is hidden; after two pages
	 * it holds 20, so the loading row stays. If the list held more than allcount, neither branch
	 * would run and the footer would stay as it is.
	 */
	private void setParksListAdapter(){
		listtitle.setText(kwd+"-"+allcount+"条");
		
		if(listpark.size()==allcount){
			hideFooterView();
		}
		else if(listpark.size()<allcount){
			showLoading();
		}

		// A load started from the footer puts the selection back on that row so keyboard
		// navigation stays at the end; otherwise the first visible row is kept.
		if(selected_position>0){
			listview.setSelection(selected_position);
		}
		else{
			listview.setSelection(listview.getFirstVisiblePosition());
		}

		parksadapter.notifyDataSetChanged();
	}
	
	private void findViews(){
		footerview=getLayoutInflater().inflate(R.layout.listview_footer,null);
		loading= footerview.findViewById(R.id.loading);
		loaderr= footerview.findViewById(R.id.loaderr);
		listtitle= (TextView)findViewById(R.id.title);
		listview= (ListView)findViewById(R.id.listview); 
		sortlist= (Spinner)findViewById(R.id.sortlist);
		retrybtn= (Button)footerview.findViewById(R.id.btnretry);
	}
	
	private void bindListener(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clicks on the footer are ignored. There is no header, so position indexes the parks
				// directly.
				if(view!=footerview){
					Intent intent=new Intent(SearchResult.this,ThisPark.class);
					Carpark park=parksadapter.getItem(position);
					Bundle bundle = new Bundle(); 
					bundle.putString("KEY_PARKID", park.getParkId());
					bundle.putString("KEY_PARKNAME", park.getParkName());
					bundle.putString("KEY_PARKLATLNG", park.getParkLatlng());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		listview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			    if(listview.isFocused()) {   
			    	listview.setSelection(listview.getFirstVisiblePosition());
			    	parksadapter.notifyDataSetInvalidated();
			    }
			}
		});
		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits at position page*limit only when every loaded page was full:
				// after two pages of 10 it is row 20. A short last page leaves it before that, so
				// no further load starts.
				if(view==footerview&&listview.isFocused()&&position==page*limit){
					SearchResult.this.selected_position=position;
					
					page++;
					getParkListByUrl();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {  
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				SearchResult.this.selected_position=0;
				lastitem=firstVisibleItem+visibleItemCount-1;
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stopping a scroll with the footer as the last visible row fetches the next page;
				// on page 1 that means lastitem 10.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastitem==page*limit){
					page++;
					getParkListByUrl();
				}
			}
			
		});

		retrybtn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// page is not changed, so the page whose load failed is requested again.
				getParkListByUrl();
			}
		});
		
		sortlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				showLoading();
				// A new adapter over the cleared list, with page back at 1, makes the next result
				// replace what was shown instead of being appended to it.
				sort=sortsvalue[position];
				page=1;
				listpark.clear();
				parksadapter=new ParkListAdapter(SearchResult.this,listpark,false);
				listview.setAdapter(parksadapter);
				getParkListByUrl();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}
	
	private void bindSpinnerSortList(){
		ArrayAdapter<String> sortadapter= new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,sortstext);
		sortadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortlist.setAdapter(sortadapter);
	}
	
	public void getParkListByUrl() {
		// load is taken on the calling thread before the worker starts, so any later call makes
		// this load's replies stale.
		final int load=++loads;
		new Thread(new Runnable(){
        	public void run(){
        		// The request runs off the UI thread, and all view changes go through handler
        		// messages: 0 means loading, 1 means the page and its count are in the message,
        		// -1 means failure. 1 and -1 carry the load's number.
        		handler.sendEmptyMessage(0);
        		try{
        			// s and e are 1-based inclusive row bounds: page 3 with limit 10 asks for rows
        			// 21 to 30.
        			String url="http://www.citylots.example/android/search.php?kwds="+URLEncoder.encode(kwd)
        			+"&city="+encity
        			+"&s="+((page-1)*limit+1)
        			+"&e="+(page*limit)
        			+"&sort="+sort;

        			List<Carpark> parks=getParksListByUrl(url);
        			if(parks==null){
        				handler.obtainMessage(-1,load,0).sendToTarget();
        				return;
        			}
        			// allcount was set by getParksListByUrl just above and travels in arg2.
        			handler.obtainMessage(1,load,allcount,parks).sendToTarget();
        		}catch(Exception e){
        			handler.obtainMessage(-1,load,0).sendToTarget();
        		}
        	}
        }).start();
	}

	/**
	 * Built while the activity is constructed on the main thread, so messages are handled on its
	 * looper, where views may be changed.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				showLoading();
				break;
			case 1:
				if(msg.arg1!=loads) break;
				plist=(List<Carpark>)msg.obj;
				allcount=msg.arg2;
				addListParks();
				hideLoading();
				setParksListAdapter();
				break;
			case -1:
				if(msg.arg1!=loads) break;
				showLoaderr();
				break;
			}
		}
	};
	
	/**
	 * Returns null when connecting, reading or parsing throws, and the caller reports that as a
	 * failure; on success it also sets allcount from the reply.
	 */
	private List<Carpark> getParksListByUrl(String url){
		List<Carpark> list=null;
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try{
				// Turning off external general entities keeps the parser from loading outside
				// content named in the reply.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			}catch(Exception e){
				// the parser may not support this feature
			}
			ParkHandler parkhandler=new ParkHandler();
			xr.setContentHandler(parkhandler);
			
			URL ourl=new URL(url);
			URLConnection connection=ourl.openConnection();
			connection.setConnectTimeout(60*1000);//於当前Socket设置超时值，即设为60秒
			connection.connect();//可能由于连接超时，抛出异常，为了捕获异常，将该代码放入try/catch语句块内
			
			parseAndClose(xr, connection.getInputStream());
			
			allcount=parkhandler.getParkAllCount();
			list=parkhandler.getParkList();
		}catch(Exception e){
    	}
		
		return list;
	}
	
	private void showFooterView(){
		footerview.setVisibility(View.VISIBLE);
	}
	
	private void hideFooterView(){
		footerview.setVisibility(View.GONE);
	}
	
	/**
	 * The loading and error views inside the footer are kept exclusive: showing one hides the
	 * other.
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
}
