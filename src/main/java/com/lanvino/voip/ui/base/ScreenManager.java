package com.lanvino.voip.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Stack;

/**
 * Shows the screens of the main activity (old window manager) in its two containers, one screen
 * each, and drives their lifecycle with the activity's: a screen shown while the activity runs is
 * started at once, the others when the activity starts. A screen that is hidden is stopped, and
 * destroyed unless its EScreen caches the instance for its next showing.
 *
 * For the details container each screen group keeps a back stack of screen keys, and the key of
 * the screen it showed last (what its navigation tab goes back to).
 */
public class ScreenManager {
	private static final String LOG_TAG = ScreenManager.class.getSimpleName();

	private final MainActivity mMainActivity;
	private final EnumMap<EScreenContainer, ViewGroup> mContainers = new EnumMap<EScreenContainer, ViewGroup>(EScreenContainer.class);
	private final EnumMap<EScreenContainer, BaseScreen> mShownScreens = new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);
	private final HashMap<EScreen, BaseScreen> mCachedScreens = new HashMap<EScreen, BaseScreen>();
	private final EnumMap<EScreenGroup, Stack<ScreenKey>> mBackStacks = new EnumMap<EScreenGroup, Stack<ScreenKey>>(EScreenGroup.class);
	private final EnumMap<EScreenGroup, ScreenKey> mScreensPerGroup = new EnumMap<EScreenGroup, ScreenKey>(EScreenGroup.class);
	private boolean mActivityStarted;
	private boolean mForceGoingBackToIdleScreen;

	public ScreenManager(MainActivity aMainActivity) {
		mMainActivity = aMainActivity;
		mContainers.put(EScreenContainer.NavigationScreen, (ViewGroup) aMainActivity.findViewById(R.id.main_activity_navigation_container));
		mContainers.put(EScreenContainer.DetailsScreen, (ViewGroup) aMainActivity.findViewById(R.id.main_activity_details_container));
		for (EScreenGroup group : EScreenGroup.values()) {
			mBackStacks.put(group, new Stack<ScreenKey>());
		}
	}

	public void onActivityCreated() {
		showScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen);
	}

	public void onActivityStarted() {
		mActivityStarted = true;
		// The navigation screen starts first, as a screen without a toolbar hides the action bar
		// that the details screen shows.
		for (EScreenContainer container : EScreenContainer.values()) {
			BaseScreen screen = mShownScreens.get(container);
			if (screen != null && screen.getScreenState() != EScreenState.Started) {
				screen.internalOnStart(screen.getScreenKey().getScreenInstanceId().toArray());
			}
		}
	}

	public void onActivityStopped() {
		mActivityStarted = false;
		for (BaseScreen screen : mShownScreens.values()) {
			if (screen.getScreenState() == EScreenState.Started) {
				screen.internalOnStop();
			}
		}
	}

	public void onActivityDestroyed() {
		for (EScreenContainer container : EScreenContainer.values()) {
			BaseScreen screen = mShownScreens.remove(container);
			if (screen != null) {
				mContainers.get(container).removeView(screen.getScreenLayout());
				destroy(screen);
			}
		}
		for (BaseScreen screen : mCachedScreens.values()) {
			destroy(screen);
		}
		mCachedScreens.clear();
	}

	public BaseScreen showScreen(EScreenContainer aContainer, EScreen aScreen) {
		return showScreen(aContainer, new ScreenKey(aScreen.getScreenID()), true);
	}

	public BaseScreen showScreen(EScreenContainer aContainer, EScreen aScreen, boolean aAddToBackStack) {
		return showScreen(aContainer, new ScreenKey(aScreen.getScreenID()), aAddToBackStack);
	}

	public BaseScreen showScreen(EScreenContainer aContainer, ScreenKey aKey) {
		return showScreen(aContainer, aKey, true);
	}

	/**
	 * Shows the screen of the key (its screen id and instance ids) in the container. The same
	 * screen with the same key, when started, is stopped and started again, so that its onStart
	 * takes up what changed meanwhile (such as the dialer's saved number). With aAddToBackStack
	 * the screen it replaces goes on the back stack of its group, when both are in the same
	 * group. A key that is on the back stack already takes that stack back to below it.
	 *
	 * @return the screen shown, or null when the screen id has no screen class
	 */
	public BaseScreen showScreen(EScreenContainer aContainer, ScreenKey aKey, boolean aAddToBackStack) {
		EScreen eScreen = EScreen.getScreenByID(aKey.getScreenClassId());
		BaseScreen current = mShownScreens.get(aContainer);

		if (current != null && current.getScreen() == eScreen && current.getScreenKey().equals(aKey)) {
			if (current.getScreenState() == EScreenState.Started) {
				current.internalOnStop();
				current.internalOnStart(aKey.getScreenInstanceId().toArray());
			}
			return current;
		}

		BaseScreen screen = obtainScreen(eScreen);
		return screen == null ? null : show(aContainer, screen, aKey, aAddToBackStack);
	}

	/**
	 * Shows the given instance of a screen, as showScreen shows a screen of its key.
	 */
	public BaseScreen showScreen(EScreenContainer aContainer, BaseScreen aScreen) {
		return show(aContainer, aScreen, aScreen.getScreenKey(), true);
	}

	private BaseScreen show(EScreenContainer aContainer, BaseScreen screen, ScreenKey aKey, boolean aAddToBackStack) {
		Object[] instanceIds = aKey.getScreenInstanceId().toArray();
		BaseScreen current = mShownScreens.get(aContainer);
		if (current != null) {
			if (aAddToBackStack && aContainer == EScreenContainer.DetailsScreen
					&& current.getScreenGroup() != null && current.getScreenGroup() == screen.getScreenGroup()) {
				mBackStacks.get(current.getScreenGroup()).push(current.getScreenKey());
			}
			hide(aContainer, current, current == screen);
		}

		EScreenGroup group = screen.getScreenGroup();
		if (aContainer == EScreenContainer.DetailsScreen && group != null) {
			Stack<ScreenKey> backStack = mBackStacks.get(group);
			int index = backStack.indexOf(aKey);
			if (index >= 0) {
				backStack.setSize(index);
			}
			mScreensPerGroup.put(group, aKey);
		}

		mShownScreens.put(aContainer, screen);
		mContainers.get(aContainer).addView(screen.getScreenLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				aContainer == EScreenContainer.DetailsScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
		if (screen.getScreenState() == EScreenState.Unknown) {
			screen.internalOnCreate(instanceIds);
		}
		// A screen hidden again from its own onCreate is left as it is.
		if (mActivityStarted && mShownScreens.get(aContainer) == screen && screen.getScreenState() != EScreenState.Started) {
			screen.internalOnStart(instanceIds);
		}
		return screen;
	}

	/**
	 * Goes back in the container: the screen shown is replaced by the top of its group's back
	 * stack.
	 *
	 * @param aAddToBackStack whether the screen left goes on the back stack (as with showScreen)
	 * @return the screen shown now, or null when the back stack was empty and nothing changed
	 */
	public BaseScreen removeScreen(EScreenContainer aContainer, boolean aAddToBackStack) {
		BaseScreen current = mShownScreens.get(aContainer);
		if (current == null || current.getScreenGroup() == null || mBackStacks.get(current.getScreenGroup()).isEmpty()) {
			return null;
		}
		return showScreen(aContainer, mBackStacks.get(current.getScreenGroup()).pop(), aAddToBackStack);
	}

	public BaseScreen getScreen(EScreenContainer aContainer) {
		return mShownScreens.get(aContainer);
	}

	public boolean isScreenShowing(EScreenContainer aContainer, EScreen aScreen) {
		BaseScreen screen = mShownScreens.get(aContainer);
		return screen != null && screen.getScreen() == aScreen;
	}

	public Stack<ScreenKey> getScreenBackStack(EScreenGroup aGroup) {
		return mBackStacks.get(aGroup);
	}

	/**
	 * @return the key of the screen that the group showed last, or null
	 */
	public ScreenKey getScreenPerGroup(EScreenGroup aGroup) {
		return mScreensPerGroup.get(aGroup);
	}

	/**
	 * Forgets the group's last screen, so that its tab shows its first screen again.
	 */
	public void removeScreenPerGroup(EScreenGroup aGroup) {
		mScreensPerGroup.remove(aGroup);
	}

	public boolean getForceGoingBackToIdleScreen() {
		return mForceGoingBackToIdleScreen;
	}

	public void setForceGoingBackToIdleScreen(boolean aForce) {
		mForceGoingBackToIdleScreen = aForce;
	}

	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
		BaseScreen screen = getStartedDetailsScreen();
		return screen != null && screen.onKeyDown(aKeyCode, aEvent);
	}

	public boolean onPrepareOptionsMenu(Menu aMenu) {
		BaseScreen screen = getStartedDetailsScreen();
		return screen != null && screen.internalOnPrepareOptionsMenu(aMenu);
	}

	public boolean onOptionsItemSelected(MenuItem aItem) {
		BaseScreen screen = getStartedDetailsScreen();
		return screen != null && screen.internalOnOptionsItemSelected(aItem);
	}

	private BaseScreen getStartedDetailsScreen() {
		BaseScreen screen = mShownScreens.get(EScreenContainer.DetailsScreen);
		return screen != null && screen.getScreenState() == EScreenState.Started ? screen : null;
	}

	/**
	 * @return the cached instance of the screen, or a new one
	 */
	private BaseScreen obtainScreen(EScreen aScreen) {
		BaseScreen screen = aScreen == null ? null : mCachedScreens.get(aScreen);
		if (screen != null) {
			return screen;
		}
		if (aScreen == null || aScreen.getScrClass() == null) {
			Log.e(LOG_TAG, "obtainScreen: no screen class for " + aScreen);
			return null;
		}
		try {
			screen = (BaseScreen) aScreen.getScrClass().getConstructor(MainActivity.class).newInstance(mMainActivity);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen " + aScreen, e);
		}
		if (aScreen.cacheScreenInstance()) {
			mCachedScreens.put(aScreen, screen);
		}
		return screen;
	}

	/**
	 * Takes the screen out of the container: it is stopped, and destroyed (posted) unless it is
	 * cached or shown again at once (aShownAgain).
	 */
	private void hide(EScreenContainer aContainer, BaseScreen aScreen, boolean aShownAgain) {
		mShownScreens.remove(aContainer);
		mContainers.get(aContainer).removeView(aScreen.getScreenLayout());
		if (aShownAgain || mCachedScreens.get(aScreen.getScreen()) == aScreen) {
			if (aScreen.getScreenState() == EScreenState.Started) {
				aScreen.internalOnStop();
			}
		} else {
			// Destroyed once the call that hid it has returned, as the screen that showed another
			// may go on using its activity (ImSmsScreen toasts after showing the conversation).
			final BaseScreen hidden = aScreen;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					destroy(hidden);
				}
			});
		}
	}

	/**
	 * Leads the screen through the states left to Destroyed; a screen that was created but never
	 * started is started and stopped first, so that what its onCreate set up is undone.
	 */
	private void destroy(BaseScreen aScreen) {
		if (aScreen.getScreenState() == EScreenState.Created) {
			aScreen.internalOnStart(aScreen.getScreenKey().getScreenInstanceId().toArray());
		}
		if (aScreen.getScreenState() == EScreenState.Started) {
			aScreen.internalOnStop();
		}
		if (aScreen.getScreenState() == EScreenState.Stopped) {
			aScreen.internalOnDestroy();
		}
	}
}
