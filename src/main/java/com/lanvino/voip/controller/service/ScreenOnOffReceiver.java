/*
 * Turns screen-off and screen-on broadcasts into a "device_interactive_state_change" start request
 * for BriaVoipService, carrying a boolean extra. This happens only when that service is already
 * running in this process; other actions are ignored.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.Iterator;

/**
 * Listens for the screen on/off intents.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver
{
	/**
	 * Scans every running service reported by ActivityManager and returns true only for one in
	 * this process whose class name matches. Any exception is logged and treated as not running.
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
			Log.e("ScreenOnOffReceiver", "Exception", e);
		}
		return false;
	}

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Null marks an action that is neither screen on nor screen off. Because of the order of the
    // checks, such an action ends handling without the service lookup.
    Boolean isInteractive = null;
    
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
    {
      isInteractive = false;
    }
    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
    {
      isInteractive = true;
    }
    if (isInteractive != null && isBriaServiceRunning(context, BriaVoipService.class.getName()) == true)
    {
      Log.d("ScreenOnOffReceiver", "onReceive() - is device interactive: " + isInteractive);

      Intent newServiceIntent = new Intent(context, BriaVoipService.class);
      newServiceIntent.setAction("device_interactive_state_change");
      newServiceIntent.putExtra("device_interactive_state", isInteractive.booleanValue());
      context.startService(newServiceIntent);
    }
  }
}
