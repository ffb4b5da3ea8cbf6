package com.lanvino.voip.ui.base;

/**
 * Lifecycle states of a BaseScreen.
 */
public enum EScreenState {
	Unknown,
	Created,
	Started,
	Stopped,
	Destroyed
}
