/*
 * Models a tree of remote content. Each node is either a folder holding child descriptors or a
 * leaf with a download provider, and its complete path and identifier are built by walking up
 * through its parents. checkReadyToUse walks the tree for a listener and skips identifiers that
 * RemoteDataManager's ignore flags list for that listener. For leaves, it compares the local
 * __version.txt under <storage>/<dir>/moredata/<complete path> with the provider's server version.
 * obtainServerNumberVersion remembers the server version, which installNewVersionNumber later
 * writes to that file. installFileSystemDirectory creates the node's folder.
 */
package com.fenvelin.moredata;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.RemoteDataManager;
import com.fenvelin.libs.managers.RemoteDataManagerListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

public class RemoteContentDescriptor {
	public static enum RemoteContentDownloadMode { All, WirelessOnly, AskIfNotWireless};

	private String mIdentifier;
	private String mPath;
	/**
	 * False until defineSubDescriptors is called, so a new node counts as a leaf.
	 */
	private boolean mIsFolder;
	private RemoteContentDownloadMode mMode;
	private ArrayList<RemoteContentDescriptor> mSubDescriptors = new ArrayList<RemoteContentDescriptor>();
	private RemoteContentDownloadProvider mProvider = null;
	/**
	 * Stays -1 until obtainServerNumberVersion parses a server reply; writing the version before
	 * that stores "-1".
	 */
	private int mLastComputedServerNumberVersion = -1;
	private RemoteContentDescriptor mParent;

