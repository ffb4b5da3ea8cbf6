/*
 * Base fragment for login pages whose layout id and views are filled in by AnnotationParser. The
 * Context/ILoginFlow constructor stores both and parses fields, then throws if mLayoutId is still
 * negative. onCreateView inflates that layout, or a centred error text when no id was set, and
 * gives the root an id derived from the class name. onStart parses views again, and the click
 * handlers do nothing until a subclass overrides them.
 */
package com.lanvino.common.uireusable.featurex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.util.Log;
import com.good.gd.R;

public abstract class PageFragmentFeatureX extends Fragment implements OnClickListener,  OnLongClickListener, ILoginPage {
	
	private final static String TAG = PageFragmentFeatureX.class.getSimpleName();
	
	private ILoginFlow mFlow;
	private Context mContextInternal;
	/**
	 * Stays -1 unless field parsing sets it. A negative value makes the checked constructor throw
	 * and onCreateView show the placeholder text.
	 */
	protected int mLayoutId = -1;
	
	/**
	 * Skips checkLayoutOrCrash and leaves context and flow null, so a missing layout id only shows
	 * up later as the placeholder view.
	 */
	@Deprecated
	public PageFragmentFeatureX() {
		Log.d(TAG, "Calling empty constructor! Errors may occur.");
		AnnotationParser.parsePredefinedFields(this);
	}
	
	@SuppressLint("ValidFragment")
	public PageFragmentFeatureX(Context context, ILoginFlow flow){
		setContextInternal(context);
		setLoginFlow(flow);
		AnnotationParser.parsePredefinedFields(this);
		
		// Must come after parsePredefinedFields, because that call is what can set mLayoutId.
		checkLayoutOrCrash();
	}

	/**
	 * Returns the root view; throws if invoked before {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
	 */
	@Override
	public View getView(){
		View parent = super.getView();
		if (parent == null)
			throw new RuntimeException("Do not invoke #getView() before #onCreateView() is called!");
		return parent;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		
		// With nothing to inflate, a full-size TextView showing the class name and an error string
		// stands in as the root, so the page still renders.
		if (mLayoutId < 0){
			Context context;
			if (getActivity() == null){
				// No activity attached, fall back to the base controller's context
				context = Controllers.get().base.getContext();
			}else{
				context = getActivity();
			}
			TextView txtBadState = new TextView(context);
			String sufix = getClass().getSimpleName()+ ": ";
			txtBadState.setText(sufix + context.getString(R.string.tFeatureX_bad_state));
			txtBadState.setGravity(Gravity.CENTER);
			txtBadState.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			rootView = txtBadState;
			
			Log.w(TAG, "Asking for a new root View without setting the #mLayoutId. This may crash the app in the future.");
		}else{
			rootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
			// Binds annotated views from the new root with the flag false; onStart repeats this
			// with true.
			AnnotationParser.parseViews(this, rootView, false);
		}
		
		String layoutName = getClass().getSimpleName() + "_layout";
		Log.i(TAG, "Setting #onCreateView() layout ID to \""+layoutName+"\"#hashCode(): "+layoutName.hashCode());
		// Every instance of a class gets the same id: a class named LoginPage gets
		// "LoginPage_layout".hashCode().
		rootView.setId(layoutName.hashCode());
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The overridden getView throws instead of returning null, so calling onStart before a
		// view exists raises a RuntimeException.
		if (getView() != null)
			if (getView() instanceof ViewGroup)
				AnnotationParser.parseViews(this, getView(), true);
	}
	
	private void checkLayoutOrCrash(){
		if (mLayoutId < 0){
			throw new RuntimeException(getClass().getSimpleName()+" must have a @Layout annotation above the class name " +
					"in order to inflate the layout.");
		}
	}
	
	/***** Getters and setters *****/
	public void setLoginFlow(ILoginFlow flow){
		this.mFlow = flow;
	}
	
	public ILoginFlow getLoginFlow(){
		return this.mFlow;
	}
	
	public Context getContextInternal(){
		return mContextInternal;
	}
	
	public void setContextInternal(Context context){
		this.mContextInternal = context;
	}
	
	@Override
	public void onClick(View v) {}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

}
