/*
 * Gives Utils and LocalString the application context. It then checks that templated strings come
 * out with the app name, that a formatted string takes its two numbers, that both build flags read
 * false in this build, and that applying the mono font leaves the TextView with a typeface.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.good.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Utils and LocalString read the build values, templated texts and fonts that the app ships. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalStringTest {

    @Test
    public void templatedTextsCarryTheAppNameFromTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Both calls come before any string is read.
        Utils.init(context, true);
        LocalString.setContext(context);

        assertEquals("Softphone is logged out", LocalString.getExtStr(R.string.tTitleLogout));
        assertEquals("About Softphone", LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
        // 12L and 5L fill the minutes and seconds, and the 5 appears as "05", giving "12:05".
        assertEquals("12:05", LocalString.getStr(R.string.minutesAndSeconds, 12L, 5L));
        assertFalse(Utils.isGoodDynamicsBuild());
        assertFalse(Utils.isDebug());

        TextView number = new TextView(context);
        Utils.applyMonoFontToTextView(number);
        assertNotNull(number.getTypeface());
    }
}
