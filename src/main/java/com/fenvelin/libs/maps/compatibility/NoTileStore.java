/*
 * Reads two raw image resources fully into byte arrays, which FenvelinMapType keeps as its
 * placeholder tiles. Each method copies the stream in 1 KB chunks until read reports end of
 * stream. Any exception is swallowed and the method returns null.
 */
package com.fenvelin.libs.maps.compatibility;

import com.fenvelin.FenvelinApplication;
import com.sity.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NoTileStore {

	public static byte[] createNoTileData() {
		byte[] data = null;
		try {
			InputStream is = FenvelinApplication.getGlobalResources().openRawResource(R.drawable.noimage);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];    
			int bytesRead;    
			// read returns -1 only at end of stream, so the loop stops there.
			while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {    
				baos.write(buffer, 0, bytesRead);    
			}    

			is.close();
			data = baos.toByteArray();
		} catch (Exception e) {
		}
		
		return data;
	}
	
	/**
	 * Same copy for the noimage_offline resource, which FenvelinMapType returns when offline or
	 * when the connection is disabled.
	 */
	public static byte[] createNoTileOffline() {
		byte[] data = null;
		try {
			InputStream is = FenvelinApplication.getGlobalResources().openRawResource(R.drawable.noimage_offline);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];    
			int bytesRead;    
			while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {    
				baos.write(buffer, 0, bytesRead);    
			}    

			is.close();
			data = baos.toByteArray();
		} catch (Exception e) {
		}
		
		return data;
	}

}
