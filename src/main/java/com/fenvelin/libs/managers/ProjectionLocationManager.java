package com.fenvelin.libs.managers;

import android.util.Log;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.libs.util.ProjectionUtils;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.ProjectionInformation;

import java.util.Collections;
import java.util.Vector;

/**
 * The ProjectionLocationManager is managing the location updates concerning its Projection on a selected Trail. <br/>
 * <b>IMPORTANT NOTE :</b> <br/>
 * <br/>The Abstract FenvelinLocationManager holds the informations about the location (= status). <br/>
 * Here its the same, except that the location is not managed with the information of latitude and longitude (raw GPS data), but with
 * the position of its projection on the trail (as well as various informations).
 */
public class ProjectionLocationManager {
	/**
	 * Singleton Instance
	 */
	private static volatile ProjectionLocationManager instance_for_phone_and_tablet = null;
	/**
	 * One instance per device type, created lazily by the synchronized getters below, so phone and
	 * wearable never share trail state.
	 */
	private static volatile ProjectionLocationManager instance_for_wearable = null;

	private static final int DEVICE_ID_PHONE = 0;
	private static final int DEVICE_ID_WEARABLE = 1;

    /**
     * With GAP_PC_SHORT_TRACK, this sets the short track size: 10% of the trail points, never
     * fewer than 10. A 250-point trail gives 25 points, a 60-point trail gives 10.
     */
    private static final int MIN_ELEMENTS_SHORT_TRACK = 10;
    private static final double GAP_PC_SHORT_TRACK = 0.1;
    // Nombre d'élements à rajouter dans le short track que l'on considère avant le point trouvé
    private static final int NB_ELEMENTS_BEFORE_IN_SHORT_TRACK = 2;
    // Correspond au nombre d'éléments en retard max. pour déterminer le sens de la randonnée basée sur les distances projetées
    private static final int NB_ELEMENTS_DIRECTION_DISTANCE = 5;


	/**
	 * Location manager providing the GPS position
	 */
	private AbstractLocationManager fenvelinLocationManager = null;

	/**
	 * Indicates whether a projection is currently being computed
	 */
	private boolean mExecuting = false;

    /**
     * Projection Informations of this object concerning his Trail Projection
     */
	private ProjectionInformation oldProjectionInformation;

		// Trail
	/**
	 * Points of the Trail
	 */
	private Vector<GeoPointer> trailPoints;
	/**
	 * Bounds of this Trail
	 */
	private Bounds mBBOX;
	/**
	 * Total distance of the Trail
	 */
	private double totalDistance;

	/**
	 * Direction of the followed Trail
	 * <br><i>TRUE :</i> positive direction (default)
	 * <br><i>FALSE :</i> negative direction
	 */
	private Boolean followedDirection;

    /**
     * Type of Device (Phone/Tablet or Wearable)
     */
    private int mTypeOfDevice;

	/**
	 * This Boolean indicates if the User is on the Trail or not
	 */
	private Boolean onTrack;

    /**
     * Subset of points of this Trail that consists of the nearest points from the GPS Position.
     */
    private Vector<GeoPointer> shortTrack;

    /**
     * Number of elements of {@link #shortTrack}
     * <br/>Minimum : 10
     */
    private int nbElementsShortTrack;

	/**
	 * Previous GPS Position
	 */
	private GeoPointer oldGpsPosition;

    /**
     * GeoPointer correspond up the trail point
     */
    private GeoPointer lastGeoPointerA;

    /**
     * Indicates the last direction taken (correct, opposite or {@code null} if unknown)
     */
    private Boolean lastFollowedDirection;

    /**
     * Last locations of this object projection
     */
    private ProjectionInformation[] lastProjectionInformations;

