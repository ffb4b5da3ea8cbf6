/*
 * Controls a search bar that is revealed over a screen with an animation, shows the keyboard and
 * reports opening and closing on the event bus. The constructor injects the annotated views from
 * the screen's layout and wires the clear and back buttons only when the search layout is found.
 * open, close and the back button share the open flag and the delayed keyboard runnable. close and
 * back cancel that runnable so the keyboard cannot appear after the bar has gone. Callers attach
 * TextWatchers to follow the search text and can block touches on the box with lockKeyboard.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.util.EventBus;
import com.lanvino.voip.ui.base.BaseScreen;
import com.good.gd.R;

/**
 * Handler for embedded search functionality
 */

public class ElevatedSearchHandler
{
    // ********************************************************************************
    // MEMBER VARIABLES
    // ********************************************************************************
    private boolean mOpen;
    private BaseScreen mScreen;
    /**
     * Posts mShowKeyboardRunnable after a delay, and lets close and back remove it again.
     */
    private Handler mHandler;
    private Runnable mShowKeyboardRunnable;
    /**
     * Set by open; when true, the back button also clears the search text.
     */
    private boolean mClearFilterOnClose;

    /**
     * Filled by AnnotationParser in the constructor; stays null if the layout has no such view.
     */
    @Inject(id = R.id.search_elevated_layout, col = false)
    private ViewGroup mSearchLayout;

    @Inject(id = R.id.search_elevated_box, col = false)
    private EditText mSearchBox;

    @Inject(id = R.id.search_elevated_clear, back = ESetting.ColorBrandDefault, fade = true)
    private ImageView mSearchClear;

    @Inject(id = R.id.search_elevated_back, back = ESetting.ColorBrandDefault, fade = true)
    private ImageView mSearchBack;

    // ********************************************************************************
    // CONSTRUCTOR
    // ********************************************************************************

    public ElevatedSearchHandler(BaseScreen screen)
    {
        mScreen = screen;
        mHandler = new Handler();
        // Focuses the search box and asks for the soft keyboard; any exception thrown while doing
        // so is dropped.
        mShowKeyboardRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mSearchBox.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mScreen.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
                }
                catch (Exception ignored)
                {
                }
            }
        };

        // Parse and inject annotated views
        AnnotationParser.parseViews(this, mScreen.getScreenLayout(), false);

        // Listeners are attached only when the search layout exists, and the clear and back
        // buttons are expected to be present along with it.
        if (mSearchLayout != null)
        {

            // Set search clear listener
            mSearchClear.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mSearchBox != null)
                    {
                        // The text is only reset when non-empty, which avoids an extra text-change
                        // event on an already empty box.
                        if (!mSearchBox.getText().toString().isEmpty())
                        {
                            mSearchBox.setText("");
                        }
                        // Hide keyboard
                        mScreen.getMainActivity().forceHideKeyboard();
                    }
                }
            });

            // Set search back listener
            mSearchBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mOpen = false;
                    // Removes a pending keyboard request from open, so it cannot show the keyboard
                    // after the bar closes.
                    mHandler.removeCallbacks(mShowKeyboardRunnable);
                    if (mSearchLayout != null)
                    {
                        if (mClearFilterOnClose)
                        {
                            // Reuses the clear button's handler, which empties the box and hides
                            // the keyboard.
                            mSearchClear.performClick();
                        }
                        // The hide animation is centred on the back button; for example, a 48x48
                        // button at (0, 8) gives (24, 32).
                        Point touchPoint = new Point((int) view.getX() + view.getWidth() / 2, (int) view.getY() + view.getHeight() / 2);
                        AnimationUtils.revealHideView(mSearchLayout, touchPoint);
                    }

                    if (mScreen.getMainActivity() != null)
                    {
                        mScreen.getMainActivity().forceHideKeyboard();
                    }

                    // 1 = search handler closed
                    EventBus.get().post(new SearchHandlerEvent(1));
                }
            });
        }
    }

    // ********************************************************************************
    // PUBLIC FUNCTIONS
    // ********************************************************************************

    public void updateClearButtonVisibility(CharSequence s)
    {
        if (mSearchClear != null)
        {
            // Whitespace-only text counts as empty, so "  " hides the button.
            if (!s.toString().trim().isEmpty())
            {
                mSearchClear.setVisibility(View.VISIBLE);
            }
            else
            {
                mSearchClear.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects the views to have been injected, since the box and layout are used here without null
     * checks.
     */
    public void open(String searchText, boolean clearFilterOnClose)
    {
        mOpen = true;
        mClearFilterOnClose = clearFilterOnClose;
        mSearchBox.setText(searchText);
        mSearchBox.setSelection(mSearchBox.getText().length());
        if (mSearchLayout.getVisibility() != View.VISIBLE)
        {
            // Generate the touch point for the reveal effect
            Point touchPoint = new Point((int) (mSearchLayout.getWidth() * .7F), mSearchLayout.getHeight() / 2);
            AnimationUtils.revealShowView(mSearchLayout, touchPoint);
        }
        // Show the keyboard
        mHandler.postDelayed(mShowKeyboardRunnable, 200L);
        // 0 = search handler opened
        EventBus.get().post(new SearchHandlerEvent(0));
    }

    public void close()
    {
        mOpen = false;
        mHandler.removeCallbacks(mShowKeyboardRunnable);
        // When the screen has no activity, the animation, keyboard hiding and close event are all
        // skipped, but mOpen and the pending keyboard request are still cleared.
        if (mScreen.getMainActivity() != null)
        {
            if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE)
            {
                if (mSearchBox != null && !mSearchBox.getText().toString().isEmpty())
                {
                    mSearchBox.setText("");
                }
                // Generate the touch point for the hide effect
                Point touchPoint = new Point(mSearchLayout.getWidth() / 2, mSearchLayout.getHeight() / 2);
                AnimationUtils.revealHideView(mSearchLayout, touchPoint);
            }

            if (mScreen.getMainActivity() != null)
            {
                mScreen.getMainActivity().forceHideKeyboard();
            }

            // 1 = search handler closed
            EventBus.get().post(new SearchHandlerEvent(1));
        }
    }

    public void clearText()
    {
        mSearchBox.setText("");
    }

    public void addTextChangedListener(TextWatcher textWatcher)
    {
        mSearchBox.addTextChangedListener(textWatcher);
    }

    public void removeTextChangedListener(TextWatcher textWatcher)
    {
        mSearchBox.removeTextChangedListener(textWatcher);
    }

    public void lockKeyboard()
    {
        mSearchBox.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Returning true consumes every touch, so taps never reach the box and cannot
                // focus it or raise the keyboard.
                return true;
            }
        });
    }

    public void unlockKeyboard()
    {
        // Removing the listener restores normal touch handling.
        mSearchBox.setOnTouchListener(null);
    }

    /**
     * Reflects the last call to open, close or the back button, not whether the layout is actually
     * visible.
     */
    public boolean isOpen()
    {
        return mOpen;
    }
}
