/*
 * Drives a remote debug connection screen with one Connect/Disconnect button, a progress bar and a
 * status text. A private State mirrors the controller's connection status, and setState is the
 * single place that records it and restyles the button to match. onStart attaches the controller
 * observer only when the FeatureRemoteDebug setting is on, then syncs the UI through
 * readCurrentState; onStop detaches under the same check. Observer callbacks move the screen to
 * CONNECTED or DISCONNECTED, while button clicks start or end a connection. The state and status
 * text are saved and restored through the screen state storage under the two key constants.
 */
package com.lanvino.voip.ui.settings.other;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

public class HdaScreen extends BaseScreen implements View.OnClickListener {
    
    /**
     * Keys under which onSaveScreenState writes the State and the status text, and from which
     * onRestoreScreenState reads them back.
     */
    public static final String STATE_STORAGE_KEY = "state";
    public static final String STATUS_TEXT_STORAGE_KEY = "statusText";
    public static final String LOG_TAG = HdaScreen.class.getSimpleName();
    
    /**
     * The constructor sets the title through this toolbar, so it must already be injected when the
     * constructor body runs.
     */
    @Inject(id = R.id.screen_toolbar) private Toolbar mToolbar;

    private TextView mStatusText;
    private Button mConnectionButton;
    private ProgressBar mProgressBar;
    /**
     * The screen's own view of the connection; onClick branches on it and setupConnectionButton
     * styles the button from it.
     */
    private State mState;
    
    private IRemoteDebugUICtrlActions mRemoteDebugUiController;
    private IRemoteDebugUICtrlObserver mRemoteDebugUiControllerObserver;
    
