/*
 * Reports whether a trail id appears in the serialized Tracks list kept in locallist.o, under the
 * same storage directory as the other track files.
 */
package com.quatador.libs.util;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class TrackUtils {
	

	public static boolean isTrackLocal(int trailID)
	{		
		boolean ret = false;
		File file = new File(
				StorageOptions.getCurrentStoragePath() + File.separator
						+ S.getStorageDirName() + File.separator
						+ "locallist.o");		
		
		// Every failure, including a missing file or unreadable contents, gives false, the same
		// answer as an absent id.
		try 
		{
			ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(file));
			Tracks tracks = (Tracks) ois.readObject();
			ois.close();
	
			Track trk = tracks.getTrackById(trailID);
			ret = (trk != null);
		}
		catch(Exception e) {
			ret = false;
		}	
		return ret;
	}	
}
