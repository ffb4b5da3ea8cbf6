/*
 * Keeps process-wide static state for remote sync: a Handler bound to the Looper of the thread
 * that calls initialize, a map of per-key 10 second timers, and one flag for a sync start within
 * the last 10 seconds. initialize must run first, because the timer methods dereference handler or
 * runnables, which stay null until then. The remoteSyncEnabled overloads chain from a message to
 * its session to its account, and each level adds its own checks on top of the global
 * FeatureRemoteSync setting.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.HashMap;
import java.util.Map;

public class RemoteSyncUtil {
    private static Handler handler;
    private static Map<String, Runnable> runnables;
    private static boolean isAlreadyStarted = false;

    public static void initialize() {
        handler = new Handler();
        runnables = new HashMap<String, Runnable>();
    }

    /**
     * Marks flagKey as pending for 10000 ms, so contains(flagKey) is true until the delay ends or
     * removeTimer clears it. Calling it again for the same key replaces the map entry; the older
     * runnable still fires, but it sees that it is no longer the mapped one and leaves the newer
     * entry in place.
     */
    public static void setTimer(final String flagKey) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (runnables.get(flagKey) != this) {
                    return;
                }
                Runnable runnable = runnables.remove(flagKey);
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        };
        runnables.put(flagKey, runnable);
        handler.postDelayed(runnable, 10000);
    }

    /**
     * Sets isAlreadyStarted to true and posts a reset to false after 10000 ms. This runnable is
     * not stored in the map, so removeTimer never cancels it, while removeAllRunnables does cancel
     * it and then leaves the flag true.
     */
    public static void setTimer() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isAlreadyStarted = false;
            }
        };
        isAlreadyStarted = true;
        handler.postDelayed(runnable, 10000);

    }

    public static void removeTimer(String flagKey) {
        Runnable runnable = runnables.remove(flagKey);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
    
    public static boolean contains(final String flagKey) {
        return runnables.containsKey(flagKey);
    }
    
    public static void removeAllRunnables() {
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }
    
    public static boolean isAlreadyStarted() {
        return isAlreadyStarted;
    }

    public static void setIsAlreadyStarted(boolean isAlreadyStarted) {
        RemoteSyncUtil.isAlreadyStarted = isAlreadyStarted;
    }
    
    public static boolean checkFeature() {
        return Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
    }

    /**
     * Requires a registered account, the global feature switch and the account's own
     * RemoteSyncEnabled setting; a null account gives false.
     */
    public static boolean remoteSyncEnabled(Account account) {
        return account != null
                && account.isRegistered()
                && checkFeature()
                && account.getBool(EAccSetting.RemoteSyncEnabled);
    }

    /**
     * Only one-to-one sessions on XMPP accounts qualify, and group chats are ruled out before the
     * account is checked.
     */
    public static boolean remoteSyncEnabled(ImSession imSession) {
        return imSession != null
                && !imSession.isGroupChat()
                && imSession.getAccount().getType() == EAccountType.Xmpp
                && remoteSyncEnabled(imSession.getAccount());
    }

    public static boolean remoteSyncEnabled(InstantMessage im) {
        return im != null
                && remoteSyncEnabled(im.getImSession());
    }
}
