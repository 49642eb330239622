/*
 * Offers the user a two-entry share dialog (email or other apps) and builds ACTION_SEND intents
 * that recommend the application, either alone or with a photo, a trail or a point of interest.
 * Each public advise method fills the same dialog, and its click listener dismisses it and routes
 * to a private email or text builder for that variant. The builders load a raw HTML template or a
 * string resource whose name ends with the suffix from getAdviserAppIdentifier, fill placeholders
 * such as {STORE_LINK} from application settings, and start the intent from the context cast to
 * Activity. Both photo builders start for a result with ACTIVITY_SHAREPHOTO, and the photo, trail
 * and POI dialogs finish a TakePhotoActivity when cancelled.
 */
package com.fenvelin.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.main.TakePhotoActivity;
import com.fenvelin.parser.Track;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A convenient class for advising you application to people.
 *
 */
public class ApplicationAdviser {
	/**
	 * Request code that both photo share paths pass to startActivityForResult, so the launching
	 * Activity's onActivityResult sees 2000 when the photo share returns; the trail, POI and plain
	 * shares use startActivity and report nothing back.
	 */
	public static final int ACTIVITY_SHAREPHOTO = 2000;
	
	/** Lets the user choose between sharing via email or share via return of activity,
	 * and the according action.
	 */
	public static void adviseApplication(final Context _context){
	         final Context context = _context;
	         // The list order fixes the dialog indexes: 0 is the email entry and 1 the
	         // more-options entry, and onClick turns the clicked index back into its label through
	         // this same list.
	         final ArrayList<String> choice_list = new ArrayList<String>();
	         // The labels come from the global resources, so the email comparison in onClick
	         // checks against the same localized string that is shown.
	         choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.email));
	         choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.more_options));

	         // context must be an Activity, because each builder casts it to Activity to start the
	         // share, so any other Context fails with ClassCastException once an entry is tapped.
	         AlertDialog.Builder builder = new AlertDialog.Builder(context);
	         ListAdapter stringarrayadapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choice_list);
	         // -1 leaves no entry pre-checked, so a single tap both picks the entry and starts the
	         // share.
	         builder.setTitle(R.string.share_by)
	         .setSingleChoiceItems(stringarrayadapter, -1, new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int item) {
	                         // The dialog is dismissed before the share intent starts, so it is
	                         // gone when the user comes back from the share app.
	                         dialog.dismiss();
	                         String selecteditem=choice_list.get(item);
	                    	 	// The choice is matched by its label, not its index: the email
	                    	 	// label goes to the email builder, and any other label, here the
	                    	 	// more-options entry, falls through to the plain share.
	                    	 	if(selecteditem.equals("Facebook")){
	    	                        // nothing to do for Facebook
	    	                    } else if(selecteditem.equals(FenvelinApplication.getGlobalResources().getString(R.string.email))){
	    	                         //Send Email
	    	                         recommendByEmail(context);
	    	                    } else{
	    	                         //Share as text
	    	                         recommendByText(context);
	    	                    }
	                    }
	                })
	         ;
	         // Unlike the photo, trail and POI dialogs, this one sets no cancel listener, so
	         // cancelling only closes it.
	         AlertDialog alert = builder.create();
	         alert.show();
	}
	
	/**
	 * Launch the advising of the app with a photo as attachment
	 * @param _context the current {@link Activity context}
	 * @param photoPath the path of the photo to attach
	 */
	public static void adviseApplicationWithPhoto(final Context _context, final String photoPath){
         final Context context = _context;
         final ArrayList<String> choice_list = new ArrayList<String>();
         choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.email));
         choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.more_options));

         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         ListAdapter stringarrayadapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choice_list);
         // Same two-entry dialog as adviseApplication; photoPath is captured by the listener and
         // passed unchanged to both photo builders, which treat it as a local file path.
         builder.setTitle(R.string.share_by)
         .setSingleChoiceItems(stringarrayadapter, -1, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int item) {
                         dialog.dismiss();
                         String selecteditem=choice_list.get(item);
                    	 	if(selecteditem.equals("Facebook")){
    	                        // nothing to do for Facebook
    	                    } else if(selecteditem.equals(FenvelinApplication.getGlobalResources().getString(R.string.email))){
    	                         //Send Email
    	                         recommendByEmailWithPhoto(context, photoPath);
    	                    } else{
    	                         //Share as text
    	                         recommendByTextWithPhoto(context, photoPath);
    	                    }
                    }
                })
                        
         .setOnCancelListener(new DialogInterface.OnCancelListener(){

			// Cancelling from the photo screen also closes that screen; the test is on the exact
			// class, so a subclass of TakePhotoActivity stays open, and the cast needs the context
			// to be an Activity.
			public void onCancel(DialogInterface dialog) {
				Activity act = ((Activity)context);
				if(act.getClass() == TakePhotoActivity.class)
					act.finish();
			}
         	
         });
         AlertDialog alert = builder.create();
         alert.show();
	}
	
	/**
	 * trail must be non-null, since both builders read its name; imagePath may be null, only the
	 * email path receives it, and the text path shares no image.
	 */
	public static void adviseApplicationWithTrail(final Context _context, final Track trail, final String imagePath){
        final Context context = _context;
        final ArrayList<String> choice_list = new ArrayList<String>();
        choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.email));
        choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.more_options));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ListAdapter stringarrayadapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choice_list);
        builder.setTitle(R.string.share_by)
        .setSingleChoiceItems(stringarrayadapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        String selecteditem=choice_list.get(item);
                   	 	if(selecteditem.equals("Facebook")){
	                        // nothing to do for Facebook
	                    } else if(selecteditem.equals(FenvelinApplication.getGlobalResources().getString(R.string.email))){
	                         //Send Email
	                         recommendByEmailWithTrail(context, trail, imagePath);
	                    } else{
	                         //Share as text
	                         recommendByTextWithTrail(context, trail);
	                    }
                    }
               })
                       
        .setOnCancelListener(new DialogInterface.OnCancelListener(){

			// Same cancel rule as the photo dialog: only an Activity whose class is exactly
			// TakePhotoActivity is finished.
			public void onCancel(DialogInterface dialog) {
				Activity act = ((Activity)context);
				if(act.getClass() == TakePhotoActivity.class)
					act.finish();
			}
        	
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public static void adviseApplicationWithPOI(final Context _context, final String poiName, final Track trail, final String imagePath){
		// A null poiName returns before any dialog is built, so the user sees nothing; trail is
		// not checked here, though the email path reads its name and ID.
		if(poiName == null) return;
        final Context context = _context;
        final ArrayList<String> choice_list = new ArrayList<String>();
        choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.email));
        choice_list.add(FenvelinApplication.getGlobalResources().getString(R.string.more_options));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ListAdapter stringarrayadapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choice_list);
        builder.setTitle(R.string.share_by)
        .setSingleChoiceItems(stringarrayadapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        String selecteditem=choice_list.get(item);
                   	 	if(selecteditem.equals("Facebook")){
	                        // nothing to do for Facebook
	                    } else if(selecteditem.equals(FenvelinApplication.getGlobalResources().getString(R.string.email))){
	                         //Send Email
	                         recommendByEmailWithPOI(context, poiName, trail, imagePath);
	                    } else{
	                         //Share as text
	                         recommendByTextWithPOI(context, poiName, trail);
	                    }
                    }
               })
                       
        .setOnCancelListener(new DialogInterface.OnCancelListener(){

			// Same cancel rule as the photo and trail dialogs.
			public void onCancel(DialogInterface dialog) {
				Activity act = ((Activity)context);
				if(act.getClass() == TakePhotoActivity.class)
					act.finish();
			}
        	
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Advise to install the current application by email.
	 */
	private static void recommendByEmail(Context ctx){
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// FLAG_ACTIVITY_NEW_TASK is set on each of the four email intents and on none of the text
		// intents.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    String MAIL_SUBJECT;

		emailIntent.setType("text/html");
		
		// current_language fills the DYNAMIC_LANGUAGE token in the App Store setting; if it is
		// "de", a value ending in "/DYNAMIC_LANGUAGE/app" becomes ".../de/app" before replacing
		// {STORE_LINK_APPLE}.
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
		
        // The raw template is picked per application, e.g. identifier "fenvelin" loads
        // "advise_template_fenvelin"; a missing resource fails in the lookup helpers.
        int resId = AndroidUtils.getRawResId("advise_template_"+getAdviserAppIdentifier());
        String html = FileUtils.getStringFrowRessource(resId);

        // Each replace swaps every literal occurrence; "{STORE_LINK}" needs the closing brace
        // right after LINK, so it leaves "{STORE_LINK_APPLE}" intact for the next line.
        html = html.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        html = html.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));
        html = html.replace("{APP_NAME}", ApplicationSettingsManager.getStringForSetting("app_name"));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        

        // The subject comes from a string resource named the same way, so identifier "fenvelin"
        // looks up sharing_simple_title_fenvelin.
        resId = AndroidUtils.getStringResId("sharing_simple_title_"+getAdviserAppIdentifier());
        MAIL_SUBJECT = FenvelinApplication.getGlobalResources().getString(resId);
        
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MAIL_SUBJECT);

		// Html.fromHtml turns the filled template into styled text, so the extra carries a Spanned
		// rather than the raw HTML string.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(html));

		((Activity)ctx).startActivity(Intent.createChooser(emailIntent, "E-mail"));
	}
	
	/**
	 * Advise to install current application by text message.
	 */
	private static void recommendByText(Context ctx){
		// The text body comes from a short string resource rather than a raw template, and only
		// the two store placeholders are filled in it.
		int resId = AndroidUtils.getStringResId("sharing_simple_short_text_"+getAdviserAppIdentifier());
		
		// The text intent is started directly, without createChooser and without
		// FLAG_ACTIVITY_NEW_TASK.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
	    String MAIL_CONTENT =FenvelinApplication.getGlobalResources().getString(resId);

        String message=MAIL_CONTENT;
        message = message.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        message = message.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        resId = AndroidUtils.getStringResId("sharing_simple_title_"+getAdviserAppIdentifier());
        // The subject reuses the same title resource as the plain email path.
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId));

		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
		((Activity)ctx).startActivity(shareIntent);
	}
	
	private static void recommendByEmailWithPhoto(Context ctx, final String url){
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
		
        // Photo variant of the template, for example advise_template_photo_fenvelin, filled with
        // the same three placeholders as the plain email.
        int resId = AndroidUtils.getRawResId("advise_template_photo_"+getAdviserAppIdentifier());
        String html = FileUtils.getStringFrowRessource(resId);

        html = html.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        html = html.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));
        html = html.replace("{APP_NAME}", ApplicationSettingsManager.getStringForSetting("app_name"));


        resId = AndroidUtils.getStringResId("sharing_photo_title_"+getAdviserAppIdentifier());
        String MAIL_SUBJECT = FenvelinApplication.getGlobalResources().getString(resId);
        
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("text/html");

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
		// The subject gets " - " plus the current date and time in SimpleDateFormat's default
		// pattern for the default locale, so two photo mails sent at different minutes carry
		// different subjects.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MAIL_SUBJECT+" - "+formatedDate);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(html));

		// url is a local file path; Uri.fromFile turns it into a file: URI attached as
		// EXTRA_STREAM, and the chooser is then started for a result with ACTIVITY_SHAREPHOTO.
		Uri uri = Uri.fromFile(new File(url));
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);	
		
		((Activity)ctx).startActivityForResult(Intent.createChooser(emailIntent, "E-mail"), ACTIVITY_SHAREPHOTO);
	}
	
	private static void recommendByTextWithPhoto(Context ctx, String url){

		int resId = AndroidUtils.getStringResId("sharing_photo_short_text_"+getAdviserAppIdentifier());
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The photo path becomes a file: URI, just as in the email photo path.
		Uri uri = Uri.fromFile(new File(url));
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
	    String MAIL_CONTENT =FenvelinApplication.getGlobalResources().getString(resId);

        String message=MAIL_CONTENT;
        message = message.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        message = message.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        // image/jpeg describes the attached stream; the message goes into both EXTRA_TITLE and
        // EXTRA_TEXT, so a receiver reading either one gets it.
        shareIntent.setType("image/jpeg");

        resId = AndroidUtils.getStringResId("sharing_photo_title_"+getAdviserAppIdentifier());
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TITLE, message);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
		((Activity)ctx).startActivityForResult(shareIntent, ACTIVITY_SHAREPHOTO);
	}
	
	private static void recommendByEmailWithTrail(Context ctx, final Track trail, final String imagePath){
        String trailName = trail.getName();
        // Strips the GPX extension in three spellings only, wherever it appears in the name:
        // "Coast.GPX" becomes "Coast", while "Coast.gPx" stays as is.
        trailName = trailName.replace(".gpx","").replace(".GPX","").replace(".Gpx","");
        
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		emailIntent.setType("text/html");
		// imagePath is optional: null attaches nothing, an http or https address is attached as
		// the parsed URI, and anything else is treated as a local file path.
		boolean hasImagePath = false;
		boolean isExtern = false;
		if(imagePath!=null){
			hasImagePath = true;
			if(imagePath.startsWith("http://") || imagePath.startsWith("https://"))
				isExtern = true;
		}
		
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
		
        int resId = AndroidUtils.getRawResId("advise_template_trailguide_"+getAdviserAppIdentifier());
        String html = FileUtils.getStringFrowRessource(resId);
        // {TRAIL_NAME} gets the stripped name and {TRAIL_LINK} a tour page URL built from
        // getTrailID, on one of two sites chosen by isSityTour.
        html = html.replace("{TRAIL_NAME}", trailName);
        if(ApplicationSettingsManager.isSityTour())
        	html = html.replace("{TRAIL_LINK}", "http://www.tourportal.example/tours/rando-"+trail.getTrailID()+".html");
        else
        	html = html.replace("{TRAIL_LINK}", "https://www.trailportal.example/tours/rando-"+trail.getTrailID()+".html");
        html = html.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        html = html.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));
        html = html.replace("{APP_NAME}", ApplicationSettingsManager.getStringForSetting("app_name"));

		// The stream extra is set only when a path was given, so a trail mail without an image
		// carries just the HTML body.
		if(hasImagePath){
	        Uri uri = null;
			if(isExtern){
		        uri = Uri.parse(imagePath);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);	
			}
			else{
				Log.v("ApplicationAdviser","File to send: "+imagePath);
		        uri = Uri.fromFile(new File(imagePath));
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);	
			}
		}
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        resId = AndroidUtils.getStringResId("sharing_trailguide_title_"+getAdviserAppIdentifier());
		// getString with trailName formats the title resource, so a "%1$s" in that resource
		// becomes the stripped trail name.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId, trailName));

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(html));

		((Activity)ctx).startActivity(Intent.createChooser(emailIntent, "E-mail"));
	}
	
	private static void recommendByEmailWithPOI(Context ctx, final String poiName, final Track trail, final String imagePath){
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		emailIntent.setType("text/html");

        // The trail name is stripped here the same way as in the trail mail.
        String trailName = trail.getName();
        trailName = trailName.replace(".gpx","").replace(".GPX","").replace(".Gpx","");
        
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
		
        int resId = AndroidUtils.getRawResId("advise_template_poi_"+getAdviserAppIdentifier());
        String html = FileUtils.getStringFrowRessource(resId);

        // The POI template gets {POI_NAME} and a {TRAIL_LINK} built from the trail's ID, with the
        // site chosen by isSityTour, then the usual store and app-name placeholders.
        html = html.replace("{POI_NAME}", poiName);
        if(ApplicationSettingsManager.isSityTour())
        	html = html.replace("{TRAIL_LINK}", "https://www.tourportal.example/tours/rando-"+trail.getTrailID()+".html");
        else
        	html = html.replace("{TRAIL_LINK}", "https://www.trailportal.example/tours/rando-"+trail.getTrailID()+".html");
        html = html.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        html = html.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));
        html = html.replace("{APP_NAME}", ApplicationSettingsManager.getStringForSetting("app_name"));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        resId = AndroidUtils.getStringResId("sharing_poi_title_"+getAdviserAppIdentifier());
		// The title resource is formatted with poiName, so the subject names the point of interest
		// rather than the trail.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId, poiName));

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml(html));

		// Any non-null imagePath here is wrapped with Uri.fromFile as a local file; there is no
		// http check as in the trail mail.
		if(imagePath!=null){
			Log.v("ApplicationAdviser","File to send: "+imagePath);
	        Uri uri = Uri.fromFile(new File(imagePath));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);	
		}
		((Activity)ctx).startActivity(Intent.createChooser(emailIntent, "E-mail"));
	}
	
	private static void recommendByTextWithTrail(Context ctx, final Track trail){

		int resId = AndroidUtils.getStringResId("sharing_trailguide_short_text_"+getAdviserAppIdentifier());
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
        String trailName = trail.getName();
        trailName = trailName.replace(".gpx","").replace(".GPX","").replace(".Gpx","");
        
	    // The short text resource is formatted with the stripped trail name first, and the store
	    // placeholders are filled afterwards.
	    String MAIL_CONTENT =FenvelinApplication.getGlobalResources().getString(resId, trailName);

        String message=MAIL_CONTENT;
        message = message.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        message = message.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        resId = AndroidUtils.getStringResId("sharing_trailguide_title_"+getAdviserAppIdentifier());
        // The subject uses the trail title resource, formatted with the same stripped name.
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId, trailName));
        
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
		((Activity)ctx).startActivity(shareIntent);
	}
	
	private static void recommendByTextWithPOI(Context ctx, final String poiName, final Track trail){

		int resId = AndroidUtils.getStringResId("sharing_poi_short_text_"+getAdviserAppIdentifier());
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String lang = FenvelinApplication.getGlobalResources().getString(R.string.current_language);
	    // The short text resource is formatted with poiName, and only the two store placeholders
	    // are filled afterwards.
	    String MAIL_CONTENT =FenvelinApplication.getGlobalResources().getString(resId, poiName);
	    
        String message=MAIL_CONTENT;
        message = message.replace("{STORE_LINK}", ApplicationSettingsManager.getStringForSetting("play_store_url"));
        message = message.replace("{STORE_LINK_APPLE}", ApplicationSettingsManager.getStringForSetting("app_store_url").replace("DYNAMIC_LANGUAGE", lang));

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String formatedDate = sdf.format(date);
        
        resId = AndroidUtils.getStringResId("sharing_poi_title_"+getAdviserAppIdentifier());
        // The subject uses the POI title resource, formatted with poiName, matching the POI email
        // subject.
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FenvelinApplication.getGlobalResources().getString(resId, poiName));
        
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
		((Activity)ctx).startActivity(shareIntent);
	}

	
	/**
	 * Gets the identifier of the current application used to pick the
	 * matching sharing templates and texts.
	 * @return the "app_identifier" setting, or "fenvelin" if that setting starts with "Android".
	 */
	public static String getAdviserAppIdentifier(){
		String appid = ApplicationSettingsManager.getStringForSetting("app_identifier");
		// Identifiers starting with "Android" share the "fenvelin" templates, so those
		// applications need no resources of their own.
		if(appid.startsWith("Android")){
			appid = "fenvelin";
		}
		// For example "AndroidLite" returns "fenvelin", while any value not starting with
		// "Android" is returned unchanged and becomes the resource name suffix.
		return appid;
	}
}
