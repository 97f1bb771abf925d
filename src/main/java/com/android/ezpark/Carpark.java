/*
 * Plain holder for one car park's details. Every field is a String that is set and read through
 * its own setter and getter.
 */
package com.android.ezpark;

public class Carpark {

	private String park_id;
	private String park_name;
	private String park_address;
	private String park_scope;
	private String park_latlng;
	private String park_good;
	private String park_price;
	private String park_iscon;
	private String park_imgurl;

	public String getParkId() {
		return park_id;
	}

	public void setParkId(String id) {
		this.park_id = id;
	}

	public String getParkName() {
		return park_name;
	}

	public void setParkName(String name) {
		this.park_name = name;
	}

	public String getParkAddress() {
		return park_address;
	}

	public void setParkAddress(String address) {
		this.park_address = address;
	}

	public String getParkScope() {
		return park_scope;
	}

	public void setParkScope(String scope) {
		// Stores display text rather than the raw value, so getParkScope returns the wrapped form.
		// For example, "120" becomes 约120米.
		this.park_scope = "约" + scope + "米";
	}

	public String getParkLatlng() {
		return park_latlng;
	}

	public void setParkLatlng(String latlng) {
		this.park_latlng = latlng;
	}

	public String getParkGood() {
		return park_good;
	}

	public void setParkGood(String good) {
		this.park_good = good;
	}

	public String getParkPrice() {
		return park_price;
	}

	public void setParkPrice(String price) {
		this.park_price = price;
	}

	public String getParkIscon() {
		return park_iscon;
	}

	public void setParkIscon(String iscon) {
		this.park_iscon = iscon;
	}

	public void setParkImg(String imgurl) {
		this.park_imgurl = imgurl;
	}

	public String getParkImg() {
		return park_imgurl;
	}

}
