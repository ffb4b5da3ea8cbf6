/*
 * Five SIP header element names, Name through Action.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipHeaderElem {
	Name,
	Value,
	Methods,
	Headers,
	Action
}
