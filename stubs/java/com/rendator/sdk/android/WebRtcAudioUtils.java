// Stands in for the SDK's audio device tables and checks; the tables hold no model-specific entries.

package com.rendator.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

public final class WebRtcAudioUtils {

    /** Audio source and playback stream per device model, where the defaults don't work. */
    public static final Map<String, Integer> DEFAULT_AUDIO_SOURCE = new HashMap<String, Integer>();
    public static final Map<String, Integer> DEFAULT_PLABACK_STREAM = new HashMap<String, Integer>();

    private WebRtcAudioUtils() {}

    public static boolean hasPermission( Context context, String permission ) {
        return context.checkPermission( permission, Process.myPid(), Process.myUid() ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isModeInCommunicationBlacklisted() {
        return false;
    }

    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return false;
    }
}
