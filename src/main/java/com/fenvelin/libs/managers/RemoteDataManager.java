/*
 * Keeps a table of remote content descriptors, filled once in the constructor with a single
 * "NetworkLayer" entry whose provider fetches a database file named from the settings. Callers ask
 * whether content is ready or start a download, and the work runs off the calling thread: a plain
 * Thread for the readiness check and an AsyncTask for the download. Each outcome goes through
 * warnByMessage, which posts a Message to mHandler, so warnListeners calls the registered
 * listeners on the handler's thread, not on the worker. Download tasks are kept by identifier so
 * that askCancelRemoteContentDownload can find and cancel them.
 */
package com.fenvelin.libs.managers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.moredata.FileDownloadProvider;
import com.fenvelin.moredata.NotReadyToUseException;
import com.fenvelin.moredata.RemoteContentDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

@SuppressWarnings("unused")
public class RemoteDataManager {

	// Singleton
	private static RemoteDataManager __singleton;
	/**
	 * Descriptors keyed by top-level identifier; lookups for compound identifiers use only the
	 * part before the first underscore here.
	 */
	private Hashtable<String, RemoteContentDescriptor> mHashtable = new Hashtable<String, RemoteContentDescriptor>();
	private Hashtable<RemoteDataManagerListener, ArrayList<String>> mIgnoreFlags = new Hashtable<RemoteDataManagerListener, ArrayList<String>>();
	private ArrayList<RemoteDataManagerListener> mListeners = new ArrayList<RemoteDataManagerListener>();
	/**
	 * Download tasks by identifier; a new download for the same identifier replaces the stored
	 * task.
	 */
	private HashMap<String, AsyncTask> mHash = new HashMap<String, AsyncTask>();
	private RemoteDataManager()
	{
		initializeWithXml();
	}
	public static RemoteDataManager getInstance()
	{
		if (__singleton==null)
			{
			__singleton = new RemoteDataManager();
			}
		return __singleton;
	}
	
