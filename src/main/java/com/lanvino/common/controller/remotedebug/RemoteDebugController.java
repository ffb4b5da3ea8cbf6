/*
 * Connects the device to a remote debugging console and runs the console's commands. start runs an
 * HTTP POST on a background thread; a JSESSIONID cookie in the reply opens a WebSocket with that
 * cookie, and the first message sent is an "init" request. Each text message is deserialized,
 * matched against an ordered list of command handlers and run on a new thread. Status changes are
 * stored and posted to observers on the main thread. Settings, phone and network callbacks rebuild
 * the handlers when FeatureRemoteDebug changes, report call and network-quality events to a
 * connected console, and close the socket when data is lost.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.ConfigCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.codebutler.android_websockets.WebSocketClient;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * Returns itself from getEvents as the actions interface, and acts as WebSocket listener, phone
 * observer and settings observer; network callbacks go through the inner NetworkObserver instead.
 */
public class RemoteDebugController extends RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> implements IPhoneCtrlObserver, IRemoteDebugCtrlActions,
        ISettingsObserver, WebSocketClient.Listener {
    private static final String TAG = RemoteDebugController.class.getSimpleName();

    private IController mController;
    private Context mContext;
    private ISettingsCtrlActions mSettingsController;
    private WebSocketClient mSocket;
    /**
     * Set to CONNECTING by start and to every status passed to fireOnStatusChanged;
     * getCurrentConnectionStatus reads it.
     */
    private EHdaConnectionStatus mCurrentConnectionStatus = EHdaConnectionStatus.DISCONNECTED;
    /**
     * Taken from the auth response's cookie store and sent back as a Cookie header when the socket
     * is opened.
     */
    private String mJsessionId;
    /**
     * True between onConnect and onDisconnect or onError; onDisconnect reports a status only when
     * this was true, so an attempt that never connected gives no disconnect notice.
     */
    private boolean mConnected;
    /**
     * Whether "poor-network-quality true" was the last quality report sent, so each transition is
     * sent once; reset on connect, disconnect and error.
     */
    private boolean mPoorNetworkQualityShown;
    /**
     * Value of notify in onPhoneStateChanged when the active call's state differs from its
     * previous state; 0 means no change.
     */
    private static final int CALL_STARTED = 1;

    /**
     * Checked in order by getCommand and the first handler whose check accepts wins. Empty while
     * FeatureRemoteDebug is off, so every message then gets a "No such command" reply.
     */
    private final List<RemoteDebugCommand> mCommands = new ArrayList<RemoteDebugCommand>();
    /**
     * Created by startConnectionTimer and cancelled by disconnect through purgeConnectionTimer.
     */
    private Timer mConnectionTimer;

    private NetworkObserver mNetworkObserver;
    /**
     * Last phone state seen while connected to the console; ringing is reported only when the
     * state differs from this.
     */
    IPhoneCtrlEvents.EPhoneState mPrevPhoneState;
    /**
     * Remote hold flag of the active call at the last eInCall event; a mismatch with the current
     * flag means remote hold was toggled.
     */
    boolean mOnRemoteHold;
    /**
     * Set by statusChanged; phone-state and network-quality reports are sent only while this and
     * mConnected are both true.
     */
    private boolean mConnectedToConsole;
    /**
     * Starts empty and is reset to "" on every socket disconnect.
     */
    private String mLastReferenceId;
    /**
     * Lets start launch one authentication thread at a time; httpAuthentication clears it once its
     * try/finally is done.
     */
    private boolean mOngoingHttpAuthentication;

    public RemoteDebugController() {
        mNetworkObserver = new NetworkObserver();
        mLastReferenceId = "";
    }

    @Override
    public void onStartCtrl(IController aCtrl, Context applicationContext) {
        mController = aCtrl;
        mContext = applicationContext;
        mSettingsController = ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents());
        
        mSettingsController.attachObserver(this);
    }
    
    @Override
    public void onReadyCtrl() {
        initialize();
    }

    @Override
    public void onDestroyCtrl() {
        mSettingsController.detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(mNetworkObserver);
        mController.getPhoneCtrl().getObservable().detachObserver(this);
    }

    /**
     * Detaches first so repeated calls from onSettingsChanged never register the same observer
     * twice. Then the handler list is rebuilt from scratch. With the feature off, observers stay
     * detached and the list stays empty, and any socket already open is left as is.
     */
    private void initialize() {
        mController.getNetworkCtrl().getObservable().detachObserver(mNetworkObserver);
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mCommands.clear();
        if (mSettingsController.getBool(ESetting.FeatureRemoteDebug)) {
            mController.getNetworkCtrl().getObservable().attachObserver(mNetworkObserver);
            mController.getPhoneCtrl().getObservable().attachObserver(this);
            
            mCommands.add(new InitCommand(mController, mContext, this));
            mCommands.add(new PingCommand(mController, mContext, this));
            mCommands.add(new SnapshotCommand(mController, mContext, this));
            mCommands.add(new SystemCommand(mController, mContext, this));
            mCommands.add(new CallCommand(mController, mContext, this));
            mCommands.add(new AppCommand(mController, mContext, this));
            mCommands.add(new LogCommand(mController, mContext, this));
            mCommands.add(new ConfigCommand(mController, mContext, this));
        }
    }

    /**
     * Serializes the message and writes it with send2 on the calling thread. Synchronized, so
     * sends from several command threads go out one at a time. Any exception, including a
     * NullPointerException when no socket exists, is rethrown as RemoteDebugException with only
     * its message.
     */
    public synchronized void sendMessage (RemoteDebugMessage.Type type, String content, RemoteDebugMessage.Source source, String refId, String user, String code) throws RemoteDebugException {
        RemoteDebugMessage message = new RemoteDebugMessage(type, content, source, refId, user, code);
        try {
            mSocket.send2(message.serialize());
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }
    
    @Override
    public void sendResponse(String response) throws RemoteDebugException {
        sendMessage(RemoteDebugMessage.Type.RESPONSE, response, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    /**
     * Like sendMessage but writes with send, and when no socket exists the message is dropped
     * without error. The call-event, network-quality and log callbacks use this one.
     */
    public synchronized void sendMessageNewThread(RemoteDebugMessage.Type type, String content, RemoteDebugMessage.Source source, String refId, String user, String code) throws RemoteDebugException {
        RemoteDebugMessage message = new RemoteDebugMessage(type, content, source, refId, user, code);
        try {
            if (mSocket != null) {
                mSocket.send(message.serialize());
            }
        } catch (Exception e) {
            throw new RemoteDebugException(e.getMessage());
        }
    }

    @Override
    public void sendResponseNewThread(String response) throws RemoteDebugException {
        sendMessageNewThread(RemoteDebugMessage.Type.RESPONSE, response,
                RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    @Override
    public void sendError(String error) throws RemoteDebugException {
        sendMessage(RemoteDebugMessage.Type.ERROR, error, RemoteDebugMessage.Source.MOBILE_CLIENT, null, null, null);
    }

    @Override
    public void sendPing() throws RemoteDebugException {
        sendResponse("ping");
    }

    @Override
    public synchronized void start() {
        if (!mOngoingHttpAuthentication) {
            mCurrentConnectionStatus = EHdaConnectionStatus.CONNECTING;
            mOngoingHttpAuthentication = true;
            new Thread(new Runnable() {
                public void run() {
                    httpAuthentication();
                }
            }).start();
        }
    }
    
    @Override
    public synchronized void disconnect() {
        stop();
        purgeConnectionTimer();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Posts user, spid and device as an ISO-8859-1 form to RemoteDebugAuthUrl, with basic
     * credentials offered for any host and port. A 200 reply carrying a JSESSIONID cookie opens
     * the socket. A 200 without the cookie, a 401 or any other code is reported as UNAUTHORIZED.
     * Any exception is reported as ERROR with its message.
     */
    private void httpAuthentication() {
        HttpClient client = null;
        try {
            Log.d(TAG, "Attempting HTTP authentication");
            ISettingsCtrlActions settings = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();

            String authUrl = settings.getStr(ESetting.RemoteDebugAuthUrl);
            String authUser = settings.getStr(ESetting.RemoteDebugAuthUser);
            String authPassword = settings.getStr(ESetting.RemoteDebugAuthPassword);
            String username = settings.getStr(ESetting.ProvisioningUsername);
            String spid = settings.getStr(ESetting.ProvisioningSPID);
            int connectionTimeout = settings.getInt(ESetting.RemoteDebugAuthTimeout);

            // ANDROID_ID is sent as the device field.
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("user", username));
            params.add(new BasicNameValuePair("spid", spid));
            params.add(new BasicNameValuePair("device", androidId));

            URI uri = new URI(authUrl);
            HttpPost post = new HttpPost(uri);
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.ISO_8859_1));

            client = Factories.getHttpClientFactory().newHttpClient();
            // RemoteDebugAuthTimeout is in seconds and SO_TIMEOUT in milliseconds, so 30 becomes
            // 30000.
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, connectionTimeout * 1000);
            ((DefaultHttpClient) client).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(authUser, authPassword));

            HttpResponse response = client.execute(post);

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    Log.i(TAG, "Received response code OK");
                    boolean success = false;
                    // Cookies are read from the client's store after execute. The first cookie
                    // named JSESSIONID is used and ends the loop.
                    List<Cookie> cookies = ((DefaultHttpClient) client).getCookieStore().getCookies();
                    if (cookies != null && cookies.size() > 0) {
                        for (int i = 0;
                             i < cookies.size() && success == false;
                             i++) {
                            Cookie cookie = cookies.get(i);
                            if (cookie.getName().equals("JSESSIONID")) {
                                success = true;
                                mJsessionId = cookie.getValue();
                                break;
                            }
                        }
                    }

                    if (success == true) {
                        startWebSocket();
                    } else {
                        Log.w(TAG, "JSESSIONID not found.");
                        fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugUnauthorized"), false), EHdaConnectionStatus.UNAUTHORIZED);
                    }

                    break;
                case 401:
                    Log.i(TAG, "Received response code Unauthorized");
                    fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugUnauthorized"), false), EHdaConnectionStatus.UNAUTHORIZED);
                    break;
                default:
                    Log.i(TAG, "Received response code " + response.getStatusLine().getStatusCode());
                    // The message joins code and reason phrase, e.g. "503 Service Unavailable",
                    // though the status is still UNAUTHORIZED.
                    fireOnStatusChanged(new RemoteDebugStatusMessage(response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase(), false), EHdaConnectionStatus.UNAUTHORIZED);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "An error has occurred during Help Desk Assistant HTTP authentication. " + Utils.getFormattedStackTraceString(e), e);
            fireOnStatusChanged(new RemoteDebugStatusMessage(e.getMessage(), false), EHdaConnectionStatus.ERROR);
        } finally {
            if (client != null) {
                // Releases the HTTP connections on every path through the try block; the WebSocket
                // is a separate client.
                client.getConnectionManager().shutdown();
            }
        }

        mOngoingHttpAuthentication = false;
    }

    /**
     * Closes any previous socket and timer first, so one socket at most is open. connect returns
     * at once; the outcome arrives through onConnect, onMessage, onDisconnect or onError.
     */
    private void startWebSocket() {
        Log.d(TAG, "Starting Web Socket");

        disconnect();

        ISettingsCtrlActions settings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        String url = settings.getStr(ESetting.RemoteDebugUrl);

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("Cookie", "JSESSIONID=" + mJsessionId));

        mSocket = new WebSocketClient(URI.create(url),this, headers);
        mSocket.connect();
    }

    /**
     * Safe to call when no socket is open. Clearing mSocket makes later sendMessageNewThread calls
     * drop their messages.
     */
    public void stop() {
        if(mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /**
     * Empty or null content returns null without asking any handler; onMessage answers a null with
     * "No such command".
     */
    private RemoteDebugCommand getCommand(RemoteDebugMessage message) {
        if(!TextUtils.isEmpty(message.getContent())) {
            RemoteDebugCommand command;
            for (int i = 0; i < mCommands.size(); i++) {
                command = mCommands.get(i);
                if(command.check(message)) {
                    Log.d(TAG, String.format("Received command."));
                    return command;
                }
            }
        }

        return null;
    }

    @Override
    public void startConnectionTimer(int timeout) {
        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stop();
                    fireOnStatusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"), false), EHdaConnectionStatus.DISCONNECTED);
                }
            }
            , timeout * 1000);
    }

    /**
     * cancel drops the pending task, purge removes it from the queue, and nulling the field makes
     * a later call do nothing.
     */
    private void purgeConnectionTimer() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
            mConnectionTimer.purge();
            mConnectionTimer = null;
        }
    }

    @Override
    public void statusChanged(RemoteDebugStatusMessage msg, EHdaConnectionStatus eStatus) {
        switch(eStatus) {
            case CONNECTED_TO_CONSOLE:
                setConnectedToConsole(true);
                break;
            case UNDEFINED:
                break;
            default:
                setConnectedToConsole(false);
                break;
        }

        fireOnStatusChanged(msg, eStatus);
    }

    /**
     * The status is stored at once on the calling thread, so getCurrentConnectionStatus shows it
     * before observers run on the main thread.
     */
    private void fireOnStatusChanged(final RemoteDebugStatusMessage remoteDebugStatusMessage, final EHdaConnectionStatus eStatus) {
        mCurrentConnectionStatus = eStatus;
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    @Override
                    public void execute(IRemoteDebugCtrlObserver observer) {
                        observer.onStatusChanged(remoteDebugStatusMessage, eStatus);
                    }
                });
            }
        });
    }

    @Override
    public void appExit() {
        fireOnAppExit();
    }

    private void fireOnAppExit() {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
                    @Override
                    public void execute(IRemoteDebugCtrlObserver observer) {
                        observer.onAppExit();
                    }
                });
            }
        });
    }

    @Override
    public void logSettingsToLog() {
        fireOnLogSettingsToLog();
    }

    /**
     * Unlike the other fire methods, this notifies observers on the calling thread.
     */
    private void fireOnLogSettingsToLog() {
        notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
            @Override
            public void execute(IRemoteDebugCtrlObserver observer) {
                observer.onLogSettingsToLog();
            }
        });
    }

    @Override
    public IRemoteDebugCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "Connected!");
        mConnected = true;
        mPoorNetworkQualityShown = false;

        // Send our init request message upon connect.
        try {
            ISettingsCtrlActions settings = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
            String username = settings.getStr(ESetting.ProvisioningUsername);
            sendMessage(RemoteDebugMessage.Type.REQUEST, "init", RemoteDebugMessage.Source.MOBILE_CLIENT, null, username, null);
        } catch(final Exception e) {
            Log.wtf(TAG, "", e);
        }
    }

    @Override
    public void onMessage(String message) {
        Thread thread;
        try {
            final RemoteDebugMessage messageReceived = RemoteDebugMessage.deserialize(message);
            final RemoteDebugCommand command = getCommand(messageReceived);
            if(command != null) {
                thread = new Thread(command);
            } else {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendResponse("No such command: " + messageReceived.getContent() + "\n");
                        } catch (final RemoteDebugException e) {
                            Log.w(TAG, "", e);
                        }
                    }
                });

                Log.w(TAG, String.format("Unrecognized message received %s", message));
            }
        } catch (final RemoteDebugException e) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendError(e.getMessage());
                    } catch (final RemoteDebugException e) {
                        Log.w(TAG, "", e);
                    }
                }
            });

            Log.w(TAG, "", e);
        }
        thread.start();
    }

    @Override
    public void onMessage(byte[] data) {
        Log.d(TAG, String.format("Got binary message! %s",
                new BigInteger(data).toString(16)));
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
        setLastReferenceId("");
        
        if(mConnected) {
            mConnected = false;
            EHdaConnectionStatus status = EHdaConnectionStatus.DISCONNECTED;
            if("remote_disconnect".equals(reason)) {
                status = EHdaConnectionStatus.DISCONNECTED_REMOTELY;
            }

            statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnected"), false), status);
        }
        mPoorNetworkQualityShown = false;
    }

    @Override
    public void onError(Exception error) {
        Log.w(TAG, "", error);

        fireOnStatusChanged(new RemoteDebugStatusMessage(error.getMessage(), false), EHdaConnectionStatus.ERROR);

        disconnect();

        mConnected = false;
        mPoorNetworkQualityShown = false;
    }

    @Override
    public void onSendLogSuccess(String refId) {
        try {
            sendResponseNewThread("Log received with refId: " + refId);
        } catch (final RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogFailed() {
        onSendLogFailed(null);
    }

    @Override
    public void onSendLogFailed(String message) {
        if(TextUtils.isEmpty(message)) {
            message = Utils.getResourceString("msgSendingLogFailure");
        }

        try {
            sendResponseNewThread(message);
        } catch (final RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogCanceled() {
        Log.d(TAG, "Send log cancelled");
        try {
            sendResponseNewThread(Utils.getResourceString("msgSendingLogCancelled"));
        } catch (final RemoteDebugException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void onSendLogArchiveCreated() {
    }

    @Override
    public void onSendLogArchiveCreationFailed() {
    }

    @Override
    public void OnDisplayMessage(String message) {
    }

    @Override
    public void onPhoneStateChanged(EPhoneState state) {
        if (!isConnected() || !isConnectedToConsole()) {
            return;
        }

        int notify = 0;
        boolean isStateChanged = mPrevPhoneState != state;
        String response = null;
        if (state == EPhoneState.eCallEnded) {
            response = "Call Finished\n";
        } else if (state == EPhoneState.eInCall) {
            // With no active call, notify stays 0 and remote hold is not checked, so eInCall sends
            // nothing.
            CallData cd = ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getActiveCall();
            boolean isLocalVideoInited = false;
            boolean isLocalHoldCheck = false;
            boolean isLocalHold = false;
            boolean isRemoteHoldCheck = false;
            if (cd != null) {
                isLocalVideoInited = cd.isVideoLocalInited();
                ECallStates prevCallState = cd.getPrevCallState();
                ECallStates newCallState = cd.getCallState();
                isLocalHoldCheck = (prevCallState == ECallStates.STATE_CONFIRMED && newCallState == ECallStates.STATE_ON_HOLD) ||
                        (prevCallState == ECallStates.STATE_ON_HOLD && newCallState == ECallStates.STATE_CONFIRMED);
                // Updated on every eInCall with an active call, even when a local state change
                // selects the message instead.
                isRemoteHoldCheck = (mOnRemoteHold != cd.getRemoteHold());
                mOnRemoteHold = cd.getRemoteHold();
                isLocalHold = newCallState == ECallStates.STATE_ON_HOLD;
                notify = (prevCallState == newCallState) ? 0 : CALL_STARTED;
            }

            if (notify == CALL_STARTED) {
                if (isLocalHoldCheck) {
                    if (isLocalHold) {
                        response = "on local hold\n";
                    } else {
                        response = "Call taken off hold\n";
                    }
                } else if (isLocalVideoInited) {
                    response = "Video call started\n";
                } else {
                    response = "Call started\n";
                }
            } else if (isRemoteHoldCheck) {
                if(mOnRemoteHold) {
                    response = "on remote hold\n";
                } else {
                    response = "Call taken off hold\n";
                }
            }
        } else if (state == EPhoneState.eIncomingVoipCall) {
            response = "Incoming call\n";
        } else if (isStateChanged && state == EPhoneState.eRinging) {
            response = "Call status Dialing\n";
        }

        mPrevPhoneState = state;

        if (response != null) {
            try {
                sendResponseNewThread(response);
            } catch (final RemoteDebugException e) {
                Log.w(TAG, "", e);
            }
        }
    }

    @Override
    public void OnUIEventCallback(int event, Object[] args) {
    }

    @Override
    public void OnPktLossInfo(int callQuality) {
    }

    @Override
    public void OnNewCommLog(ICommLog commLog) {
    }

    @Override
    public void OnMissedCall() {
    }

    @Override
    public void OnGoodQualityProven() {
    }

    @Override
    public void onNoAudioFix(CallData call, EConnType connType) {
    }

    @Override
    public void OnPowerManagerActivate() {
    }

    @Override
    public void OnPowerManagerDeactivate() {
    }

    @Override
    public void OnKeyguardEnable() {
    }

    @Override
    public void OnKeyguardDisable() {
    }

    @Override
    public void onIncomingCallUiNeeded() {
    }

    @Override
    public void OnManualHandoff(boolean state) {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean isPlugged) {
    }

    @Override
    public void OnBluetoothStateChanged(boolean isPlugged) {
    }

    @Override
    public void onPoorNetworkQuality(boolean show) {
        if(isConnected() && isConnectedToConsole()) {
            try {
                if (!mPoorNetworkQualityShown && show) {
                    sendResponse("poor-network-quality " + String.valueOf(true));
                    mPoorNetworkQualityShown = true;
                } else if (mPoorNetworkQualityShown && !show) {
                    sendResponse("poor-network-quality " + String.valueOf(false));
                    mPoorNetworkQualityShown = false;
                }
            } catch (final RemoteDebugException e) {
                Log.w(TAG, "", e);
            }
        }
    }

    @Override
    public void onCallQualityChanged(int quality) {
    }

    @Override
    public void OnCallDataUpdated(CallData call) {
    }

    @Override
    public void OnNativeCallTerminated() {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean isSuccess, Exception e) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }

    @Override
    public void onForceCallUi() {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        if(settings.contains(ESetting.FeatureRemoteDebug)) {
            initialize();
        }
    }

    public boolean isConnectedToConsole() {
        return mConnectedToConsole;
    }

    public void setConnectedToConsole(boolean connectedToConsole) {
        mConnectedToConsole = connectedToConsole;
    }

    @Override
    public EHdaConnectionStatus getCurrentConnectionStatus() {
        return mCurrentConnectionStatus;
    }

    @Override
    public void setLastReferenceId(String lastReferenceId) {
        mLastReferenceId = lastReferenceId;
    }

    @Override
    public String getLastReferenceId() {
        return mLastReferenceId;
    }

    /**
     * Of the three network callbacks, only loss of data does more than log.
     */
    class NetworkObserver implements INetworkCtrlObserver {

        @Override
        public void onDataConnected(EConnType type) {
            Log.d(TAG, "Network [" + type.getName() + "]  connected");
        }

        @Override
        public void onDataDisconnected() {
            Log.d(TAG, "Network disconnected");
            statusChanged(new RemoteDebugStatusMessage("", false), EHdaConnectionStatus.DISCONNECTED);
            if (isConnected()) {
                disconnect();
            }
        }

        @Override
        public void onConnectionLost(String activeNetworkName) {
            Log.d(TAG, "Network [" + activeNetworkName + "] connection lost");
        }
    }
}
