/*
 * Base for app screens that owns an inflated layout, an optional presenter and a toolbar, and
 * moves them through a lifecycle whose every step checks the current state. The constructor
 * inflates the layout and binds the @Inject fields. The package-level internalOn* methods then
 * move the state from Unknown to Created to Started, allow refreshes while Started, go to Stopped,
 * and from there back to Started or on to Destroyed, calling the matching protected hooks and
 * presenter methods. Screen state is saved on destroy and handed back on create, keyed by the
 * screen ID plus the most recent instance ids. Coloring, menu forwarding and delayed soft-keyboard
 * display are shared helpers.
 */
package com.lanvino.voip.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclasses supply the layout, screen identity and state save/restore; the other hooks have empty
 * defaults except onStop, which hides the keyboard and closes the options menu, so an override
 * that skips super loses that.
 */
public abstract class BaseScreen implements IBaseScreen {
	public static final String LOG_TAG = BaseScreen.class.getSimpleName();
	
	@Override
	public abstract EScreen getScreen();
	
	@Override
	public abstract EScreenGroup getScreenGroup();
	
	/**
	 * AnnotationParser fills both toolbar fields from the inflated layout; every lifecycle step
	 * uses mToolbar when it is non-null and only otherwise falls back to mToolbarLeft.
	 */
	@Inject(back = ESetting.ColorNavBar, col = true, id = R.id.screen_toolbar) 
    protected Toolbar mToolbar;
	
	@Inject(back = ESetting.ColorNavBar, col = true, id = R.id.screen_toolbar_left) 
    protected com.lanvino.common.customelements.internal.views.Toolbar mToolbarLeft;

	private MainActivity mMainActivity;
	private ViewGroup mScreenLayout;
	/**
	 * Only the internalOn* methods change this, and each throws RuntimeException when called from
	 * a state it does not accept.
	 */
	private EScreenState mScreenState = EScreenState.Unknown;
	protected abstract int getLayoutResourceId();
	/**
	 * Replaced by each lifecycle call that takes ids; it is part of the state key, so two
	 * instances of one screen with different ids keep separate saved state.
	 */
	private ArrayList<Object> mScreenInstanceIds;
	public EScreenState getScreenState() {
		return mScreenState;
	}

	public BaseScreen(MainActivity activity) {
		super();
		mMainActivity = activity;
		Log.d(LOG_TAG, "BaseScreen: " + (mMainActivity != null));
		// Inflated with no parent; the first parse below binds the injected views, and
		// recolorAllInjected parses again later with coloring enabled.
		mScreenLayout = (ViewGroup) View.inflate(mMainActivity, getLayoutResourceId(), null);
		setScreenInstanceId(); // no custom ids for creation
		AnnotationParser.parseViews(this, mScreenLayout, false);
		mPresenter = createPresenterInstance();
		// The presenter's create() runs here, before any lifecycle method, so it cannot rely on
		// the screen being Created.
		if(mPresenter!=null) mPresenter.create(); 
	}

	/**
	 * override if Screen uses Presenter (MVP)
	 * Presenter is created once in constructor of Screen.
	 */
	protected BasePresenter createPresenterInstance() {return null;};
	
	private BasePresenter mPresenter;
	protected BasePresenter getPresenterOld(){return mPresenter;}

	protected void recolorScreen() {
		ColoringHelper.colorViews(getScreenLayout(), mColorMap);
	}
	
	protected void mapColoringViews() {};
	
	protected void recolorDialer() {};
	protected void recolorTabs() {};
	
	protected void addColorViewMapping(int viewId, ESetting textSetting, ESetting backgroundSetting) {
		addColorViewMapping(viewId, textSetting, backgroundSetting, ColoringHelper.EColoringMode.Simple);
	}
	
	/**
	 * Should be called from mapColoringViews implementation.
	 */
	protected void addColorViewMapping(int viewId, ESetting textSetting, ESetting backgroundSetting, ColoringHelper.EColoringMode coloringMode) {
		// The list exists only after the first internalOnStart and is rebuilt on each start, so
		// mappings added earlier are dropped and just logged, and mappings never pile up across
		// restarts.
		if (mColorMap != null) {
			mColorMap.add(new ColoringData(viewId, textSetting, backgroundSetting, coloringMode, true));
		} else {
			Log.e(getClass().getSimpleName(), "Working on a background thread! Thread name is \"" + Thread.currentThread().getName() + "\"");			
		}
	}

