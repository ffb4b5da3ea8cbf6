package com.lanvino.common.uireusable.collaboration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.util.Log;
import com.good.gd.R;

/**
 * Base page for collaboration. Subclasses set mLayoutId before onCreateView runs, or they get a
 * placeholder view.
 */
public abstract class AbstractCollabPage extends Fragment implements
		View.OnClickListener,
		View.OnLongClickListener {

	private static final String TAG = AbstractCollabPage.class.getSimpleName();
	
	/**
	 * Default layout ID is invalid; without a valid ID only a placeholder view is created.
	 */
	protected int mLayoutId = -1;
	
	/** 
	 * DO NOT CREATE/INFLATE ANY VIEWS OR LAYOUTS HERE!
	 */
	@Deprecated
	public AbstractCollabPage() {
		Log.d(TAG, "Calling empty constructor! Errors may occur.");
		AnnotationParser.parsePredefinedFields(this);
		// A retained instance keeps this fragment and its fields across activity re-creation.
		this.setRetainInstance( true );

	}
	
	/**
	 * Clean way to check if fragments have valid view roots before proceeding with 
	 * init {@link AnnotationParser#parseViews(Object, View, boolean)}
	 */
	public View getView() {
		final View root = super.getView();
		// Throws instead of returning null, so callers can skip null checks. Any call made while
		// the fragment has no view fails.
		if (root == null) {
			throw new RuntimeException("Do not invoke #getView() before #onCreateView() is called!");
		}
		return root;
	}

	/***
	 * {@inheritDoc} <br>
	 * <br>
	 * Calls {@link AnnotationParser#parseViews(Object, View, boolean)} for the inflated root view.
	 */
	@Override
	public View onCreateView(	LayoutInflater inflater, 
								ViewGroup container,
								Bundle savedInstanceState) {
		View rootSafe = null;

		if ( mLayoutId < 0 ) {
			
			
			// Falls back to the Controllers context when the fragment is not attached to an
			// activity.
			final Context context = getActivity() == null? 
										Controllers.get().base.getContext() :
										getActivity(); 
			
			// let's try to return something that is somewhat valid
			final TextView tv = new TextView(	context );
			final String msg = this.getClass().getSimpleName() + ": " + context.getString(R.string.tCollab_FragmentBadState);
			tv.setText( msg );
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new ViewGroup.LayoutParams(	ViewGroup.LayoutParams.MATCH_PARENT,
															ViewGroup.LayoutParams.MATCH_PARENT));
			
			rootSafe = tv;
			Log.w( 	TAG,
					"Asking for a new root View without setting the #mLayoutId. This may crash the app in the future.");
			
		} else {

			// The layout's root must be a ViewGroup, or this cast throws.
			final ViewGroup rootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
			AnnotationParser.parseViews(this, rootView, false);
			rootSafe = rootView;
		}

		final String tag = this.getClass().getSimpleName() + "_layout";
		// The id comes from the class name, so every instance of a given page class gets the same
		// id.
		rootSafe.setId( tag.hashCode() );
		Log.i(TAG,"Setting #onCreateView() layout ID to \""+tag+"\"#hashCode(): " +tag.hashCode()  );
		
		return rootSafe;
	}
	

	@Override
	public void onStart() {

		super.onStart();
		// Re-parses against the current root with the flag set. The placeholder TextView is not a
		// ViewGroup, so it is skipped.
		if( getView() instanceof ViewGroup) {
			// parse the views again using the current root view
			AnnotationParser.parseViews( this, getView(), true );
		}

	}

}
