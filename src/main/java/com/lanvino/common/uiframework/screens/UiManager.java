package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The new window manager: it shows {@link AbstractScreen}s in containers of the main activity,
 * passes the activity's lifecycle and results on to every shown screen, and offers the activity's
 * context and main-thread handler to screens and presenters.
 */
public final class UiManager {

	private static final String TAG = UiManager.class.getSimpleName();

	private static UiManager sInstance;

	private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
	private Handler mHandler;
	private ViewGroup mContentView;
	private AbstractScreen mCoordinator;
	private Bundle mNextBundle;
	private final List<AbstractScreen> mShownScreens = new ArrayList<AbstractScreen>();

	private UiManager() {}

	public static synchronized UiManager get() {
		if (sInstance == null) {
			sInstance = new UiManager();
		}
		return sInstance;
	}

	/**
	 * @return true until the manager is first used
	 */
	public static synchronized boolean isDestroyed() {
		return sInstance == null;
	}

	public Context getContext() {
		return mActivity.get();
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void setContentView(ViewGroup contentView) {
		mContentView = contentView;
	}

	public void setCoordinator(AbstractScreen coordinator) {
		mCoordinator = coordinator;
	}

	/**
	 * @return a new instance of the screen, not shown yet
	 */
	public AbstractScreen create(EScreenList screen) {
		try {
			return screen.getScreenClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen " + screen, e);
		}
	}

	/**
	 * The bundle goes to the next screen that {@link #show(AbstractScreen, ViewGroup)} shows.
	 */
	public UiManager useBundle(Bundle bundle) {
		mNextBundle = bundle;
		return this;
	}

	/**
	 * Inflates the screen into the container and starts it.
	 */
	public AbstractScreen show(AbstractScreen screen, ViewGroup container) {
		Bundle bundle = mNextBundle;
		mNextBundle = null;
		View layout = screen.inflate(container, bundle);
		container.addView(layout);
		mShownScreens.add(screen);
		screen.onStart();
		screen.onResume();
		Log.d(TAG, "Shown " + screen.getClass().getSimpleName());
		return screen;
	}

	/**
	 * Stops the screen, removes its layout from the container and destroys it, all on the calling
	 * thread.
	 */
	public void synchronousHide(AbstractScreen screen, ViewGroup container) {
		if (mShownScreens.remove(screen)) {
			screen.onPause();
			screen.onStop();
			container.removeView(screen.getScreenLayout());
			screen.onDestroy();
		}
	}

	public void onActivityCreate(Activity activity, Handler handler) {
		mActivity = new WeakReference<Activity>(activity);
		mHandler = handler;
	}

	public void onActivityStart(Activity activity) {
		for (AbstractScreen screen : screens()) {
			screen.onStart();
		}
	}

	public void onActivityRestart(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public void onActivityResume(Activity activity) {
		for (AbstractScreen screen : screens()) {
			screen.onResume();
		}
	}

	public void onActivityPause(Activity activity, boolean isFinishing) {
		for (AbstractScreen screen : screens()) {
			screen.onPause();
		}
	}

	public void onActivityStop(Activity activity, boolean isFinishing) {
		for (AbstractScreen screen : screens()) {
			screen.onStop();
		}
	}

	/**
	 * Forgets the activity and its content view when it is the one that the manager serves; the
	 * shown screens stay until they are hidden.
	 */
	public void onActivityDestroy(Activity activity, boolean isFinishing) {
		if (mActivity.get() == activity) {
			mActivity = new WeakReference<Activity>(null);
			mContentView = null;
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (AbstractScreen screen : screens()) {
			screen.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		for (AbstractScreen screen : screens()) {
			screen.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		}
	}

	private List<AbstractScreen> screens() {
		return new ArrayList<AbstractScreen>(mShownScreens);
	}
}
