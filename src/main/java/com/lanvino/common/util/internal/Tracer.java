package com.lanvino.common.util.internal;

import android.content.Context;
import android.os.SystemClock;

import com.lanvino.common.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures named sections of work: start(name) and stop() bracket a section on the calling
 * thread (sections may nest), and flush() writes, per name, how often it ran and how long it took
 * in total and at most, to the log, then starts over.
 */
public class Tracer {
    private static final String TAG = Tracer.class.getSimpleName();

    private static final ThreadLocal<Deque<Object[]>> sOpenSections = new ThreadLocal<Deque<Object[]>>() {
        @Override
        protected Deque<Object[]> initialValue() {
            return new ArrayDeque<Object[]>();
        }
    };

    /** name -> {count, total ms, max ms} */
    private static final Map<String, long[]> sStats = new LinkedHashMap<String, long[]>();

    public static void start(String name) {
        sOpenSections.get().push(new Object[] { name, SystemClock.elapsedRealtime() });
    }

    public static void stop() {
        Object[] section = sOpenSections.get().poll();
        if (section == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - (Long) section[1];
        synchronized (sStats) {
            long[] stats = sStats.get(section[0]);
            if (stats == null) {
                stats = new long[3];
                sStats.put((String) section[0], stats);
            }
            stats[0]++;
            stats[1] += duration;
            stats[2] = Math.max(stats[2], duration);
        }
    }

    public static void flush(Context context) {
        synchronized (sStats) {
            for (Map.Entry<String, long[]> entry : sStats.entrySet()) {
                long[] stats = entry.getValue();
                Log.d(TAG, entry.getKey() + ": " + stats[0] + " runs, " + stats[1] + " ms total, " + stats[2] + " ms max");
            }
            sStats.clear();
        }
    }
}
