package com.fenvelin.libs.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class UrlUtils {

	/**
	 * encode strings to encode special chars
     *
	 * @param url
	 *            String to encode
	 * @return Return the encoded string
	 */
	public static String encode(String url) {
		String s = "";
		try {
			// Returns "" if encoding fails.
			s = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 *
     * Decode encoded strings (see
	 * encode({@link UrlUtils#encode(String)} methods)
     *
	 * @param chaine
	 *            String to decode
	 * @return Return the decoded string
	 */
	public static String decode(String chaine) {
		String s = "";
		try {
			// Returns "" if the input is malformed.
			s = URLDecoder.decode(chaine, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Transforms the parameters of an url into a hashmap containing keys and
	 * values.
     *
	 * @param url
	 *            Url with parameters to investigate
	 * @return a hasmapp containing keys of parameters with their associated
	 *         value
	 * @throws Exception
	 */
	public static HashMap<String,String> getUrlParameters(String url) throws Exception{
		HashMap<String,String> parameters=new HashMap<String, String>();
        try {
            // A URL without "?" throws inside the try, so an empty map comes back.
            ArrayList<String> query_string_components = ArrayUtils.buildArrayList(url.split("\\?")[1].split("\\&"));
            for (String s:query_string_components) {
                String[] comps = s.split("=");
                // Pairs without "=" or with more than one "=" are dropped; values are not decoded,
                // and a repeated key keeps its last value.
                if (comps.length == 2) {
                    parameters.put(comps[0], comps[1]);
                }
            }
        } catch (Exception e) {
 			e.printStackTrace();
		}
		return parameters;
	}
}
