/*
 * Fills a caller-supplied map of IM sessions from saved history, and on the first run migrates
 * older file-based history into the database. loadConversations must be called first, because it
 * stores the map that both background tasks read and write. Without a migration marker,
 * ImSessionHistory loads from file and reports back through the callback methods, which then start
 * the database load; otherwise the database load starts at once. When the database load finishes
 * the owner is told all sessions are loaded, and during migration a save task then writes unsaved
 * messages and records the marker.
 */
package com.lanvino.common.controller.im.db;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.ImSessionHistoryCallback;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImConversationsHistory implements ImSessionHistoryCallback {

    private static final String LOG_TAG = ImConversationsHistory.class.getSimpleName();

    private ImDatabaseHelper mImDbHelper;

    private ConcurrentHashMap<String, ImSession> mSessionList;

    private IController mController;

    private ICallBack mCallBack;

    /**
     * Set only when the marker is missing; read after the database load to decide whether the save
     * task runs.
     */
    private boolean mMigration = false;

    public interface ICallBack {
        void onLoadedSomeSessionsFromDB();

        void onAllSessionsLoadedFromDB();
    }

    public ImConversationsHistory(IController controller, String username, ICallBack callBack) {
        mController = controller;
        mImDbHelper = ImDatabaseHelper.getInstance(mController, username);
        mCallBack = callBack;
    }

    /**
     * Load previously saved IM conversations.
     * @param map - a list to hold IM conversations.
     */
    public void loadConversations(ConcurrentHashMap<String, ImSession> map) {

        mSessionList = map;

        // One time migration to DB.
        String state = mImDbHelper.getMetaData("Migration");
        // When this feature setting is on, the marker counts as present, so file migration is
        // skipped and only the database is read.
        if (((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRogersSmsSync)) {
        	state = "done";
        }
        
        if (TextUtils.isEmpty(state)) {

            mMigration = true;

            Log.d(LOG_TAG, "Migration starting");

            ImSessionHistory.getInstance(mController).loadImSessionList(mSessionList, this);
        } else {
            new LoadFromDBTask().execute();
        }
    }

    /**
     * ImSessionHistoryCallback implementation.
     */
    @Override
    public void loadedSomeSessionsFromFile() {
        // Each partial batch loaded from file is reported to the owner the same way as a database
        // batch.
        mCallBack.onLoadedSomeSessionsFromDB();
    }

    @Override
    public void finishedLoadSessionsFromFileTask() {
        mCallBack.onLoadedSomeSessionsFromDB();
        new LoadFromDBTask().execute();
    }

    @Override
    public void finishedLoadSessionsFromFileTask(int migratedCount, int migrationFailures) {
        // The migration counts are ignored; the flow is the same as the argument-less variant.
        finishedLoadSessionsFromFileTask();
    }

    /**
     * Background task to load message history from a database.
     */
    class LoadFromDBTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            IImCtrlEvents events = (IImCtrlEvents) mController.getImCtrl().getEvents();
            Log.d(LOG_TAG, "Acquiring IM update lock.");
            // Held across the whole database read so that other IM updates to the shared map wait
            // until loaded sessions are in place.
            Lock lock = events.getImUpdateLock();
            try {
                lock.lockInterruptibly();
            } catch (InterruptedException e) {
                // If interrupted while waiting, nothing is loaded, but onPostExecute still runs,
                // so the owner is still told loading finished.
                return null;
            }
            Log.d(LOG_TAG, "Acquired IM update lock.");
            try {
                Log.d(LOG_TAG, "Starting load IM conversation task from DB.");
                List<ImSession> sessions = mImDbHelper.getAllImConversations();
                for (int i = 0; i < sessions.size(); i++) {
                    ImSession session = sessions.get(i);
                    populateImSession(session);
                    String key = ImpsUtils.getImSessionKey(session);
                    // putIfAbsent keeps any session already in the map under the same key, such as
                    // one loaded from file during migration, instead of replacing it with the
                    // database copy.
                    mSessionList.putIfAbsent(key, session);
                }
            } finally {
                Log.d(LOG_TAG, "Releasing IM update lock.");
                lock.unlock();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(LOG_TAG, "Finished loading IM conversation task from DB.");
            mCallBack.onAllSessionsLoadedFromDB();
            // Migrate here, after all the sessions are loaded.
            if (mMigration) {
                // Saving runs only after the database sessions are merged, so it sees both sources
                // in the map.
                new SaveToDBTask().execute();
            }
        }

        /**
         * Copies buddy presence onto the session if a buddy exists. For XMPP accounts only an
         * XmppBuddy supplies a nickname and, when it has a vCard, an avatar. For other account
         * types a SipBuddy supplies a contact id, and without one the remote name becomes the
         * nickname.
         */
        private void populateImSession(ImSession session) {
            IBuddyCtrlEvents events = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
            
            Account account = session.getAccount();
            Buddy buddy = events.getBuddy(session.getRemoteAddress(), session.getAccountId() );
            
            if (buddy != null) {
                session.setPresence(buddy.getPresence());
            }

            if (account.getType() == EAccountType.Xmpp) {
                if (buddy instanceof XmppBuddy) {
                    session.setNickname(buddy.getDisplayName());
                    VCard vCard = ((XmppBuddy) buddy).getVCard();
                    if (vCard != null) {
                        session.setContactPhoto(vCard.getAvatar());
                    }
                }
            }
            else {
                if (buddy instanceof SipBuddy) {
                    session.setContactId(((SipBuddy) buddy).getContactId());
                }
                else {
                    session.setNickname(session.getRemoteName());
                }
            }
        }
    }

    /**
     * Migration task to save loaded message history to the DB. Should be executed only once and after all loadings are
     * done.
     */
    class SaveToDBTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(LOG_TAG, "SaveToDBTask start. Save sessions to DB");
            for (ImSession session : mSessionList.values()) {
                Iterator<InstantMessage> iter = session.getInstantMessageIterator();
                while (iter.hasNext()) {
                    InstantMessage message = iter.next();
                    // Messages with id 0 or less have no database row yet, so only they are
                    // inserted; messages loaded from the database are skipped.
                    if (message.getId() <= 0L) {
                        mImDbHelper.createImMessage(message);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(LOG_TAG, "SaveToDBTask end. Sassions saved to DB");
            // The marker is written after all inserts, so a run that stops early leaves it empty
            // and the file migration is repeated on the next load.
            mImDbHelper.updateImMetadata("Migration", "done");
        }
    }
}
