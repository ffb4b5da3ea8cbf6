package com.lanvino.tmp5;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.good.gd.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Issue5LayoutsTempTest {
	public static class ThemedActivity extends AppCompatActivity {
		@Override
		protected void onCreate(Bundle b) {
			setTheme(R.style.AppTheme);
			super.onCreate(b);
		}
	}

	@Test
	public void inflateAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Controller controller = null;
		if (System.getProperty("noctrl") == null) {
			Threading.Initialize(app);
			UtilsController.init(app, true);
			controller = new Controller(app);
		}
		AppCompatActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> ok = new ArrayList<String>();
		List<String> bad = new ArrayList<String>();
		for (Field f : R.layout.class.getFields()) {
			int id = f.getInt(null);
			try {
				FrameLayout parent = new FrameLayout(activity);
				View v = inflater.inflate(id, parent, true);
				ok.add(f.getName());
			} catch (Throwable t) {
				StringWriter sw = new StringWriter();
				Throwable c = t;
				while (c.getCause() != null && c.getCause() != c) c = c.getCause();
				c.printStackTrace(new PrintWriter(sw));
				String s = sw.toString();
				bad.add(f.getName() + ": " + t + "\n  ROOT: " + s.substring(0, Math.min(1800, s.length())));
			}
		}
		System.out.println("ISSUE5 OK " + ok.size() + ": " + ok);
		System.out.println("ISSUE5 BAD " + bad.size());
		for (String b : bad) System.out.println("ISSUE5 BAD " + b);
		if (controller != null) controller.shutDown();
	}
}
