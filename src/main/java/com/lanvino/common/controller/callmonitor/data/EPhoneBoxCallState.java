package com.lanvino.common.controller.callmonitor.data;

/**
 * State of a call seen on a monitored line.
 */
public enum EPhoneBoxCallState {
	UNAVAILABLE,
	ALERTING,
	ACTIVE,
	HELD
}
