/*
 * Builds a fixed list of four trails, with -1 marking a missing value, and checks the Tracks sort
 * methods, the selection by activity and the numbering of local trails. The sort methods return
 * the Tracks they sort. A gold ordering leaves a setting that changes where later sorts place
 * trails.
 */
package com.fenvelin.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sorting and selecting trails of a list. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

	private static Track track(int id, int rating, int difficulty, int activity) {
		Track t = new Track();
		t.setTrailID(id);
		t.setRating(rating);
		t.setDifficulty(difficulty);
		t.setActivity(activity);
		return t;
	}

	private static String ids(Tracks tracks) {
		StringBuilder sb = new StringBuilder();
		for (Track t : tracks.getTracks())
			sb.append(t.getTrailID()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Trail 2 has no difficulty and trail 3 no rating, both marked -1; trail 4 has activity 0.
	 */
	private static Tracks sample() {
		Tracks tracks = new Tracks();
		tracks.addTrack(track(1, 2, 3, 1));
		tracks.addTrack(track(2, 5, -1, 5));
		tracks.addTrack(track(3, -1, 0, 1));
		tracks.addTrack(track(4, 4, 1, 0));
		return tracks;
	}

	@Test
	public void trailsWithoutAValueStayLastInBothDirections() {
		// Difficulty down orders the values 0, 1, 3 (trails 3, 4, 1) and difficulty up orders 3,
		// 1, 0 (trails 1, 4, 3); trail 2, with -1, ends both. Star up orders ratings 5, 4, 2 and
		// puts trail 3, with -1, last.
		assertEquals("3 4 1 2", ids(sample().orderOnDifficultyDown()));
		assertEquals("1 4 3 2", ids(sample().orderOnDifficultyUp()));
		assertEquals("2 4 1 3", ids(sample().orderOnStarUp()));
	}

	@Test
	public void afterGoldUpGoldMedalsStayFirst() {
		Tracks tracks = sample();
		tracks.orderOnGoldUp();
		// After orderOnGoldUp, trails 4 and 2 lead the difficulty sort ahead of 3 and 1, and
		// orderOnGoldDown brings back the plain difficulty order.
		assertEquals("4 2 3 1", ids(tracks.orderOnDifficultyDown()));
		tracks.orderOnGoldDown();
		assertEquals("3 4 1 2", ids(tracks.orderOnDifficultyDown()));
	}

	@Test
	public void typeZeroSelectsEveryTrail() {
		assertEquals("1 3", ids(sample().getTracks(1)));
		// Type 1 picks trails 1 and 3 by activity, while 0 matches all four, whatever their own
		// activity.
		assertEquals("1 2 3 4", ids(sample().getTracks(0)));
	}

	@Test
	public void localIdsGoDownFromMinusOne() {
		Tracks tracks = new Tracks();
		// With no local trail the next id is -1; otherwise it is one below the lowest id, and
		// positive ids play no part, so -4 gives -5.
		assertEquals(-1, tracks.getNextLocalTrailId());
		tracks.addTrack(track(1001, 0, 0, 0));
		tracks.addTrack(track(-4, 0, 0, 0));
		assertEquals(-5, tracks.getNextLocalTrailId());
	}
}
