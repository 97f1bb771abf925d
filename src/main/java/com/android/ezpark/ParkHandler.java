/*
 * SAX callback that turns a park list response into Carpark objects. startDocument creates a fresh
 * list, each item element starts a new Carpark that is added when the item closes, and each known
 * child element's text is collected in a shared buffer and stored through the matching setter when
 * that element ends. The first attribute of the parks element is kept separately as a total count.
 * Both results are read through the getters after parsing finishes.
 */
package com.android.ezpark;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParkHandler extends DefaultHandler {
	
	/**
	 * Only in_item decides whether characters are buffered.
	 */
	private boolean in_item = false;
	private boolean in_id = false;
	private boolean in_name = false;
	private boolean in_address = false;
	private boolean in_scope = false;
	private boolean in_latlng = false;
	private boolean in_good = false;
	private boolean in_price = false;
	private boolean in_iscon = false;
	private boolean in_img = false;

	/**
	 * Shared by all fields and cleared after each known field ends. Whitespace between child tags
	 * also gathers here and is removed by trim; for example "\n  " before park_id plus "42" gives
	 * "\n  42", stored as "42".
	 */
	private StringBuffer buf = new StringBuffer();
	private int allcount;
	
	private List<Carpark> parklist;
	private Carpark carpark;

	// 接收文档的开始
	@Override
	public void startDocument() throws SAXException {
		parklist = new ArrayList<Carpark>();
	}

	// 接收文档的结尾
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	// 接收元素开始
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equals("parks")) {
			// A first attribute that is not an integer throws NumberFormatException and stops the
			// parse.
			allcount = Integer.parseInt(attributes.getValue(0));
		} else if (localName.equals("item")) {
			in_item = true;
			carpark = new Carpark();
		} else if (localName.equals("park_id")) {
			in_id = true;
		} else if (localName.equals("park_name")) {
			in_name = true;
		} else if (localName.equals("park_address")) {
			in_address = true;
		} else if (localName.equals("park_scope")) {
			in_scope = true;
		} else if (localName.equals("park_latlng")) {
			in_latlng = true;
		} else if (localName.equals("park_good")) {
			in_good = true;
		} else if (localName.equals("park_price")) {
			in_price = true;
		} else if (localName.equals("park_iscon")) {
			in_iscon = true;
		} else if (localName.equals("park_imgurl")) {
			in_img = true;
		}
		super.startElement(uri, localName, name, attributes);
	}

	// 接收元素结束
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equals("item")) {
			in_item = false;
			// The Carpark filled by this item's children is added in document order.
			parklist.add(carpark);
		} else if (localName.equals("park_id")) {
			carpark.setParkId(buf.toString().trim());
			buf.setLength(0);
			in_id = false;
		} else if (localName.equals("park_name")) {
			carpark.setParkName(buf.toString().trim());
			buf.setLength(0);
			in_name = false;
		} else if (localName.equals("park_address")) {
			carpark.setParkAddress(buf.toString().trim());
			buf.setLength(0);
			in_address = false;
		} else if (localName.equals("park_scope")) {
			carpark.setParkScope(buf.toString().trim());
			buf.setLength(0);
			in_scope = false;
		} else if (localName.equals("park_latlng")) {
			carpark.setParkLatlng(buf.toString().trim());
			buf.setLength(0);
			in_latlng = false;
		} else if (localName.equals("park_good")) {
			carpark.setParkGood(buf.toString().trim());
			buf.setLength(0);
			in_good = false;
		} else if (localName.equals("park_price")) {
			carpark.setParkPrice(buf.toString().trim());
			buf.setLength(0);
			in_price = false;
		} else if (localName.equals("park_iscon")) {
			carpark.setParkIscon(buf.toString().trim());
			buf.setLength(0);
			in_iscon = false;
		} else if (localName.equals("park_imgurl")) {
			carpark.setParkImg(buf.toString().trim());
			buf.setLength(0);
			in_img = false;
		}
		super.endElement(uri, localName, name);
	}

	// 接收元素内容
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside any item, for example directly inside parks, is never buffered.
		if (in_item) {
			buf.append(ch, start, length);
		}
		super.characters(ch, start, length);
	}
	
	public int getParkAllCount() {
		return this.allcount;
	}

	/**
	 * Null before parsing starts; after parsing, one Carpark for each closed item element.
	 */
	public List<Carpark> getParkList() {
		return parklist;
	}
}
