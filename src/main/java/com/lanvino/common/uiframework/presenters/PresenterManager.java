/*
 * Keeps one set of registered presenters and passes each permission or activity result to every
 * one of them. Presenters join and leave through register and unregister. A presenter that is no
 * longer strongly referenced drops out of the weak map without being unregistered.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the live presenters and hands each of them the permission and activity results that
 * the activity receives. Presenters are held weakly, so a dropped presenter leaves by itself.
 */
public final class PresenterManager {

	/**
	 * Created on the first get(); the method is synchronized so only one instance is made.
	 */
	private static PresenterManager sInstance;

	/**
	 * Only the weak keys matter, and the TRUE value just marks membership. The synchronized
	 * wrapper lets presenters register from several threads.
	 */
	private final Map<IPresenterActions, Boolean> mPresenters =
			Collections.synchronizedMap(new WeakHashMap<IPresenterActions, Boolean>());

	private PresenterManager() {}

	public static synchronized PresenterManager get() {
		if (sInstance == null) {
			sInstance = new PresenterManager();
		}
		return sInstance;
	}

	public void register(IPresenterActions aPresenter) {
		// Registering the same presenter twice leaves a single entry.
		mPresenters.put(aPresenter, Boolean.TRUE);
	}

	public void unregister(IPresenterActions aPresenter) {
		mPresenters.remove(aPresenter);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		for (IPresenterActions presenter : snapshot()) {
			presenter.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (IPresenterActions presenter : snapshot()) {
			presenter.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	private List<IPresenterActions> snapshot() {
		// The map's own lock is required while copying its key set. Iterating the copy lets a
		// presenter unregister during its callback without upsetting the loop.
		synchronized (mPresenters) {
			return new ArrayList<IPresenterActions>(mPresenters.keySet());
		}
	}
}
