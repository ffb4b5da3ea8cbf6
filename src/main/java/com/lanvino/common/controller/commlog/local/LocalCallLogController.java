package com.lanvino.common.controller.commlog.local;

/**
 * Local call log controller. Only its filter type is here yet, which the call log interfaces name;
 * the controller itself is written with the call log controllers.
 */
public class LocalCallLogController {

	/** Which entries the call log list shows. */
	public enum ECallLogFilterType { ALL, MISSED }
}
