/*
 * Maps element local names to GPXHandler calls. ElementParser reports every element, and this
 * class forwards only the GPX ones it knows; it ignores the rest, such as extensions wrappers and
 * metadata, whose children are still reported. Container elements get start calls when they open,
 * and text elements get their trimmed text and attributes when they close.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Reads a GPX file (1.0 or 1.1, as DownloadTrack.ashx answers or as imported) into a GPXHandler.
 * Besides the GPX elements (wpt, rte/rtept, trk/trkpt, name, desc, author, link/text/type, ele,
 * time), it reads the trail summary a trk or rte may carry in its extensions, in any namespace:
 * activity (sport type), distance (m), duration (minutes), thg and thl (total height gain and
 * loss, m). A name or desc may carry a lang attribute (e.g. xml:lang="fr").
 */
@SuppressWarnings("deprecation")
public class GPXParser extends ElementParser {

	private final GPXHandler handler;

	/**
	 * With a null resolver, external entities read as empty.
	 */
	public GPXParser(GPXHandler handler, EntityResolver resolver) {
		super(resolver);
		this.handler = handler;
	}

	@Override
	void start(String name, AttributeList attrs) throws SAXException {
		// The String switch compares with equals. Names are local names, so a namespace prefix
		// does not matter, and unknown names fall through.
		switch (name) {
		case "wpt": handler.start_wpt(attrs); break;
		case "rte": handler.start_rte(attrs); break;
		case "rtept": handler.start_rtept(attrs); break;
		case "trk": handler.start_trk(attrs); break;
		case "trkpt": handler.start_trkpt(attrs); break;
		case "link": handler.start_link(attrs); break;
		case "author": handler.start_author(attrs); break;
		}
	}

	@Override
	void end(String name, String text, AttributeList attrs) throws SAXException {
		switch (name) {
		case "wpt": handler.end_wpt(); break;
		case "rte": handler.end_rte(); break;
		case "rtept": handler.end_rtept(); break;
		case "trk": handler.end_trk(); break;
		case "trkpt": handler.end_trkpt(); break;
		case "link": handler.end_link(); break;
		// author is a container in GPX 1.1 but a text element in 1.0, so it is reported at both
		// ends: start_author opens it and handle_author closes it with its own text.
		case "author": handler.handle_author(text, attrs); break;
		case "name": handler.handle_name(text, attrs); break;
		case "desc": handler.handle_desc(text, attrs); break;
		case "ele": handler.handle_ele(text, attrs); break;
		case "time": handler.handle_time(text, attrs); break;
		case "type": handler.handle_type(text, attrs); break;
		case "text": handler.handle_text(text, attrs); break;
		case "activity": handler.handle_activity(text, attrs); break;
		case "distance": handler.handle_distance(text, attrs); break;
		case "duration": handler.handle_duration(text, attrs); break;
		case "thg": handler.handle_thg(text, attrs); break;
		case "thl": handler.handle_thl(text, attrs); break;
		}
	}
}
