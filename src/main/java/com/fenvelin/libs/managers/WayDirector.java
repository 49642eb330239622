/*
 * Estimates the current heading from recently accepted GPS positions on a fixed-rate timer,
 * ignoring the track before a confirmed turn. The single instance, made by getInstance(),
 * schedules computeWayDirection every mTimeLocationTicks milliseconds, with the first run one
 * period after construction. Each run stores its result in mWayDirection, and getWayDirection
 * returns that without computing. A run turns consecutive position pairs into angles, looks for a
 * jump above mChangerTolerance followed by steady angles, drops the positions before the last such
 * jump and passes the rest to RoadBookAlgorithm.GetDirectionAngle.
 */
package com.fenvelin.libs.managers;

import com.fenvelin.algorithm.RoadBookAlgorithm;
import com.fenvelin.libs.util.TrigoUtils;
import com.fenvelin.parser.GeoPointer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class WayDirector : provide direction of the way
 *
 */
public class WayDirector
{
	/**
	 * Default tolerance
	 */
	public static double PARAM_CHANGER_TOLERANCE = 80;
	/**
	 * Default ticks
	 */
	public static int PARAM_TIME_LOCATION_TICKS = 2500;
	/**
	 * Tolerance used to confirm a direction change
	 */
	public static double PARAM_CHANGER_TOLERANCE_VALIDITY = 60;
	/**
	 * Number of angles needed to confirm a direction change
	 */
	public static final int PARAM_CHANGER_COUNT = 2;
	/**
	 * Types
	 */
	public static final int DEVICE_WEARABLE = 100;
	public static final int DEVICE_PHONE = 200;
	
	private static WayDirector SINGLETON = null;

	public static WayDirector getInstance()
	{
		if( SINGLETON == null )
			SINGLETON = new WayDirector( AbstractLocationManager.getInstance() );
		return SINGLETON;
	}
	/**
	 * Type
	 */
	private int mType;
	/**
	 * Changer count
	 */
	private int mChangerCount = PARAM_CHANGER_COUNT;
	/**
	 * Tolerance
	 */
	private double mChangerTolerance = PARAM_CHANGER_TOLERANCE;
	/**
	 * Tolerance validity
	 */
	private double mChangerToleranceValidity = PARAM_CHANGER_TOLERANCE_VALIDITY;
	/**
	 * Ticks available
	 */
	private int mTimeLocationTicks = PARAM_TIME_LOCATION_TICKS;
	/**
	 * Samples count
	 */
	private int mSamplesCount;

	/**
	 * Direction
	 */
	private Double mWayDirection = null;
	
	private	Timer mTimer = new Timer();
	
	private AbstractLocationManager mMan;
	
	private WayDirector( AbstractLocationManager man )
	{
		// Runs on the Timer's own thread, not the caller's.
		mTimer.scheduleAtFixedRate( new TimerTask() {
			@Override
			public void run() {
				mWayDirection = computeWayDirection();
			}
		}, mTimeLocationTicks, mTimeLocationTicks );
		mMan = man;
	}
	
	public Double getWayDirection()
	{
		return mWayDirection;
	}
	
	/**
	 * Computes the direction from the last accepted positions, ignoring those before a confirmed direction change
	 * @return the direction angle, or null if none can be computed
	 */
	private Double computeWayDirection()
	{
		if( mMan != null )
		{
			int i = 1;
			
			ArrayList<Double> angles = new ArrayList<Double>();
			// Works on a shallow copy, so removing leading positions below leaves the manager's
			// list untouched.
			ArrayList<GeoPointer> positions = (ArrayList<GeoPointer>) mMan.getLastAcceptedGpsPositions().clone();
			
			for( ; i < positions.size(); i++ )
			{
				GeoPointer gp0 = positions.get(i-1);
				GeoPointer gp1 = positions.get(i);
				 
				if( gp0 != null && gp1 != null )
				{
					Double angle = RoadBookAlgorithm.GetDirectionAngleBetween( gp0, gp1 );
					// Pairs with a null point or a null angle are skipped, so there can be fewer
					// angles than position pairs.
					if( angle != null )
						angles.add( angle );
				}
			}
			
			int found = -1;
			
			for( i = 1; i < angles.size(); i++ )
			{
				double dif = TrigoUtils.differenceBetweenAngles( angles.get(i-1), angles.get(i) );
				
				// Example with tolerance 80, angles 10, 100, 105, 110: at i=1 the difference is
				// 90, tocomp = 4-1 = 3 ≥ 2, and the one gap checked (100→105 = 5 ≤ 60) is valid,
				// so found = 1.
				if( dif > mChangerTolerance )
				{
					double tocomp = angles.size() - i;
					if( tocomp < mChangerCount )
					{
						// Too few angles follow the jump to confirm it; the search stops and any
						// earlier found value is kept.
						break;
					}
					else 
					{
						boolean valid = true;
						
						// With mChangerCount = 2, only the gap from angle i to angle i+1 is
						// checked.
						for( int j = i+1; j < (mChangerCount + i); j++ )
						{
							double gap = TrigoUtils.differenceBetweenAngles( angles.get( j-1 ), angles.get( j ) );
							
							if( gap > mChangerToleranceValidity )
							{
								valid = false;
								break;
							}
						}
						
						if( valid )
						{
							// Later valid jumps overwrite this, so the last confirmed turn wins.
							found = i;
						}
					}
				}
			}
			
			if( found != -1 )
			{
				for(i = 0; i < found; i++ )
				{
					// Removing the first found positions leaves the list starting at the position
					// where the post-jump angle begins; in the example, position 0 goes.
					positions.remove( 0 );
				}
			}
			
			Double angle = RoadBookAlgorithm.GetDirectionAngle( positions );
			
			// A NaN angle is treated the same as no direction.
			if( angle == null || Double.isNaN( angle) )
			{
				return null;
			}
			else
			{
				return angle;
			}
		}
		else
		{
			return null;
		}
		
	}
}
