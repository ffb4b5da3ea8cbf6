/*
 * Checks two list widgets under Robolectric: the letter index bar that maps letters and bar
 * heights to list positions, and the undo bar driven through its handler. The index is built
 * asynchronously from a provider whose string gives one index letter per item, and the test waits
 * for the sections listener before querying. The undo tests reuse one handler for three shows,
 * each with a fresh listener, to see which single event ends each show.
 */
package com.lanvino.common.customelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.Toast;

import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.customelements.internal.views.indexer.SectioningFinishedListener;
import com.lanvino.common.customelements.internal.views.undo.UndoAction;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The letter index of the contact lists and the undo bar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndexerAndUndoTest {

	/**
	 * Item i's index letter is the i-th character of letters, so "AACCCM" is a six-item list;
	 * clean does nothing and getFilter returns null, since the indexer here only counts and reads
	 * items.
	 */
	private static IFilterableSimpleDataProvider<IndexedItem> provider(final String letters) {
		return new IFilterableSimpleDataProvider<IndexedItem>() {
			@Override
			public int getItemsCount() {
				return letters.length();
			}

			@Override
			public IndexedItem getItemAt(final int position) {
				return new IndexedItem() {
					@Override
					public char getIndexLetter() {
						return letters.charAt(position);
					}
				};
			}

			@Override
			public void clean() {}

			@Override
			public Filter getFilter() {
				return null;
			}
		};
	}

	@Test
	public void lettersJumpToTheFirstItemOfTheirOrAnEarlierSection() throws Exception {
		IndexLettersView index = new IndexLettersView(RuntimeEnvironment.getApplication());
		final List<BiMap<Character, Integer>> ready = new ArrayList<BiMap<Character, Integer>>();
		index.setFinishedListener(new SectioningFinishedListener() {
			@Override
			public void onSectionsReady(BiMap<Character, Integer> sections) {
				ready.add(sections);
			}
		});
		// items 0-1 under A, 2-4 under C, 5 under M
		index.scheduleIndexing(provider("AACCCM"));
		// Indexing completes asynchronously, so the test sleeps 10 ms and drains the main looper
		// up to 200 times (about 2 s) until the listener fires.
		for (int i = 0; i < 200 && ready.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, ready.size());
		// A letter with a section maps to its first item: A is item 0 and C is item 2.
		assertEquals(0, index.getPositionForLetter('A'));
		assertEquals(2, index.getPositionForLetter('C'));
		assertEquals("B has no items: the A section", 0, index.getPositionForLetter('B'));
		assertEquals("Z falls back to M", 5, index.getPositionForLetter('Z'));
		assertEquals("# precedes every section", 0, index.getPositionForLetter('#'));
		// "#A..Z" has 27 letters: the middle of the bar is M, the bottom Z
		assertEquals(5, index.getPositionForHeight(0.5f));
		assertEquals(5, index.getPositionForHeight(1f));
		// Height 0 is the top of the bar, where '#' sits, and '#' gives item 0.
		assertEquals(0, index.getPositionForHeight(0f));
	}

	/**
	 * Logs "undo" and "hidden" in order, so a test can see which of the two endings fired and that
	 * it fired only once.
	 */
	private static class Recorder implements UndoAction.UndoActionListener {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onUndoHidden() {
			events.add("hidden");
		}

		@Override
		public void onUndoClicked() {
			events.add("undo");
		}
	}

	@Test
	public void undoBarEndsEitherByUndoOrByHidingOnce() {
		Context context = RuntimeEnvironment.getApplication();
		UndoAction bar = new UndoAction(context);
		UndoActionHandler handler = new UndoActionHandler(bar);

		Recorder undone = new Recorder();
		handler.setMessageText(android.R.string.ok).setListener(undone).show(Toast.LENGTH_LONG);
		assertFalse(handler.isHidden());
		// Child 1 of the bar is clicked as the undo control: the listener hears "undo" but not
		// "hidden", and the handler ends up hidden.
		bar.getChildAt(1).performClick();
		assertEquals("[undo]", undone.events.toString());
		assertTrue(handler.isHidden());

		Recorder kept = new Recorder();
		handler.setListener(kept).show(Toast.LENGTH_SHORT);
		// Advancing 3 s lets the short display time run out, so the bar hides itself and reports
		// "hidden"; the later hide(true) adds nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("the bar hides itself and the action stays", "[hidden]", kept.events.toString());
		handler.hide(true);
		assertEquals("[hidden]", kept.events.toString());

		Recorder replaced = new Recorder();
		handler.setListener(replaced).show(Toast.LENGTH_LONG);
		// hide(false) on a shown bar sets it to GONE and still reports "hidden" exactly once.
		handler.hide(false);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("[hidden]", replaced.events.toString());
	}
}
