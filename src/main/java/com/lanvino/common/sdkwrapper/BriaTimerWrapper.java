package com.lanvino.common.sdkwrapper;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Delayed messages kept by name: a message is scheduled under a category, a code and an id, and
 * can be cancelled by the same three (or all of a category and code at once, with a null id),
 * whatever object the message carries.
 */
public class BriaTimerWrapper {
    private static final String TAG = BriaTimerWrapper.class.getSimpleName();

    private static final Map<String, Object[]> sTimers = new HashMap<String, Object[]>();

    private static String key(String category, int what, String id) {
        return category + "/" + what + "/" + id;
    }

    /**
     * Sends the message to its handler after the delay; an earlier timer under the same name is
     * replaced.
     */
    public static synchronized void scheduleADelayedMessage(String category, int what, String id, final Handler handler,
            final Message message, long delayMillis) {
        final String key = key(category, what, id);
        cancel(key);
        Runnable fire = new Runnable() {
            @Override
            public void run() {
                synchronized (BriaTimerWrapper.class) {
                    Object[] timer = sTimers.get(key);
                    if (timer != null && timer[1] == this) {
                        sTimers.remove(key);
                    }
                }
                handler.sendMessage(message);
            }
        };
        sTimers.put(key, new Object[] { handler, fire });
        handler.postDelayed(fire, delayMillis);
        Log.v(TAG, "scheduled " + key + " in " + delayMillis + " ms");
    }

    /**
     * Cancels the timer of that name, or every timer of the category and code on the handler when
     * id is null; a message of code msgWhat and object obj already queued on the handler is removed
     * too.
     */
    public static synchronized void cancelADelayedMessage(String category, int what, String id, Handler handler,
            int msgWhat, Object obj) {
        if (id != null) {
            cancel(key(category, what, id));
        } else {
            String prefix = category + "/" + what + "/";
            Iterator<Map.Entry<String, Object[]>> it = sTimers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object[]> entry = it.next();
                if (entry.getKey().startsWith(prefix) && entry.getValue()[0] == handler) {
                    handler.removeCallbacks((Runnable) entry.getValue()[1]);
                    it.remove();
                }
            }
        }
        handler.removeMessages(msgWhat, obj);
    }

    private static void cancel(String key) {
        Object[] timer = sTimers.remove(key);
        if (timer != null) {
            ((Handler) timer[0]).removeCallbacks((Runnable) timer[1]);
        }
    }
}
