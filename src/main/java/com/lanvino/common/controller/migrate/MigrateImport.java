/*
 * Runs a single import session against another app's migration service as a chain of requests and
 * replies over Android intents and a Messenger. sendRequest sends a discover request. Each reply
 * arrives as a Message on MessengerHandler, which checks the state and session ID, stores or
 * writes the data, then calls sendNextRequest. sendNextRequest asks for the next queued block, and
 * once the queue is empty it sends an end-session request. mImportState, mImportSessionId,
 * mDiscoverResponse and mImportBlocks are shared by the senders and the handler, every state
 * change is pushed to the observer, and a 30-second timeout message guards each outstanding
 * request.
 */
package com.lanvino.common.controller.migrate;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper.CallLogParcel;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper.ContactDbParcel;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.migrate.MigrateUtil.DiscoverResponse;
import com.lanvino.common.controller.migrate.MigrateUtil.GetSettingsResponse;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * A second sendRequest on the same instance replaces the session ID, so the handler then rejects
 * replies and timeouts tagged with the earlier ID.
 */
public class MigrateImport {
    public static final String TAG = MigrateImport.class.getSimpleName();

    private Context mContext;
    /**
     * Built once in sendRequest and reused by every later request method, so those methods only
     * work after sendRequest has run with non-null blocks.
     */
    PendingIntent mPendingIntent;
    private String mImportSessionId;
    /**
     * Queue of blocks still to request; sendNextRequest takes from the front, so blocks are
     * fetched in the order the caller passed them.
     */
    private ArrayList<EImportBlock> mImportBlocks;
    private IMigrateCtrlActions.EMigrateApp mImportApp;
    /**
     * Set from the discover reply; its sessionKey is attached to every later request, so every
     * send method except the discover one needs it non-null.
     */
    private DiscoverResponse mDiscoverResponse;
    /**
     * Null until sendRequest succeeds; the handler ignores all messages while it is null or once
     * it holds a final state.
     */
    private EMigrateImportState mImportState;
    private ISettings<ESetting> mSettings;
    private IMigrateImportStateObserver mObserver;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs MigrateImport; replies, timeouts and observer callbacks from the handler all
     * run there.
     */
    private Handler mHandler = new MessengerHandler();
    /**
     * Wraps mHandler and travels in each request's extras so the remote service can send its
     * replies back as Messages.
     */
    private Messenger mMessenger = new Messenger(mHandler);


    public MigrateImport(Context inContext) {
        mContext = inContext;
    }

