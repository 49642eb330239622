/*
 * Wraps one shared TextToSpeech engine in static state so the app can speak short texts. The first
 * Play call only creates the engine. When the engine reports a successful init with a usable
 * language, its listener marks it ready and calls Play again with the same text. isSpeaking blocks
 * new text until the utterance with id "END" completes, or until Stop or Destroy clears it.
 * Destroy releases the engine, so the next Play starts over.
 */
package com.fenvelin.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.managers.MessagesManager;

import java.util.HashMap;
import java.util.Locale;

public class TextSpeaker {
	
	/**
	 * Public and shared by every caller; only Destroy sets it back to null.
	 */
	public static TextToSpeech mTts = null;
	
	static public boolean isSpeaking= false;
	
	/**
	 * Set only after a successful init with a supported language; while it is false, every Play
	 * call builds a new engine.
	 */
	static public boolean Init=false;
	
	private synchronized static void initTts(final String text, final String utterrance, final Context context) { 
		
		 if (mTts != null)
		 {
			 // An engine from an earlier init that never became ready is shut down before it is
			 // replaced.
			 mTts.shutdown();
		 }
		 mTts = new TextToSpeech(context, 
	    	      new TextToSpeech.OnInitListener() {
	    	          public void onInit(int status) {
	    	              if (status == TextToSpeech.SUCCESS) 
	    	              {
	    	            	  // Retrieve current trail language.
	    	             	  SharedPreferences settings=FenvelinApplication.getPreferences();
		    	             // The language comes from the current_trail_language preference and
		    	             // defaults to the device language code, e.g. "fr".
		    	             String chosenlanguage = settings.getString("current_trail_language", Locale.getDefault().getLanguage());
		    	             
		    	              Locale locale = new Locale(chosenlanguage);
		    	              int result = mTts.setLanguage(locale);
		    	              if (result == TextToSpeech.LANG_MISSING_DATA) 
		    	              {
		    	            	  // S.askforvoice makes the prompt appear once; Init stays false,
		    	            	  // so the next Play tries to initialize again.
		    	            	  if(S.askforvoice)
		    	            	  {
		    	            		  askForInstallation(context);
		    	            		  S.askforvoice=false;
		    	            	  }
		    	              } 
		    	              else if(result == TextToSpeech.LANG_NOT_SUPPORTED)
		    	              {
		    	            	  if(S.askforvoice)
		    	            	  {
		    	            		  // Language not available
		    	            		  MessagesManager.showSimpleMessage(context, com.sity.R.string.ttsNoVoice);
		    	            		  S.askforvoice=false;
		    	            	  }
		    	              }
		    	              else
		    	              {	
		    	            	  // Only the "END" id clears isSpeaking; an utterance sent with
		    	            	  // another id leaves it set until Stop or Destroy.
		    	            	  mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() 
		    	            	  {
	    	            		    public void onUtteranceCompleted(String utteranceId) 
	    	            		    {
	    	            		        if ( utteranceId.equals("END") ) 
	    	            		        {
	    	            		            isSpeaking = false;
	    	            		        }
	    	            		    }
	    	            		});
		    	            	  
		    	            	  Init=true;
		    	            	  // Speaks the text whose request started the init, so the first
		    	            	  // request is not lost.
		    	            	  Play(text, utterrance, context);
		    	              }
	    	              }
	    	              else
	    	              { 
	    	            	  // On init failure an error message is shown and Init stays false.
	    	            	  MessagesManager.showSimpleMessage(context, com.sity.R.string.ttsError);
	    	              }
	    	          }
	    	      });
	}
	
	public static synchronized void askForInstallation(final Context context) {
	 	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(com.sity.R.string.warning);
    	builder.setMessage(com.sity.R.string.NoLangForSpeech);
    	builder.setPositiveButton(com.sity.R.string.ok, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			Intent installIntent = new Intent();
    			// Opens the system action that installs TTS voice data.
    			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
    			context.startActivity(installIntent);
    		}
    	});
    	builder.setNegativeButton(com.sity.R.string.cancel, new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			dialog.dismiss();
    		}
    	});
    	AlertDialog dial = builder.create();
    	dial.show();
	
	}
	
	public synchronized static void Destroy()
	{
	  if (mTts!=null)
	  {
	   mTts.stop();
	   mTts.shutdown();
	   mTts = null;
	   Init=false;
	   isSpeaking = false;
	  }
	}
	
	public synchronized static void Play(String text, String utterrance, Context context)
	{
		
		if (!Init)
		{
			initTts(text, utterrance, context);
		}
		else
		{	
		
			// Empty text is ignored, and so is any text sent while an earlier one is still flagged
			// as speaking; it is not queued.
			if(!text.equals("") && !isSpeaking)
			{
				HashMap<String, String> myHashAlarm = new HashMap<String, String>();
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,utterrance);				
				
				try{ 
					// QUEUE_FLUSH drops anything pending in the engine; the text is lowercased,
					// and the params map carries the utterance id so completion can be matched.
					int success = mTts.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
					// isSpeaking only reflects whether the engine accepted the request.
					if (success == TextToSpeech.SUCCESS) isSpeaking = true; else isSpeaking = false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					isSpeaking=false;
				}
			}			
		}
	}	
	public synchronized static void Stop()
	{
		
	  // Does nothing unless something is flagged as speaking.
	  if (mTts!=null && isSpeaking ) 
	  {
	   mTts.stop();
	   isSpeaking = false;
	  }
	}
}
