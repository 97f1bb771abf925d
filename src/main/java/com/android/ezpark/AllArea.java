/*
 * Loads one city's business districts from the server as XML and shows them as an expandable list,
 * with districts as groups and their areas as children. The city names arrive in the launching
 * intent as KEY_CNCITY and KEY_ENCITY; the English one goes into the request URL, and both are
 * passed on to SearchResult. A worker thread parses the reply into parentList and allChildList,
 * whose indexes line up group by group. It then reports to handler with 0, 1 or -1, so the UI
 * thread can toggle the loading and error panels and build the adapter. Tapping a child opens
 * SearchResult with a district or area keyword.
 */
package com.android.ezpark;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AllArea extends ExpandableListActivity {
    private List<Map<String, Object>>		parentList;
    private List<List<Map<String, Object>>>	allChildList;
    private ExpandableListView				listView;
    private LinearLayout					loadingtips;
    private LinearLayout					loaderror;
    private Button							retrybtn;
    private String							cncity;
    private String							encity;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allarea);
        
        // The launching intent must carry extras, because the bundle is used directly and encity
        // ends up in the request URL.
        Bundle bundle = getIntent().getExtras();
        cncity = bundle.getString("KEY_CNCITY");
        encity = bundle.getString("KEY_ENCITY");
        
        parentList = new ArrayList<Map<String, Object>>();   
        allChildList = new ArrayList<List<Map<String, Object>>>();  
        
        setTitle("所有商区");
        
        findViews();
        bindListener();
        
        getAllArea();

        listView.setOnChildClickListener(
        	new ExpandableListView.OnChildClickListener() {
        		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        			ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                    Map<String, Object> childMap = (Map<String, Object>) adapter.getChild(groupPosition, childPosition);
        			Map<String, Object> parentMap = (Map<String, Object>) adapter.getGroup(groupPosition);
        			String kwd;
        			// the first child of each group stands for the whole district
        			if( childPosition == 0 ) {
        				// Child 0 is the fixed entry added in getAllArea, so tapping it searches
        				// the district's own name instead of that entry's label.
        				kwd = parentMap.get("district").toString();
        			} else {
        				kwd = childMap.get("area").toString();
        			}
        			Intent intent = new Intent(AllArea.this, SearchResult.class);
        			Bundle bundle = new Bundle();
        			bundle.putString("KEY_KWD", kwd);
        			bundle.putString("KEY_CNCITY", cncity);
        			bundle.putString("KEY_ENCITY", encity);
        			intent.putExtras(bundle);
        			startActivity(intent);
        			// Returning false leaves the click unconsumed.
        			return false;
        		}
        	}
        );
    }
    
    /**
     * Code 1 hides the loading panel and builds the adapter from the lists the worker filled. Code
     * -1 shows the error panel, whose retry button starts a new load.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case 0:
    			showLoadingTips();
    			break;
    		case 1:
    			hideLoadingTips();
    			showAllArea();
    			break;
    		case -1:
    			hideLoadingTips();
    			showRetryTips();
    			break;
    		}
    	}
    };
    
    private void findViews()
    {
    	listView	= getExpandableListView();
    	loadingtips = (LinearLayout) findViewById(R.id.loadingtips);
    	loaderror	= (LinearLayout) findViewById(R.id.loaderror);
    	retrybtn	= (Button) findViewById(R.id.btnretry);
    }
    
    private void bindListener()
    {
    	retrybtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The error panel is hidden before the new load starts, so only the loading panel
				// shows while it runs.
				hideRetryTips();
				getAllArea();
			}
		});
    }
    
    private void showAllArea() {
    	// Group rows show each map's district value and child rows show each map's area value,
    	// both in text1 of the platform's simple expandable item layout. allChildList.get(i)
    	// supplies the children of parentList.get(i).
    	SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
    		this,
    		parentList,
    		android.R.layout.simple_expandable_list_item_1,
    		new String[]{"district"},
    		new int[]{android.R.id.text1},
    		allChildList,
    		android.R.layout.simple_expandable_list_item_1,
    		new String[]{"area"},
    		new int[]{android.R.id.text1}
    	);
    	setListAdapter(adapter);
    }
    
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
    
    private void getAllArea() {
    	new Thread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
				
				try {
					// The reply must hold an areas element containing district elements with a
					// name attribute, each containing area elements with a name attribute.
					String url = "http://www.parking-app.example/android/allarea.php?city=" + encity;
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.setExpandEntityReferences(false);
					DocumentBuilder db = factory.newDocumentBuilder();
					URL aurl = new URL(url);
					URLConnection connection = aurl.openConnection();
					// The value is in milliseconds, so this is a 60-second connect timeout.
					connection.setConnectTimeout(60 * 1000);
					connection.connect();
					Document document = MainActivity.parseAndClose(db, connection.getInputStream());
					
					// If there is no areas element, item(0) returns null and the next call throws;
					// the catch then reports -1.
					Element area = (Element) document.getElementsByTagName("areas").item(0);
					NodeList districts = area.getElementsByTagName("district");
					
					for (int i = 0; i < districts.getLength(); i++) {
			        	Map<String, Object> parentData = new HashMap<String, Object>();
			        	Element district = (Element) districts.item(i);
			        	parentData.put("district", district.getAttribute("name"));
			        	parentList.add(parentData);
			        	
			        	// getElementsByTagName searches all descendants, so area elements nested
			        	// at any depth under the district are included.
			        	NodeList areas = district.getElementsByTagName("area");
			        	List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>(); 
			        	// A fixed first child is added to each group before the server's areas,
			        	// and onChildClick maps position 0 to the whole district. A district with
			        	// 3 areas therefore shows 4 children.
			        	Map<String, Object> childData = new HashMap<String, Object>();
			        	childData.put("area", "全部");
			        	childList.add(childData);
			        	for( int j = 0; j < areas.getLength(); j++ ) {
			        		childData = new HashMap<String, Object>();
			        		Element area_e = (Element) areas.item(j);
			    			childData.put("area", area_e.getAttribute("name"));
			    			childList.add(childData);
			        	}
			        	// The child list is added right after its parent map, so index i in
			        	// allChildList matches group i in parentList.
			        	allChildList.add(childList);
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
}
