/*
 * Sends an incident report to the incidents API: pictures first, then the issue form that refers
 * to them. uploadImage posts one file as multipart data and stores the token the server returns.
 * uploadIssue then posts the form fields plus every token gathered so far. Images must therefore
 * be uploaded before the issue, on the same instance. Both public methods try twice and rethrow
 * the last exception if neither attempt succeeds.
 */
package com.fenvelin.libs;

import android.location.Location;

import com.fenvelin.libs.sityapi.SityAPI;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IncidentUploader {
	/**
	 * Tokens returned by the media endpoint, in upload order; never cleared, so a reused instance
	 * attaches earlier images again.
	 */
	private ArrayList<String> mImageIdentifiers;
	public IncidentUploader() {
		mImageIdentifiers = new ArrayList<String>();
	}
	
	public void uploadImage(File fileImage) throws Exception {
		String tokenID = null;
		Exception lastReason = null;
		int tries = 0;
		// At most two attempts; a success stores the token and returns at once, while each
		// exception is kept as the one to rethrow.
		while (tokenID == null && tries < 2) {
			try {
				tokenID = tryUploadImage( fileImage);

				if (tokenID != null) {
					mImageIdentifiers.add(tokenID);
					return;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				lastReason = e;
			}
			tries++;
		}

		if (tokenID == null && tries >=2) {
			throw lastReason;
		}
	}

	public void uploadIssue(String issueType, String issueName, String mail, String trail,
			String description, Location l) throws Exception {
		Exception lastReason = null;
		int tries = 0;
		// Two attempts at most, each a full new request.
		while (tries < 2) {
			try {
				boolean result = tryUploadIssue( issueType,
						issueName,
						mail,
						trail,
						description,
						l);


				// A false result becomes an exception so both kinds of failure share the retry
				// path; after the second failure the last exception is rethrown.
				if (result == false) {
					throw new Exception("Upload Issue State is K.O.");

				}

				return;

			}
			catch(Exception e){
				e.printStackTrace();
				lastReason = e;
			}
			tries++;
		}

		if (tries >=2) {
			throw lastReason;
		}
	}

	/**
	 * Posts the file under the part name userfile, labelled image/png whatever its real format,
	 * and reads a JSON reply. A status other than ok throws with the reply's stacktrace text;
	 * otherwise data.token is returned.
	 */
	private String tryUploadImage(File fileImage) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(SityAPI.getIncidentsBaseURL()+"/media");

		File file= fileImage;

		MultipartEntity mpEntity = new MultipartEntity();
		ContentBody cbFile = new FileBody(file, "image/png");
		mpEntity.addPart("userfile", cbFile);


		httppost.setEntity(mpEntity);
		System.out.println("executing request " + httppost.getRequestLine());
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity resEntity = response.getEntity();

		String responseString = EntityUtils.toString(resEntity);
		System.out.println(responseString);
		if (resEntity == null)
		{
			throw new Exception("resEntity is null");
		}

		JSONObject obj;
		obj = new JSONObject(responseString);


		boolean state = false;

		if (obj.get("status").equals("ok")) {
			state = true;
		}
		else{
			state = false;
		}

		if (!state) {
			throw new Exception(obj.get("stacktrace").toString());
		}

		// The "data" object holds the uploaded media's token
		JSONObject data = (JSONObject) obj.get("data");

		String tokenID = (String) data.get("token");

		httpclient.getConnectionManager().shutdown();
		return tokenID;
	}

	/**
	 * Sends the report as a URL-encoded form and throws unless the JSON reply has status ok, so it
	 * only ever returns true.
	 */
	private boolean tryUploadIssue(String issueType, String issueName, String mail, String trail,
			String description, Location l) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(SityAPI.getIncidentsBaseURL()+"/issue");

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("issueType", issueType));
		postParameters.add(new BasicNameValuePair("issueName", issueName));
		postParameters.add(new BasicNameValuePair("issueDescr", description));
		postParameters.add(new BasicNameValuePair("mail", mail));
		// A trail value of "0" means no trail, so the field is left out.
		if (!trail.equals("0")) {
			postParameters.add(new BasicNameValuePair("trail", trail));
		}
		postParameters.add(new BasicNameValuePair("latitude", ""+l.getLatitude()));
		postParameters.add(new BasicNameValuePair("longitude", ""+l.getLongitude()));
		// One token goes under attachmentID; several are numbered from 1, so three tokens become
		// attachmentID1, attachmentID2 and attachmentID3.
		if (mImageIdentifiers.size() == 1) {
			postParameters.add(new BasicNameValuePair("attachmentID", mImageIdentifiers.get(0)));
		} else if (mImageIdentifiers.size() > 1) {
			for (int i = 1; i <= mImageIdentifiers.size(); i++) {
				postParameters.add(new BasicNameValuePair("attachmentID"+i, mImageIdentifiers.get(i-1)));
			}
		}

		httppost.setEntity(new UrlEncodedFormEntity(postParameters));

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity resEntity = response.getEntity();

		String responseString = EntityUtils.toString(resEntity);
		JSONObject obj;


		obj = new JSONObject(responseString);


		boolean state = false;

		if (obj.get("status").equals("ok")) {
			state = true;
		}
		else{
			state = false;

		}

		if (!state) {
			throw new Exception(obj.get("stacktrace").toString());
		}

		return state;
	}

}
