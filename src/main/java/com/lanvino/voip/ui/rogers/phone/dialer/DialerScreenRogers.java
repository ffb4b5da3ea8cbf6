/*
 * Extends the shared dialer screen with two setting-driven additions: a balloon pointing at the
 * voicemail button, shown until it is tapped, and an emergency-address footer with an edit button.
 * When the address feature is on, the constructor takes the address actions from the activity's UI
 * controller and registers this screen as their observer. Address updates then arrive through
 * onE911AddressUpdated, while onCreate, onStart and account-status changes read or request the
 * address themselves. The edit dialog is shown through the dialog UI controller and dismissed on
 * stop or state save. On restore it is reopened when the saved flag says it was visible.
 */
package com.lanvino.voip.ui.rogers.phone.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreenWrapper;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.good.gd.R;

public class DialerScreenRogers extends DialerScreen implements IE911AddressManagementUICtrlObserver
{
    private static final String          LOG_TAG                  = DialerScreenRogers.class.getSimpleName();
    @Inject(col = false, id = R.id.phone_dialer_e911_ll_footer)
    private LinearLayout                 mE911Layout;
    @Inject(col = false, id = R.id.phone_dialer_e911_edit)
    private ImageButton                  mE911EditBtn;
    @Inject(col = false, id = R.id.phone_dialer_e911_current_location)
    private TextView                     mE911AddressTv;
    /**
     * Last edit dialog built by showE911EditDialog, kept so onStop and onSaveScreenState can
     * dismiss it while it is showing.
     */
    private AlertDialog                  mE911EditDialog;
    private DialerScreenWrapper          mDialer;
    /**
     * Emergency-address actions, assigned only when the address feature setting is on. Most uses
     * sit behind that same check; onE911AddressUpdated is reached only through the observer
     * attached under it.
     */
    private IE911AddressManagementUICtrlActions mE911AddressManagementUICtrl;

    @Inject(col = false, id = R.id.rlBalloon_PhoneIdle)
    private RelativeLayout mBubbleView;


    @Inject(col = false, id = R.id.rlOverlayContainer_PhoneIdle)
    private RelativeLayout mOverlayBubbleContainer;