	/**
	 * Basic Constructor
	 */
	private ProjectionLocationManager(int typeOfDevice) {
        Log.d("PROJECTION_RESOLVE", "(init) ProjectionLocationManager::ProjectionLocationManager(typeOfDevice)");
		// Creating LocationManager
		if(typeOfDevice == DEVICE_ID_PHONE) {
			fenvelinLocationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
		} else {
			fenvelinLocationManager = AbstractLocationManager.getInstanceForWearable();
		}

		// Trail & infos
		trailPoints = new Vector<>();
		totalDistance = 0.0d;
		// Getting the preference on which follow the direction of the trail
		if(typeOfDevice == DEVICE_ID_PHONE) {
			followedDirection = AbstractPreferencesManager.getInstanceForPhoneAndTablet().getBooleanForPreference("followedDirection");
		} else {
			followedDirection = AbstractPreferencesManager.getInstanceForWearable().getBooleanForPreference("followedDirection");
		}

        mTypeOfDevice = typeOfDevice;

		onTrack = null;

		shortTrack = new Vector<>();

		lastFollowedDirection = null;

        // This ring of the last five projections feeds getTrackDirectionBasedOnTraveledDistance.
        // Until it holds five on-track entries, that method answers UNKNOWN_DIRECTION.
        lastProjectionInformations = new ProjectionInformation[NB_ELEMENTS_DIRECTION_DISTANCE];
	}

	/**
	 * Method to call to get the instance of this Object.
	 *
	 * @return return the unique instance of ProjectionLocationManager.
	 * A new instance is created if it was not yet created.
	 */
	public static synchronized ProjectionLocationManager getInstance() {
		// Checking if this device is a Android Wear Device or not
		boolean onWearable = App.getPreferences().getBoolean("device.isAndroidWear", false);

		// The wearable flag is read on every call, so the instance returned follows the current
		// preference value.
		return onWearable ? getInstanceForWearable() : getInstanceForPhoneAndTablet();
	}

	public static synchronized ProjectionLocationManager getInstanceForPhoneAndTablet() {
		if (instance_for_phone_and_tablet == null) {
			instance_for_phone_and_tablet = new ProjectionLocationManager(DEVICE_ID_PHONE);
		}
		return instance_for_phone_and_tablet;
	}

	public static synchronized ProjectionLocationManager getInstanceForWearable() {
		if (instance_for_wearable == null) {
			instance_for_wearable = new ProjectionLocationManager(DEVICE_ID_WEARABLE);
		}
		return instance_for_wearable;
	}

	/**
	 * Returns the ProjectionInformation containing the projected GeoPointer of the GPS Location on this Trail, without using an expired location
     * @return ProjectionInformation containing the projected GeoPointer of the GPS Location; {@code null} if the GPS location is not ready to use or the trail is empty
	 */
	public ProjectionInformation getProjectedGeoPointer() {
        Log.d("PROJECTION_RESOLVE", "(synchronized) ProjectionLocationManager::getProjetedGeoPointer()");
		GeoPointer gpGpsPosition;
		ProjectionInformation result = null;


		// Returns null while the location manager is stopped, the fix is invalid or no trail is
		// loaded. Callers must handle null.
		if(fenvelinLocationManager.isStarted() && fenvelinLocationManager.isLocationValid() && !trailPoints.isEmpty()) {
			gpGpsPosition = new GeoPointer(fenvelinLocationManager.getLatitude(), fenvelinLocationManager.getLongitude());

			Log.d("PROJECTION_DEBUG", "ProjectionManager : gps position given");

			result = this.getProjectedGeoPointer(gpGpsPosition);
		}

        return result;
	}

