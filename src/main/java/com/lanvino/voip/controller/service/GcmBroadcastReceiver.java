/*
 * Receives push intents under a wake lock and hands each one to GcmIntentService, first starting
 * BriaVoipService when no instance exists. On builds where Utils.isGoodDynamicsBuild() is true and
 * no instance exists, it launches GoodAuthActivity, keeps the intent in launchIntent and registers
 * mGDReceiver for the local "GdAuthIntent" broadcast. That receiver then starts the service and
 * forwards the saved intent. When an instance already exists, the intent goes straight to
 * GcmIntentService.
 */
package com.lanvino.voip.controller.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.mdm.GoodAuthActivity;

/**
 * This BroadcastReceiver receives GCM notifications as intents, starts the service if needed and re-dispatches the intent to GcmIntentService.
 */

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    private static final String LOG_TAG = GcmBroadcastReceiver.class.getSimpleName();
    
    /**
     * Unregisters itself on its first call, so one authentication broadcast dispatches the saved
     * intent once. It relies on launchIntent having been set in onReceive before registration.
     */
    private BroadcastReceiver mGDReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		startService(context);
    		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    		startGcmIntentService(context, launchIntent);
    	}
    };
    
    private Intent	launchIntent;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidLog.d(LOG_TAG, "GCM received intent: " + intent.getExtras().toString());

        if(BriaVoipService.Instance() == null) {
	        UtilsController.init(context, false);
	        if(Utils.isGoodDynamicsBuild()){
	        	// Authenticate first; the intent is dispatched once "GdAuthIntent" arrives
	        	launchIntent = intent;
				Intent startIntent = new Intent(context, GoodAuthActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	context.startActivity(startIntent);
	        	// Registered with the local broadcast manager, so only in-process broadcasts with
	        	// this action reach it.
	        	LocalBroadcastManager.getInstance(context).registerReceiver(mGDReceiver, new IntentFilter("GdAuthIntent"));
	        }
	        else {
	        	startService(context);
	        	startGcmIntentService(context, intent);
	        }
        }
        else {
        	startGcmIntentService(context, intent);
        }
    }
    
    private void startService(Context context)
    {
        final Intent newServiceIntent = new Intent(context, BriaVoipService.class);
		newServiceIntent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + " intSrcThis=" + this);
        context.startService(newServiceIntent);    	
    }
    
    /**
     * Reuses the received intent with only its component replaced, so its extras reach
     * GcmIntentService unchanged. startWakefulService holds the wake lock until GcmIntentService
     * calls completeWakefulIntent.
     */
    private void	startGcmIntentService(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = 
        		new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success back to the sender of the broadcast.
        setResultCode(Activity.RESULT_OK);    	
    }
}
