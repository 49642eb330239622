/*
 * Keeps the help files in the Help storage folder in step with a server. checkVersion compares the
 * integer in version.txt with the stored helpversion preference. When the server's value is
 * higher, it records that value in pendingHelpVersion and calls DownloadHelp. DownloadHelp fetches
 * each name listed in files.txt and only then stores localhelp and the new version. Exceptions are
 * swallowed, so a download that throws leaves the preferences unchanged.
 */
package com.fenvelin.libs;

import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HelpDownloader
{
	private static int pendingHelpVersion = 0;

	public static void checkVersion()
	{
		try
		{
			FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
			if (conn.isConnectionEnabled())
			{
				int helpversion = FenvelinApplication.getPreferences().getInt("helpversion", 0);
				// Check Version
				byte[] buffer = HttpUtils.download("https://" + FenvelinApplication.getApplication().getString(com.sity.R.string.static_url) + "/help_android/version.txt");
				if (buffer != null)
				{
					String file = new String(buffer);
					// The body must be a bare integer; any other text throws
					// NumberFormatException, which is caught below, and no download starts. For
					// example, stored 3 and server 4 starts a download.
					int version = Integer.parseInt(file);
					if (helpversion < version)
					{
						pendingHelpVersion = version;
						DownloadHelp();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve .. and links, and the trailing separator stops a sibling such as
	 * Help2 from matching Help.
	 */
	private static boolean isInsideDirectory(File dir, File f) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	private static void checkDir()
	{
		File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "Help");
		if (!file.exists())
		{
			file.mkdir();
		}
	}

	public static void DownloadHelp()
	{
		FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
		if (conn.isConnectionEnabled())
		{

			MessagesManager.showToastMessage(FenvelinApplication.getApplication(), com.sity.R.string.helpdownload);
			SharedPreferences settings = FenvelinApplication.getPreferences();

			try
			{
				checkDir();
				String baseUrl = "https://" + FenvelinApplication.getApplication().getString(com.sity.R.string.static_url) + "/help_android/";
				byte[] buffer = HttpUtils.download(baseUrl + "files.txt");
				String files[] = new String(buffer).split(";");
				File helpDir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "Help");
				for (int i = 0; i < files.length; i++)
				{
					File f = new File(helpDir, files[i]);
					// Listed names that resolve outside Help, such as ../x, are skipped.
					if (!isInsideDirectory(helpDir, f))
						continue;
					buffer = HttpUtils.download(baseUrl + files[i]);
					// A file whose download returns null is skipped, yet localhelp is still set to
					// true afterwards.
					if (buffer != null)
					{
						if (!f.exists())
							f.createNewFile();
						FileOutputStream out = new FileOutputStream(f);
						out.write(buffer);
						out.close();
					}
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("localhelp", true);
				// pendingHelpVersion is 0 until checkVersion finds a newer server version; at 0
				// the stored helpversion is left unchanged.
				if (pendingHelpVersion > 0)
					editor.putInt("helpversion", pendingHelpVersion);
				editor.commit();

			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
			}
			MessagesManager.hideLastToastMessage();

		}

	}

}
