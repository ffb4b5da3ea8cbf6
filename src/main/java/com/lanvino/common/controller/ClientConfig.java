/*
 * Lazily created singleton for runtime configuration: the GUI key map and visibilities, the debug
 * flags and the StrictMode policies. setGuiKeyMap must come first, because its first call
 * registers the keys with settings and the visibility conversions need the key map. Visibilities
 * live in settings as a map keyed by name and are converted to and from IGuiKey keys through
 * VisibilitiesHelper. Several methods reach settings and the context through Controllers, so
 * Controllers must be set up before they are called.
 */
package com.lanvino.common.controller;

import android.app.Activity;
import android.os.Build;
import android.os.StrictMode;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.util.Map;

/**
 * Platform-specific setup helpers and runtime configuration.
 */
public class ClientConfig {
    
    
    private static final String TAG = ClientConfig.class.getSimpleName();
    
    private static ClientConfig mInstance;
    private static final Object mInitializerLock = new Object();
    
    private boolean mInitialized;
    private boolean mIsStrictMode;
    private IGuiKeyMap mGuiKeyMap;
    private boolean mIsDevBuild; 
    private boolean mDevelopInRuntime;
    
    
    /**
     * The second null check under the lock stops two threads that both saw null from building two
     * instances.
     */
    public static ClientConfig get() {
        if(mInstance == null) {
            synchronized(mInitializerLock) {
                if(mInstance == null) {
                    mInstance = new ClientConfig();
                }
            }
        }
        return mInstance;
    }
    
    
    private ClientConfig() {
    }
    
    
    public String getString(int resourceId) {
        // Returns null after Controllers.destroy() instead of touching a cleared base controller.
        return Controllers.isDestroyed() ? null : Controllers.get().base.getContext()
                .getResources().getString(resourceId);
    }
    
    
    public void setGuiKeyMap(IGuiKeyMap keyMap) {
        mGuiKeyMap = keyMap;
        
        // Only the first call registers keys and computes the dev-build flag; later calls just
        // swap the map.
        if (!mInitialized) {
            Controllers.get().settings.initializeGuiKeys(mGuiKeyMap);
            // A dev build needs all three checks to be true.
            mIsDevBuild = Utils.isDebug() && Utils.isEclipse() && Utils.isEclipseBuild();
            mInitialized = true;
        }
    }

    
    public IGuiKeyMap getGuiKeyMap() {
        return mGuiKeyMap;
    }
    
    public EGuiVisibility getGuiVisibility(String key) {
        return Controllers.get().settings.<String, EGuiVisibility>getMap(ESetting.GuiVisibilities, String.class,
                EGuiVisibility.class).get(key);
    }
    
    public EGuiVisibility getGuiVisibility(IGuiKey key) {
        return getGuiVisibility(key.getName());
    }
    
    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
        Map<String, EGuiVisibility> visibilitiesField = Controllers.get().settings.getMap(
                ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        return VisibilitiesHelper.toKeyMap(getGuiKeyMap(), visibilitiesField);
    }
    
    /**
     * Each override replaces the entry for its key, and other keys keep their current value; the
     * merged map is then written back to settings as a name-keyed map.
     */
    public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> overriddenVisibilities) {
        Map<IGuiKey, EGuiVisibility> visibilities = getGuiVisibilities();
        for (Map.Entry<IGuiKey, EGuiVisibility> override : overriddenVisibilities.entrySet()) {
            visibilities.put(override.getKey(), override.getValue()); 
        }
        // Also reset map in settings
        Map<String, EGuiVisibility> visibilitiesField = VisibilitiesHelper.toStringMap(visibilities);
        Controllers.get().settings.set(ESetting.GuiVisibilities, visibilitiesField);
    }

    /**
     * True when this is a dev build or when allowDevMode(true) was called.
     */
    public boolean isDebugMode() {
        return 
            mIsDevBuild ||
            mDevelopInRuntime;
    }
    
    /**
     * Enables strict mode; each given activity class is limited to one instance.
     */
    public void enableStrictMode(Class<? extends Activity>[] activitySingletons) {
        // Every detected violation is only logged; on API 11 and above, thread violations also
        // flash the screen.
        StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog();
        
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog();
        if (Build.VERSION.SDK_INT >= 11) {
            threadPolicyBuilder.penaltyFlashScreen();
            // A null or empty array skips the per-class instance limits.
            if (activitySingletons != null && activitySingletons.length > 0 && Build.VERSION.SDK_INT >= 11) {
                for (Class<? extends Activity> clazz : activitySingletons) 
                    vmPolicyBuilder.setClassInstanceLimit(clazz, 1);
            }
        }
        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
        
        mIsStrictMode = true;
    }


    public void allowDevMode(boolean allow) {
        // Logs only if debug mode was already on before this change takes effect.
        if (isDebugMode())
            AndroidLog.d(TAG, "Dev-mode in runtime is now " + (allow? "":"not ")+ "allowed");
        mDevelopInRuntime = allow;
    }


    public void disableStrictMode() {
        // Both LAX policies replace whatever enableStrictMode installed.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        mIsStrictMode = false;
    }
    
    public boolean isStrictMode() {
        return mIsStrictMode;
    }
}
