/*
 * Reads the device's last known position once, when constructed, and offers it as a map point, as
 * decimal strings and, through the platform Geocoder, as a city name or an address string. The
 * constructor fills lat and lng, and each getter reads only those two fields. If no fix is
 * available or reading it throws, both coordinates stay at 0.0. When the chosen provider is GPS,
 * the raw coordinates go through AdjustLatLng before they are stored.
 */
package com.android.ezpark;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import java.util.List;
import java.util.Locale;

public class MyLocation {
	
	private Context context;
	
	/**
	 * The 0.0 default stays when getLastKnownLocation returns null, because the null dereference
	 * inside the try is caught.
	 */
	private double lat=0.0;
	private double lng=0.0;

	public MyLocation(Context c){
		
		this.context=c;
		initMylocation();
	}
	
	private void initMylocation(){
		
		LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria=new Criteria();
		
		// Passing true restricts the choice to enabled providers; the empty Criteria sets no
		// accuracy or power requirement.
		String bestProvider=locationManager.getBestProvider(criteria, true);
		
		Location location=locationManager.getLastKnownLocation(bestProvider);
		
		try{
			double nowlat=location.getLatitude();
			double nowlng=location.getLongitude();
			
			double[] latlng={nowlat,nowlng};
			// Only GPS fixes are passed through AdjustLatLng; fixes from other providers are kept
			// as read.
			if(bestProvider.equals(LocationManager.GPS_PROVIDER)){
			
				latlng=AdjustLatLng.adjustLatLng(nowlat, nowlng);
			}
			lat=latlng[0];
			lng=latlng[1];
			
		}catch(Exception e){
			
			e.getStackTrace();
		}
			
	}
	
	public GeoPoint getLocationGeoPiont(){
		
		// GeoPoint takes microdegrees, so 22.543096 becomes 22543096; the int cast truncates
		// toward zero.
		int l_lat=(int)(lat *1E6);
		int l_lng=(int)(lng *1E6);
		
		GeoPoint geoPoint=new GeoPoint(l_lat, l_lng);
		
		return geoPoint;
	}
	
	public String[] getLocationLatlng(){
		
		String[] str={Double.toString(lat),Double.toString(lng)};
		return str;
	}
	
	public String getLocationCity(){
		
		String city="";

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try { 
			// Up to five candidates are requested, but only the first is used; an exception or an
			// empty list leaves city as "", while getLocality itself may return null.
			List<Address> addresslist = geocoder.getFromLocation(lat, lng, 5);

			if (addresslist.size() > 0)
            {
				 Address addr = addresslist.get(0);
				 city = addr.getLocality();
            }
		} catch (Exception e) { 
			e.getStackTrace();
		}

		return city;
	}
	
	public String getAddress(){
		
		String addr="";
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		
		try{
			List<Address> addresslist=geocoder.getFromLocation(lat, lng, 5);
			
			if(addresslist.size() > 0){
				
				Address address=addresslist.get(0);
				
				String city=address.getLocality();
				
				// Appends address lines from index 1 up to, but not including,
				// getMaxAddressLineIndex, with no separator between them.
				for(int i=1;i<address.getMaxAddressLineIndex();i++){
					
					addr +=address.getAddressLine(i);
				}
				
				// Format is "city|lines+street"; Nearby.showMyAddr shows the part after '|'. An
				// empty result means geocoding failed or found nothing. A missing street adds nothing.
				String street=address.getThoroughfare();
				addr=city+"|"+addr+(street==null?"":street);
			}
				
		}catch(Exception e){
			
			e.getStackTrace();
		}
		
		return addr;	
	}
}
