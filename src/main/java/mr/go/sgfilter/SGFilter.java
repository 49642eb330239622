/*
 * Builds Savitzky-Golay weights once with computeSGCoefficients and applies them with smooth,
 * whose window is fixed by this filter's nl and nr. smooth pads the data, runs the appended
 * preprocessors over the padded copy, then takes a weighted sum over each window.
 */
package mr.go.sgfilter;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Savitzky-Golay smoothing: each value is replaced by the value at that point of the polynomial of
 * the given degree that best fits (least squares) the nl points on its left, the point itself and
 * the nr points on its right. The fit reduces to a weighted sum with coefficients that depend only
 * on nl, nr and the degree.
 */
public class SGFilter {

    private final int nl;
    private final int nr;
    private final List<Preprocessor> preprocessors = new ArrayList<Preprocessor>();

    public SGFilter(int nl, int nr) {
        if (nl < 0 || nr < 0)
            throw new IllegalArgumentException("nl < 0 or nr < 0");
        this.nl = nl;
        this.nr = nr;
    }

    /**
     * Coefficients c[0..nl+nr], c[nl + k] weighting the neighbour at offset k (from -nl to nr): the
     * first row of (A^T A)^-1 A^T, where A[k][j] = k^j is the design matrix of the polynomial fit.
     */
    public static double[] computeSGCoefficients(int nl, int nr, int degree) {
        // The fit needs at least degree + 1 points, which nl + nr >= degree guarantees; with
        // fewer, A^T A could not be inverted.
        if (nl < 0 || nr < 0 || nl + nr < degree || degree < 0)
            throw new IllegalArgumentException("bad arguments");
        int n = nl + nr + 1;
        Matrix a = new Matrix(n, degree + 1);
        for (int k = -nl; k <= nr; k++) {
            for (int j = 0; j <= degree; j++) {
                // Math.pow(0, 0) is 1, so the centre row starts with 1 like the others.
                a.set(k + nl, j, Math.pow(k, j));
            }
        }
        Matrix fit = a.transpose().times(a).inverse().times(a.transpose());
        double[] res = new double[n];
        for (int i = 0; i < n; i++) {
            // Only row 0 is needed, because the smoothed value is the polynomial at offset 0,
            // which is its constant term. Example: nl = nr = 1 with degree 0 makes A a column of
            // ones and (A^T A)^-1 = 1/3, so every weight is 1/3, a plain moving average.
            res[i] = fit.get(0, i);
        }
        return res;
    }

    public void appendPreprocessor(Preprocessor p) {
        preprocessors.add(p);
    }

    /**
     * Smooths data with the given coefficients (length nl+nr+1). Values missing on the left or
     * right of data are taken from leftPad (its last value next to data[0]) and rightPad (its
     * first value next to the last of data); beyond the pads the nearest end value is repeated.
     * The preprocessors run first, in the order they were appended.
     */
    public float[] smooth(float[] data, float[] leftPad, float[] rightPad, double[] coeffs) {
        if (coeffs.length != nl + nr + 1)
            throw new IllegalArgumentException("coeffs.length != nl + nr + 1");
        int n = data.length;
        int lp = leftPad == null ? 0 : leftPad.length;
        int rp = rightPad == null ? 0 : rightPad.length;
        double[] all = new double[lp + n + rp];
        for (int i = 0; i < lp; i++)
            all[i] = leftPad[i];
        for (int i = 0; i < n; i++)
            all[lp + i] = data[i];
        for (int i = 0; i < rp; i++)
            all[lp + n + i] = rightPad[i];
        // The preprocessors work on the padded copy, so the caller's arrays stay as they were.
        for (Preprocessor p : preprocessors)
            p.apply(all);

        float[] res = new float[n];
        for (int i = 0; i < n; i++) {
            double sum = 0;
            for (int k = -nl; k <= nr; k++) {
                // Clamping repeats the end values: with nl = 2, no left pad and i = 0, offsets -2
                // and -1 both read all[0].
                int idx = Math.min(Math.max(lp + i + k, 0), all.length - 1);
                sum += coeffs[k + nl] * all[idx];
            }
            res[i] = (float) sum;
        }
        return res;
    }
}
