package com.lanvino.common.controller.dialog;

import android.app.Dialog;

/**
 * Shows dialogs on behalf of controllers and tracks the EULA dialog.
 */
public interface IDialogCtrlActions {

	void show(Dialog aDialog);

	/** aDismissPrevious dismisses the dialog shown before this one. */
	void show(Dialog aDialog, boolean aDismissPrevious);

	boolean isEulaShowing();

	void setIsEulaShowing(boolean aShowing);
}
