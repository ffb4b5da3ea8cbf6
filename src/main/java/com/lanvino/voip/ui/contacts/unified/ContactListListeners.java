/*
 * Handles taps and long presses on rows of the unified contact list, plus the option and
 * delete-confirmation dialogs they open. A tap reads the contact id from the adapter's cursor and
 * opens the contact details screen. A long press builds an option dialog whose entries depend on
 * settings and accounts, records each entry's index in a field and caches the contact. The dialog
 * then calls back into onClick, which matches the clicked index against those fields. Delete opens
 * a confirmation dialog whose Yes handler removes the contact, its buddy and the list row, and
 * dismissDialogs closes whichever dialog is still showing.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.provider.ContactListAdapter;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Click, long click and dialog listeners for the unified contact list
 */
public class ContactListListeners
        implements DialogInterface.OnClickListener,
        OnRecyclerItemClickListener,
        OnRecyclerItemLongClickListener
{
    private static final String TAG = ContactListListeners.class.getSimpleName();
    private final MainActivity mMainActivity;
    /**
     * Indices of each option in the long-press dialog, set by onItemLongClick; -2 from
     * resetPositions marks an option that was not offered, which never equals a clicked row
     * because dialog rows start at 0.
     */
    private int mDelete;
    private int mEdit;
    private int mView;
    private int mSendIm;
    private int mSendSms;
    /**
     * Adapter position of the last long-pressed row; the delete confirmation removes this position
     * from the list.
     */
    private int mSelectedItemPosition;
    /**
     * Contact cached by the last long press and read by onClick; null when the row was invalid or
     * the contact could not be loaded.
     */
    private ContactFullInfo mFullContactInfo;
    /**
     * Both dialogs are kept in fields so dismissDialogs can close them later.
     */
    private AlertDialog mDeleteDialog;
    private android.support.v7.app.AlertDialog mOptionDialog;
    /**
     * Cast to ContactListAdapter wherever the cursor is needed, so these listeners expect that
     * adapter type.
     */
    private final AbstractRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> mAdapter;
    private final ISettingsUiCtrlActions mSettingsUICtrl;
    private final IContactsUICtrlEvents mContactsUICtrl;

    /**
     * Settings and contacts controller events are fetched once here and reused by the dialog
     * handlers.
     */
    public ContactListListeners(MainActivity mainActivity,
                                AbstractRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> adapter)
    {
        mMainActivity = mainActivity;
        mAdapter = adapter;
        mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mContactsUICtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
    }

    @Override
    public void onItemClick(View v, int position)
    {
        // moveToPosition returns false when the position is outside the cursor, so the id is only
        // read from a row that exists.
        boolean validRow = ((ContactListAdapter)mAdapter).getCursor().moveToPosition(position);
        ContactFullInfo contactInfo = null;
        if (validRow)
        {
            // First column of each row is the contact id
            long id = ((ContactListAdapter)mAdapter).getCursor().getLong(0);
            // The cursor holds a long id but the lookup takes an int, so the id is narrowed.
            ContactData contact = Controllers.get().contacts.getContactById((int) id);
            if (contact != null)
            {
                contactInfo = new ContactFullInfo(contact);
            }
        }
        if (contactInfo == null)
        {
            // Can happen if contact was just deleted, but adapter hadn't yet updated positions in the list
            Log.d(TAG, "Contact is null, likely deleted and list has not updated yet");
            return;
        }

        // The contact is handed to the contacts controller before the details screen opens, so
        // that screen has a contact to show.
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactInfo);
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));

    }

    @Override
    public void onItemLongClick(View v, final int position)
    {
        // Indices are reset before the menu is rebuilt, so options recorded by an earlier long
        // press cannot match this one.
        boolean validRow = ((ContactListAdapter)mAdapter).getCursor().moveToPosition(position);
        resetPositions();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
        builder.setTitle(R.string.cl_context_header);
        List<String> titles = new ArrayList<String>();
        mFullContactInfo = null;
        // For an invalid row no titles are added, and an empty dialog is shown.
        if (validRow){
            mSelectedItemPosition = position;
            // First column of each row is the contact id
            long id = ((ContactListAdapter)mAdapter).getCursor().getLong(0);
            ContactData contact = Controllers.get().contacts.getContactById((int) id);
            if (contact != null){
                mFullContactInfo = new ContactFullInfo(contact);
            }
            // View, Edit and Delete always take indices 0, 1 and 2, and the optional entries
            // follow them. For example, with SMS offered and no extension, SMS gets 3 and Send IM
            // stays -2; without SMS but with an extension, Send IM gets 3; with both, SMS is 3 and
            // IM is 4.
            titles.add(mMainActivity.getString(R.string.cl_context_view));
            mView = titles.size()-1;
            titles.add(mMainActivity.getString(R.string.cl_context_edit));
            mEdit = titles.size()-1;
            titles.add(mMainActivity.getString(R.string.cl_context_delete));
            mDelete = titles.size()-1;
            // Chat options
            if (mFullContactInfo !=null && mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps))
            {
                // Chat entries need at least one phone number or softphone; for example, 0 phones
                // and 1 softphone gives 1, which passes.
                int phoneCount = mFullContactInfo.getPhoneCount() + mFullContactInfo.getSoftphonesCount();
                if (phoneCount > 0){
                    if (mSettingsUICtrl.getBool(ESetting.Sms))
                    {
                        // SMS is offered only when some active SIP account has SMS enabled.
                        List<Account> activeSipSmsAccounts  = Controllers.get().accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip);
                        if (!activeSipSmsAccounts.isEmpty())
                        {
                            titles.add(mMainActivity.getString(R.string.cl_context_send_sms));
                            mSendSms = titles.size()-1;
                        }
                    }
                    // Send IM also needs the presence setting and a non-empty extension on the
                    // contact.
                    if (mSettingsUICtrl.getBool(ESetting.ImPresence) && !TextUtils.isEmpty(mFullContactInfo.getExtension()))
                    {
                        titles.add(mMainActivity.getString(R.string.tBuddySendIM));
                        mSendIm = titles.size()-1;
                    }
                }
            }
        }
        CharSequence[] opts = new CharSequence[titles.size()];
        for (int i=0; i<titles.size(); i++)
            opts[i] = titles.get(i);
        // The dialog reports the chosen entry's index to onClick on this object.
        builder.setItems(opts, this);
        mOptionDialog = builder.create();
        mOptionDialog.show();
    }

    @Override
    public void onClick(DialogInterface arg0, int rowClicked)
    {
        // contactId stays -1 when the last long press cached no contact.
        int contactId = -1;
        try
        {
            if (mFullContactInfo != null)
            {
                contactId = mFullContactInfo.getId();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "caught exception #19. I don't even...");
            return;
        }
        // Each branch compares the clicked index with the positions recorded by the latest long
        // press; offered options have distinct indices and unoffered ones are -2, so at most one
        // branch matches.
        if (rowClicked == mView)
        {
            mContactsUICtrl.setContactForScreens(mFullContactInfo);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
        }
        else if (rowClicked == mEdit)
        {
            mContactsUICtrl.setContactForScreens(mFullContactInfo);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.ContactEditScreen);
        }
        else if (rowClicked == mDelete)
        {
            // The stored row position is passed along so the confirmation can remove that row from
            // the list.
            mDeleteDialog = createDeleteContactDialog(contactId, mSelectedItemPosition);
            mDeleteDialog.show();
        }
        else if (rowClicked == mSendSms)
        {
            // SMS goes through the primary account rather than the contact's own account; without
            // a registered primary account, a toast is shown instead.
            Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (account != null && account.isRegistered())
            {
                String nickname = account.getStr(EAccSetting.Nickname);
                ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(nickname, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
                // startImSession may return null, in which case no screen opens.
                if (imSession != null){
                    String nick = mContactsUICtrl.getDisplayName(contactId);
                    imSession.setContactId(contactId);
                    imSession.setNickname(nick);
                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.ImSmsScreen);
                }
            } else
            {
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if (rowClicked == mSendIm)
        {
            if (mFullContactInfo != null)
            {
                Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(mFullContactInfo.getAccountId());
                // If the contact's own account is missing, unregistered or lacks IM presence, and
                // the contact has a domain, the first active IM account for that domain is used
                // instead.
                if ((account == null || !account.isRegistered() ||
                        !account.getBool(EAccSetting.IsIMPresence)) &&
                        mFullContactInfo.getDomain() != null){
                    List<Account> accounts = ((IAccountsUiCtrlActions)mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents()).getActiveImAccountsForDomain(mFullContactInfo.getDomain());
                    if (accounts.size() != 0 ){
                        account = accounts.get(0);
                    }
                }
                // The account is checked again because the fallback may find no account, or may
                // leave the original unusable account in place.
                if (account != null && account.isRegistered() && account.getBool(EAccSetting.IsIMPresence))
                {
                    String buddyId = mFullContactInfo.getExtensionWithDomain();
                    String buddyNick = mFullContactInfo.getDisplayNameForUI();
                    // A session needs the contact's extension with domain; if it is empty, a toast
                    // is shown.
                    if(!TextUtils.isEmpty(buddyId))
                    {
                        ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(account.getStr(EAccSetting.Nickname),
                                buddyId,
                                ImSession.ESessionType.eIM);
                        if (imSession != null)
                        {
                            imSession.setNickname(buddyNick);
                            imSession.setContactId(mFullContactInfo.getId());
                            mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                        }
                    } else
                    {
                        CustomToast.makeCustText(mMainActivity, R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable Yes/No dialog for deleting the contact with id conID; No only
     * cancels the dialog.
     */
    private AlertDialog createDeleteContactDialog(final int conID, int position)
    {
        // The contact sync controller is looked up only when its feature setting is on; otherwise
        // it stays null and no sync follows the delete.
        final INabSyncUICtrlActions nabsync = mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync) ? mMainActivity.getUIController().getNabSyncUICBase().getUICtrlEvents() : null;

        AlertDialog builder = new AlertDialog.Builder(mMainActivity)
                .setMessage(mMainActivity.getString(R.string.tAreYouSureDialog))
                .setCancelable(false).setPositiveButton(
                        mMainActivity.getString(R.string.tYes),

                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The buddy id and account are read before deleteContact, so they
                                // come from the stored contact as it was before deletion.
                                String buddyId = ContactsDB.get().getExtensionWithDomainForUser(conID);
                                String accountId = ContactsDB.get().getAccountForUser(conID);
                                // Follow-up steps run only when deleteContact reports success. The
                                // row at the stored position is removed from the adapter, the
                                // buddy is removed when the contact had an extension, and a sync
                                // is triggered.
                                if (mContactsUICtrl.deleteContact(conID))
                                {
                                    mAdapter.notifyItemRemoved(mSelectedItemPosition);
                                    if (buddyId != null)
                                    {
                                        mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().removeBuddy(accountId, buddyId);
                                    }
                                    if (nabsync != null)
                                    {
                                        nabsync.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                                    }
                                }
                            }
                        }).setNegativeButton(
                        mMainActivity.getString(R.string.tNo),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }).create();
        return builder;
    }

    /**
     * Uses -2 as the "not offered" marker, since dialog indices start at 0.
     */
    private void resetPositions(){
        mView = -2;
        mEdit = -2;
        mDelete = -2;
        mSendSms = -2;
        mSendIm = -2;
    }

    /**
     * Closes the delete and option dialogs if they exist and are showing; a dialog that was never
     * created or is already closed is left alone.
     */
    public void dismissDialogs(){
        if (mDeleteDialog != null && mDeleteDialog.isShowing())
        {
            mDeleteDialog.dismiss();
        }
        if (mOptionDialog != null && mOptionDialog.isShowing())
        {
            mOptionDialog.dismiss();
        }
    }
}
