/*
 * Downloads one or more files into the local "moredata" tree under the descriptor's complete path,
 * and builds a version-check URL chosen by type and context. handleDownload fetches each URL in
 * list order and stops as soon as the task reports it is cancelled. It reports success only when
 * every download succeeded.
 */
package com.fenvelin.moredata;

import android.os.AsyncTask;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.RemoteDataManager;
import com.fenvelin.libs.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;

public class FileDownloadProvider extends RemoteContentDownloadProvider {
	/**
	 * Type codes that pick which version query getVersionNumberURL builds.
	 */
	public static final int TYPE_CONTENT = 500;
	public static final int TYPE_DB = 501;

	/**
	 * Download list; the single-URL constructor wraps its argument in a one-item list.
	 */
	private final ArrayList<String> mURLs;

	private String mContext;
	private int mType;



	public FileDownloadProvider(String context, int type, ArrayList<String> url) {
		mURLs = url;
		mContext = context;
		mType = type;
	}
	public FileDownloadProvider(String context, int type, String url) {
		mURLs = new ArrayList<String>(1);
		mURLs.add(url);
		mContext = context;
		mType = type;
	}
	@Override
	public boolean handleDownload(RemoteDataManager manager, AsyncTask at, RemoteContentDescriptor rcd) {
		String urlString = null;
		boolean res;
		boolean success = false;
		String destinationPath;
		String prefixPath = rcd.getCompletePath();
		String fileName;
		int successCount = 0;
		for (int i=0;i<mURLs.size();i++) {
			urlString = mURLs.get(i);
			// we gather the filename of this URL - keeping its extension !
			fileName = urlString.substring(urlString.lastIndexOf("/"), urlString.length());
			destinationPath = StorageOptions.getCurrentStoragePath() +
					File.separator +
					S.getStorageDirName() +
					File.separator +
					"moredata" +
					File.separator +
					prefixPath + fileName;
			res = HttpUtils.downloadFile(urlString, destinationPath);
			
			// something big happened. Maybe a cancel ? In any way, we should stop here
			if (at.isCancelled()) {
				success = false;
				break;
			}
			
			if (res) {
				successCount += 1;
			}
		}
		
		// An empty list gives 0 == 0 and reports success; a single failed download among three
		// gives 2 != 3 and reports failure.
		if (successCount == mURLs.size()) {
			success = true;
		}
		return success;
	}

	@Override
	public String getVersionNumberURL() {
		String retVal = "";
		if (mType == FileDownloadProvider.TYPE_CONTENT)
			retVal = "https://www.tourdata.example/tours/ContextInfo/?action=getContentVersion&context="+mContext;
		else if (mType == FileDownloadProvider.TYPE_DB) {
			retVal = "https://www.tourdata.example/tours/ContextInfo/?action=getDBVersion&context="+mContext;
		}
		return retVal;
	}

}