	/**
	 * Returns the nearest point from the given GeoPointer
	 * @param gpGpsPosition The given GPS Position
	 * @return The nearest point from the given GeoPointer
	 */
	public ProjectionInformation getProjectedGeoPointer(GeoPointer gpGpsPosition) {
        Log.d("PROJECTION_RESOLVE", "ProjectionLocationManager::getProjectedGeoPointer(geoPointer, geoPointer)");
		ProjectionInformation result = null;

		if(!trailPoints.isEmpty()) {
			// Is given GeoPointer inside Trail BSox ?
			if(mBBOX == null || !mBBOX.contains(new GeoPointer(gpGpsPosition.getLatitudeE6(), gpGpsPosition.getLongitudeE6()))) {
				// Outside the bounds, or with no bounds set, the result is an off-track
				// placeholder rather than null. It still updates the stored state, so isOnTrack()
				// and the direction history see the user as off track.
				result = new ProjectionInformation(0d, 0d, 0d, 0d, totalDistance, false); // In order to return a non null object to check the On-Track Status
                oldProjectionInformation = result;
                updateLastProjectionInformations(result);
				onTrack = result.isOnTrack();

				return result;
			} else {
				// Checking if new position is the same as the old one. If so, the old position is kept. If not, the new one is given.
				if(oldGpsPosition == null || !oldGpsPosition.equals(gpGpsPosition)) {
					result = getClosestPoint(getTrailPoints(), gpGpsPosition, totalDistance, followedDirection.booleanValue());
					oldGpsPosition = gpGpsPosition;
					if(result != null) {
						this.oldProjectionInformation = result;
                        updateLastProjectionInformations(result);
						onTrack = result.isOnTrack();
					}
				} else {
					result = getOldProjectionInformation();
				}
			}
		}

		return result;
	}

	/**
	 * Returns the Nearest Point from the given GeoPointer from a set of GeoPointers
	 *
	 * @param tabGeoPointers The set of Geopointers corresponding to the trail
	 * @param geoPointer     The GeoPointer to project
	 * @param totalDistance  The total distance traveled of the trail
	 * @param followedDirection If followed direction is true, the direction of the trail will follow the order of tabGeoPointers,
	 *  @return The nearest Point from a pair of GeoPointers, corresponding to the given Trail
	 */
	private synchronized ProjectionInformation getClosestPoint(Vector<GeoPointer> tabGeoPointers, GeoPointer geoPointer, double totalDistance, boolean followedDirection) {
        Log.d("PROJECTION_RESOLVE", "ProjectionLocationManager::getClosestPoint(tabGeoPointers, geoPointer, totalDistance, followedDirection)");
		ProjectionInformation result = null;
		int index1, index2;
        GeoPointer closestPoint;
        double distanceProjectedPointRealPoint, traveledDistance;

		@SuppressWarnings("unchecked")
		Vector<GeoPointer> track = (Vector<GeoPointer>) tabGeoPointers.clone();

		// The trail is cloned before reversing, so the caller's trail vector keeps its order. In
		// reverse mode, the short track and indexOf work on the reversed copy.
		if(!followedDirection) {
			// Reversing trail if the direction wanted are the opposite
			Collections.reverse(track);
		}

		Object[] tabResult;

		// Let's first get the nearest point for the short track of this Trail
		if(shortTrack.isEmpty() || lastFollowedDirection.booleanValue() != followedDirection) {
            updateShortTrack(track, 0);
		}
		lastFollowedDirection = Boolean.valueOf(followedDirection);

        // On cherche dans le petit trail qui contient les points les plus proches par rapport à la localisation GPS.
        tabResult = ProjectionUtils.GetClosestPoint(shortTrack, 0, shortTrack.size() - 1, geoPointer, true);

		if(tabResult != null) {
			// If the local projection found ok
			closestPoint = (GeoPointer) tabResult[0];
            lastGeoPointerA = (GeoPointer) tabResult[1];
		    distanceProjectedPointRealPoint = ((Double) tabResult[2]).doubleValue();

            Log.d("Projection", "Trouvé dans boucle 1");

            // Replacing the short track close to the last point of this Trail
            updateShortTrack(track, track.indexOf(getLastGeoPointerA()));

            // Calculating the traveled distance from the start till the projected point found.
            traveledDistance = calculateTraveledDistance(track, closestPoint, getLastGeoPointerA());

			result = new ProjectionInformation(Double.valueOf(closestPoint.getLatitude()), Double.valueOf(closestPoint.getLongitude()), traveledDistance, distanceProjectedPointRealPoint, totalDistance, true);
		} else {
			// ... otherwise we have to calculate a completely new local projection outside of the shorttrack

            index1 = track.indexOf(shortTrack.get(0));
            index2 = track.indexOf(shortTrack.get(shortTrack.size() - 1));
			// Recalculating the nearest point outside of the short-track. Verifying the indexes values
			if(index1 != -1 && index2 != -1) {
				// 0. Checking that the short track doesn't go from the last point to the beginning of the trail
                // On cherche dans une randonnée qui est séparée en 2 morceaux (du début à la fin, du trail, et de x à la fin (la dernière fois qu'on a trouvé))
				tabResult = ProjectionUtils.GetClosestPoint(track, index2, track.size() - 1, geoPointer, true);
	
				if(tabResult != null) {
					// If local projection is found ok, we'll use it to calculate the closest point
					closestPoint = (GeoPointer) tabResult[0];
                    lastGeoPointerA = (GeoPointer) tabResult[1];
                    distanceProjectedPointRealPoint = ((Double) tabResult[2]).doubleValue();

                    Log.d("Projection", "Trouvé dans boucle 2");

                    // 1. Remettre le shortTrack près du dernier point trouvé.
                    updateShortTrack(track, track.indexOf(getLastGeoPointerA())); // TODO A VERIFIER SI PB avec RANDONNEE BOUCLE !!!
	
					// Calculating the traveled distance
					traveledDistance = calculateTraveledDistance(track, closestPoint, getLastGeoPointerA());
	
					result = new ProjectionInformation(Double.valueOf(closestPoint.getLatitude()), Double.valueOf(closestPoint.getLongitude()), traveledDistance, distanceProjectedPointRealPoint, totalDistance, true);
				} else {
                    // On cherche en partant du début du trail jusqu'au début du shortTrack, par rapport à la localisation GPS (dernière options avant de dire que ce n'est pas sur randonnée)
                    tabResult = ProjectionUtils.GetClosestPoint(track, 0, index1, geoPointer, true);
	
					if(tabResult != null) {
						// If local projection is found ok, we'll use it to calculate the closest point
						closestPoint = (GeoPointer) tabResult[0];
	                    lastGeoPointerA = (GeoPointer) tabResult[1];
	                    distanceProjectedPointRealPoint = ((Double) tabResult[2]).doubleValue();

	                    Log.d("Projection", "Trouvé dans boucle 3");
	
	                    updateShortTrack(track, track.indexOf(getLastGeoPointerA()));
	
						// Calculating the traveled distance
		                traveledDistance = calculateTraveledDistance(track, closestPoint, getLastGeoPointerA());

						result = new ProjectionInformation(Double.valueOf(closestPoint.getLatitude()), Double.valueOf(closestPoint.getLongitude()), traveledDistance, distanceProjectedPointRealPoint, totalDistance, true);
					} else {
						// If local projection is not fond, then the user is not following the selected trail. We'll use double-zero values instead.
		                Log.d("Projection", "Pas sur la randonnée");
		                result = new ProjectionInformation(0d, 0d, 0d, 0d, totalDistance, false);
					}
				}
			} else {
				// If positive local projection was not found and index values are not present in the trail
				result = new ProjectionInformation(0d, 0d, 0d, 0d, totalDistance, false);
			}
		}

		return result;
	}

