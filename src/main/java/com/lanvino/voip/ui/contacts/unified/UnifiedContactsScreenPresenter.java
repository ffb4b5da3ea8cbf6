/*
 * Backs a tabbed contacts screen: for each filter type it picks the data provider behind the
 * indexer, attaches only the matching controller observers and turns their callbacks into
 * presenter events for the view. Local phone contacts come through two CursorLoaders (contact and
 * index) that are restarted by requestCursor when READ_CONTACTS is granted; onLoadFinished stores
 * each cursor and fires its event, and onLoaderReset clears it. setCurrentFilterType is the
 * switching point: it swaps the provider, rewires subscriptions, cancels the contact loader off
 * the CONTACTS tab and then notifies the view. Contact photos are decoded off the list through an
 * ImageLoader whose processBitmap calls loadContactThumbnail, and onDestroy detaches every
 * observer.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents.EFriendFilterType;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;
import com.good.gd.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements the observer interfaces of several controllers at once, but setupSubscriptions
 * attaches only those matching the current tab; the accounts observer is attached in the
 * constructor, and only when mIsGenband is set.
 */
public class UnifiedContactsScreenPresenter extends AbstractPresenter
		implements
		LoaderCallbacks<Cursor>,
		IAccountsCtrlObserver,
		IBuddyCtrlObserver,
		IBWContactCtrlObserver,
			// genband
		IGenbandContactCtrlObserver,
		ILdapContactCtrlObserver ,
			// local contact
		IContactsCtrlObserver,
		IPresenceCtrlObserver{
	
	// Index data provider backed by the index cursor
	
	class ContactsDataProvider implements IFilterableSimpleDataProvider<ContactListItem>{

		@Override
		public int getItemsCount() {
			// Counts rows of the index cursor, not mCursor, so it is zero until the index loader
			// has delivered and again after its reset.
			return mCursorIndexes != null ? mCursorIndexes.getCount() : 0;
		}

		@Override
		public ContactListItem getItemAt(int index) {
			// Moves the index cursor to the requested row and wraps column 2 of the projection in
			// a ContactListItem; yields null when the cursor is missing, closed or the position is
			// out of range, and also when reading throws, which is only logged.
			ContactListItem list = null;
			String MessageString = null;
			try {
				if(mCursorIndexes != null && !mCursorIndexes.isClosed() && mCursorIndexes.moveToPosition(index)){
					MessageString = mCursorIndexes.getString(2);
					list = new ContactListItem(MessageString);
				}
			}catch (Exception e) {
				Log.e(TAG, "getItemAt: " + index + " throws Exception " + e.getMessage());
			}
			return list;
		}
		
		
		@Override
		public void clean() {

		}

		@Override
		public Filter getFilter() {
			return null;
		}

	}

	/**
	 * Replaced on each setCurrentFilterType call with the provider of the chosen tab; it is null
	 * before the first call, and an UNKNOWN type has no case in that switch, so the previous
	 * provider stays.
	 */
	private IFilterableSimpleDataProvider<? extends IndexedItem> mIndexedItemsDataProvider;
	
	private static final String TAG = UnifiedContactsScreenPresenter.class.getSimpleName();

	public EContactsFilterType getCurrentFilterType() {
		return mCurrentFilterType;
	}

	/**
	 * Events fired to the view; BUDDY_FILTER_UPDATED, BUDDY_REQUESTS_CHANGE and ACC_STATUS_CHANGED
	 * also carry a payload (filter type, request count and account).
	 */
	public enum Events implements IPresenterEventTypeEnum {
		FILTER_TYPE_CHANGED, 
		CURSOR_LOADED, 
		CURSOR_INDEXES_LOADED,
		CURSOR_RESET,
		CURSOR_INDEX_RESET, 
		BUDDY_LIST_UPDATED, 
		BUDDY_FILTER_UPDATED, 
		CONTACT_DELETED,
		FRIENDS_LIST_PRESENCE_CHANGED,
		FRIENDS_LIST_UPDATED, 
		DIRECTORY_LIST_UPDATED, 
		LDAP_LIST_UPDATED, 
		BUDDY_REQUESTS_CHANGE,
		ACC_STATUS_CHANGED,
		NEW_SIP_BUDDY_PRESENCE,
		BROADWORKS_LIST_UPDATED;
		
		/**
		 * Each constant acts as its own event type.
		 */
		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}

	@Override
	public Events[] getAvailableEvents(){
		return Events.values();
	};

	/**
	 * UNKNOWN is the starting value; setupSubscriptions returns for it without attaching or
	 * detaching anything.
	 */
	public enum EContactsFilterType {
		CONTACTS,
		BUDDIES,
		FRIENDS,
		DIRECTORY,
		LDAP,
		BROADWORKS,
		UNKNOWN;
	}
	
	/**
	 * Read by onCreateLoader, so a new value only takes effect when a loader is next created, for
	 * example through requestCursor.
	 */
	private String mSearchQuery;
	private final Context mContext;
	private AppCompatActivity mAppCompatActivity;
	/**
	 * Starting at UNKNOWN makes the first switch to any real tab count as a change, which clears
	 * the search query.
	 */
	private EContactsFilterType mCurrentFilterType = EContactsFilterType.UNKNOWN;
	private LoaderManager mLoaderManager;
	/**
	 * Set by the CONTACT loader in onLoadFinished and nulled in onLoaderReset; the LoaderManager
	 * owns the cursor, and this class never closes it.
	 */
	private Cursor mCursor;
	/**
	 * Same lifecycle as mCursor but fed by the INDEX loader; ContactsDataProvider reads only this
	 * cursor.
	 */
	private Cursor mCursorIndexes;
	/**
	 * Set from outside through setLdapLoading; cleared by onDirectoryContactListUpdated when
	 * mIsGenband is false.
	 */
	private boolean ldapLoading;
	private ImageLoader mImageLoader;
	/**
	 * Read once here; it decides whether accounts events are observed and whether directory
	 * updates are reported as DIRECTORY or LDAP events, and onDestroy relies on the same value to
	 * detach.
	 */
	private boolean mIsGenband; 

	public UnifiedContactsScreenPresenter(AppCompatActivity activity) {
		mAppCompatActivity = activity;
		mContext = UiManager.get().getContext();
		mLoaderManager = mAppCompatActivity.getSupportLoaderManager();
		// Thumbnails are requested at the list row size in pixels, which becomes getImageSize for
		// decoding.
		int contactListItemSize = mAppCompatActivity.getResources().getDimensionPixelSize(R.dimen.list_item_size);
		mImageLoader = new ImageLoader(mAppCompatActivity, contactListItemSize) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// The data passed to the loader is turned into a String and parsed as a content
				// URI.
				return loadContactThumbnail(String.valueOf(data), getImageSize());
			};
		};
		mImageLoader.setImageFadeIn(true);
		mImageLoader.setLoadingImage(R.drawable.default_avatar);
		mIsGenband = Controllers.get().settings.genbandEnabled();
		if (mIsGenband) {
			Observables.get().accounts.attachObserver(this);
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches from every controller whatever tab was active, so no callback reaches this
		// presenter after destruction.
		super.onDestroy();
		Observables.get().buddy.detachObserver(this);
		Observables.get().contacts.detachObserver(this);
		Observables.get().presence.detachObserver(this);
		Observables.get().ldapContact.detachObserver(this);
		Observables.get().bwContact.detachObserver(this);
		if (mIsGenband) {
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
		}
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public void setSearchQuery(String mSearchQuery) {
		this.mSearchQuery = mSearchQuery;
	}

	public String getSearchQuery() {
		return mSearchQuery;
	}
	
	public Cursor getCursor() {
		return mCursor;
	}

	public boolean isDirectoryTabActive() {
		// True for both directory-style tabs, LDAP and the genband DIRECTORY list.
		return (getCurrentFilterType() == EContactsFilterType.LDAP ||  getCurrentFilterType() == EContactsFilterType.DIRECTORY);
	}
	
	public boolean isLoadingCursor() {
		// hasRunningLoaders covers every loader of the manager, so this is true when the contact
		// loader exists and any loader, this one or the index one, is running.
		return mLoaderManager.hasRunningLoaders() && mLoaderManager.<Cursor> getLoader(CONTACT_LOADER_ID) != null;
	}

	public boolean isLoadingindexCursor() {
		return mLoaderManager.hasRunningLoaders() && mLoaderManager.<Cursor> getLoader(INDEX_LOADER_ID) != null;
	}
	
	public void requestCursor() {
		// Without READ_CONTACTS neither loader is restarted and both cursors keep whatever they
		// last held.
		if (checkPermission()){
			cancelLoadingCursor();
			// restartLoader drops the existing loader with this id and builds a new one through
			// onCreateLoader, so the current search query and sort order are picked up.
			mLoaderManager.restartLoader(CONTACT_LOADER_ID, null, this);
		}
		// Called outside the permission check, but requestIndexCursor applies the same check
		// itself.
		requestIndexCursor();
	}
	
	public void requestIndexCursor() {
		if (checkPermission()){
			cancelLoadingIndexCursor();
			mLoaderManager.restartLoader(INDEX_LOADER_ID, null, this);
		}
	}

	public void cancelLoadingCursor() {
		if (isLoadingCursor()) {
			// Destroying the loader makes the LoaderManager call onLoaderReset if it had delivered
			// data, which nulls mCursor and fires CURSOR_RESET.
			mLoaderManager.destroyLoader(CONTACT_LOADER_ID);
		}
	}
	
	public void cancelLoadingIndexCursor() {
		if (isLoadingindexCursor()) {
			mLoaderManager.destroyLoader(INDEX_LOADER_ID);
		}
	}
	
	public boolean checkPermission() {
		return PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS");
	}

	/**
	 * Chooses one of two read paths by isBuggyOs: an input stream decoded at full size, or an
	 * asset file descriptor decoded with sampling down to imageSize on both sides. A missing photo
	 * raises FileNotFoundException, which is kept and logged only in debug mode, and the method
	 * then returns null; the stream and descriptor are closed in finally on every path.
	 */
	private Bitmap loadContactThumbnail(String data, int imageSize) {
		Uri uri = Uri.parse(data);
		Bitmap thumbnailImage = null;
		FileNotFoundException ex = null;
		InputStream inputStream = null;
		AssetFileDescriptor afd = null;
		try {
			FileDescriptor fileDescriptor = null;
			if (Controllers.get().contacts.isBuggyOs()) {
				inputStream = mAppCompatActivity.getContentResolver().openInputStream(uri);
			} else {
				afd = mAppCompatActivity.getContentResolver().openAssetFileDescriptor(uri, "r");
			}
			if (!Controllers.get().contacts.isBuggyOs() && (afd != null)) {
				fileDescriptor = afd.getFileDescriptor();
			}
			if (Controllers.get().contacts.isBuggyOs() && (inputStream != null)) {
				thumbnailImage = BitmapFactory.decodeStream(inputStream);
			} else if (fileDescriptor != null) {
				// Passes imageSize as both width and height, so the sampled bitmap targets a
				// square of the list row size.
				thumbnailImage = ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
			}
		} catch (FileNotFoundException e) {
			ex = e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// nothing
				}
			}
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}
		// Logged only after the finally block has closed the resources.
		if (ex != null) {
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Contact photo thumbnail not found for contact " + data + ": " + ex.toString());
			}
		}
		return thumbnailImage;
	}

	/*
	 * Callbacks from LoaderManager.LoaderCallbacks
	 */
	private static final int CONTACT_LOADER_ID = 1;
	/**
	 * These ids are how onCreateLoader, onLoadFinished and onLoaderReset tell the two loaders
	 * apart.
	 */
	private static final int INDEX_LOADER_ID = 2;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Both ids build the same query, so the index cursor holds the same rows and order as
		// mCursor.
		if (id == CONTACT_LOADER_ID) {
			Uri uri;
			String selection = ContactsQuery.SELECTION;
			// With no search query the full contacts URI is used; otherwise the query is encoded
			// and appended to the filter URI, for example "ann smith" becomes the path segment
			// "ann%20smith".
			if (getSearchQuery() == null) {
				uri = ContactsQuery.CONTENT_URI;
			} else {
				uri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(getSearchQuery()));
			}
			// The sort order is read when the loader is created, so a changed order needs another
			// requestCursor.
			String sortOrderQuery = Controllers.get().contacts.getSortOrderQuery();
			loader = new CursorLoader(mAppCompatActivity, uri, ContactsQuery.PROJECTION, selection, null, sortOrderQuery);
		} else if (id == INDEX_LOADER_ID) {
			Uri uri;
			String selection = ContactsQuery.SELECTION;
			if (getSearchQuery() == null) {
				uri = ContactsQuery.CONTENT_URI;
			} else {
				uri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(getSearchQuery()));
			}
			String sortOrderQuery = Controllers.get().contacts.getSortOrderQuery();
			loader = new CursorLoader(mAppCompatActivity, uri, ContactsQuery.PROJECTION, selection, null, sortOrderQuery);
		} else {
			// An unknown id returns a null loader.
			Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == CONTACT_LOADER_ID) {
			// The cursor is stored before the event so that view handlers reading getCursor see
			// the new data.
			mCursor = data;
			firePresenterEvent(Events.CURSOR_LOADED);
		} else if (loader.getId() == INDEX_LOADER_ID){
			mCursorIndexes = data;
			firePresenterEvent(Events.CURSOR_INDEXES_LOADED);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == CONTACT_LOADER_ID) {
			mCursor = null;
			firePresenterEvent(Events.CURSOR_RESET);
		} else if (loader.getId() == INDEX_LOADER_ID) {
			mCursorIndexes = null;
			firePresenterEvent(Events.CURSOR_INDEX_RESET);
		}
	}

	public IFilterableSimpleDataProvider<? extends IndexedItem> getIndexerDataProvider() {
		return mIndexedItemsDataProvider;
	}
	
	public void setCurrentFilterType(EContactsFilterType currentFilterType) {
		// The search query is cleared only when the tab really changes; choosing the same tab
		// again keeps it but still rebuilds the provider and subscriptions.
		if (currentFilterType != mCurrentFilterType) {
			setSearchQuery(null);
		}
		mCurrentFilterType = currentFilterType;

		switch (currentFilterType) {
		case CONTACTS:
			mIndexedItemsDataProvider = new ContactsDataProvider();
			break;
		case BUDDIES:
			// The cast is needed because getDataProvider is reached through BuddyController rather
			// than the controller type held by Controllers.
			mIndexedItemsDataProvider = ((BuddyController) Controllers.get().buddy).getDataProvider();
			break;
		case LDAP:
			mIndexedItemsDataProvider = Controllers.get().ldapContact.getDataProvider();
			break;
		case FRIENDS:
			mIndexedItemsDataProvider = Controllers.get().genbandContact
					.getFriendsDataProvider();
			break;
		case DIRECTORY:
			mIndexedItemsDataProvider = Controllers.get().genbandContact
					.getDirectoryDataProvider();
			break;
		case BROADWORKS:
			mIndexedItemsDataProvider = Controllers.get().bwContact.getDataProvider();
			break;
		}

		// Subscriptions are rewired and the contact loader is cancelled before
		// FILTER_TYPE_CHANGED, so view handlers already see the new provider and sources.
		setupSubscriptions();
		cancelWorkingOperations();
		firePresenterEvent(Events.FILTER_TYPE_CHANGED);


	}
	
	private void cancelWorkingOperations() {
		// Only the contact loader is cancelled; the index loader keeps running on every tab.
		if (getCurrentFilterType() != EContactsFilterType.CONTACTS) {
			cancelLoadingCursor();
		}
	}

	public boolean isLdapLoading() {
		return ldapLoading;
	}

	public void setLdapLoading(boolean ldapLoading) {
		this.ldapLoading = ldapLoading;
	}

	public void prepareIndexes() {

	}

	public void removeIndexes() {

	}
	
	private void setupSubscriptions() {
		// Each tab attaches its own source plus presence and detaches the other sources;
		// ldapContact is attached for LDAP and detached only by onDestroy, the BROADWORKS tab also
		// detaches presence, and accounts are never touched here.
		switch (getCurrentFilterType()) {
		case CONTACTS:
			Observables.get().contacts.attachObserver(this);
			Observables.get().presence.attachObserver(this);
			Observables.get().buddy.detachObserver(this);
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().bwContact.detachObserver(this);
			break;
		case BUDDIES:
			Observables.get().buddy.attachObserver(this);
			Observables.get().presence.attachObserver(this);
			Observables.get().contacts.detachObserver(this);
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().bwContact.detachObserver(this);
			break;
		case LDAP:
			Observables.get().ldapContact.attachObserver(this);
			Observables.get().presence.attachObserver(this);
			Observables.get().buddy.detachObserver(this);
			Observables.get().contacts.detachObserver(this);
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().bwContact.detachObserver(this);
			break;
		case FRIENDS:
		case DIRECTORY:
			Observables.get().genbandContact.attachObserver(this);
			Observables.get().presence.attachObserver(this);
			Observables.get().buddy.detachObserver(this);
			Observables.get().contacts.detachObserver(this);
			Observables.get().bwContact.detachObserver(this);
			break;
		case BROADWORKS:
			Observables.get().bwContact.attachObserver(this);
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().presence.detachObserver(this);
			Observables.get().buddy.detachObserver(this);
			Observables.get().contacts.detachObserver(this);
			break;
		case UNKNOWN:
			return;
		default:
			Log.w(TAG, "Unknown filter. Not doing anything.");
			break;
		}
	}

	// Buddy Controller observer
	@Override
	public void onBuddyListUpdated() {
		firePresenterEvent(Events.BUDDY_LIST_UPDATED);
	}

	@Override
	public void onBuddyPresenceChanged(Presence p) {

	}

	@Override
	public void onBuddyFilterChanged(EBuddyFilterType filterType) {
		// The new buddy filter type is forwarded as payload so the view can choose adapters.
		firePresenterEvent(Events.BUDDY_FILTER_UPDATED, filterType);
	}

	// Contacts Controller Observer
	@Override
	public void onContactListChanged() {
		// Any change to local contacts reloads both the contact and index cursors, subject to the
		// permission check.
		requestCursor();
	}

	public void onContactsWithPhoneCollected(int iContactsPhoneNumberListSize) {

	}

	@Override
	public void onPhoneNumberListUpdated() {

	}

	@Override
	public void onContactDeleted() {
		firePresenterEvent(Events.CONTACT_DELETED);
	}

	// Genband controller
	@Override
	public void onFriendsContactListUpdated() {
		firePresenterEvent(Events.FRIENDS_LIST_UPDATED);
	}

	@Override
	public void onFriendsContactListPresenceChanged() {
		firePresenterEvent(Events.FRIENDS_LIST_PRESENCE_CHANGED);
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// Without Genband the directory list comes from LDAP
		if (mIsGenband) {
			// The flag chosen at construction decides which event reaches the view; ldapLoading is
			// cleared only in the LDAP branch.
			firePresenterEvent(Events.DIRECTORY_LIST_UPDATED);
		} else {
			ldapLoading = false;
			firePresenterEvent(Events.LDAP_LIST_UPDATED);
		}
	}

	public void onSaveLdapContactData() {

	}

	public void onCommunityFind(List<Integer> actualListOfNumbers) {

	}

	@Override
	public void onDisplayMessage(String title, String message) {

	}

	@Override
	public void onRemoteEndPresenceChanged(String remoteEndUri, String remoteEndId, EPresenceStatus presence, String extendedStatusDescription) {
		firePresenterEvent(Events.NEW_SIP_BUDDY_PRESENCE);
	}
	
	@Override
	public void onPresenceUpdate(Presence presence) {
		// overridden method, do nothing
	}

	@Override
	public void onSubscriptionRequest() {
		// overridden method, do nothing
	}

	@Override
	public void onBuddyRequestNumberChanged(int currentReqNumber,
			int newReqNumber) {
		// Only currentReqNumber is forwarded as the payload.
		firePresenterEvent(Events.BUDDY_REQUESTS_CHANGE, currentReqNumber);
	}
	
	
	//acc observer 
	@Override
	public void onAccountStatusChanged(Account acc) {
		// Only SIP accounts are forwarded, and the callback arrives only when mIsGenband attached
		// this observer.
		if(acc.getType() == EAccountType.Sip){
			firePresenterEvent(Events.ACC_STATUS_CHANGED, acc);
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail accData) {
		
	}

	@Override
	public void onPrimaryAccountChanged(Account acc) {
		
	}

	public void onVpnConnectionFailed(int errorCode, String CTError) {
		
	}
	
	// checking for buddies
	public boolean isBuddyRequestAvailable() {
		// True when the presence data provider holds at least one request item.
		return mControllers.presence.getDataProvider().getItemsCount() > 0;
	}
	
	public boolean isNewBuddyRequestsAvailable() {
		return mControllers.presence.getNewRequestsCount() > 0;
	}
	
	public EBuddyFilterType getCurrentBuddyFilterType() {
		return Controllers.get().buddy.getBuddyFilterType();
	} 
	
	/**
	 * On BUDDIES or FRIENDS this is true only for the ONLINE and ALL filters (BUDDIES with
	 * REQUESTS gives false); every other tab always uses it.
	 */
	public boolean useBuddyAdapter() {
		boolean result = false;
		if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
			if (getCurrentBuddyFilterType() == EBuddyFilterType.ONLINE ||
					getCurrentBuddyFilterType() == EBuddyFilterType.ALL) {
				result = true;
		}
		} else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
			if (Controllers.get().genbandContact.getFriendFilterType() == EFriendFilterType.ONLINE
					|| Controllers.get().genbandContact
							.getFriendFilterType() == EFriendFilterType.ALL) {
			result = true;
		}
		} else {
			result = true;
		}
		return result;
	}
	
	public boolean useRequestsAdapter() {
		// Starts true, so only BUDDIES or FRIENDS with a filter other than REQUESTS turn it off;
		// on CONTACTS both this and useBuddyAdapter are true.
		boolean result = true;
		if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
			if (getCurrentBuddyFilterType() != EBuddyFilterType.REQUESTS) {
				result = false;
			}
		} else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
			if (Controllers.get().genbandContact.getFriendFilterType() != EFriendFilterType.REQUESTS) {
				result = false;
			}
		}
		return result;
	}
	
	public void markRequestsSeen() {
		// Delegates to the presence controller; isNewBuddyRequestsAvailable reads its new-request
		// count.
		Controllers.get().presence.setAllBuddyRequestsSeen(); 
	}

	// Broadworks contact list updated
	@Override
	public void onContactListUpdated() {
		// Comes from the bwContact observer, attached only on the BROADWORKS tab.
		firePresenterEvent(Events.BROADWORKS_LIST_UPDATED);
	}
}
