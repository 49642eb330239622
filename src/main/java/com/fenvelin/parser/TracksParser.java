/*
 * Turns element callbacks from ElementParser into TracksHandler calls. Opening tags pass the
 * attributes needed when a list, a trail or its start point begins, and closing tags deliver the
 * collected text of each field. The handler keeps all state; this class only routes by element
 * name.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Reads a trails list (the XML SearchTrails.ashx answers) into a TracksHandler:
 * <pre>
 * &lt;trails&gt;
 *   &lt;trail id="123"&gt;
 *     &lt;start lat="50.5" lon="4.3"/&gt;   (degrees; "lng" is read when "lon" is missing)
 *     &lt;name&gt;..&lt;/name&gt; &lt;title&gt;description&lt;/title&gt;
 *     &lt;difficulty&gt;0-4&lt;/difficulty&gt; &lt;rating&gt;0-5&lt;/rating&gt; &lt;activity&gt;sport type&lt;/activity&gt;
 *     &lt;distance&gt;metres&lt;/distance&gt; &lt;uphill&gt;m&lt;/uphill&gt; &lt;downhill&gt;m&lt;/downhill&gt; &lt;tps&gt;minutes&lt;/tps&gt;
 *     &lt;owner&gt;..&lt;/owner&gt; &lt;username&gt;..&lt;/username&gt; &lt;created&gt;..&lt;/created&gt;
 *   &lt;/trail&gt;
 * &lt;/trails&gt;
 * </pre>
 * Other elements are skipped.
 */
@SuppressWarnings("deprecation")
public class TracksParser extends ElementParser {

	private final TracksHandler handler;

	public TracksParser(TracksHandler handler, EntityResolver resolver) {
		super(resolver);
		this.handler = handler;
	}

	@Override
	void start(String name, AttributeList attrs) throws SAXException {
		// start is handled at the opening tag because it carries only attributes. The trail id is
		// read here too, before any field of the trail arrives.
		if (name.equals("trails"))
			handler.start_trails(attrs);
		else if (name.equals("trail"))
			handler.start_trail(attrs);
		else if (name.equals("start"))
			handler.handle_start(attrs);
	}

	@Override
	void end(String name, String text, AttributeList attrs) throws SAXException {
		// Field elements are routed by name alone, whatever element encloses them; unknown names
		// fall through the switch and are ignored.
		switch (name) {
		case "trails": handler.end_trails(); break;
		// Closing the trail is what adds it to the handler's list.
		case "trail": handler.end_trail(); break;
		case "title": handler.handle_title(text, attrs); break;
		case "name": handler.handle_name(text, attrs); break;
		case "difficulty": handler.handle_difficulty(text, attrs); break;
		case "rating": handler.handle_rating(text, attrs); break;
		case "distance": handler.handle_distance(text, attrs); break;
		case "uphill": handler.handle_uphill(text, attrs); break;
		case "downhill": handler.handle_downhill(text, attrs); break;
		case "activity": handler.handle_activity(text, attrs); break;
		case "owner": handler.handle_owner(text, attrs); break;
		case "username": handler.handle_username(text, attrs); break;
		case "created": handler.handle_created(text, attrs); break;
		case "tps": handler.handle_tps(text, attrs); break;
		}
	}
}