    /**
     * Recalculating a short track based on the nearest point (nearIndex) of the GPS Position
     * @param track
     * @param nearIndex
     */
    private synchronized void updateShortTrack(Vector<GeoPointer> track, int nearIndex) {
        Log.d("PROJECTION_RESOLVE", "(synchronized) ProjectionLocationManager::updateShortTrack(track, index");
        int currentElement;
        shortTrack.clear();

        // The window covers nearIndex-2 up to nearIndex+nbElementsShortTrack-1, clipped to the
        // trail. Near either end the short track therefore holds fewer points.
        for (int i = -NB_ELEMENTS_BEFORE_IN_SHORT_TRACK; i < nbElementsShortTrack; i++) {
            currentElement = nearIndex + i;
            if (currentElement >= 0 && currentElement <= track.size() - 1) {
                shortTrack.add(track.get(currentElement));
            }
        }
    }

    private double calculateTraveledDistance(Vector<GeoPointer> tabGeoPointers, GeoPointer closestPoint, GeoPointer lastGeoPointerA) {
        Log.d("PROJECTION_RESOLVE", "ProjectionLocationManager::calculateTraveledDistance(tabGeoPointers, geoPointer, lastGeoPointerA");
        double traveledDistance = 0l;
        // We calculate the distance between the start of the track and this point.
        for (int i = 0; i < tabGeoPointers.size() - 1 && tabGeoPointers.get(i) != lastGeoPointerA; i++) {
			traveledDistance += GeoUtils.distanceBetween(tabGeoPointers.get(i).getLatitude(), tabGeoPointers.get(i).getLongitude(), tabGeoPointers.get(i + 1).getLatitude(), tabGeoPointers.get(i + 1).getLongitude());
        }
        if (lastGeoPointerA != null) {
			traveledDistance += GeoUtils.distanceBetween(lastGeoPointerA.getLatitude(), lastGeoPointerA.getLongitude(), closestPoint.getLatitude(), closestPoint.getLongitude());
        }

        return traveledDistance;
    }

