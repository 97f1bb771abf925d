/*
 * A SAX handler that turns a comment XML feed into a list of Comment objects and reads a total
 * count. Each item element starts a new Comment. Text inside the item is gathered in buf and, at
 * the end of each known child element, assigned trimmed to the matching field. Matching uses
 * localName, which SAX fills only when the parser is namespace aware.
 */
package com.android.ezpark;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler {
	
	private List<Comment> commentlist;
	private Comment comment;
	private boolean in_item = false;
	private boolean in_username = false;
	private boolean in_content = false;
	private boolean in_voluation = false;
	private boolean in_datetime = false;
	private int allcount;

	private StringBuffer buf = new StringBuffer();

	@Override
	public void startDocument() throws SAXException {
		// The list exists only once a parse starts, so getCommentList returns null before any
		// parse.
		commentlist = new ArrayList<Comment>();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name,Attributes attributes) throws SAXException {

		if (localName.equals("parks")) {
			// Takes the first attribute of the parks element whatever its name. A parks element
			// with no attributes makes parseInt throw, which ends the parse.
			allcount = Integer.parseInt(attributes.getValue(0));
		} else if (localName.equals("item")) {
			in_item = true;
			comment = new Comment();
		} else if (localName.equals("username")) {
			in_username = true;
		} else if (localName.equals("content")) {
			in_content = true;
		} else if (localName.equals("voluation")) {
			in_voluation = true;
		} else if (localName.equals("datetime")) {
			in_datetime = true;
		}

		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (localName.equals("item")) {
			in_item = false;
			commentlist.add(comment);
		} else if (localName.equals("username")) {
			// buf also collects the whitespace between child elements, for example the newline and
			// indent before username. trim removes it, and setLength(0) starts the next field
			// empty.
			comment.setCommentUserName(buf.toString().trim());
			buf.setLength(0);
			in_username = false;
		} else if (localName.equals("content")) {
			comment.setCommentContent(buf.toString().trim());
			buf.setLength(0);
			in_content = false;
		} else if (localName.equals("voluation")) {
			comment.setCommentVoluation(buf.toString().trim());
			buf.setLength(0);
			in_voluation = false;
		} else if (localName.equals("datetime")) {
			comment.setCommentDateTime(buf.toString().trim());
			buf.setLength(0);
			in_datetime = false;
		}

		super.endElement(uri, localName, name);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text outside an item is never collected, so the whitespace around the parks element
		// never reaches a field.
		if (in_item) {
			buf.append(ch, start, length);
		}
		super.characters(ch, start, length);
	}

	public List<Comment> getCommentList() {
		return commentlist;
	}

	public int getParkAllCount() {
		return allcount;
	}

}
