/*
 * Decides, from successive location polls, whether GPS can sleep. It never sleeps while the
 * "recording" preference is set. It sleeps once ten good fixes (accuracy 84 or better) span a
 * short path, or after more than ten polls in a row without a good fix. All counters are static,
 * so every caller shares them.
 */
package com.fenvelin.libs;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GeoPointer;

import java.util.ArrayList;

public class BatteryEconomizer
{
	private static int nopositioncount = 0;
	
	private static final int limitnopositioncount = 10;
	
	private static ArrayList<GeoPointer> lastpositions = new ArrayList<GeoPointer>();
	
	private static final int limitpositioncount = 10;
	
	private static final int limitmeters = 300;
	
	

	public static boolean isGPSSleepNeeded()
	{
		boolean sleep = false;
		boolean recording = FenvelinApplication.getPreferences().getBoolean("recording", false);
		if(recording) return false;
		FenvelinLocationManager loc = FenvelinLocationManager.getInstance();
		if (loc.isStarted())
		{
			if (loc.isLocationValid() && loc.getAccuracy() <= 84.0)
			{
				nopositioncount = 0;
				GeoPointer p = new GeoPointer((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
				lastpositions.add(p);
				// With ten fixes held, nine legs are summed. For example, fixes 20 m apart give
				// 180, which is below limitmeters (300), so sleep is true. The buffer is then
				// cleared whatever the result.
				if(lastpositions.size() >= limitpositioncount)
				{
					double distance = 0;
					int nelem = lastpositions.size();
					for(int i=0;i<nelem-1;i++)
					{
						GeoPointer p1 = lastpositions.get(i);
						GeoPointer p2 = lastpositions.get(i+1);
						float meters = GeoUtils.distanceBetween(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
						distance += meters; 
					}
					lastpositions.clear();
					sleep = distance < limitmeters;
				}
			}
			else
			{
				// Bad polls count 1 to 10 and return false; the eleventh bad poll in a row returns
				// true and restarts the count, and any good fix resets it to 0.
				if(nopositioncount < limitnopositioncount)
				{
					nopositioncount++;
					sleep = false;
				}
				else
				{
					nopositioncount = 0;
					sleep = true;
				}
			}
		}
		return sleep;
	}
	
}
