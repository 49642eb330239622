/*
 * Base for the download strategies that a leaf descriptor uses. Subclasses report from
 * handleDownload whether content was fetched. The default version URL asks for a content version
 * without a context.
 */
package com.fenvelin.moredata;

import android.os.AsyncTask;

import com.fenvelin.libs.managers.RemoteDataManager;

abstract public class RemoteContentDownloadProvider {
	abstract public boolean handleDownload(RemoteDataManager manager, AsyncTask at, RemoteContentDescriptor rcd);


	public String getVersionNumberURL() {
		return "https://www.tourdata.example/tours/ContextInfo/?action=getContentVersion";
	}
}
