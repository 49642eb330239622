/*
 * Common contract for steps that rewrite a double array in place.
 */
package mr.go.sgfilter;

public interface Preprocessor{

    void apply(double[] data);
}
