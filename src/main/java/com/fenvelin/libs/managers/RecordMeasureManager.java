/*
 * Builds a fixed catalogue of live dashboard readouts and tracks which six of them fill the
 * display slots. Each readout is a MeasureInfo whose getValue formats a current value from the
 * Chrono, TrackRecorder, projection or location singletons. A lazily created singleton builds the
 * catalogue and five preset themes once. Themes and saved preferences refer to readouts by their
 * position in the catalogue, so that order is part of the stored format. loadConfig fills the six
 * slots from SharedPreferences, falling back to a default theme; saveConfig writes the positions
 * back, and setSelectionForIndex and applyTemplate change slots in between. Most readouts show
 * "---" when their source is missing or not valid.
 */
package com.fenvelin.libs.managers;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.chrono.Chrono;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.measures.MeasureInfo;
import com.fenvelin.libs.measures.MeasureTheme;
import com.fenvelin.libs.measures.UnitsConverter;
import com.fenvelin.parser.ProjectionInformation;
import com.sity.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RecordMeasureManager
{
	/**
	 * Captured once in the constructor. Several readouts test isLocationValid on this reference
	 * but read their values from FenvelinLocationManager.getInstance() at call time.
	 */
	private FenvelinLocationManager manager;
	/**
	 * Readouts in the order build adds them. Positions 0 to 29 are the identifiers used by the
	 * themes, setSelectionForIndex and the valueChrono preferences, so inserting or reordering
	 * entries shifts every one of those identifiers.
	 */
	private List<MeasureInfo> mMeasures;
	/**
	 * The six display slots. Each stays null until loadConfig, applyTemplate or
	 * setSelectionForIndex fills it.
	 */
	private MeasureInfo[] mSelection = new MeasureInfo[6];
	/**
	 * Five preset themes, each holding six references into mMeasures.
	 */
	private List<MeasureTheme> mThemes;
	/**
	 * Single shared instance; null until the first getInstance call.
	 */
	private static RecordMeasureManager recordmanager=null;
	
	/**
	 * Creates the instance and runs build on the first call, so the resources behind
	 * FenvelinApplication must be available by then. The selection slots stay empty until
	 * loadConfig or another setter runs.
	 */
	public static RecordMeasureManager getInstance()
	{
		if (recordmanager==null)
		{
			recordmanager = new RecordMeasureManager();
			recordmanager.build();
		}
		return recordmanager;
	}
	
	/**
	 * Private, so getInstance is the only way to get an instance, and it runs build right after
	 * construction.
	 */
	private RecordMeasureManager() 
	{
		manager = FenvelinLocationManager.getInstance();
	}
	
	
	/**
	 * Fills mMeasures first and then mThemes. Themes fetch entries by position, so the catalogue
	 * must be complete before they are built. Labels are resolved from resources here, once, so
	 * they keep the language in effect at that moment.
	 */
	private void build()
	{
		mMeasures = new ArrayList<MeasureInfo>();
		
		//mesures followthetrail
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_travelled_distance), "km"){
		
			@Override
			public String getValue()
			{
				String s;
				ProjectionInformation projectionInformation = ProjectionLocationManager.getInstanceForPhoneAndTablet().getOldProjectionInformation();
				AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
				//le test sur le isLocationValid est là uniquement pour faire comme si il n'y avait pas eu de donnes
				//tant que l'on n'a pas de position valide
				if (projectionInformation == null || locationManager == null
						|| !locationManager.isStarted() || !locationManager.isLocationValid())
				{
					s = "---";
				}
				else
				{
					// DecimalFormat.getInstance returns the default-locale NumberFormat, so
					// separators and grouping follow the device locale. With exactly one fraction
					// digit, 12345 m becomes 12.3, or 12,3 in a French locale.
					NumberFormat format = DecimalFormat.getInstance();
					format.setMaximumFractionDigits(1);
					format.setMinimumFractionDigits(1);								
					// Divides by 1000 so the value matches the km unit given to the readout.
					s = format.format(projectionInformation.getTraveledDistance() / 1000.0);
				}
				return s;
			}			
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_remaining_distance), "km") {
					
			@Override
			public String getValue() 
			{
				String s;
				ProjectionInformation projectionInformation = ProjectionLocationManager.getInstanceForPhoneAndTablet().getOldProjectionInformation();
				AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
				//idem traveled_distance
				if (projectionInformation == null || locationManager == null
						|| !locationManager.isStarted() || !locationManager.isLocationValid())
				{
					s = "---";  
				}
				else
				{
					NumberFormat format = DecimalFormat.getInstance();
					format.setMaximumFractionDigits(1);
					format.setMinimumFractionDigits(1);
					s = format.format(projectionInformation.getRemainingDistance()	/ 1000.0);
				}
				return s;
			}
		});

		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_remaining_time), "") {
					
			@Override
			public String getValue() 
			{			
				String s;
				AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
				ProjectionLocationManager projectionLocationManager = ProjectionLocationManager.getInstanceForPhoneAndTablet();
				// Reads the last projection information, whereas the two distance readouts above
				// use the old one.
				ProjectionInformation projectionInformation = projectionLocationManager.getLastProjectionInformation();
				//idem traveled_distance
				if (projectionInformation == null || locationManager == null
						|| !locationManager.isStarted() || !locationManager.isLocationValid()) 
				{
					s = "---";
				} 
				else
				{
					Double speed;
					double distancerestante = projectionInformation.getRemainingDistance() / 1000.0;
					// Prefers the Chrono average speed when it is a number other than zero;
					// otherwise it uses the location manager's average. The value is then used as
					// km/h, the same unit the average-speed readout shows.
					if (Chrono.getInstance() != null && (! Double.isNaN(Chrono.getInstance().getAverageSpeed())) && Chrono.getInstance().getAverageSpeed() != 0)
					{
						speed = Chrono.getInstance().getAverageSpeed();
					}
					else
					{
						speed = locationManager.getAverageSpeed();
					}
					// Speeds under 1 km/h, including zero, show "---". This also keeps the
					// division below away from zero.
					if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
						s = "---";
					else
					{
						// Minutes left are km divided by km/h, times 60, truncated. For example,
						// 6000 m at 4 km/h gives 6.0 / 4 * 60 = 90, shown as 1:30, and 5 minutes
						// shows as 0:05. Hours are not zero-padded.
						int temps = (int)((distancerestante / speed) * 60);
						int hres = temps / 60;
						int mins = temps % 60;
						if (mins >= 10)
							s = hres + ":" + mins;
						else
							s = hres + ":0" + mins;
					}
				}
				return s;
			}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_direction_of_walking), "") {
					
			@Override
			public String getValue() 
			{
				String s;
				// Tri-state value: null shows "---", true shows the correct-direction string and
				// false the opposite-direction string.
				Boolean sens = ProjectionLocationManager.getInstanceForPhoneAndTablet().getFollowedDirection();
				if (sens == null)
					s = "---";
				else if (sens)
					s = FenvelinApplication.getGlobalResources().getString(R.string.direction_correct);
				else
					s = FenvelinApplication.getGlobalResources().getString(R.string.direction_opposite);
				return s;
			}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_on_track), "") {
					
			@Override
			public String getValue() 
			{
				String s;
				// Same tri-state handling as the direction readout, mapped to the yes and no
				// strings.
				Boolean ontrack = ProjectionLocationManager.getInstanceForPhoneAndTablet().isOnTrack();
				if (ontrack == null)
					s = "---";
				else if (ontrack)
					s = FenvelinApplication.getGlobalResources().getString(R.string.yes);
				else
					s = FenvelinApplication.getGlobalResources().getString(R.string.no);
				return s;
			}
		});
		
		//=====================
		// fin mesures followthetrail
		//=====================
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_distance), "km") {
					@Override
					public String getValue() 
					{
						String s;
						// This readout, like max speed, calories and the elevation readouts, only
						// needs a Chrono instance to exist, not a valid location fix.
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							format.setMinimumFractionDigits(1);
							// Total Chrono distance, divided by 1000 to show km with one decimal.
							s = ""+format.format(Chrono.getInstance().getTotaldistance() / 1000.0);
						}
						return s;
					}
				});

		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_duration), "") {
					@Override					
					public String getValue() 
					{
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{							
							// Duration shows only while the recorder status is 0 or 1; any other
							// status shows "---" even though a Chrono exists.
							if (TrackRecorder.getInstance().getCurrentStatus() == 0 
									|| TrackRecorder.getInstance().getCurrentStatus() == 1) 
							{
								int temps = Chrono.getInstance().getTotalduration();								
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(1);
								format.setMinimumFractionDigits(1);							
								// Splits total seconds into zero-padded h:m:s. For example, 3725 s
								// gives 5 s and 62 min, which becomes 1 h and 2 min, shown as
								// 01:02:05. Hours above 99 print with more digits.
								int secondes = temps % 60;
								int minutes = temps / 60;
								int heures = minutes / 60;
								minutes = minutes % 60;
								s = ""+(heures<10?"0"+heures:heures)+":"+(minutes<10?"0"+minutes:minutes)+":"+(secondes<10?"0"+secondes:secondes);
							}
							else
								s = "---";
						}
						return s;
					}
				});

		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_speed), "km/h") {
					@Override	
					public String getValue() 
					{
						String s;
						// Checks validity on the instance captured at construction but reads the
						// speed from FenvelinLocationManager.getInstance(). A negative speed means
						// no speed and shows "---".
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							if (manager.getSpeed() < 0)
								s = "---";
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(1);
								format.setMinimumFractionDigits(1);
								s = ""+format.format(FenvelinLocationManager.getInstance().getSpeed());
							}
						}
						return s;
					}
				});

		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_max_speed), "km/h") {
					@Override
					public String getValue() 
					{
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							format.setMinimumFractionDigits(1);
							// The maximum speed is shown as Chrono returns it, under the km/h
							// unit.
							s = ""+format.format(Chrono.getInstance().getMaxspeed());
						}
						return s;
					}
				});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_avg_speed), "km/h") {
					@Override	
					public String getValue() 
					{
						String s ;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							// Falls back to the location manager's average only when the Chrono
							// value is NaN or below 1 and the manager is started with a valid fix.
							// The second test below then decides using whichever value was kept.
							Double speed = Chrono.getInstance().getAverageSpeed();
							//sinon, vitesse moyenne du gestionnaire de position
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
								if (locationManager != null 
										&& locationManager.isStarted() && locationManager.isLocationValid())
								{
									speed = locationManager.getAverageSpeed();
								}
							}
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								s = "---";
							}
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(1);
								format.setMinimumFractionDigits(1);
								s = ""+format.format(speed);
							}
						}
						return s;
					}
				});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_pace), "/km") {
					@Override
					public String getValue() 
					{
						String s = "";
						if (Chrono.getInstance() != null)
						{
							Double speed = Chrono.getInstance().getAverageSpeed();
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
								if (locationManager != null 
										&& locationManager.isStarted() && locationManager.isLocationValid())
								{
									speed = locationManager.getAverageSpeed();
								}
							}
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								s = "---";
							}
							else
							{
								// Pace is seconds per kilometre, 3600 divided by km/h. At 12 km/h
								// it is 300 s, shown as 00:05:00. The 1 km/h floor caps it at 3600
								// s, or 01:00:00. The int casts drop any fraction of a second.
								double pacesec = 3600.0 / speed;								
								int secondes = (int)pacesec%60;
								int minutes = (int)pacesec/60;
								int heures = minutes/60;
								minutes = minutes % 60;
								s = ""+(heures<10?"0"+heures:heures)+":"+(minutes<10?"0"+minutes:minutes)+":"+(secondes<10?"0"+secondes:secondes);
							}
						}
						else
							s = "---";					
						return s;
					}					
				});
		
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_latitude), 
				FenvelinApplication.getGlobalResources().getString(R.string.sym_deg)) {
					@Override
					public String getValue() {
						String s;
						// Coordinates show exactly four decimals in the default locale; for
						// example, 45.123456 becomes 45.1235.
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(4);
							format.setMinimumFractionDigits(4);
							s = ""+format.format(FenvelinLocationManager.getInstance().getLatitude());
						}
						return s;
					}
				});

		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_longitude), 
				FenvelinApplication.getGlobalResources().getString(R.string.sym_deg)) {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(4);
							format.setMinimumFractionDigits(4);
							s = ""+format.format(FenvelinLocationManager.getInstance().getLongitude());
						}
						return s;
					}
		});

		//altitude du dtm, sinon altitude gps
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_altitude), "m") {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							// Prefers the terrain-model altitude at the current coordinates and
							// falls back to the GPS altitude when DtmUtils returns NaN. The value
							// is shown in whole metres.
							double d = DtmUtils.getAltitude(
									FenvelinLocationManager.getInstance().getLatitude(),
									FenvelinLocationManager.getInstance().getLongitude());
							if (Double.isNaN(d))
							{
								d = FenvelinLocationManager.getInstance().getAltitude();
							}
							s = ""+format.format(d);
						}
						return s;
					}
		});

		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_orientation), 
				FenvelinApplication.getGlobalResources().getString(R.string.sym_deg)) {
					
					@Override
					public String getValue() {
						String s;
						// An orientation of -1 is treated as no heading and shows "---".
						if (!manager.isLocationValid() || FenvelinLocationManager.getInstance().getOrientation() == -1)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							s = ""+format.format(FenvelinLocationManager.getInstance().getOrientation());
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_accuracy), "m") {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							s = ""+format.format(FenvelinLocationManager.getInstance().getAccuracy());								
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_calories), "kCal") {				
			@Override
			public String getValue() {
				String s;
				if (Chrono.getInstance() == null)
					s = "---";
				else
				{																		
					// The estimate is the "weigth" preference (default 70) times the distance in
					// km; for example, 70 times 5.0 km gives 350. The key is read with that exact
					// spelling.
					int weight = FenvelinApplication.getPreferences().getInt("weigth",70);
					double mesure = weight * (Chrono.getInstance().getTotaldistance() / 1000.0);
					NumberFormat format = DecimalFormat.getInstance();
					format.setMaximumFractionDigits(0);
					format.setMinimumFractionDigits(0);
					s = format.format(mesure);
				}
				return s;
			}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_elevation_max), "m") {
					
					@Override
					public String getValue() {
						
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							// A null elevation is explained in this order: "..." while Chrono is
							// not ready, then the no-DTM message when its source is not valid,
							// otherwise "---". The minimum and total elevation readouts below
							// follow the same order.
							Double elevation = Chrono.getInstance().getPositiveElevation(DtmUtils.getHgtReader());
							if (elevation == null)
							{
								if (! Chrono.getInstance().isDenivReady())
									s = "...";
								else if (! Chrono.getInstance().isDenivSourceValid())
									s = App.getGlobalResources().getString(R.string.value_unavailable_no_dtm);
								else
									s = "---";
							}
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(0);
								format.setMinimumFractionDigits(0);
								s = format.format(elevation);
							}
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_elevation_min), "m") {
					@Override
					public String getValue() {
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							Double elevation = Chrono.getInstance().getNegativeElevation(DtmUtils.getHgtReader());
							if (elevation == null)
							{
								if (! Chrono.getInstance().isDenivReady())
									s = "...";
								else if (! Chrono.getInstance().isDenivSourceValid())
									s = App.getGlobalResources().getString(R.string.value_unavailable_no_dtm);
								else
									s = "---";
							}
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(0);
								format.setMinimumFractionDigits(0);
								s = format.format(elevation);
							}
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_elevation_total), "m") {
					@Override
					public String getValue() {
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							Double elevation = Chrono.getInstance().getTotalElevation(DtmUtils.getHgtReader());
							if (elevation == null)
							{
								if (! Chrono.getInstance().isDenivReady())
									s = "...";
								else if (! Chrono.getInstance().isDenivSourceValid())
									s = App.getGlobalResources().getString(R.string.value_unavailable_no_dtm);
								else
									s = "---";
							}
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(0);
								format.setMinimumFractionDigits(0);
								s = format.format(elevation);
							}
						}
						return s;
					}
		});
		
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_altitude_min), "m") {
					
					@Override
					public String getValue() {
						String s;
						// A minimum above 2.5E07 is treated as no altitude recorded yet and shows
						// "---".
						if (Chrono.getInstance() == null || Chrono.getInstance().getMinimumAltitude() > 2.5E07)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							s = format.format(Chrono.getInstance().getMinimumAltitude());
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_altitude_max), "m") {
					
					@Override
					public String getValue() {
						String s;
						// Mirror of the minimum readout: a maximum below -2.5E07 shows "---".
						if (Chrono.getInstance() == null || Chrono.getInstance().getMaximumAltitude() < -2.5E07)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							s = format.format(Chrono.getInstance().getMaximumAltitude());
						}
						return s;
					}
		});		
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_latitude_dms), 
				"") {

					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							// The degrees-minutes-seconds text comes entirely from UnitsConverter;
							// only the validity check is done here.
							s = UnitsConverter.formatDegreeMinuteSecond(FenvelinLocationManager.getInstance().getLatitude());
						}
						return s;
					}
		});	
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_longitude_dms), 
				"") {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							s = UnitsConverter.formatDegreeMinuteSecond(FenvelinLocationManager.getInstance().getLongitude());
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_distance_nm), "NM") {
					
					@Override
					public String getValue() {
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							format.setMinimumFractionDigits(1);
							// Converts metres to km first, because convertKmToNM is given
							// kilometres.
							s = ""+format.format(UnitsConverter.convertKmToNM(Chrono.getInstance().getTotaldistance() / 1000.0));
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_speed_kn), "kn") {
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							format.setMinimumFractionDigits(1);
							// Only fix validity is checked here; the speed is passed to the knots
							// conversion whatever its sign.
							s = ""+format.format(UnitsConverter.convertKmphToKnots(FenvelinLocationManager.getInstance().getSpeed()));
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_max_speed_kn), "kn") {
					
					@Override
					public String getValue() {
						String s;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(1);
							format.setMinimumFractionDigits(1);
							s = ""+format.format(UnitsConverter.convertKmphToKnots(Chrono.getInstance().getMaxspeed()));
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_avg_speed_kn), "kn") {
					@Override
					public String getValue() {
						String s ;
						if (Chrono.getInstance() == null)
							s = "---";
						else
						{
							// Same fallback chain as the km/h average speed. The conversion to
							// knots happens only after the floor check, so the floor of 1 applies
							// in km/h, not in knots.
							Double speed = Chrono.getInstance().getAverageSpeed();
							//sinon, vitesse moyenne du gestionnaire de position
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								AbstractLocationManager locationManager = AbstractLocationManager.getInstanceForPhoneAndTablet();
								if (locationManager != null 
										&& locationManager.isStarted() && locationManager.isLocationValid())
								{
									speed = locationManager.getAverageSpeed();
								}
							}
							if (Double.isNaN(speed) || speed < 1)//vitesse minimum pour affichage
							{
								s = "---";
							}
							else
							{
								NumberFormat format = DecimalFormat.getInstance();
								format.setMaximumFractionDigits(1);
								format.setMinimumFractionDigits(1);
								s = ""+format.format(UnitsConverter.convertKmphToKnots(speed));
							}
						}
						return s;
					}
		});
		

		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_altitude) + " (" + FenvelinApplication.getGlobalResources().getString(R.string.dtm) + ")", "m") {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							// Unlike the plain altitude readout, a NaN terrain-model altitude is
							// reported with the no-DTM message instead of falling back to GPS.
							double d = DtmUtils.getAltitude(
									FenvelinLocationManager.getInstance().getLatitude(),
									FenvelinLocationManager.getInstance().getLongitude());
							if (Double.isNaN(d))
								s = App.getGlobalResources().getString(R.string.value_unavailable_no_dtm);
							else
								s = ""+format.format(d);
						}
						return s;
					}
		});
		
		mMeasures.add(new MeasureInfo(
				FenvelinApplication.getGlobalResources().getString(R.string.cpt_label_altitude) + " (GPS)", "m") {
					
					@Override
					public String getValue() {
						String s;
						if (!manager.isLocationValid())
							s = "---";
						else
						{
							NumberFormat format = DecimalFormat.getInstance();
							format.setMaximumFractionDigits(0);
							format.setMinimumFractionDigits(0);
							// Always the raw location altitude, even where a terrain-model value
							// exists.
							double d = FenvelinLocationManager.getInstance().getAltitude();
							s = ""+format.format(d);
						}
						return s;
					}
		});

		
		//=============================
		// les themes
		//=============================
		mThemes = new ArrayList<MeasureTheme>();
		
		// Each theme fills slots 0 to 5 with catalogue entries by position, so the trailing names
		// must stay in step with the order of the adds above.
		MeasureTheme tmp = new MeasureTheme(FenvelinApplication.getGlobalResources().getString(R.string.cpt_theme_follow_trail));
		tmp.setMeasureInfo(0, mMeasures.get(0));			//traveled_distance
		tmp.setMeasureInfo(1, mMeasures.get(1));			//remaining_distance
		tmp.setMeasureInfo(2, mMeasures.get(2));			//remaining_time
		tmp.setMeasureInfo(3, mMeasures.get(9));			//average_speed
		tmp.setMeasureInfo(4, mMeasures.get(10));			//pace
		tmp.setMeasureInfo(5, mMeasures.get(4));			//on_track
		mThemes.add(tmp);
		
		// Position 1 in mThemes; loadConfig uses it as the default theme.
		tmp = new MeasureTheme(FenvelinApplication.getGlobalResources().getString(R.string.cpt_theme_vtt));
		tmp.setMeasureInfo(0, mMeasures.get(7));			//speed
		tmp.setMeasureInfo(1, mMeasures.get(6));			//duration
		tmp.setMeasureInfo(2, mMeasures.get(5));			//distance
		tmp.setMeasureInfo(3, mMeasures.get(9));			//average_speed
		tmp.setMeasureInfo(4, mMeasures.get(17));			//elevation_max
		tmp.setMeasureInfo(5, mMeasures.get(18));			//elevation_min
		mThemes.add(tmp);
		
		tmp = new MeasureTheme(FenvelinApplication.getGlobalResources().getString(R.string.cpt_theme_rando));
		tmp.setMeasureInfo(0, mMeasures.get(6)); 			//duration
		tmp.setMeasureInfo(1, mMeasures.get(5));			//distance
		tmp.setMeasureInfo(2, mMeasures.get(7));			//speed
		tmp.setMeasureInfo(3, mMeasures.get(9));			//average_Speed
		tmp.setMeasureInfo(4, mMeasures.get(13));			//altitude
		tmp.setMeasureInfo(5, mMeasures.get(16));		//calories
		mThemes.add(tmp);
		
		// Position 3 in mThemes; loadConfig uses it as the default for the subscription type it
		// checks.
		tmp = new MeasureTheme(FenvelinApplication.getGlobalResources().getString(R.string.cpt_theme_boat)); 
		tmp.setMeasureInfo(0, mMeasures.get(6)); 			//duration
		tmp.setMeasureInfo(1, mMeasures.get(24)); 			//distance_nm
		tmp.setMeasureInfo(2, mMeasures.get(25)); 			//speed_kn
		tmp.setMeasureInfo(3, mMeasures.get(14)); 			//orientation
		tmp.setMeasureInfo(4, mMeasures.get(22)); 			//latitude_dms
		tmp.setMeasureInfo(5, mMeasures.get(23)); 			//longitude_dms
		mThemes.add(tmp);
		
		tmp = new MeasureTheme(FenvelinApplication.getGlobalResources().getString(R.string.cpt_theme_gps));
		// Positions 11, 12, 7, 13, 14 and 15: latitude, longitude, speed, altitude, orientation
		// and accuracy, in decimal form.
		tmp.setMeasureInfo(0, mMeasures.get(11));
		tmp.setMeasureInfo(1, mMeasures.get(12));
		tmp.setMeasureInfo(2, mMeasures.get(7));
		tmp.setMeasureInfo(3, mMeasures.get(13));
		tmp.setMeasureInfo(4, mMeasures.get(14));
		tmp.setMeasureInfo(5, mMeasures.get(15));
		mThemes.add(tmp);
	}

	public void loadConfig()
	{
		// This is an index into mThemes, not into mMeasures.
		int i_default_theme = 1;//par défaut le theme vtt
		if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("sitysailfr"))
		{
			i_default_theme = 3;//theme boat
		}
		SharedPreferences settings = FenvelinApplication.getPreferences();
		// Each slot reads its stored catalogue position. With nothing saved, it defaults to the
		// position that indexOf finds for the default theme's matching entry; for example, slot 0
		// of the vtt theme resolves to 7, speed. A stored value outside 0 to 29 makes
		// mMeasures.get throw IndexOutOfBoundsException.
		mSelection[0] = mMeasures.get(settings.getInt("valueChrono-1",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(0))));
		mSelection[1] = mMeasures.get(settings.getInt("valueChrono-2",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(1))));
		mSelection[2] = mMeasures.get(settings.getInt("valueChrono-3",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(2))));
		mSelection[3] = mMeasures.get(settings.getInt("valueChrono-4",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(3))));
		mSelection[4] = mMeasures.get(settings.getInt("valueChrono-5",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(4))));
		mSelection[5] = mMeasures.get(settings.getInt("valueChrono-6",mMeasures.indexOf(mThemes.get(i_default_theme).getMeasureInfo(5))));
	}

	public void saveConfig()
	{
		SharedPreferences settings = FenvelinApplication.getPreferences();
		SharedPreferences.Editor ed = settings.edit();
		// Stores positions, not labels, so saved choices survive a language change but not a
		// reorder of the catalogue. indexOf stores -1 for a slot that is still null.
		ed.putInt("valueChrono-1",mMeasures.indexOf(mSelection[0]));
		ed.putInt("valueChrono-2",mMeasures.indexOf(mSelection[1]));
		ed.putInt("valueChrono-3",mMeasures.indexOf(mSelection[2]));
		ed.putInt("valueChrono-4",mMeasures.indexOf(mSelection[3]));
		ed.putInt("valueChrono-5",mMeasures.indexOf(mSelection[4]));
		ed.putInt("valueChrono-6",mMeasures.indexOf(mSelection[5]));
		// commit writes synchronously on the calling thread.
		ed.commit();
	}
	
	/**
	 * pIndex is a slot from 0 to 5 and pselection a position in getMeasures(); either one out of
	 * range throws.
	 */
	public void setSelectionForIndex(int pIndex, int pselection)
	{
		mSelection[pIndex] = mMeasures.get(pselection);
	}
	
	/**
	 * Copies the six references from the theme without saving them, so saveConfig must follow for
	 * the choice to persist. Themes from getThemes hold catalogue entries, so saveConfig's indexOf
	 * finds them.
	 */
	public void applyTemplate(MeasureTheme pTemplate)
	{
		for (int i = 0; i < 6; i++)
			mSelection[i] = pTemplate.getMeasureInfo(i);
	}
	
	/**
	 * Returns the live list itself; its order defines the positions used by selections, themes and
	 * preferences.
	 */
	public  List<MeasureInfo> getMeasures() {
		return mMeasures;
	}
	
	/**
	 * position is a slot from 0 to 5; the result is null until that slot has been filled.
	 */
	public MeasureInfo getSelectedMeasure(int position)
	{
		return mSelection[position];
	}

	/**
	 * Returns the live list of five themes: follow-trail at 0, vtt at 1, rando at 2, boat at 3 and
	 * gps at 4. loadConfig relies on the vtt and boat positions.
	 */
	public List<MeasureTheme> getThemes()
	{
		return mThemes;
	}
}
