/*
 * Four GUI key kinds: global or account-related, preference or group.
 */
package com.lanvino.common.controller.settings.branding;

public enum EGuiKeyType {
	GlobalPrefKey,
	GlobalGroupKey,
	AccountRelatedPrefKey,
	AccountRelatedGroupKey
}
