package com.fenvelin.libs.util;

import android.content.Context;
import android.os.PowerManager;

import com.fenvelin.libs.app.App;

/**
 * This classes is used to enable or disable the{@link PowerManager} functions
 *
 */
public class PowerUtils {
    private static PowerManager.WakeLock cpulock=null;//this is for cpu sleep
    private static boolean cpusleepenabled=true;

    public PowerUtils(){

    }

    /**
     * This method enables or disables the SLEEP MODE of the CPU
     * @param enabled boolean
     */
    public synchronized static void setCPUSleepEnabled(boolean enabled){
        // Only a change of state touches the lock, so acquire and release stay paired across
        // repeated calls.
        if(enabled!=cpusleepenabled){//we need a change
            if(cpulock==null){//init lock
                // A partial lock keeps the CPU awake while the screen may still turn off.
                cpulock =  ((PowerManager) App.getApplication().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpulock"); 
            }

            if(enabled){
            	GLog.i("powerutils", "enabling CPU sleep");
                cpulock.release();//release lock
            }
            else{
            	GLog.i("powerutils", "disabling CPU sleep");
             	cpulock.acquire();//acquire lock

            }
            cpusleepenabled=enabled;
        }
    }

    /**
     * Returns if the CPU is allowed sleep mode
     * @return boolean
     */
    public synchronized static boolean isCPUSleepEnabled(){
    	return cpusleepenabled;
    }
}
