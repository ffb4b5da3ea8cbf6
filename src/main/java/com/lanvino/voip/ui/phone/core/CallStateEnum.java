package com.lanvino.voip.ui.phone.core;

/**
 * What the call statistics dialog shows: nothing yet, the statistics of a call in progress, those
 * of an ended call, or the "no call data" message.
 */
public enum CallStateEnum {
	unknown,
	inCall,
	callEnded,
	noCalls
}
