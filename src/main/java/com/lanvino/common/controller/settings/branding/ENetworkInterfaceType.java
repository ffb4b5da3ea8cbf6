/*
 * Three network interface choices: Default, Wifi and Mobile.
 */
package com.lanvino.common.controller.settings.branding;

public enum ENetworkInterfaceType {
	Default,
	Wifi,
	Mobile
}
