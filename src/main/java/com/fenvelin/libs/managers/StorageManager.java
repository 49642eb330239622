/*
 * Reports free space on the current storage path in megabytes, with an optional cached read.
 * getFreeStorageSpace() queries StatFs, stores the result in a shared field and resets the call
 * counter. The cached variant returns that field, refreshing it first when it has never been set
 * or when more than MAX_REQUESTS_BEFORE_DISK_CHECK cached calls have passed. isFreeSpaceFor
 * queries directly and leaves the cache untouched.
 */
package com.fenvelin.libs.managers;

import android.os.StatFs;

import com.fenvelin.libs.StorageOptions;

public class StorageManager
{

	public static final int MINAVAILABLESIZE_FOR_DOWNLOAD = 10;
	/**
	 * Integer division: 10 / 2 = 5.
	 */
	public static final int MINAVAILABLESIZE_FOR_LAUNCH = MINAVAILABLESIZE_FOR_DOWNLOAD/2;
	private static double lastavailabledisksize=-1;
	public static final int MAX_REQUESTS_BEFORE_DISK_CHECK=20;
	private static int nrequests=0;

	public static double getFreeStorageSpace(boolean cached)
	{
		if (cached)
		{
			nrequests++;
			// -1 marks "never measured". After a failed read the value stays -1 and the counter is
			// not reset, so this call returns -1.
			if (lastavailabledisksize==-1 || nrequests>MAX_REQUESTS_BEFORE_DISK_CHECK)
				getFreeStorageSpace();
			return lastavailabledisksize;
		}
		else
		{
			return getFreeStorageSpace();
		}
	}

    static public double getFreeStorageSpace()
    {
        try
        {
            StatFs stats = new StatFs(StorageOptions.getCurrentStoragePath());
            // Bytes divided by 1048576 give MiB; for example, 4096-byte blocks × 256000 available
            // = 1048576000 bytes = 1000.
            lastavailabledisksize=((double) stats.getBlockSize() * (double) stats.getAvailableBlocks() / 1048576);
			nrequests=0;
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }

        return lastavailabledisksize;
    }
    
    static public boolean isFreeSpaceFor(int megaAvailableBytes){

        try
        {
            StatFs stats = new StatFs(StorageOptions.getCurrentStoragePath());
            double availsize=((double) stats.getBlockSize() * (double) stats.getAvailableBlocks() / 1048576);
            // Strictly greater, so an exact match returns false, as does any StatFs error.
            if (availsize > megaAvailableBytes)
                return true;
            else
                return false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
