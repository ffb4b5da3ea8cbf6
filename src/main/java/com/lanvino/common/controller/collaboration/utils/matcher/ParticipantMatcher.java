/*
 * Looks up participant details on a dedicated background thread and caches the results in an LRU
 * map keyed by MatcherKey. loadParticipantInfo posts a ParticipantMatcherTask to the worker,
 * passing the UI handler and this object as its listener. onParticipantMatched stores each result
 * and passes it on to the outside listener. getMatchedInfo reads only the cache. finish stops the
 * worker, and further loads then throw.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.lanvino.common.controller.Controllers;

public class ParticipantMatcher implements OnParticipantMatchedListener {

    private static final String TAG = ParticipantMatcher.class.getSimpleName();

    private LruCache<MatcherKey, ParticipantMatch> mCache;
    private HandlerThread mWorkerThread;
    private Handler mUiHandler;
    private Handler mWorkerHandler;

    private OnParticipantMatchedListener mListener;
    private Context mContext;

    public ParticipantMatcher(int size, Context context) {
        mCache = new LruCache<MatcherKey, ParticipantMatch>(size);
        mContext = context;
        // Bound to the looper of the constructing thread, so the constructor must run on a thread
        // that has one.
        mUiHandler = new Handler();
        mWorkerThread = new HandlerThread(TAG + "_Thread");
        // The thread starts here and runs until finish is called.
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Quits the worker thread. No lookup can be loaded after this.
     */
    public void finish() {
        mWorkerThread.quit();
        mWorkerThread = null;
        mWorkerHandler = null;
        mUiHandler = null;
    }

    public void setListener(OnParticipantMatchedListener listener) {
        mListener = listener;
    }

    public boolean loadParticipantInfo(MatcherKey key, String type) {

        boolean result = false;
        // Returns false without a listener or once controllers are destroyed, since results would
        // have no receiver.
        if (Controllers.isDestroyed() || mListener == null) {
            Log.w(TAG, "Cannot do buddy matching, listener needs to be set prior to this call");
        } else {
            if (mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted()) {
                throw new RuntimeException("Cannot load participant info after #finish() has been called");
            }
            // A key with neither field set is not looked up and yields false.
            if (key.sipNumber != null || key.xmppJid != null) {
                ParticipantMatcherTask matcherTask = new ParticipantMatcherTask(key, mContext, mUiHandler, this, type);

                // The type string is only logged here and passed to the task.
                Log.d(TAG, "Starting worker for participant " + type);
                mWorkerHandler.post(matcherTask);
                result = true;
            }
        }
        return result;
    }

    public ParticipantMatch getMatchedInfo(MatcherKey key) {
        ParticipantMatch match = null;
        if(mCache == null) {
            return null;
        }
        //Matching by whole key
        match = mCache.get(key);

        //if not found use sip number
        if (match == null && key.sipNumber != null) {
            MatcherKey m = new MatcherKey();
            m.sipNumber = key.sipNumber;
            match = mCache.get(m);
        }

        //if not found use XMPP JID
        if (match == null && key.xmppJid != null) {
            MatcherKey y = new MatcherKey();
            y.xmppJid = key.xmppJid;
            match = mCache.get(y);
        }

        return match;
    }

    @Override
    public void onParticipantMatched(ParticipantMatch info) {
        Log.d(TAG, "Matched " + info.key + " to " + info);
        if (mCache != null) {
            // Stored under the key carried by the result, which getMatchedInfo later searches.
            mCache.put(info.key, info);
        }

        if (mListener != null) {
            mListener.onParticipantMatched(info);
        }
    }
}
