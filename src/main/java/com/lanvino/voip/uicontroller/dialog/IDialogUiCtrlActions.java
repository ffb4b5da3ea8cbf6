package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Shows and dismisses the app's dialogs, keeping track of the one showing.
 */
public interface IDialogUiCtrlActions extends IUICtrlEvents {

	public void show(Dialog dialog);

	/**
	 * @param dismissPrevious whether the dialog shown before this one is dismissed first
	 */
	public void show(Dialog dialog, boolean dismissPrevious);

	/**
	 * @param tag names the dialog, so that showing it again replaces the earlier one
	 */
	public void show(Dialog dialog, String tag);

	public void dismiss(Dialog dialog);

	/**
	 * Hides the dialog without dismissing it, so that it can be shown again.
	 */
	public void hide(Dialog dialog);
}
