/*
 * Replaces zeros lying strictly between the first and last nonzero samples by copying a
 * neighbouring value. Leading and trailing zero runs are left untouched.
 */
package mr.go.sgfilter;

public class ZeroEliminator implements Preprocessor{

    private boolean alignToLeft;

    public ZeroEliminator(){}

    public ZeroEliminator(boolean alignToLeft){
        this.alignToLeft = alignToLeft;
    }

    public void apply(double[] data){
        int l = 0, r = 0;
        final int n = data.length;
        int i;

        for(i = 0; i < n; i++)
            if(data[i] != 0){
                l = i;
                break;
            }

        for(i = n - 1; i >= 0; i--)
            if(data[i] != 0){
                r = i;
                break;
            }

        // Left alignment sweeps forward copying the previous value, so {1,0,0,4} becomes
        // {1,1,1,4}. Otherwise, including by default, the sweep runs backward and gives {1,4,4,4}.
        if(alignToLeft){
            for(i = l + 1; i < r; i++)
                if(data[i] == 0) data[i] = data[i - 1];
        }else
            for(i = r - 1; i > l; i--) if(data[i] == 0) data[i] = data[i + 1];

    }

    public boolean isAlignToLeft(){
        return alignToLeft;
    }

    public void setAlignToLeft(boolean alignToLeft){
        this.alignToLeft = alignToLeft;
    }
}
