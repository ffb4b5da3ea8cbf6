/*
 * Screen for adding an XMPP contact. onCreate fills the username and display-name fields from the
 * buddy the buddy controller currently holds for display. Save builds a fresh XmppBuddy from the
 * trimmed fields, picks which account nickname to file it under, and asks the controller to add
 * it. On success, and also on cancel, the screen pops the details container, or shows a fallback
 * screen there if nothing was popped. The navigation screen is hidden from onStart until onStop.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.wrappers.AddXmppBuddyScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.good.gd.R;

public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener {

    private static final String LOG_TAG = "AddXMPPBuddy";

    /**
     * Read only by collectPageData, which asks it for the XMPP accounts to match against the typed
     * address's domain.
     */
    private IAccountsUiCtrlActions      mAccountsUIController;

    /**
     * Field initializers run after the superclass constructor returns, so getScreenLayout() here
     * sees the layout state that super(aActivity) prepared.
     */
    private AddXmppBuddyScreenWrapper   mScreen = new AddXmppBuddyScreenWrapper(getScreenLayout());
    /**
     * Set only in onCreate when the displayed buddy is an XmppBuddy. Its account is the fallback
     * for new buddies. While it is null, collectPageData fills nothing in, and save ends in the
     * empty-address toast.
     */
    private XmppBuddy                   mXmppBuddy;

    public AddXMPPBuddy(MainActivity aActivity)
    {
        super(aActivity);
        mScreen.getSaveButton().setOnClickListener(this);
        mScreen.getCancelButton().setOnClickListener(this);
        mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.add_xmpp_buddy_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.eAddXMPPBuddy;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Contact;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        // A null or non-XMPP buddy leaves both fields blank and mXmppBuddy unset.
        Buddy buddy = getBuddyUICtrl().getBuddyForDisplay();
        if (buddy == null) {
            Log.e(LOG_TAG, "buddy is null");
            return;
        }
        if (buddy instanceof XmppBuddy) {
            mXmppBuddy = (XmppBuddy) buddy;
            mScreen.getUsername().setText(mXmppBuddy.getImAddress());
            mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
            Utils.applyFontsToAllChildViews(getScreenLayout(), false);
        } else {
            Log.e(LOG_TAG, "Specified XmppBuddy == " + buddy);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
    }

    @Override
    protected void onDestroy()
    {
        mScreen = null;
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        // The keyboard is dismissed with this screen's window token before the navigation screen
        // is shown again, so it does not stay over the restored navigation.
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);        
        imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }

    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);

        // Both buttons pass the brand default colour as both colour arguments.
        addColorViewMapping(R.id.b_save_xmpp_buddy, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.b_cancel_add_to_xmpp_buddy_list, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);
    }

    /**
     * No state is kept. After a restore, the fields hold only what onCreate loaded from the
     * displayed buddy.
     */
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState)
    {

    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState)
    {

    }

    /**
     * Account, voicemail and primary-account events do not affect this form and are ignored.
     */
    @Override
    public void onAccountStatusChanged(Account aAcc)
    {
        
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aMsg)
    {
        
    }

    @Override
    public void onPrimaryAccountChanged(Account aOldAccount)
    {
    }

    @Override
    protected void searchContacts(CharSequence aFilter)
    {
    }


    /**
     * The screen has no list, so it returns no adapter, and contact search does nothing.
     */
    @Override
    protected BaseAdapter getCurrentAdapter()
    {
        return null;
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.b_save_xmpp_buddy) {
            XmppBuddy xmppBuddy = new XmppBuddy();
            collectPageData(xmppBuddy);
            // The return value of collectPageData is ignored. It sets the address only when both
            // an account and a non-blank username exist, so this check covers a missing account
            // and a blank username alike.
            if (!TextUtils.isEmpty(xmppBuddy.getImAddress())) {
                // A false result from the controller means the add failed and shows the failure
                // toast. The new buddy is not shown in that case.
                if (getBuddyUICtrl().addNewBuddyWithName(xmppBuddy.getAccount(), 
                        xmppBuddy.getImAddress(), -1, xmppBuddy.getDisplayName(), "", EAccountType.Xmpp)) {
                    // removeScreen returns null when nothing was removed from the details
                    // container. The new buddy then becomes the buddy for display and its vCard is
                    // opened there instead.
                    if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
                        getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyForDisplay(xmppBuddy);
                        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
                    }
                    // The filter is reset to ALL after either outcome of the removal above.
                    getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                } else {
                    CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
                }
            } else {
                CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (v.getId() == R.id.b_cancel_add_to_xmpp_buddy_list) {
            // Cancel does the same pop-or-show as save, falling back to the unified contacts
            // screen.
            if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
        }
    }    
    
    /**
     * Writes the trimmed username and display name into the given buddy and chooses its account.
     * It returns true only when the displayed buddy's account and the username are both non-empty.
     * Otherwise it leaves the buddy untouched and returns false.
     */
    private boolean collectPageData(XmppBuddy buddy)
    {
        boolean result = false;
        String account = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;
        if (!TextUtils.isEmpty(account)) {
            String username = mScreen.getUsername().getText().toString().trim();
            if (!TextUtils.isEmpty(username)) {
                String displayName = mScreen.getDisplayName().getText().toString().trim();
                buddy.setImAddress(username);
                buddy.setDisplayName(displayName);
                // Prefer an enabled, registered XMPP account whose domain matches the address
                Account rightAcc = null;
                if (username.contains("@")) {
                    String[] accountParts = username.split("@");
                    if (accountParts.length == 2) {
                        String domain = accountParts[1];
                        for (Account acc : mAccountsUIController.getAccounts(EAccountType.Xmpp)) {
                            if (acc.isEnabled() && acc.isRegistered()) {
                                // The comparison is exact and case-sensitive. The first enabled,
                                // registered XMPP account whose Domain setting equals the domain
                                // wins.
                                if (acc.getStr(EAccSetting.Domain).equals(domain)) {
                                    rightAcc = acc;
                                    break;
                                }
                            }
                        }
                    }
                }
                // When a domain match is found, its Nickname setting becomes the account.
                // Otherwise the displayed buddy's account is kept.
                account = rightAcc != null ? rightAcc.getStr(EAccSetting.Nickname) : account;
                buddy.setAccount(account);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo)
    {
       
        
    }
}
