/*
 * Handles taps on rows of a directory contact list by opening a context menu for the tapped entry
 * and then running the chosen action. A tap stores the row index in mClickedItemIndex and shows
 * the menu. Building the menu and handling a choice both read the contact back from the adapter at
 * that index, so the index must be set before the menu appears. The menu offers adding to the
 * address book, when the entry has a number and no existing match, plus voice and video calls.
 * Calls go to the user ID, or to the number when the user ID is empty, and a call that does not
 * start shows a toast.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.good.gd.R;

public class BroadworksListListeners implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener,
        OnRecyclerItemClickListener {

    private final static String TAG = BroadworksListListeners.class.getSimpleName();

    /**
     * Distinct item IDs offset from Menu.FIRST; onMenuItemClick dispatches on these values.
     */
    private final static int MENU_ITEM_BWCONTACT_ADD = Menu.FIRST + 1;
    private final static int MENU_ITEM_BWCONTACT_CALL = Menu.FIRST + 2;
    private final static int MENU_ITEM_BWCONTACT_IM = Menu.FIRST + 3;
    private final static int MENU_ITEM_BWCONTACT_SMS = Menu.FIRST + 4;
    private final static int MENU_ITEM_BWCONTACT_VIDEO = Menu.FIRST + 5;

    private MainActivity mMainActivity;
    private BroadworksListAdapter mAdapter;
    /**
     * Position of the last tapped row, shared by onItemClick, onCreateContextMenu and
     * onMenuItemClick. Each of them reads whatever the adapter holds at that position at the
     * moment it runs.
     */
    private int mClickedItemIndex;

    public BroadworksListListeners(MainActivity mainActivity, BroadworksListAdapter adapter) {
        mMainActivity = mainActivity;
        mAdapter = adapter;
    }

    @Override
    public void onItemClick(View view, int index) {
        // Saved before showContextMenu, because that call leads to onCreateContextMenu, which
        // looks the contact up by this index.
        mClickedItemIndex = index;
        // The listener is attached on every tap, so the menu for this row view is built by this
        // class.
        view.setOnCreateContextMenuListener(this);
        view.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        BWContactDataObject contact = (BWContactDataObject) mAdapter.getDataProvider().getItemAt(mClickedItemIndex);

        // String concatenation turns a missing first or last name into the text null in the
        // header.
        String name = contact.getFirstName() + " " + contact.getLastName();
        String contactNumber = contact.getUserID();
        // The user ID is preferred. A null or whitespace-only ID falls back to the number, which
        // may itself be null.
        if (contactNumber == null || contactNumber.trim().isEmpty()) {
            contactNumber = contact.getNumber();
        }

        // Checked each time the menu is built, so a contact saved since the last tap no longer
        // gets the add item.
        boolean isExisting = isContactExistingInAddressBook(contact);

        menu.setHeaderTitle(name + ": " + contactNumber);
        // Adding requires a non-empty number and no match in the address book.
        if (!isExisting && contact.getNumber() != null && contact.getNumber().length() != 0) {
            menu.add(0, MENU_ITEM_BWCONTACT_ADD, 0, R.string.addLogToContacts)
                    .setOnMenuItemClickListener(this);
        }
        // The call and video items are always added, and their labels are formatted with the
        // chosen number.
        menu.add(0, MENU_ITEM_BWCONTACT_CALL, 0, LocalString.getStr(R.string.tPhoneTypeCall, contactNumber))
                .setOnMenuItemClickListener(this);
        menu.add(0, MENU_ITEM_BWCONTACT_VIDEO, 0, LocalString.getStr(R.string.tPhoneTypeVideoCall, contactNumber)).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        BWContactDataObject contact = (BWContactDataObject) mAdapter.getDataProvider().getItemAt(mClickedItemIndex);
        String contactNumber = contact.getUserID();
        // Same fallback as the menu title uses
        if ((contactNumber == null || contactNumber.trim().isEmpty()) && contact.getNumber() != null) {
            contactNumber = contact.getNumber();
        }
        // An extension form (digit, x, digits) is reduced to the part after the x. For 5551234x42
        // the split gives 5551234 and 42, and 42 is dialed. The pattern allows no other x, so the
        // split always yields exactly two parts.
        if (contactNumber != null && contactNumber.matches("[^x]*\\dx\\d+")) {
            String[] phoneParts = contactNumber.split("x");
            contactNumber = phoneParts[1];
        }

        boolean handled = true;
        switch (item.getItemId()) {
            // Converts the entry into a local contact and removes all its phones. It then makes
            // that contact the one the screens show and opens the edit screen.
            case MENU_ITEM_BWCONTACT_ADD: {
                final IContactsUICtrlEvents contsctsCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
                ContactFullInfo c = BWContactDataConversion.getContactFullInfo(contact);
                c.clearPhones();
                contsctsCtrl.setContactForScreens(c);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
                break;
            }
            case MENU_ITEM_BWCONTACT_CALL:
                makeCall(contactNumber);
                break;
            // Uses the primary account's nickname to open an SMS session. The remote name and
            // address are both set to the user ID, not to the number chosen above. A null session
            // shows nothing, and a missing primary account shows a toast.
            case MENU_ITEM_BWCONTACT_SMS: {
                Account acc = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (acc != null) {
                    String accNickName = acc.getStr(EAccSetting.Nickname);
                    String SMS_SESSION = "#SMS_SESSION#";
                    ImSession newSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accNickName, SMS_SESSION, ImSession.ESessionType.eSMS);
                    if (newSession != null) {
                        String contactName = contact.getFirstName() + " " + contact.getLastName();
                        newSession.setRemoteName(contact.getUserID());
                        newSession.setRemoteAddress(contact.getUserID());
                        newSession.setNickname(contactName);
                        newSession.setContactId(-1);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(newSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
                    }
                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Opens a session the same way as SMS, but sets only the remote name and nickname,
            // then shows the conversation screen.
            case MENU_ITEM_BWCONTACT_IM: {
                Account acc2 = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                if (acc2 != null) {
                    String accNickName = acc2.getStr(EAccSetting.Nickname);
                    final String IM_SESSION = "#SMS_SESSION#";
                    ImSession newSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(accNickName, IM_SESSION, ImSession.ESessionType.eIM);
                    if (newSession != null) {
                        String contactName = contact.getFirstName() + " " + contact.getLastName();
                        newSession.setRemoteName(contact.getUserID());
                        newSession.setNickname(contactName);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(newSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                } else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MENU_ITEM_BWCONTACT_VIDEO:
                makeVideoCall(contactNumber);
                break;
            // Returning false for unknown IDs leaves the item to other handlers.
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Checks the number first and tries the user ID only when the number has no match. The lookup
     * goes through the service singleton's UI controller, not the activity's.
     */
    private boolean isContactExistingInAddressBook(BWContactDataObject contact) {
        final IContactsUICtrlEvents contsctsCtrl = BriaVoipService.Instance().getUiController().getContactsUICBase().getUICtrlEvents();
        boolean result = false;
        if (contsctsCtrl.isNumberExistingInContacts(contact.getNumber())) {
            result = true;
        } else if (contsctsCtrl.isNumberExistingInContacts(contact.getUserID())) {
            result = true;
        }
        return result;
    }

    /**
     * The second argument is always empty here. If call returns false, a failure toast is shown.
     */
    private void makeCall(String contact) {
        if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(contact, "")) {
            CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like makeCall, but starts the call through callVideo.
     */
    private void makeVideoCall(String contact) {
        if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(contact, "")) {
            CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
        }
    }
}
