/*
 * Reads the auto-start flag from the "settings" preferences when a broadcast arrives. If the flag
 * is on and the action is boot completed, it starts BriaVoipService with an extra naming this
 * receiver as the source. Nothing at all happens on builds where Utils.isGoodDynamicsBuild() is
 * true.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;

/**
 * Starts the BriaVoipService on boot when auto start is enabled in the settings.
 */
public class BriaServiceManager extends BroadcastReceiver {

	private static final String LOG_TAG = BriaServiceManager.class.getSimpleName();

	/**
	 * Static, so if the preferences object is null, the value read by an earlier broadcast in the
	 * same process is kept and used.
	 */
	private static boolean bAutoStartOnBoot = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	UtilsController.init(context, false);
		if (!Utils.isGoodDynamicsBuild()) {
			SharedPreferences prefs = Factories.getIOFactory().getSharedPreferences(context, "settings", Context.MODE_PRIVATE);
			if (prefs != null) {
				// The flag is stored as a string, and a missing key yields "false";
				// Boolean.parseBoolean returns true only for "true", ignoring case.
				bAutoStartOnBoot = Boolean.parseBoolean(prefs.getString("OtherSettings_AutoStartOnBoot", "false"));
			}
			AndroidLog.d(LOG_TAG, "onReceive() AutoStartOnBoot = " + bAutoStartOnBoot);
			if (bAutoStartOnBoot && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				startService();
			} else {
				// Reached both for actions other than boot completed and when the flag is off.
				AndroidLog.e(LOG_TAG, "onReceive() Received unexpected intent: " + intent.toString());
			}
		}
    }
    
    private void startService()
    {
        final Intent newServiceIntent = new Intent(Utils.getContext(), BriaVoipService.class);
        
        newServiceIntent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + " intSrcThis=" + this);
        
        Utils.getContext().startService(newServiceIntent);
    }
}
