/*
 * Two media kinds, Audio and Video, used by the codecs.
 */
package com.lanvino.common.controller.settings.branding;

public enum EMediaType {
	Audio,
	Video
}
