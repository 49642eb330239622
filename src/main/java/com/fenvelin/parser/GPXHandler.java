/*
 * Receives one call per GPX element that GPXParser recognises. Start calls come when an element
 * that may hold others opens, before its children; end or handle calls come as elements close, and
 * handle calls carry the element's trimmed text. No call says which element a name, desc, type or
 * time belongs to, so an implementation must track the open wpt, rte, trk, point and link itself.
 * getGPXObject is meant to be called once the parse is done.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Callback contract of GPXParser, in the style of TracksHandler: start/end methods for the
 * elements holding others, handle methods receiving an element's text and attributes.
 */
@SuppressWarnings("deprecation")
public interface GPXHandler {

	public abstract void start_wpt(AttributeList attrs) throws SAXException;

	public abstract void end_wpt() throws SAXException;

	public abstract void start_rte(AttributeList attrs) throws SAXException;

	public abstract void end_rte() throws SAXException;

	public abstract void start_rtept(AttributeList attrs) throws SAXException;

	public abstract void end_rtept() throws SAXException;

	public abstract void start_trk(AttributeList attrs) throws SAXException;

	public abstract void end_trk() throws SAXException;

	public abstract void start_trkpt(AttributeList attrs) throws SAXException;

	public abstract void end_trkpt() throws SAXException;

	public abstract void start_link(AttributeList attrs) throws SAXException;

	public abstract void end_link() throws SAXException;

	/**
	 * There is no end counterpart: handle_author is called when author closes, after any name
	 * nested in it.
	 */
	public abstract void start_author(AttributeList attrs) throws SAXException;

	/** The author's own text (GPX 1.0); in GPX 1.1 the author's name comes as a name inside it. */
	public abstract void handle_author(String chunk, AttributeList attrs) throws SAXException;

	/**
	 * Called for a name at any depth, whether it belongs to the file metadata, a wpt, rte, trk,
	 * point or author.
	 */
	public abstract void handle_name(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_desc(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_ele(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_time(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_type(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_text(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_activity(String chunk, AttributeList attrs) throws SAXException;

	/**
	 * Distance, duration and climbs arrive as raw text from extensions; converting and checking
	 * them is left to the implementation.
	 */
	public abstract void handle_distance(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_duration(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_thg(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_thl(String chunk, AttributeList attrs) throws SAXException;

	/**
	 * Returns the GPXObject built from the callbacks received so far.
	 */
	public abstract GPXObject getGPXObject();
}
