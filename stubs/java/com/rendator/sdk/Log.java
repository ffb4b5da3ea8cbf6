// Stands in for the SDK's log facade, over Android's log.

package com.rendator.sdk;

public final class Log {

    private Log() {}

    public static void v( String tag, String msg ) { android.util.Log.v( tag, msg ); }

    public static void d( String tag, String msg ) { android.util.Log.d( tag, msg ); }

    public static void i( String tag, String msg ) { android.util.Log.i( tag, msg ); }

    public static void w( String tag, String msg ) { android.util.Log.w( tag, msg ); }
}
