/*
 * Stand-in for net.hockeyapp.android.LocaleManager of HockeySDK 4, which the served HockeySDK 5.2.0
 * no longer has. In 4 it loaded the texts of the crash dialog for the device's language; 5 takes
 * them from its own Android resources, so there is nothing left to load.
 */
package net.hockeyapp.android;

import android.content.Context;

public class LocaleManager {

    public static void initialize(Context context) {
    }
}
