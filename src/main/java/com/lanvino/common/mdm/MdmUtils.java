package com.lanvino.common.mdm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanvino.common.mdm.gd.GoodBrandingHelper;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.IOException;

/**
 * Device management (MDM) helpers. This build has no MDM library: no copy/paste or data leakage
 * policy is in force, so the checks answer false.
 */
public class MdmUtils {
    private static final String TAG = MdmUtils.class.getSimpleName();

    /**
     * Gives the container's screens the application's logo and, when the branding file asks for
     * it, its accent colour.
     */
    public static void applyGoodBranding(Activity activity, Drawable logo) {
        GoodBrandingHelper helper = new GoodBrandingHelper(activity);
        GoodLibraryWrapper.configureGdUi(logo, logo, helper.getCustomAccentColor());
    }

    public static boolean isCopyPasteRestricted() {
        return false;
    }

    public static boolean isDataLeakagePolicyEnforced() {
        return false;
    }

    /**
     * Stops the user from selecting, copying or pasting the field's text.
     */
    public static void blockCopyPasteOnEditText(EditText editText) {
        ActionMode.Callback noActions = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setCustomSelectionActionModeCallback(noActions);
        if (Build.VERSION.SDK_INT >= 23) {
            editText.setCustomInsertionActionModeCallback(noActions);
        }
    }

    /**
     * Deletes the application's own data (all but its libraries).
     */
    public static void wipeAllData() {
        Log.d(TAG, "wipeAllData");
        Utils.clearAppData();
    }

    /**
     * Has the system clear the application's data, as "Clear data" in its settings does; the
     * process is ended by it.
     */
    public static void wipeAllDataWithPackageManager() {
        Log.d(TAG, "wipeAllDataWithPackageManager");
        Context context = Utils.getContext();
        if (Build.VERSION.SDK_INT >= 19) {
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            try {
                Runtime.getRuntime().exec("pm clear " + context.getPackageName());
            } catch (IOException e) {
                Log.e(TAG, "wipeAllDataWithPackageManager", e);
            }
        }
    }
}