	@Override
	public ViewGroup getScreenLayout() {
		return mScreenLayout;
	}

	@Override
	public ScreenStateStorage.ScreenKey getScreenKey() {
		// For example, screen ID 401 with instance id "abc" yields a key of 401 and ["abc"]; the
		// same screen with no ids yields 401 and an empty array.
		return new ScreenStateStorage.ScreenKey(getScreen().getScreenID(), mScreenInstanceIds.toArray());
	}

	public MainActivity getMainActivity() {
		if(mMainActivity==null) Log.d(LOG_TAG, "_mainActivity null");
		return mMainActivity;
	}
	
	@Override
	public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event) {
		if(getMainActivity() != null && getMainActivity().getUIController() != null){
			if(getMainActivity().getUIController().getAnalyticsUICBase() != null){
				getMainActivity().getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(event);
			}
		}
	}
	
	void internalOnCreate(Object ... screenInstanceIds) {
		// Must be the first lifecycle call; a second create on the same object throws.
		if (mScreenState != EScreenState.Unknown) {
			throw new RuntimeException("internalOnCreate - invalid screen state: " + mScreenState.name());
		}
		setScreenInstanceId(screenInstanceIds);
		
		Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The activity reference is cleared on destroy, so a late menu click returns false
				// instead of failing.
				return (getMainActivity() != null) ? getMainActivity().onOptionsItemSelected(item) : false;
			}
		};
		
		if (mToolbar != null) {
			mToolbar.setOnMenuItemClickListener(menuItemClickListener);
		} else if (mToolbarLeft != null) {
			mToolbarLeft.setOnMenuItemClickListener(menuItemClickListener);
		}
		
		onCreate();
		// State becomes Created before restoring, so onRestoreScreenState sees the ids passed to
		// this call and a Created screen.
		mScreenState = EScreenState.Created;
		internalOnRestoreScreenState();
	}

	protected void onCreate(){}
	
	void internalOnStart(Object ... screenInstanceIds) {
		// Start is accepted after create or after a stop, which lets a cached screen be started
		// again.
		if (mScreenState != EScreenState.Created && mScreenState != EScreenState.Stopped) {
			throw new RuntimeException("internalOnStart - invalid screen state: " + mScreenState.name());
		}
		setScreenInstanceId(screenInstanceIds);
		
		onStart();
		// A fresh list before mapColoringViews means only this start's mappings are applied by
		// recolorScreen.
		mColorMap = new ArrayList<ColoringData>();
		mapColoringViews();
		
		if (this instanceof DialerScreen)
			recolorDialer();

		recolorTabs();
		recolorScreen();
		// Marked Started before the presenter starts and the toolbar is installed, so both see a
		// started screen.
		mScreenState = EScreenState.Started;
		
		if(mPresenter!=null) mPresenter.start();
		
		if (mToolbar != null) {
			initializeToolbar(mToolbar, false);
		} else if (mToolbarLeft != null) {
			initializeToolbar(mToolbarLeft, true);
		} else if (getMainActivity().getSupportActionBar() != null) {
			getMainActivity().getSupportActionBar().hide();
		}
		// Second parse with coloring enabled applies the navigation-bar colors named in the
		// @Inject annotations.
		recolorAllInjected();
	}
	
	private void initializeToolbar(Toolbar toolbar, boolean showTitle) {
		getMainActivity().setSupportActionBar(toolbar);
		getMainActivity().onPrepareOptionsMenu(toolbar.getMenu());
		if (getMainActivity().getSupportActionBar() != null) {
			getMainActivity().getSupportActionBar().setDisplayShowTitleEnabled(showTitle);
			getMainActivity().getSupportActionBar().show();
		}
		// The up arrow follows the back stack of this screen group, then the lists override it;
		// e.g. AccountListScreen on an empty stack still shows it, and DialerScreen on a non-empty
		// stack hides it.
		boolean showHomeAsUp = !getMainActivity().getScreenManager().getScreenBackStack(getScreenGroup()).isEmpty();
		if(getScreen() == EScreen.AccountListScreen
				|| getScreen() == EScreen.ContactEditScreen
				|| getScreen() == EScreen.ViewContacts) {
			showHomeAsUp = true;
		} else {
			if(getScreen() == EScreen.DialerScreen 
					|| getScreen() == EScreen.UnifiedContactsScreen
					|| getScreen() == EScreen.CallLogMainScreen
					|| getScreen() == EScreen.ImSessionScreen		
					|| getScreen() == EScreen.SettingsScreen) {
				showHomeAsUp = false;
			}
		}
		if (getMainActivity().getSupportActionBar() != null) {
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
		// Navigation clicks are turned into a BACK key-down sent to the activity, so up and back
		// take the same path.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getMainActivity() != null && !getMainActivity().isFinishing()) {
					getMainActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				} 
			}
		});
	}

	protected void onStart(){}
	
	void internalOnRefresh(Object ... screenInstanceIds) {
		// Refresh is allowed only while Started; it updates the ids and forces the toolbar and its
		// children to redraw.
		if (mScreenState != EScreenState.Started) {
			throw new RuntimeException("internalOnRefresh - invalid screen state: " + mScreenState.name());
		}
		setScreenInstanceId(screenInstanceIds);
		if (mToolbar != null) {
			
			for (int i = 0; i < mToolbar.getChildCount(); i++) {
				mToolbar.getChildAt(i).invalidate();
			}
			mToolbar.invalidate();
			
		} else if (mToolbarLeft != null) {
			
			for (int i = 0; i < mToolbarLeft.getChildCount(); i++) {
				mToolbarLeft.getChildAt(i).invalidate();
			}
			mToolbarLeft.invalidate();
			
		}
		onRefresh();
		
	}

	protected void onRefresh(){}
	
	void internalOnStop() {
		if (mScreenState != EScreenState.Started) {
			throw new RuntimeException("internalOnStop - invalid screen state: " + mScreenState.name());
		}
		
		// Hooks and the presenter are skipped once the global controllers or observables are torn
		// down, but the state still becomes Stopped so destroy can follow.
		if(!Controllers.isDestroyed() && !Observables.isDestroyed()) {
			onStop();
		}
		
		mScreenState = EScreenState.Stopped;
		if(!Controllers.isDestroyed() && !Observables.isDestroyed()) {
			if(mPresenter!=null) mPresenter.stop();
		}
	}

	protected void onStop(){
		getMainActivity().forceHideKeyboard();
		getMainActivity().closeOptionsMenu();
	}
	
	void internalOnDestroy() {
		// Destroy is accepted only after a stop.
		if (mScreenState != EScreenState.Stopped) {
			throw new RuntimeException("internalOnDestroy - invalid screen state: " + mScreenState.name());
		}
		
		if(!Controllers.isDestroyed() && !Observables.isDestroyed()) {
			// State is saved before onDestroy, while the subclass still holds its views and data.
			internalOnSaveScreenState();
			onDestroy();
		}
		Log.d(LOG_TAG, "Destroyed");
		mScreenState = EScreenState.Destroyed;
		if(!Controllers.isDestroyed() && !Observables.isDestroyed()) {
			if(mPresenter!=null) mPresenter.destroy();
		}
		// Cleared last; getMainActivity returns null afterwards and only logs.
		mMainActivity = null;
	}

	protected void onDestroy(){}
	
	protected void recolorAllInjected() {
		AnnotationParser.parseViews(this, mScreenLayout, true);
	}
	/**
	 * MainActivity is just a proxy in handling menu events;
	 * these forward them to onPrepareOptionsMenu/onOptionsItemSelected of the screen.
	 */
	boolean internalOnPrepareOptionsMenu(Menu menu) {return onPrepareOptionsMenu(menu);};
	boolean internalOnOptionsItemSelected(MenuItem item) {return onOptionsItemSelected(item);};
	
	protected boolean onPrepareOptionsMenu(Menu menu) {return true;};
	protected boolean onOptionsItemSelected(MenuItem item) {return true;};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial press of the MENU key toggles the overflow menu. The event is never
        // reported as handled.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
            if (mToolbar != null) {
            	if (mToolbar.isOverflowMenuShowing() || mToolbar.isOverflowMenuShowPending()) {
            		mToolbar.hideOverflowMenu();
            	} else if (mToolbar.canShowOverflowMenu()) {
            		mToolbar.showOverflowMenu();
            	} 
            } else if (mToolbarLeft != null) {
            	if (mToolbarLeft.isOverflowMenuShowing() || mToolbarLeft.isOverflowMenuShowPending()) {
            		mToolbarLeft.hideOverflowMenu();
            	} else if (mToolbarLeft.canShowOverflowMenu()) {
            		mToolbarLeft.showOverflowMenu();
            	} 
            }
            return false;
        }
		return false;
    }
	
	/**
	 * Replaces the list rather than appending; calling it with no arguments leaves an empty list.
	 */
	private void setScreenInstanceId(Object ... screenInstanceIds) {
		mScreenInstanceIds = new ArrayList<Object>();
		Collections.addAll(mScreenInstanceIds, screenInstanceIds);
	}
	private void internalOnSaveScreenState() {
		ScreenStateStorage.ScreenState s = new ScreenStateStorage.ScreenState();
		if(!Controllers.isDestroyed() && !Observables.isDestroyed()) {
			onSaveScreenState(s);
		}
		// Nothing is written when the subclass adds no state.
		if (!s.isEmpty()) {
			mMainActivity.getUIController().saveScreenState(getScreenKey(), s);
		}
	}
	private void internalOnRestoreScreenState() {
		// Reads mMainActivity directly, so it relies on being called from internalOnCreate while
		// the activity is set.
		ScreenStateStorage.ScreenState s = mMainActivity.getUIController().restoreScreenState(getScreenKey());
		onRestoreScreenState(s);
	}
	protected abstract void onRestoreScreenState(ScreenStateStorage.ScreenState aState);
	protected abstract void onSaveScreenState(ScreenStateStorage.ScreenState aAccum);
	
	protected UndoActionHandler getUndoAction() {
		return getMainActivity().getUndoAction();
	}
	
	protected int getToolbarIconColor() {
		// Decodes the navigation-bar color setting and picks its contrast color so icons stay
		// readable on that background.
		int bgColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
		return Coloring.get().getContrastColor(bgColor);
	}
	
	protected Drawable recolorForToolbar(int drawableId) {
		return Coloring.get().colorDrawable(drawableId, getToolbarIconColor());
	}
	
