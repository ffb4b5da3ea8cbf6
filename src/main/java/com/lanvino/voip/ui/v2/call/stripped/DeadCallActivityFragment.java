/*
 * Fragment for one page of the call pager: page 0 inflates the call screen and page 1 the video
 * screen, and either one reports back through the activity's onCallScreenCreated. The page number
 * normally comes from the argument bundle set by newInstance. On automatic recreation the
 * no-argument constructor instead looks the activity up in UiStorage and takes the pager's current
 * item. The getters expose the wrapper and root view of whichever layout this instance inflated;
 * the other pair stays null.
 */
package com.lanvino.voip.ui.v2.call.stripped;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.call.VideoScreenWrapper;
import com.good.gd.R;

@SuppressLint("ValidFragment")
public class DeadCallActivityFragment extends Fragment {

    private final static String TAG = DeadCallActivityFragment.class.getSimpleName();
	/**
	 * Bundle key for the page number read back in onCreate.
	 */
	private final static String ARG_NUM = "num";

	private DeadCallActivity mActivity;
	
	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;
	
	private ViewGroup mCallScreenView;
	private ViewGroup mVideoScreenView;
	
	private int mNum;
    
	public CallScreenWrapper getCallScreenWrapper() {
		return mCallScreen;
	}
	
	public VideoScreenWrapper getVideoScreenWrapper() {
		return mVideoScreen;
	}
	
	public ViewGroup getCallScreenLayout() {
		return mCallScreenView;
	}
	
	public ViewGroup getVideoScreenLayout() {
		return mVideoScreenView;
	}
	
	public static DeadCallActivityFragment newInstance(int num, DeadCallActivity activity) {
		DeadCallActivityFragment f = new DeadCallActivityFragment(num, activity);
		Bundle args = new Bundle();
		args.putInt(ARG_NUM, num);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Reached only through newInstance, which also writes num into the arguments.
	 */
	private DeadCallActivityFragment(int num, DeadCallActivity activity) {
		mNum = num;
		mActivity = activity;
	}

    /**
     * Framework recreation path: the activity is restored from UiStorage under the hash of its
     * simple class name, and only when the service and its UI controller exist; otherwise
     * mActivity stays null and mNum stays 0.
     */
    public DeadCallActivityFragment() {
        Log.d(TAG, "Automatic fragment recreation!");
        
        if (BriaVoipService.Instance() != null && 
            BriaVoipService.Instance().getUiController() != null) {
            
            mActivity = (DeadCallActivity)UiStorage.get().restore(DeadCallActivity.class.getSimpleName().hashCode());
            if (mActivity != null) {
                mNum = mActivity.getUnifiedWrapper().viewPager.getCurrentItem();
                Log.d(TAG, "Fragment auto-creation | Call screen is available");
            } else {
                Log.d(TAG, "Fragment auto-creation | Call screen is not available");
            }
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The argument overrides whatever the constructor set, falling back to the current
			// mNum if the key is absent.
			mNum = getArguments().getInt(ARG_NUM, mNum);
		}
		Log.d(TAG, "Created call screen fragment");
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup container2 = null;
		// Any page number other than 0 or 1 inflates nothing and returns a null view.
		if (mNum == 0) {
			container2 = (ViewGroup)inflater.inflate(R.layout.call_screen, container, false);
			mCallScreen = new CallScreenWrapper(container2);
			mCallScreenView = container2;
			Log.d(TAG, "Created call screen view");
		} else if (mNum == 1) {
			container2 = (ViewGroup)inflater.inflate(R.layout.video_screen, container, false);
			mVideoScreen = new VideoScreenWrapper(container2);
			mVideoScreenView = container2;
			Log.d(TAG, "Created video screen view");
		}
		
		// Skipped when no activity reference could be obtained, so such a fragment never notifies.
		if (mActivity != null)
			mActivity.onCallScreenCreated(mNum);
		
		return container2;
	}
}
