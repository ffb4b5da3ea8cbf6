package com.lanvino.common.controller.settings.itsp;

/**
 * Outcome of a refresh of the service providers' templates.
 */
public enum EItspResult {
	Success,
	NoProviders,
	Disabled
}
