/*
 * Loads the device's contacts from the Android contacts provider, sorts them, and keeps in-memory
 * indexes for fast search and number-to-contact lookup: a display-name trie, a phone-number trie,
 * and sparse maps from phone data ids to contact ids, subtypes and labels. A reload starts with
 * ContactAsyncTask, which stops the photo loader and builds the contacts cursor and list through
 * getCursorBriaContacts. On the main thread, handleContactsUpdated then either restarts the load,
 * if a change arrived meanwhile, or publishes the list and starts PhoneNumberAsyncTask to rebuild
 * the phone trie. mUpdateComplete and mContactChanged fold change notifications that arrive during
 * a reload into one follow-up reload. A background thread fills a 100-entry photo cache around the
 * visible list position, and group filtering, favourites and RCS capability queries are built on
 * top of the loaded list.
 */
package com.lanvino.common.controller.contact.local;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.suainterface.TrieWrapperWrapper;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_string;
import com.lanvino.common.suainterface.jni.c_vector_std_string;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.internal.Tracer;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

/**
 * The controller serves as its own events interface (getEvents returns this) and registers itself
 * with ContactsObserver, so provider changes arrive through onContactsChange.
 */
public class ContactsController_new extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents>
	implements IContactsCtrlEvents, ContactsObserver.ContactsChangeListener 
{	
	/**
	 * Static, and set only for tablet builds in onStartCtrl.
	 */
	private static Bitmap mDefaultAvatar;
	
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;
	/**
	 * The list cursor that LoadTask reads. getCursorBriaContacts reuses it unless it is closed or
	 * has no rows, and the reload paths close it and set it to null so the next load re-queries.
	 */
	private Cursor mContactsCursor;
	/**
	 * The running LoadTask. requestContactsUpdate starts a new one only when this is null or
	 * finished, and ContactAsyncTask cancels an unfinished one before it reloads.
	 */
	private AsyncTask<Void, Void, List<ContactData>> mTask;	

	/**
	 * -2 means no scroll position has been seen yet, and loadPhotos treats that as scrolling down.
	 * Otherwise loadPhotos compares this value with the new position to tell the scroll direction.
	 */
	private int mLastPos = -2;
	/**
	 * Static cache of small photos keyed by contact id, created with capacity 100. Static
	 * getCachedPhoto reads it, so views can fetch photos without a controller reference.
	 */
	private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;	
	/**
	 * Set by loadPhotos(int, boolean). When true, the next loadPhotos call rebuilds the cache
	 * around the given position and then clears the flag.
	 */
	private boolean mReloadPhotos = false;

	/**
	 * The current photo worker. Creating, replacing or clearing it happens under the controller's
	 * own monitor, and the thread clears this field itself once its queue runs dry.
	 */
	private LoadContactPhotoThread mLoadContactPhotoThread = null;
	
	/**
	 * Reports provider changes to onContactsChange; created and registered in onStartCtrl.
	 */
	private ContactsObserver mObserver;
	/**
	 * The provider URI used for the first pass in getCursorBriaContacts_new; chosen by SDK level
	 * in onStartCtrl.
	 */
	private Uri mUri;
	/**
	 * The column read as the display name when list rows are converted. getCursorBriaContacts_new
	 * sets it to sort_key or sort_key_alt from ContactDisplayOrder, or to display_name in phonetic
	 * mode.
	 */
	private String mDisplayColumn = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
	/**
	 * True when no ContactAsyncTask reload is pending. Reload requests made while it is false only
	 * set mContactChanged.
	 */
	private boolean mUpdateComplete = true;
	/**
	 * Records that a reload was requested while one was running. handleContactsUpdated then starts
	 * one more reload instead of publishing the stale result.
	 */
	private boolean mContactChanged = false;
	
	//these are the "sqlite.h++"-like data structures that are used to quickly search for matching entries
	private TrieWrapperWrapper mContactDisplayNames = null;
	/**
	 * Maps a list position (the value stored in the display-name trie) to a contact id. For
	 * example, mContactIds[3] is the id of the fourth contact in the list the trie was built from.
	 */
	private int[] mContactIds = new int[0];
	/**
	 * Contact id to already-loaded ContactData. Lookups here avoid the provider queries that
	 * getContactById makes.
	 */
	private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();
	/**
	 * Phone trie whose entries pair a phone data id with a number string and a format bit (1, 2, 4
	 * up to 64, see addPhoneNumber). It is null until the first PhoneNumberAsyncTask finishes, and
	 * each lookup method checks for that.
	 */
	private TrieWrapperWrapper mPhoneNumbers = null;	
	/**
	 * Phone data row id (or softphone data id) to owning contact id.
	 */
	private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
	/**
	 * Contact id to every phone data id registered for it, in cursor order followed by softphones.
	 */
	private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
	/**
	 * Phone data id to the phone type stored in the row (data2), or to the softphone subtype.
	 */
	private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
	/**
	 * Phone data id to custom label; only ids with a non-empty label have an entry.
	 */
	private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();
	/**
	 * The sorted contact list. Display-name trie values and mContactIds positions refer to
	 * positions in the list that was current when the trie was built.
	 */
	private ArrayList<ContactData> mContacts;
	/**
	 * Only cleared here: reset by requestContactsUpdate, and entries removed by deleteContactById.
	 */
	private ArrayList<ContactData> mSearchContacts;

	/**
	 * Set true once getCursorBriaContacts_new finishes (empty, failed or non-phonetic paths) or
	 * after a reload is published; updateContactsInBackground sets it false.
	 */
	private boolean cursorLoaded = false;
	/**
	 * LoadTask's working copy of the converted list. onPostExecute copies it into mContacts and
	 * then empties it.
	 */
	private ArrayList<ContactData> mContactsClone;
	/**
	 * Guards mContacts, mGroupsFilteredContacts and the allContactsSentToUI transitions. It is
	 * created in onStartCtrl, so no loading method may run before that.
	 */
	private Object lock;
	/**
	 * Serialises cursor conversion and display-name trie builds between LoadTask and
	 * getCursorBriaContacts, because both replace mContactIds and mContactDisplayNames.
	 */
	private Object mConvertLock;
	/**
	 * Tells the UI whether the whole list has been delivered. LoadTask sets it false while it
	 * chains further loads and true when the cursor is exhausted, closed or empty.
	 */
	private boolean allContactsSentToUI;
	/**
	 * True from the start of ContactAsyncTask's background work until its result reaches the main
	 * thread.
	 */
	private boolean mUpdateInProgress = false;
	private String mFilterText;
	
	/**
	 * Read from UsePhoneticSorting at the start of each ContactAsyncTask. It selects the phonetic
	 * query projection, the phonetic sort-key rules and the three-bucket ordering in
	 * convertCursorToList.
	 */
	private boolean mUsePhoneticNames = false;	

	/**
	 * Character sets tested by convertCursorToList: a contact goes to the kana bucket when the
	 * first character of its primary sort key appears in any of mHiragana, mKatakana or
	 * mHankakuKana.
	 */
	private final String mHiragana = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
	private final String mKatakana = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
	private final String mHankakuKana = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";
	
	//asynctask to load contact info
	private class ContactAsyncTask extends AsyncTask<String, Void, Cursor>
	{
		/**
		 * params[0] is passed as the filter text, which getCursorBriaContacts does not use. The
		 * method first cancels a pending LoadTask and stops the photo thread, so neither one reads
		 * the list while it is rebuilt.
		 */
		@Override
		protected Cursor doInBackground(String... params)
		{	
			Tracer.start("ContactAsyncTask.doInBackground");
			// Set before any work so that isUpdateInProgress reports true for the whole load. It
			// is cleared on the main thread in onPostExecute.
			mUpdateInProgress = true;
			
			// Read before the query because getCursorBriaContacts_new chooses its projection and
			// display column from this flag.
			mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);			
			
			if(mTask != null && mTask.getStatus() != Status.FINISHED)
			{
				mTask.cancel(true);
			}
			
			// Same monitor that startThread and the photo thread use for the queue, so stopping
			// the worker cannot interleave with it being replaced.
			synchronized(ContactsController_new.this)
			{
				if(mLoadContactPhotoThread != null)
				{
					// The stop flag makes the thread skip any item already taken from the queue,
					// interrupt ends its loop, and the cleared reference makes the next
					// startThread create a fresh worker.
					mLoadContactPhotoThread.setShouldStopThread(true);
					mLoadContactPhotoThread.interrupt();
					mLoadContactPhotoThread.clearQueue();
					mLoadContactPhotoThread = null;
				}
			}
			
			// Builds and converts the list synchronously on this background thread. It also fills
			// mContacts, the display-name trie and the id map.
			Cursor ret = getCursorBriaContacts(params[0]);
			Tracer.stop();
			return ret;
		}
		
		@Override
		protected void onPostExecute(final Cursor result)
		{
			// Posted to the main thread because handleContactsUpdated may start tasks and notifies
			// observers.
			Threading.executeOnMainThreadWithRemoveCallbacks(new Runnable()
			{
                @Override
                public void run()
                {
                	// -1 queues photos for the first up-to-100 contacts of the new list and keeps
                	// the existing cache object if there is one.
                	loadPhotos(-1);
                	mUpdateInProgress = false;
                	handleContactsUpdated(result);
                }
			});
		}		
	}	 
	
	//asynctask to load contact info
	private class LoadTask extends AsyncTask<Void, Void, List<ContactData>>
	{
		@Override
		protected List<ContactData> doInBackground(Void... params)
		{	
			// Converts mContactsCursor into a sorted list, rebuilds the display-name trie and the
			// id map from it, and hands a copy to onPostExecute through mContactsClone.
			Tracer.start("LoadTask.doInBackground");
			List<ContactData> contacts;
			synchronized(mConvertLock)
			{
				try
				{
					// Any conversion failure cancels the task, so onCancelled runs instead of
					// onPostExecute and marks all contacts as sent.
					contacts = convertCursorToList(mContactsCursor);
				}
				catch (Exception e)
				{
					// Cancelling means onCancelled runs instead of onPostExecute, and the empty
					// list returned here is discarded.
					cancel(false);
					return new ArrayList<ContactData>();
				}
			}			
			synchronized(mConvertLock)
			{
				// Built from the same list that later becomes mContacts, so trie values (list
				// positions) match mContacts positions.
				createDisplayNameTrie(contacts);
			}
			
			// The map is not cleared here; requestContactsUpdate clears it before starting the
			// task, so entries only accumulate within one chain of loads.
			for(int idx = 0; idx < contacts.size(); idx++)
			{
				ContactData tempData = contacts.get(idx);
				mContactIdToContactData.put(tempData.getId(), tempData);				
				
			}			
			
			if(mContactsClone != null)
			{				
				mContactsClone.clear();
			}
			// A new list object replaces the old one, so the list cleared just above is no longer
			// referenced by this field.
			mContactsClone = new ArrayList<ContactData>();			
			mContactsClone.addAll(contacts);			
			Tracer.stop();
			return contacts;
		}		

		/**
		 * Discards the partial result, empties the id map and closes the cursor. It then marks
		 * everything as sent so the UI does not keep waiting for more rows.
		 */
		@Override
		protected void onCancelled(List<ContactData> result)
		{
			synchronized(lock)
			{
				if(mContactsClone != null)
				{				
					mContactsClone.clear();
					mContactIdToContactData.clear();
					if(mContactsCursor != null && mContactsCursor.isClosed() == false)
					{
						mContactsCursor.close();
					}					
				}								
				allContactsSentToUI = true;
			}
		}

		/**
		 * Swaps the new list into mContacts under lock and refreshes the group-filtered view. It
		 * then either chains another LoadTask while the cursor still has rows or closes the
		 * cursor.
		 */
		@Override
		protected void onPostExecute(List<ContactData> result)
		{
			synchronized(lock)
			{				
				if(mContacts != null)
				{					
					mContacts.clear();
				}
				else
				{					
					mContacts = new ArrayList<ContactData>();
				}				
				// Copies rather than assigns, so mContacts stays the same object that getContacts
				// may already have handed out.
				mContacts.addAll(mContactsClone);
				refreshGroupsFilteredContacts();
				if(mContactsClone != null)
				{				
					mContactsClone.clear();
				}
				// An empty conversion means there is nothing more to deliver, whatever the cursor
				// state below.
				if(result.isEmpty())
					allContactsSentToUI = true;
				
				
				if(mContactsCursor != null)
				{
					// A cursor that is open and not past its last row means rows remain, so
					// another LoadTask continues from the same cursor.
					if(mContactsCursor.isClosed() == false && !mContactsCursor.isAfterLast())
					{
						
						mTask = new LoadTask();
						mTask.execute();						
						allContactsSentToUI = false;
					}
					else
					{
						if(mContactsCursor.isClosed() == false)
						{
							mContactsCursor.close();
						}	
						allContactsSentToUI = true;
					}
				}
			}
		}
	}
			
	@Override
	public void onStartCtrl(IController controller, Context context)
	{		
		// The context comes from the controller, not the context argument.
		mContext = controller.getContext();
		
		mSettingsCtrl = (ISettingsCtrlActions)controller.getSettingsCtrl().getEvents();
		mController = controller;
		mContactsCursor = null;
		mFilterText = "";
		// Below API 18 the Data table is queried; from API 18 the Contactables URI is used, which
		// that API level introduced.
		if(Build.VERSION.SDK_INT < 18)
		{
			mUri = android.provider.ContactsContract.Data.CONTENT_URI;
		}
		else
		{
		    mUri = android.provider.ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
		}
		
		// The default avatar is loaded only for tablet builds; elsewhere mDefaultAvatar stays
		// null.
		if(Utils.isTabletApp())
		{
			mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
		}

		// Needs mSettingsCtrl, which is assigned above.
		initContactAccount();
		
		// From here on, provider changes call onContactsChange on this controller.
		mObserver = new ContactsObserver(mContext);
		mObserver.addContactsChangeListener(this);

		mContactsCursor = null;
		// Both locks are created here, so any load, getContacts or conversion call made before
		// onStartCtrl would synchronise on null.
		lock = new Object();
		mConvertLock = new Object();
		
	}
	
	@Override
	public void onReadyCtrl()
	{		
	}
	
	@Override
	public void onDestroyCtrl()
	{		
	}	
	
	//==============================================================================================================
	//		NAB SYNC CONTACT ACCOUNT
	//==============================================================================================================
	private static NabSyncAccountUtil.ContactAccount mContactAccount = null;
	/**
	 * Returns null when the account feature setting is off or no account was found.
	 */
	public static NabSyncAccountUtil.ContactAccount getContactAccount()
	{
		return mContactAccount;
	}
	/**
	 * Runs only when the feature setting is on. It tries the device-specific account first and
	 * then the first account of type com.google; if neither exists, mContactAccount stays null.
	 */
	private void initContactAccount()
	{
		if (!mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync))
		{
			return;
		}
		
		mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
		
		if (mContactAccount == null)
		{
			Log.e(TAG, "Could not find a device specific contact account.");
			
			// fall back to the first Google account
			AccountManager accountManager = AccountManager.get(mContext);
			if (null != accountManager)
			{
				Account[] googleAccts = accountManager.getAccountsByType("com.google"); // "com.google" => Google service 
				if (0 == googleAccts.length)
				{
					Log.w(TAG, "No Google accounts exist!");
				}
				else
				{
					mContactAccount = new NabSyncAccountUtil.ContactAccount();
					mContactAccount.name = googleAccts[0].name;
					// The type is set to the literal com.google rather than copied from the
					// account found.
					mContactAccount.type = "com.google";
				}
			}
		}
		
		if (mContactAccount != null)
		{
			Log.i(TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
		}
	}	
	
	/**
	 * Runs on the photo thread and ignores negative ids. Any cached bitmap is dropped and replaced
	 * with a freshly loaded small picture, which may be null when the contact has no photo.
	 */
	private void cachePhotoForScroll(int contactId)
	{
		if (contactId >= 0)
		{
			Bitmap bitmapCache = getCachedPhoto(contactId);
			if (bitmapCache != null)
			{
				removePhotoFromCache(contactId);
			}			
			
			mCachedMapOfContactPhotos.put(contactId, loadSmallPictureForContactId(contactId));
		}
	}
	
	private void removePhotoFromCache(int contactId)
	{
		mCachedMapOfContactPhotos.remove(Integer.valueOf(contactId));
	}
	
	/**
	 * loadAll true forces the next load to rebuild the cache around position instead of shifting
	 * the window by one entry.
	 */
	@Override
	public void loadPhotos(int position, boolean loadAll)
	{
		mReloadPhotos = loadAll;
		loadPhotos(position);		
	}

	/**
	 * The photo window covers about 50 contacts on each side of position. A reload fills it whole
	 * (for example, with 500 contacts and position 200 it queues positions 150 to 249), -1 queues
	 * the top 100, and any other position shifts the window by one entry in the scroll direction.
	 */
	@Override
	public void loadPhotos(int position)
	{
		PhotoQueueItem item = null;
		PhotoQueueItem[] items = null;
		if(mReloadPhotos)
		{
			// A fresh cache is created, so all previously cached photos are dropped.
			mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
			items = new PhotoQueueItem[Math.min(mContacts.size(), 100)];
			// Near the top (for example position 30), the first 100 positions are queued, or all
			// positions when there are fewer than 100.
			if(position < 50)
			{
				for(int i = 0; i < items.length; i++ )
				{
					items[i] = new PhotoQueueItem(i, -1);
				}
			}
			else if(position + 50 > mContacts.size())
			{
				// Near the end (for example 500 contacts, position 480), 480 + 50 > 500, so the
				// queue holds positions 400 to 499. With 60 contacts and position 55, startPos is
				// 0.
				int startPos = mContacts.size() - items.length;
				for(int i = 0; i < items.length; i++ )
				{
					items[i] = new PhotoQueueItem(startPos + i, -1);	
				}
			}
			else
			{
				// This branch needs position >= 50 and position + 50 <= size, which implies at
				// least 100 contacts, so both halves of the 100-slot array are filled.
				for(int i = 0; i < 50; i++ )
				{				
					items[i] = new PhotoQueueItem(position - 50 + i, -1);
					items[i+50] = new PhotoQueueItem(position + i, -1);
				}
			}
			startThread(items, true);
			mReloadPhotos = false;
		}
		else if(position == -1)
		{			
			// The cache is kept across list reloads and only created here when it is missing.
			if(mCachedMapOfContactPhotos == null)
			{
				mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);			
			}
			items = new PhotoQueueItem[Math.min(mContacts.size(), 100)];			
			for(int i = 0; i < items.length; i++ )
			{				
				items[i] = new PhotoQueueItem(i, -1);				
			}			
			startThread(items, true);
		}
		else
		{
			// Scrolling down (or the first call) loads position + 50 and evicts position - 50. For
			// example, position 120 queues position 170 and evicts 70.
			if(mLastPos == -2 || position > mLastPos)
			{	
				mLastPos = position;
				// No item is queued near either end of the list, where the whole window was
				// already loaded.
				if(position >= 50 && (position + 50 < mContacts.size()))
				{
					item = new PhotoQueueItem(position + 50, position - 50);
				}
			}
			else
			{
				mLastPos = position;
				if(position >= 50 && (position + 50 < mContacts.size()))
				{				
					// Scrolling up mirrors the downward case: position 120 queues 70 and evicts
					// 170.
					item = new PhotoQueueItem(position - 50, position + 50);
				}
			}
			if(item != null)
			{
				startThread(item);
			}
		}
	}
	
	/**
	 * fromTop replaces any running worker with a new one holding only these items; otherwise the
	 * items are appended to the current queue. Runs under the controller monitor that the worker
	 * uses to read its queue.
	 */
	private void startThread(PhotoQueueItem[] items, boolean fromTop)
	{
		synchronized(this)
		{
			if(mLoadContactPhotoThread == null)
			{
				mLoadContactPhotoThread = new LoadContactPhotoThread();
				mLoadContactPhotoThread.addToQueue(items);
				mLoadContactPhotoThread.start();			
			}
			else
			{
				if(fromTop)
				{
					// The old worker is stopped, interrupted and drained before the new one
					// starts, so only the new queue is processed.
					mLoadContactPhotoThread.setShouldStopThread(true);
					mLoadContactPhotoThread.interrupt();
					mLoadContactPhotoThread.clearQueue();
					mLoadContactPhotoThread =  null;
					mLoadContactPhotoThread = new LoadContactPhotoThread();
					mLoadContactPhotoThread.addToQueue(items);
					mLoadContactPhotoThread.start();
				}
				else
				{
					mLoadContactPhotoThread.addToQueue(items);
				}
			}
		}
	}
	
	/**
	 * A single scroll item is appended to the running worker, or starts a new worker when none is
	 * running.
	 */
	private void startThread(PhotoQueueItem item)
	{
		synchronized(this)
		{
			if(mLoadContactPhotoThread == null)
			{
				mLoadContactPhotoThread = new LoadContactPhotoThread();
				mLoadContactPhotoThread.addToQueue(item);
				mLoadContactPhotoThread.start();			
			}
			else
			{
				mLoadContactPhotoThread.addToQueue(item);
			}
		}
	}	
		
	/**
	 * Static, so views can read photos directly. Returns null for ids <= 0, before the cache
	 * exists, or when the photo was never loaded or was evicted.
	 */
	public static Bitmap getCachedPhoto(int contactId)
	{
		Bitmap ret = null;
		if(contactId > 0 && mCachedMapOfContactPhotos != null)
		{
			ret = mCachedMapOfContactPhotos.get(Integer.valueOf(contactId));
		}
		return ret;
	}
	
	/**
	 * add and remove are positions in mContacts, not contact ids; remove is -1 when nothing should
	 * be evicted.
	 */
	private static class PhotoQueueItem
	{
		int add;
		int remove;
		
		public PhotoQueueItem(int toAdd, int toRemove)
		{
			add = toAdd;
			remove = toRemove;
		}
	}
	
	/**
	 * The queue is only read and cleared under the controller monitor, and startThread adds to it
	 * under the same monitor.
	 */
	private class LoadContactPhotoThread extends Thread
	{
		private ArrayList<PhotoQueueItem> queue = new ArrayList<PhotoQueueItem>();
		private boolean shouldStopThread;
		
		public void addToQueue(PhotoQueueItem item)
		{
			queue.add(item);
			// Adding work clears a previous stop request, so a worker reused by startThread
			// processes the new items.
			shouldStopThread = false; 
		}
		
		public void addToQueue(PhotoQueueItem[] items)
		{
			for(int i = 0; i < items.length; i++)
			{
				queue.add(items[i]);
			}
			shouldStopThread = false; 
		}
		
		public void clearQueue()
		{
			synchronized(ContactsController_new.this)
			{
				if(queue.isEmpty() == false)
					queue.clear();
			}
		}
		
		/**
		 * Removes and returns the oldest item, or null when the queue is empty. The caller holds
		 * the controller monitor.
		 */
		private PhotoQueueItem getFromQueue()
		{
			PhotoQueueItem ret;
			
			if(queue.size() == 0)
			{
				ret = null;
			}
			else
			{			
				ret = queue.get(0);
				queue.remove(0);
			}
			return ret;
		}
		
		@Override
		public void run()
		{
			Tracer.start("LoadContactPhotoThread.run");
			try
			{
				// The thread interrupts itself when the queue runs dry, which ends this loop after
				// the current pass.
				while(!isInterrupted())
				{				
					PhotoQueueItem item = null;
					synchronized(ContactsController_new.this)
					{
						item = getFromQueue();					
						if(item == null)
						{
							interrupt();
							// Clears the controller's reference only if it still points at this
							// thread, so a replacement worker started meanwhile is not forgotten.
							if(mLoadContactPhotoThread == this)
								mLoadContactPhotoThread = null;
						}
					}
				
					// Items are skipped when a stop was requested or the list is empty; the loop
					// keeps draining the queue until it is empty.
					if(item != null && shouldStopThread != true && mContacts.isEmpty() == false)
					{
						if(item.remove >= 0)
						{
							// Eviction happens before loading, so the cache, with capacity 100,
							// does not grow past the window.
							ContactData contact = mContacts.get(item.remove);
							if(contact != null)
								removePhotoFromCache(contact.getId());
						}
						
						ContactData contact = mContacts.get(item.add);
						if(contact != null)
							cachePhotoForScroll(contact.getId());
					}				
				}
			}
			catch(Exception ex)
			{
				// Any failure, for example a position past the end of a list that has since
				// shrunk, ends this worker. The next startThread then creates a new one.
				Log.d(TAG, "Exception during loading photos, clear thread and restart on next refresh");	
				interrupt();
				mLoadContactPhotoThread = null;
			}
			Tracer.stop();
		}
		
		public void setShouldStopThread(boolean value)
		{
			shouldStopThread = value;
		}		
	}
	
	//INTERFACE IMPL
	//==============================================================================================================
	@Override
	public IContactsCtrlEvents getEvents()
	{
		// The controller implements its own events interface, so callers of getEvents receive this
		// object.
		return this;
	}
		
	private void notifyOnContactsChange()
	{		
		// The same Runnable instance is passed on every call.
		Threading.executeOnMainThreadWithRemoveCallbacks(mNotifierRunnable);
	}
	
	private Runnable mNotifierRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			fireOnContactListChanged();
		}
	};
	
	/**
	 * Reads the first Data row of the contact and adds the favourite flag from ContactsDB. Returns
	 * null without read permission, for a negative id, or when no row exists; the cursor is always
	 * closed.
	 */
	@Override
	public ContactDataBase getBaseContactById(int contactID)
	{		
		Cursor contactCursor = null;	
		ContactDataBase ret = null;
		try
		{
			contactCursor = getContactCursorByID(contactID);
			if(contactCursor != null && contactCursor.moveToFirst() == true)			
			{
				ret = getBaseContactDataFromCursor(contactCursor);
				ret.setFavourite(ContactsDB.get().getFavouriteForUser(ret.getId()));
			}
		}
		finally
		{
			if(contactCursor != null && contactCursor.isClosed() == false)
			{
				contactCursor.close();
				contactCursor = null;
			}	 		
		}
		return ret;	
	}
	
	private boolean hasReadContactPermission(){
		return PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS");
	}
		
	/**
	 * Accepts both Data cursors (contact_id present) and Contacts cursors (only _id); it moves to
	 * the first row if the cursor has not been positioned yet. Returns null for a null or empty
	 * cursor.
	 */
	public ContactDataBase getBaseContactDataFromCursor(Cursor cursor)
	{
		ContactDataBase ret = null;
		
		if(cursor != null && cursor.getCount() > 0)
		{
			if(cursor.getPosition() == -1)
				cursor.moveToFirst();
			int contactId;
			int rawContactId = -1;
			int columnIndex = cursor.getColumnIndex("contact_id");
			if(columnIndex >= 0)	// contact_id column exist
			{
					contactId = cursor.getInt(columnIndex);					
					try{
						// Raw contact id stays -1 when the cursor has no raw_contact_id column.
						rawContactId = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));}
					catch(Exception e){
						
						Log.d(TAG, e.toString());						
					}
			}
			else	//not exist	
			{
				contactId = cursor.getInt(cursor.getColumnIndex("_id"));// get _id columnIndex
			}			
		
			ret = new ContactDataBase();
			
			ret.setId(contactId);
			ret.setRawContactId(rawContactId);
			ret.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
			
			if(cursor.getColumnIndex("photo_id") >= 0)
			{
				// hasPhoto means the photo_id value is non-null; it is left unset when the column
				// is absent.
				ret.setHasPhoto((cursor.getString(cursor.getColumnIndex("photo_id")) != null));					
			}
		}
		else
		{
			Log.d(TAG, "Sent cursor is NULL or Empty");
		}
		return ret;		

	}
	
	@Override
	public ContactData getCachedContactById(int contactId) {
		// Reads only the in-memory map filled by list loads, so it returns null for contacts not
		// yet loaded; it never queries the provider.
		return mContactIdToContactData.get(contactId, null);
	}
	
	@Override
	public ContactData getContactById(int contactId)
	{
		// Builds the full record with several provider queries (base row, phones, SIP address,
		// structured name, company, email). Returns null when the base row is missing.
		ContactDataBase base = getBaseContactById(contactId);
		ContactData ret = getContactDataFromBaseContactData(base);
		
		return ret;
	}		 	
		
	/*
	 * binary search recursive  
	 */	
	private int searchContacts(String name, int first, int last)
	{
		// Binary search over mContacts by display name, ignoring case, over the inclusive range
		// first to last; returns the position of a match or -1. For example, first 0 and last 9
		// probe position 4 and then 0 to 3 or 5 to 9.
		int ret = -1;
		if (first > last)
	    {	
	    	ret = -1;
	    }
	    else
	    {
			int middle = (first + last) / 2; //finds the middle of the array
			String contactName = null;
			int compare = -1;
			
			// A null display name leaves compare at -1, so it counts as smaller than name and the
			// search continues to the right.
			if (mContacts.get(middle).getDisplayName() != null)
			{
				contactName = mContacts.get(middle).getDisplayName();				
				compare = contactName.compareToIgnoreCase(name);
			}
			if (compare == 0)
				ret = middle;
			else if (compare > 0)
            {
				ret = searchContacts(name, first, middle-1);
       		}
			else ret = searchContacts(name, middle + 1, last);
	    }
		return ret;
	}
	
	@Override
	public String getContactNameById(int contactId)
	{		
		// Returns "" when the contact is not found, but whatever the display_name column holds
		// (possibly null) when a row exists.
		String name = "";
		Cursor contactCursor = null;
		
		try
		{
			contactCursor = getContactCursorByID(contactId);
			if(contactCursor != null && contactCursor.moveToFirst() == true)
			{
				name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
			}
		}
		finally
		{
			if(contactCursor != null && contactCursor.isClosed() == false)
			{
				contactCursor.close();
				contactCursor = null;
			}	 		
		}
		return name;	
	}
	
	/**
	 * Reads CUSTOM_RINGTONE from the Contacts row; returns null for negative ids or when no row
	 * exists.
	 */
	public String getRingTone(int contactId) {		
		
		String ringtoneUri = null;
		Cursor cursor = null;
		
		if(contactId < 0)
		{
			Log.e(TAG, "getRingTone: Invalid value of contact id " + contactId );
			ringtoneUri = null;
		}
		else
		{
			try
			{
				Uri outUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				String[] projection = new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE };
				ContentResolver contentResolver = mContext.getContentResolver();
	
				cursor = contentResolver.query(
					outUri, projection, null, null, null);
				
				if(cursor != null && cursor.moveToFirst() == true)
				{
					ringtoneUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
				}
			}
			finally
			{
				if(cursor != null && cursor.isClosed() == false)
				{
					cursor.close();
					cursor = null;
				}	 		
			}
		}
		
		return ringtoneUri;		
	}
	
	@Override
	public String getRingTone(String phoneNumber) {		
		// getContactID returns -1 when nothing matches, and the negative-id check in
		// getRingTone(int) turns that into null.
		return getRingTone(getContactID(phoneNumber));
	}
	
	/**
	 * Tries trie lookups in a fixed order: the normalised number, then the raw or domain-less
	 * form, then forms with punctuation removed, and finally the PhoneLookup provider query.
	 * Returns -1 when the trie is not built yet or nothing matches. Synchronised with
	 * getPhoneNumbers, which replaces the trie.
	 */
	@Override
	public synchronized int getContactID(String phoneNumber)
	{	
		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);		

		// phoneNumber is dereferenced here, so a null argument throws before the later null checks
		// run.
		String origPhoneNumber = new String(phoneNumber.trim());
		String sipUri = new String(phoneNumber.trim());
		
		// sipUri keeps only the part before '@', so a SIP URI can match a stored number or
		// extension.
		if(phoneNumber != null && phoneNumber.contains("@"))
			sipUri = Utils.getPartBeforeAtSign(phoneNumber);
		
		// For example, "+1 (555) 123-4567" becomes "15551234567".
		String removeWeirdCharsOrig = sanitizeNumber(origPhoneNumber);
		String removeWeirdCharsSip = sanitizeNumber(sipUri);

		int retVal = -1;				
		
		String stripped = phoneNumber;
		if(phoneNumber != null && phoneNumber.trim().length() > 0)
		{
			stripped = phoneNumber.trim();
		}
		
		if(mPhoneNumbers != null)
		{
			IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
			PhoneNumberData phoneNo = phoneCtrl.getPhoneNumber(stripped);
			// When the phone controller parses a country code, its lookup number is used. That
			// matches the format-4 entries addPhoneNumber stores for parsed numbers.
			if (phoneNo != null && phoneNo.getCountryCode() > -1){
				stripped = phoneNo.getLookupNumber();
			}
						
			// Format 4 holds the lookup number for parsed numbers and the sanitised number
			// otherwise. The first data id that has a known contact wins.
			c_vector_long dataIds = mPhoneNumbers.lookup(stripped, 4);

			for(int i = 0; dataIds != null && dataIds.size() > i; i++)
			{
				Integer contactId = mPhoneDataIDToContactID.get(dataIds.get(i));
				if(contactId != null)
				{
					retVal = contactId;
					break;
				}
			}
			
			// Without domain display, the raw trimmed input (domain included) is tried next.
			if(!showUriDomain && -1 == retVal && mPhoneNumbers != null)	{
			   dataIds = mPhoneNumbers.lookup(origPhoneNumber, 4);
			   for(int i = 0; dataIds != null && dataIds.size() > i ; i++){
				  Integer contactId =  mPhoneDataIDToContactID.get(dataIds.get(i));
				  if(contactId != null){
				    retVal = contactId;
				    break;
				  }
			   }
			}
			/*
			 * lookup without the domain part
			 */
			else if (showUriDomain && -1 == retVal && mPhoneNumbers != null)
			{
				dataIds = mPhoneNumbers.lookup(sipUri, 4);
				for (int i = 0; dataIds != null && dataIds.size() > i; i++)
				{
					Integer contactId = mPhoneDataIDToContactID.get(dataIds.get(i));
					if (contactId != null)
					{
						retVal = contactId;
						break;
					}
				}				
			}			
						
			// Next tries punctuation-free forms, first of the whole input and then, with domain
			// display, of the part before '@'.
			if(-1 == retVal && mPhoneNumbers != null)
			{
				dataIds = mPhoneNumbers.lookup(removeWeirdCharsOrig, 4);
				for(int i = 0; dataIds != null && dataIds.size() > i ; i++)
				{
					Integer contactId =  mPhoneDataIDToContactID.get(dataIds.get(i));
					if(contactId != null)
					{
						retVal = contactId;
						break;
					}
				}
										
				if (showUriDomain && -1 == retVal && mPhoneNumbers != null)
					{
						dataIds = mPhoneNumbers.lookup(removeWeirdCharsSip, 4);
						for (int i = 0; dataIds != null && dataIds.size() > i; i++)
				        	{
							Integer contactId = mPhoneDataIDToContactID.get(dataIds.get(i));
							if (contactId != null)
							{
								retVal = contactId;
								break;
							}
						}    						
					}
			}
			// Last resort: the PhoneLookup provider query, whose first row gives the contact id.
			if(-1 == retVal)
			{
				Cursor c = null;
				try
				{
					c = getCursorByNumber(stripped);
					if(c != null && c.moveToFirst() == true)
					{
						retVal = getContactIDFromCursorColumnFaster(c);
					}
				}
				finally
				{
					if(c != null && c.isClosed() == false)
					{
						c.close();
						c = null;
					}
				}
			}
		}		
		return retVal;		
	}	
	
	/**
	 * For each phone data id of the contact, adds one pair per trie string stored under the format
	 * mask. Returns an empty list when the trie is missing or the contact has no phone data. The
	 * contact comes from the cache first and from the provider otherwise.
	 */
	private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID, int phoneNumberFormatMask)
	{
	    ArrayList<ContactDataPhoneNumberPair> ret = new ArrayList<ContactDataPhoneNumberPair>();
	    
	    ContactData contactData = mContactIdToContactData.get(contactID, null);
	    if (contactData == null)
	    {
	    	contactData = getContactById(contactID);
	    }
	    
	    //have trie data structures available
	    if(mPhoneNumbers != null)
	    {
	    	ArrayList<Long> dataIds = mContactIDToPhoneDataID.get(contactID);
	    	if(dataIds != null)
	    	{
	    		for(int i = 0, len = dataIds.size(); i < len; i++)
	    		{
	    			Long dataID = dataIds.get(i);
	    			c_vector_std_string numbers = mPhoneNumbers.get(dataID, phoneNumberFormatMask);
	    			if(numbers != null)
	    			{
	    				int currentNumbers = (int) numbers.size();
	    				for(int j = 0; j < currentNumbers; j++)
	    				{
	    					// The subtype defaults to 0 when the data id has no subtype entry.
	    					int subType = (int) mPhoneDataIDToSubtype.get(dataID.longValue(), Integer.valueOf(0));
	    					PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, numbers.get(j), false, mPhoneDataIDToLabel.get(dataID.longValue()), dataID);
	    					ret.add(new ContactDataPhoneNumberPair(contactData, phoneNumber));
	    					
	    				}
	    			}
	    		}
	    	}
	    }
		return ret;
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactID)
	{
		// Format 4 gives one string per number: the lookup number or the sanitised number.
		return getPhoneNumbersForContact(contactID, 4);
	}
	
	@Override
	public String getPhoneNumberForDataId(long dataId)
	{
		String num = null;
		
		if(mPhoneNumbers != null)
		{
			// Format 1 is the number exactly as read from the provider or ContactsDB.
			c_vector_std_string numbers = mPhoneNumbers.get(dataId, 1);
			if(numbers != null && numbers.size() > 0)
			{
				num = numbers.get(0);
			}
		}
		
		return num;
	}
	
    /**
     * First collects prefix matches on format-4 strings, then fills any remaining room with a
     * digits-only prefix search across the other formats. Results can exceed maxResults only if
     * the trie returns more than asked. An empty name throws at charAt(0).
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String name, int maxResults)
    {
    	ArrayList<ContactDataPhoneNumberPair> ret = new ArrayList<ContactDataPhoneNumberPair>();

		if(mPhoneNumbers != null)
		{	
			//insert the hits from the other part of the trie which should be the preferred result
			c_vector_pair_long_string result1 = mPhoneNumbers.prefixWithValue(name, 4, maxResults);
			for(int i = 0; i < result1.size(); i++)
			{
			    ret.add(createContactDataPhoneNumberPair(result1.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber));
			}
			
			//check if we have room left in query and try to fill the gap with value based results
			int missingHits = maxResults - ret.size();
			if(missingHits >= 1)
			{		
				String nameToLook = name;
				// Input starting with a digit has keypad letters turned into digits before
				// non-digits are stripped.
				if(Character.isDigit(name.charAt(0)))
				{
					nameToLook = PhoneNumberUtils.convertKeypadLettersToDigits(name);
				}
				nameToLook = PhoneNumberUtils.stripNonDigits(nameToLook);
				if(nameToLook.length() > 0)
				{
					// -2 as a bit pattern sets every format bit except 1, so the raw number form
					// is excluded from this pass.
					c_vector_pair_long_string result2 = mPhoneNumbers.prefixWithValue(nameToLook, -2, missingHits);
					for(int i = 0; i < result2.size(); i++)
					{
						ret.add(createContactDataPhoneNumberPair(result2.get(i).getFirst(), PhoneNumber.EPhoneNumberType.ePhoneNumber));
					}
				}
			}
		}			
		return ret;
    }
    
    /**
     * Builds the pair for one data id with its raw-form number, subtype and label. An unknown data
     * id gives contact id -1, which getContactById resolves to null, so the pair then carries a
     * null contact.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataID, PhoneNumber.EPhoneNumberType phoneNumberType)
    {
    	ContactDataPhoneNumberPair ret = null;
    	
		if(dataID != null)
		{
		    int subType = mPhoneDataIDToSubtype.get(dataID, Integer.valueOf(0));
			String number = null;			
			c_vector_std_string numbers = mPhoneNumbers.get(dataID, 1);
			if(numbers != null && numbers.size() > 0)
			{
				number = numbers.get(0);
			}
			
			String label = mPhoneDataIDToLabel.get(dataID);
			
			PhoneNumber phoneNumber = new PhoneNumber(phoneNumberType, subType, number, false, label, dataID);
			int contactID = mPhoneDataIDToContactID.get(dataID, Integer.valueOf(-1));
			ContactData contactData = mContactIdToContactData.get(contactID, null);
			if(contactData == null)
			{
			    contactData = getContactById(contactID);
			}
			ret = new ContactDataPhoneNumberPair(contactData, phoneNumber);
		}
    	
    	return ret;
    }
    
    /**
     * Prefers the contact's primary number if the trie maps it to this contact, then the first
     * number stored for the contact, then the first phone in the ContactFullInfo. Returns null
     * when all three are absent.
     */
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact)
    {
    	PhoneNumber ret = null;
    	
    	if(contact.containsPrimaryNumber())
    	{
	    	//check if we find an exact match out there
    		c_vector_long dataIDs = mPhoneNumbers.lookup(contact.getPrimaryNumber(), -1);
    		for(int i = 0; dataIDs != null && dataIDs.size() > i; i++)
    		{
    			long currentId = dataIDs.get(i);
    			int contactIDForId = mPhoneDataIDToContactID.get(currentId, Integer.valueOf(-1));
    			if(contactIDForId == contact.getId())
    			{
    				ret = getPhoneNumberFromDataId(currentId);
    				break;
    			}
    		}
    	}

    	//otherwise take the first number stored for this contact
    	ArrayList<Long> dataIDs = mContactIDToPhoneDataID.get(contact.getId());    	    	
    	if(ret == null && dataIDs != null && dataIDs.size() > 0)
    	{
    		ret = getPhoneNumberFromDataId(dataIDs.get(0));    		
    	}
    	
    	if(ret == null)
    	{
    		ArrayList<PhoneNumber> phones = contact.getPhones();
    	
	    	if(phones != null && phones.isEmpty() == false)    		
	    	{
	    		ret = phones.get(0);
	    	}
	    	
    	}
    	
    	return ret;
    }
    
    /**
     * Returns null when the data id has no raw-form string; the subtype defaults to 0.
     */
    private PhoneNumber getPhoneNumberFromDataId(long dataID)
    {
     		
		int subType = (int) mPhoneDataIDToSubtype.get(dataID, Integer.valueOf(0));
		String number = null;
				
		c_vector_std_string numbers = mPhoneNumbers.get(dataID, 1);
		if(numbers != null && numbers.size() > 0)
		{
			number = numbers.get(0);
		}
		
		PhoneNumber ret = null;
		if(number != null)
		{
			ret = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, number, false, mPhoneDataIDToLabel.get(dataID), Long.valueOf(dataID));
		}
		
		return ret;
    }
	
	@Override
	public ContactDataBase getBaseContactDataForNumber(String number)
	{	
		// An unmatched number gives id -1, which getBaseContactById turns into null.
		return getBaseContactById(getContactID(number));
	}
	
	@Override
	public ContactData getContactByNumber(String number)
	{ 
		// On a miss, retries with the leading '+' toggled: "+15551234567" is retried as
		// "15551234567" and "15551234567" as "+15551234567". Single-character input skips the
		// retry.
		int id = getContactID(number);
		/*handle different '+' scenarios */
		if (id == -1 && number != null && number.length() > 1)
		{
			if (number.startsWith("+"))
			{
				id = getContactID(number.substring(1));
			}
			else
			{
				id = getContactID("+" + number);
			}
			return getContactById(id);
		}
		return getContactById(id);	

	}
	
	@Override
	public int deleteContactById(int id)
	{
		// 0 = failed, 1 = deleted, 2 = deleted while its extension is shared with other contacts
		int ret;
		
		ContentResolver cr = mContext.getContentResolver();
		
		Uri contacturi = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		boolean deleteDB = false;
		try
		{
			String contactExt = ContactsDB.get().getExtensionForUser(id);
			// deleteDB is true when more than one user id shares this contact's extension, which
			// turns a successful delete into result 2.
			deleteDB = (ContactsDB.get().getUserIdForSoftphone(contactExt).size() > 1 ? true : false);
			
			// With RCS enabled, the capability store forgets the contact before the provider row
			// is deleted.
			if(mSettingsCtrl.getBool(ESetting.FeatureRCS)){
				Controllers.get().rcsCapability.removeContact(id);
			}
			// Only a provider delete count above 0 counts as success.
			ret = cr.delete(contacturi, null, null) > 0 ? 1 : 0;
			
			if( ret == 1 && deleteDB ){
				ret = 2;
			}
			// ContactsDB softphones and extension are removed whether or not the provider delete
			// succeeded.
			ContactsDB.get().deleteAllSoftphonesForUser(id);
			ContactsDB.get().deleteExtension(id);
			if(mContacts != null)
			{
				// Only the first list entry with this id is removed.
				ListIterator<ContactData> iter = mContacts.listIterator();				
				ContactData temp = null;
				while(iter.hasNext())
				{
					temp = iter.next();
					if(temp.getId() == id)
					{
						mContacts.remove(temp);
						break;
					}
				}
				Log.e(TAG, "delete: " + mContacts.size());				
			}
			
			if(mSearchContacts != null)
			{
				ListIterator<ContactData> iter = mSearchContacts.listIterator();
				ContactData temp = null;
				while(iter.hasNext())
				{
					temp = iter.next();
					if(temp.getId() == id)
					{
						mSearchContacts.remove(temp);
						break;
					}
				}				
			}			
			
			// A background reload rebuilds the tries and maps that still hold the deleted contact.
			updateContactsInBackground();
		}
		catch (Exception e)
		{
			// Any exception makes the result 0 (failed), even if the provider delete already
			// happened.
			ret = 0;
			Log.e(TAG, "Unable to delete contact, id = " + id, e);
		}
			
		return ret;
	}

	@Override
	public String  getExtensionAndDomainForUser(int contactId) 
	{
		return ContactsDB.get().getExtensionWithDomainForUser(contactId); 
 	}

	
	/**
	 * Reuses mContactsCursor when it is open and has rows; otherwise it queries, converts the rows
	 * to mContacts and rebuilds the display-name trie and the id map. It always refreshes the
	 * group-filtered list. filterText is not used. The returned cursor may be null.
	 */
	public Cursor getCursorBriaContacts(String filterText)
	{		
		Tracer.start("getCursorBriaContacts");
		Cursor retVal = null;		
		// A closed or empty cursor is dropped, so the block below re-queries.
		if(mContactsCursor != null && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1 ))
		{			
			mContactsCursor = null;
		}
		
		if(mContactsCursor == null)
		{
			retVal = getCursorBriaContacts_new();
			mContactsCursor = retVal;
			
			synchronized(mConvertLock)
			{				
				mContacts = convertCursorToList(retVal);
				
				// The shallow copy shares ContactData objects with mContacts, so trie positions
				// and map entries refer to the same objects and the same order.
				ArrayList<ContactData> contacts = getClonedContacts(mContacts);
				createDisplayNameTrie(contacts);	
				mContactIdToContactData.clear();
				for(int idx = 0; idx<contacts.size(); idx++)
				{
					ContactData tempData = contacts.get(idx);
					mContactIdToContactData.put(tempData.getId(), tempData);
				}
			}
		}
		
		refreshGroupsFilteredContacts();
		
		Tracer.stop();
		return mContactsCursor;
	}
	
	private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> source)
	{
		// ArrayList.clone copies only the list, not the contacts in it.
		return (ArrayList<ContactData>) source.clone();
	}
	
	@Override
	public String getFilterText()
	{
		return mFilterText;
	} 
	
	@Override
	public void setFilterText(String filterText)
	{
		mFilterText = filterText;  
	} 
	
	/**
	 * Checks _id first, which PhoneLookup cursors carry, then contact_id, which Data cursors
	 * carry. Both API branches read contact_id. Returns -1 when neither column exists.
	 */
	public int getContactIDFromCursorColumnFaster(Cursor c)
	{
		int ret = -1;
		
		int columnIndex = -1;
		columnIndex = c.getColumnIndex(android.provider.ContactsContract.Contacts._ID); 					

		if(columnIndex == -1)
		{
			if(Utils.isCompatible(14))
			{										
				columnIndex = c.getColumnIndex("contact_id"); 
			}
			else
			{				
				columnIndex = c.getColumnIndex("contact_id");								
			}								
		}			
		
		if(columnIndex != -1)
			ret = c.getInt(columnIndex);
		
		return ret;
	}
	
	/**
	 * Rebuilt from ContactsDB at the start of each convertCursorToList. Read when list rows are
	 * converted on the default (non-phonetic, Honeycomb and later) path.
	 */
	private HashSet<Integer> mFavouriteIds;

	/**
	 * Returns one pair per matching phone data id whose contact is known, so one contact can
	 * appear more than once. Each pair carries the normalised lookup number rather than the input.
	 * Falls back to the first PhoneLookup row when the trie finds nothing, and returns an empty
	 * list when the trie is missing.
	 */
	@Override
	public ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String phoneNumber)
	{	
		ArrayList<ContactIDPhoneNumberPair> contactIds = null;
			
		if(mPhoneNumbers == null)
		{
			Log.e(TAG, "mPhoneNumbers is NULL");
			contactIds = new ArrayList<ContactIDPhoneNumberPair>();
		}
		else
		{
			contactIds = new ArrayList<ContactIDPhoneNumberPair>();
			IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
			PhoneNumberData phoneNo = phoneCtrl.getPhoneNumber(phoneNumber);			
	        
			// The argument is replaced by its lookup form, and that form is stored in the results.
			if (phoneNo != null && phoneNo.getCountryCode() > -1){
				phoneNumber = phoneNo.getLookupNumber();
			}
			c_vector_long dataIds = mPhoneNumbers.lookup(phoneNumber, 4);
			if(dataIds != null && dataIds.size() > 0)
			{
				for(int i = 0; i < dataIds.size(); i++)
				{
					long dataID = dataIds.get(i);
					Integer contactID = mPhoneDataIDToContactID.get(dataID); 
					if(contactID != null)
					{
						c_vector_std_string numbers = mPhoneNumbers.get(dataID, 4);
						if(numbers != null && numbers.size() > 0)
						{
							contactIds.add(new ContactIDPhoneNumberPair(contactID, phoneNumber));
						}
					}
				}
			}
			
			/*
			 * fallback to old method 
			 */
			if (contactIds.size() == 0)
			{
				Cursor c = null;
				try
				{
					c = getCursorByNumber(phoneNumber);
					if (c != null && c.moveToFirst() == true)
					{
						int contactId = getContactIDFromCursorColumnFaster(c);
						if (contactId != -1)
							contactIds.add(new ContactIDPhoneNumberPair(contactId, phoneNumber));
					}
				}
				finally
				{
					if (c != null && c.isClosed() == false)
					{
						c.close();
						c = null;		
					}				
				}				
							
			}
		}	
		return contactIds;		
	}

	/**
	 * With the trie, the count is the number of pairs from getListOfIdsByPhoneNumber. Without it,
	 * it counts distinct contact ids from the PhoneLookup cursor, then adds every contact with
	 * softphones and every contact with a SIP address that is not counted yet.
	 */
	@Override
	public int getNumberOfContactsByPhoneNumber(String phoneNumber)
	{
		int numberOfContacts = 0;
			
		if(mPhoneNumbers != null)
		{
			ArrayList<ContactIDPhoneNumberPair> list = getListOfIdsByPhoneNumber(phoneNumber);
			numberOfContacts = list.size(); 
		}
		else
		{
			ArrayList<Integer> contacts = new ArrayList<Integer>();
			Cursor c = getCursorByNumber(phoneNumber );			
				
			if(c != null)
			{					
				boolean foundGuy = false;
				if(c.moveToFirst() == true)
				{
					int contactId = getContactIDFromCursorColumnFaster(c);					
					
					if(contactId != -1){
						contacts.add(contactId);
						numberOfContacts++;
					}
					
					// Walks the remaining rows and counts each contact id once; the linear search
					// through contacts keeps the count free of duplicates.
					while(c.isLast() == false)
					{							
						c.moveToNext();
						contactId = getContactIDFromCursorColumnFaster(c);						
						if(contactId != -1)
						{							
							foundGuy = false;
							for(int id : contacts)
							{
								if(id == contactId)
								{
									foundGuy = true;
									break;
								}
							}
							
							if(foundGuy == false)
							{
								numberOfContacts++;
								contacts.add(contactId);
							}
						}
					}
					c.close();
					// Softphone ids are counted only when the lookup cursor had at least one row.
					int softphoneIDs[] = loadSoftPhoneNumbers();
					if(softphoneIDs != null ){
						for(int id : softphoneIDs){
							if(id  != -1 ){
								foundGuy  = false;
								for(int id2: contacts){
									if( id2 == id ){
										foundGuy = true;
										break;
									}
								}
								if(foundGuy == false){
									numberOfContacts++;
									contacts.add(id);
								}
							}
						}
					}
					ArrayList<Integer> ids = getSipAddressCursor();
					for( int id : ids ){
						if(id  != -1 ){
							foundGuy  = false;
							for(int id2: contacts){
								if( id2 == id ){
									foundGuy = true;
									break;
								}
							}
							if(foundGuy == false){
								numberOfContacts++;
								contacts.add(id);
							}
						}
					}
				}
				else
				{
					c.close();
				}
			}					
		}
				
		return numberOfContacts;		
	}
	
	/**
	 * Loads the full contact at list position index and checks whether it owns phoneNumber. With
	 * the trie, it compares the normalised number to the format-4 strings of each data id; without
	 * it, it compares exact raw strings against phones and then softphones.
	 */
	private boolean matchNameAndNumber(String phoneNumber,
			                               int index)
	{
		
				ContactData Contact = this.getContactById(mContacts.get(index).getId());
				boolean found=false;				
				
				if (Contact != null)
				{
					if (mPhoneNumbers != null)
					{
						ArrayList<Long> dataIds = mContactIDToPhoneDataID.get(Contact.getId());
						
				    	if(dataIds != null)
						{
				    		for(int i = 0; i < dataIds.size(); i++)
				    		{
				    			long dataID = dataIds.get(i);
				    			c_vector_std_string numbers = mPhoneNumbers.get(dataID, 4);
				    			if(numbers != null)				    			
				    			{	
				    				IPhoneCtrlEvents phoneCtrl = (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
									
				    				PhoneNumberData phoneNo = phoneCtrl.getPhoneNumber(phoneNumber);			
				        			
				    				if (phoneNo != null && phoneNo.getCountryCode() > -1)
				        			{
				    					// phoneNumber is reassigned, so after the first data id it
				    					// already holds the lookup form and the later parse gives
				    					// the same result.
				    					phoneNumber = phoneNo.getLookupNumber();			
				    				}
								
				    				for(int j = 0; j < numbers.size(); j++)
				    				{
				    					if(phoneNumber.equals(numbers.get(j)))
				    					{
				    						found = true;
				    						break ;
				    					}
				    				} 				    				
				     			}
				    			
				    			if(found)
				    				break;				    			 	
				     		}	
				    		
				     	}
					}
					else
					{
						found = false;  
						ContactFullInfo foundContactInApp = new ContactFullInfo(Contact);
						for (PhoneNumber phoneNumberFound : Contact.getPhones()) // check phone numbers
						{									
							if (phoneNumberFound.getNumber().equals(phoneNumber))
							{
								found = true;
								break;
							}
						}
						
						if (found == false)
						{										
							for (PhoneNumber sipphoneNumber : foundContactInApp.getSoftphones()) // check sip numbers
							{									
								if (sipphoneNumber.getNumber().equals(phoneNumber))
								{
									found = true;
									break;
								}
							}								
						}
					}
				}
				
				return found;
	}
	
	
	/**
	 * Finds a contact by display name, ignoring case, and then checks equal-named neighbours for
	 * the number. For example, with a hit at 10 it checks 10, then 11, 12 and so on while the name
	 * is equal, then 9, 8 and so on. A null name falls back to getContactByNumber.
	 */
	@Override
	public ContactData getContactByNumberAndName(String phoneNumber,
            										 String name)
	{
		  if(mContacts == null)
		  {
			  return null;
		  }
		  if(name == null)
		  {
			  return getContactByNumber(phoneNumber);
		  }
		  // The binary search assumes mContacts is ordered consistently with compareToIgnoreCase
		  // on display names.
		  int index = searchContacts(name, 0, mContacts.size()-1);
		  if(index < 0)
		  {
			  return null;		    
		  }
		  else if(matchNameAndNumber(phoneNumber, index))
		  {			    
			  return getContactById(mContacts.get(index).getId());
		  }
		  else
		  {
		     int i = 1;		     			     
		     boolean found = false;

			  int endContacts = mContacts.size();  
			     
			  while((index + i) < endContacts && 
				   (mContacts.get(index+i).getDisplayName().compareTo(name)==0))
			  {
				  if(matchNameAndNumber(phoneNumber, index+i))
				  {
					 found = true;
					  index = index + i;
					  break;
				  }
				  else
				  {
					  ++i;
				  }    
			  }
		     
		     if(found == false)
		     {
			     i = 1;
			     while(((index - i) >= 0) && 
		               (mContacts.get(index-i).getDisplayName().compareTo(name)==0))
		         {
		            if(matchNameAndNumber(phoneNumber, index-i))
		            {			               
		               found =  true;
		               index = index - i;
		               break;
		            }
		            else
		            {
		               ++i;
		            }    
		         }
		         if(found == false)
		         {
		        	 return null;
		         }
		     }
		     return getContactById(mContacts.get(index).getId());
		 }
	}

	/**
	 * Removes '+', space, '-', '(' and ')'; for example, "+1 (555) 123-4567" gives "15551234567".
	 * Input without any of these characters is returned as is, and null input throws.
	 */
	private String sanitizeNumber(String number)
	{		
		String origPhoneNumber = number;
		StringBuilder removeWeirdChars = new StringBuilder(origPhoneNumber.length());
		String temp;
		
		if(origPhoneNumber.indexOf("+") >= 0 || origPhoneNumber.indexOf(" ") >= 0 ||
				origPhoneNumber.indexOf("-") >= 0 || origPhoneNumber.indexOf("(") >= 0 ||
				origPhoneNumber.indexOf(")") >= 0)
		{
			for(int i = 0; i < origPhoneNumber.length(); i++)
			{
				temp = origPhoneNumber.substring(i, i+1); 
				if(temp.compareTo("+") == 0 || temp.compareTo(" ") == 0 || temp.compareTo("-") == 0 ||
						temp.compareTo("(") == 0 || temp.compareTo(")") == 0 )
				{
					continue;
				}
				removeWeirdChars = removeWeirdChars.append(origPhoneNumber.substring(i, i+1));
			}			
			number = removeWeirdChars.toString();
		}
		
		return number;
	}
	
	/**
	 * Returns ids of contacts whose names contain a word starting with every search term. For
	 * example, "jo sm" matches "John Smith" but not "John Doe". Results follow list order, and an
	 * empty array is returned before the display-name trie exists.
	 */
	@Override
	public int[] searchContacts(String searchText)
	{
		int[] returnValue = null;

		if(mContactDisplayNames == null)
		{
			returnValue = new int[0];
		}
		else
		{
			searchText = searchText.trim();
			// Terms are lowercased with the default locale, the same way createDisplayNameTrie
			// lowercases name words, and split on runs of spaces.
			String searchTerms[] = searchText.toLowerCase(Locale.getDefault()).split("[ ]+");
			int totalContacts = mContacts.size();		
			
			boolean searchResultsVector[] = new boolean[totalContacts];
			boolean singleTermSearchResultsVector[] = new boolean[totalContacts];
			
			Arrays.fill(searchResultsVector, true);
			int ct = totalContacts;
			long[] searchTermResultsArray;
			
			for(int t = 0; t < searchTerms.length; t++)
			{
				if(t > 0)
				{
					// The per-term vector starts all false for the first term and is reset for
					// each later term.
					Arrays.fill(singleTermSearchResultsVector, false);
				}
				
				// Subtype 2 is the tag createDisplayNameTrie gives every name word; each returned
				// value is a list position.
				c_vector_long searchTermResults = mContactDisplayNames.prefix(searchTerms[t], 2, -1);				
				searchTermResultsArray = new long[(int) searchTermResults.size()];
				searchTermResults.getArray(searchTermResultsArray);
				
				for(int rs = 0; rs < searchTermResultsArray.length; rs++)
				{
					// Positions at or beyond the current list size are ignored, since the trie can
					// belong to a different list than mContacts.
					if((int)searchTermResultsArray[rs] < totalContacts)
					{
						singleTermSearchResultsVector[(int) searchTermResultsArray[rs]] = true;						 
					}
				}
				
				// ct drops by one the first time a contact fails a term, so at the end it equals
				// the number of contacts that matched every term.
				for(int rr = 0; rr < totalContacts; rr++)
				{
					if(searchResultsVector[rr] == true && singleTermSearchResultsVector[rr] == false)
					{
						ct--;
					}
					searchResultsVector[rr] = searchResultsVector[rr] && singleTermSearchResultsVector[rr];					
				}
			}
			
			int returnCt = 0;
			returnValue = new int[ct];
			for(int i = 0; i < totalContacts; i++)
			{
				if(returnCt < ct && searchResultsVector[i] == true)
				{
					// Positions are turned into ids through mContactIds, which was built with the
					// trie.
					returnValue[returnCt] = mContactIds[i];
					returnCt++;
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Starts a LoadTask only when none is running; the search list and the id map are cleared
	 * first so the task refills them.
	 */
	public void requestContactsUpdate()
	{
		if(mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			mSearchContacts = null;
			mContactIdToContactData.clear();
			allContactsSentToUI = false;
			mTask = new LoadTask();
			mTask.execute();
		}
	}
	
	/**
	 * Adds one trie entry per space-separated lowercase word of each display name, valued with the
	 * contact's list position and tagged subtype 2. For example, "Mary Ann Smith" at position 5
	 * adds "mary", "ann" and "smith", each with 5. Replaces mContactDisplayNames and mContactIds.
	 */
	private void createDisplayNameTrie(List<ContactData> aContacts)
	{
		long startTime = new Date().getTime();
		
		c_vector_long dataIds = new c_vector_long();
		c_vector_std_string values = new c_vector_std_string();
		c_vector_int subTypes = new c_vector_int();		
		
		final int size = aContacts.size();
		mContactIds = new int[size];		

		for (int i = 0; i< size; i++)
		{			
			ContactData current = aContacts.get(i);
			int currentId = current.getId();
			long currentIdL = i;
			mContactIds[i] = currentId;		
			
			String currentVal = current.getDisplayName();				
			if (currentVal != null &&  TextUtils.isEmpty(currentVal) == false)  
			{
			    // The -1 limit keeps empty trailing pieces, which the isEmpty check below skips.
			    String currentDN[] = currentVal.toLowerCase(Locale.getDefault()).split("[ ]+", -1);

				for (int k = 0; k< currentDN.length; k++)
				{
					if (TextUtils.isEmpty(currentDN[k]) == false)
					{
						dataIds.add(currentIdL);
						values.add(currentDN[k]);				
						subTypes.add(2);
					}
				}	
			}			
		}
		
		mContactDisplayNames = new TrieWrapperWrapper();
		mContactDisplayNames.set(dataIds, values, subTypes);
		Log.v(TAG, "Finished loading display names. Took " + (new Date().getTime() - startTime));
	}
	
	@Override
	public Collection<? extends ContactData> getContacts()
	{
		synchronized(lock)
		{
			// Callers get the live list rather than a copy, or a new empty list when nothing is
			// loaded yet.
			if (mContacts == null){
				Log.assertNotNull(mContacts, TAG, "mContacts is null");
				return new ArrayList<ContactData>();
			}
			return mContacts;	
		}
		
	}

	@Override
	public Collection<? extends ContactData> getContactsToDisplay()
	{
		synchronized(lock)
		{
			// The live filtered list; it is null until refreshGroupsFilteredContacts first runs.
			return mGroupsFilteredContacts;	
		}
	}

	@Override
	public int getNumberOfContacts()
	{
		synchronized(lock)
		{
			return (mContacts != null ? mContacts.size() : 0);
		}
	}
	
	@Override
	public boolean isCursorLoaded() {
		return cursorLoaded;
	}

	@Override
	public void setCursorLoaded(boolean cursorLoaded) {
		this.cursorLoaded = cursorLoaded;
	}
	
	@Override
	public void setAllContactsSentToUI(boolean allContactsSentToUI) {
		// Set by the UI as well as by LoadTask and onCancelled.
		this.allContactsSentToUI = allContactsSentToUI;
	}

	@Override
	public boolean areAllContactsSentToUI() {
		return allContactsSentToUI;
	}

	@Override
	public boolean isUpdateInProgress(){
		return mUpdateInProgress;
	}
	
	/**
	 * Reads contact_id for the given raw contact URI through the application context; returns -1
	 * when no row exists or the query throws.
	 */
	public static int getContactIdFromRawContactId(Context context, Uri rawContactUri)
	{
		int ret = -1;
		Cursor cursor = null;
		try
		{
			cursor = Utils.getContext().getContentResolver().query(rawContactUri,
					new String[] { "contact_id" }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				ret = cursor.getInt(cursor.getColumnIndex("contact_id"));
			}
		}
		catch (Exception e)
		{
			Log.fail(TAG, "cursors is not queried as expected", e);
			ret = -1;
		}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
			{
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the _id of the first raw contact belonging to the aggregate contact, or -1 without
	 * read permission, without a row, or on error.
	 */
	public static int getRawContactIdFromContactId(int contactId)
	{
		int ret = -1;
		if(PermissionHandler.checkPermission(Utils.getContext(), "android.permission.READ_CONTACTS"))
		{
			Cursor cursor = null;
			try
			{
				cursor = Utils.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { "_id" }, "contact_id = ? ", new String[] { String.valueOf(contactId) }, null);
				if(cursor != null && cursor.moveToFirst())
				{
					ret = cursor.getInt(cursor.getColumnIndex("_id"));
				}
			}
			catch (Exception e)
			{
				Log.fail(TAG, "cursors is not queried as expected", e);
				ret = -1;
			}
			finally
			{
				if(cursor != null && cursor.isClosed() == false)
				{
					cursor.close();
				}
			}
		}
		return ret;
	}
	
    /**
     * Static, so all small-photo loads are serialised across the whole process.
     */
    private static final Object mLockImageLoader = new Object();
    
	/**
	 * Decodes the thumbnail blob from the contact's photo directory. Returns null when there is no
	 * photo row, the blob is null, or a SecurityException is thrown.
	 */
	public static Bitmap loadSmallPictureForContactId(final int contactId)
	{
		Uri contactPhotoUri = Uri
				.withAppendedPath(ContentUris.withAppendedId(
						android.provider.ContactsContract.Contacts.CONTENT_URI, contactId),
						android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		Bitmap ret = null;
		synchronized (mLockImageLoader)
	     {
		Cursor picCursor = null;

		try
		{
			String[] projection = new String[] { android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO};
			picCursor = Utils.getContext().getContentResolver().query(contactPhotoUri, projection,
					null, null, null);			

			if (picCursor != null && picCursor.moveToFirst())
			{
				byte[] data = picCursor.getBlob(picCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO));

				if (data != null)
				{
					ret = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		}
		catch (SecurityException ex)
		{
			Log.fail(TAG, "called by provider", ex);			
		}
		finally
		{
			if(picCursor != null && picCursor.isClosed() == false)
			{
				picCursor.close();
				picCursor = null;
			}	 
		}
	     }		
		return ret;
	}
	
	/**
	 * From API 14 it opens the full-size display photo; any failure, including a missing photo
	 * file (FileNotFoundException is an IOException), falls back to the thumbnail. Below API 14
	 * only the thumbnail is used.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Bitmap loadLargePictureForContactId(final int contactId)
	{
        Bitmap ret = null;
        if (Utils.getApiLevel() < 14)
        {
                return loadSmallPictureForContactId(contactId);
        }
        else
        {
        Uri contactPhotoUri = Uri
                .withAppendedPath(ContentUris.withAppendedId(
                        android.provider.ContactsContract.Contacts.CONTENT_URI, contactId),
                        android.provider.ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        
                InputStream contactImgStream = null;
                try
                {                        
                        contactImgStream = Utils.getContext().getContentResolver().openAssetFileDescriptor
                                (contactPhotoUri, "r").createInputStream();
                        
                        ret = BitmapFactory.decodeStream(contactImgStream);                        
                }
                catch(IOException exception)
                {                        
                        Log.w(TAG, "#1 trying to recover from next exception (photoUri=" + contactPhotoUri + "): " + exception.getLocalizedMessage());
                        ret = loadSmallPictureForContactId(contactId);                        
                }
         catch (Throwable e)
                {                        
                        Log.w(TAG, "#2 trying to recover from next exception (photoUri=" + contactPhotoUri + "): " + e.getLocalizedMessage());
                        ret = loadSmallPictureForContactId(contactId);                        
                }
                finally 
                {
                    // The stream is closed even after a decode failure; a close failure is only
                    // logged.
                    try
						{
						if(contactImgStream != null){
							contactImgStream.close();
						}							 
					}
					catch (IOException exception)
					{	
						Log.e(TAG, "#3 exception during closing InputStream", exception);
					}                        
                }       
        }

		return ret;
	}
	

	
	@Override
	public ContactData getContactFullName(ContactDataBase contactDataBase)
	{
		// Copies the base record and adds given and family names from the first StructuredName
		// row, when one exists.
		ContactData ret = new ContactData(contactDataBase);		
		Cursor stNameAddCursor = null;
		
		try
		{
			stNameAddCursor = getStNameCursorByContactID(contactDataBase.getId());
			if (stNameAddCursor != null && stNameAddCursor.moveToFirst() == true)
			{				
				ret.setFirstName(stNameAddCursor.getString(stNameAddCursor
							.getColumnIndex(StructuredName.GIVEN_NAME)));
				ret.setLastName(stNameAddCursor.getString(stNameAddCursor
							.getColumnIndex(StructuredName.FAMILY_NAME)));			
			}
		}
		finally 
		{
			if(stNameAddCursor != null && stNameAddCursor.isClosed() == false)
			{
				stNameAddCursor.close();
				stNameAddCursor = null;
			}	 
		}
		return ret;
	}
	
	/**
	 * Fills dst from the current row of a list cursor under lock, moving to the first row if the
	 * cursor has not been positioned. Names and sort keys come from one of three paths: phonetic
	 * mode, pre-Honeycomb, or the provider's sort_key and sort_key_alt columns.
	 */
	private ContactData getSimpleContactDataFromBaseContactData(Cursor contactCursor, ContactData dst)
	{
		if(dst == null)
		{			
			dst = new ContactData();			
		}

		synchronized(lock)
		{
			if(contactCursor != null && contactCursor.isClosed() == false)

			{
					if(contactCursor.getCount() > 0)
					{
						if (contactCursor.getPosition() == -1)
							contactCursor.moveToFirst();
												
						int contactId = -1;
						int rawContactId = -1;
						int columnIndex = contactCursor.getColumnIndex("contact_id");
						
						try
						{
	
							// Contacts cursors have no contact_id column, so _id is the contact id
							// and the raw id stays -1.
							if(columnIndex < 0)	// not exist
							{
								contactId = contactCursor.getInt(contactCursor
										.getColumnIndex("_id"));// get _id columnIndex
							}
							else
							{
								contactId = contactCursor.getInt(columnIndex);
								rawContactId = contactCursor.getInt(contactCursor
										.getColumnIndex("raw_contact_id"));
							}
						}
						catch(Exception e)
						{
							Log.d(TAG, e.toString());
						}
							
						
						dst.setId(contactId);
						dst.setRawContactId(rawContactId);
						dst.setDisplayName(contactCursor.getString(contactCursor
								.getColumnIndex(mDisplayColumn)));
			
						if(contactCursor.getColumnIndex("photo_id") >= 0)
						{
							dst.setHasPhoto((contactCursor.getString(contactCursor
									.getColumnIndex("photo_id")) != null));
						}
						else
						{
							// Without a photo_id column the contact is assumed to have a photo.
							dst.setHasPhoto(true);
						}
						// Group ids come from mContactGroupMap, which getCursorBriaContacts_new
						// builds only when contact groups are enabled.
						if(mContactGroupMap != null && mContactGroupMap.containsKey(contactId))
						{
							dst.setGroups(mContactGroupMap.get(contactId));
						}
					}
					else
					{
						Log.d(TAG, "Sent cursor is NULL or Empty");
					}
					
					if(mUsePhoneticNames) {
						if(dst != null) {
							dst.setFirstName("");
							dst.setLastName("");

							if(contactCursor != null &&
									contactCursor.getCount() > 0) {
								try{
									if(contactCursor.getPosition() == -1)
										contactCursor.moveToFirst();
									// For StructuredName rows, data2, data3, data7 and data9 are
									// the given, family, phonetic given and phonetic family name
									// columns.
									String firstName = contactCursor.getString(contactCursor.getColumnIndex("data2"));
									dst.setFirstName(firstName);
									String lastName = contactCursor.getString(contactCursor.getColumnIndex("data3"));
									dst.setLastName(lastName);
									String phoneticFirstName = contactCursor.getString(contactCursor.getColumnIndex("data7"));
									String phoneticLastName = contactCursor.getString(contactCursor.getColumnIndex("data9"));

									// Phonetic given "Taro" and phonetic family "Yamada" give the
									// primary key "Taro Yamada" and the alternative "Yamada,
									// Taro". If only one of them is set, it is used for both keys.
									if(phoneticLastName != null &&
											phoneticLastName.isEmpty() == false &&
											phoneticFirstName != null &&
											phoneticFirstName.isEmpty() == false) {
										dst.setSortKeyPrimary(phoneticFirstName + " " + phoneticLastName);
										dst.setSortKeyAlternative(phoneticLastName + ", " + phoneticFirstName);
										dst.setHasPhoneticName(true);
									}
									else if(phoneticFirstName != null &&
											phoneticFirstName.isEmpty() == false) {

										dst.setSortKeyPrimary(phoneticFirstName);
										dst.setSortKeyAlternative(phoneticFirstName);
										dst.setHasPhoneticName(true);
									}
									else if(phoneticLastName != null &&
											phoneticLastName.isEmpty() == false) {

										dst.setSortKeyPrimary(phoneticLastName);
										dst.setSortKeyAlternative(phoneticLastName);
										dst.setHasPhoneticName(true);
									}
									else
									{
								        // Without phonetic names, the written names build the keys
								        // the same way. If both are empty, both keys take the
								        // family name, which may be null.
								        if(lastName != null && lastName.isEmpty() == false &&
								        		firstName != null && firstName.isEmpty() == false)
								        {
								            dst.setSortKeyPrimary(firstName + " " + lastName);
								            dst.setSortKeyAlternative(lastName + ", " + firstName);
								        }
								        else if(firstName != null && firstName.isEmpty() == false)
								        {								 
								            dst.setSortKeyPrimary(firstName);
								            dst.setSortKeyAlternative(firstName);
								        }
								        else
								        {				       
								            dst.setSortKeyPrimary(lastName);
								            dst.setSortKeyAlternative(lastName);
								        }
									}
								}
								catch(Exception e)
								{
									Log.d(TAG, "exception: " + e.toString());
								}
							}
						}
					}
					else if(Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB) == false)
					{
						if(dst != null)
						{
							dst.setFirstName("");
							dst.setLastName("");
							
							if(contactCursor != null &&
									contactCursor.getCount() > 0)
							{
								try{								
									if(contactCursor.getPosition() == -1)
										contactCursor.moveToFirst();
									String firstName = contactCursor.getString(contactCursor.getColumnIndex("data2"));
									dst.setFirstName(firstName);
									String lastName = contactCursor.getString(contactCursor.getColumnIndex("data3"));
									dst.setLastName(lastName);
																																							
								    if(lastName != null && lastName.isEmpty() == false &&
								    		firstName != null && firstName.isEmpty() == false)
								    {
								        dst.setSortKeyPrimary(firstName + " " + lastName);
								        dst.setSortKeyAlternative(lastName + ", " + firstName);
								    }
								    else if(firstName != null && firstName.isEmpty() == false)
								    {								 
								        dst.setSortKeyPrimary(firstName);
								        dst.setSortKeyAlternative(firstName);
								    }
								    else
								    {				       
								        dst.setSortKeyPrimary(lastName);
								        dst.setSortKeyAlternative(lastName);
								    }
								}
								catch(Exception e)
								{
									Log.d(TAG, "exception: " + e.toString());
								}
							}
						}						
					}
					else
					{
						dst.setFirstName("");
						dst.setLastName("");
						
						if(contactCursor.getColumnIndex("sort_key") >= 0)
						{
							// On the default path the provider's sort_key becomes the primary key.
							dst.setSortKeyPrimary(contactCursor.getString(contactCursor.getColumnIndex("sort_key")));
						}						
							
						if(contactCursor.getColumnIndex("sort_key_alt") >= 0)
						{
							// A missing sort_key_alt becomes "" so the split below works.
							String key = contactCursor.getString(contactCursor.getColumnIndex("sort_key_alt"));  
							if(key == null)
							{
								key = "";
							}
														
							dst.setSortKeyAlternative(key);							
														
							// A sort_key_alt such as "Smith, John Paul" gives last name "Smith"
							// and first name "John Paul". "Smith, John, Jr" gives first name "John
							// Jr", and a value without a comma becomes the first name only.
							String names[] = key.split(",");
							if(names.length ==0)
							{
								dst.setFirstName("");
								dst.setLastName("");								
							}
							else if(names.length == 1)
							{
								dst.setFirstName(names[0].trim());
							}
							else
							{
								dst.setLastName(names[0].trim());
								String firstName = "";
								for(int i = 1; i < names.length; i++)
								{
									if(i > 1)
									{
										firstName += " ";
									}
									firstName += names[i].trim();
								}
								dst.setFirstName(firstName);
							}
						}	
						// The favourite flag is set only on this path; mFavouriteIds must already
						// be loaded, which convertCursorToList does before reading rows.
						dst.setFavourite(mFavouriteIds.contains(dst.getId()));							
					}
					// Every list projection includes the lookup column, which combined with the id
					// gives a stable lookup URI.
					dst.setLookupUri(ContactsContract.Contacts.getLookupUri(dst.getId(), contactCursor.getString(contactCursor.getColumnIndex("lookup"))));
				 
			}
		}
		return dst;		
	}

	
	/**
	 * Adds to a copy of the base record: phones from the Phone table, the first non-empty SIP
	 * address, the structured first and last names ("" when missing), company and email. Returns
	 * null for a null base.
	 */
	private ContactData getContactDataFromBaseContactData(ContactDataBase baseContact)
	{			
	
		if (baseContact == null)
			return null;
		int id = baseContact.getId();
		ContactData ret = new ContactData(baseContact);

		String contactSip;
		Cursor sipAddressesCursor = null;
		
		// The contact's own phone list is passed as the destination, so it is cleared and refilled
		// in place. A null result (no cursor) leaves the list untouched.
		List<PhoneNumber> contactPhones = getPhoneNumbersForContactID(id, ret.getPhones());
		if(contactPhones == null) 
		{
			Log.w(TAG, "No phones found for contact ID " + id);
		}
		
		sipAddressesCursor = null;
		try
		{			
			sipAddressesCursor = getSipAddressCursorByContactID(id);
			if (sipAddressesCursor != null)
			{				
				final int index = sipAddressesCursor.getColumnIndex(SipAddress.SIP_ADDRESS);
				if (sipAddressesCursor.moveToFirst())
				{				
					contactSip = sipAddressesCursor.getString(index);
					if (!TextUtils.isEmpty(contactSip))
					{
						ret.setSipAddress(contactSip);
					}
				}					
			}
		}
		finally
		{
			if(sipAddressesCursor != null)
			{			
				sipAddressesCursor.close();
			}
		}
		
		Cursor stNameAddCursor = null;
		String stFirstName;
		String stLastName;
		
		try
		{
			stNameAddCursor = getStNameCursorByContactID(id);			
			if (stNameAddCursor != null && stNameAddCursor.moveToFirst() == true)
			{
				stFirstName = stNameAddCursor.getString(stNameAddCursor
						.getColumnIndex(StructuredName.GIVEN_NAME));
				if (stFirstName != null && stFirstName.isEmpty() == false)
				{
					ret.setFirstName(stFirstName);
				}
				else
				{
					ret.setFirstName("");
				}
				stLastName = stNameAddCursor.getString(stNameAddCursor
						.getColumnIndex(StructuredName.FAMILY_NAME));
				if (stLastName != null && stLastName.isEmpty() == false)
				{
					ret.setLastName(stLastName);
				}
				else
				{
					ret.setLastName("");
				}				
			}
			ret.setCompany(getOrganizationForContactId(id));
	
			ret.setEmail(getEmailForContactId(id));
		}
		finally 
		{
			if(stNameAddCursor != null && stNameAddCursor.isClosed() == false)
			{
				stNameAddCursor.close();
				stNameAddCursor = null;
			}	 
		}
		return ret;
	}
	
	// ---------------------------------------------
	// MULTI PURPOSE CURSOR GETTERS
	// ---------------------------------------------
	
	private Cursor getDataCursorByPhoneNumber(Context context, String phoneNumber)
	{
		// The selection comes from PhoneNumber.get_FIND_BY_PHONE, with the number as its only
		// argument. The query runs only when Validator accepts the number; otherwise, or on any
		// exception, the result is null.
		Cursor dataCursor = null;		
		String where = PhoneNumber.get_FIND_BY_PHONE(phoneNumber);
		Uri uriData = Uri.withAppendedPath(
				android.provider.ContactsContract.Data.CONTENT_URI, "");
		String[] projection = new String[]
				{ "contact_id", };

		if (Validator.isValidPhoneNumber(phoneNumber))
		{
			try
			{
				dataCursor = context.getContentResolver().query(uriData,
						projection, where, new String[] { phoneNumber }, null);
			}
			catch (Exception e)
			{
				
			}
		}
				
		 return dataCursor;		 
	}
	
	/**
	 * Queries the contact's Data rows with a fixed projection and retries with all columns if that
	 * gives null. Returns null without permission or for a negative id. Synchronised on the
	 * controller.
	 */
	private synchronized Cursor getContactCursorByID(long contactID)
	{
		Cursor ret = null;
		
		if(hasReadContactPermission() == true)
		{			
			if(contactID < 0)
			{
				ret = null;
			}
			else
			{
				String selection = String.format("%s = ?", "contact_id");
				String[] selectionArgs = new String[] { String.valueOf(contactID) };				
			
				String[] projection = new String[]			
						{ "contact_id", "raw_contact_id", "_id", "display_name", "photo_id", };
				
				try
				{
					ret = mContext.getContentResolver().query(
					android.provider.ContactsContract.Data.CONTENT_URI, projection, selection,
					selectionArgs, null);						
				}
				catch (Exception e)
				{
					
				}
				if(ret == null)
				{
					try
					{
						ret = mContext.getContentResolver().query(
								android.provider.ContactsContract.Data.CONTENT_URI, null, selection,
							selectionArgs, null);						
					}
					catch (Exception e)
					{
						
					}
				}
			}
		}
 		
		return ret;		
	} 
	
	private Cursor getPhoneCursorByContactID(long contactID)
	{
		Cursor ret = null;
		if (contactID >= 0)
		{
			// For Phone rows, data2 is the type, data1 the number and data3 the custom label.
			String[] projection = new String[]
					{ "_id",
							"data2",
							"data1",
							"data3" };

			try
			{
				ret = mContext.getContentResolver().query(
						android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
						"contact_id=" + contactID, null, "_id");				
			}
			catch (Exception e)
			{
				
			}
		}
		return ret;
	} 
	
	private Cursor getStNameCursorByContactID(long contactID)
	{
		Cursor ret = null;
		// Negative ids return null without a query.
		if (contactID >= 0)
		{	
			StringBuilder where = new StringBuilder();			
			where.append("contact_id=" + contactID);
			where.append(" AND mimetype=" + "'" + StructuredName.CONTENT_ITEM_TYPE + "'");		
			String[] projection = new String[]
				{ StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, };

			try
			{
				ret = mContext.getContentResolver().query(
						android.provider.ContactsContract.Data.CONTENT_URI, projection, where.toString() , null, "_id");				
			}
			catch (Exception e)
			{
				
			}
			
		}
		return ret;
	}
	
	/**
	 * Returns the data1 value of the first organization row, which is the company name, or "" when
	 * none exists or the query fails.
	 */
	private String getOrganizationForContactId(long contactID)
	{
		String ret = "";
		{
			String selection = String.format("(%s = ?) and (%s = ?)", "contact_id", "mimetype");
			String[] selectionArgs = new String[] { String.valueOf(contactID), "vnd.android.cursor.item/organization"};
			String[] projection = new String[] {"data1", };
			Cursor organizationCursor = null;
			try
			{
				organizationCursor = mContext.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
				if (organizationCursor != null && organizationCursor.moveToFirst())
				{					
					ret = organizationCursor.getString(organizationCursor
										.getColumnIndex("data1"));				
				}
	
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
			}
			finally
			{
				if (organizationCursor != null && organizationCursor.isClosed() == false)
				{
					organizationCursor.close();
					organizationCursor = null;
				}
				
			}
		}	
		return ret;
	}
	
	private String getEmailForContactId(long contactID)
	{
		String ret = "";
		{		
			String selection = String.format("(%s = ?) and (%s = ?)", "contact_id", "mimetype");
			String[] selectionArgs = new String[] { String.valueOf(contactID), Email.CONTENT_ITEM_TYPE};
			String[] projection = new String[] {Email.DATA, };
			Cursor emailCursor = null;
			try
			{
				// Ordered by email TYPE, so the address whose type sorts lowest is returned.
				// Returns "" when the contact has none.
				emailCursor = mContext.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, Email.TYPE);
				if (emailCursor != null && emailCursor.moveToFirst())
				{					
					ret = emailCursor.getString(emailCursor
										.getColumnIndex(Email.DATA));				
				}				
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
			}
			finally
			{
				if (emailCursor != null && emailCursor.isClosed() == false)
				{
					emailCursor.close();
					emailCursor = null;
				}				
			}
		}	
		return ret;
	}
	
	/**
	 * Returns Data rows of the SIP mimetype for the contact, from API 9 only; otherwise, or on any
	 * error, null.
	 */
	private Cursor getSipAddressCursorByContactID(long contactID)
	{
		Cursor ret = null;
		if (contactID >= 0 && Utils.isCompatible(9))
		{	
			StringBuilder where = new StringBuilder();
			where.append("contact_id=" + contactID);
			where.append(" AND mimetype = "
					+ PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
			String[] projection = new String[]
					{ SipAddress.SIP_ADDRESS, SipAddress.TYPE, SipAddress.LABEL };

			try
			{
				ret = mContext.getContentResolver().query(
						android.provider.ContactsContract.Data.CONTENT_URI, projection, where.toString(), null, "_id");				
			}
			catch (Exception e)
			{
				
			}
		}
		return ret;
	}
	
	/**
	 * Two passes. First it takes the first StructuredName data row _id per matching contact, using
	 * rows ordered by contact_id. Then it queries those rows with the name columns. For example,
	 * rows (7, 31), (7, 32), (9, 40) give "_id in (31,40)". Returns null when the first pass finds
	 * nothing.
	 */
	private Cursor getCursorWithFirstName(String where)
	{	
		Cursor retVal = null;
		StringBuilder filteredContactIds = new StringBuilder();
		
		Cursor allContactsCursor = mContext.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI, new String[] {"contact_id", "_id" },
				where + " AND "  +
				"mimetype=" + "'" + StructuredName.CONTENT_ITEM_TYPE + "'",
				null, "contact_id COLLATE LOCALIZED ASC");
		if (allContactsCursor != null && allContactsCursor.moveToFirst())
		{
			long lastContactId = -1;
			long currentContactId;
			try
			{				
				int contactIdCol = allContactsCursor.getColumnIndex("contact_id");
				int rawContactIdCol = allContactsCursor.getColumnIndex("_id");
				
				do
				{
					currentContactId = allContactsCursor.getLong(contactIdCol);					
					// Grouping relies on the contact_id ordering above, which keeps each contact's
					// rows together.
					if (currentContactId != lastContactId)
					{	
						filteredContactIds.append(allContactsCursor.getLong(rawContactIdCol) + ",");
						lastContactId = currentContactId;
					}
				} while (allContactsCursor.moveToNext());
			}
			finally
			{
				if (allContactsCursor != null)
				{
					allContactsCursor.close();
				}
			}

			String cidsToUse = "";
			if (filteredContactIds.length() > 0)
			{
				cidsToUse = filteredContactIds.substring(0, filteredContactIds.length() - 1);
			}
			filteredContactIds = new StringBuilder("_id in (" + cidsToUse + ")");
			
			try
			{
				// The phonetic projection adds data7 and data9 (phonetic given and family names),
				// which the phonetic sort-key path reads.
				String[] projection = mUsePhoneticNames ?
						new String[] { "_id", "contact_id", "raw_contact_id", "display_name", "photo_id", "data2",
								"data3", "data7", "data9", "lookup" } :
						new String[] { "_id", "contact_id", "raw_contact_id", "display_name", "photo_id", "data2",
								"data3", "lookup" };
				retVal = mContext.getContentResolver().query(
						android.provider.ContactsContract.Data.CONTENT_URI, projection,
						where + " AND " + filteredContactIds + " AND " +
						"mimetype=" + "'" + StructuredName.CONTENT_ITEM_TYPE + "'",
						null, null);
					
			}
			catch (Exception e)
			{
				Log.w(TAG, "Query failed - " + e);
			}
			
		}
		else
		{
			Log.w(TAG, "No any raw contact found that matches the criterion.");
			if (allContactsCursor != null)
			{
				allContactsCursor.close();
				allContactsCursor = null;
			}
			
		}
		
		return retVal;		
	}
	
	/**
	 * Gets the distinct contact ids from mUri and then queries their rows: StructuredName Data
	 * rows in phonetic mode, otherwise Contacts rows with up to three progressively smaller
	 * projections. With contact groups enabled, it also loads group titles and memberships.
	 * Returns null when the first query fails or finds nothing.
	 */
	private Cursor getCursorBriaContacts_new()
	{
		Cursor retVal = null;

		Cursor subCursor = null;
		String where = PhoneNumber.get_WHERE_WITH_NO_FILTER();
		try {
			String[] projection  = new String[]{
					"_id",
					"contact_id"
			};
			subCursor = mContext.getContentResolver().query(mUri, projection, where,
					null, "_id");
		}catch (Exception e){
			Log.d(TAG, "query exception - " + e);
		}


		// Both the empty and the failed case mark the cursor as loaded, so the UI stops waiting on
		// an empty list.
		if ( subCursor == null ){
			cursorLoaded = true;
		} else if (subCursor.moveToFirst() == false)
		{			
			Log.w(TAG, "No any raw contact found that matches the criterion.");
			subCursor.close();
			subCursor = null;
			cursorLoaded = true;
		}
		else
		{			
			StringBuilder filteredContactIds = new StringBuilder();			
			try
			{
				long currentContactId;				
								
				Set<Long> contactIdsInTheSet = new HashSet<Long>();
				int contactIDCursorIndex = subCursor.getColumnIndex("contact_id");
				
				do
				{
					currentContactId = subCursor.getLong(contactIDCursorIndex );

					// The set drops repeated ids, since one contact has several data rows; ids 5,
					// 5, 8 give "5,8".
					if(contactIdsInTheSet.contains(currentContactId) ==  false)
					{
						contactIdsInTheSet.add(currentContactId);
						filteredContactIds.append(currentContactId + ",");
					}
					
				} while (subCursor.moveToNext());
			}
			finally
			{
				subCursor.close();
			}
			
			String cidsToUse = "";
			if (filteredContactIds.length() > 0)
			{
				cidsToUse = filteredContactIds.substring(0, filteredContactIds.length() - 1);
			}	


			filteredContactIds = new StringBuilder("_id in (" + cidsToUse + ")");
							
			Cursor contactIdsCursor = null;

			// The phonetic path sets display_name as the display column and leaves cursorLoaded
			// and groups unchanged.
			if (mUsePhoneticNames)
			{
				mDisplayColumn = android.provider.ContactsContract.Contacts.DISPLAY_NAME;
				retVal = getCursorWithFirstName("contact_id in (" + cidsToUse + ")");
			}
			else
			{
				if(mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)	//display first name first
				{
					mDisplayColumn = "sort_key";
				}
				else
				{
					mDisplayColumn = "sort_key_alt";
				}
				try
				{
					String[] projection = new String[] { "contact_id", "raw_contact_id", "_id", "display_name",
							"photo_id", "sort_key", "sort_key_alt", "lookup", "starred" };
					contactIdsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, filteredContactIds.toString(), null, null);
				}
				catch(Exception e)
				{
					Log.w(TAG, "Query failed1 - NOT PRINTING ERROR");
				}
				
				// If the previous projection gave no cursor, the query is retried with fewer
				// columns.
				if(contactIdsCursor == null)
				{
					try
					{
						String[] projection = new String[] { "raw_contact_id", "_id", "display_name", "photo_id",
								"sort_key", "sort_key_alt", "lookup", "starred" };
						contactIdsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, filteredContactIds.toString(), null, null);
					}
					catch(Exception e)
					{
						Log.w(TAG, "Query failed2 - NOT PRINTING ERROR");
					}	
				}
			
				if(contactIdsCursor == null)
				{
					try
					{
						String[] projection = new String[] { "_id", "display_name", "photo_id", "sort_key",
								"sort_key_alt", "lookup", "starred" };
						contactIdsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, filteredContactIds.toString(), null, null);
					}
					catch(Exception e)
					{
						Log.w(TAG, "Query failed3 - NOT PRINTING ERROR");
					}	
				}
			
				cursorLoaded = true;
				
				if(mSettingsCtrl.getBool(ESetting.FeatureContactGroups))
				{
					// Maps group row id to title from the groups summary; the first title seen for
					// an id is kept.
					mContactGroups = new HashMap<Integer, String>();
					Cursor groupsCursor = null;
					
					try
					{
						String[] groupProjection =
							{
								Groups.TITLE,
								Groups._ID
							};
						
						groupsCursor = 
							mContext.getContentResolver().query(
								Groups.CONTENT_SUMMARY_URI,
								groupProjection,
								null, null, null);
						
						if(groupsCursor != null
							&& groupsCursor.getCount() != 0)
						{
							while(groupsCursor.moveToNext() == true)
							{
								int groupID = groupsCursor.getInt(groupsCursor.getColumnIndex(Groups._ID));
								String groupTitle = groupsCursor.getString(groupsCursor.getColumnIndex(Groups.TITLE));
								if(!mContactGroups.containsKey(groupID))
									mContactGroups.put(groupID, groupTitle);
							}
						}
					}
					finally
					{
						if(groupsCursor != null  && groupsCursor.isClosed()==false)
						{
							groupsCursor.close();
						}
					}
					
					Cursor contactGroupCursor = null;
					// Maps contact id to its distinct group row ids. It is filled only when
					// membership rows exist and the contacts cursor was obtained.
					mContactGroupMap = new HashMap<Integer, List<Integer>>();
					try
					{
						String[] groupProjection =
							{
								CommonDataKinds.GroupMembership.CONTACT_ID,
								CommonDataKinds.GroupMembership.GROUP_ROW_ID
							};
						
						String[] mimeType = { CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
						String selection = 
								Data.MIMETYPE + " = ?";

						long startTime = System.currentTimeMillis();
						contactGroupCursor =
							mContext.getContentResolver().query(
									Data.CONTENT_URI,
									groupProjection,
									selection,
									mimeType,
									null);
						
						Log.e(TAG, "contactGroupCursor: " + (contactGroupCursor != null ? contactGroupCursor.getCount() : "is null"));
						
						if(contactGroupCursor != null
								&& contactGroupCursor.getCount() != 0
								&& contactIdsCursor != null)
						{						
							
							int contactIDColIndex = contactGroupCursor.getColumnIndex(CommonDataKinds.GroupMembership.CONTACT_ID);
							int groupRowColIndex = contactGroupCursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID);
							while(contactGroupCursor.moveToNext() == true)
							{						
								int contactID = contactGroupCursor.getInt(contactIDColIndex);
								int groupID = contactGroupCursor.getInt(groupRowColIndex);
								if(!mContactGroupMap.containsKey(contactID))
								{
									List<Integer> groupIds = new ArrayList<Integer>();
									groupIds.add(groupID);
									mContactGroupMap.put(contactID, groupIds);
								}
								else
								{
									// Removing and putting back stores the same list again after
									// the new group id is appended.
									List<Integer> groupIds = mContactGroupMap.remove(contactID);
									if(!groupIds.contains(groupID))
										groupIds.add(groupID);
									mContactGroupMap.put(contactID, groupIds);
								}
							}
							Log.e(TAG, "time: " + (System.currentTimeMillis() - startTime));
						}
					}
					catch(Exception e)
					{
						Log.w(TAG, "Groups fetch failed", e);
					}
					finally
					{
						if(contactGroupCursor != null  && contactGroupCursor.isClosed()==false)
						{
							contactGroupCursor.close();
						}
					}
				}
			
				retVal = contactIdsCursor;
			}
					
		}
		
		return retVal;
	}	
	
	/**
	 * Returns the contact id of every SIP address row that has a non-empty display name, ordered
	 * by contact_id and possibly repeated. Returns null below API 9.
	 */
	private ArrayList<Integer> getSipAddressCursor()
	{
		Cursor ret = null;
		ArrayList<Integer> contactIds = new ArrayList<Integer>();
		if (Utils.isCompatible(9))
		{
			StringBuilder where = new StringBuilder();
			where.append("mimetype = "
					+ PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + " AND (display_name IS NOT NULL) AND (display_name<> '')");
			String[] projection = new String[]
			   { SipAddress.SIP_ADDRESS, "contact_id"  };

			try
			{
				ret = mContext.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, projection,
					where.toString(), null, "contact_id");
				
				if(ret != null && ret.moveToFirst())
				{					
					contactIds.add(ret.getInt(ret.getColumnIndex("contact_id")));
					while (ret.moveToNext() == true)					
					{						
						contactIds.add(ret.getInt(ret.getColumnIndex("contact_id")));
					}
				}				
			}
			finally
			{
				if(ret != null && ret.isClosed() == false)
					ret.close();
			}
		}
		else
		{
			contactIds = null;
		}
		return contactIds;
	}
	
	/**
	 * Reloads the favourite ids, converts each row, and from API 18 also adds contacts that have
	 * softphones or SIP addresses but are missing from the list. It then sorts and recomputes
	 * mFavourites. In phonetic mode the result is the kana bucket, then the other bucket, then the
	 * unnamed bucket, each sorted separately.
	 */
	private ArrayList<ContactData> convertCursorToList(Cursor cursor)
	{
		Tracer.start("convertCursorToList");
		ArrayList<ContactData> tempThreadContacts = new ArrayList<ContactData>(); 
		ArrayList<ContactData> kanaContacts = new ArrayList<ContactData>();
		ArrayList<ContactData> otherContacts = new ArrayList<ContactData>();
		ArrayList<ContactData> unnamedContacts = new ArrayList<ContactData>();
				
		ContactData dst;		
		
		if(mFavouriteIds != null) {
			mFavouriteIds.clear();
		}
		mFavouriteIds = new HashSet<Integer>();
		
		mFavouriteIds.addAll(getAllFavouriteIds());
		
		if(cursor != null && cursor.moveToFirst())
		{
			dst = getSimpleContactDataFromBaseContactData(cursor, null);
			
			if(mUsePhoneticNames)
			{
				if(dst.getHasPhoneticName()) 
				{
					// The primary key is non-empty here, because the phonetic path sets
					// hasPhoneticName only after building the key from a non-empty name.
					if(mHiragana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false &&
					   mKatakana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false &&
					   mHankakuKana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false)
					{
						otherContacts.add(dst);
					}
					else
					{
						kanaContacts.add(dst);
					}
				}
				else
				{
					unnamedContacts.add(dst);
				}
			}
			else
			{
				tempThreadContacts.add(dst);	
			}		
			
			
			// A failing moveToNext ends conversion but keeps the rows read so far.
			boolean moveNext = false;
			try {
				moveNext = cursor.moveToNext();
			}
			catch (Exception e){
				Log.w(TAG, "Loading next failed for", e);
				moveNext = false;
			}
	
			while(!cursor.isAfterLast() && moveNext == true) 
			{			
				dst = getSimpleContactDataFromBaseContactData(cursor, null);
				
				if(mUsePhoneticNames)
				{
					if(dst.getHasPhoneticName())
					{
						if(mHiragana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false &&
						   mKatakana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false &&
						   mHankakuKana.contains(dst.getSortKeyPrimary().substring(0, 1)) == false)
						{
							otherContacts.add(dst);
						}
						else
						{
							kanaContacts.add(dst);
						}
					}
					else
					{
						unnamedContacts.add(dst);
					}
				}
				else
				{
					tempThreadContacts.add(dst);	
				}			
				
				try {
					moveNext = cursor.moveToNext();
				}
				catch (Exception e){
					Log.w(TAG, "Loading next failed for", e);
					moveNext = false;
				}
			}
		}
		
		if(Utils.isCompatible(18))
		{
			// Softphone contacts are fetched with getContactById, which returns new objects, so
			// they are checked against the buckets before being added.
			int[] softPhoneIDs = loadSoftPhoneNumbers();
			if(softPhoneIDs != null)
			{
				ContactData current = null;
				boolean contains = false;
				
				for(int i = 0; i < softPhoneIDs.length; i++)
				{
					//check if we contain now this phone number already
					contains = false;
					
					current = getContactById(softPhoneIDs[i]);
					// The contains calls rely on ContactData.equals; the loops below compare ids,
					// so a contact already in any bucket is skipped either way.
					if(current != null && !tempThreadContacts.contains(current) && !kanaContacts.contains(current)
							&& !otherContacts.contains(current) && !unnamedContacts.contains(current))
					{
						//check if it is part of the final list
						for(ContactData item : tempThreadContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : kanaContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : otherContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : unnamedContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}			
						if(contains == false)
						{
							// Added contacts use the display name as primary key and "Last, First"
							// as alternative key when a last name exists; for example, first
							// "John" and last "Smith" give "Smith, John".
							current.setSortKeyPrimary(current.getDisplayName());
							if(current.getLastName() != null && current.getLastName().isEmpty() == false)
							{
								current.setSortKeyAlternative(current.getLastName() + ", " + current.getFirstName());
							}
							else
							{
								current.setSortKeyAlternative(current.getDisplayName());
							}
							if(mUsePhoneticNames)
							{
								if(current.getHasPhoneticName())
								{
									if(mHiragana.contains(current.getSortKeyPrimary().substring(0, 1)) == false &&
									   mKatakana.contains(current.getSortKeyPrimary().substring(0, 1)) == false &&
									   mHankakuKana.contains(current.getSortKeyPrimary().substring(0, 1)) == false)
									{
										otherContacts.add(current);
									}
									else
									{
										kanaContacts.add(current);
									}
								}
								else
								{
									unnamedContacts.add(current);
								}
							}
							else
							{
								tempThreadContacts.add(current);	
							}											
						}
						else
						{
							continue;
						}
					}
				}
			}
			
			// SIP-address contacts go through the same bucket checks and sort-key setup as
			// softphone contacts.
			ArrayList<Integer> sipAddressIds = getSipAddressCursor();
			if(sipAddressIds != null)
			{
				ContactData current = null;
				boolean contains = false;
				
				for(int i = 0; i < sipAddressIds.size(); i++)
				{
					//check if we contain now this sip Address
					contains = false;
					
					current = getContactById(sipAddressIds.get(i));
					if(current != null && !tempThreadContacts.contains(current) && !kanaContacts.contains(current)
							&& !otherContacts.contains(current) && !unnamedContacts.contains(current))
					{
						//check if it is part of the final list
						for(ContactData item : tempThreadContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : kanaContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : otherContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}
						
						for(ContactData item : unnamedContacts)
						{
							if(item.getId() == current.getId())
							{
								contains = true;
								break;
							}
						}			
						if(contains == false)
						{
							current.setSortKeyPrimary(current.getDisplayName());
							if(current.getLastName() != null && current.getLastName().isEmpty() == false)
							{
								current.setSortKeyAlternative(current.getLastName() + ", " + current.getFirstName());
							}
							else
							{
								current.setSortKeyAlternative(current.getDisplayName());
							}
							if(mUsePhoneticNames)
							{
								if(current.getHasPhoneticName())
								{
									if(mHiragana.contains(current.getSortKeyPrimary().substring(0, 1)) == false &&
									   mKatakana.contains(current.getSortKeyPrimary().substring(0, 1)) == false &&
									   mHankakuKana.contains(current.getSortKeyPrimary().substring(0, 1)) == false)
									{
										otherContacts.add(current);
									}
									else
									{
										kanaContacts.add(current);
									}
								}
								else
								{
									unnamedContacts.add(current);
								}
							}
							else
							{
								tempThreadContacts.add(current);	
							}											
						}
						else
						{
							continue;
						}
					}
				}
			}
		}
		
		if(mUsePhoneticNames)
		{
			if(kanaContacts.size() > 1)
			{				
				// ContactSortOrder 1 sorts by the primary key; any other value sorts by the
				// alternative key.
				sortContactsList(kanaContacts, 0, (kanaContacts.size()-1), mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1); //display first name first				
			}
			
			if(otherContacts.size() > 1)
			{				
				sortContactsList(otherContacts, 0, (otherContacts.size()-1), mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1); //display first name first				
			}
			
			if(unnamedContacts.size() > 1)
			{				
				sortContactsList(unnamedContacts, 0, (unnamedContacts.size()-1), mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1); //display first name first				
			}
			
			tempThreadContacts.addAll(kanaContacts);
			tempThreadContacts.addAll(otherContacts);
			tempThreadContacts.addAll(unnamedContacts);
		}
		else
		{
			if(tempThreadContacts.size() > 1)
			{				
				sortContactsList(tempThreadContacts, 0, (tempThreadContacts.size()-1), mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1); //display first name first				
			}
		}		
		
		// Favourites are taken from the sorted list, so they keep list order.
		mFavourites = updateAllFavourites(tempThreadContacts);
		
		Tracer.stop();
		return tempThreadContacts;
		
	}
	
	/**
	 * Top-down merge sort over the inclusive range startIndex to endIndex. For example, 0 to 4
	 * sorts 0 to 2 and 3 to 4 and then merges them.
	 */
	private void sortContactsList(List<ContactData> list, int startIndex, int endIndex, boolean displayPrimary)
	{
	    if(startIndex < endIndex)
	    {
	      int medianIndex = startIndex + ((endIndex - startIndex)/2);
	      sortContactsList(list, startIndex, medianIndex, displayPrimary);
	      sortContactsList(list, medianIndex + 1, endIndex, displayPrimary);
	      sort(list, startIndex, medianIndex, endIndex, displayPrimary);
	    }
	}
	
	/**
	 * Merges the sorted halves startIndex to median and median + 1 to endIndex, comparing sort
	 * keys ignoring case. On equal keys, and when the right key is null, the right element goes
	 * first. A null left key puts the left element first.
	 */
	private void sort(List<ContactData> list, int startIndex, int median, int endIndex, boolean displayPrimary)
	{
	    int l = startIndex;
	    int h = median + 1;
	    int k = 0;
	    List<ContactData> tempList = new ArrayList<ContactData>();
	    int compareValue = 0;
	    
	    while((l <= median) && (h <= endIndex))
	    {	    	
	    	if(displayPrimary == true)
	    	{	    		    		
		    	if(list.get(l).getSortKeyPrimary() == null)
		    	{
		    		compareValue = -1; // null sort keys go first
		    	}
		    	else if(list.get(h).getSortKeyPrimary() == null)
		    	{
		    		compareValue  = 1;
		    	}
		    	else
		    	{
				    compareValue = list.get(l).getSortKeyPrimary().compareToIgnoreCase(list.get(h).getSortKeyPrimary());		    	
		    	}
	    	}
	    	else
	    	{
	    		
		    	if(list.get(l).getSortKeyAlternative() == null)
		    	{
		    		compareValue = -1; // null sort keys go first
		    	}
		    	else if(list.get(h).getSortKeyAlternative() == null)
		    	{
		    		compareValue  = 1;
		    	}
		    	else
		    	{
		    		compareValue = list.get(l).getSortKeyAlternative().compareToIgnoreCase(list.get(h).getSortKeyAlternative());
		    	}
	    		
	    	}
	    	
	    	
	        if(compareValue < 0)
	        {
	          tempList.add(list.get(l));
	          l = l + 1;
	        }
	        else if(compareValue >= 0)
	        {
	          tempList.add(list.get(h));
	          h = h + 1;
	        }
	    }
	    
	    while(l <= median)
	    {
	        tempList.add(list.get(l));
	        l++;
	    }
	    
	    while(h <= endIndex)
	    {
	        tempList.add(list.get(h));
	        h++;
	    }
	    
	    // The merged run is copied back over the same range, starting at startIndex.
	    for(k = 0; k < tempList.size(); k++)
	    {        
	    	list.set(k + startIndex, tempList.get(k));
	    }
	}
	
	/**
	 * Without domain display, only the part before '@' is used, so a SIP URI such as "1001@host"
	 * is looked up as "1001". Blank input returns null. Tries the PhoneLookup filter URI and then
	 * a plain Data query.
	 */
	private Cursor getCursorByNumber(String phoneNumber)
	{
		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);		
		
		if (!showUriDomain)
		{
			  int pos = phoneNumber.indexOf("@");
			  
			  if (pos > 0)
			  {
				 // take the part of the URI before '@'
				 phoneNumber = (String) phoneNumber.subSequence(0, pos);
			  }
		}				
		
		Cursor nameLookupCursor = null;
		
		if(phoneNumber != null && phoneNumber.trim().length() > 0)
		{
			String stripped = phoneNumber.trim();
			// The number is encoded and appended to the PhoneLookup filter URI.
			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(stripped));
			ContentResolver contentResolver = mContext.getContentResolver();
			
			String[] projection = 
				{		  
				      ContactsContract.PhoneLookup._ID,
				      ContactsContract.PhoneLookup.DISPLAY_NAME };					
		
		
			try
			{
				 nameLookupCursor = contentResolver.query(contactUri, projection, null, null, null);
			}
			catch (Exception e)
			{
				
			}
			
			if(nameLookupCursor == null)
			{
				nameLookupCursor = getDataCursorByPhoneNumber(mContext, stripped);
			}
		}

		return nameLookupCursor;		
	}	
	
	private void fireOnContactListChanged()
	{
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{	
			@Override
			public void execute(IContactsCtrlObserver observer)
			{				
				observer.onContactListChanged();
			}
		});
	}
	
	private void fireOnPhoneNumberListUpdated()
	{
		notifyObserver(new INotificationAction<IContactsCtrlObserver>()
		{	
			@Override
			public void execute(IContactsCtrlObserver observer)
			{				
				observer.onPhoneNumberListUpdated();
			}
		});
	}
	
	/**
	 * Collects regular phones, softphones and the SIP address, then returns the subtype name of
	 * the first entry whose sanitised number equals phoneNumber; returns "" when none matches.
	 * phoneNumber must already be in sanitised form to match.
	 */
	@Override
	public String getPhoneTypeForNumber(String phoneNumber, int contactId)
	{
		List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		ContactData contactData = getContactById(contactId);
		ContactFullInfo contactFullInfo = new ContactFullInfo(contactData);
		String retVal = "";
		
		for (PhoneNumber number : contactFullInfo.getPhones())
		{
			if(number.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
			{
				phones.add(number);
			}
		}
		
		for(PhoneNumber number : contactFullInfo.getSoftphones())
		{
			phones.add(number);
		}						

		if(!TextUtils.isEmpty(contactFullInfo.getSipAddress()))	// Simple SIP URI's
		{
			PhoneNumber number = new PhoneNumber();
			number.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			number.setSubType(0);
			number.setNumber(contactFullInfo.getSipAddress());
			phones.add(number);
		}							
								
		for (int idx=0; idx < phones.size(); ++idx)
		{
			if (TextUtils.isEmpty(phones.get(idx).getNumber()))
				continue;
			
			if (phoneNumber.equals(Validator.getSanitizedPhoneNumber(phones.get(idx).getNumber())))
			{
				retVal = phones.get(idx).getSubTypeString();				
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Reads the contact's Phone rows into dst (cleared first) or into a new list, skipping empty
	 * numbers and repeated type-and-number pairs. Returns null when the cursor is null, leaving
	 * dst untouched.
	 */
	private List<PhoneNumber> getPhoneNumbersForContactID(long contactID,
			List<PhoneNumber> dst)
	{
		List<PhoneNumber> ret;		
		
		String testdestination = null;
		
		Cursor phoneCursor = getPhoneCursorByContactID(contactID);
		
		if (phoneCursor == null)
		{
			Log.e(TAG, "Cursor null!");
			return null;
		}

		if (dst == null)
		{
			ret = new ArrayList<PhoneNumber>();
		}
		else
		{
			ret = dst;
			
			ret.clear();
		}
		
		String number;
		int type;
						
		try
		{								
			int phoneIDIndex = phoneCursor.getColumnIndex("_id");				
			int typeIndex = phoneCursor.getColumnIndex("data2");
			int numberIndex = phoneCursor.getColumnIndex("data1");
			int labelIndex = phoneCursor.getColumnIndex("data3");
			// already added entries, kept as "||type number||" to skip duplicates
			number = "||";

			while (phoneCursor.moveToNext() == true)
			{
				testdestination = phoneCursor.getString(numberIndex);

				if (!TextUtils.isEmpty(testdestination))
				{
					type = phoneCursor.getInt(typeIndex);
					long dataID = phoneCursor.getLong(phoneIDIndex);		
					
					String phoneTypeLabel = null;
					// The label is kept only for the custom type; other types are described by
					// their type code.
					if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					{
						phoneTypeLabel = phoneCursor.getString(labelIndex);
					}
					
					// For example, rows (2, "555"), (2, "555"), (1, "555") build "||2 555||1
					// 555||" and keep two numbers.
					if (number.indexOf("||" + type + " " + testdestination + "||") == -1)
					{
						ret.add(new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, type, testdestination,
								false, phoneTypeLabel, Long.valueOf(dataID)));
						number = number + type + " " + testdestination + "||";
					}
				}
			}
			
					
		}            
		finally
		{
			if(phoneCursor != null && phoneCursor.isClosed() == false)
			{	
				phoneCursor.close();
				phoneCursor = null;
			}	
		}			
		
		return ret;		
	}	
	
	@Override
	public void resortList()
	{
		// The cursor is closed so getCursorBriaContacts re-queries with the current sort settings.
		// While an update is running, the request is deferred through mContactChanged.
		if(mUpdateComplete == true)
		{
			if(mContactsCursor != null)
			{
				mContactsCursor.close();
			}
			mContactsCursor = null;
			if(hasReadContactPermission() == true)
			{
				new ContactAsyncTask().execute("");
				mUpdateComplete = false;
			}
		}
		else
		{
			mContactChanged = true;
		}
	}
	
	@Override
	public void updateContactsInBackground()
	{
		// Unlike resortList, this keeps mContactsCursor, which getCursorBriaContacts reuses when
		// it is open and has rows.
		if(mUpdateComplete == true)
		{
			cursorLoaded = false;
			if(hasReadContactPermission() == true)
			{
				new ContactAsyncTask().execute("");
				mUpdateComplete = false;
			}
		}
		else
		{
			mContactChanged = true;
		}
	}
	
	/**
	 * Same as resortList, except that while a reload is pending the phone-number task is also
	 * cancelled; handleContactsUpdated starts a new one after the follow-up reload.
	 */
	@Override
	public void onContactsChange()
	{		
		if(mUpdateComplete == true)
		{			
			if(mContactsCursor != null)
			{
				mContactsCursor.close();				
			}
			mContactsCursor = null;			
			if(hasReadContactPermission() == true)
			{
				new ContactAsyncTask().execute("");
				mUpdateComplete = false;
			}			
		}
		else
		{
			mContactChanged = true;
			if(mPhoneNumberAsyncTask != null)
				mPhoneNumberAsyncTask.cancel(true);
		}
	}
	
	/**
	 * Rebuilds the phone trie and maps off the main thread. mPhoneNumberAsyncTask is cleared when
	 * it ends, so handleContactsUpdated can start the next one.
	 */
	private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private Cursor lCursor;
		private long startTime;
		
		@Override
		protected Void doInBackground(Void... params)
		{	
			Tracer.start("PhoneNumberAsyncTask.doInBackground");
			Date date = new Date();
			startTime = date.getTime();
			lCursor = loadPhoneNumbers();
			// getPhoneNumbers closes the cursor itself, so the close checks in both callbacks find
			// it already closed.
			getPhoneNumbers(lCursor);			
			Tracer.stop();
			return null;
		}		

		@Override
		protected void onCancelled(Void result)
		{			
			if(lCursor != null && lCursor.isClosed() == false)
			{
				lCursor.close();
				lCursor = null;
			}
			mPhoneNumberAsyncTask = null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(lCursor != null && lCursor.isClosed() == false)
			{
				lCursor.close();
				lCursor = null;
			}
			
			fireOnPhoneNumberListUpdated();
			mPhoneNumberAsyncTask = null;
		}
	}
	
	/**
	 * Runs on the main thread. A change that arrived during the load starts another
	 * ContactAsyncTask; otherwise the result is published, observers are notified and the phone
	 * trie rebuild begins.
	 */
	private void handleContactsUpdated(Cursor contactCursor)
	{
		if(mContactChanged == true)
		{
			if(mContactsCursor != null)
				mContactsCursor.close();
			mContactsCursor = null;
			
			if(hasReadContactPermission() == true)
			{
				new ContactAsyncTask().execute("");
				mUpdateComplete = false;
				// mContactChanged is reset only when a reload could start; without permission it
				// stays set and mUpdateComplete stays false.
				mContactChanged = false;
			}
		}
		else
		{			
			// The cursor passed in is the one getCursorBriaContacts stored in mContactsCursor.
			mContactsCursor = contactCursor;			
			mFavourites = updateAllFavourites(mContacts);
			notifyOnContactsChange();
			mUpdateComplete = true;
			cursorLoaded = true;
			// At most one phone task runs; a request made while one is active is skipped.
			if(mPhoneNumberAsyncTask == null)
			{
				mPhoneNumberAsyncTask = new PhoneNumberAsyncTask().execute();
			}
		}
	}
	
	/**
	 * Queries all Data rows of the phone and SIP mimetypes with id, contact, number, type, label,
	 * data4 and mimetype columns; returns null on any error.
	 */
	private Cursor loadPhoneNumbers()
	{
		Cursor ret = null;
		
		StringBuilder builder = new StringBuilder();

		builder.append("(mimetype = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")");
		builder.append(" OR " + "(mimetype = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")");
		
		String filter = builder.toString();
		
		Uri contactsContent = Uri.withAppendedPath(android.provider.ContactsContract.Data.CONTENT_URI, "");			
		String[] projection = new String[]
			{ "_id",
				"contact_id",
				"data1",				
				"data2", 
				"data3",
				"data4",			             	          
				"mimetype"};
		
		
		try
		{
			ret = mContext.getContentResolver().query(contactsContent, projection, filter, null, null);
		}
		catch (Exception e)
		{
			
		}		
			
		return ret;
	}
	
	/**
	 * Parses the comma-separated user ids from ContactsDB; for example, "3,17" gives {3, 17}. An
	 * empty string gives null, and a non-numeric id throws NumberFormatException.
	 */
	private int[] loadSoftPhoneNumbers()
	{
		int[] softphones = null;
		String userIds = ContactsDB.get().getUserIdsWithSoftphones();
		
		if(userIds.isEmpty() == false)
		{
			String[] ids = userIds.split(",");
			softphones = new int[ids.length];
			for(int i = 0; i < ids.length; i++)
			{
				softphones[i] = Integer.parseInt(ids[i]);
			}
		}
		
		return softphones;
	}
	
	/**
	 * Builds every structure into temporaries and assigns the fields only at the end, so readers
	 * see either the old set or the new set. Synchronised with getContactID. Softphones whose
	 * contact no longer exists are removed from ContactsDB along the way.
	 */
	private synchronized void getPhoneNumbers(Cursor contactCursor)
	{
		Tracer.start("getPhoneNumbers");
		c_vector_long contactIDs = new c_vector_long();
		c_vector_std_string phoneNumbers = new c_vector_std_string();
		c_vector_int formatTypes = new c_vector_int();
		
		if(contactCursor != null)
		{
			int phoneIdIdx = contactCursor.getColumnIndex("_id");
			int contactIdx = contactCursor.getColumnIndex("contact_id");
			int numberIdx = contactCursor.getColumnIndex("data1");			
			int matchIdx = contactCursor.getColumnIndex("data4");
			int typeIdx = contactCursor.getColumnIndex("data2");
			int nameIdx = contactCursor.getColumnIndex("data3");
			int mimeIdx = contactCursor.getColumnIndex("mimetype");
			long contactIDL;
			int contactID;
			String number;
			String formattedNumber;
			int type;
			String name;
			String mime;
			
			//temporary structures are needed before we create the real trie
			LongSparseArray<Integer> phoneDataIDToContactID = new LongSparseArray<Integer>();
			SparseArray<ArrayList<Long>> contactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
			LongSparseArray<Integer> phoneDataIDToSubtype = new LongSparseArray<Integer>();
			LongSparseArray<String> phoneDataIDToLabel = new LongSparseArray<String>();
			
			try
			{
				while(contactCursor.moveToNext() == true)
				{
					// contactIDL holds the data row _id, which becomes the trie value and the key
					// of the maps, not the contact id.
					contactIDL = contactCursor.getLong(phoneIdIdx);
					contactID = contactCursor.getInt(contactIdx);
					number = contactCursor.getString(numberIdx);
					formattedNumber = contactCursor.getString(matchIdx);
					type = contactCursor.getInt(typeIdx);
					name = contactCursor.getString(nameIdx);
					mime = contactCursor.getString(mimeIdx);
					
					// Rows are mapped when the number is present, or when the formatted value is
					// present on a non-phone_v2 (SIP) row. A null mimetype throws here.
					if(!TextUtils.isEmpty(number) || (!TextUtils.isEmpty(formattedNumber)  && (!mime.equals("vnd.android.cursor.item/phone_v2" ))))
					{	
						
						phoneDataIDToContactID.put(contactIDL, contactID);
						ArrayList<Long> phoneDataList = contactIDToPhoneDataID.get(contactID);
						if(phoneDataList == null)
						{
							phoneDataList = new ArrayList<Long>(1);
							contactIDToPhoneDataID.put(contactID, phoneDataList);
						}
						phoneDataList.add(contactIDL);
						phoneDataIDToSubtype.put(contactIDL, type);
						
						if(!TextUtils.isEmpty(name))
						{
							phoneDataIDToLabel.put(contactIDL, name);
						}
					}							
					addPhoneNumber(number, contactIDL, contactIDs, phoneNumbers, formatTypes);
					// For phone_v2 rows only data1 enters the trie; for other rows data4 is added
					// too.
					if(mime.equals("vnd.android.cursor.item/phone_v2" ) == false)
					{
						addPhoneNumber(formattedNumber, contactIDL, contactIDs, phoneNumbers, formatTypes);
					}									
				}				
			}
			catch(IllegalStateException ex)
			{
				Log.e(TAG, ex.toString());
			}
			
			try
			{
				ArrayList<ContactDataPhoneNumberPair> softphones = ContactsDB.get().getAllSoftphones();
				//add the soft phones to the trie
				for(int i = 0; i < softphones.size(); i++)
				{
					ContactDataPhoneNumberPair currentPair = softphones.get(i);
					number = currentPair.phoneNumber.getNumber();
					contactIDL = currentPair.phoneNumber.getDataId();
					contactID = currentPair.contactData.getId();
					
					ContactData firstData = getContactById(contactID);
					
					if(firstData == null)		
					{													
						// the contact no longer exists, drop its softphones and extension
						ContactsDB.get().deleteAllSoftphonesForUser(contactID);
						ContactsDB.get().deleteExtension(contactID);  
					}
					else if(!TextUtils.isEmpty(number))
					{								
						phoneDataIDToContactID.put(contactIDL, contactID);
						ArrayList<Long> phoneDataList = contactIDToPhoneDataID.get(contactID);
						if(phoneDataList == null)
						{
							phoneDataList = new ArrayList<Long>(1);
							contactIDToPhoneDataID.put(contactID, phoneDataList);
						}
						phoneDataList.add(contactIDL);
						phoneDataIDToSubtype.put(contactIDL, currentPair.phoneNumber.getSubType());
						
						if(!TextUtils.isEmpty(currentPair.phoneNumber.getSubtypeLabel()))
						{
							phoneDataIDToLabel.put(contactIDL, currentPair.phoneNumber.getSubtypeLabel());
						}										
						addPhoneNumber(number, contactIDL, contactIDs, phoneNumbers, formatTypes);
					}						
				}				
			}
			finally
			{
				// The cursor is closed here even when collecting softphones throws.
				contactCursor.close();
			}
					
			mPhoneNumbers = new TrieWrapperWrapper();
			mPhoneNumbers.set(contactIDs, phoneNumbers, formatTypes);
			mPhoneDataIDToContactID = phoneDataIDToContactID;
			mContactIDToPhoneDataID = contactIDToPhoneDataID;
			mPhoneDataIDToSubtype = phoneDataIDToSubtype;
			mPhoneDataIDToLabel = phoneDataIDToLabel;
			Tracer.stop();
		}
		
	}		
	
	/**
	 * Adds several trie entries for one number, each tagged with a format bit. When the number
	 * parses with a country code, there are seven forms: raw 1, formatted 2, lookup 4, country
	 * code + national + extension 8, national + extension 16, subscriber + extension 32, and
	 * extension alone 64. Otherwise the sanitised number is stored under 4 and 2.
	 */
	private void addPhoneNumber(String number, long contactID, c_vector_long contactIDs, c_vector_std_string phoneNumbers, c_vector_int formatTypes)
	{		
		if(!TextUtils.isEmpty(number))
		{		
			contactIDs.add(contactID);
			phoneNumbers.add(number);
			formatTypes.add(1);
			
			IPhoneCtrlEvents phoneCtrl = ((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents());
			PhoneNumberData phoneData = phoneCtrl.getPhoneNumber(number);
        			
			if(phoneData != null && phoneData.getCountryCode() > -1) 
			{
				String ext = "";
				if(!TextUtils.isEmpty(phoneData.getExtension()))
				{
					// For example, country code 1, national number 5551234567 and extension 22
					// give "15551234567X22" under 8, "5551234567X22" under 16 and "22" under 64.
					ext = "X" + phoneData.getExtension();					
				}
				String formattedPhoneNo = PhoneNumberUtils.getFormattedNumber(phoneData);
				contactIDs.add(contactID);
				phoneNumbers.add(formattedPhoneNo);
				formatTypes.add(2);

				String lookupNumber = phoneData.getLookupNumber();
				contactIDs.add(contactID);
				phoneNumbers.add(lookupNumber);
				formatTypes.add(4);
				
				String nationalNumber = phoneData.getCountryCode() + phoneData.getNationalSignificantNumber() + ext;
				contactIDs.add(contactID);
				phoneNumbers.add(nationalNumber);
				formatTypes.add(8);

				String nationalNumberWithExt = phoneData.getNationalSignificantNumber() + ext;
				contactIDs.add(contactID);
				phoneNumbers.add(nationalNumberWithExt);
				formatTypes.add(16);
				
				String subscribe = phoneData.getSubscriberNumber() + ext;
				contactIDs.add(contactID);
				phoneNumbers.add(subscribe);
				formatTypes.add(32);
				
				if(!TextUtils.isEmpty(phoneData.getExtension()))
				{
					String ext2 = phoneData.getExtension();
					contactIDs.add(contactID);
					phoneNumbers.add(ext2);
					formatTypes.add(64);
				}
			}
			else
			{			
				String sanitizedNumber = sanitizeNumber(number);
				contactIDs.add(contactID);
				phoneNumbers.add(sanitizedNumber);
				formatTypes.add(4);				
				contactIDs.add(contactID);
				phoneNumbers.add(sanitizedNumber);
				formatTypes.add(2);				
			}			
		}
	}

	@Override
	public Collection<? extends ContactData> getFavourites() {
		// Returns a shallow copy, so callers can't change mFavourites itself; returns null before
		// any favourites were computed.
		return (mFavourites != null ? (ArrayList<ContactData>) mFavourites.clone() : null);
	}

	/**
	 * Adding recomputes the contact's sort keys from first and last name and resorts the
	 * favourites list with the current sort order. Removal drops the first favourite with this id.
	 */
	@Override
	public void updateFavourites(int contactId, boolean isFavourite) {
		if(mFavourites == null)
		{
			mFavourites = new ArrayList<ContactData>();
		}
		
		ContactData foundContact = getContactById(contactId);
		if(foundContact != null)
		{
			if(isFavourite && mFavourites.contains(foundContact) == false)
			{
				mFavourites.add(foundContact);

				String firstName = foundContact.getFirstName();
				String lastName = foundContact.getLastName();

		        if(firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty())
		        {
		        	foundContact.setSortKeyPrimary(firstName + " " + lastName);
		        	foundContact.setSortKeyAlternative(lastName + ", " + firstName);
		        }
		        else if(firstName != null && (!firstName.isEmpty() || lastName == null || lastName.isEmpty()))
		        {								 
		        	if(firstName != null && !firstName.isEmpty() && lastName == null || lastName.isEmpty())
		        	{
		        		foundContact.setSortKeyPrimary(firstName);
		        		foundContact.setSortKeyAlternative(firstName);
		        	}
		        }
		        else
		        {				       
		        	foundContact.setSortKeyPrimary(lastName);
		        	foundContact.setSortKeyAlternative(lastName);
		        }

				sortContactsList(mFavourites, 0, mFavourites.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1); //display first name first
			}
			else
			{
				ContactData temp = null;
				Iterator<ContactData> iter = mFavourites.iterator();
				while(iter.hasNext())
				{
					temp = iter.next();
					if(temp.getId() == contactId)
					{
						mFavourites.remove(temp);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps contacts whose favourite flag is set, in list order.
	 */
	private ArrayList<ContactData> updateAllFavourites(ArrayList<ContactData> contactList)
	{
		ArrayList<ContactData> favourites = new ArrayList<ContactData>();
		
		for(ContactData contact : contactList)
		{
			if(contact.getFavourite() == true)
			{
				favourites.add(contact);
			}
		}
		
		return favourites;
	}
	
	private ArrayList<Integer> getAllFavouriteIds()
	{
		ArrayList<Integer> favourites = new ArrayList<Integer>();
		favourites.addAll(ContactsDB.get().getAllFavourites());
		return favourites;
	}

	/**
	 * Group row ids selected for display; -1 stands for all contacts.
	 */
	private ArrayList<Integer> mGroupsToDisplay;
	
	private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
	
	@Override
	public void requestContactsUpdate(Cursor contactsCursor)
	{
		// The cursor argument is not used; this runs the same LoadTask path as the no-argument
		// overload.
		requestContactsUpdate();
	}
	
	@Override
	public boolean isContactRcsCapable(int contactId)
	{
		// A null phone number lets the capability store check every number of the contact.
		return Controllers.get().rcsCapability.isContactRcsCapable(contactId, null);
	}

	@Override
	public boolean isContactRcsCapable(int contactId, String phoneNumber)
	{
		return Controllers.get().rcsCapability.isContactRcsCapable(contactId, phoneNumber);
	}

	@Override
	public boolean checkRcsCapability(String destination, ERcsCapability requiredCapability)
	{
		return Controllers.get().rcsCapability.checkRcsCapability(destination, null, requiredCapability);
	}
	
	@Override
	public boolean checkRcsCapability(String destination, String phoneNumber, ERcsCapability requiredCapability)
	{
		return Controllers.get().rcsCapability.checkRcsCapability(destination, phoneNumber, requiredCapability);
	}

	@Override
	public void requestAllPhonesRcsCapabilities()
	{
		// Runs only when the RCS feature is enabled.
		if(mSettingsCtrl.getBool(ESetting.FeatureRCS)){
			(new RequestAllPhonesRcsCapabilitiesAsyncTask()).execute();
		}
	}
	
	/**
	 * Gathers numbers off the main thread and passes the map to the capability store on the main
	 * thread.
	 */
	private class RequestAllPhonesRcsCapabilitiesAsyncTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<Integer>>> {
		
		@Override
		protected HashMap<String, ArrayList<Integer>> doInBackground(Void... param)
		{
			return getAllPhonesWithContactIds();
		}

		@Override
		protected void onPostExecute(HashMap<String, ArrayList<Integer>> phonesWithContactIds)
		{
			Controllers.get().rcsCapability.synchronizeAllContacts(phonesWithContactIds);
		}
	}
	
	/**
	 * Returns null without an RCS account; otherwise maps each sanitised number to the contact ids
	 * that use it, possibly repeating an id. Provider phone rows are included only when
	 * FeatureCheckAllPhonesForRcsCaps is on, and softphones always are.
	 */
	private HashMap<String, ArrayList<Integer>> getAllPhonesWithContactIds() {
		HashMap<String, ArrayList<Integer>> phonesWithContactIds = null;
		if (Controllers.get().rcsCapability.getRcsAccount() != null){
			
			phonesWithContactIds = new HashMap<String, ArrayList<Integer>>();
			
			synchronized(lock) {			
				Cursor contactCursor = null;
				Date startTime = new Date();
				try
				{

					if ( mSettingsCtrl.getBool(ESetting.FeatureCheckAllPhonesForRcsCaps) ){
					   Uri phoneAndSipUri = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					   String[] projection = {android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER};
					   String where;
					   // Up to API 10 the selection has no HAS_PHONE_NUMBER condition.
					   if (Utils.getApiLevel() <= 10){
					        
					        where = android.provider.ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?" + " OR " +
                                                    android.provider.ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
					    }
					    else{
					        
					        where = android.provider.ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "!=0" + " AND " +
	                                                "(" + android.provider.ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?" + " OR " +
                                                    	  android.provider.ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?" + ")";
					    }
					    
					    String param1 = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
					    String param2 = android.provider.ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
					    String[] selectionArgs = {param1, param2};
		
					    contactCursor = mContext.getContentResolver().query(phoneAndSipUri,
					    		                                            projection,
					    		                                            where, 
					    		                                            selectionArgs,
					    		                                            null);
					
					    if (contactCursor != null) {
					    	
					    	int contactIdIndex = contactCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
					    	int numberIndex = contactCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER);
		
					    	if (contactCursor.moveToFirst() == false)
					    	{			
					    		contactCursor.close();
					    	}
					    	else
					    	{
					    		do {
					    			Integer contactId = contactCursor.getInt(contactIdIndex);
					    			String uriString = contactCursor.getString(numberIndex);
					    			
					    			if(TextUtils.isEmpty(uriString) == false)	{
					    				uriString = Validator.getSanitizedPhoneNumber(uriString);
					    				
					    				if(TextUtils.isEmpty(uriString) == false) {
					    					ArrayList<Integer> ids = phonesWithContactIds.get(uriString);
				    						if(ids == null)	{
				    							ids = new ArrayList<Integer>();
				    							phonesWithContactIds.put(uriString, ids);
				    						}
				    						ids.add(contactId);
					    				}
					    			}	    
					    		} while (contactCursor.moveToNext());
					    	}
					    }
					}
					
					// add the softphone numbers of the contacts
					String userIdsWithSoftphones = ContactsDB.get().getUserIdsWithSoftphones();
					if(TextUtils.isEmpty(userIdsWithSoftphones) == false){						
						String[] ids = userIdsWithSoftphones.split(",");
						
						for(int i = 0; i < ids.length; i++)	{
							// A non-numeric id in the ContactsDB string throws
							// NumberFormatException and ends the gathering.
							int userId = Integer.parseInt(ids[i]);							
							
							final ArrayList<ContactDataPhoneNumberPair> allSoftphonesForUser = ContactsDB.get().getAllSoftphonesForUser(userId);
							final ArrayList<String> allNumbersOnSoftPhonesForUser = new ArrayList<String>();
							
							for (ContactDataPhoneNumberPair contactDataPhoneNumberPair : allSoftphonesForUser) {
								allNumbersOnSoftPhonesForUser.add(contactDataPhoneNumberPair.phoneNumber.getNumber());
							}
							
							for (String localPhoneNumberToCheck : allNumbersOnSoftPhonesForUser) {
								localPhoneNumberToCheck = Validator.getSanitizedPhoneNumber(localPhoneNumberToCheck);						
								if(TextUtils.isEmpty(localPhoneNumberToCheck) == false) {
									ArrayList<Integer> localIds = phonesWithContactIds.get(localPhoneNumberToCheck);
									if(localIds == null)	{
										localIds = new ArrayList<Integer>();
				    					phonesWithContactIds.put(localPhoneNumberToCheck, localIds);
				    				}
				    				localIds.add(userId);
								}     	
							}
						}							
					}
				} finally {
					if (contactCursor != null && contactCursor.isClosed() == false) {
						contactCursor.close();
						contactCursor = null;
					}
				}
				Date endTime = new Date();
			}
		}
		return phonesWithContactIds;
	}
	
	@Override
	public ArrayList<String> getContactGroups()
	{
		// Distinct group titles, in the iteration order of the HashMap.
		ArrayList<String> ret = new ArrayList<String>();
		HashSet<String> groups = new HashSet<String>();
		
		if(mContactGroups != null)
		{
			for(String group : mContactGroups.values())
			{
				if(!groups.contains(group))
				{
					ret.add(group);
					groups.add(group);
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void setGroupsForDisplay(ArrayList<String> groupNames)
	{
		// Maps each name, ignoring case, to every group id with that title; the all-contacts
		// resource string maps to -1. Then refreshes the filtered list.
		if(mGroupsToDisplay != null)
			mGroupsToDisplay = null;
		mGroupsToDisplay = new ArrayList<Integer>();
		
		for(String nextNameToDisplay : groupNames)
		{
			//all contacts group
			if(nextNameToDisplay.equalsIgnoreCase(Utils.getResourceString("tAllContactsGroup")))
				mGroupsToDisplay.add(-1);
			else
			{
				// mContactGroups must be loaded for any name other than all contacts.
				for(Integer nextGroupID : mContactGroups.keySet())
				{
					if(mContactGroups.get(nextGroupID).equalsIgnoreCase(nextNameToDisplay))
						mGroupsToDisplay.add(nextGroupID);
				}
			}
		}
		
		refreshGroupsFilteredContacts();
	}
	
	@Override
	public ArrayList<String> getGroupsForDisplay()
	{
		// Maps selected ids back to titles without repeats; -1 becomes the all-contacts resource
		// string.
		ArrayList<String> groups = new ArrayList<String>();
		
		if(mGroupsToDisplay != null && mContactGroups != null)
		{
			for(Integer groupID : mGroupsToDisplay)
			{
				String groupName;
				if(groupID == -1)		//-1 -> ALL CONTACTS
					groupName = Utils.getResourceString("tAllContactsGroup");
				else
					groupName = mContactGroups.get(groupID);
			
				if(!groups.contains(groupName))
					groups.add(groupName);
			}
		}
		
		return groups;
	}
	
	/**
	 * Contacts shown for the selected groups; refreshed by refreshGroupsFilteredContacts.
	 */
	private ArrayList<ContactData> mGroupsFilteredContacts;
	/**
	 * Group row id to title, loaded with the contacts cursor when groups are enabled.
	 */
	private HashMap<Integer, String> mContactGroups;
	/**
	 * Contact id to its group row ids; read when list rows are converted.
	 */
	private HashMap<Integer, List<Integer>> mContactGroupMap;
	/**
	 * Favourite contacts in list order, recomputed after each list build.
	 */
	private ArrayList<ContactData> mFavourites;	
	
	@Override
	public boolean isBuggyOs()
	{
		String osReleaseNumber = android.os.Build.VERSION.RELEASE;
		Log.d(TAG, "Build version release code: " + osReleaseNumber);
				
		final String buggyOsReleaseNumbers[] = 
			{
					"4.2.2",
					"4.4",
					"4.4.0",
					"4.4.1",
					"4.4.2",
					"4.4.3",
					"4.4.4",
					"4.4.5",
					"6.0",
					"6.0.1"
				};
		
		// Exact match of Build.VERSION.RELEASE against the list: "4.4.2" returns true, "4.4.6"
		// returns false.
		return Arrays.asList(buggyOsReleaseNumbers).contains(osReleaseNumber);				
	}	
		
	@Override
	public void initDeviceContactOrder(boolean forceSort)
	{
		// Copies the device's contact display and sort order from Settings.System into the app
		// settings and resorts when they differed or forceSort is set. If reading fails, the app
		// values stay and the order buttons are enabled.
		ISettingsCtrlActions settings = Controllers.get().settings;
		boolean deviceSortOrderHasChanged = false;
		
		int devicePrimarySortOrderSetting = 1;
		int deviceAlternativeSortOrderSetting = 1;
		
		try{
				// Settings.System.getInt without a default throws when the setting is absent,
				// which leads to the catch block.
				devicePrimarySortOrderSetting = Settings.System.getInt(
								mContext.getContentResolver(), 
                        		"android.contacts.DISPLAY_ORDER");

				deviceAlternativeSortOrderSetting = Settings.System.getInt(
						mContext.getContentResolver(), 
						"android.contacts.SORT_ORDER");
			
				int applicationPrimarySortOrderSetting = settings.getInt(ESetting.ContactDisplayOrder);
				int applicationAlternativeSortOrderSetting = settings.getInt(ESetting.ContactSortOrder);

				// The order counts as changed only when either value differs from the stored app
				// setting.
				deviceSortOrderHasChanged = !((devicePrimarySortOrderSetting == applicationPrimarySortOrderSetting) && 
												(deviceAlternativeSortOrderSetting == applicationAlternativeSortOrderSetting));
				
				settings.set(ESetting.ContactDisplayOrder, devicePrimarySortOrderSetting);
				settings.set(ESetting.ContactSortOrder, deviceAlternativeSortOrderSetting);
		}
		catch(Exception ex)
		{
			Log.d(TAG, "Failed to get contact order setting - " + ex);
			settings.set(ESetting.EnableContactOrderButtons, true);
		}																							
		Log.d(TAG, "Contact display order is " + devicePrimarySortOrderSetting);
		Log.d(TAG, "Contact sort order is " + deviceAlternativeSortOrderSetting);
		
		//init the display format defined in config 
		Utils.initContactOrder(settings.getInt(ESetting.ContactDisplayOrder), settings.getInt(ESetting.ContactSortOrder));
		
		// On the failure path deviceSortOrderHasChanged stays false, so only forceSort triggers
		// the resort.
		if(forceSort || deviceSortOrderHasChanged)
		{
			Controllers.get().contacts.resortList();
		}
	}
	
	private ContactFullInfo mAboutToViewContact;
	/**
	 * Log tag for this class.
	 */
	private static final String TAG = "ContactsController_new";
	
	@Override
	public void setAboutToViewContact(ContactFullInfo contact)
	{
		// Keeps the reference for later retrieval through getAboutToViewContact.
		mAboutToViewContact = contact;
	}
	
	@Override
	public ContactFullInfo getAboutToViewContact()
	{
		return mAboutToViewContact;
	}
		
	/**
	 * Under lock, refills the filtered list with all contacts when no groups are selected or -1 is
	 * among them; otherwise it holds the contacts belonging to at least one selected group. Each
	 * contact's getGroups must be non-null on the group path.
	 */
	private void refreshGroupsFilteredContacts()
	{
		synchronized(lock)
		{
			if(mGroupsFilteredContacts != null)
				mGroupsFilteredContacts.clear();
			else
				mGroupsFilteredContacts = new ArrayList<ContactData>();
	
			if(mGroupsToDisplay == null || mGroupsToDisplay.isEmpty() || mGroupsToDisplay.contains(-1))
				mGroupsFilteredContacts.addAll(mContacts);
			else if(mContacts != null)
			{
				for(ContactData data : mContacts)
				{
					for(Integer groupID : mGroupsToDisplay)
					{
						if(data.getGroups().contains(groupID))
						{
							mGroupsFilteredContacts.add(data);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public TrieWrapperWrapper getPhoneNumbersTrie()
	{
		// Returns the live trie, which is null until the first phone-number build.
		return mPhoneNumbers;
	}
	
	@Override
	public String getSortOrderQuery()
	{
		// display_name is used without Honeycomb; otherwise sort_key_alt when the contact sort
		// order is 2, and sort_key for any other value. The else binds to the inner if.
		String sortOrder = "display_name";
		
		if(ContactsQuery.HAS_HONEYCOMB)
			if(Utils.getContactSortOrder() == 2)
				sortOrder = "sort_key_alt";
			else
				sortOrder = "sort_key";

		return sortOrder;
	}	
	//INTERFACE IMPL END
	//==============================================================================================================	
}
