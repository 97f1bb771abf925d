/*
 * Plain JUnit tests, without Robolectric, of the XML list handlers ParkHandler and CommentHandler,
 * and of AdjustLatLng's coordinate shift. Each handler test feeds a literal document through
 * parse, then reads the handler's total and its list.
 */
package com.android.ezpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The rules the screens rest on: the list parsers, the scope text and the GPS correction. */
public class RulesTest {

	/**
	 * Namespace awareness makes the parser fill in localName, which a SAX parser without it may
	 * leave empty.
	 */
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void parkHandlerReadsTheTotalAndEachItemTrimmed() throws Exception {
		// The total comes from the count attribute (25), not from the two items. The document also
		// checks several rules: stray text between elements is ignored, " 7 " is trimmed to "7",
		// &amp; is decoded, scope 500 becomes "约500米", and a field missing from an item stays
		// null.
		ParkHandler handler = new ParkHandler();
		parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><parks count=\"25\">stray\n"
				+ "<item>\n <park_id> 7 </park_id>\n <park_name>A&amp;B停车场</park_name><park_address>上海市</park_address>"
				+ "<park_scope>500</park_scope><park_latlng>31.2,121.4</park_latlng><park_good>3</park_good>"
				+ "<park_price>5元/小时</park_price><park_iscon>1</park_iscon><park_imgurl>http://x/1</park_imgurl></item>\n"
				+ "<item><park_id>8</park_id><park_name>B</park_name><park_scope>0</park_scope><park_iscon>0</park_iscon></item></parks>",
				handler);
		assertEquals(25, handler.getParkAllCount());
		List<Carpark> parks = handler.getParkList();
		assertEquals(2, parks.size());
		Carpark first = parks.get(0);
		assertEquals("7", first.getParkId());
		assertEquals("A&B停车场", first.getParkName());
		assertEquals("约500米", first.getParkScope());
		assertEquals("31.2,121.4", first.getParkLatlng());
		assertEquals("5元/小时", first.getParkPrice());
		assertEquals("1", first.getParkIscon());
		assertEquals("http://x/1", first.getParkImg());
		assertEquals("8", parks.get(1).getParkId());
		assertEquals(null, parks.get(1).getParkAddress());
	}

	@Test
	public void commentHandlerReadsTheTotalAndEachComment() throws Exception {
		CommentHandler handler = new CommentHandler();
		// The padded " 游客 " must come back trimmed.
		parse("<parks count=\"2\"><item><username> 游客 </username><content>好停</content><voluation>4</voluation>"
				+ "<datetime>2012-05-01 10:20</datetime></item><item><username>老司机</username><content>贵</content>"
				+ "<voluation>2</voluation><datetime>刚刚</datetime></item></parks>", handler);
		assertEquals(2, handler.getParkAllCount());
		List<Comment> comments = handler.getCommentList();
		assertEquals(2, comments.size());
		assertEquals("游客", comments.get(0).getCommentUserName());
		assertEquals("好停", comments.get(0).getCommentContent());
		assertEquals("4", comments.get(0).getCommentVoluation());
		assertEquals("2012-05-01 10:20", comments.get(0).getCommentDateTime());
		assertEquals("贵", comments.get(1).getCommentContent());
	}

	@Test
	public void gpsFixInChinaMovesToGcj02AndElsewhereStays() {
		// Worked by hand from the WGS-84 to GCJ-02 formula: about -0.00194 in latitude, +0.00452 in longitude.
		double[] moved = AdjustLatLng.adjustLatLng(31.2304, 121.4737);
		// A delta of 1e-6 degrees is roughly 0.1 m. The Paris point lies outside China and must
		// come back exactly, hence a delta of 0.
		assertEquals(31.228458, moved[0], 1e-6);
		assertEquals(121.478223, moved[1], 1e-6);
		assertArrayEquals(new double[] {48.8566, 2.3522}, AdjustLatLng.adjustLatLng(48.8566, 2.3522), 0);
	}
}
