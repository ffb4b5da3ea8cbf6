package com.lanvino.common.util.device;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The device's display, as the context's resources describe it at the time of each call (so the
 * width and height follow the current orientation).
 */
public class Screen {
    private final Context mContext;

    public Screen(Context context) {
        mContext = context;
    }

    public DisplayMetrics getDisplayMetrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    public int getScreenWidthInPixels() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeightInPixels() {
        return getDisplayMetrics().heightPixels;
    }

    public int getScreenDensityDpi() {
        return getDisplayMetrics().densityDpi;
    }
}
