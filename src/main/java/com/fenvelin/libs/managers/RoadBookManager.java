/*
 * Computes the heading to follow along a stored trail from the latest projection onto that trail,
 * and caches the last angle, samples and projected point. getDirectionAngle reads the last
 * projection and reference point from ProjectionLocationManager and works on a copy of the trail,
 * reversed when the user travels the other way. On track, it takes one sample at gap
 * GAP_DISTANCE_ROADBOOK_FURTHER from the projection and samples again from that point. Off track,
 * it starts from the trail point closest to the raw GPS fix. When no new angle can be computed, it
 * returns the cached one.
 */
package com.fenvelin.libs.managers;

import com.fenvelin.algorithm.RoadBookAlgorithm;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.ProjectionUtils;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.ProjectionInformation;

import java.util.Collections;
import java.util.Vector;

/**
 * Class RoadBook simulates a road book giving the direction to follow along a trail.
 *
 */
public class RoadBookManager
{
	public static final int DEVICE_ID_PHONE = 0;
	public static final int DEVICE_ID_WEARABLE = 1;

	private AbstractLocationManager locationManager;
	private ProjectionLocationManager projectionLocationManager;
	private Vector<GeoPointer> trailPoints;

	private Vector<GeoPointer> samples;
	private Double oldCalculatedAngle;
	private GeoPointer oldProjectedGeoPointer;

	public static final double GAP_DISTANCE = 10;
	public static final double GAP_DISTANCE_ROADBOOK_FURTHER = 10;
	public static final int NUMBER_OF_POINTS = 5;

	/**
	 * Shared instance, created lazily by getInstance() and replaceable through buildForManagers.
	 */
	private static volatile RoadBookManager SINGLETON = null;

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized RoadBookManager getInstance()
	{
		if( SINGLETON == null )
			SINGLETON = new RoadBookManager(AbstractLocationManager.getInstance(), ProjectionLocationManager.getInstance());
		return SINGLETON;
	}
	
	/**
	 * The App argument is ignored; this behaves exactly like getInstance().
	 */
	public static RoadBookManager getInstance( App app )
	{
		return getInstance();
	}

	/**
	 * Replaces the shared instance, so its trail and cached angle start empty.
	 */
	public static RoadBookManager buildForManagers( AbstractLocationManager man, ProjectionLocationManager proj )
	{
		SINGLETON =  new RoadBookManager(man, proj);
		return SINGLETON;
	}

	private RoadBookManager( AbstractLocationManager man, ProjectionLocationManager proj )
	{
		this.locationManager = man;
		this.projectionLocationManager = proj;
		// With an empty trail, getDirectionAngle returns null until points are set.
		this.trailPoints = new Vector<GeoPointer>();
	}

	/**
	 * Get direction angle
	 * @param gapDistance
	 * @param numberOfPoint
	 * @param followedDirection
	 * @return the direction angle
	 */
	public Double getDirectionAngle( double gapDistance, int numberOfPoint, boolean followedDirection )
	{

		// Vector.clone is shallow, so reversing the copy leaves the stored order intact while the
		// GeoPointer objects stay shared.
		Vector<GeoPointer> currentTrailPoints = ((Vector<GeoPointer>)this.trailPoints.clone());
		if( !followedDirection )
		{
			// user going in the opposite direction
			Collections.reverse(currentTrailPoints);
		}

		Double resultAngle = null;

		// An empty trail or a missing projection manager yields null, even when a cached angle
		// exists.
		if( !currentTrailPoints.isEmpty() && this.projectionLocationManager != null )
		{
			GeoPointer geoPointerA = this.projectionLocationManager.getLastGeoPointerA();
			ProjectionInformation projection = this.projectionLocationManager.getLastProjectionInformation();

			// When the projection's latitude or its longitude equals that of the last projected
			// point, the cached angle is returned without sampling again.
			if( this.oldProjectedGeoPointer != null && projection != null && (oldProjectedGeoPointer.getLatitude() == projection.getLatitude() || oldProjectedGeoPointer.getLongitude() == projection.getLongitude()))
			{
				// On est sur la même position
				resultAngle = this.oldCalculatedAngle;
			}
			else
			{
				// A missing projection gives null here, not the cached angle.
				if( projection == null )
					resultAngle = null;
				else
				{
					if( projection.isOnTrack() )
					{
						// We take the further point 
						Vector<GeoPointer> furtherPoint = RoadBookAlgorithm.GetSamples( currentTrailPoints, projection, geoPointerA, GAP_DISTANCE_ROADBOOK_FURTHER, 1 );
						// To be able to compute angle
						if( furtherPoint != null && !furtherPoint.isEmpty() )
						{
							GeoPointer gp = furtherPoint.get(0);
							// oldProjectedGeoPointer is only updated on this on-track path.
							oldProjectedGeoPointer = projection;
							samples =  RoadBookAlgorithm.GetSamples( currentTrailPoints, gp, geoPointerA, gapDistance, numberOfPoint );
							oldCalculatedAngle = RoadBookAlgorithm.GetDirectionAngle( samples, projection );
							resultAngle = oldCalculatedAngle;
						}
						else
						{
							// No sample found: the previous angle is reused, which is null before
							// the first success.
							resultAngle = oldCalculatedAngle;
						}
					}
					else
					{
						// On off track, on recherche le plus proche avec le gps
						GeoPointer gps = new GeoPointer( this.locationManager.getLatitude(), this.locationManager.getLongitude() );
						// Searches the whole index range 0..size-1 of the possibly reversed copy.
						Object[] tabResult = ProjectionUtils.GetClosestPoint( currentTrailPoints, 0, currentTrailPoints.size() - 1, gps, false );
						if( tabResult != null )
						{
							// The first element of the result array holds the closest trail point.
							GeoPointer closest = (GeoPointer)tabResult[0];
							samples =  RoadBookAlgorithm.GetSamples( currentTrailPoints, closest, geoPointerA, gapDistance, numberOfPoint );
							oldCalculatedAngle = RoadBookAlgorithm.GetDirectionAngle( samples, closest );
							resultAngle = oldCalculatedAngle;
						}
						else
						{
							resultAngle = oldCalculatedAngle;
						}
					}
				}
			}
		}
		return resultAngle;
	}

	/**
	 * Set trail points
	 * @param pts
	 */
	public void setTrailPoints( Vector<GeoPointer> pts )
	{
		// Stores the caller's vector itself, so later changes by the caller, and clearTrailPoints,
		// act on the same object.
		this.trailPoints = pts;
	}

	/**
	 * clear trail points
	 */
	public void clearTrailPoints()
	{
		// Clears the vector in place and drops the cached angle and samples;
		// oldProjectedGeoPointer is kept.
		if( this.trailPoints != null )
			this.trailPoints.clear();
		this.oldCalculatedAngle = null;
		this.samples = null;		
	}

	/**
	 * @return the samples
	 */
	public Vector<GeoPointer> getSamples() {
		return samples;
	}

	/**
	 * Get old calculated angle
	 * @return the oldCalculatedAngle
	 */
	public Double getOldCalculatedAngle() {
		return oldCalculatedAngle;
	}



}
