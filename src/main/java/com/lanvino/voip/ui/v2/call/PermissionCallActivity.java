/*
 * Checks the microphone permission before opening the call screen. If RECORD_AUDIO is already
 * granted, it starts CallActivity at once and finishes. If not, it requests the permission through
 * PermissionHandler, with an explanation, and waits for onExplanationDialogResult or
 * onRequestPermissionsResult. A refusal or denial runs destroyActivity, which hangs up the calls.
 * A phone observer, attached in onCreate and detached in onDestroy, closes this activity and any
 * explanation dialog when a call ends.
 */
package com.lanvino.voip.ui.v2.call;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneObserverAdapter;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.good.gd.R;

import java.util.List;

public class PermissionCallActivity extends AppCompatActivity implements IPermissionCallback {

    /**
     * Kept so the observer's anonymous class can pass this activity to dismissExplanation.
     */
    private PermissionCallActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        if (PermissionHandler.checkPermission(this, "android.permission.RECORD_AUDIO")) {
            continueToCallActivity();
        } else {
            PermissionHandler.requestPermission(
                    this,
                    "android.permission.RECORD_AUDIO",
                    119,
                    getString(R.string.tPermissionMicrophone),
                    this);
        }
        // Attached on both branches, even when the activity has just finished itself, and detached
        // again in onDestroy.
        Observables.get().phone.attachObserver(mPhoneObserver);
    }

    @Override
    protected void onDestroy() {
        Observables.get().phone.detachObserver(mPhoneObserver);
        super.onDestroy();
    }

    IPhoneCtrlObserver mPhoneObserver = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState eState) {
            // Ending the call removes the reason to ask, so any open explanation is dismissed
            // before finishing.
            if (eState == IPhoneCtrlEvents.EPhoneState.eCallEnded) {
                if (PermissionHandler.isExplanationShown()) {
                    PermissionHandler.dismissExplanation(mActivity);
                }
                finish();
            }
        }
    };

    @Override
    public void onExplanationDialogResult(int requestCode, boolean userResultPositive) {
        switch (requestCode) {
            case 119:
                // A negative answer in the explanation dialog is treated like a denial; a positive
                // one waits for the system result.
                if (!userResultPositive) {
                    destroyActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array holds no decision, so nothing is done and the activity stays open.
        if (grantResults.length == 0)
            return;

        switch (requestCode) {
            case 119:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passes the grant on to PhoneHolder before the call screen opens.
                    PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    continueToCallActivity();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    destroyActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finishing right after the start keeps this activity off the back stack behind the call
     * screen.
     */
    private void continueToCallActivity(){
        Intent intent = new Intent(this, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        finish();
    }

    /**
     * Hangs up every call in a copy of the call list, but only when an active SIP account exists
     * and there is at least one call; it finishes in every case.
     */
    public void destroyActivity() {
        List<Account> accounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        List<CallData> calls = Controllers.get().phone.getCallListCopy();

        if (!accounts.isEmpty() && !calls.isEmpty()) {
            for (CallData call : calls)
                Controllers.get().phone.hangup(call.getCallId());
        }
        finish();
    }
}
