/*
 * Returns the same constant HTML document on every call.
 */
package com.fenvelin.libs;

public class HtmlBuilder
{
	public static String buildAgenda(final String templateFilePath) {
		String html = "<html><body><h1>HELLO WORLD !</h1></body></html>";
		
		return html;
	}
}