	public RemoteContentDescriptor(RemoteContentDescriptor parent, String identifier, String path,
			RemoteContentDownloadMode mode) {
		mParent = parent;
		setIdentifier(identifier);
		setPath(path);
		setMode(mode);
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setMode(RemoteContentDownloadMode mode) {
		mMode = mode;
	}

	public RemoteContentDownloadMode getMode() {
		return mMode;
	}

	public boolean isFolder() {
		return mIsFolder;
	}

	public RemoteContentDescriptor getParent() {
		return mParent;
	}
	/**
	 * Makes this node a folder and drops any provider. defineProvider does the reverse, so
	 * whichever of the two is called last wins.
	 */
	public void defineSubDescriptors(ArrayList<RemoteContentDescriptor> descriptors) {
		mSubDescriptors = descriptors;
		mProvider = null;
		mIsFolder = true;
	}

	public void defineProvider(RemoteContentDownloadProvider provider) {
		mSubDescriptors = null; 
		mProvider = provider;
		mIsFolder = false;
	}

	public ArrayList<RemoteContentDescriptor> getSubDescriptors() {
		return mSubDescriptors;
	}

	public RemoteContentDownloadProvider getProvider() {
		return mProvider;
	}


	/**
	 * Returns false for every node.
	 */
	public boolean exists() {


		return false;

	}

	/**
	 * Returns true or throws. A folder listed in the listener's ignore flags returns true without
	 * visiting its children. Otherwise each child is checked in order, and a child's exception
	 * propagates unchanged.
	 */
	public boolean checkReadyToUse(RemoteDataManagerListener listener) throws NotReadyToUseException {
		boolean result = false;
		if (isFolder()) {
			result = true;

			int count = 0;
			boolean ready;
			if ((RemoteDataManager.getInstance().getIgnoreFlags().get(listener) == null)
					|| !RemoteDataManager.getInstance().getIgnoreFlags().get(listener).contains(getCompleteIdentifier())) {
				for (int i=0;i<getSubDescriptors().size();i++) {
					RemoteContentDescriptor rcd = getSubDescriptors().get(i);
					ready = rcd.checkReadyToUse(listener);
					if (!ready) 
						throw new NotReadyToUseException(getCompleteIdentifier(), NotReadyToUseException.Status.NoData);
					else count ++;
				}
				result = (count == getSubDescriptors().size());
			}
		}
		else {
			if ((RemoteDataManager.getInstance().getIgnoreFlags().get(listener) != null) &&
					RemoteDataManager.getInstance().getIgnoreFlags().get(listener).contains(getCompleteIdentifier())) {
				result = true;
			}
			else {
				try {
					// A WirelessOnly leaf without Wi-Fi counts as ready without any file or server
					// check.
					if ((getMode() == RemoteContentDownloadMode.WirelessOnly) &&
							!FenvelinConnectivityManager.getInstance().isWifiEnabled()) {
						result = true;

					}
					else {

						// construct the path of the file to check locally whether it exists or not
						String pathWhereToCheckLocal = getCompletePath();
						pathWhereToCheckLocal += "/__version.txt";
						
						String clientNumberVersion = FileUtils.getStringFromFile(new File(StorageOptions.getCurrentStoragePath() +
								File.separator +
								S.getStorageDirName() +
								File.separator +
								"moredata" +
								File.separator +
								pathWhereToCheckLocal));

						int serverNumberVersion = -1;

						// Check if any update is available for the file
						try {
							// A failed fetch leaves -1, which the comparison below treats as "keep
							// the local copy".
							serverNumberVersion = obtainServerNumberVersion();
							
						}
						catch (Exception e) {
							// nothing to do, an unknown server version keeps the local one
						}
						
						// couldn't determine local version number
							if (clientNumberVersion == null) {
								throw new Exception("Error while trying to compare version numbers");
							}
							
							// couldn't determine server version number. Local one is preferred, so we don't throw any exception.
						if (serverNumberVersion == -1) {
						
						}
						else {							
							// check if the client number version is inferior to the server one
							if (Integer.parseInt(clientNumberVersion) < serverNumberVersion) {
								throw new NotReadyToUseException(getCompleteIdentifier(), NotReadyToUseException.Status.UpdateAvailable);
							}
						}
						result = true;
					}


				}
				catch (Exception e) {
					// An exact class comparison lets UpdateAvailable pass through; any other
					// failure, such as a missing version file, becomes NoData.
					if (e.getClass() == NotReadyToUseException.class)
						throw (NotReadyToUseException)e;
					
					result = false;

					throw new NotReadyToUseException(getCompleteIdentifier(), NotReadyToUseException.Status.NoData);
				}


			}
		}

		return result;
	}


	/**
	 * Finds a node by a "_"-joined identifier. With two or more parts, the first part is dropped
	 * without comparing it to this node, and the remainder is passed to each child until one
	 * returns a match. For example, "root_trails_x" on the root asks its children for "trails_x",
	 * and they ask theirs for "x". With a single part, the result is this node if the identifier
	 * matches, else a direct child with that identifier, else null.
	 */
	public RemoteContentDescriptor getSubIdentifier(String identifier) {
		RemoteContentDescriptor descriptor = null;
		String[] superIdentifiers = identifier.split("_");
		if (superIdentifiers.length >= 2) {
			String childIdentifier = identifier.substring(superIdentifiers[0].length() + 1, identifier.length());

			ArrayList<RemoteContentDescriptor> descriptors = getSubDescriptors();



			if (descriptors != null)
			for (RemoteContentDescriptor child : descriptors) {
				descriptor = child.getSubIdentifier(childIdentifier);

				if (descriptor != null)
					break;
			}
		}
		else {

			if (!identifier.equals(getIdentifier())) {

				ArrayList<RemoteContentDescriptor> descriptors = getSubDescriptors();


				if (descriptors != null)
				for (RemoteContentDescriptor child : descriptors) {
					if (child.getIdentifier().equals(identifier)) {
						descriptor = child;
						break;
					}
				}
			}
			else descriptor = this;
		}

		return descriptor;
	}

	/**
	 * A root path "tours" with a child "paris" gives "tours/paris"; a root's path is used as is.
	 */
	public String getCompletePath() {
		String id = getPath();
		if (getParent() != null)
			id = getParent().getCompletePath() + "/" + id;
		return id;
	}

	/**
	 * The same walk with "_", e.g. "root_trails_x"; getSubIdentifier splits on that separator.
	 */
	public String getCompleteIdentifier() {
		String id = getIdentifier();
		if (getParent() != null)
			id = getParent().getCompleteIdentifier() + "_" + id;
		return id;
	}

	public void installNewVersionNumber() throws Exception {
		String rootFolder = StorageOptions.getCurrentStoragePath() +
			File.separator +
			S.getStorageDirName() +
			File.separator +
			"moredata";
		
		String specificFolder = getCompletePath();
		String versionNumberFile = "__version.txt";
		// The node's folder has to exist already, for instance from installFileSystemDirectory,
		// because FileWriter does not create parent directories.
		File file = new File(rootFolder + File.separator + specificFolder + File.separator + versionNumberFile);
		if (file.exists())
			 file.delete();

		Writer writer = new FileWriter(file);
		writer.write(""+mLastComputedServerNumberVersion);
		writer.close();
	}

	public void installFileSystemDirectory() {
		String rootFolder = StorageOptions.getCurrentStoragePath() +
		File.separator +
		S.getStorageDirName() +
		File.separator +
		"moredata";
		String specificFolder = getCompletePath();
		GLog.i("RemoteContentDescriptor", "Installing folders : " + rootFolder + File.separator + specificFolder);
		File folder = new File(rootFolder + File.separator + specificFolder);
		// mkdirs also creates any missing parent folders along the complete path.
		folder.mkdirs();
	}

	public int obtainServerNumberVersion() throws Exception {
		// A reply that is not a number makes parseInt throw before the field is updated, so the
		// last good server version stays stored.
		String serverNumberVersion = HttpUtils.getStringFromURL(getProvider().getVersionNumberURL(), 10);
		mLastComputedServerNumberVersion = Integer.parseInt(serverNumberVersion);
		return Integer.parseInt(serverNumberVersion);
	}
}
