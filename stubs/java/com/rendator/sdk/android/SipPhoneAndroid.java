// Stands in for the SDK's Android phone: keeps the context that its modules need.

package com.rendator.sdk.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.rendator.sdk.Log;
import com.rendator.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {

    public interface PermissionsCallback {
        void requestPermissions( int requestId, String[] permissions );
    }

    /** Asked by the modules for a missing permission; the app forwards the answer to onRequestPermissionsResult. */
    public static PermissionsCallback mPermissionsCallback = new PermissionsCallback() {
        @Override
        public void requestPermissions( int requestId, String[] permissions ) {
            Log.w( "SipPhoneAndroid", "permission needed: " + java.util.Arrays.toString( permissions ) );
        }
    };

    private final Context context;

    private SipPhoneAndroid( Context context ) {
        this.context = context;
    }

    public static SipPhoneAndroid create( Context context ) {
        return new SipPhoneAndroid( context.getApplicationContext() );
    }

    Context getContext() {
        return context;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        for ( int i = 0; i < permissions.length && i < grantResults.length; i++ ) {
            if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                AudioDeviceState.Instance( context ).onPermissionGranted( requestCode, permissions[i] );
                if ( Manifest.permission.CAMERA.equals( permissions[i] ) ) {
                    // the cameras can be listed now
                    SipVideoAndroid.get( this ).queryDeviceList();
                }
            }
        }
    }
}
