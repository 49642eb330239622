package com.fenvelin.algorithm;

import android.util.Log;

import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GeoPointer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class RoadBookAlgorithm {

	/**
	 * Return samples from the track, in a vector<GeoPointer>.
	 * The samples point are extracted from the track, starting at
	 * the projectedGeoPointer. The samples points are separated
	 * from each other by gapDistance. At most numberOfSampleDesired
	 * points are returned.
	 * 
	 * @param track the track from which the samples are extracted.
	 * @param projectedGeoPointer starting point of the sampling
	 * @param gpA track point starting the segment on which projectedGeoPointer lies
	 * @param gapDistance in meters
	 * @param numberOfSampleDesired maximum number of samples
	 * @return Vector<GeoPointer> samples extracted, null in case of error
	 */
	public static Vector<GeoPointer> GetSamples(Vector<GeoPointer> track, GeoPointer projectedGeoPointer, 
			GeoPointer gpA, double gapDistance, int numberOfSampleDesired) {
		if((track == null) || (projectedGeoPointer == null) || (gpA == null)) {
			return null;
		}
		
		
		int indexA = GetIndexOfElement(track, gpA);
		// A must have a following point, because sampling walks the segments from A to A+1 onward.
		if((indexA == -1) || (indexA > (track.size() - 2))) {
			return null;
		}
		Vector<GeoPointer> gpArray = new Vector<GeoPointer>(numberOfSampleDesired);
		GeoPointer gAtmp = projectedGeoPointer;
		GeoPointer gBtmp;
		GeoPointer[] gSamplesTmp;
		double gapDistRemaining = gapDistance;
		// The first segment starts at the projected point, not at gpA, so sampling starts at the
		// current position.
		for(int i = indexA; i<track.size()-1; i++) {
			if(i != indexA) {
				gAtmp = track.get(i);
			}
			gBtmp = (GeoPointer)track.get(i+1);
			gSamplesTmp = GetSamplesOnSegment(gAtmp, gBtmp, gapDistRemaining, numberOfSampleDesired);
			if(gSamplesTmp.length == 0) {
				// segment shorter than the remaining gap: carry the rest over to the next segment
				gapDistRemaining -= GeoUtils.distanceBetween(gAtmp.getLatitude(), gAtmp.getLongitude(), gBtmp.getLatitude(), gBtmp.getLongitude());
				// Non-positive means the gap was crossed inside a segment that produced no sample;
				// the gap then restarts at full length.
				if(gapDistRemaining <= 0) {
					gapDistRemaining = gapDistance;
				}
				continue;
			}
			gpArray.add(gSamplesTmp[0]);
			double distBetweenAB = GeoUtils.distanceBetween(gSamplesTmp[0].getLatitude(), gSamplesTmp[0].getLongitude(), gBtmp.getLatitude(), gBtmp.getLongitude());
			// Example: gap 100 m with 30 m left to B gives 70 m needed on the next segment.
			if(distBetweenAB < gapDistance) {
				gapDistRemaining = gapDistance - distBetweenAB;
			} else {
				// Sampling again from the first sample at the full gap spaces the later points
				// evenly; the remainder then carries over.
				gSamplesTmp = GetSamplesOnSegment(gSamplesTmp[0], gBtmp, gapDistance, numberOfSampleDesired);
				Collections.addAll(gpArray, gSamplesTmp);
				GeoPointer geoPointerTmp = gSamplesTmp[gSamplesTmp.length - 1];
				double distLastPointToGBtmp = GeoUtils.distanceBetween(geoPointerTmp.getLatitude(), geoPointerTmp.getLongitude(), gBtmp.getLatitude(), gBtmp.getLongitude());
				gapDistRemaining = gapDistance - distLastPointToGBtmp;
			}
	
			if(gpArray.size() == numberOfSampleDesired) {
				break;
			}
	
			// The second sampling pass can overshoot the limit, so the result is cut to exactly
			// numberOfSampleDesired.
			if(gpArray.size() > numberOfSampleDesired) {
				gpArray = new Vector<GeoPointer>(gpArray.subList(0, numberOfSampleDesired));
				break;
			}				
		}

		
		// This only writes debug logs and does not change the result.
		ShowDistancesBetweenPoints(gpArray);
		
		
		return gpArray;
	}
	
	
	/**
	 * Return an array of GeoPointer, extracted from the segment [geoPointerA, geoPointerB].
	 * The points are separated by <code> gapDistance </code> from each other. Generated points
	 * are located between geoPointerA/B, not including geoPointerA.
	 * 
	 * @param geoPointerA 
	 * @param geoPointerB
	 * @param gapDistance in meters
	 * @param numberOfSample desired
	 * @return GeoPointer[], empty if an error occured
	 */
	private static GeoPointer[] GetSamplesOnSegment(GeoPointer geoPointerA, GeoPointer geoPointerB, double gapDistance, int numberOfSample) {
		if((geoPointerA == null) || (geoPointerB == null)) {
			return new GeoPointer[0];
		}
		if(numberOfSample <= 0) {
			return new GeoPointer[0]; 
		}
		// Fractional count: 250 m at a 100 m gap gives 2.5, so points fall at 1/2.5 and 2/2.5 of
		// the way from A.
		double numberOfSampleOnSegment = GetDoubleNumberOfSampleOnSegment(geoPointerA, geoPointerB, gapDistance);
		if(numberOfSampleOnSegment < 0) {
			return new GeoPointer[0];
		}
		double lengthIterationLatitude = (geoPointerB.getLatitude() - geoPointerA.getLatitude()) / numberOfSampleOnSegment;
		double lengthIterationLongitude = (geoPointerB.getLongitude() - geoPointerA.getLongitude()) / numberOfSampleOnSegment;
		GeoPointer[] tabGeoPointers;
		// The cast truncates, so fewer than one whole gap gives an empty array, which tells the
		// caller to carry the gap over.
		if(numberOfSampleOnSegment < numberOfSample) {
			tabGeoPointers = new GeoPointer[(int)numberOfSampleOnSegment];
		} else {
			tabGeoPointers = new GeoPointer[numberOfSample];
		}
		// Starting at i=1 leaves A itself out of the samples.
		for(int i=1; i<tabGeoPointers.length+1;i++) {
			double lat = geoPointerA.getLatitude() + i*lengthIterationLatitude;
			double lng = geoPointerA.getLongitude() + i*lengthIterationLongitude;
			tabGeoPointers[i-1] = new GeoPointer(lat, lng);
		}
		return tabGeoPointers;
	}

	
	/**
	 * Return the number of samples that can be generated on the segment [geoPointerA, geoPointerB], if 
	 * samples are separated from each other by <code> gapDistance </code>.
	 * 
	 * @param geoPointerA
	 * @param geoPointerB
	 * @param gapDistance (in meters)
	 * @return double, number of samples generated.
	 */
	private static double GetDoubleNumberOfSampleOnSegment(GeoPointer geoPointerA, GeoPointer geoPointerB, double gapDistance) {
		if((geoPointerA == null) || (geoPointerB == null)) {
			return 0;
		}
		double distBetweenAB = GeoUtils.distanceBetween(geoPointerA.getLatitude(), geoPointerA.getLongitude(), geoPointerB.getLatitude(), geoPointerB.getLongitude());
		// A zero gap gives infinity, and zero distance with a zero gap gives NaN.
		return (double)(distBetweenAB / gapDistance);
	}
	
	
	/**
	 * Calcule l'angle directionnel moyen d'une liste d'angles (dans Collection).
	 * 
	 * @param angles (Collection)
	 * @return Double l'angle directionnel moyen, ou null si angles est vide.
	 */
	private final static Double computeMeanAngle(ArrayList<Double> angles)
	{
		if(angles.isEmpty()) return null;

		double sumSin=0.0, sumCos=0.0, alpha;
		
		for(Double angle : angles)
		{
			alpha = Math.toRadians(angle);
			sumSin += Math.sin(alpha);
			sumCos += Math.cos(alpha);
		}
		// Opposite angles cancel out, for example 0 and 180, and then no mean direction exists.
		if(0 == sumSin && 0 == sumCos) return null;
		// atan2 returns -180 to 180, unlike GetDirectionAngleBetween, whose range is -90 to 270.
		return Math.toDegrees(Math.atan2(sumSin, sumCos));
	}

	
	/**
	 * Return the direction angle of the geoPointer comparing with all latitude/longitude in 
	 * the array <b>geoPointers</b>.
	 * In other words, return the orientation angle of the <b>geoPointer</b> regarding 
	 * <b>geoPointers</b> array.
	 * The final direction angle is computed by averaging the directionAngles. <br>
	 * <b>geoPointers</b> array should contain at least 2 geoPointers.
	 * 
	 * @param geoPointers array used for comparison with <code> geoPointer </code>
	 * @param geoPointer must be diff from all element of <code> geoPointers </code>
	 * @return Double, average angle in degrees, null if it can't be computed
	 */
	public static Double GetDirectionAngle(Vector<GeoPointer> geoPointers, GeoPointer geoPointer) {
		// compute all the direction angle
		Double averageGpsOrientation = null;
		if((geoPointers == null) || (geoPointers.size() < 2)) {
			return averageGpsOrientation; 
		}
		
		ArrayList<Double> directionAngles = new ArrayList<Double>(geoPointers.size());
		Double gpsOrientationCurrent;
		for(GeoPointer geoPointerTmp : geoPointers) {
			// Points sharing a latitude or longitude with geoPointer give null and are skipped, so
			// the mean can rest on fewer points, or on none.
			gpsOrientationCurrent = GetDirectionAngleBetween(geoPointer, geoPointerTmp);
			if(gpsOrientationCurrent == null) {
				continue;
			}
			
			directionAngles.add(gpsOrientationCurrent);
		}
		
		
		averageGpsOrientation = computeMeanAngle(directionAngles);
		
		return averageGpsOrientation;
	}
	
	
	/*
	 * Return the direction angle computing from an array of GeoPointers.
	 */
	public static Double GetDirectionAngle(ArrayList<GeoPointer> geoPointers) {
		// compute all the direction angle
		Double averageGpsOrientation = null;
		if((geoPointers == null) || (geoPointers.size() < 2)) {
			return averageGpsOrientation; 
		}
		
		final int N = geoPointers.size();
		ArrayList<Double> directionAngles = new ArrayList<Double>(N);
		Double gpsOrientationCurrent;
		GeoPointer geoPointer = geoPointers.get(0);
		GeoPointer oldGeoPointer;
		// Each consecutive pair gives one heading; pairs that cannot be measured are skipped, not
		// counted as zero.
		for(int i=1;i<N;i++) {
			oldGeoPointer = geoPointer;
			geoPointer = (GeoPointer)geoPointers.get(i);
			gpsOrientationCurrent = GetDirectionAngleBetween(oldGeoPointer, geoPointer);
			if(gpsOrientationCurrent == null) {
				continue;
			}
			directionAngles.add(gpsOrientationCurrent);
		}
		
		
		averageGpsOrientation = computeMeanAngle(directionAngles);
		
		return averageGpsOrientation;
	}

	
	/**
	 * Return the direction angle between 2 GeoPointers <b>oldGeoPointer</b> and <b>geoPointer</b>.
	 * Return a Double between 0 and 360 degrees.
	 * 
	 * @param oldGeoPointer starting point.
	 * @param geoPointer end point.
	 * @return Double, the direction angle, null in case of error.
	 */
	public static Double GetDirectionAngleBetween(GeoPointer oldGeoPointer, GeoPointer geoPointer) {
		// Equal latitudes or longitudes are rejected, so exact north, south, east or west headings
		// are never returned.
		if((oldGeoPointer == null) || (geoPointer == null) || 
				(oldGeoPointer.getLongitude() == geoPointer.getLongitude()) || 
				(oldGeoPointer.getLatitude() == geoPointer.getLatitude())) {
			return null;
		}
		
		// This is a bearing measured from north, treating degrees of latitude and longitude as one
		// flat plane.
		Double gpsOrientation = 90 - Math.toDegrees(Math.atan((geoPointer.getLatitude() - oldGeoPointer.getLatitude()) / (geoPointer.getLongitude() - oldGeoPointer.getLongitude())));
		// atan covers only half the circle, so heading west adds 180 degrees; results run from 0
		// to 270 eastward and 180 to 360 westward.
		if(geoPointer.getLongitude() < oldGeoPointer.getLongitude()){
			gpsOrientation += 180;
		}
		
		// guard against NaN coming from a 0/0 division
		if(Double.isNaN(gpsOrientation)) {
			gpsOrientation = 0d;
		}
		return gpsOrientation;
	}
	
	
	
	// FOR DEBUGGING PURPOSES ------------------------------------------------
	
	private static void ShowDistancesBetweenPoints(Vector<GeoPointer> gpArray) {
		double distTmp = 0;
		// The loop stops one short, so the last gap is never logged.
		for(int i=1; i<gpArray.size()-1;i++) {
			distTmp = GeoUtils.distanceBetween(gpArray.get(i-1).getLatitude(), gpArray.get(i-1).getLongitude(),
					gpArray.get(i).getLatitude(), gpArray.get(i).getLongitude());
			Log.d("ANDY", ""+distTmp);
		}
	}
	
	
	private static int GetIndexOfElement(Vector<GeoPointer> track, GeoPointer markerFound) {
		final int N = track.size();
		GeoPointer gTmp;
		for(int i = 0; i<N; i++) {
			gTmp = (GeoPointer)track.get(i);
			// Matching uses exact double equality, so gpA has to be the same coordinates as a
			// point in the track, and the first match wins.
			if((markerFound.getLatitude() == gTmp.getLatitude()) && (markerFound.getLongitude() == gTmp.getLongitude())) {
				return i;
			}
		}
		return -1;	
	}

	
}
