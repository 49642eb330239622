/*
 * Runs a namespace-aware SAX parse over an InputSource and turns it into two calls per element on
 * a subclass: start with the element's attributes, then end with its text and the same attributes.
 * Two stacks, pushed in startElement and popped in endElement, keep each open element's attributes
 * and text apart. This lets the subclass follow nesting without tracking it itself.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * SAX driver of the trail readers: tells the subclass where each element starts (with its
 * attributes) and where it ends (with its trimmed text). Elements are known by their local name,
 * whatever their namespace. External entities are never fetched unless a resolver is given.
 */
@SuppressWarnings("deprecation")
abstract class ElementParser extends DefaultHandler {

	private final EntityResolver resolver;
	/**
	 * One buffer per open element, innermost on top; the text of a child element goes to the
	 * child's buffer, not the parent's.
	 */
	private final Stack<StringBuilder> texts = new Stack<StringBuilder>();
	/**
	 * Copies of each open element's attributes, handed again to end.
	 */
	private final Stack<AttributeList> attributes = new Stack<AttributeList>();

	ElementParser(EntityResolver resolver) {
		this.resolver = resolver;
	}

	public void parse(InputSource is) throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(this);
		// Without a resolver, every external entity reads as empty input, so the parser reads no
		// file or network resource for it.
		reader.setEntityResolver(resolver != null ? resolver : new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		reader.parse(is);
	}

	abstract void start(String name, AttributeList attrs) throws SAXException;

	abstract void end(String name, String text, AttributeList attrs) throws SAXException;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// SAX only guarantees the Attributes object during this call, so its values are copied.
		// Each attribute is named by its local name, or by its qualified name when the local name
		// is missing or empty.
		AttributeListImpl attrs = new AttributeListImpl();
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getLocalName(i);
			attrs.addAttribute(name == null || name.equals("") ? atts.getQName(i) : name, atts.getType(i), atts.getValue(i));
		}
		attributes.push(attrs);
		texts.push(new StringBuilder());
		start(name(localName, qName), attrs);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside any element, such as text before the root opens, has no buffer and is
		// dropped.
		if (!texts.isEmpty())
			texts.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Whitespace around the text is trimmed, so an element holding only child elements ends
		// with "".
		end(name(localName, qName), texts.pop().toString().trim(), attributes.pop());
	}

	private static String name(String localName, String qName) {
		if (localName != null && !localName.equals(""))
			return localName;
		// Fallback when no local name is given: the prefix is cut, so "gpxx:activity" gives
		// "activity". Without a colon, indexOf returns -1 and the whole name is kept.
		return qName.substring(qName.indexOf(':') + 1);
	}
}
