/*
 * Holds the navigation tabs and the selected tab, and picks which details screen to show when the
 * user selects a tab. onTabSelected maps the chosen tab to a screen. It restores the screen the
 * screen manager last stored for that tab's group, and falls back to a default when none is stored
 * or a required setting is off. The Phone tab always opens the dialer. setSelectedTab changes the
 * selection from code and only notifies the attached observer; it shows no screen. TabDescriptor
 * is an inner class, so each of its setters reports through the model's single observer. The tab
 * list starts empty until setTabs is called, so lookups return null before then.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModel;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationScreenDataModel implements INavigationControlDataModel {
	private final static String LOG_TAG = NavigationScreenDataModel.class.getSimpleName();
	
	/**
	 * setTabs replaces this reference, and getTabDescriptors hands out the same list, so callers
	 * share the live list; every element must be a TabDescriptor because lookups cast it.
	 */
	private List<INavigationDescriptor> mAllTabs = new ArrayList<INavigationDescriptor>();
	/**
	 * Only one observer is kept; attaching another replaces it, and while it is null all change
	 * notifications are dropped.
	 */
	private INavigationControlDataModelObserver mObserver;
	private MainActivity mMainActivity;
	/**
	 * Null until the first onTabSelected or setSelectedTab call; setSelectedTab can also store
	 * null when the requested tab is not in the list.
	 */
	private TabDescriptor mSelectedTab;

		
	public NavigationScreenDataModel(MainActivity aMainActivity) {
		super();
		mMainActivity = aMainActivity;
	}

	public List<INavigationDescriptor> getTabDescriptors() {
		return mAllTabs;
	}
	
	public TabDescriptor getSelectedTab() {
		return mSelectedTab;
	}
	
	/**
	 * The descriptor must be a TabDescriptor, since it is cast without a check.
	 */
	public void onTabSelected(INavigationDescriptor descriptor) {
		// if previous mSelectedTab was Calllog, then mark all as read now
        if (mSelectedTab != null && mSelectedTab.getTab().ordinal() == ENavigation.CallLog.ordinal() 
                                 && ((TabDescriptor)descriptor).getTab().ordinal() != ENavigation.CallLog.ordinal()) {
            // Runs only when leaving CallLog for a different tab, so selecting CallLog again while
            // it is selected keeps its unread state.
            Controllers.get().localCommLog.markAllRead();
        }
        
        // The selection is stored before any screen is shown, so getSelectedTab already returns
        // the new tab during the showScreen calls below.
        mSelectedTab = (TabDescriptor)descriptor;
        
        EScreen screenToShow = null;
        
        // Tabs are compared by ordinal, which for one enum gives the same result as comparing the
        // constants.
        if(mSelectedTab.getTab().ordinal() == ENavigation.Phone.ordinal()){
        	
        	EScreen currentDetailsScreen = null;
        	
        	// This lookup only feeds the debug log below; the dialer is shown in every case,
        	// whatever screen is current.
        	if (mMainActivity.getScreenManager() != null && mMainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null) {
        		currentDetailsScreen = mMainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
        	}
        	
        	if (ClientConfig.get().isDebugMode()){
        		if (currentDetailsScreen == null){
        			Log.d(LOG_TAG, "Current screen is null!");
        		} else if (currentDetailsScreen != EScreen.DialerScreen) {
        			Log.d(LOG_TAG, "DialerScreen is not shown");
        		} else {
        			Log.d(LOG_TAG, "DialerScreen already shown");
        		}
        	}
        	
        	ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
            // The Phone tab is the only one that uses the three-argument showScreen with false,
            // keyed to the dialer in Dial mode.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, false);
            
            // Returning here skips the shared showScreen call at the end of the method.
            return;
        } 
        
        else if(mSelectedTab.getTab().ordinal() == ENavigation.Contacts.ordinal()) { 
        	ScreenStateStorage.ScreenKey lastContactSubscreen = mMainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Contact);
            // Pending new requests take priority over the remembered subscreen. For example, 0
            // requests and a stored key restores that screen, 3 requests opens the contacts list
            // with the request filter, and 0 requests with nothing stored opens
            // UnifiedContactsScreen.
            int newRequests = mMainActivity.getUIController().getPresenceUICBase().getUICtrlEvents().getNewRequestsCount();
            EScreen subscreenToShow;
            if (newRequests == 0 && lastContactSubscreen != null) {
            	subscreenToShow = EScreen.getScreenByID(lastContactSubscreen.getScreenClassId());
            } else if (newRequests > 0) {
            	ScreenStateStorage.ScreenKey requestsKey;
            	// The filter on the requests list depends on genbandEnabled: BUDDIES when it is
            	// off, FRIENDS when it is on.
            	if (!Controllers.get().settings.genbandEnabled()) {
            		requestsKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES);
            	} else {
            		requestsKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
            	}
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, requestsKey);
                return; // we already showed requests subscreen
            } else {
            	subscreenToShow = EScreen.UnifiedContactsScreen;
            }
			ISettingsCtrlActions setCtrl = Controllers.get().settings;
			// A remembered LDAP contacts screen is restored only while LdapEnabled is true;
			// otherwise UnifiedContactsScreen is shown in its place.
			if (subscreenToShow.getScreenID() != EScreen.LdapContactsScreen.getScreenID() || setCtrl.getBool(ESetting.LdapEnabled) == true) {
				screenToShow = subscreenToShow;
			} else {
				screenToShow = EScreen.UnifiedContactsScreen;
			}

        } else if(mSelectedTab.getTab().ordinal() == ENavigation.CallLog.ordinal()) {
        	// Restores the last call log screen, or CallLogMainScreen if the group has none
        	// stored.
        	ScreenStateStorage.ScreenKey clScreen = mMainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.CallLog);
        	if (clScreen != null) {
        		screenToShow = EScreen.getScreenByID(clScreen.getScreenClassId());
        	} else {
        		screenToShow = EScreen.CallLogMainScreen;
        	}
            
        } else if(mSelectedTab.getTab().ordinal() == ENavigation.Im.ordinal()){
        	ScreenStateStorage.ScreenKey imSession = mMainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Im);
        	if (imSession != null) {
        		screenToShow = EScreen.getScreenByID(imSession.getScreenClassId());
        		
        		ISettingsCtrlActions settings = Controllers.get().settings;
        		boolean smsEnabled = settings.getBool(ESetting.Sms);
        		boolean icEnabled = settings.getBool(ESetting.ImPresence);
        		
        		// A restored IM screen is replaced by ImSessionScreen when its feature is off. A
        		// conversation falls back only if the last session's type is the disabled one:
        		// with Sms off and ImPresence on, an eIM session keeps the conversation and an
        		// eSMS session falls back.
        		if (screenToShow == EScreen.ImSmsScreen && !smsEnabled) {
        			screenToShow = EScreen.ImSessionScreen;
        		} else if (screenToShow == EScreen.ImConversationScreen && (!smsEnabled || !icEnabled)) {
        			ImSession.ESessionType type = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getSessionType();
        			if ((type == ImSession.ESessionType.eIM && !icEnabled) || (type == ImSession.ESessionType.eSMS && !smsEnabled)) {
        				screenToShow = EScreen.ImSessionScreen;
        			}
        		} else if (screenToShow == EScreen.ImVCardScreen && !icEnabled) {
        			screenToShow = EScreen.ImSessionScreen;
        		}
        		
        	} else {
        		screenToShow = EScreen.ImSessionScreen;
        	}
        }
        
        else if(mSelectedTab.getTab().ordinal() == ENavigation.More.ordinal()) {
        	// The More tab restores the last Settings-group screen, or SettingsScreen if none is
        	// stored.
        	ScreenStateStorage.ScreenKey imSession = mMainActivity.getScreenManager().getScreenPerGroup(EScreenGroup.Settings);
        	if (imSession != null) {
        		screenToShow = EScreen.getScreenByID(imSession.getScreenClassId());
        	} else {
        		screenToShow = EScreen.SettingsScreen;
        	}
        }
        
        // Show the screen 
        if( screenToShow != null ) {
        	// For a tab that matches none of the branches above, screenToShow stays null and
        	// nothing is shown.
        	mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenToShow);
        }

	}

	public void attachDataModelObserver(INavigationControlDataModelObserver aObserver) {
		mObserver = aObserver;
	}
	
	public void setTabs(ArrayList<INavigationDescriptor> tabs) {
		mAllTabs = tabs;
	}
	
	private void onTabDescriptorChanged(TabDescriptor tab) {

		if (mObserver != null)
			mObserver.onTabDescriptorChanged(tab);
	}

	/**
	 * When no tab is selected yet, the new tab is always stored and reported, even if it is null.
	 * Otherwise a found tab is stored when smoothly is false, or when smoothly is true and it
	 * differs from the current tab. Unlike onTabSelected, this shows no screen and marks nothing
	 * read.
	 */
	public void setSelectedTab(ENavigation aTab, boolean smoothly) {
		TabDescriptor newTab = getTabDescriptor(aTab);
		if( mSelectedTab == null || (newTab != null && (!smoothly || (smoothly && newTab.getTab() != mSelectedTab.getTab()))) ) {
			mSelectedTab = newTab;
			if (mObserver != null)
				mObserver.onSelectedTabChanged(mSelectedTab, smoothly);
		}
	}
	
	/**
	 * Defaults to smooth, so asking for the tab that is already selected does nothing.
	 */
	public void setSelectedTab(ENavigation aTab) {
		setSelectedTab(aTab, true);
	}
	
	/**
	 * Linear search that returns the first tab whose enum matches, or null if none does.
	 */
	public TabDescriptor getTabDescriptor(ENavigation aTab) {
		for (INavigationDescriptor tabDescriptor : mAllTabs) {
			TabDescriptor tab = (TabDescriptor) tabDescriptor;
			if (tab.getTab() == aTab)
				return tab;
		}
		return null;
	}

	/**
	 * Inner class, so every setter reaches the owning model's observer through
	 * onTabDescriptorChanged.
	 */
	public class TabDescriptor implements INavigationDescriptor {
		private ENavigation mTab;
		private int[] mIconResId;
		private EScreen mTabScreen;
		private boolean mVisible;
		private String mNotification;
		private int mNotifIconId;
		/**
		 * Maps a view id to a View visibility constant, either VISIBLE or GONE.
		 */
		private HashMap<Integer, Integer> mCustomViews;

		/**
		 * The lint suppression allows the Integer-keyed HashMap here; mNotification starts null,
		 * and a notifIconId of -1 means the tab has no notification icon.
		 */
		@SuppressLint("UseSparseArrays")
		public TabDescriptor(ENavigation aTab, int[] aIconResId, EScreen aTabScreen,
				boolean aVisible, int notifIconId) {
			super();
			mTab = aTab;
			mIconResId = aIconResId;
			mTabScreen = aTabScreen;
			mVisible = aVisible;
			mNotification = null;
			mNotifIconId = notifIconId;
			mCustomViews = new HashMap<Integer, Integer>();
		}

		public ENavigation getTab() {
			return mTab;
		}

		public Drawable getIcon() {
			return ColoringHelper.colorNavigationIcon(mIconResId);
		}

		public Drawable getNotificationIcon() {
			return mNotifIconId == -1 ? null : ColoringHelper.colorNavigationNotification(mNotifIconId, -1);
		}

		public ViewGroup getTabLayout() {
			// Has a side effect: if the tab's screen is not already showing in the navigation
			// container, it is shown first. Either way, the layout of the container's current
			// screen is returned.
			return (!mMainActivity.getScreenManager().isScreenShowing(EScreenContainer.NavigationScreen, mTabScreen) 
							? mMainActivity.getScreenManager().showScreen(EScreenContainer.NavigationScreen, mTabScreen) // show navigation tab view (pairs with the screen)
							: mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).getScreenLayout();
		}
		
		public String getNotification() {
			return mNotification;
		}
		
		public HashMap<Integer, Integer> getCustomViews() {
			return mCustomViews;
		}

		public boolean isVisible() {
			return mVisible;
		}

		public void setIconRes(int[] aIconResId) {
			// Compares array references, so a new array with the same contents still triggers a
			// notification, while passing the same array does not.
			if (mIconResId != aIconResId) {
				mIconResId = aIconResId;
				onTabDescriptorChanged(this);
			}
		}

		public void setTabScreen(EScreen aTabScreen) {
			if (mTabScreen != aTabScreen) {
				mTabScreen = aTabScreen;
				onTabDescriptorChanged(this);
			}
		}
	
		/**
		 * Unlike setIconRes and setTabScreen, this setter and those below notify even when the
		 * value has not changed.
		 */
		public void setNotificationIcon(int aIconResId) {
			mNotifIconId = aIconResId;
			onTabDescriptorChanged(this);
		}
		
		public void setNotification(String aNotification) {
			mNotification = aNotification;
			onTabDescriptorChanged(this);
		}

		public void setVisible(boolean aVisible) {
			mVisible = aVisible;
			onTabDescriptorChanged(this);
		}
		
		public void showCustomView(int id) {
			mCustomViews.put(id, View.VISIBLE);
			onTabDescriptorChanged(this);
		}
		
		public void hideCustomView(int id) {
			mCustomViews.put(id, View.GONE);
			onTabDescriptorChanged(this);
		}
		
		public void addCustomView(int id) {
			// Registers the view as hidden without notifying the observer; only showCustomView and
			// hideCustomView report the change.
			mCustomViews.put(id, View.GONE);
		}
	}

	
}
