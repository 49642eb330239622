/*
 * A download provider tied to one XML URL. It fetches the document and parses it into a DOM, with
 * DOCTYPE declarations refused.
 */
package com.fenvelin.moredata;

import android.os.AsyncTask;

import com.fenvelin.libs.managers.RemoteDataManager;
import com.fenvelin.libs.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteXmlDownloadProvider extends RemoteContentDownloadProvider {
	
	private String mURL;
	
	public RemoteXmlDownloadProvider(String xmlRemoteUrl) {
		mURL = xmlRemoteUrl;
	}
	
	@Override
	public boolean handleDownload(RemoteDataManager manager, AsyncTask at, RemoteContentDescriptor rcd) {
		// Obtain the final completed path
		String destinationPath = rcd.getCompletePath();
		try {
			// A null reply skips parsing and goes straight to returning false.
			String xml = HttpUtils.getStringFromURL(mURL);
			if (xml != null)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// remote content: refuse DOCTYPE declarations and external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// The string is turned back into bytes with the platform default charset
					// before parsing.
					InputStream is = new ByteArrayInputStream(xml.getBytes());  
					Document dom = builder.parse(is);
				Element root = dom.getDocumentElement();
				throw new Exception("Not yet implemented!");
			}
		}
		catch (Exception e) {

		}
		// Every path through the method ends here: after a null reply and after any exception,
		// which the empty catch above absorbs.
		return false;
	}
}
