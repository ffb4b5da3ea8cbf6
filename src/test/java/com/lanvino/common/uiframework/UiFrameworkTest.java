/*
 * Robolectric tests of the UI framework. AnnotationParser fills a screen's menu id, views and
 * click listeners from its annotations. IconizedListAdapter binds rows from a data provider,
 * reports clicks by position and keeps the selection. Coloring decodes colors, picks contrast
 * colors, builds state drawables and tints icons. AbstractLifecycleActivity runs its stop and
 * destroy hooks. The tests share only the view id constants and the layout and colorIn helpers,
 * and each test builds its own views on the application context.
 */
package com.lanvino.common.uiframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.good.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The UI framework: annotated screens, recycler rows, brand colors and the activities' stop and destroy work. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiFrameworkTest {

	private static final int NAME_ID = 1001;
	private static final int OK_ID = 1002;
	private static final int HIDDEN_ID = 1003;

	/**
	 * Read back through getMenuId once parsing is done.
	 */
	@Menu(77)
	public static class SampleScreen extends AbstractScreen implements View.OnClickListener, View.OnLongClickListener {
		/**
		 * The short form gives only the id; the other fields use the named id together with col =
		 * false.
		 */
		@Inject(NAME_ID)
		TextView name;
		@Inject(id = OK_ID, col = false)
		@Clickable
		@LongClickable
		Button ok;
		/**
		 * No view with this id is added to the test layout, so this field shows what parsing does
		 * with a view it cannot find.
		 */
		@Inject(id = HIDDEN_ID, col = false)
		View hidden;
		final List<String> events = new ArrayList<String>();

		@Override
		public void onClick(View v) {
			events.add("click " + v.getId());
		}

		@Override
		public boolean onLongClick(View v) {
			events.add("long " + v.getId());
			// Returning true marks the long click as consumed.
			return true;
		}
	}

	@Test
	public void annotatedScreenGetsItsMenuViewsAndListeners() {
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(context);
		TextView name = new TextView(context);
		name.setId(NAME_ID);
		Button ok = new Button(context);
		ok.setId(OK_ID);
		root.addView(name);
		root.addView(ok);

		SampleScreen screen = new SampleScreen();
		// Scans the screen's annotated fields and looks each id up inside root.
		AnnotationParser.parseViews(screen, root, false);

		assertEquals(77, screen.getMenuId());
		assertSame(name, screen.name);
		assertSame(ok, screen.ok);
		assertNull("a view missing from the layout stays unset", screen.hidden);
		ok.performClick();
		ok.performLongClick();
		// Only ok got listeners, so both events carry OK_ID, in the same order as the two perform
		// calls.
		assertEquals(Arrays.asList("click " + OK_ID, "long " + OK_ID), screen.events);
	}

	@Test
	public void recyclerRowsReportTheirPositionAndKeepTheSelection() {
		Context context = RuntimeEnvironment.getApplication();
		final List<IconizedListItem> data = new ArrayList<IconizedListItem>();
		// Five rows, "Row 0" to "Row 4", each with icon 0.
		for (int i = 0; i < 5; i++) {
			data.add(new IconizedListItem("Row " + i, 0));
		}
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		IconizedListAdapter adapter = new IconizedListAdapter(list);
		final List<String> events = new ArrayList<String>();
		adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				events.add("click " + position);
			}
		});
		adapter.setOnItemLongClickListener(new OnRecyclerItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {
				events.add("long " + position);
			}
		});
		adapter.setShowIcons(false);
		// Lets the clicked row stay selected after the list lays out again.
		adapter.setKeepSelection(true);
		// The provider reads the test's list directly, and clean empties it, so the test can see
		// what cleanup does.
		adapter.setDataProvider(new ISimpleDataProvider<IconizedListItem>() {
			@Override
			public int getItemsCount() {
				return data.size();
			}

			@Override
			public IconizedListItem getItemAt(int position) {
				return data.get(position);
			}

			@Override
			public void clean() {
				data.clear();
			}
		});
		list.setAdapter(adapter);
		// A RecyclerView creates no row views until it is measured and laid out, so getChildAt
		// would return null without this.
		layout(list);

		// All five rows fit in 2000 px and nothing has scrolled, so each child index equals its
		// adapter position; the cast expects each row view to be a TextView.
		assertEquals("Row 2", ((TextView) list.getChildAt(2)).getText().toString());
		list.getChildAt(2).performClick();
		list.getChildAt(3).performLongClick();
		// A second layout lets the rows rebind after the click, so the selection is checked as it
		// stands after a redraw.
		layout(list);
		assertEquals(Arrays.asList("click 2", "long 3"), events);
		// Row 2 was clicked and stays selected, while row 3 was only long-clicked and is not
		// selected.
		assertTrue(list.getChildAt(2).isSelected());
		assertFalse(list.getChildAt(3).isSelected());

		// cleanup reaches the provider's clean, and the item count then falls to 0 because it
		// reads data.size().
		adapter.cleanup();
		assertTrue("cleanup lets the provider drop its data", data.isEmpty());
		assertEquals(0, adapter.getItemCount());
	}

	/**
	 * Measures and lays out at exactly 480 by 2000 pixels, enough for all five rows to be created.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}

	@Test
	public void brandColorsDecodeAndStayReadable() {
		Coloring coloring = Coloring.get();
		// Six hex digits with no # and no alpha decode to an opaque color.
		assertEquals(Color.rgb(0x1E, 0x88, 0xE5), coloring.decodeColor("1E88E5"));
		// The #AARRGGBB form keeps its alpha of 0x80.
		assertEquals(0x801E88E5, coloring.decodeColor("#801E88E5"));
		assertEquals("no color gives black", Color.BLACK, coloring.decodeColor("bluish"));
		int dark = Color.rgb(0x30, 0x30, 0x30);
		// Dark gray 0x30 gets white as its contrast color, and light gray E0, even after
		// lightening, gets black.
		assertEquals(Color.WHITE, coloring.getContrastColor(dark));
		assertEquals(Color.BLACK, coloring.getContrastColor(coloring.lightenColor(Color.rgb(0xE0, 0xE0, 0xE0))));

		// The asserts show the first color is used for enabled, the second for enabled plus
		// pressed or selected, and the third when state_enabled is missing.
		Drawable background = coloring.createBackgroundDrawable(Color.RED, Color.BLUE, Color.GRAY, true);
		assertEquals(Color.BLUE, colorIn(background, android.R.attr.state_enabled, android.R.attr.state_pressed));
		assertEquals(Color.BLUE, colorIn(background, android.R.attr.state_enabled, android.R.attr.state_selected));
		assertEquals(Color.RED, colorIn(background, android.R.attr.state_enabled));
		// An empty state set lacks state_enabled, so it counts as disabled and gets gray.
		assertEquals(Color.GRAY, colorIn(background));
		// In the pressed state the text takes the contrast of dark, which is white; in other
		// states it takes the default, black.
		ColorStateList text = coloring.createContrastStateColors(Color.BLACK, dark);
		assertEquals(Color.WHITE, text.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
		assertEquals(Color.BLACK, text.getDefaultColor());
	}

	/** An icon that a toolbar or tab tints keeps its word: the word is opaque on a transparent ground. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tintedToolbarAndTabIconsKeepTheirWord() {
		// Initialised with the application before Coloring loads drawables from the resources.
		UtilsController.init(RuntimeEnvironment.getApplication(), true);
		// Four app drawables and the icons of four navigation tabs.
		for (int icon : new int[] {R.drawable.icon_add, R.drawable.search_icon, R.drawable.btn_favourite, R.drawable.btn_update__contact_details,
				ENavigation.Phone.getIconResId(), ENavigation.CallLog.getIconResId(), ENavigation.Im.getIconResId(), ENavigation.More.getIconResId()}) {
			Drawable tinted = Coloring.get().colorDrawable(icon, Color.WHITE);
			// The bitmap matches the tinted drawable's intrinsic size, so the whole icon is drawn
			// at scale 1.
			Bitmap bitmap = Bitmap.createBitmap(tinted.getIntrinsicWidth(), tinted.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			tinted.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			tinted.draw(new Canvas(bitmap));
			// Counts pixels whose alpha is above 128 as opaque.
			int opaque = 0;
			for (int x = 0; x < bitmap.getWidth(); x++)
				for (int y = 0; y < bitmap.getHeight(); y++)
					opaque += Color.alpha(bitmap.getPixel(x, y)) > 128 ? 1 : 0;
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon);
			// There must be at least one opaque pixel and fewer than half the area. For example, a
			// 48 by 48 icon passes with 1 to 1151 opaque pixels, since 48*48/2 is 1152.
			assertTrue(name + ": " + opaque, opaque > 0 && opaque < bitmap.getWidth() * bitmap.getHeight() / 2);
		}
	}

	/**
	 * Applies the given state and reads the color of the drawable now current; the cast fails if
	 * that drawable is not a ColorDrawable.
	 */
	private static int colorIn(Drawable drawable, int... state) {
		drawable.setState(state);
		return ((ColorDrawable) drawable.getCurrent()).getColor();
	}

	/**
	 * Counts each call of its stop and destroy hooks.
	 */
	public static class SampleActivity extends AbstractLifecycleActivity {
		int stops;
		int destroys;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so that it is in place while the activity is
			// created.
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
			super.onCreate(savedInstanceState);
			setContentView(new FrameLayout(this));
		}

		@Override
		public void doOnStopOperation() {
			stops++;
		}

		@Override
		public void doOnDestroyOperation() {
			destroys++;
		}
	}

	@Test
	public void stopAndDestroyWorkRunsOnceAndEarlyWhenFinishing() {
		// setup takes the activity through create, start and resume.
		ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class).setup();
		SampleActivity activity = controller.get();
		// An ordinary stop runs the stop hook once and does not run the destroy hook.
		controller.pause().stop();
		assertEquals(1, activity.stops);
		controller.restart().start().resume();
		// Once finish is called, pausing alone runs both hooks, which brings stops to 2 and
		// destroys to 1.
		activity.finish();
		controller.pause();
		assertEquals("finishing runs the work at pause", 2, activity.stops);
		assertEquals(1, activity.destroys);
		// The later stop and destroy do not run the hooks again, so each hook runs once for the
		// finishing pass.
		controller.stop().destroy();
		assertEquals(2, activity.stops);
		assertEquals(1, activity.destroys);
	}
}
