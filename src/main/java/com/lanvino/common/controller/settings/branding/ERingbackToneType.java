/*
 * Three ringback tone styles named US, UK and EU.
 */
package com.lanvino.common.controller.settings.branding;

public enum ERingbackToneType {
	US,
	UK,
	EU
}
