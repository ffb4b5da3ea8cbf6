/*
 * Holds one page of the call screen's pager: index 0 inflates the call_screen layout into a
 * CallScreenWrapper, index 1 inflates video_screen into a VideoScreenWrapper, and the owning
 * CallActivity is then told through onCallScreenCreated. Normal creation goes through newInstance,
 * which hands the activity over directly and also stores the index in the arguments. The public
 * no-argument constructor serves recreation, fetching the activity from UiStorage and taking the
 * index from the pager's current item, which onCreate can then replace with the stored argument.
 */
package com.lanvino.voip.ui.v2.call;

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

public class CallActivityFragment extends Fragment {
	private static final String TAG = CallActivityFragment.class.getSimpleName();
	private static final String ARG_NUM = "num";
	private int mNum;
	private CallActivity mActivity;

	private CallScreenWrapper mCallScreen;
	private VideoScreenWrapper mVideoScreen;

	private ViewGroup mCallScreenView;
	private ViewGroup mVideoScreenView;

	// used when the system recreates the fragment; restores the stored call activity
	public CallActivityFragment() {
		Log.d(TAG, "Automatic fragment recreation!");

		// Without the service or its UI controller, mActivity stays null and mNum stays 0 unless
		// arguments supply it, so the view is inflated but no activity is notified.
		if (BriaVoipService.Instance() == null || BriaVoipService.Instance().getUiController() == null) {
			return;
		}

		// The storage key is the hash code of the simple class name, so it must match the key
		// under which the activity was stored.
		int callUnifiedScreenId = CallActivity.class.getSimpleName().hashCode();

		mActivity = (CallActivity) UiStorage.get().restore(callUnifiedScreenId);

		if (mActivity != null) {
			mNum = mActivity.getUnifiedWrapper().viewPager.getCurrentItem();

			Log.d(TAG, "Fragment auto-creation | Call screen is available");
		} else {
			Log.d(TAG, "Fragment auto-creation | Call screen is not available");
		}
	}

	@SuppressLint("ValidFragment")
	private CallActivityFragment(int num, CallActivity activity) {
		mNum = num;
		mActivity = activity;
	}

	public static CallActivityFragment newInstance(int num, CallActivity activity) {
		CallActivityFragment fragment = new CallActivityFragment(num, activity);
		Bundle args = new Bundle();
		args.putInt(ARG_NUM, num);
		fragment.setArguments(args);
		return fragment;
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The constructor's value is the fallback when the arguments lack the key.
			mNum = getArguments().getInt(ARG_NUM, mNum);
		}
		Log.d(TAG, "Created call screen fragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = null;
		Log.d("TIME_SLOP", "CREATE VIEW START " + mNum);
		// Any index other than 0 or 1 inflates nothing and returns a null root, yet the activity
		// is still notified with that index.
		if (mNum == 0) {
			root = (ViewGroup) inflater.inflate(R.layout.call_screen, container, false);
			mCallScreen = new CallScreenWrapper(root);
			mCallScreenView = root;
			Log.d(TAG, "Created call screen view");
		} else if (mNum == 1) {
			root = (ViewGroup) inflater.inflate(R.layout.video_screen, container, false);
			mVideoScreen = new VideoScreenWrapper(root);
			mVideoScreenView = root;
			Log.d(TAG, "Created video screen view");
		}
		Log.d("TIME_SLOP", "CREATE VIEW INFLATED " + mNum);
		if (mActivity != null) {
			mActivity.onCallScreenCreated(mNum);
		}
		Log.d("TIME_SLOP", "CREATE VIEW FINISHED " + mNum);

		return root;
	}

}
