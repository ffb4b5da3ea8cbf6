/*
 * Four audio encryption policies, from Never through BestEffort.
 */
package com.lanvino.common.controller.settings.branding;

public enum EEncryptAudio {
	Never,
	Optionally,
	Always,
	BestEffort
}
