package com.lanvino.voip.ui.base;

/**
 * The group a details screen belongs to, one per navigation tab. ScreenManager keeps a back stack
 * and the last shown screen of each group.
 */
public enum EScreenGroup {
	Phone,
	Contact,
	CallLog,
	Im,
	Settings
}
