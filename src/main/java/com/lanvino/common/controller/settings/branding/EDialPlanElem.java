/*
 * Three dial plan element kinds: match, remove and add.
 */
package com.lanvino.common.controller.settings.branding;

public enum EDialPlanElem {
	Match,
	Remove,
	Add
}
