/*
 * Base for connectivity states: each onEnter overload only sets the alive flag, and onExit cancels
 * every timer made by CreateTimer and clears the flag. CreateTimer schedules a one-shot
 * TimeoutTask bound to this state and records its Timer so that onExit can find it. The event
 * handlers, onPowerOff and onTimeout do nothing here, and isConnectedState reports false.
 */
package com.lanvino.common.connectivity;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

public class BaseConnectivityState implements IConnectivityEvents, ITimerTask
{
	public ConnectivityController.EStates		type = null;

	Vector<Timer> _timers = new Vector<Timer>();

	boolean	_alive = false;

	/**
	 * Each call starts a new Timer thread. The timeout is in milliseconds and the log shows whole
	 * seconds, so 2500 is shown as 2.
	 */
	Timer CreateTimer(String timerName, long timeout) 
	{
		Timer t = new Timer(timerName);
	
		String msg = Utils.getResourceString("tTimeMessage") + " " + timeout/1000 + " "
				+ Utils.getResourceString("tTimeSec");
		Log.i("BaseConnectivityState", "Created: " + timerName + ", " + msg);
		t.schedule(new TimeoutTask(this), timeout);
		_timers.add(t);

		return t;
	}

	public boolean onEnter() 
	{
		_alive = true;
	
		return true;
	}

	public boolean onEnter(boolean bOutOfService) 
	{
		_alive = true;
	
		return true;
	}

	public boolean onEnter(String cellularIMEI) 
	{
		_alive = true;
	
		return true;
	}

	public boolean onEnter(String ssid, ECellType type) 
	{
		_alive = true;
	
		return true;
	}

	public void onExit() 
	{
		// kill all remaining timers on state exit
		if (!_timers.isEmpty()) 
		{
			Timer t;
			for(Iterator<Timer> it = _timers.iterator(); it.hasNext(); )
			{
				t = it.next();
				t.cancel();
				
			}
			// Emptying the list keeps timers from piling up across repeated enter and exit cycles.
			_timers.clear();
			Log.i("BaseConnectivityState", "Clear all timers: " + this.getClass().getSimpleName());
		}

		_alive = false;
	}

	@Override
	public void onTimeout() 
	{
	}

	public boolean isConnectedState() {
        return false;
    }

	public void onPowerOff() {
		
	}

	public void onConnectedWifi() 
	{
		
	}
	
	public void onConnectedCell(ECellType type) 
	{
		
	}
	
	public void onCell(ECellType type) {
	}
	
	public void onCellDisconnected() {
	}
	
	public void onDisconnected() {
	}
	
	public void onSuspended() {
	}
}
