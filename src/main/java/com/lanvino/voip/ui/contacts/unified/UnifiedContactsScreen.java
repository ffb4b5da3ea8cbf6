/*
 * Shows one contacts screen whose tab row switches a single RecyclerView between device contacts,
 * buddies, friends and a directory-style tab backed by directory, LDAP or Broadworks data. A tab
 * click or lifecycle step calls setCurrentFilterType, which saves the scroll position of the old
 * tab, detaches the adapter and hands the new type to the presenter. When the presenter reports
 * FILTER_TYPE_CHANGED, onPresenterEvent runs initialize(), which rebuilds adapter, toolbar
 * spinner, item listeners and the list/empty/progress visibilities in that order. Other presenter
 * events refresh or rebuild the current list, and the search watcher routes typed text to
 * in-memory filtering, a cursor re-query, a directory search or a delayed LDAP search. The
 * presenter and event bus subscriptions exist only between onStart and onStop, and onDestroy drops
 * the presenter after cancelling any pending LDAP search.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents.EFriendFilterType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.provider.ContactListAdapter;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.indexer.SectioningFinishedListener;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter.EContactsFilterType;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter.Events;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.good.gd.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Tabbed contacts screen that observes its presenter, listens to tab clicks, receives
 * index-sectioning results from the letter scroller and receives permission results for the
 * contact read and write requests it makes.
 */