    /**
     * Starts a session: queues a copy of inBlocks, builds the pending intent toward the chosen
     * app's service and sends the discover request with a fresh session ID. A null inBlocks does
     * nothing and leaves the state untouched, while an empty array still discovers, after which
     * sendNextRequest ends the session at once with ImportSuccess.
     */
    public void sendRequest(IMigrateCtrlActions.EMigrateApp inApp, ISettings<ESetting> inSettings, IMigrateImportStateObserver inObserver, EImportBlock[] inBlocks) {
        boolean status = false;
        if (inBlocks != null) {
            mImportBlocks = new ArrayList<EImportBlock>(inBlocks.length);

            for (EImportBlock block : inBlocks) {
                mImportBlocks.add(block);
            }

            mImportApp = inApp;
            mSettings = inSettings;
            mObserver = inObserver;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));
            // Request code 0 and flags 0; this pending intent is the channel every later request
            // goes through, each send supplying its own intent with action and extras.
            mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);

            intent.setAction("migrate");
            intent.putExtra("request", "request_discover");
            intent.putExtra("migrate_messenger", mMessenger);
            mImportSessionId = MigrateUtil.generateSessionId();
            intent.putExtra("migrate_session_id", mImportSessionId);

            Log.d(TAG, "Sending request with: " + intent + ", extras: " + intent.getExtras());

            // A cancelled pending intent is only logged; status still becomes true, so the state
            // moves on and only the timeout ends the session.
            try {
                mPendingIntent.send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "sendRequest - exception while sending pending intent: " + e);
            }

            status = true;

        }

        if (status) {
            // The state is set before the timeout is posted so that, when the timeout or reply is
            // later handled on the Looper, the state check finds DiscoverRequestSent.
            setImportState(EMigrateImportState.DiscoverRequestSent);
            setupTimeout();
        }
    }

    // Schedules a timeout message (what = 7) tagged with the current session ID
    private void setupTimeout() {
        Message msg = Message.obtain();
        msg.what = 7;

        Bundle bundle = new Bundle(1);

        bundle.putString("response_session_id", mImportSessionId);
        msg.setData(bundle);
        // 30000 ms is 30 seconds; a handled reply removes all pending what-7 messages and the next
        // request posts a new one, so each request gets its own 30-second window.
        mHandler.sendMessageDelayed(msg, 30000L);
    }

    /**
     * The observer is called synchronously on every transition, including the intermediate
     * Received and Processed states, so it sees each step in order.
     */
    private void setImportState(EMigrateImportState inState) {
        mImportState = inState;
        if (mObserver != null) {
            mObserver.onImportStateChanged(mImportState);
        }
    }

    /**
     * Only called after a discover reply has set mDiscoverResponse. Example: blocks [Settings,
     * Contacts] give a settings request, then a contacts request, then end-session plus
     * ImportSuccess.
     */
    private void sendNextRequest() {
        if (mImportBlocks.size() == 0) {
            // End-session is sent before ImportSuccess is set, and no timeout follows, since the
            // final state makes the handler drop later messages.
            sendEndSessionRequest();
            setImportState(EMigrateImportState.ImportSuccess);
        } else {
            EImportBlock block = mImportBlocks.remove(0);

            switch (block) {
                case CallLog: {
                    sendGetCallLogRequest();
                    setImportState(EMigrateImportState.GetCallLogsRequestSent);
                    break;
                }

                case Contacts: {
                    sendGetContactsRequest();
                    setImportState(EMigrateImportState.GetContactsRequestSent);
                    break;
                }

                case Im: {
                    sendGetImRequest();
                    setImportState(EMigrateImportState.GetImRequestSent);
                    break;
                }

                case Settings: {
                    sendGetSettingsRequest();
                    setImportState(EMigrateImportState.GetSettingsRequestSent);
                    break;
                }

            }

            // Posted after the request, so there is one pending timeout for each outstanding block
            // request.
            setupTimeout();
        }
    }

    private void sendGetSettingsRequest() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        intent.setAction("migrate");
        intent.putExtra("request", "request_get_settngs");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);
        // The requested names are the constant names of MigrateConst.USER_SETTINGS, the same kind
        // of names the reply handler later passes to ESetting.valueOf.
        String[] settingStringArray = new String[MigrateConst.USER_SETTINGS.length];
        for (int i = 0; i < MigrateConst.USER_SETTINGS.length; i++) {
            settingStringArray[i] = MigrateConst.USER_SETTINGS[i].name();
        }
        intent.putExtra("migrate_settings", settingStringArray);


        try {
            mPendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetSettingsRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Same shape as the settings request but with no extra payload; the reply is handled as
     * message 3.
     */
    private void sendGetCallLogRequest() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        intent.setAction("migrate");
        intent.putExtra("request", "request_get_calllog");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * The reply is handled as message 4 and written together with the source app.
     */
    private void sendGetImRequest() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        intent.setAction("migrate");
        intent.putExtra("request", "request_get_im");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * The reply is handled as message 5 and carries a single ContactDbParcel.
     */
    private void sendGetContactsRequest() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        intent.setAction("migrate");
        intent.putExtra("request", "request_get_contacts");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendGetCallLogRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Tells the remote service the session is over; sent only from sendNextRequest when the queue
     * is empty.
     */
    private void sendEndSessionRequest() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(mImportApp.getPackageName(), mImportApp.getServicePath()));

        intent.setAction("migrate");
        intent.putExtra("request", "request_end_session");
        intent.putExtra("migrate_messenger", mMessenger);
        intent.putExtra("migrate_session_id", mImportSessionId);
        intent.putExtra("migrate_session_key", mDiscoverResponse.sessionKey);

        try {
            mPendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "sendEndSessionRequest - exception while sending pending intent: " + e);
        }
    }

    /**
     * Handles replies and its own timeout messages with codes 1 discover, 2 settings, 3 call log,
     * 4 IM, 5 contacts, 6 denied and 7 timeout. Each reply is accepted only in its matching
     * RequestSent state; otherwise it is logged and dropped without a state change.
     */
    private class MessengerHandler extends Handler {

        @Override
        public void handleMessage(Message inMessage) {
            if (mImportState != null && !mImportState.isFinalState()) {
                Bundle bundle = inMessage.getData();
                // The bundle's class loader is set before any read so the Parcelable types in
                // response_data can be unmarshalled; the timeout message needs none.
                if (inMessage.what == 1) {
                    bundle.setClassLoader(DiscoverResponse.class.getClassLoader());
                } else if (inMessage.what == 2) {
                    bundle.setClassLoader(GetSettingsResponse.class.getClassLoader());
                } else if (inMessage.what == 3) {
                    bundle.setClassLoader(CallLogParcel.class.getClassLoader());
                } else if (inMessage.what == 4) {
                    bundle.setClassLoader(ImDbMigrationHelper.ImDbParcel.class.getClassLoader());
                } else if (inMessage.what == 5) {
                    bundle.setClassLoader(ContactDbParcel.class.getClassLoader());
                }

                String responseSessionId = bundle.getString("response_session_id");
                // Replies and timeouts from an earlier session carry a different ID and are
                // dropped here.
                if (mImportSessionId != null && mImportSessionId.equals(responseSessionId)) {
                    switch (inMessage.what) {

                        // discover response
                        case 1: {
                            if (mImportState == EMigrateImportState.DiscoverRequestSent) {
                                DiscoverResponse discoverResponse = bundle.getParcelable("response_data");
                                if (discoverResponse != null) {
                                    // Cancels the pending timeout for this request before moving
                                    // on.
                                    mHandler.removeMessages(7);

                                    setImportState(EMigrateImportState.DiscoverResponseReceived);
                                    // Stored before sendNextRequest, which reads its sessionKey
                                    // for the next request.
                                    mDiscoverResponse = discoverResponse;
                                    sendNextRequest();
                                } else {
                                    Log.e(TAG, "handleMessage - Invalid discover response");
                                }
                            } else {
                                Log.e(TAG, "handleMessage - Discover response received in invalid state: " + mImportState);
                            }

                            break;
                        }

                        // get settings response
                        case 2: {
                            if (mImportState == EMigrateImportState.GetSettingsRequestSent) {
                                ArrayList<GetSettingsResponse> settingsList = bundle.getParcelableArrayList("response_data");
                                if (settingsList != null) {
                                    mHandler.removeMessages(7);

                                    setImportState(EMigrateImportState.GetSettingsResponseReceived);
                                    for (GetSettingsResponse setting : settingsList) {
                                        // Entries with a null type are skipped, as are values that
                                        // fail to deserialize; the remaining entries are written
                                        // one by one.
                                        if (setting.type == null) {
                                            Log.w(TAG, "handleMessage - setting do not exist in remote app: " + setting.setting);
                                            continue;
                                        }
                                        // The type string picks a SettingType, whose fresh
                                        // SettingValue then parses the string array.
                                        SettingValue value = SettingType.getType(setting.type).getInstance();
                                        try {
                                            value.deserialize(setting.value);
                                        } catch (Exception e) {
                                            Log.w(TAG, "handleMessage - could not deserialize setting value for setting: " + setting.setting);
                                            Log.w(TAG, "handleMessage - exception: " + e);
                                            continue;
                                        }


                                        // The name must match an ESetting constant exactly;
                                        // Enum.valueOf throws IllegalArgumentException otherwise,
                                        // and nothing in this loop catches it.
                                        ESetting key = ESetting.valueOf(setting.setting);

                                        mSettings.set(key, value);
                                    }

                                    //import of settings from the remote app is finished.
                                    //check for settings that could have been missed and set with default value.
                                    Controllers.get().settings.getSettingsUpgradeManager().addMissingAccSettingDefaultValuesFromBranding(mSettings, true);

                                    // Processed is reported only after both the per-setting writes
                                    // and the branding defaults have run.
                                    setImportState(EMigrateImportState.GetSettingsResponseProcessed);
                                    sendNextRequest();
                                } else {
                                    Log.e(TAG, "handleMessage - Invalid get settings response");
                                }

                            } else {
                                Log.e(TAG, "handleMessage - Get settings response received in invalid state: " + mImportState);
                            }

                            break;
                        }

                        // get call log response
                        case 3: {
                            if (mImportState == EMigrateImportState.GetCallLogsRequestSent) {
                                ArrayList<CallLogParcel> callLogParcels = bundle.getParcelableArrayList("response_data");
                                if (callLogParcels != null) {
                                    mHandler.removeMessages(7);

                                    setImportState(EMigrateImportState.GetCallLogsResponseReceived);

                                    // Written synchronously on the handler thread before the state
                                    // moves to Processed and the next block is requested.
                                    CallLogDbMigrationHelper.migrateCallLogWrite(callLogParcels);

                                    setImportState(EMigrateImportState.GetCallLogsResponseProcessed);
                                    sendNextRequest();
                                } else {
                                    Log.e(TAG, "handleMessage - Invalid get call log response");
                                }
                            } else {
                                Log.e(TAG, "handleMessage - Get call logs response received in invalid state: " + mImportState);
                            }
                            break;
                        }

                        // get IM response
                        case 4: {
                            if (mImportState == EMigrateImportState.GetImRequestSent) {
                                ArrayList<ImDbMigrationHelper.ImDbParcel> imDbParcels = bundle.getParcelableArrayList("response_data");
                                if (imDbParcels != null) {
                                    mHandler.removeMessages(7);

                                    setImportState(EMigrateImportState.GetImResponseReceived);

                                    // The IM writer also receives the source app.
                                    ImDbMigrationHelper.migrateImWrite(imDbParcels, mImportApp);

                                    setImportState(EMigrateImportState.GetImResponseProcessed);
                                    sendNextRequest();
                                } else {
                                    Log.e(TAG, "handleMessage - Invalid get IM response");
                                }
                            } else {
                                Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                            }
                            break;
                        }

                        // get contacts response
                        case 5: {
                            if (mImportState == EMigrateImportState.GetContactsRequestSent) {
                                // Contacts arrive as one ContactDbParcel, not as a list like the
                                // other blocks.
                                ContactDbParcel contactDbParcels = bundle.getParcelable("response_data");
                                if (contactDbParcels != null) {
                                    mHandler.removeMessages(7);

                                    setImportState(EMigrateImportState.GetContactsResponseReceived);

                                    ContactDbMigrationHelper.migrateContactsWrite(contactDbParcels);

                                    setImportState(EMigrateImportState.GetContactsResponseProcessed);
                                    sendNextRequest();
                                } else {
                                    Log.e(TAG, "handleMessage - Invalid get IM response");
                                }
                            } else {
                                Log.e(TAG, "handleMessage - Get IM response received in invalid state: " + mImportState);
                            }
                            break;
                        }


                        // request denied
                        case 6: {
                            // A denial is accepted only while a settings request is pending;
                            // RequestDenied is final, so the session stops with no end-session
                            // request.
                            if (mImportState == EMigrateImportState.GetSettingsRequestSent) {
                                mHandler.removeMessages(7);
                                setImportState(EMigrateImportState.RequestDenied);
                            } else {
                                Log.e(TAG, "handleMessage - Denied response received in invalid state: " + mImportState);
                            }

                            break;
                        }

                        // timeout
                        case 7: {
                            // Only a pending request state can time out; a timeout that arrives
                            // after a reply has already moved the state is logged and ignored.
                            if (mImportState == EMigrateImportState.DiscoverRequestSent
                                    || mImportState == EMigrateImportState.GetSettingsRequestSent
                                    || mImportState == EMigrateImportState.GetCallLogsRequestSent
                                    || mImportState == EMigrateImportState.GetContactsRequestSent
                                    || mImportState == EMigrateImportState.GetImRequestSent) {
                                Log.e(TAG, "handleMessage - Request timed out in state: " + mImportState);
                                setImportState(EMigrateImportState.RequestTimeout);
                            } else {
                                Log.e(TAG, "handleMessage - Timeout received in invalid state: " + mImportState);
                            }

                            break;
                        }

                        default: {
                            Log.e(TAG, "handleMessage - Unknown message: " + inMessage.what);
                            break;
                        }

                    }
                } else {
                    Log.e(TAG, "handleMessage - Invalid response session ID");
                }

            } else {
                Log.e(TAG, "handleMessage - Can not handle message in sate: " + mImportState);
            }

        }
    }

    /**
     * The constructor flag marks the three final states; once one is set, the handler processes no
     * further messages.
     */
    public static enum EMigrateImportState {
        DiscoverRequestSent(false),
        DiscoverResponseReceived(false),
        GetSettingsRequestSent(false),
        GetSettingsResponseReceived(false),
        GetSettingsResponseProcessed(false),
        GetCallLogsRequestSent(false),
        GetCallLogsResponseReceived(false),
        GetCallLogsResponseProcessed(false),
        GetImRequestSent(false),
        GetImResponseReceived(false),
        GetImResponseProcessed(false),
        GetContactsRequestSent(false),
        GetContactsResponseReceived(false),
        GetContactsResponseProcessed(false),
        RequestTimeout(true),
        RequestDenied(true),
        ImportSuccess(true);


        private boolean mFinalState;

        EMigrateImportState(boolean inFinalState) {
            mFinalState = inFinalState;
        }

        public boolean isFinalState() {
            return mFinalState;
        }
    }

    /**
     * Request order follows the caller's array, not the declaration order here.
     */
    public static enum EImportBlock {
        Settings,
        CallLog,
        Im,
        Contacts,
    }

    /**
     * Called through setImportState for every transition, including intermediate ones.
     */
    public static interface IMigrateImportStateObserver {
        void onImportStateChanged(EMigrateImportState inState);
    }
}
