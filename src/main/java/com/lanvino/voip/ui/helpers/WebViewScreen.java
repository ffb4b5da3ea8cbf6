/*
 * Shows a web page, titled with the announcements string, and hides the navigation screen while
 * this screen is started. onCreate adds a branded spinner to the toolbar and attaches a
 * WebViewClient. It then loads the address passed as the first screen-instance id and clears those
 * ids. The client hands link navigations to external apps and toggles the spinner as pages start
 * and finish. The back key steps back through WebView history before falling back to the base
 * screen's handling.
 */
package com.lanvino.voip.ui.helpers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.good.gd.R;

import java.util.ArrayList;

public class WebViewScreen extends BaseScreen
{
	private static final String TAG = WebViewScreen.class.getSimpleName();
	
	@Inject(col = false, id = R.id.webview_screen_main_webview)
	private WebView mWebView;
	
	@Inject (id = R.id.screen_toolbar_left)
	private Toolbar mToolbar;
	
	/**
	 * Built in code rather than inflated, added to the toolbar by setupProgressBar, and shown or
	 * hidden by the WebViewClient.
	 */
	private ProgressBar mProgressBar;
	
	public WebViewScreen(MainActivity mainActivity)
	{
		super(mainActivity);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate()
	{
		super.onCreate();
		mToolbar.setTitle(R.string.tAnnouncements);
		// Must run before readSavedState, because loading a page triggers onPageStarted, which
		// dereferences mProgressBar.
		setupProgressBar();
		
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		readSavedState();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with showNavigation in onStop, so navigation stays hidden only while this screen
		// is started.
		hideNavigation();
		// Each start marks the announcement read, whether or not a page loads.
		Controllers.get().ssm.setAnnouncementRead(true);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		showNavigation();
	}
	
	/**
	 * Nothing is stored; the address arrives through the screen-instance ids, which readSavedState
	 * consumes.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState outState)
	{
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.webview_screen;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.WebViewScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Settings;
	}
	
	private void showNavigation()
	{
		NavigationScreen navScreen = getNavigationScreen();
		if(navScreen != null) {
			navScreen.showNavigationScreen();
		}
	}
	
	private void hideNavigation()
	{
		NavigationScreen navScreen = getNavigationScreen();
		if(navScreen != null) {
			navScreen.hideNavigationScreen();
		}
	}
	
	/**
	 * Returns null when the container holds no screen or a screen of another type, so both callers
	 * simply skip the call.
	 */
	private NavigationScreen getNavigationScreen()
	{
		BaseScreen screen = getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		
		if(screen instanceof NavigationScreen) {
			return (NavigationScreen) screen;
		}
		return null;
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {

        // Tracks whether the current load has completed; together with mRedirect it decides when
        // the spinner may be hidden.
        private boolean mLoadingFinished;
        private boolean mRedirect;
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(urlNewString));
            try
            {
                view.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Log.e(TAG, "No app can open link!", e);
            }
            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            mLoadingFinished = false;
            
            // Shown on every page start; only onPageFinished hides it again.
            mProgressBar.setVisibility(View.VISIBLE);
            
            //SHOW LOADING IF IT ISNT ALREADY VISIBLE  
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // With mRedirect false, finishing marks the load done and hides the spinner. With it
            // true, the spinner stays and the flag is cleared for the next finish.
            if(!mRedirect){
                mLoadingFinished = true;
            }

            if(mLoadingFinished && !mRedirect){
                //HIDE LOADING IT HAS FINISHED 
            	mProgressBar.setVisibility(View.GONE);
            } else{
                mRedirect = false;
            }

        }

    };

    private void setupProgressBar()
	{
		mProgressBar = new ProgressBar(getMainActivity());
		
		// getDimension returns the resource in pixels. With a value of 2.0, size is 96 px and
		// padding 16 px.
		float density = getMainActivity().getResources().getDimension(R.dimen.density_pixel);

		int size = (int) (48 * density);
		
		// Toolbar layout params with END|TOP gravity place the spinner at the trailing edge of the
		// toolbar.
		android.support.v7.widget.Toolbar.LayoutParams params = new android.support.v7.widget.Toolbar.LayoutParams(size, size, Gravity.END | Gravity.TOP);
		mProgressBar.setLayoutParams(params);
		
		int padding = (int) (8 * density);
		mProgressBar.setPadding(padding, 0, padding, 0);
	
		String brandingString = Controllers.get().settings.getStr(ESetting.ColorBrandDefault);
		int branding = Coloring.get().decodeColor(brandingString);
		
		// setIndeterminateTintList exists only from Lollipop, so older devices keep the default
		// spinner color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{			
			mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(branding));
		}
		
		mToolbar.addView(mProgressBar);
		// Hidden until the first page starts loading.
		mProgressBar.setVisibility(View.GONE);
	}

    private void readSavedState()
	{
    	// Only the first instance id is used, and only when it is a String holding the address;
    	// any other type loads nothing.
    	ArrayList<Object> instances = getScreenKey().getScreenInstanceId();
		
    	if(instances != null && !instances.isEmpty())
		{
			if(instances.get(0) instanceof String)
			{
				String address = (String) instances.get(0);
				
				try
				{
					//decoding only validates the link; the address is loaded as given
					Uri.decode(address); 
					mWebView.loadUrl(address);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Could not decode link!", e);
					CustomToast.makeCustText(getMainActivity(), "Invalid link supplied!", Toast.LENGTH_SHORT).show();
				}
			}
			
			// Cleared even when nothing was loaded, so the same screen key does not carry the
			// address into a later onCreate.
			getScreenKey().getScreenInstanceId().clear();
		}
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if ((keyCode == KeyEvent.KEYCODE_BACK) 
	    	&& mWebView != null)
	    {
	        // Back first walks the WebView's own history, and only when it can't go back does the
	        // base screen handle the key.
	        if (mWebView.canGoBack()) 
	        {
	            mWebView.goBack();
	            return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
