/*
 * Forwards selected system broadcasts to BriaVoipService by retargeting the received intent at it,
 * so the original action and extras travel along with an added source extra. Volume, ringer-mode,
 * shutdown and the HTC quick power-off actions are forwarded only while the service runs in this
 * process. The package-specific ".action.CALL" action starts the service in every case. Any other
 * action is dropped.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.lanvino.common.util.Log;

import java.util.Iterator;

/**
 * Listens for the system intents we're interested in and passes them on to the service.
 */
public class SystemIntentsReceiver extends BroadcastReceiver
{
	/**
	 * Same check as in ScreenOnOffReceiver: true only for a running service in this process with
	 * the given class name, and false on any exception.
	 */
	private boolean isBriaServiceRunning(Context context, String sIntentServiceName)
	{
		try
		{
			int iMyPID = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();

			while (iterator.hasNext())
			{
				ActivityManager.RunningServiceInfo serviceInfo = iterator.next();

				if (iMyPID == serviceInfo.pid)
				{
					if (sIntentServiceName.equals(serviceInfo.service.getClassName()) == true)
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SystemIntentsReceiver", "Exception", e);
		}
		return false;
	}

  @Override
  public void onReceive(Context context, Intent intent)
  {
      final String sAction = intent.getAction();
      // Built from the package name; for example, package com.example.app gives
      // com.example.app.action.CALL, which ties the action to this app.
      final String sActionCall = context.getPackageName() + ".action.CALL";
      if (sAction.equals("android.media.VOLUME_CHANGED_ACTION") == true
    		  || sAction.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) == true
    		  || sAction.equals(Intent.ACTION_SHUTDOWN) == true
    		  || sAction.equals("com.htc.intent.action.QUICKBOOT_POWEROFF") == true) // The HTC devices intent for powering off or restarting the device.
      {
        // These are forwarded only to an already running service
        Log.d("SystemIntentsReceiver", "onReceive() matched action: "+sAction);

        String sPackageName = context.getPackageName();
        String sClassName = BriaVoipService.class.getName();
      
        if (isBriaServiceRunning(context, sClassName) == true)
        {
	        Log.d("SystemIntentsReceiver", "onReceive() calling startService, package: "+sPackageName+", class: "+sClassName);
	        // setClass makes the intent explicit while keeping its action and extras, so the
	        // service can tell which broadcast it came from.
	        intent.setClass(context, BriaVoipService.class);	        
			intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#1 " + "intSrcThis=" + this);
	        context.startService(intent);
        }
      }
      else if(sAction.equals(sActionCall) == true)
      {
          Log.d("SystemIntentsReceiver", "onReceive() matched action: "+sAction);

          String sPackageName = context.getPackageName();
          String sClassName = BriaVoipService.class.getName();
        
          Log.d("SystemIntentsReceiver", "onReceive() calling startService, package: "+sPackageName+", class: "+sClassName);
          // There is no running check in this branch, so startService here can create the service
          // when it is not already up.
          intent.setClass(context, BriaVoipService.class);
          intent.putExtra("EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#2 " + "intSrcThis=" + this);
          context.startService(intent);
      }
  }
}
