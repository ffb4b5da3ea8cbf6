/*
 * Answers migration export requests that another app sends as intents. Each intent names a request
 * and carries a reply `Messenger`. Replies go back as a `Message` whose `what` identifies the
 * reply kind and whose `Bundle` holds the session id plus any data. A discover request stores the
 * session id and derives a session key from it. Every other request must present that key, or it
 * gets a denied reply. Data requests read settings, the call log, IM history or contacts through
 * migration helpers, and an end-session request disables all accounts. Session state lives in
 * fields, so one instance must handle every request of a session.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

public class MigrateExport {
    private final static String TAG = MigrateExport.class.getSimpleName();
    private Context mContext;
    /**
     * Set by the latest discover request and echoed as `response_session_id` in every reply,
     * including denials.
     */
    private String mExportSessionId;
    /**
     * Derived from the session id by `MigrateUtil.generateSessionKey`. Every non-discover request
     * must send an equal `migrate_session_key`.
     */
    private String mExportSessionKey;
    
    public MigrateExport(Context context){
        mContext = context;
    }
    
    public void handleRequest(ISettings<ESetting> settings, Intent msg, IController controller) {
        Messenger messenger;
        String request = msg.getStringExtra("request");
        
        messenger = msg.getParcelableExtra("migrate_messenger");
        
        // Without a `Messenger` there is nowhere to reply, so the request is only logged and
        // dropped.
        if(messenger == null){
            Log.e(TAG, "handleRequest - Messenger not sent in request: "+request);
        }
        else if("request_discover".equals(request)){
            // A new discover overwrites any earlier session, so a key issued for the previous
            // session stops matching.
            mExportSessionId = msg.getStringExtra("migrate_session_id");
            
            // A missing or empty id yields no key and no reply, and later requests are denied
            // because the id is empty.
            if(TextUtils.isEmpty(mExportSessionId)){
                Log.e(TAG, "handleRequest - Session ID not found");
            }
            else{
                mExportSessionKey = MigrateUtil.generateSessionKey(mExportSessionId);
                MigrateUtil.DiscoverResponse response = new MigrateUtil.DiscoverResponse();   
                response.sessionKey = mExportSessionKey;
                response.appRevision = Utils.getRevision();
                response.settingsVersion = ESetting.getSettingsVersion();
                response.accountsVersion = EAccSetting.getAccSettingsVersion();
                sendDiscoverResponse(messenger, response);
            }
        }
        else if("request_get_settngs".equals(request)){
            String sessionKey = msg.getStringExtra("migrate_session_key");
            
            // Denied when no session was discovered or the sent key differs; a missing key is
            // null, so `equals` fails and the request is denied.
            if(TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
               !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
                
            ArrayList<MigrateUtil.GetSettingsResponse> response = new ArrayList<MigrateUtil.GetSettingsResponse>();
            String[] settingKeys = msg.getStringArrayExtra("migrate_settings");
            
            // When no keys are sent, an empty list is still returned to the requester.
            if(settingKeys != null){
                for(String key : settingKeys){
                    ESetting setting = null;
                    
                    try{
                        // `valueOf` throws for an unknown name, but an entry is still added with a
                        // null type and value. This keeps one reply entry per requested key, in
                        // request order. For example, a valid key followed by an unknown one gives
                        // two entries, the second with nulls.
                        setting = ESetting.valueOf(key);
                    }
                    catch(IllegalArgumentException e){
                        Log.w(TAG, "handleRequest - Setting not found: "+key);
                    }
                    
                    MigrateUtil.GetSettingsResponse resp = new MigrateUtil.GetSettingsResponse();
                    resp.setting = key;
                    resp.type = setting==null?null:setting.getType().getTypeId();
                    // The value is sent in its serialized string form, alongside the type id, so
                    // the receiver can rebuild it.
                    resp.value = setting==null?null:settings.getSettingValue(setting).serialize();
                    response.add(resp);
                }
            }
            sendGetSettingsResponse(messenger, response);
        }
        else if("request_get_calllog".equals(request)){
            String sessionKey = msg.getStringExtra("migrate_session_key");
            if(TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
               !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            
            // The whole call log is returned as read by the helper, with no filtering here.
            ArrayList<CallLogDbMigrationHelper.CallLogParcel> calls = CallLogDbMigrationHelper.migrateCallLogRead();
            sendGetCalllogResponse(messenger, calls);
        }
        else if("request_get_im".equals(request)){
            String sessionKey = msg.getStringExtra("migrate_session_key");
            if(TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
               !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            
            // IM history is read with this context and returned as a list of parcels.
            ArrayList<ImDbMigrationHelper.ImDbParcel> chats = ImDbMigrationHelper.migrateImRead(mContext);
            sendGetImResponse(messenger, chats);
        }
        else if("request_get_contacts".equals(request)){
            String sessionKey = msg.getStringExtra("migrate_session_key");
            if(TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
               !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            
            // Contacts come back as a single parcel rather than a list, matching
            // `sendGetContactsResponse`.
            ContactDbMigrationHelper.ContactDbParcel contacts = ContactDbMigrationHelper.migrateContactsRead();
            sendGetContactsResponse(messenger, contacts);
        }
        else if("request_end_session".equals(request)){
            String sessionKey = msg.getStringExtra("migrate_session_key");
            if(TextUtils.isEmpty(mExportSessionId) || TextUtils.isEmpty(mExportSessionKey) ||
               !mExportSessionKey.equals(sessionKey)) {
                sendRequestDeniedResponse(messenger);
                return;
            }
            
            // Ending the session disables every account here, but the session id and key are not
            // cleared, so the same key still passes the checks afterwards.
            IAccountsCtrlActions accCtrl = (IAccountsCtrlActions)controller.getAccountsCtrl().getEvents();
            accCtrl.disableAllAccounts();
        }
        else{
            Log.e(TAG, "handleRequest - Invalid request: "+request);
        }
    }

    /**
     * A discover reply uses `what` 1 and carries the key, revision and settings and accounts
     * versions inside the `DiscoverResponse` parcel.
     */
    private void sendDiscoverResponse(Messenger messenger, MigrateUtil.DiscoverResponse data) {
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle extras = new Bundle(2);
        extras.putString("response_session_id", mExportSessionId);
        extras.putParcelable("response_data", data);
        
        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendDiscoverResponse - Exception while sending response: "+e);
            // something went wrong, destroy session
            mExportSessionId = null;
            // Clearing both fields makes every later request fail the session check until a new
            // discover succeeds.
            mExportSessionKey = null;
        }
        finally{
            // The pooled `Message` is recycled in `finally`, whether or not the send threw.
            msg.recycle();
        }
    }

    /**
     * A denied reply uses `what` 6 and holds only the session id. A send failure is only logged,
     * and the session stays as it was.
     */
    private void sendRequestDeniedResponse(Messenger messenger) {
        Message msg = Message.obtain();
        msg.what = 6;
        Bundle extras = new Bundle(1);
        extras.putString("response_session_id", mExportSessionId);
        msg.setData(extras);
        
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "handleRequest - Exception while sending response: "+e);
        }
        finally{
            msg.recycle();
        }
    }

    /**
     * A settings reply uses `what` 2; the list may be empty and may contain entries with null type
     * and value.
     */
    private void sendGetSettingsResponse(Messenger messenger, ArrayList<MigrateUtil.GetSettingsResponse> data) {
        Message msg = Message.obtain();
        msg.what = 2;
        Bundle extras = new Bundle(2);
        extras.putString("response_session_id", mExportSessionId);
        extras.putParcelableArrayList("response_data", data);

        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetSettingsResponse - Exception while sending response: "+e);
        }
        finally{
            msg.recycle();
        }
    }

    /**
     * An IM reply uses `what` 4; unlike a failed discover reply, a failed send here leaves the
     * session intact.
     */
    private void sendGetImResponse(Messenger messenger, ArrayList<ImDbMigrationHelper.ImDbParcel> data) {
        Message msg = Message.obtain();
        msg.what = 4;
        Bundle extras = new Bundle(2);
        extras.putString("response_session_id", mExportSessionId);
        extras.putParcelableArrayList("response_data", data);
        
        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetImResponse - Exception while sending response: "+e);
        }
        finally{
            msg.recycle();
        }        
    }

    /**
     * A call log reply uses `what` 3, and a send failure is only logged.
     */
    private void sendGetCalllogResponse(Messenger messenger, ArrayList<CallLogDbMigrationHelper.CallLogParcel> data) {
        Message msg = Message.obtain();
        msg.what = 3;
        Bundle extras = new Bundle(2);
        extras.putString("response_session_id", mExportSessionId);
        extras.putParcelableArrayList("response_data", data);
        
        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetCalllogResponse - Exception while sending response: "+e);
        }
        finally{
            msg.recycle();
        }        
    }

    /**
     * A contacts reply uses `what` 5 and puts a single parcel, not a list, under `response_data`.
     */
    private void sendGetContactsResponse(Messenger messenger, ContactDbMigrationHelper.ContactDbParcel data) {
        Message msg = Message.obtain();
        msg.what = 5;
        Bundle extras = new Bundle(2);
        extras.putString("response_session_id", mExportSessionId);
        extras.putParcelable("response_data", data);
        
        msg.setData(extras);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendGetContactsResponse - Exception while sending response: "+e);
        }
        finally{
            msg.recycle();
        }        
    }
    
    
}
