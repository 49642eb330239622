package org.garsario.app.datasource.download;

import java.util.Date;

import org.garsario.app.datasource.DataSource;

/**
 * This class contains all data required describing a download requests.
 * <ul>
 *  <li>DataSource: data source to access for the download</li>
 *  <li>Date: Date of the download request</li>
 *  <li>Params: String containing params to use to create the URL query</li>
 * </ul>
 */
public class DownloadRequest {

	/**
	 * The fields are public and unset by this class, so a request is only as complete as whoever
	 * fills it in.
	 */
	public DataSource source;
    public Date date;
    public String params;

}
