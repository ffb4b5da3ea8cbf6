/*
 * Starts creating an instant-messaging buddy, choosing between a SIP buddy and an XMPP buddy based
 * on the active accounts. handleAddBuddy is the entry point. It refuses when IM presence is off
 * globally, offers a chooser dialog when both kinds are possible, and otherwise goes straight to
 * the one possible kind. The SIP path needs the write-contacts permission and, once it is granted,
 * opens the contact edit screen in SIP buddy mode. The XMPP path picks an account, directly if
 * there is only one or through a list dialog, and then opens the add-XMPP-buddy screen.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.good.gd.R;

import java.util.List;

public class BuddyCreationHandler implements View.OnClickListener, AdapterView.OnItemClickListener, IPermissionCallback {
    private final MainActivity mMainActivity;

    private final IAccountsUiCtrlActions mAccountsUIController;
    private final IDialogUiCtrlActions mDialogUICtrl;
    private final IContactsUICtrlEvents mContactUICtrl;
    private final IBuddyUICtrlEvents mBuddyUICtrl;
    /**
     * Holds the chooser dialog, and later the account list dialog once the XMPP path replaces it.
     * Null until a dialog is first built.
     */
    private Dialog mDialog;

    public BuddyCreationHandler(MainActivity mainActivity) {
        mMainActivity = mainActivity;
        mAccountsUIController = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mDialogUICtrl = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();
        mContactUICtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mBuddyUICtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
    }

    /**
     * True as soon as one active SIP account has IM presence enabled; an empty account list gives
     * false.
     */
    private boolean hasSipAccountsWithIM() {
        boolean imAccountsActive = false;

        List<Account> accounts = mAccountsUIController.getActiveAccounts(EAccountType.Sip);
        for (Account account : accounts) {
            if (account.getBool(EAccSetting.IsIMPresence)) {
                imAccountsActive = true;
                break;
            }
        }
        return imAccountsActive;
    }

    /**
     * Only checks that at least one active XMPP account exists; no per-account IM flag is read.
     */
    private boolean hasXmppAccounts() {
        return mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0;
    }

    public void handleAddBuddy() {
        boolean imAccountsActive = hasSipAccountsWithIM();
        boolean xmppAccountsActive = hasXmppAccounts();

        // The global setting is checked first, so while it is off neither path is offered, even
        // when suitable accounts exist.
        boolean imEnabledInSettings = Controllers.get().settings.getBool(ESetting.ImPresence);
        if (!imEnabledInSettings) {
            CustomToast.makeCustText(mMainActivity, R.string.tIMDisabled, Toast.LENGTH_LONG).show();
        } else if (imAccountsActive && xmppAccountsActive) {
            mDialog = new Dialog(mMainActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.buddy_new_chooser);
            mDialog.findViewById(R.id.buddy_chooser_tvNewSip).setOnClickListener(this);
            mDialog.findViewById(R.id.buddy_chooser_tvNewXmpp).setOnClickListener(this);
            mDialogUICtrl.show(mDialog);
        } else if (imAccountsActive) {
            handleNewSipBuddyClicked();
        } else if (xmppAccountsActive) {
            handleNewXmppBuddyClicked();
        } else {
            CustomToast.makeCustText(mMainActivity, R.string.tMissingXmppAndSipAccounts, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reached from the chooser, from handleAddBuddy, and again from onRequestPermissionsResult
     * after a grant. Without the permission it requests it with code 111 and this object as
     * callback, and creates nothing until the result arrives.
     */
    private void handleNewSipBuddyClicked() {
        if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS)) {
            final ContactFullInfo aNewContact = new ContactFullInfo();
            aNewContact.setBuddyContact(true);
            mContactUICtrl.setContactForScreens(aNewContact);
            // The SIP buddy type is passed both to the contacts controller and into the screen key
            // used to open the edit screen.
            mContactUICtrl.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), ContactEditScreen.ContactEditScreenType.SIP_BUDDY));
        } else {
            PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, 111, mMainActivity.getString(R.string.tPermissionContacts), this);
        }
    }

    private void handleNewXmppBuddyClicked() {
        // Closes the chooser first, because mDialog is about to be overwritten by the account list
        // dialog and the reference to the chooser would otherwise be lost.
        dismissDialog(mDialog);
        final List<Account> accounts = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);
        // With one account there is no list to show. With two or more, each row is labeled with an
        // account name, in the order the accounts were returned.
        if (accounts.size() == 1) {
            newXmppBuddy(0, accounts);
        } else {
            MainActivity activity = mMainActivity;
            // On Lollipop and later this uses the light material alert theme. Theme 0 leaves the
            // dialog on the context's default dialog theme.
            int theme = Utils.isCompatible(Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Material_Light_Dialog_Alert : 0;
            mDialog = new Dialog(activity, theme);
            mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
            mDialog.setTitle(R.string.tMenuItemNewXmppBuddyChooseAccount);
            ListView listOfAccounts = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);
            final String[] xmppAccountsNames = new String[accounts.size()];
            {
                int i = 0;
                for (Account account : accounts) {
                    xmppAccountsNames[i++] = account.getStr(EAccSetting.AccountName);
                }
            }

            listOfAccounts.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, xmppAccountsNames));
            mDialogUICtrl.show(mDialog);
            // Row taps go to onItemClick, which maps the tapped position back to an account.
            listOfAccounts.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The SIP branch dismisses the chooser after navigating. The XMPP branch dismisses it
        // inside handleNewXmppBuddyClicked, before mDialog is replaced.
        switch (v.getId()) {
            case R.id.buddy_chooser_tvNewSip:
                handleNewSipBuddyClicked();
                dismissDialog(mDialog);
                break;
            case R.id.buddy_chooser_tvNewXmpp:
                handleNewXmppBuddyClicked();
                break;
        }
    }

    /**
     * Skips a null dialog or one that is not showing, so it can be called on any path.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            mDialogUICtrl.dismiss(dialog);
        }
    }

    /**
     * position indexes the given list; a null entry at that position does nothing.
     */
    private void newXmppBuddy(int position, List<Account> accounts) {
        final Account selectedAcct = accounts.get(position);
        if (selectedAcct != null) {
            final XmppBuddy xmppBuddy = new XmppBuddy();
            xmppBuddy.setAccount(selectedAcct.getStr(EAccSetting.Nickname));
            mBuddyUICtrl.setBuddyForDisplay(xmppBuddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The accounts are fetched again rather than kept, so the position picks the right account
        // only while the active XMPP accounts are in the same order as when the dialog was built.
        final List<Account> accounts = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);
        newXmppBuddy(position, accounts);
        dismissDialog(mDialog);
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean userAcceptsPermission) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code used in handleNewSipBuddyClicked is handled. An empty result array
        // or a denial does nothing; a grant retries the SIP path, which now passes the permission
        // check.
        switch (requestCode) {
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleNewSipBuddyClicked();
                }
                break;
        }
    }
}
