/*
 * Loads up to 15 pictures for one trail and reports each decoded image through a listener. The
 * pictures come either from a remote list or from a local folder named after the trail ID.
 * runDownloadImagesAsync picks the source on a background thread. downloadImages or retreiveImages
 * then fill imagesUrl, keep every Bitmap and Drawable, and post messages to a Handler that calls
 * the WorkFlowInterface. Set the listener before starting, because messages that arrive while no
 * listener is set are dropped. clearBitmaps recycles the kept bitmaps.
 */
package com.fenvelin.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvelin.globals.S;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.parser.Track;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ImageWorkFlow {

	private static final int HANDLER_NEW_IMAGE = 200;
	private static final int HANDLER_NO_IMAGE = 204;
	private static final int HANDLER_ERROR = 404;

	private ArrayList<Drawable> images = new ArrayList<Drawable>();

	private int trackid;

	private String imagesUrl[];

	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	private WorkFlowInterface workFlowInterface;

	/**
	 * Built with no Looper argument, so it binds to the thread that constructs ImageWorkFlow, and
	 * listener callbacks posted from the background task run on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_NEW_IMAGE:
				if (workFlowInterface != null) {
					workFlowInterface.onNewImageDownloaded((Drawable)msg.obj, msg.arg1);
				}
				break;
			case HANDLER_NO_IMAGE:
				if (workFlowInterface != null) {
					workFlowInterface.onNoImageRetreived();
				}
				break;
			case HANDLER_ERROR:
				if (workFlowInterface != null) {
					workFlowInterface.onError();
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Only the trail ID is kept; it names both the remote query and the local folder.
	 */
	public ImageWorkFlow(Track track) {
		trackid = track.getTrailID();
	}

	public void downloadImages() {
		
		String url = "https://www.trailapp.example/tours/TrailMedias/?action=getPicturesURL&id="+trackid;
		try {
			String content =  HttpUtils.getStringFromURL(url);

			// An empty reply means the trail has no pictures: imagesUrl stays null and
			// HANDLER_NO_IMAGE is sent below.
			if (content.equals("")) {
				imagesUrl = null;
			}
			else {
				Log.v("Async", content);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();

				StringReader reader = new StringReader(content);
				InputSource inputSource = new InputSource(reader);

				Document doc = builder.parse(inputSource);

				NodeList nodes = doc.getElementsByTagName("image");
				int max = nodes.getLength();
				// Caps the list at 15 entries; a reply with 20 image elements yields indexes 0 to
				// 14 only.
				if (nodes.getLength() > 15) {
					max = 15;
				}
				imagesUrl = new String[max];
				for (int i = 0; i < max; i++) {
					// Each image element's first child node is taken as the URL, with a size
					// parameter appended.
					imagesUrl[i] = nodes.item(i).getFirstChild()
							.getNodeValue();
					imagesUrl[i] = imagesUrl[i] + "&size=150";
				}
			}
		} catch (Exception e1) {
			// Any network or parse failure reports HANDLER_ERROR and returns, so no image is
			// fetched.
			Log.w("Async", e1);
			handler.sendEmptyMessage(HANDLER_ERROR);
			return;
		}
		if (imagesUrl == null) {
			handler.sendEmptyMessage(HANDLER_NO_IMAGE);
		}
		else {
			// trueSize counts only successful downloads, so listener indexes stay contiguous: if
			// the second of three URLs returns null, the other two arrive as 0 and 1.
			int trueSize = 0;
			for (int i = 0; i < imagesUrl.length; i++) {
				// set the download URL, a url that points to a file on the
				// internet
				byte[] imagebytes = HttpUtils.download(imagesUrl[i]);
				if (imagebytes != null) {
					Bitmap b = BitmapFactory.decodeByteArray(imagebytes, 0,
							imagebytes.length);
					Drawable d = new BitmapDrawable(b);
					bitmaps.add(b);
					images.add(d);
					Message m = new Message();
					m.obj = d;
					m.arg1 = trueSize;
					m.what = HANDLER_NEW_IMAGE;
					handler.sendMessage(m);
					trueSize++;
				}
			}
		}

	}

	private void retreiveImages() {
		File dir = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+trackid);
		File[] files = dir.listFiles();
		ArrayList<String> links= new ArrayList<String>();
		int trueSize = 0;
		for (int i =0; i<files.length;i++) {
			if (files[i].getPath().toLowerCase().endsWith(".png") ||
					files[i].getPath().toLowerCase().endsWith(".jpg") ||
					files[i].getPath().toLowerCase().endsWith(".jpeg") ) {
				File f = new File(files[i].getPath());
				if (!f.getName().startsWith("_")) {
					String path = files[i].getAbsolutePath();
					links.add("file://"+path);
					trueSize++;
				}
			}
		}
		// Drops entries past the fifteenth, matching the cap used for downloads.
		while (links.size()>15) {
			links.remove(15);
		}
		imagesUrl = new String[links.size()];
		links.toArray(imagesUrl);
		trueSize=0;
		for (int i =0; i<imagesUrl.length;i++) {
			String path = imagesUrl[i].replace("file://", "");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels, so a 2000x1500
			// picture becomes 1000x750.
			opts.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(path,opts);
			Drawable d = new BitmapDrawable(b);
			bitmaps.add(b);
			images.add(d);
			Message m = new Message();
			m.obj = d;
			m.arg1 = trueSize;
			m.what = HANDLER_NEW_IMAGE;
			handler.sendMessage(m);
			trueSize++;
		}
	}

	public String[] getLinks() {
		return imagesUrl;
	}

	public void setWorkFlowInterface(WorkFlowInterface wfi) {
		workFlowInterface = wfi;
	}

	/**
	 * Whether the folder exists is the only test: if it is missing the pictures are fetched
	 * remotely, otherwise only local files are read.
	 */
	public void runDownloadImagesAsync() {
		AsyncTask asyncTask = new AsyncTask(){
			// Définir le comportement de la tâche asynchrone dans la méthode doInBackground().
			@Override
			protected Object doInBackground(Object... params) {
				File dir = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+trackid);

				if (!dir.exists()) {
					downloadImages();
				} else {
					retreiveImages();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		};
		asyncTask.execute();

	}

	/**
	 * Recycles every kept bitmap and empties the list; the Drawables in images still wrap those
	 * bitmaps, so they must not be drawn afterwards.
	 */
	public void clearBitmaps() {
		Bitmap b;
		for (int i = 0; i<bitmaps.size(); i++) {
			b = bitmaps.get(i);
			if (b != null) {
				b.recycle();
			}
		}

		bitmaps.clear();
		System.gc();
	}

}
