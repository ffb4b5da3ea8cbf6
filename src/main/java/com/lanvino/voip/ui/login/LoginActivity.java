/*
 * Runs the login flow in one fragment container, choosing the page from the provisioning login
 * state and keeping its own stack of page numbers for back navigation. onStart maps the state
 * through convertState. Logged in leaves for MainActivity, a login in progress shows page 1
 * without stacking it, and otherwise page 0 or the top of a stack saved at the last stop is shown.
 * Pages move forward through changeState, onBackPressed pops the stack, and doOnStopOperation
 * saves the stack to UiStorage.
 */
package com.lanvino.voip.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.ILoginPage;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.login.pages.LoggingInFragment;
import com.lanvino.voip.ui.login.pages.LoginAboutFragment;
import com.lanvino.voip.ui.login.pages.LoginFragment;
import com.good.gd.R;

import java.lang.reflect.Constructor;
import java.util.Stack;

public class LoginActivity extends AbstractLifecycleActivity implements
		ILoginFlow {


	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Page numbers index this array; slot 2 holds no class, and onStart handles page 2 by starting
	 * MainActivity instead of showing a page.
	 */
	Class<? extends PageFragmentFeatureX>[] PAGES = new Class[] {
			LoginFragment.class, LoggingInFragment.class, null,
			LoginAboutFragment.class };

	private int mState = -1;


	private Handler mHandler = new Handler();

	private SparseArray<Fragment> mPages;

	/**
	 * Saved to UiStorage under STACK_KEY on stop and restored by onStart; its top is the page that
	 * back returns to.
	 */
	private Stack<Integer> mPageStack;

	private static final String STACK_KEY = "stack_key";

	public LoginActivity() {
		// PAGES is an instance field initialised before this body runs, so its length (4) is
		// available as the initial capacity.
		mPages = new SparseArray<Fragment>(PAGES.length);
		mPageStack = new Stack<Integer>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.featurex_activity_login);

		Log.i(TAG,TAG + " creating..");
		// Calling finish() inside onCreate makes the system skip onStart, which would otherwise
		// call Controllers.get().
		if( Controllers.isDestroyed() ||  Observables.isDestroyed() ) {
			finish();
		}
	}



	@Override
	protected void onStart() {
		super.onStart();

		EProvisioningLoginState state = Controllers.get().provisioning.getLoginState();
		int pageNumber = convertState(state);
		// page 2 means the user is already logged in
		if (pageNumber == 2) {
		    	Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Here pageNumber is always 0, since 1 only comes from TryingToLogin and 2 was handled
			// above, so page 0 is pushed unless it already tops the stack.
			if (state != EProvisioningLoginState.TryingToLogin) {
				pushAndSet(pageNumber, pageNumber != 1);
			} else {
				// Shows the logging-in page without stacking it and returns before the stack
				// restore, so back from it finishes the activity.
				changeState(1, false);
				return;
			}


			// A saved stack replaces the fresh one and its top becomes the page shown; for example
			// a saved [0, 3] reopens page 3, with back leading to page 0. Clearing the key stops a
			// later start from reusing it.
			Stack<Integer> restored = (Stack<Integer>) UiStorage.get().restore(STACK_KEY);
			if (restored != null && !restored.isEmpty()) {
				mPageStack = restored;
				UiStorage.get().clear(STACK_KEY);
				mState = mPageStack.peek();
			}
			Fragment fragment = getFragment(mState);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction
					.replace(R.id.activity_login_fragment_container, fragment);
			transaction.disallowAddToBackStack();
			transaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}


	public int getState() {
		return mState;
	}

	public int convertState(EProvisioningLoginState loginState) {
		int pageNumber = 0;

		switch (loginState) {
		case TryingToLogin:
			pageNumber = 1;
			break;
		case LoggedIn:
			pageNumber = 2;
			break;
		default:
			pageNumber = 0;
			break;
		}
		return pageNumber;
	}

	@Override
	public boolean changeState(int pageNumber, boolean pushToStack) {

		pushAndSet(pageNumber, pushToStack);
		showFragment(mState, false);
		return true;
	}

	/**
	 * The top-of-stack check drops repeats, so pushing 3 twice leaves [0, 3]; mState is updated
	 * whether or not anything is pushed.
	 */
	private void pushAndSet(int pageNumber, boolean pushToStack) {
		if ((mPageStack.isEmpty() || mPageStack.peek() != pageNumber)
				&& pushToStack) {
			mPageStack.push(pageNumber);
		}
		mState = pageNumber;
	}

	private void showFragment(int pageNumber, boolean back) {


		Fragment fragment = getFragment(pageNumber);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.activity_login_fragment_container, fragment);
		transaction.disallowAddToBackStack();
		transaction.commitAllowingStateLoss();
		transaction.setTransition(back ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
				: FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentManager.executePendingTransactions();


	}

	private Fragment getFragment(int pageNumber) {
		ensureFragment(pageNumber);
		return mPages.get(pageNumber);
	}

	// A fresh page instance is created every time a page is requested.
	private void ensureFragment(int pageNumber) {
		// Looks up the (Context, ILoginFlow) constructor and passes this activity for both
		// arguments; any reflection failure is rethrown unchecked with the page's class name.
		Class<? extends PageFragmentFeatureX> pageClass = PAGES[pageNumber];
		ILoginPage newPage;
		try {
			Constructor<? extends PageFragmentFeatureX> cons = pageClass
					.getConstructor(Context.class, ILoginFlow.class);
			cons.setAccessible(true);
			newPage = (ILoginPage) cons.newInstance(this, this);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create page "
					+ pageClass.getSimpleName(), e);
		}
		mPages.put(pageNumber, (Fragment) newPage);
	}

	@Override
	public void onBackPressed() {
		if (mState == 1) {
			finish();
		} else {
			// With two or more entries the top is popped and the new top shown, e.g. [0, 3]
			// becomes [0] and page 0 returns with the close transition; one or no entry finishes
			// the activity.
			if (!mPageStack.isEmpty() && mPageStack.size() != 1) {
				mPageStack.pop();
				int nextPage = 0;
				try {
					nextPage = mPageStack.peek();
				} catch (Exception e) {
				}
				mState = nextPage;
				// The swap is posted to run after this back event, and doOnStopOperation removes
				// it if the activity stops first.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showFragment(mState, true);
					}
				});
			} else {
				finish();
			}
		}

	}

	@Override
	public void doOnStopOperation() {
		mPages.clear();
		mHandler.removeCallbacksAndMessages(null);
		UiStorage.get().save(STACK_KEY, mPageStack);
	}

	@Override
	public void doOnDestroyOperation() {
		Log.i(TAG, TAG + " destroying..");
	}
}
