/*
 * Handles a push message forwarded by GcmBroadcastReceiver whenever PushController.PUSH_METHOD is
 * anything but 2. For a non-empty bundle whose GCM type is a normal message, and while the
 * controllers exist, it posts work to the main thread. That work may log in to provisioning, and
 * it enables accounts and starts the push timer. Send-error and deleted types are only logged. The
 * wake lock taken by the receiver is released at the end of onHandleIntent, whichever branch ran.
 */
package com.lanvino.voip.controller.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.AndroidLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 * 
 * Handles only the old push method.
 */
public class GcmIntentService extends IntentService
{

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService()
    {
        // The name labels the worker thread that IntentService creates; onHandleIntent runs on
        // that thread, one intent at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        logMessage("Ignore if we use NEW push logic (1). Push method - " + PushController.PUSH_METHOD);        
        // Method 2 is handled by GcmIntentService_new, which in turn skips method 1, so any other
        // value lets both classes handle messages.
        if (PushController.PUSH_METHOD != 2) {
	        Bundle extras = intent.getExtras();
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        // The getMessageType() intent parameter must be the intent you received
	        // in your BroadcastReceiver.
	        String messageType = gcm.getMessageType(intent);
	
	        // An empty bundle skips all handling but still reaches the wake-lock release at the
	        // end.
	        if (!extras.isEmpty())
	        {  // has effect of unparcelling Bundle
	            /*
	             * Filter messages based on message type; message types that
	             * are not handled here are ignored.
	             */
	            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
	            {
	                logMessage("Send error: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
	            {
	                logMessage("Deleted messages on server: " + extras.toString());
	            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
	            {
	                logMessage("Contents: " + extras.toString());
	                // Checked here and again inside the runnable, since the controllers can be
	                // torn down between posting and running.
	                if (!Controllers.isDestroyed())
	                {
	                    AndroidLog.d(TAG, "Controllers available, posting account-enable procedure to queue");
	                    
	                    // Controller work runs on the main looper rather than this worker thread.
	                    // The post returns at once, so the wake lock may be released before the
	                    // runnable has run.
	                    Handler mainHandler = new Handler(Looper.getMainLooper());
	                    Runnable myRunnable = new Runnable() {
	                            public void run()
	                            {
	                                if (!Controllers.isDestroyed())
	                                {
	                                    boolean hasProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
	                                    boolean isLoggedOut = Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedOut;
	                                    boolean isPushRegistered = Controllers.get().settings.getBool(ESetting.PushRegistered);
	                                    boolean isFeaturePush = Controllers.get().settings.getBool(ESetting.FeaturePush);
	                                    
	                                     
	                                    // Provisioning login needs all three conditions: the
	                                    // feature is on, the login state is LoggedOut and the
	                                    // push-registered setting is set. For example, a logged-in
	                                    // user with provisioning skips straight to the account
	                                    // step.
	                                    if (hasProvisioning && isLoggedOut && isPushRegistered)
	                                    {
	                                        AndroidLog.d(TAG, "Need to log in to provisioning, calling \"logInPush()\"");
	                                        
	                                        Controllers.get().provisioning.logInPush();
	                                    }
	                                    else
	                                    {
	                                        AndroidLog.d(TAG, "Not doing provisioning login");
	                                        AndroidLog.d(TAG, String.format("Has provisioning: %s, Is logged out: %s, Is push registered (from setting): %s", hasProvisioning, isLoggedOut, isPushRegistered));
	                                    }
	                                    
	                                    // Account enabling depends only on the push feature
	                                    // setting, regardless of whether the login above ran.
	                                    if (isFeaturePush)
	                                    {
	                                        AndroidLog.d(TAG, "Enabling accounts due to push");
	                                        
	                                        // A "Call" key in the message extras passes "Call" to
	                                        // enableAccounts, and any other message passes null.
	                                        // Both branches start the push timer with the same
	                                        // 40000 value.
	                                        if (extras.containsKey("Call"))
	                                        {
	                                            Controllers.get().push.enableAccounts("Call");
	                                            
	                                            Controllers.get().push.startPushTimer(40000);
	                                        }
	                                        else
	                                        {
	                                            Controllers.get().push.enableAccounts(null);
	                                            
	                                            Controllers.get().push.startPushTimer(40000);
	                                        }
	                                    }
	                                    else
	                                    {
	                                    	// Reached when the push feature setting is off; the
	                                    	// log repeats both flags to help diagnosis.
	                                    	AndroidLog.d(TAG, "Push message arrived, not enabling accounts");
	                                    	AndroidLog.d(TAG, String.format("Push enabled: %s, Is push registered (from setting): %s", isFeaturePush, isPushRegistered));
	                                    }
	                                }
	                                else
	                                {
	                                    AndroidLog.e(TAG, "Controllers are destroyed too early");
	                                }
	                            }
	                    };
	                    
                        mainHandler.post(myRunnable);
	                }
	                else
	                {
	                    AndroidLog.d(TAG, "No controllers available");
	                }
	            }
	        }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Prefixes every message so that old-method push logs share one info-level tag and text.
     */
    private void logMessage(String aMessage)
    {
        AndroidLog.i(TAG, "GCM message - " + aMessage);
    }

}
