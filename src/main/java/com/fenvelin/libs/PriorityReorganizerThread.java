/*
 * Runs on its own thread. It clears all author icon priorities, then marks as priority the icons
 * of the track rows from mFirstVisible to mLastVisible, inclusive. stopProcess sets a flag that is
 * checked once per row, so a stop ends the loop early but leaves any icons already marked.
 */
package com.fenvelin.libs;

import com.fenvelin.adapters.AuthorIcon;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.parser.Tracks;

public class PriorityReorganizerThread extends Thread
{
	int mFirstVisible, mLastVisible;
	Tracks mTracks;
	boolean mContinue = true;
	public PriorityReorganizerThread(int firstVisible, int lastVisible, Tracks tracks)
	{
		super();
		mFirstVisible = firstVisible;
		mLastVisible = lastVisible;
		mTracks = tracks;
	}
	@Override
	public void run()
	{
		AuthorIconManager.getInstance().resetPriority();
		// Set visible ones to priority.
		for (int i = mFirstVisible ; i <= mLastVisible && mContinue ; i++ )
		{
			String username = mTracks.getTrack(i).getUsername();
			AuthorIcon ai = AuthorIconManager.getInstance().getForUsername(username);
			if ( ai != null )
				ai.setPriority(true);
		}
	}
	/**
	 * Stops the process.
	 */
	public void stopProcess()
	{
		mContinue = false;
	}
}
