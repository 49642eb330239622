package com.fenvelin.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenvelin.libs.util.HttpUtils;

import java.util.ArrayList;

public class ImageDiapositive {

	public static final int MODE_ONEBYONE = 1000;
	
	public static final int MODE_ALL_PRIORITIZE = 1001;
	
	/**
	 * Holds every drawable created, from either source, in load order.
	 */
	private ArrayList<Drawable> images = new ArrayList<Drawable>();
	
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	private Drawable[] imagesArray;
	
	private String[] imagesUrl;
	
	private static final int HANDLER_NEW_IMAGE = 200;

	private static final int HANDLER_NO_IMAGE = 204;
	
	private static final int HANDLER_ERROR = 404;
	
	private int mode;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message m)
		{
			switch (m.what)
			{
				case HANDLER_ERROR:
				{
					if (workFlowInterface != null)
						workFlowInterface.onError();
				}
				break;
				case HANDLER_NEW_IMAGE:
				{
					if (workFlowInterface != null)
						workFlowInterface.onNewImageDownloaded((Drawable) m.obj, m.arg1);
				}
				break;
				case HANDLER_NO_IMAGE:
				{
					if (workFlowInterface != null)
						workFlowInterface.onNoImageRetreived();
				}
				break;
			}
		}
	};
	
	private int prior;
	private WorkFlowInterface workFlowInterface;
	
	private int trackid;
	public ImageDiapositive(int pTrackid) {
		trackid = pTrackid;
	}
	
	public void downloadImage(int indexToDownload)
	{
		if (imagesArray[indexToDownload] != null)
		{
			Message m = new Message();
			m.obj = imagesArray[indexToDownload];
			m.arg1 = indexToDownload;
			m.what = HANDLER_NEW_IMAGE;
			handler.sendMessage(m);
		}
		else
		{
			String imgUrl = imagesUrl[indexToDownload];
			// A null URL sends no message.
			if (imgUrl != null)
			{
				Drawable d = null;
				if(imgUrl.startsWith("file://")) {
					imgUrl = imgUrl.replace("file://", "");
					BitmapFactory.Options opts = new BitmapFactory.Options();
					Bitmap b = BitmapFactory.decodeFile(imgUrl, opts);
					d = new BitmapDrawable(b);
					images.add(d);
					imagesArray[indexToDownload] = d;
					Message m = new Message();
					m.obj = d;
					m.arg1 = indexToDownload;
					m.what = HANDLER_NEW_IMAGE;
					handler.sendMessage(m);
				} else {
					// Any "&size=150" is removed before fetching, e.g. ?id=7&size=150 becomes
					// ?id=7. If the download returns null, no message is sent.
					byte[] imagebytes = HttpUtils.download(imgUrl.replace("&size=150", ""));
					if (imagebytes != null)
					{
						Bitmap b =BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
						d = new BitmapDrawable(b);
						images.add(d);
						Message m = new Message();
						m.obj = d;
						m.arg1 = indexToDownload;
						m.what = HANDLER_NEW_IMAGE;
						handler.sendMessage(m);
					}
				}				
			}
		}
	}	
	
	public void putLinks(String[] links)
	{
		imagesUrl = links;
		imagesArray = new Drawable[links.length];
	}
	
	
	public void setWorkFlowInterface(WorkFlowInterface wfi)
	{
		workFlowInterface = wfi;
	}
	
	/**
	 * The index is boxed to Integer and read back from params[0] in the background task.
	 */
	public void runDownloadImageAsync(int idtodownload)
	{
		AsyncTask asyncTask = new AsyncTask(){

			@Override
			protected Object doInBackground(Object... params)
			{
				Integer index = (Integer)params[0];
				downloadImage(index);
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
			}
			
			
		};
		asyncTask.execute(idtodownload);
	}
	
	public void prioritize(int selected)
	{
		prior = selected;
	}
	
	public void clearBitmaps()
	{
		for(int i=0;i< bitmaps.size();i++)
		{
			Bitmap b = bitmaps.get(i);
			b.recycle();
		}
		bitmaps.clear();
		System.gc();
	}
	
}