public class UnifiedContactsScreen
	extends BaseScreen
	implements 
	View.OnClickListener, 
	SectioningFinishedListener,
	IPermissionCallback,
	IPresenterObserver<UnifiedContactsScreenPresenter>
	{

	private static final String TAG = UnifiedContactsScreen.class.getSimpleName();

	@Inject(id = R.id.screen_toolbar_left)
	private Toolbar mToolbar;	

	/**
	 * Row holding the tabs; setFilterBarVisibility shows it only when at least two tabs are
	 * visible, and onSearchHandlerEvent slides it away together with the list.
	 */
	@Inject(id = R.id.unified_contacts_screen_tabs_layout, back = ESetting.ColorNavBar, tag = 5)
	private ViewGroup mFilterBar;

	@Inject(col = false, id = R.id.unified_contacts_screen_contacts_tab)
	private TextView mContactsTab;
	@Inject(col = false, id = R.id.unified_contacts_screen_buddies_tab)
	private TextView mBuddiesTab;
	@Inject(col = false, id = R.id.unified_contacts_screen_friends_tab)
	private TextView mFriendsTab;
	@Inject(col = false, id = R.id.unified_contacts_screen_directory_tab)
	private TextView mDirectoryTab;

	/**
	 * Accept-all and decline-all buttons live in mButtonsLayout, which setupVisibilities shows
	 * only in request mode with more than one request listed.
	 */
	@Inject(id = R.id.unified_contacts_screen_accept_all, back = ESetting.ColorBrandTint, inv = true, fade = true, tag = 8)
	private TextView mAcceptAll;
	@Inject(id = R.id.unified_contacts_screen_decline_all, back = ESetting.ColorBrandTint, inv = true, fade = true, tag = 8)
	private TextView mDeclineAll;
	@Inject(col = false, id = R.id.unified_contacts_screen_buttons_layout)
	private ViewGroup mButtonsLayout;

    /**
     * Letter index beside the list; kept hidden until onSectionsReady reports that sectioning of
     * the current data has finished.
     */
    @Inject(id = R.id.unified_contacts_screen_letter_scroller)
    private IndexLettersView mIndexLetterScroller;

	// list
	@Inject(id = R.id.unified_contacts_screen_list_container)
	private ViewGroup mListContainer;

	@Inject(col = false, id = R.id.unified_contacts_screen_recycler_view)
	private RecyclerView mRecyclerView;

    /**
     * Bubble that shows the letter under the finger while dragging on the index; repositioned on
     * every drag step and shown only between finger down and finger up.
     */
    @Inject(id = R.id.unified_contacts_screen_touchedLetter, back = ESetting.ColorBrandTint, inv = true, fade = true, tag = 8)
    private TextView mTouchedIndexLetter;

	/**
	 * Shown in place of the list for the no-permission, loading and empty cases, with the progress
	 * bar visible only while loading.
	 */
	@Inject(col = false, id = R.id.unified_contacts_screen_empty)
	private ViewGroup mEmptyContainer;
	
	@Inject(col = false, id = R.id.unified_contacts_screen_empty_text)
	private TextView mEmptyText;

	@Inject(col = false, id = R.id.unified_contacts_screen_empty_progress)
	private ProgressBar mEmptyProgress;

    /**
     * Search box handler; mSearchWatcher is attached to it, and the scroll listener locks its
     * keyboard while the list moves.
     */
    private ElevatedSearchHandler   mElevatedSearchHandler;

	private PatchedLinearLayoutManager mLinearLayoutManager;

	/**
	 * Kept in a field because setupListeners clears all scroll listeners and must add this one
	 * back.
	 */
	private RecyclerView.OnScrollListener mKeyboardScrollListener;

	/**
	 * Saved scroll positions for the contacts, buddies and friends tabs only; the directory, LDAP
	 * and Broadworks lists always start from the top when rebuilt.
	 */
	private Parcelable mContactsState;
	private Parcelable mBuddiesState;
	private Parcelable mFriendsState;

	/**
	 * Key under which the active filter type is stored in the screen state.
	 */
	private static final String CURRENT_FILTER = "CURRENT_FILTER";

	private UnifiedContactsScreenPresenter mContactsScreenPresenter;

	/**
	 * All four tab views; colorActiveTab reorders the entries, but the list always keeps the same
	 * four views, so the visible-tab count is unaffected.
	 */
	private final List<TextView> mAllTabs = new LinkedList<TextView>();

	/**
	 * Listeners kept so onStop can dismiss their dialogs; request and Broadworks listeners are
	 * created as locals in setupListeners and are not kept here.
	 */
	private ContactListListeners mContactClickListener;
	private BuddyListListeners mBuddyClickListener;
	private GbFriendsListListeners mGbFriendsClickListener;
	private GbDirectoryListListeners mGbDirectoryClickListener;
    private LdapListListeners mLdapClickListener;

	/**
	 * Adapter for the active tab; null while the contacts cursor is still being requested or when
	 * the filter type is UNKNOWN.
	 */
	private AbstractRecyclerAdapter mAdapter;
	
	/**
	 * Pixel sizes read once in onCreate and used to place the touched-letter bubble.
	 */
	private int mTouchedIndexLetterPaddingInPixels;
    private int mTouchedIndexLetterSizeInPixels;

	/**
	 * Spinner entry positions; the requests entry at position 2 exists only when setupSpinner
	 * found buddy requests and added a third entry.
	 */
	private static final int SPINNER_POSITION_ALL_BUDDIES = 0;
	private static final int SPINNER_POSITION_ONLINE_BUDDIES = 1;
	private static final int SPINNER_POSITION_REQUESTS = 2;

	/**
	 * Collects the four tab views in a fixed starting order for recoloring and for counting
	 * visible tabs.
	 */
	public UnifiedContactsScreen(MainActivity activity){
		super(activity);

		mAllTabs.add(mContactsTab);
		mAllTabs.add(mBuddiesTab);
		mAllTabs.add(mFriendsTab);
		mAllTabs.add(mDirectoryTab);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.unified_contacts_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.UnifiedContactsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	/**
	 * Sets up views that stay for the screen's lifetime; tab visibility here is only a default
	 * that onStart refines through setDirTabVisibility and setBuddiesTabVisibility.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();

		mToolbar.setTitle(getMainActivity().getString(R.string.tContacts));

		mFriendsTab.setVisibility(View.GONE);
		mDirectoryTab.setVisibility(View.GONE);

		// With genbandEnabled the friends tab replaces the buddies tab; the directory tab stays
		// hidden until account checks allow it.
		if (Controllers.get().settings.genbandEnabled()) {
			mBuddiesTab.setVisibility(View.GONE);
			mFriendsTab.setVisibility(View.VISIBLE);
		}

		mContactsTab.setOnClickListener(this);
		mBuddiesTab.setOnClickListener(this);
		mFriendsTab.setOnClickListener(this);
		mDirectoryTab.setOnClickListener(this);
	
		mRecyclerView.setHasFixedSize(true);
		mLinearLayoutManager = new PatchedLinearLayoutManager(getMainActivity());
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		
		mTouchedIndexLetterPaddingInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        mTouchedIndexLetterSizeInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.icon_size_normal);

        // Maps the finger position on the index to a letter and list position. Example with a
        // 27-letter alphabet: yPercent 0.5 gives floor(13.5) = 13, while yPercent 1.0 gives 27,
        // which is clamped to the last index 26.
        mIndexLetterScroller.setDragListener(new DragListener(){

			@Override
			public void onFingerDrag(float yPercent) {
                // Drags are ignored while no adapter is set, for example while the contacts cursor
                // loads.
                if(mAdapter!=null){

                    int indexBarHeight = mIndexLetterScroller.getHeight();

                    int index = (int) Math.floor(mIndexLetterScroller.getAlphabet().length()*yPercent);

                    if(index>=mIndexLetterScroller.getAlphabet().length())
                        index = mIndexLetterScroller.getAlphabet().length()-1;

                    RelativeLayout.LayoutParams txvTouchedIndexLetterNewParams = new RelativeLayout.LayoutParams(mTouchedIndexLetterSizeInPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Centers the bubble on the finger and keeps it inside the list. Example: bar
                    // height 800, yPercent 0.5, bubble height 40 gives 400 − 20 = 380; near the
                    // top a negative value becomes 0.
                    int topMargin = (int) Math.floor(indexBarHeight*yPercent)-mTouchedIndexLetter.getHeight()/2;
                    // Places the bubble to the left of the index bar, separated from it by the
                    // normal spacing.
                    int leftMargin = mRecyclerView.getWidth()-mTouchedIndexLetter.getWidth()-mIndexLetterScroller.getWidth()-mTouchedIndexLetterPaddingInPixels;
                    if(topMargin<0){
                        topMargin = 0;
                    }
                    else if(topMargin>mRecyclerView.getHeight()-mTouchedIndexLetter.getHeight()){
                        topMargin = mRecyclerView.getHeight()-mTouchedIndexLetter.getHeight();
                    }
                    txvTouchedIndexLetterNewParams.setMargins(leftMargin,topMargin,0,0);

                    mTouchedIndexLetter.setLayoutParams(txvTouchedIndexLetterNewParams);

                    char indexLetter = mIndexLetterScroller.getAlphabet().charAt(index);

                    mTouchedIndexLetter.setText(Character.toString(indexLetter));

                    // The list position comes from the scroller's own height-to-position mapping,
                    // not from the letter index computed above.
                    mLinearLayoutManager.scrollToPosition(mIndexLetterScroller.getPositionForHeight(yPercent));
                }
			}
        });

        // Shows the bubble on finger down and hides it on finger up; returning false leaves the
        // event unconsumed so the scroller's own touch handling, which drives the drag listener,
        // still runs.
        mIndexLetterScroller.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    Log.d("LOG_TAG", "Down: "+mTouchedIndexLetter.getText().toString());

                    mTouchedIndexLetter.setVisibility(View.VISIBLE);
                    mTouchedIndexLetter.bringToFront();

                }
                else if(event.getAction()==MotionEvent.ACTION_UP){
                    Log.d("LOG_TAG", "Up: "+mTouchedIndexLetter.getText().toString());

                    mTouchedIndexLetter.setVisibility(View.GONE);
                }
                return false;
            }
        });

		AnimationUtils.clear();

        mElevatedSearchHandler = new ElevatedSearchHandler(this);

		mContactsScreenPresenter = new UnifiedContactsScreenPresenter(getMainActivity());

		// While the list is dragged or settling, the keyboard is hidden and the search handler's
		// keyboard locked; any other state unlocks it again.
		mRecyclerView.addOnScrollListener(mKeyboardScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				switch (newState) {

					case RecyclerView.SCROLL_STATE_DRAGGING:
					case RecyclerView.SCROLL_STATE_SETTLING:
						// hide keyboard
						Utils.hideKeyboardFromActivity(getMainActivity());
						mElevatedSearchHandler.lockKeyboard();
						break;

					default:
						mElevatedSearchHandler.unlockKeyboard();
						break;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
		});

		// Device contact ordering starts only with READ_CONTACTS already granted; otherwise the
		// grant path in onRequestPermissionsResult starts it.
		if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS)) {  // READ CONTACTS
			Controllers.get().contacts.initDeviceContactOrder(true);
		}

	}

	/**
	 * Re-attaches the screen each time it becomes visible and rebuilds the active tab.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Asks for READ_CONTACTS only when the contacts tab is or will become active, UNKNOWN
		// falling back to contacts below; the result returns with request code 103.
		if (((getPresenter().getCurrentFilterType() == EContactsFilterType.UNKNOWN) ||
				(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS))
				&& !PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS)) {   // READ CONTACTS

			PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.READ_CONTACTS, 103, Utils.getResourceString("tPermissionContacts"), this);
		}

		// Pending new requests switch the screen to the buddies or friends requests view before
		// the normal tab restore below.
		if (getPresenter().isNewBuddyRequestsAvailable()) {
			handleNewRequests();
		}

		mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);

		// Subscribing before the filter is re-applied below lets the presenter's events from that
		// call reach onPresenterEvent.
		mContactsScreenPresenter.subscribe(this);

		EventBus.get().register(this);

		// Re-applies the stored filter so the list is rebuilt; UNKNOWN, left by onSaveScreenState
		// when no state was restored, falls to the default and opens the contacts tab.
		switch (getPresenter().getCurrentFilterType()) {
			case BUDDIES:
				setCurrentFilterType(EContactsFilterType.BUDDIES);
				break;
			case FRIENDS:
				setCurrentFilterType(EContactsFilterType.FRIENDS);
                break;
            case DIRECTORY:
				setCurrentFilterType(EContactsFilterType.DIRECTORY);
                break;
            case LDAP:
				setCurrentFilterType(EContactsFilterType.LDAP);
                break;
            case BROADWORKS:
                setCurrentFilterType(EContactsFilterType.BROADWORKS);
                break;
            case CONTACTS:
			default:
				setCurrentFilterType(EContactsFilterType.CONTACTS);
		}

		// Null makes setDirTabVisibility check the primary account; these checks can move the user
		// off a tab that is no longer available.
		setDirTabVisibility(null);
		setBuddiesTabVisibility();
		setFilterBarVisibility();

        // Pan mode lasts only while the screen is started; onStop resets the soft input mode.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	}

	/**
	 * Undoes onStart: stops presenter and bus delivery, keeps the current scroll position for the
	 * next visit and closes any dialog a list listener opened.
	 */
	@Override
	protected void onStop() {
		mContactsScreenPresenter.unsubscribe();

		EventBus.get().unregister(this);

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		saveCurrentLayoutState();

		if (mContactClickListener != null) {
			mContactClickListener.dismissDialogs();
		}

		if (mBuddyClickListener != null) {
			mBuddyClickListener.dismissDialogs();
		}

		if (mGbFriendsClickListener != null) {
			mGbFriendsClickListener.dismissDialogs();
		}

		if (mGbDirectoryClickListener != null) {
			mGbDirectoryClickListener.dismissDialogs();
		}

        if (mLdapClickListener != null) {
            mLdapClickListener.dismissDialogs();
        }

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A pending LDAP search runnable calls getPresenter(), which is null after this method, so
		// it is removed first.
		mLdapSearchHandler.removeCallbacks(mLdapSearch);
		super.onDestroy();
		mContactsScreenPresenter.onDestroy();
		mContactsScreenPresenter = null;
	}

	/**
	 * Stores the active type and then resets it to UNKNOWN; UNKNOWN skips the menu refresh in
	 * setCurrentFilterType and is replaced again by onRestoreScreenState or the default in
	 * onStart.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		state.setData(CURRENT_FILTER, getPresenter().getCurrentFilterType());
		
		// reset the filter until the saved one is restored
		setCurrentFilterType(EContactsFilterType.UNKNOWN);
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		if(state != null) {
			setCurrentFilterType((EContactsFilterType)state.getData(CURRENT_FILTER));
		}
	}

	/**
	 * Hides search and add in the buddies and friends tabs while their requests adapter is in use;
	 * every other tab gets search, and every tab except DIRECTORY also gets an add item labelled
	 * for buddies or contacts.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		EContactsFilterType currentFilterType = getPresenter().getCurrentFilterType();

		boolean showMenuItems = (currentFilterType != EContactsFilterType.BUDDIES && currentFilterType != EContactsFilterType.FRIENDS) 
			|| 
				(!getPresenter().useRequestsAdapter());

		if(showMenuItems) {
			MenuItem item = menu.add(Menu.NONE, R.id.miSearch, Menu.NONE, R.string.tSearch);
			item.setIcon(recolorForToolbar(R.drawable.search_icon));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if(currentFilterType != EContactsFilterType.DIRECTORY) {
				item = menu.add(Menu.NONE, R.id.miAddContact, Menu.NONE, (currentFilterType == EContactsFilterType.BUDDIES) ? R.string.tAddBuddy : R.string.tAddContact);
				item.setIcon(recolorForToolbar(R.drawable.icon_add));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Search prefills the current query only on the directory tab; add dispatches by tab type,
	 * with permission requests returning through onRequestPermissionsResult.
	 */
	@SuppressWarnings("deprecation")
    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;

        if (item.getItemId() == R.id.miSearch) {
        	
			// On the directory tab the handler is opened with the current query and false;
			// elsewhere with empty text and true.
			mElevatedSearchHandler.open(
					getPresenter().isDirectoryTabActive() ? getPresenter().getSearchQuery() : "",
							!getPresenter().isDirectoryTabActive());
			
        } else if (item.getItemId() == R.id.miAddContact) {

			if (getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES) {

				new BuddyCreationHandler(getMainActivity()).handleAddBuddy();

			} else if (getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS) {

				// Without WRITE_CONTACTS the request uses code 111, whose grant later calls
				// addNewContact.
				if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {  // WRITE CONTACTS
					addNewContact();
				} else {
					PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 111, getMainActivity().getString(R.string.tPermissionContacts), this);   // WRITE CONTACTS
				}

				// For the contacts tab the result comes from the base class rather than being
				// true.
				consume = super.onOptionsItemSelected(item);

			} else if (getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS) {

				Presence presence = Controllers.get().presence.getPresence();
				Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();

				// A missing presence is treated like offline, so no friend can be added until a
				// presence exists and is online.
				if(presence == null || presence.isStatusOffline()) {
					CustomToast.makeCustText(getMainActivity(), R.string.tCantAddFriendWhileOfflineMsg, Toast.LENGTH_LONG).show();
				} else if(primaryAccount != null && primaryAccount.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)) {
					ContactFullInfo contact = new ContactFullInfo();
					getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
				} else if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {  // WRITE CONTACTS
					addNewSipBuddy();
				} else {
					// Code 124 makes a later grant call addNewSipBuddy.
					PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 124, getMainActivity().getString(R.string.tPermissionContacts), this);   // WRITE CONTACTS
				}
			} else {
				consume = super.onOptionsItemSelected(item);
			}
		} else {
			consume = super.onOptionsItemSelected(item);
		}

		return consume;
	}

	/**
	 * Hands an empty contact to the shared UI controller as a NORMAL entry and opens the contact
	 * editor in the details container.
	 */
	private void addNewContact() {

		ContactFullInfo contactFullInfo = new ContactFullInfo();

		IContactsUICtrlEvents uiCtrlEvents = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		uiCtrlEvents.setContactForScreens(contactFullInfo);
		uiCtrlEvents.setContactType(ContactEditScreen.ContactEditScreenType.NORMAL);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}

	/**
	 * Same flow as addNewContact but marks the editor type SIP_BUDDY.
	 */
	private void addNewSipBuddy() {
		ContactFullInfo contactFullInfo = new ContactFullInfo();
		IContactsUICtrlEvents uiCtrlEvents = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		uiCtrlEvents.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
		uiCtrlEvents.setContactForScreens(contactFullInfo);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.unified_contacts_screen_contacts_tab:

			setCurrentFilterType(EContactsFilterType.CONTACTS);

			break;
		case R.id.unified_contacts_screen_buddies_tab:

			setCurrentFilterType(EContactsFilterType.BUDDIES);

			break;
		case R.id.unified_contacts_screen_friends_tab:

			setCurrentFilterType(EContactsFilterType.FRIENDS);

			break;
		// One directory tab serves three back ends in fixed priority: genbandEnabled gives
		// DIRECTORY, then Broadworks, then LDAP when both its feature flag and setting are on;
		// with none enabled the click does nothing.
		case R.id.unified_contacts_screen_directory_tab:
			
			if(Controllers.get().settings.genbandEnabled()) {
				
				setCurrentFilterType(EContactsFilterType.DIRECTORY);
				// Reopens search with the last directory or LDAP text so the earlier query is
				// visible again.
				mElevatedSearchHandler.open(mLdapSearchText, false);
				
			} else if(Controllers.get().settings.isBroadworksEnabled()){

                setCurrentFilterType(EContactsFilterType.BROADWORKS);

            } else if (Controllers.get().settings.getBool(ESetting.FeatureLdap) && Controllers.get().settings.ldapEnabled()) {

                setCurrentFilterType(EContactsFilterType.LDAP);
                mElevatedSearchHandler.open(mLdapSearchText, false);
            }

			break;
		default:
			break;
		}
	}

	/**
	 * The order matters: the scroll position is saved under the old type before the presenter
	 * switches, because saveCurrentLayoutState reads the presenter's current type. The watcher is
	 * detached until the end so any text change during the switch is not routed to the outgoing
	 * adapter, and the list stays empty until initialize() attaches a new adapter.
	 */
	private void setCurrentFilterType(EContactsFilterType type) {
		mElevatedSearchHandler.removeTextChangedListener(mSearchWatcher);
		mElevatedSearchHandler.unlockKeyboard();
		saveCurrentLayoutState();
		mRecyclerView.setAdapter(null);

		getPresenter().setCurrentFilterType(type);

		// UNKNOWN is only a temporary state from onSaveScreenState, so the menu is not rebuilt for
		// it.
		if(type != EContactsFilterType.UNKNOWN) {
			getMainActivity().invalidateOptionsMenu();
		}

		mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);
	}

	/**
	 * Adapter comes first because the spinner-independent listener and visibility steps both read
	 * mAdapter.
	 */
	private void initialize() {
		setupAdapter();
		setupSpinner();
		setupListeners();
		setupVisibilities();
	}

	/**
	 * Creates the adapter and data provider for the active tab and restores that tab's saved
	 * scroll position where one exists; the DIRECTORY, LDAP and BROADWORKS branches also hide the
	 * toolbar spinner.
	 */
	@SuppressWarnings("deprecation")
	private void setupAdapter() {
		switch (getPresenter().getCurrentFilterType()) {
		
		
		
		case BUDDIES:
			// The presenter decides between the normal buddy list and the requests list; requests
			// come from the presence controller's provider.
			if(getPresenter().useBuddyAdapter()) {
				mAdapter = new BuddyListAdapter(mRecyclerView, R.layout.buddy_list_item_new);
				mAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());
			} else if(getPresenter().useRequestsAdapter()) {
				mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
				mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
			}

			mRecyclerView.setAdapter(mAdapter);

			if(mBuddiesState != null) {
				mLinearLayoutManager.onRestoreInstanceState(mBuddiesState);
			}

			break;
		case FRIENDS:
			if(getPresenter().useBuddyAdapter()) {
				mAdapter = new GbFriendsListAdapter(mRecyclerView, mContactsScreenPresenter.getImageLoader());
				mAdapter.setDataProvider(Controllers.get().genbandContact.getFriendsDataProvider());
			} else if(getPresenter().useRequestsAdapter()) {
				mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
				mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
			}

			if(mFriendsState != null) {
				mLinearLayoutManager.onRestoreInstanceState(mFriendsState);
			}

			mRecyclerView.setAdapter(mAdapter);

			break;
		case DIRECTORY:
			mAdapter = new GbDirectoryListAdapter(mRecyclerView);
			mAdapter.setDataProvider(Controllers.get().genbandContact.getDirectoryDataProvider());
			
			mToolbar.hideSpinner();	
			mRecyclerView.setAdapter(mAdapter);

			break;
		case LDAP:
				mAdapter = new LdapListAdapter(mRecyclerView);
				mAdapter.setDataProvider(Controllers.get().ldapContact.getDataProvider());

				mToolbar.hideSpinner();
				mRecyclerView.setAdapter(mAdapter);

			break;
			case BROADWORKS:
				mAdapter = new BroadworksListAdapter(mRecyclerView);
				mAdapter.setDataProvider(Controllers.get().broadworksContacts.getDataProvider());

				mToolbar.hideSpinner();
				mRecyclerView.setAdapter(mAdapter);

				break;
		case CONTACTS:
			// Without a cursor, no adapter is set and a request is made. CURSOR_LOADED later calls initialize()
			// again to build the adapter.
			if(getPresenter().getCursor() != null){
				mAdapter = createContactsAdapter(getPresenter().getCursor());
			}
			else{
				mAdapter = null;
				getPresenter().requestCursor();
			}

			mRecyclerView.setAdapter(mAdapter);

			if(mContactsState != null){
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);
			}

			break;
			
		// UNKNOWN ends here with no adapter attached.
		default:
			mToolbar.hideSpinner();
			mAdapter = null;
			mRecyclerView.setAdapter(mAdapter);
			break;
		}
	}

	/**
	 * Does nothing without an adapter; each tab gets its own listener object, and request mode
	 * also wires the accept-all and decline-all buttons to the same listener.
	 */
	private void setupListeners() {
		if(mAdapter != null) {
			// This removes every scroll listener and re-adds the keyboard one added in onCreate. As
			// a result, repeated setups never stack copies of the friends listener.
			mRecyclerView.clearOnScrollListeners();
			mRecyclerView.addOnScrollListener(mKeyboardScrollListener);

			switch (getPresenter().getCurrentFilterType()) {
			case BUDDIES:
				if (getPresenter().useBuddyAdapter()) {
					mBuddyClickListener = new BuddyListListeners(getMainActivity(), mAdapter);
					mAdapter.setOnItemClickListener(mBuddyClickListener);
					mAdapter.setOnItemLongClickListener(mBuddyClickListener);
				} else if (getPresenter().useRequestsAdapter()) {
					BuddyRequestListListeners buddyRequestListener = new BuddyRequestListListeners(getMainActivity(), mAdapter);
					mAdapter.setOnItemClickListener(buddyRequestListener);
					mAcceptAll.setOnClickListener(buddyRequestListener);
					mDeclineAll.setOnClickListener(buddyRequestListener);
				}

				break;
			case FRIENDS:
				if (getPresenter().useBuddyAdapter()) {
					mGbFriendsClickListener = new GbFriendsListListeners(getMainActivity(), mAdapter);
					mAdapter.setOnItemClickListener(mGbFriendsClickListener);
					mAdapter.setOnItemLongClickListener(mGbFriendsClickListener);

					addFriendsScrollListener();

				} else if (getPresenter().useRequestsAdapter()) {
					BuddyRequestListListeners buddyRequestListener = new BuddyRequestListListeners(getMainActivity(), mAdapter);
					mAdapter.setOnItemClickListener(buddyRequestListener);
					mAcceptAll.setOnClickListener(buddyRequestListener);
					mDeclineAll.setOnClickListener(buddyRequestListener);
				}

				break;
			case DIRECTORY:
				mGbDirectoryClickListener = new GbDirectoryListListeners(getMainActivity(), mAdapter);
				mAdapter.setOnItemClickListener(mGbDirectoryClickListener);
				mAdapter.setOnItemLongClickListener(mGbDirectoryClickListener);

				break;
            case LDAP:
                mLdapClickListener = new LdapListListeners(getMainActivity(), mAdapter);
                mAdapter.setOnItemClickListener(mLdapClickListener);

                break;
            case BROADWORKS:
                // The cast relies on setupAdapter having built a BroadworksListAdapter for this
                // type.
                BroadworksListListeners broadworksListListeners = new BroadworksListListeners(getMainActivity(), (BroadworksListAdapter)mAdapter);
                mAdapter.setOnItemClickListener(broadworksListListeners);

            break;
			case CONTACTS:
				mContactClickListener = new ContactListListeners(getMainActivity(), mAdapter);
				mAdapter.setOnItemClickListener(mContactClickListener);
				mAdapter.setOnItemLongClickListener(mContactClickListener);

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Computes permission, loading and empty flags for the active tab, then shows exactly one of:
	 * no-permission message, progress with loading text, empty message, or the list. Permission
	 * wins over loading, so contacts without permission show the message even though the cursor is
	 * null.
	 */
	private void setupVisibilities() {
		boolean isListEmpty = false;
		boolean isLoading = false;
		boolean isPermitted = true;

		mButtonsLayout.setVisibility(View.GONE);

		switch (getPresenter().getCurrentFilterType()) {
		case BUDDIES:
			colorActiveTab(mBuddiesTab);
			isLoading = Controllers.get().buddy.isBuddyLoadingInProgress();

			// A non-empty search query hides the buddies loading state so search results or a
			// no-results text show instead.
			if(getPresenter().getSearchQuery() != null && !getPresenter().getSearchQuery().isEmpty()) {
				isLoading = false;
			}

			isListEmpty = (mAdapter.getItemCount() == 0);

			if (getPresenter().useRequestsAdapter()) {
				// More than one request shows the bulk buttons and cancels the loading state.
				if(mAdapter.getItemCount() > 1) {
					mButtonsLayout.setVisibility(View.VISIBLE);

					isLoading = false;
				}
			}
			
			mToolbar.showSpinner();

			break;
		case FRIENDS:
			colorActiveTab(mFriendsTab);
			
			if (getPresenter().useBuddyAdapter()) {
				final Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();
				// Friends count as loading only during the first load with a registered primary
				// account, and as empty only after loading when a provider exists with zero items.
				isLoading = Controllers.get().genbandContact.isFirstLoadingFriends() && primaryAccount != null && primaryAccount.isRegistered();
				isListEmpty = !isLoading && Controllers.get().genbandContact.getFriendsDataProvider() != null && Controllers.get().genbandContact.getFriendsDataProvider().getItemsCount() == 0;
			} else {
				
				if(mAdapter.getItemCount() > 1) {
					mButtonsLayout.setVisibility(View.VISIBLE);
				}

				isListEmpty = (mAdapter.getItemCount() == 0);
			}
			
			mToolbar.showSpinner();	

			break;
		case DIRECTORY:
			colorActiveTab(mDirectoryTab);
			isLoading = Controllers.get().genbandContact.isDirectorySearchInProgress();
			isListEmpty = Controllers.get().genbandContact.getDirectoryDataProvider().getItemsCount() == 0;

			mToolbar.hideSpinner();	

			break;
        case LDAP:
            colorActiveTab(mDirectoryTab);
            isLoading = getPresenter().isLdapLoading();
            isListEmpty = (Controllers.get().ldapContact.getDataProvider().getItemsCount() == 0);
			mToolbar.hideSpinner();

            break;
            case BROADWORKS:
				colorActiveTab(mDirectoryTab);
                mToolbar.hideSpinner();
                isListEmpty = (Controllers.get().broadworksContacts.getDataProvider().getItemsCount() == 0);

                break;
		case CONTACTS:
			colorActiveTab(mContactsTab);
			// Contacts are loading while no cursor exists; the empty check only calls getCount
			// when the cursor is present.
			isLoading = getPresenter().getCursor() == null;
			isPermitted = getPresenter().checkPermission();
			isListEmpty = !isLoading && getPresenter().getCursor().getCount() == 0;
			mToolbar.hideSpinner();

			break;
		default:
			Log.d(TAG, "Unknown filter type encountered while trying to setup visibilities.");
			// For UNKNOWN the empty container is shown instead of a list.
			isListEmpty = true; // so we don't show an empty list to the user.
			break;
		}

		if (!isPermitted) {
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.GONE);
			mEmptyText.setText(R.string.tContactsNoPermission);
		} else if (isLoading) {
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.VISIBLE);
			mEmptyText.setText(getLoadingString());
		} else if (isListEmpty) {
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.GONE);
			mEmptyText.setText(getNoDataString());
		} else {
			mListContainer.setVisibility(View.VISIBLE);
			mEmptyContainer.setVisibility(View.GONE);
			// Keeps the letter index drawn above the list when it is visible.
			if(mIndexLetterScroller.getVisibility() == View.VISIBLE){
							mIndexLetterScroller.bringToFront();
						}
		}
	}

	/**
	 * Builds the toolbar spinner with two or three entries, the third only when requests exist,
	 * and selects the entry that matches the controller's current filter.
	 */
	private void setupSpinner() {
		List<String> buddyFilters = new ArrayList<String>();

		buddyFilters.add(getMainActivity().getString(R.string.tDisplayAllBuddies));
		buddyFilters.add(getMainActivity().getString(R.string.tDisplayOnlyOnlineBuddies));

		if (getPresenter().isBuddyRequestAvailable()) {
			buddyFilters.add(getMainActivity().getString(R.string.tDisplayOnlyBuddyRequests));
		}

		mToolbar.setSpinner(getMainActivity(), buddyFilters, new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {
				
				// A selection sets the buddy filter on the buddies tab and the friend filter on
				// the friends tab; the menu is invalidated because request mode changes which
				// items it shows.
				if (getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES) {
					if (position == SPINNER_POSITION_ALL_BUDDIES) {
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ALL);
					} else if (position == SPINNER_POSITION_ONLINE_BUDDIES) {
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ONLINE);
					} else if(position == SPINNER_POSITION_REQUESTS) {
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.REQUESTS);
					}
				} else if (getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS) {
					if (position == SPINNER_POSITION_ALL_BUDDIES) {
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ALL);
					} else if (position == SPINNER_POSITION_ONLINE_BUDDIES) {
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ONLINE);
					} else if (position == SPINNER_POSITION_REQUESTS) {
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.REQUESTS);
					}
				}
				
				getMainActivity().invalidateOptionsMenu();
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				// Intentionally Left Blank
			}
		});

		if(mToolbar.getSpinner() != null) {
			int itemCount = mToolbar.getSpinner().getAdapter().getCount();			
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES) {
				EBuddyFilterType buddyFilterType = Controllers.get().buddy.getBuddyFilterType();
				if (buddyFilterType == EBuddyFilterType.ALL) {
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
				} else if (buddyFilterType == EBuddyFilterType.ONLINE) {
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
				} else if (buddyFilterType == EBuddyFilterType.REQUESTS) {
					// The requests entry is selected only if it exists; with two entries and a
					// stored REQUESTS filter the selection is left as it was.
					if (itemCount > SPINNER_POSITION_REQUESTS) {
						mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
					}
				}
			} else if (getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS) {
				EFriendFilterType friendFilterType = Controllers.get().genbandContact.getFriendFilterType();
				if (friendFilterType == EFriendFilterType.ALL) {
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
				} else if (friendFilterType == EFriendFilterType.ONLINE) {
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
				} else if (friendFilterType == EFriendFilterType.REQUESTS) {
					if (itemCount > SPINNER_POSITION_REQUESTS) {
						mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
					}
				}
			}
		}
	}

	/**
	 * Wraps the presenter's cursor in a contact adapter sharing the presenter's image loader.
	 */
	private ContactListAdapter createContactsAdapter(Cursor cursor){
		ContactListAdapter adapter = new ContactListAdapter(mRecyclerView, getPresenter().getImageLoader());
		adapter.setCursor(cursor, true);

		return adapter;
	}

	/**
	 * Removes the active tab so ColoringHelper gets it apart from the other three, then adds it
	 * back at the end so the list again holds all four tabs.
	 */
	private void colorActiveTab(TextView activeTab) {
		mAllTabs.remove(activeTab);
		
		ColoringHelper
			.recolorFilters(activeTab, mAllTabs, R.drawable.btn_filter_normal);
		
		mAllTabs.add(activeTab);
	}

	/**
	 * Any non-empty search query gives the no-results text; otherwise the buddies, friends and
	 * directory tabs have their own text and every other type uses the contacts text.
	 */
	private int getNoDataString() {
		int noDataId = R.string.tContactsEmpty;

		if(getPresenter().getSearchQuery() != null && !getPresenter().getSearchQuery().isEmpty()) {
			noDataId = R.string.tNoResults;
		} else {
			switch (getPresenter().getCurrentFilterType()) {
			case BUDDIES:
				noDataId = R.string.tBuddiesEmpty; break;

			case FRIENDS:
				noDataId = R.string.tFriendsEmpty; break;

			case DIRECTORY:
				noDataId = R.string.emptyString; break;
			default:
				break;
			}
		}

		return noDataId;
	}

	/**
	 * Only buddies, friends and directory have their own loading text; contacts, LDAP and the rest
	 * use the contacts loading text.
	 */
	private int getLoadingString() {
		int loadingId = R.string.tContactsLoading;

		switch (getPresenter().getCurrentFilterType()) {
		case BUDDIES:
			loadingId = R.string.tBuddiesLoading;
			break;
		case FRIENDS:
			loadingId = R.string.tFriendsLoading; break;

		case DIRECTORY:
			loadingId = R.string.tDirectoryLoading; break;
		default:
			break;
		}

		return loadingId;
	}

	/**
	 * Stores the layout manager state under the tab the presenter currently reports, so callers
	 * must run it before the type changes.
	 */
	private void saveCurrentLayoutState() {
		switch (getPresenter().getCurrentFilterType()) {
		case BUDDIES:
			mBuddiesState = mLinearLayoutManager.onSaveInstanceState();
			break;
		case FRIENDS:
			mFriendsState = mLinearLayoutManager.onSaveInstanceState();
			break;
		case CONTACTS:
			mContactsState = mLinearLayoutManager.onSaveInstanceState();
			break;
		default:
			break;
		}
	}

	private UnifiedContactsScreenPresenter getPresenter() {
		return mContactsScreenPresenter;
	}

	/**
	 * Reacts to presenter events; most cases act only when the matching tab is active and
	 * otherwise leave the hidden list alone.
	 */
	@Override
	public void onPresenterEvent(IPresenterEvent event) {
		Events presenterEvent = (com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter.Events) event.getType();
		Log.d(LOG_TAG, "OnPresenterEvent: " + event.getType());

		switch (presenterEvent) {
		// A new cursor rebuilds the contacts adapter; saving first and restoring afterwards keeps
		// the list at the same position.
		case CURSOR_LOADED:
			if (getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS) {
				saveCurrentLayoutState();
				initialize();
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);

				if (ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Cursor loaded", Toast.LENGTH_SHORT).show();
			}

			break;
		case CURSOR_INDEXES_LOADED:
			resetIndexes();
			break;
		// initialize() either builds an adapter from the presenter's current cursor or requests a
		// new one, leaving the list empty until CURSOR_LOADED.
		case CURSOR_RESET:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS){
				mRecyclerView.setAdapter(null);
				initialize();
				if(ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Cursor reset", Toast.LENGTH_SHORT).show();
			}
			break;
		// The index is hidden while its data is invalid and reappears via onSectionsReady after
		// resetIndexes.
		case CURSOR_INDEX_RESET:
            mIndexLetterScroller.stopIndexing();
            mIndexLetterScroller.setVisibility(View.GONE);
			break;
		// A filter change can swap between the buddy and requests adapters, so the adapter,
		// listeners and visibilities are rebuilt, not just refreshed.
		case BUDDY_FILTER_UPDATED:
		    if(getPresenter().getCurrentBuddyFilterType() == EBuddyFilterType.REQUESTS && getPresenter().isNewBuddyRequestsAvailable()) {
				getPresenter().markRequestsSeen();
            }

			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES){
			    setupAdapter();
		        setupListeners();
				setupVisibilities();
				mAdapter.notifyDataChanged();

				if(ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Buddy filter updated", Toast.LENGTH_SHORT).show();
			}
			break;
		case BUDDY_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES){
				if(getPresenter().useRequestsAdapter()) {
					getPresenter().markRequestsSeen();
				}

				mAdapter.notifyDataChanged();
				setupVisibilities();

				if(ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Buddy list updated", Toast.LENGTH_SHORT).show();
			}
			break;
		case CONTACT_DELETED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS){
				mAdapter.notifyDataChanged();

				if(ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Contact deleted", Toast.LENGTH_SHORT).show();
			}
			break;
		// Skipping UNKNOWN avoids building a list for the temporary state set by
		// onSaveScreenState; the index is hidden and re-sectioned for the new data.
		case FILTER_TYPE_CHANGED:
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.UNKNOWN) {
				initialize();
			}
			mIndexLetterScroller.setVisibility(View.GONE);
			resetIndexes();
			break;

		// Refreshing while the list is dragging or settling is deferred through the flag; the
		// friends scroll listener performs the refresh on the next scroll callback.
		case FRIENDS_LIST_PRESENCE_CHANGED:

			if (getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS) {

				int state = mRecyclerView.getScrollState();

				if (state == RecyclerView.SCROLL_STATE_DRAGGING || state == RecyclerView.SCROLL_STATE_SETTLING) {
					friendsListPresenceChanged = true;
				} else {
					mAdapter.notifyDataChanged();
				}
			}

			break;

		// Friends updates rebuild fully, because request mode may have changed, and restore the
		// friends scroll position afterwards.
		case FRIENDS_LIST_UPDATED:

			if (getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS) {
				if(getPresenter().useRequestsAdapter() && getPresenter().isNewBuddyRequestsAvailable()) {
					getPresenter().markRequestsSeen();
				}

				saveCurrentLayoutState();
				setupAdapter();
		        setupListeners();
				setupVisibilities();
				mAdapter.notifyDataChanged();
				mLinearLayoutManager.onRestoreInstanceState(mFriendsState);

				if (ClientConfig.get().isDebugMode()) {
					Toast.makeText(getMainActivity(), "Friends list updated", Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case DIRECTORY_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.DIRECTORY){
				mAdapter.notifyDataChanged();
			}
            // Visibilities and re-indexing run even when the directory tab is not active.
            setupVisibilities();

            if(ClientConfig.get().isDebugMode()) Toast.makeText(getMainActivity(), "Directory list updated", Toast.LENGTH_SHORT).show();

            resetIndexes();
            break;
        case LDAP_LIST_UPDATED:
            if(getPresenter().getCurrentFilterType() == EContactsFilterType.LDAP){
                mAdapter.notifyDataChanged();
                setupVisibilities();
            }
            resetIndexes();
            break;
		// New requests switch to the requests view and rebuild the spinner with its third entry;
		// with no requests left at all the filter goes back to ALL, so no selection points at a
		// requests entry the rebuilt spinner lacks.
		case BUDDY_REQUESTS_CHANGE:
			
			if (getPresenter().isNewBuddyRequestsAvailable()) {
				handleNewRequests();
				setupSpinner();
			} else if (!getPresenter().isBuddyRequestAvailable()) {
				if (Controllers.get().settings.genbandEnabled()) {
					Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ALL);
					setupSpinner();
				} else {
					Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ALL);
					setupSpinner();
				}
			}

			break;
		case ACC_STATUS_CHANGED:
			// Only events carrying an Account update the directory tab; the account decides its
			// visibility.
			if (event.getData() != null && event.getData() instanceof Account) {
				setDirTabVisibility((Account) event.getData());
			}
			
			break;
			
		case NEW_SIP_BUDDY_PRESENCE:
			// Refreshes contacts for new SIP buddy presence while keeping the scroll position;
			// skipped while no contacts adapter exists.
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS && mAdapter != null){
				saveCurrentLayoutState();
				mAdapter.notifyDataChanged();
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);
			}
			break;
        case BROADWORKS_LIST_UPDATED:
            if (getPresenter().getCurrentFilterType() == EContactsFilterType.BROADWORKS) {
                mAdapter.notifyDataChanged();
                setupVisibilities();
            }
            break;
		default:
			Log.w(TAG, "Unhandled event: " + event.getType());
		}
	}

	/**
	 * Registers this screen to be told when sectioning finishes, then schedules indexing of the
	 * presenter's indexer data.
	 */
	private void resetIndexes(){
        Log.d(LOG_TAG, "resetIndexes");
        mIndexLetterScroller.setFinishedListener(this);
        mIndexLetterScroller.scheduleIndexing(getPresenter().getIndexerDataProvider());
    }

	/**
	 * Sets the requests filter on the controller first and switches tabs only if needed: the
	 * friends tab when genbandEnabled, the buddies tab otherwise.
	 */
	private void handleNewRequests() {
		if (Controllers.get().settings.genbandEnabled()) {
			Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.REQUESTS);
			
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.FRIENDS) {
				setCurrentFilterType(EContactsFilterType.FRIENDS);
			}
		} else {
            Log.d("LOG_TAG", "setBuddyFilterType REQUESTS");
			Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.REQUESTS);
			
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.BUDDIES) {
				setCurrentFilterType(EContactsFilterType.BUDDIES);
			}
		}
	}

	@Override
	public Class<? extends UnifiedContactsScreenPresenter> getPresenterClass() {
		return UnifiedContactsScreenPresenter.class;
	}

	@Override
	public String getPresenterName() {
		return getPresenterClass().getName();
	}
	
	/**
	 * Decides whether the directory tab is shown; a null account means the primary account is
	 * checked.
	 */
	private void setDirTabVisibility(Account account) {
		if(Controllers.get().settings.genbandEnabled()) {
			if (account == null) {
				account = Controllers.get().accounts.getPrimaryAccount();
			}
			
			// With genbandEnabled the tab needs a registered account with global directory search
			// enabled.
			if (account != null 
					&& 		
				account.isRegistered() 
					&& 
				account.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch)) {
				
				mDirectoryTab.setVisibility(View.VISIBLE);	
			} else if (mDirectoryTab.getVisibility() == View.VISIBLE) {
				mDirectoryTab.setVisibility(View.GONE);
				
				// in case the directory tab was previously active we move the focus to the next one
				if(getPresenter().getCurrentFilterType() == EContactsFilterType.DIRECTORY) {
					// Clicking the contacts tab goes through onClick, so the switch follows the
					// normal setCurrentFilterType path.
					mContactsTab.callOnClick();
				}
			}
		} else if (Controllers.get().settings.getBool(ESetting.FeatureLdap) && Controllers.get().settings.ldapEnabled()) {
            //If user isn't registered he should see LDAP tab
            mDirectoryTab.setVisibility(View.VISIBLE);
        } else if(Controllers.get().settings.isBroadworksEnabled()){
            //If user isn't registered he should see Broadworks tab
            mDirectoryTab.setVisibility(View.VISIBLE);
        } else {
            //check if current EContactsFilterType was LDAP and switch it back to contacts if it was
            if (getPresenter().getCurrentFilterType() == EContactsFilterType.LDAP) {
                setCurrentFilterType(EContactsFilterType.CONTACTS);
            }
            mDirectoryTab.setVisibility(View.GONE);
        }
	}

	/**
	 * The buddies tab is shown only without genbandEnabled and with both IMPS checks true; hiding
	 * it while active moves the screen to contacts first.
	 */
	private void setBuddiesTabVisibility() {
		ISettingsCtrlActions settings = Controllers.get().settings;
		
		if (!Controllers.get().settings.genbandEnabled() 
				&& 
			ImpsUtils.isImpsEnabled() 
				&&
			ImpsUtils.isImpsFeatureEnabled()) {

			mBuddiesTab.setVisibility(View.VISIBLE);
		} else {
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES) {
				// in case the buddies tab was previously active we move the focus to the next one
				setCurrentFilterType(EContactsFilterType.CONTACTS);
			} 
			
			mBuddiesTab.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: only Contacts and Friends visible gives 2, so the bar shows; only Contacts visible
	 * gives 1, so it hides.
	 */
	private void setFilterBarVisibility() {
		mFilterBar.setVisibility(getNoOfVisibleTabs() > 1 ? View.VISIBLE : View.GONE);
	}

	private int getNoOfVisibleTabs() {
		int count = 0;
		
		for (TextView tab : mAllTabs) {
			// Adds one for each tab in mAllTabs whose visibility is VISIBLE; INVISIBLE and GONE
			// tabs are not counted.
			count = ((tab.getVisibility() == View.VISIBLE) ? ++count : count);
		}
		
		return count;
	}

	/**
	 * Applies a deferred presence refresh on the first scroll callback after it was requested,
	 * then clears the flag so only one refresh happens per deferral.
	 */
	private void addFriendsScrollListener() {
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (friendsListPresenceChanged) {
					if(mAdapter != null) {
						mAdapter.notifyDataChanged();
					}

					friendsListPresenceChanged = false;
				}
			}
		});
	}

	/**
	 * Routes each text change by adapter type; empty text clears the presenter query by passing
	 * null.
	 */
	private final TextWatcher mSearchWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mElevatedSearchHandler.updateClearButtonVisibility(s);
			getPresenter()
					.setSearchQuery(
							s.length() == 0 ? null : s.toString());

			// These adapters' providers filter in memory through the provider's Filter.
			if(mAdapter instanceof BuddyListAdapter || mAdapter instanceof GbFriendsListAdapter || mAdapter instanceof BroadworksListAdapter) {
				IFilterableSimpleDataProvider dataProvider = (IFilterableSimpleDataProvider) mAdapter.getDataProvider();
				dataProvider.getFilter().filter(s);
			} else if(mAdapter instanceof ContactListAdapter) {
				// Contacts are re-queried: the adapter is detached and a new cursor requested,
				// which later arrives as CURSOR_LOADED.
				mRecyclerView.setAdapter(null);
				getPresenter().requestCursor();
				setupVisibilities();
			} else if(mAdapter instanceof GbDirectoryListAdapter) {
				// Directory text is stored for reopening the search and passed to the controller
				// immediately.
				mLdapSearchText = s.toString();
				Controllers.get().genbandContact.setDirectorySearchString(s.toString());
				setupVisibilities();
			} else if(mAdapter instanceof LdapListAdapter) {
				mLdapSearchText = s.toString();
				// LDAP search is debounced: each keystroke cancels the pending runnable and
				// reposts it, so typing "abc" quickly sends only one search for "abc", 1500 ms
				// after the last key.
				mLdapSearchHandler.removeCallbacks(mLdapSearch);
				mLdapSearchHandler.postDelayed(mLdapSearch, 1500L);
				Log.d(LOG_TAG, "LDAP Search string: " + mLdapSearchText);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {}

	};

	@Override
	public void onExplanationDialogResult(int feature, boolean dontShowAgain) {
	}

	/**
	 * Each request asks for a single permission, so only the first result is read; codes 103, 111
	 * and 124 match the requests made in onStart and onOptionsItemSelected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 103:   // READ CONTACTS
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // READ CONTACTS
					Controllers.get().contacts.initDeviceContactOrder(true);
					// After a late READ_CONTACTS grant, ordering starts and a cursor is requested
					// so the contacts list can load.
					getPresenter().requestCursor();
				}
				break;
			case 111:   // WRITE CONTACTS
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // WRITE CONTACTS
					addNewContact();
				}
				break;
			case 124:   // WRITE_CONTACTS
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // WRITE_CONTACTS
					addNewSipBuddy();
				}
				break;
		}
	}

    /**
     * Event type 0 slides the filter bar, list and empty container up by the bar height, making
     * the bar invisible after the animation; type 1 slides them back. Both happen only when the
     * bar is shown, that is with more than one visible tab.
     */
    @Subscribe
    public void onSearchHandlerEvent(SearchHandlerEvent event) {

		if (event.getEventType() == 0) {
			Bundle extras = new Bundle();
			extras.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);
			if (getNoOfVisibleTabs() > 1) {
				AnimationUtils.animateViewUp(mFilterBar, -mFilterBar.getHeight(), extras);
				AnimationUtils.animateViewUp(mListContainer, -mFilterBar.getHeight());
				AnimationUtils.animateViewUp(mEmptyContainer, -mFilterBar.getHeight());
			}
		} else if (event.getEventType() == 1) {
			if (getNoOfVisibleTabs() > 1) {
				AnimationUtils.animateViewDown(mFilterBar, -mFilterBar.getHeight());
				AnimationUtils.animateViewDown(mListContainer, -mFilterBar.getHeight());
				AnimationUtils.animateViewDown(mEmptyContainer, -mFilterBar.getHeight());
			}
		}

        setupVisibilities();
    }

    /**
     * Back first closes an open search box; only otherwise is it passed to the base screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && mElevatedSearchHandler != null && mElevatedSearchHandler.isOpen()) {
            mElevatedSearchHandler.close();
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
	
	/**
	 * Set by FRIENDS_LIST_PRESENCE_CHANGED while the list moves and cleared by the friends scroll
	 * listener after its refresh.
	 */
	boolean friendsListPresenceChanged = false;

	/**
	 * Last directory or LDAP search text, used to prefill search when those tabs are opened again
	 * and read by the delayed LDAP search.
	 */
	private String mLdapSearchText = "";

    /**
     * Shows the letter index only after sectioning has finished.
     */
    @Override
    public void onSectionsReady(BiMap<Character, Integer> sections) {
        Log.d(LOG_TAG, "onSectionsReady");
        mIndexLetterScroller.setVisibility(View.VISIBLE);
    }

    /**
     * Created without a looper argument, so it posts to the thread that constructs the screen.
     */
    private Handler mLdapSearchHandler = new Handler();

    /**
     * Runs the debounced LDAP search: the text goes to the controller, loading is marked only for
     * non-empty text so an empty query shows the empty state instead of a progress bar, and the
     * visibilities are recomputed.
     */
    Runnable mLdapSearch = new Runnable() {
        @Override
        public void run() {
            Log.d("LOG_TAG", "Ldap Search: " + mLdapSearchText);
            Controllers.get().ldapContact.setDirectorySearchString(mLdapSearchText);
            if(!TextUtils.isEmpty(mLdapSearchText.toString())) {
                getPresenter().setLdapLoading(true);
            }
            setupVisibilities();
        }
    };
}