    /**
     * Retrieves the direction of the trail based on last traveled distance
     *
     * @return the direction of the trail
     */
    public ProjectionUtils.Direction getTrackDirectionBasedOnTraveledDistance() {
        Log.d("PROJECTION_RESOLVE", "ProjectionLocationManager::getTrackDirectionBasedOnTraveledDistance()");
        double[] traveledDistance = new double[NB_ELEMENTS_DIRECTION_DISTANCE];
        int cptTrue = 0;
        int cptFalse = 0;

        for (int i = 0; i < lastProjectionInformations.length; i++) {
            if (lastProjectionInformations[i] == null || !lastProjectionInformations[i].isOnTrack()) {
                return ProjectionUtils.Direction.UNKNOWN_DIRECTION;
            }

            traveledDistance[i] = lastProjectionInformations[i].getTraveledDistance();
        }

        // Each step between consecutive samples counts as forward if its traveled distance did not
        // decrease, with equal counting as forward. All 4 steps must agree, otherwise the result
        // is UNKNOWN_DIRECTION.
        for (int i = 0; i < lastProjectionInformations.length - 1; i++) {
            if (traveledDistance[i + 1] - traveledDistance[i] >= 0) {
                cptTrue++;
            } else {
                cptFalse++;
            }
        }

        return (cptTrue == lastProjectionInformations.length - 1) ? ProjectionUtils.Direction.CORRECT_DIRECTION : (
                cptFalse == lastProjectionInformations.length - 1) ? ProjectionUtils.Direction.OPPOSITE_DIRECTION : ProjectionUtils.Direction.UNKNOWN_DIRECTION;
    }

	/**
	 * Trail Points Getter
	 */
	public Vector<GeoPointer> getTrailPoints() {
		return trailPoints;
	}

	/**
	 * Trail Points Setter
	 * <br/>It also computes the total distance once given the trail points
	 */
	public synchronized void setTrailPoints(Vector<GeoPointer> trailPoints) {
        Log.d("PROJECTION_RESOLVE", "(synchronized) ProjectionLocationManager::setTrailPoints(trailPoints)");
		this.trailPoints = trailPoints;
		// The total distance and the short track size are both derived from the new points. The
		// existing short track is cleared, so it is rebuilt from the new trail.
		shortTrack.clear();
		calculateTotalDistance(trailPoints);

        // Computing the short track
        nbElementsShortTrack = (int) (trailPoints.size() * GAP_PC_SHORT_TRACK);
        if (nbElementsShortTrack < MIN_ELEMENTS_SHORT_TRACK) {
            nbElementsShortTrack = MIN_ELEMENTS_SHORT_TRACK;
        }
	}

	/**
	 * BSox Setter
	 * @param bbox The new Bounds of this Trail
	 */
	public synchronized void setBBox(Bounds bbox) {
		this.mBBOX = bbox;
	}

	/**
	 * Removing all Trail Points to this object
	 */
	public synchronized void removeAllTrailPoints() {
		// This clears the caller's vector passed to setTrailPoints, since that vector is kept by
		// reference.
		trailPoints.clear();
        shortTrack.clear();
	}

	/**
	 * Total Distance Getter
	 */
	public double getTotalDistance() {
		return totalDistance;
	}

