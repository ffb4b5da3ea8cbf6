/*
 * Recolors an index-letters view from the brand settings: applyChanges reads the tint and default
 * colors, sets the tint as the text color and replaces the background with a drawable in the
 * default color, keeping the old background's bounds.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class IndexLettersCustomizer extends ColoringProperties {
    private final String TAG = ViewGroupCustomizer.class.getSimpleName();
    private ISettingsCtrlActions mSettings;
    private Coloring mFactory;

    public IndexLettersCustomizer(IController controller) {
        mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        mFactory = Coloring.get();
        // A null settings object fails construction here, so applyChanges can read settings
        // without null checks.
        if (mSettings == null) {
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
    }

    @Override
    public void applyChanges() {
        // mTarget comes from ColoringProperties; no target or any other view type only logs an
        // error and changes nothing.
        if (mTarget != null && mTarget instanceof IndexLettersView) {
            IndexLettersView indexView = (IndexLettersView) mTarget;

            int tintColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandTint));
            int defaultColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));

            Rect emptyRect = new Rect();
            // Without an existing background, the new drawable gets an empty Rect, all zero
            // bounds.
            Rect bounds = (mTarget.getBackground() != null) ? mTarget.getBackground().getBounds() : emptyRect;
            Drawable drawable = mFactory.createBackgroundDrawable(0,defaultColor, 0, true, bounds);
            indexView.setTextColor(tintColor);
            indexView.setBackground(drawable);
        } else {
            Log.e(TAG, "Target should be set prior to this call");
        }
    }
}
