package com.good.gd;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

// Temporary check of the layouts helper: inflates every layout of src/main/res/layout and prints the outcome.
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTempTest {
    @Test
    public void inflateAll() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        String[] names = new File("src/main/res/layout").list();
        java.util.Arrays.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String file : names) {
            String name = file.replace(".xml", "");
            Field f = R.layout.class.getField(name);
            try {
                inflater.inflate(f.getInt(null), new FrameLayout(ctx), false);
                sb.append("INFLATE-OK ").append(name).append('\n');
            } catch (Throwable t) {
                Throwable c = t;
                while (c.getCause() != null) c = c.getCause();
                sb.append("INFLATE-FAIL ").append(name).append(": ").append(c).append('\n');
            }
        }
        System.out.println(sb);
    }
}