	public void addListener(RemoteDataManagerListener listener)
	{
		mListeners.add(listener);
	}
	public void removeListener(RemoteDataManagerListener listener)
	{
		mListeners.remove(listener);
		mIgnoreFlags.remove(listener);
	}
	public Hashtable<RemoteDataManagerListener, ArrayList<String>> getIgnoreFlags()
	{
		return mIgnoreFlags;
	}
	private void initializeWithXml()
	{
		// The setting wins when it is non-empty; otherwise the name is "network_layer" plus a
		// suffix picked by subscription type, e.g. type "nl" gives "network_layer_nl", and a type
		// matching no branch leaves the bare "network_layer".
		String databasename = ApplicationSettingsManager.getStringForSetting("vector_database_name");
		if (databasename==null || databasename.equals(""))
		{
			databasename = "network_layer";
			if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe"))
				{
				databasename += "_be";
				}
			else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr"))
				{
				databasename += "_fr";
				}
			else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("nl"))
				{
				databasename += "_nl";
				}
			else if (ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("osm") ||
					 ApplicationSettingsManager.isSityTour())
				{
				databasename += "_sitytour";
				}
			
		}
		RemoteContentDescriptor rcd2 = new RemoteContentDescriptor(null,"NetworkLayer","networklayer", RemoteContentDescriptor.RemoteContentDownloadMode.All);
		// The file name and the download address are both built from databasename, so changing the
		// name changes both.
		rcd2.defineProvider(new FileDownloadProvider(databasename,501,"https://files.example/databases/"+databasename+".sqlite"));
		
		
		mHashtable.put("NetworkLayer",rcd2);
	}
	
	
	/**
	 * These deprecated methods ignore the identifier and return fixed values.
	 */
	@Deprecated
	public boolean existsRemoteContent(String identifier)
	{
		return false;
	}
	
	@Deprecated
	public int versionNumberOfRemoteContent(String identifier)
	{
		return -1;
	}
	
	
	@Deprecated
	public void askRemoteContentUpToDate(String identifier)
	{
	}
	/**
	 * A ready result sends STATUS_READY_TO_USE, a NoData exception STATUS_DOWNLOAD_AVAILABLE and
	 * UpdateAvailable STATUS_UPDATE_AVAILABLE; a false result, or any other exception status,
	 * sends nothing. An unknown identifier throws on the worker thread, not to the caller.
	 */
	public void askRemoteContentReadyToUse(final RemoteDataManagerListener listener, final String identifier)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				RemoteContentDescriptor rcd = getRemoteContentDescriptorForIdentifier(identifier);
				if (rcd==null) throw new RuntimeException("Remote Content identifier not found");
				try 
				{
					boolean res = rcd.checkReadyToUse(listener);
					if (res)
					{
						warnByMessage(identifier, RemoteDataManagerListener.STATUS_READY_TO_USE);
					}
				} 
				catch (NotReadyToUseException e) 
				{
					if (e.getStatus()==NotReadyToUseException.Status.NoData)
					{
						warnByMessage(e.getIdentifier(), RemoteDataManagerListener.STATUS_DOWNLOAD_AVAILABLE);
					}
					else if (e.getStatus()==NotReadyToUseException.Status.UpdateAvailable)
					{
						warnByMessage(e.getIdentifier(), RemoteDataManagerListener.STATUS_UPDATE_AVAILABLE);
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	public void askCancelRemoteContentDownload(String identifier)
	{
		AsyncTask at = mHash.get(identifier);
		if (at!=null)
		{
			// Passing true lets a running doInBackground be interrupted; the task itself checks
			// isCancelled to decide what to report.
			at.cancel(true);
		}
	}
	
	
	
	
	
	/**
	 * Order: look up the descriptor, install its directory, read the server version, let the
	 * provider download, then record the version and notify success.
	 */
	public void askRemoteContentDownload(final String identifier)
	{
		GLog.v("VisitesPassionDownload","Starting askRemoteContentDownload subprocess...");
		AsyncTask at = new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object... params) 
			{
				try
				{
					GLog.v("VisitesPassionDownload","Running askRemoteContentDownload subprocess...");
					RemoteContentDescriptor rcd = getRemoteContentDescriptorForIdentifier(identifier);
					if (rcd.isFolder()) 
					{
						throw new RuntimeException("Cannot download files from a folder descriptor");
					}
					GLog.v("VisitesPassionDownload","Installing File System Directory requested");
					rcd.installFileSystemDirectory();
					GLog.v("VisitesPassionDownload","Get full path...");
					String path = rcd.getCompletePath();
					int version_number = rcd.obtainServerNumberVersion();
					// A server version of -1 is treated as a failure and ends in the catch block's
					// error message.
					if (version_number==-1) throw new Exception("");
					// A task cancelled before this point reports nothing at all.
					if (!isCancelled())
					{
						GLog.v("VisitesPassionDownload","Now manage to handle the complete requested files.");
						boolean res = rcd.getProvider().handleDownload(RemoteDataManager.this, this, rcd);

						if (!res) 
						{
							// When the provider fails because the task was cancelled, no error is
							// reported.
							if (!isCancelled()) throw new Exception("Unable to handle download");
						}
						else
						{
							// The new version number is recorded before listeners hear of the
							// success.
							rcd.installNewVersionNumber();
							warnByMessage(identifier, RemoteDataManagerListener.SUCCESS_DOWNLOAD_OR_UPDATE);	
						}
					}
				}
				catch (Exception e)
				{
					// Every failure in the steps above, including a folder descriptor, becomes
					// ERROR_UNABLE_TO_DOWNLOAD_OR_UPDATE.
					GLog.w("RemoteDataManager", "Error on trying download", e);
					warnByMessage(identifier, RemoteDataManagerListener.ERROR_UNABLE_TO_DOWNLOAD_OR_UPDATE); // Send an error for this
				}
				return null;
			}
			
			
		};
		at.execute(new Object());
		GLog.v("VisitesPassionDownload","askRemoteContentDownload started!");
		// Stored after execute, so a cancel request made before this line finds no task.
		mHash.put(identifier, at);
	}
	public void warnListeners(String identifier, int status)
	{
		for (RemoteDataManagerListener listener : mListeners)
		{
			listener.onRemoteDataManagerEvent(identifier, status, null);
		}
	}
	public void warnListeners(String identifier, int status, int value)
	{
		for (RemoteDataManagerListener listener : mListeners)
		{
			listener.onRemoteDataManagerEvent(identifier, status, value);
		}
	}
	

	public RemoteContentDescriptor getRemoteContentDescriptorForIdentifier(String identifier)
	{
		// Compound identifiers are resolved through the parent: "NetworkLayer_a_b" looks up
		// "NetworkLayer" here and asks it for child "a_b", everything after the first underscore.
		String[] superIdentifiers = identifier.split("_");
		RemoteContentDescriptor dcr;
		if (superIdentifiers.length<2) // It is a direct Identifier
		{
			dcr = (RemoteContentDescriptor) mHashtable.get(superIdentifiers[0]);
		}
		else
		{
			// Next level to manage recursively the descriptor...
			String childIdentifier = identifier.substring(superIdentifiers[0].length()+1, identifier.length());
			RemoteContentDescriptor upperDescriptor = (RemoteContentDescriptor) mHashtable.get(superIdentifiers[0]);
			dcr = upperDescriptor.getSubIdentifier(childIdentifier);
			
		}
		return dcr;
	}
	
	
	public void setIgnoreFlags(RemoteDataManagerListener listener, ArrayList<String> ignoreFlags)
	{
		mIgnoreFlags.put(listener, ignoreFlags);
	}
	/**
	 * Called during a download to report progress; max travels in the message's arg1.
	 */
	public void runUIUpdate(String identifier, int max)
	{
		warnByMessage(identifier, RemoteDataManagerListener.STATUS_PROGRESS_UPDATE,max);		
	}

    private void warnByMessage(String identifier, int statusProgressUpdate) 
	{
		GLog.v("VisitesPassionDownload","Warn listeners message: "+statusProgressUpdate+" "+identifier);
    	Message msg = new Message();
    	msg.what = statusProgressUpdate;
    	msg.obj = identifier;
		mHandler.sendMessage(msg);
	}
    private void warnByMessage(String identifier, int statusProgressUpdate, int arg1) 
	{
		GLog.v("VisitesPassionDownload","Warn listeners message: "+statusProgressUpdate+" "+identifier+" "+arg1);
    	Message msg = new Message();
    	msg.what = statusProgressUpdate;
    	msg.obj = identifier;
    	msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	/**
	 * Created with no Looper, so it delivers on the Looper of the thread that first builds the
	 * manager.
	 */
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	// Only progress updates pass arg1 as the listener's value; every other status passes
        	// null.
        	if (msg.what!=RemoteDataManagerListener.STATUS_PROGRESS_UPDATE)
        		warnListeners((String) msg.obj, msg.what);
        	else warnListeners((String) msg.obj, msg.what,msg.arg1);
        }
	};
	
}