    public DialerScreenRogers(MainActivity aMainActivity)
    {
        super(aMainActivity);
        mDialer = new DialerScreenWrapper(getScreenLayout());
        // The feature is checked here, and the observer is attached only in this case, so address
        // callbacks never reach a screen built with the feature off.
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address))
        {
            mE911AddressManagementUICtrl = aMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
            aMainActivity.getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
        }
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.dialer_screen_p_rogers;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate()
    {
        super.onCreate();

        // The balloon can only be placed after layout, when the voicemail button has a window
        // position and the balloon has a measured height.
        if (Controllers.get().settings.getBool(ESetting.ShowBalloonOnIdlePhoneScreen))
        {
            ViewTreeObserver observer = getScreenLayout().getViewTreeObserver();
            if (observer.isAlive())
            {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        Log.i(LOG_TAG, "entered in onGlobalLayout()");
                        // Removed first so the placement runs on the first layout pass only;
                        // without this every later layout would move the balloon again.
                        getScreenLayout().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (getMainActivity() != null)
                        {
                            View vm = getScreenLayout().findViewById(R.id.dialer_button_vm);
                            int vmLoc[] = new int[]{0, 0};
                            vm.getLocationInWindow(vmLoc);

                            Rect rect = new Rect();
                            getScreenLayout().getWindowVisibleDisplayFrame(rect);
                            // Top of the visible frame serves as the status bar height, used to
                            // turn window coordinates into coordinates inside the screen layout.
                            int statusBarHeight = rect.top;

                            int vmHorizontalCentre = vmLoc[0] + vm.getWidth() / 2;
                            int vmBalloonTipSpec = (int) getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonTipPikeBelowBtnUpperEdge);
                            // The tip point is the button top, plus the dimension for how far
                            // below that edge the pike points, minus the status bar. E.g. button
                            // y=500, dimension 20 and status bar 50 give 470.
                            int vmBallootVerticalTip = vmLoc[1] + vmBalloonTipSpec - statusBarHeight;


                            View balloon = getScreenLayout().findViewById(R.id.rlBalloon_PhoneIdle);
                            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) balloon.getLayoutParams();
                            // Sum of the current side margins, kept so the right margin can be set
                            // to whatever the new left margin leaves of it.
                            int balloonWidth = layout.leftMargin + layout.rightMargin;


                            int bkgTipSpec = (int) getMainActivity().getResources().getDimension(R.dimen.phoneIdle_BalloonBkgTipPikeHorizOffset);
                            // The left margin puts the pike, drawn bkgTipSpec pixels from the
                            // balloon's left edge, on the button centre. E.g. button x=100 and
                            // width 80 give centre 140; with an offset of 30 the left margin is
                            // 110.
                            int baloonHorizOffset = vmHorizontalCentre - bkgTipSpec;


                            // The top margin puts the balloon's bottom edge on the tip point; with
                            // tip 470 and height 120 it is 350.
                            int balloonVertOffset = vmBallootVerticalTip - balloon.getHeight();


                            Log.i(LOG_TAG, "baloonHorizOffset=" + baloonHorizOffset + " balloonVertOffset=" + balloonVertOffset);

                            layout.leftMargin = baloonHorizOffset;
                            // Keeps left plus right margin equal to the sum read before the move.
                            layout.rightMargin = balloonWidth - layout.leftMargin;
                            layout.topMargin = balloonVertOffset;
                            balloon.setLayoutParams(layout);
                        }
                    }
                });

            }
        }

        // Shown under the same setting; tapping the balloon hides the container and clears the
        // setting, see onClick.
        if (Controllers.get().settings.getBool(ESetting.ShowBalloonOnIdlePhoneScreen))
        {
            mOverlayBubbleContainer.setVisibility(View.VISIBLE);
        }

        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address))
        {
            // Views looked up again from the layout, replacing whatever the injected fields held.
            mE911Layout = (LinearLayout) getScreenLayout().findViewById(R.id.phone_dialer_e911_ll_footer);
            mE911AddressTv = (TextView) getScreenLayout().findViewById(R.id.phone_dialer_e911_current_location);

            // E911
            mE911Layout.setVisibility(View.VISIBLE);
            String edAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
            // An empty formatted address means none is held yet. The loading prompt stays until
            // onE911AddressUpdated sets the text.
            if (edAddr.equals(""))
            {
                mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
            }
            else
            {
                mE911AddressTv.setText(edAddr);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address))
        {
            // E911
            String edAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
            if (edAddr.equals(""))
            {
                // A request goes out only when at least one SIP account is active. Otherwise the
                // prompt stays until onAccountStatusChanged sends one for a registered account.
                if (isThereAnyRegisteredSipAccount())
                    mE911AddressManagementUICtrl.requestE911Address();
                mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
            }
            else
            {
                mE911AddressTv.setText(edAddr);
            }
        }
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only a dialog still on screen is dismissed; the reference is kept, and isShowing is what
        // later checks rely on.
        if (mE911EditDialog != null && mE911EditDialog.isShowing())
        {
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mE911EditDialog);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState)
    {
        super.onSaveScreenState(aState);

        if (mE911EditDialog != null && mE911EditDialog.isShowing())
        {
            // The flag is saved before dismissing, because after dismissal isShowing is false and
            // the restore step could not tell the dialog had been open.
            aState.setData("isE911DialogShown", true);
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mE911EditDialog);
        }
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState)
    {
        super.onRestoreScreenState(aState);
        // A missing key or a false value skips the dialog; the cast expects the Boolean written by
        // onSaveScreenState.
        if (aState != null && aState.getData("isE911DialogShown") != null && (Boolean)aState.getData("isE911DialogShown"))
        {
            showE911EditDialog();
        }
    }

    private boolean isThereAnyRegisteredSipAccount()
    {
        // True when the accounts controller counts more than zero active SIP accounts.
        return (Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) > 0);
    }

    @Override
    protected void assignClickListeners()
    {
        super.assignClickListeners();

        // Both views share this screen's onClick, which tells them apart by view id; tags are
        // cleared and click sounds turned off.
        mBubbleView.setOnClickListener(this);
        mBubbleView.setTag(null);
        mBubbleView.setSoundEffectsEnabled(false);

        mE911EditBtn.setOnClickListener(this);
        mE911EditBtn.setTag(null);
        mE911EditBtn.setSoundEffectsEnabled(false);

    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v)
    {
        // The base handler runs first for the shared dialer buttons, then the id checks handle the
        // two views added here.
        super.onClick(v);

        if (v.getId() == mE911EditBtn.getId())
        {
            Log.d(LOG_TAG, "onItemClick() e911 edit button");
            showE911EditDialog();
        }
        else if (v.getId() == mBubbleView.getId()) {
            mOverlayBubbleContainer.setVisibility(View.GONE);
            // Clearing the setting keeps the balloon hidden on later onCreate calls, which show it
            // only while the setting is true.
            Controllers.get().settings.set(ESetting.ShowBalloonOnIdlePhoneScreen, false);
        }
    }

    @Override
    public void onAccountStatusChanged(Account aAccount)
    {
        super.onAccountStatusChanged(aAccount);
        onRefresh();

        // E911
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address))
        {
            // The two conditions are complements, so exactly one branch runs. A disabled or
            // unregistered account shows the not-available text; an enabled, registered one asks
            // for the address.
            if (!aAccount.isEnabled() || !aAccount.isRegistered())
            {
                mE911AddressTv.setText(R.string.tDialerE911NotAvailable);
            }
            if (aAccount.isEnabled() && aAccount.isRegistered())
            {
                mE911AddressManagementUICtrl.requestE911Address();
                // The value read here is whatever the controller holds at this moment. An empty
                // value shows the loading prompt, and onE911AddressUpdated replaces it when an
                // update arrives.
                String edAddr = mE911AddressManagementUICtrl.getFormattedE911Address();
                if (edAddr.equals(""))
                {
                    mE911AddressTv.setText(R.string.tDialerE911LoadingPrompt);
                }
                else
                {
                    mE911AddressTv.setText(edAddr);
                }
            }
        }
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersCallManagement))
        {
            // call mgmt
            if (aAccount.isEnabled() && aAccount.isRegistered())
            {
                // The active call-management rule is requested only for an enabled, registered
                // account.
                getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().requestActiveRule();
            }

        }
    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aType)
    {
        super.onDataConnectionStatusChanged(aType);
        onRefresh();
    }

    @Override
    public void onE911AddressUpdated()
    {
        // Skips the update if the text view is not set; otherwise the formatted address is shown
        // as is, even when empty.
        if (mE911AddressTv != null)
            mE911AddressTv.setText(mE911AddressManagementUICtrl.getFormattedE911Address());
    }

    private void showE911EditDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity());
        // Not cancelable, so the dialog closes only through Yes or No.
        dialog.setTitle(LocalString.getStr(R.string.tDailerE911FooterTitle))
            .setMessage(LocalString.getStr(R.string.tDialerE911AreYouSure))
            .setCancelable(false)
            .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface aDialog, int aId)
                {
                    // Yes switches to the More tab, makes the item keyed call_management_911 the
                    // current call-management item and opens it in the web view.
                    getMainActivity().setSelectedTab(ENavigation.More);
                    ICallManagementUICtrlActions uiCtrlEvents = getMainActivity().getUIController()
                    .getCallManagementUICBase().getUICtrlEvents();
                    CallManagementItem item = uiCtrlEvents.getItem("call_management_911");
                    uiCtrlEvents.setCallManagementItem(item);
                    getMainActivity().getUIController().getWebViewUICBase().getUICtrlEvents().showWebView(getMainActivity(), item);

                }
            })
            .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface aDialog, int aId)
                {
                    aDialog.cancel();
                }
            });
        // Stored so onStop and onSaveScreenState can find and dismiss it.
        mE911EditDialog = dialog.create();
        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mE911EditDialog);
        Log.d(LOG_TAG, "e911 modal dialog is displayed");
    }

}
