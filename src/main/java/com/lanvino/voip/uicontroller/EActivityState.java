package com.lanvino.voip.uicontroller;

/**
 * Lifecycle states of the main activity, as the activity reports them to the UI controller.
 */
public enum EActivityState {
	Created,
	Started,
	Restarted,
	Running,
	Paused,
	Stopped,
	Destroyed
}
