/*
 * Declares the callbacks of a SAX-based parser: paired start and end methods that receive only
 * attributes, and handle_ methods that receive a text chunk with its attributes, all using the SAX
 * 1 AttributeList type, while getTracks hands back the Tracks object.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public interface TracksHandler {

	/**
	 * Any callback may throw SAXException, which lets an implementation stop parsing on bad input.
	 */
	public abstract void start_trails(AttributeList attrs) throws SAXException;

	public abstract void end_trails() throws SAXException;

	public abstract void start_trail(AttributeList attrs) throws SAXException;

	public abstract void end_trail() throws SAXException;

	/**
	 * Unlike the handle_ methods below, this gets attributes but no text chunk.
	 */
	public abstract void handle_start(AttributeList attrs) throws SAXException;

	/**
	 * Text values arrive as raw String chunks, so any parsing into numbers is left to the
	 * implementation.
	 */
	public abstract void handle_title(String chunk, AttributeList attrs) throws SAXException;
	
	public abstract void handle_name(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_difficulty(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_rating(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_distance(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_uphill(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_downhill(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_activity(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_owner(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_username(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_created(String chunk, AttributeList attrs) throws SAXException;

	public abstract void handle_tps(String chunk, AttributeList attrs) throws SAXException;

	public abstract Tracks getTracks();

}
