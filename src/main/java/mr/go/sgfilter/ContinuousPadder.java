/*
 * Fills the leading and trailing zero runs of an array in place with the nearest nonzero value.
 * Each side can be switched on or off.
 */
package mr.go.sgfilter;

public class ContinuousPadder implements Preprocessor{

    private boolean paddingLeft = true, paddingRight = true;

    public ContinuousPadder(){}

    public ContinuousPadder(boolean paddingLeft, boolean paddingRight){
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
    }

    public void apply(final double[] data){
        int l = 0, r = 0;
        final int n = data.length;
        int i;

        // The scan finds the first nonzero index l. For example, {0,0,3,5} gives l=2 and becomes
        // {3,3,3,5}. An all-zero array leaves l at 0, so nothing changes.
        if(paddingLeft){
            for(i = 0; i < n; i++)
                if(data[i] != 0){
                    l = i;
                    break;
                }

            final double y0 = data[l];
            for(i = 0; i < l; i++) data[i] = y0;
        }

        // Mirrors the left pass from the end: {4,6,0} gives r=1 and becomes {4,6,6}.
        if(paddingRight){
            for(i = n - 1; i >= 0; i--)
                if(data[i] != 0){
                    r = i;
                    break;
                }

            final double ynr = data[r];
            for(i = r + 1; i < n; i++) data[i] = ynr;
        }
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
}
