/*
 * Shows one car park as three tabs, for detail, comments and map, each hosting an activity that
 * receives the park id, name and lat-lng extras passed in by the caller. myTab restyles every tab
 * view, setting text size, height and a selected, unselected or pressed background, and runs again
 * on each tab change so the styles follow the current tab. On API level 7 and older it also
 * replaces the widget's bottom strip drawables through reflection.
 */
package com.android.ezpark;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ThisPark extends TabActivity {
	private TabHost tabhost;
    private TabWidget tabwidget;
    private TabHost.TabSpec spec;
    private Resources resources;
    /**
     * Reflection handles for the widget's bottom strip fields, set by myTab on old platform
     * versions.
     */
    Field mBottomLeftStrip;
    Field mBottomRightStrip;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkdetail);
		
		tabhost = getTabHost();
        tabwidget = tabhost.getTabWidget();
        resources = getResources();

        Bundle fbundle=this.getIntent().getExtras();
        String parkid=fbundle.getString("KEY_PARKID");
        String parkname=fbundle.getString("KEY_PARKNAME");
        String parklatlng=fbundle.getString("KEY_PARKLATLNG");
        
        setTitle(parkname);
        
        // One bundle holding the three values is shared by all three tab intents.
        Bundle bundle=new Bundle();
        bundle.putString("KEY_PARKID", parkid);
        bundle.putString("KEY_PARKNAME", parkname);
        bundle.putString("KEY_PARKLATLNG", parklatlng);
        
        Intent intent=new Intent().setClass(this, ParkDetail.class).putExtras(bundle);
        spec =tabhost.newTabSpec("detail").setIndicator("信息").setContent(intent);
        tabhost.addTab(spec);

        intent=new Intent().setClass(this, ParkComment.class).putExtras(bundle);
        spec = tabhost.newTabSpec("comment").setIndicator("评论").setContent(intent);
        tabhost.addTab(spec);

        intent=new Intent().setClass(this, ParkMap.class).putExtras(bundle);
        spec = tabhost.newTabSpec("map").setIndicator("地图").setContent(intent);
        tabhost.addTab(spec);
        
        myTab();
        
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				myTab();
			}
		});
	}
	
	private void myTab() {
        for (int i = 0; i < tabwidget.getChildCount(); i++) {
            View view = tabwidget.getChildTabViewAt(i);
            TextView textView = (TextView) view.findViewById(android.R.id.title);

            textView.setTextSize(18);
            // LayoutParams height is in pixels.
            view.getLayoutParams().height = 40;

            if (i != tabhost.getCurrentTab()) {
            	view.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_unselected));
                
                // Returning false lets the tab widget still handle the touch; after the switch,
                // onTabChanged runs myTab again, which replaces the pressed background.
                view.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						view.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_pressed));
						return false;
					}
                });
            }
            else {
                view.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_selected));
                // A listener that does nothing replaces the pressed-state one this view may have
                // had while unselected.
                view.setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
                });
            }
            
            // Android 2.1 and older (API level 7)
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ECLAIR_MR1){
            	try {
					// The private fields are looked up on the widget's runtime class; if a lookup
					// or set throws, the trace is printed and styling goes on.
					mBottomLeftStrip = tabwidget.getClass().getDeclaredField("mBottomLeftStrip");
					mBottomRightStrip = tabwidget.getClass().getDeclaredField("mBottomRightStrip");
					if (!mBottomLeftStrip.isAccessible()) {
						mBottomLeftStrip.setAccessible(true);
					}
					if (!mBottomRightStrip.isAccessible()) {
						mBottomRightStrip.setAccessible(true);
					}
					mBottomLeftStrip.set(tabwidget, this.resources.getDrawable(R.drawable.tab_bottom_border));
					mBottomRightStrip.set(tabwidget, this.resources.getDrawable(R.drawable.tab_bottom_border));
	            } catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }
}
