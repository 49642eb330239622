/*
 * Holds a subscription's status, remaining days, key and cache limit, built either from given
 * values or by parsing a license_info XML reply. Parsing derives the status from the validity
 * count. Any failure, from malformed XML to a missing element or a non-numeric value, sets the
 * status to ERROR.
 */
package com.fenvelin.libs;

import com.quatador.libs.util.XMLUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Contains subscription information : valid or not
 */
public class SubscriptionInfo {
	public int status; // 0:valid, 1:invalid, 3: error
	public int remainingdays;
	public String subscriptionkey;
	public int cache_limit;
	
	public static final int VALID = 0;
	public static final int INVALID = 1;
	public static final int ERROR = 3;
	
	/**
	 * Stores duration as remainingdays and takes the status as given, without checking it against
	 * the duration.
	 */
	public SubscriptionInfo(int status, int duration, String subscriptionkey, int cache_limit){
		this.status=status;
		this.remainingdays=duration;
		this.subscriptionkey=subscriptionkey;
		this.cache_limit=cache_limit;
	}
	
/**
 * <license_info> <validity>...</validity> <key>...</key> <cache_limit>...</cache_limit> </license_info>
 * @param xml
 */
	public SubscriptionInfo(String xml)
	{
		try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations where the parser supports it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // Used when the feature is not supported: entity references are left unexpanded
                // instead.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            StringReader reader = new StringReader(xml);
            InputSource is = new InputSource(reader);
            Document doc = db.parse(is);
            
        	// Reads only the first license_info element; if there is none, entry is null, the next
        	// call throws, and the catch sets ERROR.
        	Element entry = (Element)doc.getElementsByTagName("license_info").item(0);
        	
			Element element2 = (Element)entry.getElementsByTagName("validity").item(0);		
			String remaining = XMLUtils.getCharacterDataFromElement(element2);
			remainingdays=Integer.parseInt(remaining);

			// Zero remaining days still counts as valid: validity 0 gives VALID and -1 gives
			// INVALID.
			boolean valid = remainingdays >=0;
			
			if(valid)
			{
				this.status=VALID;
			}
			else
			{
				this.status=INVALID;
			}
			
			// If key or cache_limit fails after validity has been parsed, the status is
			// overwritten with ERROR but remainingdays keeps its parsed value.
			Element element3 = (Element)entry.getElementsByTagName("key").item(0);			
			subscriptionkey=XMLUtils.getCharacterDataFromElement(element3);
			
			Element element4 = (Element)entry.getElementsByTagName("cache_limit").item(0);		
			String cache_limit_s = XMLUtils.getCharacterDataFromElement(element4);
			cache_limit=Integer.parseInt(cache_limit_s);
			
		} catch (Exception e) {
			// Fields not reached before the failure keep their defaults of 0 or null.
			this.status=ERROR;
		}
	}
	
}
