package com.lanvino.common.controller.ssm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

/**
 * Polls the SSM query server on a Handler timer while a tablet app is in the foreground. Keeps the
 * newest message's link and read state, and notifies observers. Read state persists through the
 * LastSsmMessageId setting.
 */
public class SsmController
        extends RCtrlBase<ISsmControllerObserver, ISsmController>
        implements ApplicationState.Listener, ISettingsObserver, ISsmController {

    private static final String TAG = SsmController.class.getSimpleName();
    public static final String SSM_DEBUG = TAG + "-DEBUG";
    private Handler mHandler;
    private boolean mAnnouncementAvailable;
    // Holds the constant URL for both checking and fetching the messages
    private String mSsmQueryServerUrl;
    // Current check interval
    private int mSsmCheckInterval;
    private boolean mAnnouncementRead = true;
    private boolean mEnabled;
    // Runnable that would be reused
    private SsmRunnable mSsmRunnable;
    private boolean mFirstRun = true;
    /**
     * Floored Utils.getTimer value at the start of the last check, in the same unit as
     * mSsmCheckInterval (seconds, given the ×1000 delays). scheduleCheck subtracts it from now to
     * get the remaining delay.
     */
    protected int mLastCheckTime;
    private int mCurrentAnnouncementId;
    private String mCurrentAnnouncementLink;
    private boolean mHttpRequestError;
    private AsyncTask<Void, Void, List<SsmMessage>> mCheckerAsyncTask;

    @Override
    public ISsmController getEvents() {
        return this;
    }

    /**
     * Handler() binds to the calling thread's Looper, so every SsmRunnable and its reposts run on
     * that thread.
     */
    @Override
    public void onStartCtrl(IController aPrevCtrl, Context aContext) {
        // Creating the main handler that will be used for timed execution of messages.
        mHandler = new Handler();
        // Attaching main SettingsObserver to the Settings Group of SSM.
        Controllers.get().settings.attachObserver(this, new ESettingGroup[]{ESettingGroup.SsmSettings});
        // Getting values that will be changeable.
        mEnabled = Controllers.get().settings
                .getBool(ESetting.SsmEnabled);
        mSsmQueryServerUrl = Controllers.get().settings
                .getStr(ESetting.SsmQueryServerUrl);
        mSsmCheckInterval = Controllers.get().settings
                .getInt(ESetting.SsmCheckInterval);
        mCurrentAnnouncementId = Controllers.get().settings
                .getInt(ESetting.LastSsmMessageId);

        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, String.valueOf(mEnabled));
            Log.d(SSM_DEBUG, String.valueOf(mSsmQueryServerUrl));
            Log.d(SSM_DEBUG, String.valueOf(mSsmCheckInterval));
        }
    }

    /**
     * Checks run only in a tablet app. The first check starts here only if the app is already in
     * the foreground; otherwise onBecameForeground starts it.
     */
    @Override
    public void onReadyCtrl() {
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            if (ApplicationState.get().isForeground()) {
                scheduleCheck();
            }

            // Adding self to ApplicationState's Listener
            ApplicationState.get().addListener(this);
        }
    }

    @Override
    public void onDestroyCtrl() {
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            // Removing controller from the Listener
            ApplicationState.get().removeListener(this);
        }

        // Removing all runnables from the handler, allowing app to close gracefully.
        // Also removing instantiated runnable
        Log.d(TAG, "Destroying controller. Removing runnables from handler.");
        mHandler.removeCallbacks(mSsmRunnable);
    }

    /**
     * Main method that, based on whether check is done for the first time,
     * either starts periodic checks right away or schedules them according to elapsed time.
     */
    public void scheduleCheck() {
        // Checking if SSM is enabled in settings first. If it isn't, nothing should proceed
        if (Controllers.get().settings.areSimplifiedServiceMessagesEnabled()) {
            Log.d(TAG, "SSM is enabled. Running SSM check.");

            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, "Current check interval is " + mSsmCheckInterval);
            }

            // Method call will only executed when the app needs to be re-instantiated or for app first run
            // Consecutive calls to this method will use the already created runnable
            if (mFirstRun) {
                // SsmRunnable copies the interval when it is constructed, so a new instance is
                // needed whenever the interval changes.
                mSsmRunnable = new SsmRunnable(
                        SsmController.this,
                        mHandler,
                        mSsmCheckInterval);

                mHandler.post(mSsmRunnable);
                mFirstRun = false;
                // Drawing from the fact that when app is created, scheduleCheck is called,
                // we should base elapsed time off of that
                mLastCheckTime = (int) Math.floor(Utils.getTimer());
            } else {
                // Main core logic resolving out of how much time since the last interval execution
                // needs to be restarted. The default onResume state as well as state where action
                // is executed prior to limit
                int elapsedTime = (int) Math.floor(Utils.getTimer()) - mLastCheckTime;

                // In these cases (less than the limit or close to it) the action will be delayed by
                // a larger amount, thus resulting in a later action than previously scheduled.
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, String.format(
                                    "SSM check interval: %d, elapsed time since last check: %d",
                                    mSsmCheckInterval,
                                    elapsedTime
                            )
                    );
                }

                // It is now safe to create a new runnable.
                mSsmRunnable = new SsmRunnable(this,
                        mHandler,
                        mSsmCheckInterval);

                // Example: with interval 30 and elapsed 12, the delay is (30 - 12) * 1000 = 18000
                // ms. With elapsed 45 the check is posted at once. After that the runnable repeats
                // every full interval.
                if (elapsedTime >= mSsmCheckInterval) {
                    mHandler.post(mSsmRunnable);
                } else {
                    mHandler.postDelayed(mSsmRunnable, (mSsmCheckInterval - elapsedTime) * 1000L);
                }
            }
        }
    }

    @Override
    public void cancelAllOperations() {
        // mHandler is null before onStartCtrl. cancel(true) also interrupts a running
        // doInBackground, and a cancelled task skips onPostExecute, so the announcement state
        // stays as it was.
        if (mHandler != null) {
            mHandler.removeCallbacks(mSsmRunnable);
        }

        if (mCheckerAsyncTask != null) {
            mCheckerAsyncTask.cancel(true);
        }
    }

    public boolean isAnnouncementAvailable() {
        return mAnnouncementAvailable;
    }

    public boolean isAnnouncementRead() {
        // With no announcement available this always reports read, whatever mAnnouncementRead
        // holds.
        return !isAnnouncementAvailable() || mAnnouncementRead;
    }

    /**
     * Marking read persists mCurrentAnnouncementId as LastSsmMessageId, so later checks treat that
     * message as seen. Marking unread persists nothing. Observers are notified in both cases.
     */
    public void setAnnouncementRead(boolean aIsSsmMessageRead) {
        mAnnouncementRead = aIsSsmMessageRead;

        // This bit does update the current message's ID with the last message's ID.
        if (aIsSsmMessageRead) {
            Log.d(TAG, "Current SSM message has been read. Setting last read ID to " + mCurrentAnnouncementId + ".");
            Controllers.get().settings.set(ESetting.LastSsmMessageId, mCurrentAnnouncementId);
        }

        fireSsmMessageRead();
    }

    public String getCurrentAnnouncementLink() {
        return mCurrentAnnouncementLink;
    }

    private void performCheck() {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, where all
        // announcement fields are updated. Each call replaces mCheckerAsyncTask, so
        // cancelAllOperations reaches only the latest task.
        mCheckerAsyncTask = new AsyncTask<Void, Void, List<SsmMessage>>() {
            @Override
            protected List<SsmMessage> doInBackground(Void... params) {
                Thread.currentThread().setName("SSM Checker Task");
                String response = queryServer();
                List<SsmMessage> messageList = null;
                // queryServer sets mHttpRequestError on a non-200 status or an exception. The
                // response is then an error body or fixed text, not JSON, and a null list is
                // returned.
                if (!mHttpRequestError) {
                    if (ClientConfig.get().isDebugMode()) {
                        Log.d(SSM_DEBUG, "Raw server response: " + response);
                    }

                    Log.d(TAG, "Parsing JSON data received from server.");

                    messageList = SsmUtils.parseJson(response);
                } else {
                    Log.d(TAG, "Error stream received:\n" + response);
                    // Resetting the error state, to search for another one if encountered again
                    mHttpRequestError = false;
                }
                return messageList;
            }

            @Override
            protected void onPostExecute(List<SsmMessage> ssmMessages) {
                super.onPostExecute(ssmMessages);

                // A failed request leaves the announcement as it was, so an unseen message is not
                // marked read. An unparsable body ends up as an empty list, which hides the
                // announcement and marks it read.
                if (ssmMessages == null) {
                    return;
                }

                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, "SSM server response: " + ssmMessages);
                }

                resolveCurrentMessageId(ssmMessages);
            }
        }.execute();
    }

    private String queryServer() {
        HttpURLConnection urlConnection = null;
        final String errorString = "Exception while communicating with the server. " +
                "Look for exception above this line in the log.";
        try {
            Log.d(TAG, "Querying SSM server for messages.");
            String platform = URLEncoder.encode("android", "UTF-8");
            // Read from settings rather than mCurrentAnnouncementId, so an unread message keeps
            // being reported as new until it is marked read.
            String lastReadMessageId = String.valueOf(
                    Controllers.get().settings
                            .getInt(ESetting.LastSsmMessageId));

            Log.d(TAG, "Current message ID is " + lastReadMessageId);

            String locale = URLEncoder.encode(getCurrentLocale(), "UTF-8");
            // Holds the revision of the software.
            String revisionNumber = URLEncoder.encode(Utils.getRevision(), "UTF-8");
            // Unique device identifier.
            String uuid = URLEncoder.encode(getUuid(), "UTF-8");
            // SIP hash is generated as MD5 of sip_<SIP URI>_hash
            String sipHash = URLEncoder.encode(getSipHash(), "UTF-8");

            // Creating request string using passed parameters.
            String requestString = "?platform=" + platform +
                    "&last_read_id=" + lastReadMessageId +
                    "&locale=" + locale +
                    "&build_stamp=" + revisionNumber +
                    "&uuid=" + uuid +
                    "&sip_hash=" + sipHash;

            // mSsmQueryServerUrl must not already carry a query string, because requestString
            // begins with '?'.
            String combinedUrl = mSsmQueryServerUrl + requestString;
            URL ssmServerURL = new URL(combinedUrl);

            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, "Sending request with URL string: " + combinedUrl + ", URL object is: " + ssmServerURL);
            }

            urlConnection = (HttpURLConnection) ssmServerURL.openConnection();
            // Timeouts of 30 seconds.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            BufferedInputStream is;
            // getResponseCode sends the request; an IO failure here goes to the catch below.
            int response = urlConnection.getResponseCode();
            // Only 200 counts as success; any other code sets mHttpRequestError.
            if (response == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Received status OK from server");
                // We need to check if there's an actual message coming in as a response so we set it to actual input stream in case it is.
                is = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                Log.d(TAG, "Status received is not OK. Received " + response);
                // Reading the error body instead of the response.
                mHttpRequestError = true;
                is = new BufferedInputStream(urlConnection.getErrorStream());
            }

            // Returns either error text or server's response.
            return SsmUtils.convertStreamToString(is);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while fetching response from SSM server.", e);
            // Invalidating any received response
            mHttpRequestError = true;
        } finally {
            // The return expression is evaluated before finally, so the stream is fully read
            // before the connection is closed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reached only after an exception. mHttpRequestError is then set, so this text is only
        // logged.
        return errorString;
    }

    /**
     * Runs on the main thread from onPostExecute. A highest ID that differs from the stored one,
     * including a lower one, marks the announcement unread.
     */
    private void resolveCurrentMessageId(List<SsmMessage> messageCollection) {
        Log.d(TAG, "Updating current message status.");
        if (messageCollection.size() > 0) {
            // Getting message that contains the highest ID.
            // Since we're only showing one banner for now, we need to figure it out.
            SsmMessage highestMessage = SsmUtils.findMessageWithHighestId(messageCollection);
            int currentMessageId = Controllers.get().settings.getInt(ESetting.LastSsmMessageId);
            if (currentMessageId != highestMessage.getMessageId()) {
                Log.d(TAG, "Current SSM message ID differs from the last one. Setting new SSM message ID internally.");
                mCurrentAnnouncementId = highestMessage.getMessageId();
                setAnnouncementRead(false);
            } else {
                Log.d(TAG, "Current SSM message ID is the same as the latest one from the server.");
            }

            try {
                String baseUrl = Controllers.get().settings.getStr(ESetting.SsmBaseServerUrl);
                String contentUrl = highestMessage.getContentUrl();
                // adding / if it's not there to make sure string always starts from / for URL's path
                if (!contentUrl.startsWith("/")) {
                    contentUrl = "/" + contentUrl;
                }
                // The leading '.' resolves the path against the base URL's directory. A base path
                // /a/b/ with content c.html gives /a/b/c.html; a base path /a/b without a trailing
                // slash gives /a/c.html.
                URL combinedUrl = new URL(new URL(baseUrl), "." + contentUrl);
                mCurrentAnnouncementLink = combinedUrl.toString();
                mAnnouncementAvailable = true;

                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, "Current message announcement link is " + mCurrentAnnouncementLink);
                }
            } catch (MalformedURLException e) {
                // An ID change made above stays in place. isAnnouncementRead still reports read,
                // because no announcement is available.
                Log.e(TAG, "Parsing of URL failed. No SSM link available", e);
                mAnnouncementAvailable = false;
                mCurrentAnnouncementLink = "";
            }
        } else {
            Log.d(TAG, "No messages retrieved from the server. Hiding announcements.");
            mAnnouncementAvailable = false;
            mCurrentAnnouncementLink = "";
            // Persists mCurrentAnnouncementId, which holds the last ID set here or the value
            // loaded in onStartCtrl.
            setAnnouncementRead(true);
        }

        // Fires after every completed check, including when nothing changed.
        fireSsmUpdate();
    }

    private void fireSsmUpdate() {
        Log.d(TAG, "Firing a new SSM update.");

        notifyObserver(new INotificationAction<ISsmControllerObserver>() {
            @Override
            public void execute(ISsmControllerObserver aObserver) {
                aObserver.onSsmUpdate(new SsmUpdate(0x00));
            }
        });
    }

    /**
     * Sends the same SsmUpdate argument as fireSsmUpdate, so observers cannot tell the two events
     * apart by it.
     */
    private void fireSsmMessageRead() {
        Log.d(TAG, "Firing an SSM message read event.");

        notifyObserver(new INotificationAction<ISsmControllerObserver>() {
            @Override
            public void execute(ISsmControllerObserver aObserver) {
                aObserver.onSsmUpdate(new SsmUpdate(0x00));
            }
        });
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        Log.d(TAG, "SSM settings have been changed");
        // Extracting updated values
        boolean newEnabled = Controllers.get().settings.getBool(ESetting.SsmEnabled);
        String newUrl = Controllers.get().settings.getStr(ESetting.SsmQueryServerUrl);
        int newCheckInterval = Controllers.get().settings.getInt(ESetting.SsmCheckInterval);

        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, String.valueOf(newEnabled));
            Log.d(SSM_DEBUG, String.valueOf(newUrl));
            Log.d(SSM_DEBUG, String.valueOf(newCheckInterval));
        }

        if (newEnabled == mEnabled &&
                newUrl.equals(mSsmQueryServerUrl) &&
                newCheckInterval == mSsmCheckInterval) {
            Log.d(TAG, "No changes in new settings. Not doing anything.");
        } else {
            // Callbacks are removed before rescheduling because the old runnable keeps its old
            // interval and would otherwise repost itself alongside the new one. When disabled,
            // scheduleCheck posts nothing, so checks stop.
            Log.d(TAG, "Settings differ from old ones. Applying changes and restarting the timer.");
            mEnabled = newEnabled;
            mSsmQueryServerUrl = newUrl;
            mSsmCheckInterval = newCheckInterval;

            // Now we have to interrupt current interval and restart with new values.
            mHandler.removeCallbacks(mSsmRunnable);
            // Now we need to get elapsed time (who knows if 2 secs left or full 30) since last check
            // and according to this schedule a check. If elapsed time is more than limit, then launch right away.
            // Only a tablet app in the foreground checks; otherwise onBecameForeground restarts it.
            if (Utils.isInitialized() && Utils.isTabletApp() && ApplicationState.get().isForeground()) {
                scheduleCheck();
            }
        }
    }

    private String getCurrentLocale() {
        String currentLocale;
        try {
            //TODO: Make sure it reflects actual current language set up in OS settings
            currentLocale = Utils.getContext().getResources().getConfiguration().locale.toString();
        } catch (Exception ex) {
            Log.e(TAG, "An error has occurred while retrieving the current localed. Defaulting to en_US.");
            // Fallback used only if reading the configuration throws.
            currentLocale = "en_US";
        }

        return currentLocale;
    }

    /*
     Retrieves current SIP account's MD5 hash. Determines first
     account that matches criteria and creates hash.

     Query format:
     salt = sip_<SIP URI>_hash
     MD5(salt)
    */
    private String getSipHash() {
        // Sent when no SIP account exists or hashing throws.
        final String defaultHash = "4c539a5743455f5dac62ae0b983ca174";
        try {
            Account validAccount = null;

            // Looking for any account with SIP type. Not caring if more than one account meets
            // criteria and not caring if there's just one.
            for (Account a : Controllers.get().accounts.getAccounts()) {
                // The first SIP account in getAccounts order is used.
                if (a.getType() == EAccountType.Sip) {
                    validAccount = a;
                    break;
                }
            }

            // Now we have a valid account. Generating hash using salt format described above.
            if (validAccount != null) {
                // Example: user 100 with domain host gives the salt sip_100@host_hash.
                String salt = "sip_" + validAccount.getStr(EAccSetting.UserName) + "@" +
                        validAccount.getStr(EAccSetting.Domain) + "_hash";

                return md5Hash(salt);
            } else {
                Log.d(TAG, "No accounts are available. Using default SIP hash.");
            }
        } catch (Exception e) {
            Log.w(TAG, "An error has occurred while retrieving the SIP hash. Using default.", e);
        }

        return defaultHash;
    }

    private String getUuid() {
        String uuid = Utils.getDeviceId();

        // A missing device ID is hashed as an empty string, so the uuid parameter is always
        // present.
        if (uuid == null) {
            uuid = "";
        }

        String encodedUuid = Utils.sha1hash(uuid);

        return encodedUuid;
    }

    private String md5Hash(String stringToHash) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] initialHash = md.digest(stringToHash.getBytes());
        StringBuilder builder = new StringBuilder();
        for (byte b : initialHash) {
            // Setting bit 8 forces three hex digits, and substring keeps the low two, which
            // zero-pads each byte: 0x0A becomes 10a, then 0a. The 16 digest bytes give 32
            // characters.
            builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }

        return builder.toString();
    }

    /**
     * Method used for resetting last elapsed time for later use.
     * Method is called just prior to scheduling next Runnable.
     */
    private void resetElapsedTime() {
        // Called by SsmRunnable at the start of each check, so the next scheduleCheck measures
        // from that check.
        mLastCheckTime = (int) Math.floor(Utils.getTimer());
    }

    @Override
    public void onBecameForeground() {
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            scheduleCheck();
        }
    }

    /**
     * Stops both the timer and any running task; the next foreground event reschedules based on
     * elapsed time.
     */
    @Override
    public void onBecameBackground() {
        if (Utils.isInitialized() && Utils.isTabletApp()) {
            cancelAllOperations();
        }
    }

    /**
     * Static Runnable class holding weak references so it does not leak the controller.
     */
    private static class SsmRunnable implements Runnable {
        private WeakReference<SsmController> mSsmControllerWeakReference;
        private WeakReference<Handler> mRunnableHandler;
        private int mInterval;

        public SsmRunnable(SsmController rootController,
                           Handler aRunnableHandler,
                           int anInterval) {
            mSsmControllerWeakReference = new WeakReference<>(rootController);
            mRunnableHandler = new WeakReference<>(aRunnableHandler);
            mInterval = anInterval;
        }

        @Override
        public void run() {
            if (mSsmControllerWeakReference.get() != null && mRunnableHandler.get() != null) {
                mSsmControllerWeakReference.get().performCheck();
                mSsmControllerWeakReference.get().resetElapsedTime();
                mRunnableHandler.get().postDelayed(this, mInterval * 1000L);
            }
        }
    }
}
