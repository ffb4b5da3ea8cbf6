package com.lanvino.common.controller.settings.branding;

/**
 * What a VoIP call hears while a native call interrupts it.
 */
public enum ENativeCallInterruption {
	Silence,
	Tones,
	Announcement
}
