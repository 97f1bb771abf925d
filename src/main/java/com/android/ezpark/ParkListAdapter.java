/*
 * Builds one list row per Carpark, filling in its name and address, then either its scope or its
 * price, and starting an asynchronous load of its image into the row. The flag given to the
 * constructor decides whether scope or price is shown. Each built row is cached by position and
 * returned on later calls, so convertView is never used.
 */
package com.android.ezpark;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkListAdapter extends ArrayAdapter<Carpark> {
	/**
	 * Rows are keyed by list position. A row built for a position is returned unchanged on every
	 * later call for that position, so a change to the item there does not show.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * True shows the scope text, false shows the price text.
	 */
	private boolean isnear=false;

	public ParkListAdapter(Activity activity,List<Carpark> parklist,boolean type) {
		super(activity, 0, parklist);
		isnear=type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = viewMap.get(position);
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			rowView = inflater.inflate(R.layout.parklist, null);
			Carpark carpark = getItem(position);
			TextView parkname = (TextView) rowView.findViewById(R.id.parkname);
			parkname.setText(carpark.getParkName());
			TextView parkaddress = (TextView) rowView.findViewById(R.id.parkaddress);
			parkaddress.setText(carpark.getParkAddress());
			if(isnear){
				TextView parkscope = (TextView) rowView.findViewById(R.id.parkscope);
				String str="";
				// A value of "1" adds a fixed prefix in front of the scope text.
				if(carpark.getParkIscon().equals("1"))
					str+="(免) ";
				parkscope.setText(str+carpark.getParkScope());
			}else{
				TextView parkprice = (TextView) rowView.findViewById(R.id.parkprice);
				String str="";
				if(carpark.getParkIscon().equals("1"))
					str+="(免) ";
				parkprice.setText(str+carpark.getParkPrice());
			}
			final ImageView imageView = (ImageView) rowView
					.findViewById(R.id.parkimg);
			// A new loader is made for each row built. The callback captures the final imageView,
			// so the drawable lands in this row once it arrives.
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			imageLoader.loadDrawable(
					carpark.getParkImg(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							imageView.setImageDrawable(imageDrawable);
						}
					});
			viewMap.put(position, rowView);
		}
		return rowView;
	}
}
