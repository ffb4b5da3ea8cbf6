/*
 * Builds and shows a list dialog of phone number types and reports the pick through the
 * ITypeChooseCallback given to the constructor. The constructor fills the list adapter once, so
 * the softphone entry appears only if the HaveSoftphoneType setting was on at that moment. Picking
 * an ordinary type calls back with its code and a null label. Picking the entry with code 0 opens
 * a second dialog with a text field, and its OK or Cancel calls back with code 0 and the typed
 * text or null. Both dialogs are shown and dismissed through the dialog UI controller, and this
 * object is the click, key and dismiss listener for both.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.ITypeChooseCallback;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;

public class PhoneTypeDialogChooser implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        DialogInterface.OnKeyListener {
    private MainActivity mMainAct;
    private ITypeChooseCallback mCallback;
    /**
     * Each field gets a new dialog every time its show method runs and is never cleared
     * afterwards, so the getters and dismiss() always act on the most recent dialog.
     */
    private AlertDialog mAlertDialogPhoneType, mAlertDialogNewCustomLabel;
    /**
     * Null until showNewCustomLabel first runs; onClick reads its text only when OK is pressed.
     */
    private EditText mInputForTheCustomLabel;

    private PhoneSimpleAdapter mAdapter;
    private IDialogUiCtrlActions mDialogUICtrl;

    public PhoneTypeDialogChooser(MainActivity aMainAct, ITypeChooseCallback aCallback) {
        mMainAct = aMainAct;
        mCallback = aCallback;
        // Must run before any show call, because showPhoneType hands mAdapter to the builder.
        createSubTypeListAdapter();
        mDialogUICtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
    }

    public void show() {
        showPhoneType();
    }

    /**
     * Creates a fresh dialog on every call. Item 0 starts checked, and each tap reaches onClick
     * with the tapped adapter position as which.
     */
    public void showPhoneType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);

        builder.setTitle(LocalString.getStr(R.string.ce_contact_chose_subtype));
        builder.setIcon(R.drawable.icon);
        builder.setSingleChoiceItems(mAdapter, 0, this);

        builder.setCancelable(true);
        mAlertDialogPhoneType = builder.create();
        // The Back key is routed to onKey, which closes this dialog through the dialog controller
        // and consumes the key.
        mAlertDialogPhoneType.setOnKeyListener(this);
        mAlertDialogPhoneType.setInverseBackgroundForced(true);
        mAlertDialogPhoneType.setOnDismissListener(this);
        mDialogUICtrl.show(mAlertDialogPhoneType, "PhoneTypeDialogChooser.mAlertDialogPhoneType");
    }

    /**
     * Reached from onClick when the entry with code 0 is picked. The dialog is not cancelable, so
     * it closes only through OK or Cancel, and both of those go to onClick.
     */
    public void showNewCustomLabel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
        builder.setTitle(mMainAct.getString(R.string.tCustomLabelTitle));

        mInputForTheCustomLabel = new EditText(mMainAct);
        builder.setView(mInputForTheCustomLabel);

        String lButtonLabelOK = mMainAct.getString(R.string.tOk);
        builder.setPositiveButton(lButtonLabelOK, this);
        String lButtonLabelCancel = mMainAct.getString(R.string.tCancel);
        builder.setNegativeButton(lButtonLabelCancel, this);

        mAlertDialogNewCustomLabel = builder.create();
        mAlertDialogNewCustomLabel.setCancelable(false);
        mAlertDialogNewCustomLabel.setOnDismissListener(this);
        mDialogUICtrl.show(mAlertDialogNewCustomLabel, "PhoneTypeDialogChooser.mAlertDialogNewCustomLabel");

        // Keeps the on-screen keyboard visible while the label dialog is up, so the field can be
        // typed into at once.
        mAlertDialogNewCustomLabel.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public AlertDialog getAlertDialogPhoneType() {
        return mAlertDialogPhoneType;
    }

    public AlertDialog getAlertDialogNewCustomLabel() {
        return mAlertDialogNewCustomLabel;
    }

    /**
     * Applies the copy-paste block on every call while the restriction is on, then returns the
     * field, which is still null if the label dialog has never been shown.
     */
    public EditText getCustomLabelEditText() {
        if (MdmUtils.isCopyPasteRestricted()) {
            MdmUtils.blockCopyPasteOnEditText(mInputForTheCustomLabel);
        }

        return mInputForTheCustomLabel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String label;

        // Both dialogs share this listener, so comparing references tells which one was clicked.
        if (dialog == mAlertDialogPhoneType) {
            // which is an adapter position, so the code depends on what was added first. With the
            // softphone entry present, position 0 is the softphone (code -999) and Home moves to
            // position 1.
            PhoneSubType subType = (PhoneSubType) mAdapter.getItem(which);
            if (subType.Code == 0)// 'Custom' type
            {
                showNewCustomLabel();
            } else {
                mCallback.onSubTypeChoosen(subType.Code, null);
            }
            // The label dialog is opened before the type dialog is dismissed, so it is already on
            // screen when the list closes.
            mDialogUICtrl.dismiss(mAlertDialogPhoneType);
        } else if (dialog == mAlertDialogNewCustomLabel) {
            label = null;

            // Only OK reads the field. Cancel, or a neutral button, leaves label null, and the
            // callback still fires with code 0 in every case.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    label = mInputForTheCustomLabel.getText().toString();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
            mCallback.onSubTypeChoosen(0, label);
            mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes Back and closes the type dialog. Only that dialog registers this listener.
        // Other keys return false, so default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mDialogUICtrl.dismiss(mAlertDialogPhoneType);
            return true;
        }
        return false;
    }

    /**
     * The null checks cover dialogs that were never created. A dialog that has already closed is
     * still passed to the controller.
     */
    public void dismiss() {
        if (mAlertDialogPhoneType != null) {
            mDialogUICtrl.dismiss(mAlertDialogPhoneType);
        }
        if (mAlertDialogNewCustomLabel != null) {
            mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every close of either dialog, including closes that did not start in this
        // class, and passes the closed dialog to the dialog controller.
        if (dialog.equals(mAlertDialogPhoneType)) {
            mDialogUICtrl.dismiss(mAlertDialogPhoneType);
        } else if (dialog.equals(mAlertDialogNewCustomLabel)) {
            mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
        }
    }

    /**
     * Entries are added in a fixed display order, which becomes their adapter positions. Codes are
     * not sorted: for example Home is 1, Work 3 and Mobile 2. The optional softphone entry (-999)
     * comes first, and the code-0 entry comes last; onClick treats that one as the custom-label
     * trigger.
     */
    private void createSubTypeListAdapter() {
        ArrayList<PhoneSubType> arrList = new ArrayList<PhoneSubType>();

        if (((ISettingsUiCtrlActions)mMainAct.getUIController()
                                                .getSettingsUICBase()
                                                .getUICtrlEvents()).getBool(ESetting.HaveSoftphoneType)) {
            PhoneSubType lSubTypeSoftphone = new PhoneSubType();
            lSubTypeSoftphone.Code = -999;
            lSubTypeSoftphone.Name = LocalString.getStr(R.string.tPhoneTypeSoftphone);
            arrList.add(lSubTypeSoftphone);
        }

        PhoneSubType lSubTypeHome = new PhoneSubType();
        lSubTypeHome.Code = 1;
        lSubTypeHome.Name = LocalString.getStr(R.string.tPhoneTypeHome);
        arrList.add(lSubTypeHome);

        PhoneSubType lSubTypeWork = new PhoneSubType();
        lSubTypeWork.Code = 3;
        lSubTypeWork.Name = LocalString.getStr(R.string.tPhoneTypeWork);
        arrList.add(lSubTypeWork);

        PhoneSubType lSubTypeMobile = new PhoneSubType();
        lSubTypeMobile.Code = 2;
        lSubTypeMobile.Name = LocalString.getStr(R.string.tPhoneTypeMobile);
        arrList.add(lSubTypeMobile);

        PhoneSubType lSubTypeFax = new PhoneSubType();
        lSubTypeFax.Code = 5;
        lSubTypeFax.Name = LocalString.getStr(R.string.tHomeFax);
        arrList.add(lSubTypeFax);

        PhoneSubType lSubTypeWorkFax = new PhoneSubType();
        lSubTypeWorkFax.Code = 4;
        lSubTypeWorkFax.Name = LocalString.getStr(R.string.tWorkFax);
        arrList.add(lSubTypeWorkFax);

        PhoneSubType lSubTypePager = new PhoneSubType();
        lSubTypePager.Code = 6;
        lSubTypePager.Name = LocalString.getStr(R.string.tPager);
        arrList.add(lSubTypePager);

        PhoneSubType lSubTypeMain = new PhoneSubType();
        lSubTypeMain.Code = 12;
        lSubTypeMain.Name = LocalString.getStr(R.string.tPhoneTypeMain);
        arrList.add(lSubTypeMain);

        PhoneSubType lSubTypeOther = new PhoneSubType();
        lSubTypeOther.Code = 7;
        lSubTypeOther.Name = LocalString.getStr(R.string.tPhoneTypeOther);
        arrList.add(lSubTypeOther);

        PhoneSubType lSubTypeCustom = new PhoneSubType();
        lSubTypeCustom.Code = 0;
        lSubTypeCustom.Name = LocalString.getStr(R.string.tPhoneTypeCustom);
        arrList.add(lSubTypeCustom);

        // Upper-cases every display name in place. The codes are left alone, so onClick still
        // matches code 0.
        for (int i = 0; i < arrList.size(); i++) {
            PhoneSubType pt = arrList.get(i);
            pt.Name = arrList.get(i).Name.toUpperCase();
            arrList.set(i, pt);
        }

        // Each row uses the platform's single-line list item layout.
        mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, arrList);
    }
}