	/**
	 * Computes and stores the total distance (in meters) between all points of the given Trail
	 * @param tabGeoPointers The Trail to calculate the total distance for
	 */
	private synchronized void calculateTotalDistance(Vector<GeoPointer> tabGeoPointers) {
        Log.d("PROJECTION_RESOLVE", "(synchronized) ProjectionLocationManager::calculateTotalDistance(tabGeoPointers)");
		double total = 0.0;
		GeoPointer geoPointerA, geoPointerB;

		// Sums the distances between consecutive points. An empty or single-point trail gives 0.
		for(int i = 0; i < tabGeoPointers.size() - 1; i++) {
			geoPointerA = tabGeoPointers.get(i);
			geoPointerB = tabGeoPointers.get(i+1);
			total += GeoUtils.distanceBetween(geoPointerA.getLatitude(), geoPointerA.getLongitude(), geoPointerB.getLatitude(), geoPointerB.getLongitude());
		}

		totalDistance = total;
	}

	/**
	 * FollowedDirection Getter
	 */
	public Boolean getFollowedDirection() {
		return followedDirection;
	}

	/**
	 * Inverting the Followed Direction value (and storing it in order to keep it for next visits)
	 */
	public synchronized void invertFollowedDirection() {
        Log.d("PROJECTION_RESOLVE", "(synchronized) ProjectionLocationManager::invertFollowedDirection()");
		// Inverting value
		if(followedDirection.booleanValue()) {
			followedDirection = Boolean.valueOf(false);
		} else { 
			followedDirection = Boolean.valueOf(true);
		}

		// Storing this new value with the existing manager
        if (mTypeOfDevice == DEVICE_ID_PHONE) {
            AbstractPreferencesManager.getInstanceForPhoneAndTablet().putBooleanForPreference("followedDirection", followedDirection.booleanValue());
        } else {
            AbstractPreferencesManager.getInstanceForWearable().putBooleanForPreference("followedDirection", followedDirection.booleanValue());
        }
	}

	/**
	 * onTrack Getter
	 */
	public Boolean isOnTrack() {
		return onTrack;
	}

    /**
     * Updating last locations for last projection informations, that permits to determine the direction of the trail based on traveled distances
     * @param pi The last location to add to the tab
     */
    private synchronized void updateLastProjectionInformations(ProjectionInformation pi) {
        Log.d("PROJECTION_RESOLVE", "ProjectionLocationManager::updateLastProjectionInformations(pi)");
        // If a location is null, adding the given one and quit
        for (int i = 0; i < NB_ELEMENTS_DIRECTION_DISTANCE; i++) {
            if (lastProjectionInformations[i] == null) {
                lastProjectionInformations[i] = pi;
                return;
            }
        }

        // Before adding the given location, we remove the oldest one
        for (int i = 0; i < NB_ELEMENTS_DIRECTION_DISTANCE - 1; i++) {
            lastProjectionInformations[i] = lastProjectionInformations[i + 1];
        }
        lastProjectionInformations[NB_ELEMENTS_DIRECTION_DISTANCE - 1] = pi;
    }

	/**
	 * Returns the last Projection Information with the GPS Position
	 */
    public ProjectionInformation getLastProjectionInformation() {
		return getOldProjectionInformation();
	}

    /**
     * Returns the old projection information for the last GPS Position
     * @return old projection information for the last GPS Position
     */
    public ProjectionInformation getOldProjectionInformation() {
		return oldProjectionInformation;
	}

	public GeoPointer getLastGeoPointerA() {
		return lastGeoPointerA;
	}

	/**
	 * Method to set the mExecuting Status
	 *<br/> Used to prevent asynchronous calls on the getProjetedGeoPointer method
	 * @param exec The new value (true if it is executing)
	 */
	public synchronized void setExecuting(boolean exec) {
		mExecuting = exec; 
	}
	
	/**
	 * Method to return the mExecuting Status
	 *<br/> Used to prevent asynchronous calls on the getProjetedGeoPointer method
	 * @return return true if this ProjectionManager is getting informations.
	 */
	public synchronized boolean isExecuting() {
		return mExecuting;
	}
}
