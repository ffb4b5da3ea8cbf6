/*
 * Holds static entry points for setting a state listener, starting a fragment and configuring UI
 * drawables. Each of them does nothing here.
 */
package com.lanvino.common.mdm.gd;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;

public class GoodLibraryWrapper {
    private static final String LOG_TAG = GoodLibraryWrapper.class.getSimpleName();

    public static void setGoodStateListener(IGoodStateListenerWrapper listener) {
        //NO OP
    }

    public static void startGdFragment(Activity activity) {
        //NO OP
    }

    public static void configureGdUi(Drawable drawable, Drawable drawableSwitch, int accentColor) {
        //NO OP
    }

    /**
     * Always returns a fixed empty string.
     */
    public static String getGoodSdkVersion() {
        return "";
    }


}
