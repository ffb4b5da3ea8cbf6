package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the screens' dialogs through the dialog controller, which shows them on the main thread.
 * Dismissing and hiding are queued on the main thread too, so they keep their order with the
 * shows asked before them.
 */
public class DialogUiCtrl extends SpecUICtrl<IUICtrlObserver, IDialogUiCtrlActions, IUIStateEnum>
						  implements IUIBaseType.DialogInterface, IDialogUiCtrlActions {

	private IDialogCtrlActions mDialogCtrl;
	/** The dialog last shown under each tag. */
	private final Map<String, Dialog> mTaggedDialogs = new HashMap<String, Dialog>();

	public DialogUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mDialogCtrl = (IDialogCtrlActions) ctrl.getEvents().getDialogCtrl().getEvents();
	}

	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mTaggedDialogs.clear();
	}

	@Override
	public void show(Dialog dialog) {
		mDialogCtrl.show(dialog);
	}

	@Override
	public void show(Dialog dialog, boolean dismissPrevious) {
		mDialogCtrl.show(dialog, dismissPrevious);
	}

	@Override
	public void show(Dialog dialog, String tag) {
		Dialog previous = mTaggedDialogs.put(tag, dialog);
		if (previous != null && previous != dialog)
			dismiss(previous);
		mDialogCtrl.show(dialog);
	}

	@Override
	public void dismiss(final Dialog dialog) {
		mTaggedDialogs.values().remove(dialog);
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	@Override
	public void hide(final Dialog dialog) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				dialog.hide();
			}
		});
	}
}
