package com.lanvino.voip.ui.v2.call;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Adapter and page listener for the call/video pager. Page selections are reported to the activity
 * as user or programmatic changes.
 */
public class CallActivityPager extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
	public static final String TAG = CallActivityPager.class.getSimpleName();
	private CallActivityFragment mCallFragment;
	private CallActivityFragment mVideoFragment;

	private int mPages = 2;
	private CallActivity mActivity;

	private boolean mSetCurrentItemByUserAction = true;  // reset to true after every page selection

	/**
	 * @param fm Fragment manager, needed by inherited FragmentStatePagerAdapter
	 */
	public CallActivityPager(FragmentManager fm, CallActivity a) {
		super(fm);
		mActivity = a;
		// Pages 0 and 1 are created once and returned by getItem on every request.
		mCallFragment = CallActivityFragment.newInstance(0, mActivity);
		mVideoFragment = CallActivityFragment.newInstance(1, mActivity);
		updateVideoAvailability();
	}

	/**
	 * Number of fragment to pick up
	 *
	 * @return Instance of call screen fragment or video screen fragment
	 */
	@Override
	public Fragment getItem(int num) {
		CallActivityFragment fragment = null;
		if (num == 0) {
			fragment = mCallFragment;
		} else if (num == 1) {
			fragment = mVideoFragment;
		} else {
			// Numbers above 1 get a fresh fragment whose onCreateView returns no view.
			fragment = CallActivityFragment.newInstance(num, mActivity);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mPages;
	}

	/**
	 * On video data change this method allow to disable (or enable again) part about video screen. <br>
	 * This method recalculates the number of pages and refreshes the pager.
	 */
	public void updateVideoAvailability() {
		// Only the call page remains when video is off or the call is voicemail.
		if (mActivity.isVideoEnabled() && !mActivity.isVoiceMail()) {
			mPages = 2;
		} else {
			mPages = 1;
		}
		// Makes the pager reread getCount after the page count changes.
		notifyDataSetChanged();
	}
	
	/**
	 * Allows to set current view programmatically
	 * @param item Number of item to show
	 * @param smoothScroll Should we use animation
	 * @param byUserAction Whether the page change is reported to the activity as a user action (<b>true</b>) or as a
	 * programmatic one (<b>false</b>)
	 */
	public void setCurrentItem(int item, boolean smoothScroll, boolean byUserAction) {
		// The flag is only set when the page actually changes. onPageSelected, which resets it,
		// fires only on a change, so otherwise a later swipe could be reported as programmatic.
		if (mActivity.getUnifiedWrapper().viewPager.getCurrentItem() != item){
			mSetCurrentItemByUserAction = byUserAction;
			mActivity.getUnifiedWrapper().viewPager.setCurrentItem(item, smoothScroll);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Report first, then restore the default, so only this one selection uses the passed flag.
		mActivity.onCallScreenChanged(position, mSetCurrentItemByUserAction);
		mSetCurrentItemByUserAction = true;
	}
}
