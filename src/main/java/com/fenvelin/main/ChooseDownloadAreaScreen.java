/*
 * Lets the user pick what area of map tiles to download, from a sectioned list with an optional
 * per-region section and a per-distance section. The per-distance choices are the open trail, the
 * last search and a series of radii, limited by settings and, when a cache limit exists, by the
 * number of tiles allowed. A click writes the choice into the "PrefFile" preferences as ad_size (a
 * negative region code, -1 for the open trail, 0 for the last search, or a radius in km) and
 * download_existing, then finishes with result 121. The max zoom toggle rebuilds the list because
 * the size estimates depend on the download zoom level.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.AreaDownloadZoneAdapter;
import com.fenvelin.adapters.AreaDownloadZoneAdapter.AreaDownloadZone;
import com.fenvelin.adapters.SectionedAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.ApplicationHelpGuide;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;
import com.sity.R;

import java.util.ArrayList;

public class ChooseDownloadAreaScreen extends Activity
{
	private ListView lstDownload;
	private ToggleButton existingDownloadButton;
	/**
	 * Per-distance entries, in adapter order; handleItemClick indexes into it, so it is replaced
	 * together with the adapter in initChoiceList.
	 */
	private ArrayList<AreaDownloadZone> downloadsizes;

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ACRAUtils.reportOnCreate(this);
		
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_choose_download_area);

		initControls();
		
		//on recupere le bouton de telechargement des zones existantes
		existingDownloadButton = (ToggleButton) findViewById(R.id.btn_dl_existing);

		//on affiche l'aide la premiere fois
		MessagesManager.showTipIfNeeded(this, "storage_location");
	}

	private void initControls() 
	{
		initChoiceList();

		// Because && binds tighter than ||, the subscription part reads "neither ca nor us, or map
		// type 1204"; when any condition fails the toggle row is hidden.
		if(!ApplicationSettingsManager.getBooleanForSetting("has_cache_limit") && !ApplicationSettingsManager.isSityTour() && ApplicationSettingsManager.getBooleanForSetting("allow_download_max_zoom", true)
				&& (!ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ca") && !ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("us") || FenvelinMapType.getCurrentMapTypeID() == 1204))
		{
			ToggleButton btn_download_max_zoom = (ToggleButton) findViewById(R.id.btn_download_max_zoom);
			btn_download_max_zoom.setChecked(ZoomLevelsManager.isMaxDownloadZoomLevelSet());
			btn_download_max_zoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
				{
					PreferencesManager.getInstance().putBooleanForPreference("download_max_zoom", isChecked);
					if(isChecked)
					{
						ZoomLevelsManager.setMaxDownloadZoomLevel(ZoomLevelsManager.getMaxOnlineZoomLevel());
					}else
					{
						ZoomLevelsManager.cancelMaxDownloadZoomLevel();
					}
					
					// Rebuilt so the size labels reflect the new zoom choice.
					initChoiceList();
				}
			});
			
		}else
		{
			((LinearLayout) findViewById(R.id.ll_download_max_zoom)).setVisibility(View.GONE);
		}
		
	}

	private void initChoiceList()
	{
		ArrayList<AreaDownloadZone> areas = new ArrayList<AreaDownloadZone>();
		// Only these subscription types get region entries; for any other type the list stays
		// empty and the per-region section is not added. The order matters: positions 0 and 1 map
		// to fixed codes in handleItemClick.
		if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe"))
		{
			areas.add(new AreaDownloadZone(getString(R.string.all_belgium), "1:100000", "+/- 150 MB", null));
			areas.add(new AreaDownloadZone(getString(R.string.all_belgium), "1:50000", "+/- 460 MB", null));
		}else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr"))
		{
			areas.add(new AreaDownloadZone(getString(R.string.all_france), "1:1000000", "", null));
			areas.add(new AreaDownloadZone(getString(R.string.all_france), "1:250000", "", null));
		}else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("nl"))
		{
			areas.add(new AreaDownloadZone(getString(R.string.all_nederland), "1:250000", "+/- 80 MB", null));
			areas.add(new AreaDownloadZone(getString(R.string.all_nederland), "1:50000", "+/- 1.4 GB", null));
		}else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("es"))
		{
			areas.add(new AreaDownloadZone(getString(R.string.all_spain), "1:1000000", "", null));
			areas.add(new AreaDownloadZone(getString(R.string.all_spain), "1:250000", "", null));
		}else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at"))
		{
			areas.add(new AreaDownloadZone(getString(R.string.all_austria), "1:250000", "+/- 210 MB", null));
			areas.add(new AreaDownloadZone(getString(R.string.all_austria), "1:50000", "+/- 2.2 GB", null));
		}
		AreaDownloadZoneAdapter spadapter = new AreaDownloadZoneAdapter(this, areas);

		String[] downloadsizestab = {};
		downloadsizes = new ArrayList<AreaDownloadZone>();
		
		//CHEMIN OUVERT
		downloadsizes.add(new AreaDownloadZone(FenvelinApplication.getApplication().getString(R.string.opened_trail), "", "", -1));
		
		//DERNIERE RECHERCHE
		if(!ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android") && !ApplicationSettingsManager.isSityTour())
		{
			// Added under the same condition that handleItemClick checks before requiring a last
			// search area.
			downloadsizes.add(new AreaDownloadZone(getString(R.string.last_searched_place), "", "", 0));
		}
		
		//AUTRES DISTANCES
		int loop_radius = 5;
		// Defaults to 100 km; tour builds are capped at a single 5 km option.
		int max_download_zone = ApplicationSettingsManager.getIntForSetting("max_download_zone", 100);
		
		if(ApplicationSettingsManager.isSityTour())
		{
			max_download_zone = 5;
		}
		
		// Converts the tile limit to a radius: area = limit / tiles_per_km2, side = sqrt(area),
		// radius = side / 2. E.g. 40000 tiles at 100 per km² gives 400 km², a 20 km side and a 10
		// km radius, so the options are 5 and 10 km; a result under 5 gives no radius options.
		if(ApplicationSettingsManager.getBooleanForSetting("has_cache_limit"))
		{
			double tiles_per_km2 = ApplicationSettingsManager.getDoubleForSetting("tiles_per_km2");
			int cache_limit = FilesDBManager.getMaximumMaptiles();
			double km2limit = (double)cache_limit / tiles_per_km2;
			double radiuslimit = Math.sqrt(km2limit) / 2.0; //en kilometres
			
			max_download_zone = (int)radiuslimit;
		}
		
		// Steps of 5 km up to 50, then 25 km: with the default 100 this gives 5, 10, ..., 50, 75,
		// 100.
		while(loop_radius <= max_download_zone)
		{
			String option_name = loop_radius + " km";
			String spaceUsed = getSpaceUsedByKilometer(loop_radius);
			
			AreaDownloadZone adz = new AreaDownloadZone(option_name, "", spaceUsed, loop_radius);
			downloadsizes.add(adz);
			
			if(loop_radius >= 50)
			{
				loop_radius += 25;
			}else
			{
				loop_radius += 5;
			}
		}
		
		ArrayList<String> downloadSizesAsString = new ArrayList<String>(downloadsizes.size());
		for (int i = 0; i < downloadsizes.size(); i++) 
		{
			downloadSizesAsString.add(downloadsizes.get(i).text);	
		}
		downloadsizestab = downloadSizesAsString.toArray(downloadsizestab);
		
		AreaDownloadZoneAdapter adapter = new AreaDownloadZoneAdapter(this, downloadsizes);
		
		
		final SectionedAdapter sed = new SectionedAdapter()
		{
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result;
					result = convertView;
					
					if(convertView == null)
					{
						result = (LinearLayout)getLayoutInflater().inflate(R.layout.header_default_details, null);
				    }
					
					TextView tvtitle = (TextView)result.findViewById(R.id.txtHeaderLabel); 
					TextView tvdescr = (TextView)result.findViewById(R.id.txtHeaderDescr);
					
					tvtitle.setText(caption);
			        
			        tvtitle.setGravity(Gravity.CENTER_HORIZONTAL);
			        tvdescr.setGravity(Gravity.CENTER_HORIZONTAL);
					tvdescr.setText(getString(R.string.distance_download_from_map_center));
					
					// For index 0 the header shows only the caption and hides the description
					// line.
					if(index == 0)
					{
						tvdescr.setVisibility(View.GONE);
					}
			        
					
			    return (result);
			}
		};
		
		if(areas.size() > 0)
		{
			sed.addSection(getString(R.string.per_region), spadapter);
		}
		sed.addSection(getString(R.string.per_distance), adapter);
		lstDownload = (ListView) findViewById(R.id.lstDownload);

	    lstDownload.setAdapter(sed);
	    
	    lstDownload.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				handleItemClick(sed, position);
			}
		});
	    
	}

	private String getSpaceUsedByKilometer(int radius) 
	{
		// Estimates are shown only when no max download zoom is set and the download zoom level is
		// 16.
		if(ZoomLevelsManager.isMaxDownloadZoomLevelSet() || ZoomLevelsManager.getMaxDownloadZoomLevel() != 16)
		{
			return "";
		}else
		{
			String[] UsedSpaceByKmRange = {"+- 20 MB", "+- 70MB", "+- 160MB", "+- 280MB", "+- 440MB", "+- 630MB", "+- 860 MB", "+- 1.1 GB", "+- 1.4 GB", "+- 1.7 GB", "", "", "", "", "+- 3.8 GB", "", "", "", "", "+- 6.7 GB"};
			String s = "";
			// Radius 5 gives index 0 ("+- 20 MB"), 75 gives 14 ("+- 3.8 GB") and 100 gives 19 ("+-
			// 6.7 GB"); an index past the table leaves s empty through the catch, and radii like
			// 60 hit blank entries.
			int ind = radius / 5 - 1 ;
			if(ind <= UsedSpaceByKmRange.length && ind >= 0)
			{
				try
				{
					s = UsedSpaceByKmRange[ind];
				}catch(Exception e)
				{
					//NOP
				}
			}
							
			return s;
		}
	}
	
	/**
	 * Gestion du clic sur un element de la liste
	 * @param pos position du clic
	 */
	private void handleItemClick(SectionedAdapter adapter, int pos)
	{
		// The code treats type 1 as region items and type 2 as distance items; when only the
		// distance section exists its type is shifted up by one to match.
		int type = adapter.getItemViewType(pos);
		
		if(adapter.getSections().length == 1)
		{
			type = type + 1;
		}
		
		if(type == 1)//TYPE NORMAL
		{
			// Position of the item within its section's own adapter.
			int truePos = adapter.getIndexItemOfAdapter(pos);
			
			SharedPreferences settings = getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = settings.edit();
		    
		    // Region codes by subscription: ignbe -4/-5, ignfr -2/-3, nl -6/-7, es -8/-9, at
		    // -10/-11, for the first and second entries.
		    if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe"))
		    {
		    	if(truePos == 0)
		    	{
		    		edit.putInt("ad_size", -4);
		    	}else if (truePos == 1)
		    	{
		    		edit.putInt("ad_size", -5);
		    	}
		    }else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr"))
		    {
		    	if(truePos == 0)
		    	{
		    		edit.putInt("ad_size", -2);
		    	}else if (truePos == 1)
		    	{
		    		edit.putInt("ad_size", -3);
		    	}
		    }else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("nl"))
		    {
		    	if(truePos == 0)
		    	{
		    		edit.putInt("ad_size", -6);
		    	}else if (truePos == 1)
		    	{
		    		edit.putInt("ad_size", -7);
		    	}
		    }else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("es"))
		    {
		    	if(truePos == 0)
		    	{
		    		edit.putInt("ad_size", -8);
		    	}else if (truePos == 1)
		    	{
		    		edit.putInt("ad_size", -9);
		    	}
		    }else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at"))
		    {
		    	if(truePos == 0)
		    	{
		    		edit.putInt("ad_size", -10);
		    	}else if (truePos == 1)
		    	{
		    		edit.putInt("ad_size", -11);
		    	}
		    }
		    edit.putBoolean("download_existing", false);
		    // commit writes synchronously, so the values are stored before finish returns control
		    // to the caller.
		    edit.commit();
			
		    showAreaDownloadScreen();
			
		}else if(type == 2)//TYPE DEFINI PAR L'UTILISATEUR
		{

			int truePos = adapter.getIndexItemOfAdapter(pos);
			
			AreaDownloadZone zone = downloadsizes.get(truePos);
			int sizeKm = zone.sizeKm;
			
			// The open trail and last search choices need a stored bounding box; without one a
			// message is shown and nothing is saved.
			if(sizeKm == -1 && S.currenttrailbbox == null)//PARCOURS OUVERTS
			{
				
				MessagesManager.showSimpleMessage(this, R.string.open_trail_first);
				return;
			}
			else if(sizeKm == 0 && S.lastsearchbbox == null && !ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android") && !ApplicationSettingsManager.isSityTour())//RECHERCHE
			{
				
				MessagesManager.showSimpleMessage(this, R.string.search_place_first);
				return;
			}else 
			{
				// Only distance choices honour the existing-zones toggle; region choices always
				// store false.
				boolean dl = existingDownloadButton.isChecked();
					    
				SharedPreferences settings = getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
			    SharedPreferences.Editor edit = settings.edit();
			    edit.putInt("ad_size", sizeKm);
			    edit.putBoolean("download_existing", dl);
			    edit.commit();
				
			    showAreaDownloadScreen();
			}
			
		}

	}

	/**
     * Gestion de la touche retour du systeme
     * @param keyCode Touche
     * @param event Evenement
     * @return boolean 
     */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	showMapScreen();
        }
        
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * Affiche l'ecran de la carte
	 */
	private void showMapScreen()
	{
		setResult(100);
		finish();
	}
	
	/**
	 * Affiche l'ecran de la publication
	 */
	private void showPubScreen() {
		setResult(119);
		finish();
	}
	
	/**
	 * Affiche l'ecran de specification de zone a telecharger
	 */
	private void showAreaDownloadScreen() 
	{
		// The caller reads ad_size and download_existing to set up the download.
		setResult(121);
		finish();
	}
	
	/**
	 * Creation du menu
	 * @param menu Menu
	 * @return boolean 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		if(ApplicationSettingsManager.isSityTour())
		{
			menu.add(R.string.home_menu).setIcon(R.drawable.ic_bar_home);
		}
		menu.add(R.string.map).setIcon(R.drawable.ic_bar_map);
		menu.add(R.string.help).setIcon(R.drawable.ic_bar_help);
		if(ApplicationSettingsManager.getBooleanForSetting("sharing_allowed", true))
		{
			menu.add(R.string.advise_application).setIcon(R.drawable.ic_bar_share);
		}
        return true;
    }

	/**
	 * Gestion du clic du menu
	 * @param item Element selectionne
	 * @return boolean 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		// Matched by title, as in the creation code, since items carry no ids.
		if(item.getTitle().equals(getString(R.string.map)))
		{
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();
		}
		else if(item.getTitle().equals(getString(R.string.home_menu)))
		{
			setResult(147);
			finish();
		}
		else if(item.getTitle().equals(getString(R.string.help))) 
		{
			ApplicationHelpGuide.showHelp(this);
		} 
		else
		{
			if(item.getTitle().equals(getString(R.string.advise_application)))
			 {
				 ApplicationAdviser.adviseApplication(this);
			 }
			result = super.onOptionsItemSelected(item);
		}
		

		return result;
	}
}