////////////////////////////////////////////////////
	
	public void hideSoftKeyboard() {
		// Locks the same handler as showSoftKeyboard; cancelling the pending runnable makes a hide
		// win over a show requested less than 200 ms earlier.
		synchronized (mKeyboardHandler) {
			if (mShowKeyboardRunnable != null) {
				mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
				mShowKeyboardRunnable = null;
			}
			try {
				InputMethodManager imm = (InputMethodManager)getMainActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Any exception, such as one from a cleared activity after destroy, is only
				// logged.
				imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
			} catch (Exception ex) {
				Log.d(LOG_TAG, "hideSoftKeyboard: exception " + ex);
			}
		}
	}
	
	public void showSoftKeyboard(final EditText view) {		
		if (view == null) {
			Log.d(LOG_TAG, "showSoftKeyboard: view is null!");
			return;
		}
		synchronized (mKeyboardHandler) {
			// A newer request cancels the older one, so only the last view asked for receives
			// focus and the keyboard.
			if (mShowKeyboardRunnable != null)
				mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
			
			mKeyboardHandler.postDelayed( mShowKeyboardRunnable = new Runnable() {
				public void run() {
				
					view.requestFocus();
					
					//Deal with RecipientsEditor internals, which puts cursor at the end
					//after showing soft keyboard, even if user's cursor has moved
					int selStart = view.getSelectionStart();
					int selEnd = view.getSelectionEnd();
					try {
						InputMethodManager inputMgr = (InputMethodManager) getMainActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
					} catch (Exception ex) {
						Log.d(LOG_TAG, "showSoftKeyboard: exception " + ex);
					}
					
					//Deal with RecipientsEditor internals, which puts cursor at the end
					//after showing soft keyboard, even if user's cursor has moved
					if (view instanceof RecipientsEditor) {
						// Do nothing
					} else {
						view.setSelection(selStart, selEnd);
					}
					
					mShowKeyboardRunnable = null;
				}
			}, 200);
		}
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the screen, so the
	 * delayed show runs on that thread.
	 */
	private final Handler mKeyboardHandler = new Handler();
	private Runnable mShowKeyboardRunnable;
	private ArrayList<ColoringData> mColorMap;
	
}
