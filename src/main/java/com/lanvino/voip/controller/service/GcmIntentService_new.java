/*
 * Receives push messages through GcmListenerService when PushController.PUSH_METHOD is not 1. A
 * non-empty message is dumped to standard output. Then, if the controllers exist, the message is
 * accepted only when the sender equals the stored PushGcmProjectId setting. An accepted message
 * whose "cpc" field is the contents-available event schedules a provisioning refresh.
 */
package com.lanvino.voip.controller.service;

import android.os.Bundle;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.AndroidLog;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

public class GcmIntentService_new extends GcmListenerService {
    private static final String TAG = GcmIntentService_new.class.getSimpleName();
    
    // Dumps the bundle contents, recursing into nested bundles
    private void	printBundle(Bundle bundle) {
    	 // Output goes to System.out rather than AndroidLog, so it does not carry the TAG used by
    	 // the rest of this class.
    	 Set<String> keys = bundle.keySet();
     	System.out.println("GGGGGGGGGGGGGGGGGcm onMessageReceived 1.1 - " + keys.size());
         for (String key : keys) {
        	System.out.println("GGGGGGGGGGGGGGGGGcm onMessageReceived 1.2 - " + key);
            Object aObj = bundle.get(key);
            System.out.println("GGGGGGGGGGGGGGGGGcm onMessageReceived 1.3 - " + aObj.getClass().getName());
            if (aObj instanceof Bundle) {
           	System.out.println("GGGGGGGGGGGGGGGGGcm onMessageReceived IT'S BUNDLE. Print it ...");
            	printBundle((Bundle)aObj);
            }
            else {
            	System.out.println("GGGGGGGGGGGGGGGGGcm print: " + aObj.toString());
            }
         }    	
    }
    
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	super.onMessageReceived(from, data);
        logMessage("Ignore if we use OLD push logic (2). Push method - " + PushController.PUSH_METHOD);
        // Method 1 is handled by GcmIntentService, so any other value, including 2, runs this
        // path.
        if (PushController.PUSH_METHOD != 1) {
            if(!data.isEmpty()) {  // has effect of unparcelling Bundle
                printBundle(data);

                if(Controllers.isDestroyed()) {
                    AndroidLog.d(TAG, "No controllers available");
                }
                else {
                    String curGCMProjectId = Controllers.get().settings.getStr(ESetting.PushGcmProjectId);
                    // A null stored id rejects every message, and the comparison with the sender
                    // is exact and case-sensitive.
                    if(curGCMProjectId == null || !curGCMProjectId.equals(from)) {
                        AndroidLog.d(TAG, "From unexpected sender. Ignore");
                        // message is from un-expected sender - ignore
                        return;
                    }

                    String cpcJsonStr = data.getString("cpc");
                    // The JSON text must match exactly apart from letter case, so extra spaces or
                    // fields skip the refresh. For example, {"event":"contentsAvailable"} matches
                    // but { "event": "contentsAvailable" } does not.
                    if(cpcJsonStr != null && cpcJsonStr.equalsIgnoreCase("{\"event\":\"contentsAvailable\"}")) {
                        AndroidLog.d(TAG, "Need to log in to provisioning");
                        Controllers.get().provisioning.scheduleRefresh(null, "2");
                    }
                }
            }
        }
    }

    private void logMessage(String aMessage) {
        AndroidLog.i(TAG, "GCM message - " + aMessage);
    }
    
}
