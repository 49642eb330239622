/*
 * Pairs a source URL with the local path its download is saved to.
 */
package com.fenvelin.libs;

public class DownloadItem
{
	public String url, destinationpath;
	
	public DownloadItem(final String pUrl, final String pDestinationpath)
	{
		this.url = pUrl;
		this.destinationpath = pDestinationpath;
	}
}
