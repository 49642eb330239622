/*
 * Keeps trails in an ordered Vector and offers lookup by id, filtering by sport type, ids for
 * local trails and in-place sorting. Every sort goes through order, which adds the gold-first rule
 * while goldFirst is set. That flag is serialised with the list, so a saved list keeps its
 * gold-first mode.
 */
package com.fenvelin.parser;

import com.fenvelin.adapters.comparators.DifficultyComparator;
import com.fenvelin.adapters.comparators.DistanceComparator;
import com.fenvelin.adapters.comparators.DurationComparator;
import com.fenvelin.adapters.comparators.LengthComparator;
import com.fenvelin.adapters.comparators.RankingComparator;
import com.fenvelin.adapters.comparators.TrailDataComparator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A list of trails, stored serialised as tracklist.o, accountlist.o and locallist.o.
 * The orderOn...Down methods sort ascending, the orderOn...Up ones descending; they sort this list
 * in place and return it. After orderOnGoldUp, gold-medal trails (rating above 3) stay first in
 * every later sort, until orderOnGoldDown.
 */
public class Tracks implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * getTracks() returns this Vector as is, so callers that change it change this list.
	 */
	private Vector<Track> tracks = new Vector<Track>();
	private boolean goldFirst = false;

	public void addTrack(Track track) {
		tracks.add(track);
	}

	public int getSize() {
		return tracks.size();
	}

	public Track getTrack(int index) {
		return tracks.get(index);
	}

	/** The first trail with this id, or null. */
	public Track getTrackById(int trailID) {
		// Linear scan. With duplicate ids only the first match is found, so removeTrack and
		// renameTrack act on that one alone.
		for (Track track : tracks) {
			if (track.getTrailID() == trailID)
				return track;
		}
		return null;
	}

	public Vector<Track> getTracks() {
		return tracks;
	}

	/** A new list holding the trails of this sport type; type 0 stands for any type. */
	public Tracks getTracks(int type) {
		// The new list holds the same Track objects, so renaming a trail in it changes it here
		// too.
		Tracks result = new Tracks();
		for (Track track : tracks) {
			if (type == 0 || track.getActivity() == type)
				result.addTrack(track);
		}
		return result;
	}

	/** Removes the first trail with this id. */
	public void removeTrack(int trailID) {
		Track track = getTrackById(trailID);
		if (track != null)
			tracks.remove(track);
	}

	public void renameTrack(int trailID, String name) {
		Track track = getTrackById(trailID);
		if (track != null)
			track.setName(name);
	}

	/** Local trails (imported or recorded) get negative ids: one below the lowest id held, -1 at first. */
	public int getNextLocalTrailId() {
		// Starting at 0 keeps the result negative: ids 120, -1 and -3 give -4, and only positive
		// ids or an empty list give -1.
		int lowest = 0;
		for (Track track : tracks) {
			lowest = Math.min(lowest, track.getTrailID());
		}
		return lowest - 1;
	}

	private Tracks order(final Comparator<Track> comparator) {
		// Collections.sort is stable, so trails that the comparator calls equal keep the order of
		// the previous sort.
		Collections.sort(tracks, new Comparator<Track>() {
			public int compare(Track t1, Track t2) {
				// With goldFirst set, a gold trail goes before a non-gold one whatever the
				// comparator says; the comparator only orders trails within each group.
				if (goldFirst && isGold(t1) != isGold(t2))
					return isGold(t1) ? -1 : 1;
				return comparator.compare(t1, t2);
			}
		});
		return this;
	}

	private static boolean isGold(Track track) {
		return track.getRating() > 3;
	}

	public Tracks orderOnDifficultyDown() {
		return order(new DifficultyComparator(TrailDataComparator.COMPARATOR_ASCENT));
	}

	public Tracks orderOnDifficultyUp() {
		return order(new DifficultyComparator(TrailDataComparator.COMPARATOR_DESCENT));
	}

	public Tracks orderOnDistanceDown() {
		return order(new DistanceComparator(TrailDataComparator.COMPARATOR_ASCENT));
	}

	public Tracks orderOnDistanceUp() {
		return order(new DistanceComparator(TrailDataComparator.COMPARATOR_DESCENT));
	}

	public Tracks orderOnLenghtDown() {
		return order(new LengthComparator(TrailDataComparator.COMPARATOR_ASCENT));
	}

	public Tracks orderOnLenghtUp() {
		return order(new LengthComparator(TrailDataComparator.COMPARATOR_DESCENT));
	}

	public Tracks orderOnTimeDown() {
		return order(new DurationComparator(TrailDataComparator.COMPARATOR_ASCENT));
	}

	public Tracks orderOnTimeUp() {
		return order(new DurationComparator(TrailDataComparator.COMPARATOR_DESCENT));
	}

	public Tracks orderOnStarDown() {
		return order(new RankingComparator(TrailDataComparator.COMPARATOR_ASCENT));
	}

	public Tracks orderOnStarUp() {
		return order(new RankingComparator(TrailDataComparator.COMPARATOR_DESCENT));
	}

	public Tracks orderOnGoldUp() {
		goldFirst = true;
		// Because this comparator treats all trails as equal, the sort only moves gold trails to
		// the front, and stability keeps the earlier order inside both groups.
		return order(new Comparator<Track>() {
			public int compare(Track t1, Track t2) {
				return 0;
			}
		});
	}

	public Tracks orderOnGoldDown() {
		// Only clears the flag and does not sort again, so the gold trails stay first until the
		// next sort.
		goldFirst = false;
		return this;
	}
}
