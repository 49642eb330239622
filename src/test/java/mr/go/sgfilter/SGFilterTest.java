/*
 * Checks the Savitzky-Golay weights for a quadratic over two points on each side. Smoothing with
 * them must leave a parabola unchanged and turn a lone spike into the weights themselves, and
 * coefficients made for another window must be refused.
 */
package mr.go.sgfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SGFilterTest {

	@Test
	public void quadraticCoefficientsOverFivePoints() {
		// the classic Savitzky-Golay weights (-3, 12, 17, 12, -3) / 35
		double[] c = SGFilter.computeSGCoefficients(2, 2, 2);
		assertArrayEquals(new double[] { -3 / 35d, 12 / 35d, 17 / 35d, 12 / 35d, -3 / 35d }, c, 1e-9);
	}

	@Test
	public void keepsAPolynomialOfItsDegreeAndSmoothsNoise() {
		SGFilter f = new SGFilter(2, 2);
		double[] c = SGFilter.computeSGCoefficients(2, 2, 2);
		float[] parabola = new float[9];
		for (int i = 0; i < 9; i++)
			parabola[i] = i * i;
		float[] pads = { 4, 1 }; // the parabola's values at -2 and -1
		// 81 and 100 are the parabola's values at 9 and 10, so every point, including the edges,
		// sees exact neighbours.
		float[] right = { 81, 100 };
		float[] s = f.smooth(parabola, pads, right, c);
		for (int i = 0; i < 9; i++)
			assertEquals(i * i, s[i], 1e-3);

		float[] spike = { 0, 0, 0, 0, 35, 0, 0, 0, 0 };
		s = f.smooth(spike, new float[0], new float[0], c);
		// A spike of 35, scaled by weights over 35, gives 17 at its own place, 12 one step away
		// and -3 two steps away.
		assertEquals(17, s[4], 1e-4);
		assertEquals(12, s[3], 1e-4);
		assertEquals(-3, s[2], 1e-4);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesCoefficientsOfAnotherWindow() {
		// SGFilter(5, 5) sets a wider window than the five coefficients made by (2, 2, 2), so
		// smooth must throw.
		new SGFilter(5, 5).smooth(new float[] { 1, 2, 3 }, new float[0], new float[0], SGFilter.computeSGCoefficients(2, 2, 2));
	}
}
