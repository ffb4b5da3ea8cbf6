/*
 * Inflates the incoming call container at 720 by 1280, takes its two Panel sliders and drives each
 * with touch drags through drag, recording their open and close callbacks in mEvents. The test
 * checks three things. A closed slider rests its content width off screen. A slider moves to
 * translation 0 only when released more than half way toward the middle. Closing a slider that is
 * already closed adds no event.
 */
package com.lanvino.voip.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.good.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The answer (left) and decline (right) sliders of the incoming call screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelTest {

    /**
     * Callback entries in arrival order, written as "opened N" or "closed N" where N is the
     * panel's position value, or as "fling". Moves are not recorded, so the list holds only end
     * states.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private final Panel.OnPanelListener mListener = new Panel.OnPanelListener() {
        public void onPanelOpened(Panel panel) { mEvents.add("opened " + panel.getPosition()); }
        public void onPanelClosed(Panel panel) { mEvents.add("closed " + panel.getPosition()); }
        public void onPanelMoved(Panel panel, float offsetX, float offsetY) { }
        public void onPanelFling(Panel panel, float velocity) { mEvents.add("fling"); }
    };

    @Test
    public void aSliderOpensOnlyWhenDraggedPastHalfTowardTheMiddle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup root = (ViewGroup) View.inflate(activity, R.layout.unified_call_screen_container, null);
        // Shown before measuring so that the answer panel and its sliders are sized by the measure
        // and layout calls below.
        root.findViewById(R.id.unified_call_screen_answer_panel).setVisibility(View.VISIBLE);
        activity.setContentView(root);
        // Exact specs give the tree a fixed 720 by 1280 size, so getContentWidth returns a real
        // width for the translation checks.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Panel accept = (Panel) root.findViewById(R.id.acceptPanel);
        Panel decline = (Panel) root.findViewById(R.id.declinePanel);
        assertEquals(Panel.LEFT, accept.getPosition());
        assertEquals(Panel.RIGHT, decline.getPosition());
        accept.setOnPanelListener(mListener);
        decline.setOnPanelListener(mListener);
        // With flinging off, the expected event lists below contain no "fling" entry.
        accept.setCanFling(false);
        decline.setCanFling(false);
        // Closes the accept slider without animation. The next two checks show where closed
        // sliders sit: LEFT at minus its content width, RIGHT at plus it.
        accept.setOpen(false, false);
        int width = accept.getContentWidth();
        assertEquals(-width, accept.getTranslationX(), 0.1f);
        assertEquals(width, decline.getTranslationX(), 0.1f);

        // A drag of a third of the width toward the middle is short of half, so accept stays
        // closed. Three quarters passes half and opens it.
        drag(accept, width / 3);
        drag(accept, width * 3 / 4);
        // A positive dx moves decline further right, away from the middle, so it ends back at its
        // closed translation of width.
        drag(decline, width);
        assertEquals(width, decline.getTranslationX(), 0.1f);
        // A negative dx moves decline left, toward the middle, by three quarters of the width,
        // which opens it.
        drag(decline, -width * 3 / 4);
        // Entries with 2 come from accept (LEFT) and entries with 3 from decline (RIGHT), in the
        // order of the drags.
        assertEquals("[closed 2, opened 2, closed 3, opened 3]", mEvents.toString());
        // An opened slider sits at translation 0.
        assertEquals(0, accept.getTranslationX(), 0.1f);

        // The first call closes the open accept slider and adds one "closed 2". The second finds
        // it already closed and adds nothing.
        accept.setOpen(false, false);
        accept.setOpen(false, false);
        assertEquals("[closed 2, opened 2, closed 3, opened 3, closed 2]", mEvents.toString());
    }

    /**
     * Sends one down, move and up sequence to the handle: child 1 of a LEFT panel, child 0 of a
     * RIGHT one. The finger goes down at x 100, then moves and lifts at 100 + dx, half a second
     * apart; a dx of 300 ends at x 400. Idling the main looper for 500 ms runs whatever the
     * release queued there, so translations and callbacks are settled when drag returns.
     */
    private void drag(Panel panel, float dx) {
        View handle = panel.getPosition() == Panel.LEFT ? panel.getChildAt(1) : panel.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
