/*
 * Pads leading and trailing zero runs in place like ContinuousPadder. Each side is filled instead
 * with the mean of up to windowLength/2 samples next to the first or last nonzero value.
 */
package mr.go.sgfilter;

public class MeanValuePadder implements Preprocessor{

    private int windowLength;
    private boolean paddingLeft = true, paddingRight = true;

    public MeanValuePadder(int windowLength){
        // Negative lengths are rejected here, in the other constructor and in setWindowLength.
        if(windowLength < 0) throw new IllegalArgumentException("windowLength < 0");
        this.windowLength = windowLength;
    }

    public MeanValuePadder(int windowLength, boolean paddingLeft, boolean paddingRight){
        if(windowLength < 0) throw new IllegalArgumentException("windowLength < 0");
        this.windowLength = windowLength;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    public void apply(final double[] data){
        int l = 0, r = 0, i, m;
        final int n = data.length;
        double sum;

        if(paddingLeft){
            for(i = 0; i < n; i++)
                if(data[i] != 0){
                    l = i;
                    break;
                }

            sum = 0;
            // The left mean spans indices l up to l+windowLength/2, capped at the array end. For
            // example, window 5 and {0,2,4,6} give l=1 and m=3, averaging 2 and 4 to set
            // data[0]=3.
            m = Math.min(windowLength / 2 + l, n);
            for(i = l; i < m; i++) sum += data[i];
            sum /= m - l;

            for(i = 0; i < l; i++) data[i] = sum;
        }

        if(paddingRight){
            for(i = n - 1; i >= 0; i--)
                if(data[i] != 0){
                    r = i;
                    break;
                }

            sum = 0;
            // The right mean walks back from r over at most windowLength/2 samples, capped at r+1
            // so it stays at index 0 or above. For example, window 5 and {1,3,5,0} give r=2 and
            // m=2, averaging 5 and 3 to set data[3]=4.
            m = Math.min(windowLength / 2, r + 1);
            for(i = 0; i < m; i++) sum += data[r - i];
            sum /= m;

            for(i = r + 1; i < n; i++) data[i] = sum;
        }
    }

    public int getWindowLength(){
        return windowLength;
    }

    public boolean isPaddingLeft(){
        return paddingLeft;
    }

    public boolean isPaddingRight(){
        return paddingRight;
    }

    public void setPaddingLeft(boolean paddingLeft){
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(boolean paddingRight){
        this.paddingRight = paddingRight;
    }

    public void setWindowLength(int windowLength){
        if(windowLength < 0) throw new IllegalArgumentException("windowLength < 0");
        this.windowLength = windowLength;
    }
}
