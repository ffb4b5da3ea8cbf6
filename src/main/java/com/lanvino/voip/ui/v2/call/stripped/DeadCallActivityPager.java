/*
 * Adapter and page listener for the call screen's ViewPager, holding a call-page fragment and a
 * video-page fragment created up front. The page count drops to one when video is disabled or the
 * call is voicemail, and is recomputed by updateVideoAvailability. Each page selection is passed
 * to the activity with a flag saying whether it came from the user; setCurrentItem sets that flag
 * and onPageSelected resets it.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

public class DeadCallActivityPager extends  FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public final static String TAG = DeadCallActivityPager.class.getSimpleName();

    private DeadCallActivity mActivity;
    
    private int mPages = 2;

    private DeadCallActivityFragment mCallFragment;
    private DeadCallActivityFragment mVideoFragment;

    /**
     * Defaults to true, so a swipe that did not go through setCurrentItem is reported as a user
     * action.
     */
    private boolean mSetCurrentItemByUserAction = true;
    
    public DeadCallActivityPager(FragmentManager manager, DeadCallActivity activity) {
        super(manager);
        mActivity = activity;
        
        mCallFragment = DeadCallActivityFragment.newInstance(0, mActivity);
        mVideoFragment = DeadCallActivityFragment.newInstance(1, mActivity);
        
        updateVideoAvailability();
    }

    @Override
    public Fragment getItem(int position) {
    	if (position == 0) return mCallFragment;
    	if (position == 1) return mVideoFragment;
    	// Positions beyond 1 get a new fragment on every call.
    	return DeadCallActivityFragment.newInstance(position, mActivity);
    }

    @Override
    public int getCount() {
        return mPages;
    }

    public void updateVideoAvailability() {
        if (mActivity.isVideoEnabled() && !mActivity.isVoiceMail()) {
            mPages = 2;
        } else {
            mPages = 1;
        }
        // Lets the pager pick up the new page count.
        notifyDataSetChanged();
    }

    /**
     * @param setByUserAction passed to the activity as the cause of the resulting page change
     */
    public void setCurrentItem(int position, boolean smoothScroll, boolean setByUserAction) {
        ViewPager pager = mActivity.getUnifiedWrapper().viewPager;

        // If the pager is already on position, nothing is changed, including the flag.
        if (pager.getCurrentItem() != position) {
            mSetCurrentItemByUserAction = setByUserAction;
            pager.setCurrentItem(position, smoothScroll);
        }
    }
    
    //============================================================================
    // OnPageChangeListener
    //============================================================================

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mActivity.onCallScreenChanged(position, mSetCurrentItemByUserAction);
        // Reset after each selection so the next swipe counts as a user action again.
        mSetCurrentItemByUserAction = true;
    }
}