    public HdaScreen(MainActivity aActivity) {
        super(aActivity);
        
        TextView title = (TextView)mToolbar.findViewById(R.id.screen_toolbar_title);
        title.setText(R.string.tRemoteDebug);
        
        mStatusText = (TextView) getScreenLayout().findViewById(R.id.more_hda_screen_status_text);
        mConnectionButton = (Button) getScreenLayout().findViewById(R.id.more_hda_screen_connection_button);
        mProgressBar = (ProgressBar) getScreenLayout().findViewById(R.id.more_hda_screen_progress_bar);
        
        mConnectionButton.setOnClickListener(this);
        
        mRemoteDebugUiController = getMainActivity().getUIController().getRemoteDebugUICBase().getUICtrlEvents();
        // A single observer instance is created, so onStop detaches the same object that onStart
        // attached.
        mRemoteDebugUiControllerObserver = new RemoteDebugUiControllerObserver();

        mStatusText.setText("");
        // Starts as DISCONNECTED until readCurrentState in onStart reads the controller's actual
        // status.
        setState(State.DISCONNECTED);    
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ISettingsUiCtrlActions settingsUiController = (ISettingsUiCtrlActions) getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        if(settingsUiController.getBool(ESetting.FeatureRemoteDebug)) {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().attachObserver(mRemoteDebugUiControllerObserver);
        }
        // The current status is read whether or not the observer was attached.
        readCurrentState();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ISettingsUiCtrlActions settingsUiController = (ISettingsUiCtrlActions) getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        if(settingsUiController.getBool(ESetting.FeatureRemoteDebug)) {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().detachObserver(mRemoteDebugUiControllerObserver);
        }
    }
   
    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_hda_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.HdaScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
        // The State is stored as the enum value itself and the status text as a String copy of
        // what is displayed.
        aOutState.setData(STATE_STORAGE_KEY, mState);
        aOutState.setData(STATUS_TEXT_STORAGE_KEY, mStatusText.getText().toString());
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState) {
        // A null state means nothing was saved. Otherwise both values are cast back to the types
        // onSaveScreenState wrote.
        if(null == aSavedState) return;
        
        State state = (State) aSavedState.getData(STATE_STORAGE_KEY);
        String statusText = (String) aSavedState.getData(STATUS_TEXT_STORAGE_KEY);
        
        setState(state);
        mStatusText.setText(statusText);
    }

    @Override
    public void onClick(View pView) {
        if(pView.getId() == mConnectionButton.getId()) {
            // When no network is available, a toast is shown and the state stays unchanged.
            if (!mRemoteDebugUiController.isNetworkAvailable()){
                CustomToast.makeCustText(getMainActivity(), R.string.tNoInternetConnection, Toast.LENGTH_SHORT).show();
            } else {
                // Handle button click.
                switch(mState) {
                    case DISCONNECTED:
                        // After requesting a connection, the progress bar replaces the status
                        // text. The TRYING_TO_CONNECT state disables the button, so repeat taps do
                        // nothing until the observer reports an outcome.
                        mRemoteDebugUiController.connect();
                        mProgressBar.setVisibility(View.VISIBLE);
                        mStatusText.setVisibility(View.GONE);
                        setState(State.TRYING_TO_CONNECT);
                        break;
    
                    case CONNECTED:
                        // The state is not changed here; the screen waits for onDisconnected to
                        // switch to DISCONNECTED.
                        mRemoteDebugUiController.disconnect();
                        break;
    
                    case TRYING_TO_CONNECT:
                    default:
                        break;
                }
            }
        }
    }
    
    private void readCurrentState() {
        // Translates the controller's connection status into the local State plus any status
        // message.
        switch(mRemoteDebugUiController.getCurrentConnectionStatus()) {
            // When a last reference id exists, its formatted text is shown. With no break, this
            // case falls through and also sets CONNECTED, so the button reads Disconnect.
            case READY_TO_CONNECT_TO_CONSOLE: {
                String referenceId = Controllers.get().remoteDebug.getLastReferenceId();
                
                if (!TextUtils.isEmpty(referenceId)) {
                    mStatusText.setText(String.format(getMainActivity().getString(R.string.tRemoteDebugReferenceNumber), referenceId));
                    mStatusText.setVisibility(View.VISIBLE);
                }

            }
            case CONNECTED_TO_CONSOLE:
                setState(State.CONNECTED);
                break;

            case CONNECTING:
                setState(State.TRYING_TO_CONNECT);
                break;

            // Switch cases match by value, so placing default before DISCONNECTED_REMOTELY still
            // leaves that status its own branch with the remote-disconnect message.
            default:
                mStatusText.setText("");
                setState(State.DISCONNECTED);
                break;

            case DISCONNECTED_REMOTELY:
                mStatusText.setText(R.string.tRemoteDebugDisconnected);
                mStatusText.setVisibility(View.VISIBLE);

                setState(State.DISCONNECTED);
                break;
        }
    }
    
    /**
     * The single writer of mState, which keeps the field and the button appearance in step.
     */
    private void setState(State aState) {
        mState = aState;
        setupConnectionButton(mState);
    }
    
    /**
     * TRYING_TO_CONNECT keeps the button's current label and only disables it.
     */
    private void setupConnectionButton(State aState) {
        switch(aState) {
            case DISCONNECTED:
                mConnectionButton.setText(R.string.tConnect);
                mConnectionButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
                
            case TRYING_TO_CONNECT:
                mConnectionButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                break;

            case CONNECTED:
                mConnectionButton.setText(R.string.tDisconnect);
                mConnectionButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
        }
        // The button background needs to be set separately, as different colors
        // need to be shown for different button states.
        Drawable drawable = makeAppropriateDrawable(aState);
        setButtonDrawableBackground(drawable);
    }
    
    /**
     * Picks one color per state and builds the button background from it and a lightened variant
     * produced by Coloring. The default branch logs and uses color 0.
     */
    private Drawable makeAppropriateDrawable(State aState) {
        Drawable result;
        Coloring coloring = Coloring.get();
        int color;
        
        switch(aState) {
            case CONNECTED:
                color = getMainActivity().getResources().getColor(R.color.hda_button_connected_state);
                break;

            case DISCONNECTED:
                color = getMainActivity().getResources().getColor(R.color.hda_button_disconnected_state);
                break;

            case TRYING_TO_CONNECT:
                color = getMainActivity().getResources().getColor(R.color.gray_light);
                break;
                
            default:
                color = 0;
                Log.wtf(LOG_TAG, "Shouldn't have gone in here. Investigate. State: " + aState);
                break;
        }
        
        result = coloring.createBackgroundDrawable(color, coloring.lightenColor(color), color, true);
        return result;
    }
    
    private void setButtonDrawableBackground(Drawable aDrawable) {
        // View.setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            mConnectionButton.setBackgroundDrawable(aDrawable);
        }
        else {
            mConnectionButton.setBackground(aDrawable);
        }
    }

    // Inner Classes
    private enum State {
        CONNECTED,
        DISCONNECTED,
        TRYING_TO_CONNECT,;
    }
    
    /**
     * Relays controller events to the screen; both the connect and disconnect callbacks show the
     * message, set the matching State and hide the progress bar.
     */
    private class RemoteDebugUiControllerObserver implements IRemoteDebugUICtrlObserver {        
        @Override
        public void onConnected(String aMessage, EHdaConnectionStatus aStatus) {
            mStatusText.setText(aMessage);
            setState(State.CONNECTED);
            mStatusText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onDisconnected(String aMessage) {
            mStatusText.setText(aMessage);
            setState(State.DISCONNECTED);
            mStatusText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * App exit requires no change on this screen.
         */
        @Override
        public void onAppExit() {
        }
    }
}
