/*
 * Turns debug mode on when the stored "weigth" integer equals a fixed code, or when the stored
 * username is one of five fixed names.
 */
package com.fenvelin.debug;

import com.fenvelin.libs.managers.PreferencesManager;

public class Debug {

    private static int SECRET_CODE = 4031;

    public static boolean isDebug() {

        // The default of 70 never equals the code, so an unset preference falls through to the
        // username check.
        if( PreferencesManager.getInstance().getIntForPreference( "weigth", 70 ) == SECRET_CODE ) {
            return true;
        }

        // Or login check
        String username = PreferencesManager.getInstance().getStringForPreference("username", "");
        if( username.equals("dev_alpha") || username.equals("dev_beta") || username.equals("dev_gamma") || username.equals("dev_delta") || username.equals("dev_epsilon")  ) {
            return true;
        }

        return false;
    }

}
