/*
 * Runs the conversation screen for the single IM or SMS session that the IM controller reports as
 * its last session when onCreate runs. Messages flow from that session through the inner
 * ImMessageDataProvider into a RecyclerView adapter. The list is refreshed whenever the IM,
 * presence, account or network observers attached in onCreate report a change, and onDestroy
 * detaches them again. The compose field, send button and canned-message dialog all feed
 * sendMessage, which also creates a group-chat room on the server when one is pending. Header
 * buttons, the overflow menu and dialogs start calls, add participants, show contact details or
 * pick a file, and an optional remote-sync fetch pulls history behind a swipe-to-refresh spinner.
 */
package com.lanvino.voip.ui.im.conversation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.VCard.PhoneNumberType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uireusable.RoundedBackgroundSpan;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;
import com.lanvino.voip.ui.im.misc.DialogSearchWatcher;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own listener for clicks, keys and list scrolls, and as an observer of the IM,
 * presence, settings and network controllers. Every callback reads the current session from
 * mImSession, which onCreate sets and the buddy selector can replace with a newly started
 * group-chat session.
 */
public class ImConversationScreen extends IMBaseScreen implements View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener, INetworkCtrlObserver, ICannedIMChooseCallback, IImUICtrlObserver, IPresenceUIObserver, ISettingsUiObserver {

	private static final String			LOG_TAG						= ImConversationScreen.class.getSimpleName();

	/**
	 * When true, onCreate builds the RecyclerView adapter and hides the older ListView.
	 * updateImListData also does its work only on this path.
	 */
	public static final boolean			USE_NEW_ADAPTER				= true;
	/** Size in pixels of a received or sent picture's preview. */
	private static final int			FT_PREVIEW_SIZE				= 160;
	/**
	 * When true, displayGroupChatView sets the group title and fills and shows the short
	 * participant panel; when false those steps are skipped.
	 */
	private static final boolean		USE_PARTICIPANT_PANELS		= true;

	/**
	 * Participant cap checked in addParticipant: a session that already holds
	 * MAX_GROUP_CHAT_PARTICIPANTS - 1 or more participants (9 or more with the default of 10)
	 * can't take another. The field is public, static and not final, so other code can change it
	 * at run time.
	 */
	public static int					MAX_GROUP_CHAT_PARTICIPANTS	= 10;

	/**
	 * Bound to the thread that builds the screen. It carries the 500 ms scroll-ignore reset and
	 * the 5 s sync timeout, and both onStop and onDestroy drop all of its pending posts.
	 */
	private Handler						mHandler					= new Handler();

	// extended wrapper for common phone screen elements
	private ImConversationScreenWrapper	mScreen;


	private MainActivity				mMainActivity				= null;
	private ImMessageListAdapter		mAdapter;
	/**
	 * Adapter item count saved when the recycler reaches its top while older messages can still be
	 * requested. onMessagesAddedToSession subtracts it from the new count to find how many rows
	 * were prepended.
	 */
	private int							mPreviousListPosition		= 0;
	/**
	 * Set true while the message list is rebuilt, and reset to false 500 ms after each
	 * updateImListData call.
	 */
	private boolean						mIgnoreScroll;

	private PopupMenu					mPopupOptionsMenu;
	private ImCannedMessageListAdapter	mCannedAdapter;
	private Dialog						mCannedMsgsDialog;
	private Dialog						mBuddySelectDialog;
	private Dialog						mMoreOptionsDialog;
	private Dialog						mXmppNumberChooser;
	
	@Inject(fore = ESetting.ColorBrandTint, id = R.id.im_message_screen_participant_panel_details_button, tag=8)
	private TextView					mParticipantsPanelDetailsButton;
	
	@Inject(R.id.im_message_screen_participants_panel_container)
	private ViewGroup					mParticipantsPanelContainer;
	
	@Inject(R.id.im_message_screen_participants_panel_text_view)
	private TextView					mParticipantsPanelShortList;
	
	
	
	@Inject(fore = ESetting.ColorBrandTint, id = R.id.im_message_screen_expanded_participant_panel_hide_button, tag=8)
	private TextView					mParticipantsExpandedPanelHideButton;
	
	@Inject(R.id.im_message_screen_expanded_participants_panel_container)
	private ViewGroup					mParticipantsExpandedPanelContainer;
	
	@Inject(R.id.im_message_screen_expanded_participants_panel_text_view)
	private TextView					mParticipantsExpandedPanelText;
	
	@Inject(R.id.im_message_screen_participants_panels_shadow	)
	private View						mParticipantsPanelsShadow;
	
	/**
	 * Tracks which participant panel is showing, so toggleParticipantDetailsPanel knows whether to
	 * collapse or expand.
	 */
	private boolean						mParticipantExpandedViewDisplayed;

	@Inject(back = ESetting.ColorNavBar, id = R.id.im_conversation_screen_overflow, inv=true, fade=true)
	private ImageView					mOverflowButton;

	@Inject(back = ESetting.ColorNavBar, id = R.id.im_conversation_screen_call, inv=true, fade=true)
	private ImageView					mCallButton;
	
	@Inject(back = ESetting.ColorBrandDefault, id = R.id.im_message_screen_ibSendMessage, fade=true)
	private ImageView					mSendButton;
	
	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_ibAddMore, inv=true, fade=true)
	private ImageView					mAddParticipantButton;
	
	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_ibBack, inv=true, fade=true)
	private ImageView					mBackButton;
	
	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_tvPresenceNote, inv=true, tag=5)
	private TextView					mSubtitleView;
	
	@Inject(back = ESetting.ColorNavBar, id = R.id.im_message_screen_tvContactName, inv=true, tag=5)
	private TextView					mTitleView;
	
	@Inject(col = false, id = R.id.im_message_screen_ivPresenceImage)
	private ImageView					mPresenceIcon;
	
	@Inject(col = false, id = R.id.im_message_screen_lvMessages)
	private ListView					mListView;
	
	@Inject(R.id.im_message_screen_recycler_view)
	private RecyclerView				mRecyclerList;
	
	@Inject(R.id.im_message_screen_swipe_refresh_layout)
	private SwipeRefreshLayout			mSwipeRefresh;
	
	/**
	 * Created in onCreate with stackFromEnd set, so a short conversation sits against the bottom
	 * of the list like a chat transcript.
	 */
	private ScrollLinearLayoutManager	mLayoutManager;
	private com.lanvino.common.uireusable.adapters.ImMessageListAdapter	mNewAdapter;
	private ParticipantMatcher			mMatcher;
	/**
	 * The one session this screen shows. It is null if the IM controller had no last session, and
	 * onCreate then skips all list and header setup.
	 */
	private ImSession					mImSession;
	/**
	 * True from fetchSyncedMsgsStart until fetchSyncedMsgsEnd. onListReachedTop checks it so that
	 * a second fetch doesn't start while one is running.
	 */
	private boolean						mImSyncLoading;

	private View						mLoadingView;

	/**
	 * Every edit sends a typing notification: true while the field holds any text, false once it
	 * is empty. Because of this, clearing the field after a send also signals that typing stopped.
	 * The SMS counter is then refreshed with the new length.
	 */
	TextWatcher							mMessageTextWatcher			= new TextWatcher() {

																	    @Override
																	    public void onTextChanged(CharSequence s, int start, int before, int count) {

																	    }

																	    @Override
																	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

																	    }

																	    @Override
																	    public void afterTextChanged(Editable s) {

																		    String message = s.toString();

																		    if (message.length() > 0) {
																			    mImUICtrl.sendTypingNotification(true);
																		    } else {
																			    mImUICtrl.sendTypingNotification(false);
																		    }

																		    setSMSCounters(message.length());
																	    }
																    };

	/**
	 * Switches the old ListView to always scroll to new rows. updateImListData removes any pending
	 * post of it before rebuilding.
	 */
	private Runnable					mRunnableSetImLstAlwaysScroll		= new Runnable() {

																					@Override
																					public void run() {
																						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
																					}
																				};

	private DialogSearchWatcher			mBuddySearchTextWatcher		= new DialogSearchWatcher();
	/**
	 * Set by updateFakeActionBarIcons; true when the call button is shown in the header.
	 */
	private boolean						mShowCallButton;
	/**
	 * Timeout fallback posted 5 s after a remote-sync fetch starts. It stops the spinner if no
	 * completion callback arrives first, and fetchSyncedMsgsEnd removes it when one does.
	 */
	private Runnable					mRunnableImSyncLoadComplete	= new Runnable() {

																		@Override
																		public void run() {
																			fetchSyncedMsgsEnd();
																		}
																	};

	/**
	 * True when both the add and call buttons qualify. The add action then moves into the overflow
	 * menu built by onPrepareOptionsMenu.
	 */
	private boolean						mShowAddMoreButtonInOverflow;

	private boolean						mShowAddMoreButton;

	private AnimationDrawable				mAnimationDrawable;

	private ImMessageDataProvider		mDataProvider;

	/**
	 * May stay null: the constructor sets it only when the UI controller provides an SMS sync
	 * base, and the recycler scroll listener checks for null before using it.
	 */
	private ISmsSyncUICtrlEvents		mSmsSyncUICtrl;

	private IPhoneUIEvents				mPhoneUICtrl;

	private IContactsUICtrlEvents		mContactsUICtrl;

	/**
	 * Read once in the constructor. remoteSyncEnabled combines it with per-session and per-account
	 * checks.
	 */
	private boolean mHasRemoteSync;


	/**
	 * Relies on the Inject-annotated view fields being filled by the time super returns, since
	 * listeners are attached to them right away. The wrapper is built from the inflated layout
	 * before its message field gets the key listener and the text watcher.
	 */
	public ImConversationScreen(MainActivity mainActivity) {
		super(mainActivity);
		mMainActivity = mainActivity;
		mDataProvider = new ImMessageDataProvider();
		
		mOverflowButton.setOnClickListener(this);
		mCallButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mAddParticipantButton.setOnClickListener(this);
		mParticipantsPanelDetailsButton.setOnClickListener(this);
		mParticipantsExpandedPanelHideButton.setOnClickListener(this);
		mScreen = new ImConversationScreenWrapper(getScreenLayout());

		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);

		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		mContactsUICtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		if (getMainActivity().getUIController().getSmsSyncUICBase() != null) {
			mSmsSyncUICtrl = getMainActivity().getUIController().getSmsSyncUICBase().getUICtrlEvents();
		}
		mHasRemoteSync = mSettingsUICtrl.getBool(ESetting.FeatureRemoteSync);

		// When the recycler's first fully visible row is the top one, the session reports older
		// messages and no query is running, the current item count is saved as the baseline for
		// onMessagesAddedToSession. This only happens when an SMS sync controller exists and
		// allows more requests.
		mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (mImSession != null && mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 && mImSession.isOlderMessagesAvailable() && !mImSession.isQueryingOlderMessages()) {
					if (mSmsSyncUICtrl != null && mSmsSyncUICtrl.canRequestMoreMessages()) {
						mPreviousListPosition = mNewAdapter.getItemCount();
					}
				}
			}
		});
		
		mScreen.getTypingImage().setBackgroundResource(R.drawable.chat_typing);
		// The background is read back as an AnimationDrawable so that animateTyping can start and
		// stop it. The indicator view starts hidden.
		mAnimationDrawable = (AnimationDrawable) mScreen.getTypingImage().getBackground();
		mScreen.getTypingImage().setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_conversation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImConversationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Every observer attached here is detached in onDestroy. The settings observer is attached
		// only when isGoodDynamicsBuild returns true, and onDestroy applies the same test.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		Observables.get().network.attachObserver(this);

		if (Utils.isGoodDynamicsBuild()) {
			mSettingsUICtrl.attachObserver(this, ESettingGroup.AppFeatures);
		}

		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);

		mImSession = mImUICtrl.getLastIMSession();
		if (mImSession == null) {
			Log.e(LOG_TAG, "mImSession is null, no last im session");
		} else {
			// Swipe-to-refresh starts a remote-sync fetch only when remoteSyncEnabled holds;
			// otherwise the gesture is disabled entirely.
			if (remoteSyncEnabled()) {
				mSwipeRefresh.setOnRefreshListener(new RefreshListener());
				mSwipeRefresh.setRefreshing(false);
			} else {
				mSwipeRefresh.setEnabled(false);
			}

			// Because && binds tighter than ||, this reads as (IM session with IM presence off) or
			// (SMS session with SMS off). Either case leaves the screen through the back-key path
			// before any list setup.
			if (mImSession.getSessionType() == ImSession.ESessionType.eIM && !mSettingsUICtrl.getBool(ESetting.ImPresence) || mImSession.getSessionType() == ImSession.ESessionType.eSMS
					&& !mSettingsUICtrl.getBool(ESetting.Sms)) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} else {

				Log.d(LOG_TAG, "using ImSession for account " + mImSession.getAccountId());
				mIgnoreScroll = true;
				mMatcher = new ParticipantMatcher(50, getMainActivity());

				if (USE_NEW_ADAPTER) {

					// The adapter, layout manager and data provider are wired before the first
					// load. getMessages4Session asks the controller for the session's messages,
					// then updateMessages converts them into rows and notifies the adapter.
					mNewAdapter = new com.lanvino.common.uireusable.adapters.ImMessageListAdapter(mRecyclerList, mMatcher, mDataProvider);
					mRecyclerList.setAdapter(mNewAdapter);
					mLayoutManager = new ScrollLinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false);
					mLayoutManager.setStackFromEnd(true);
					mRecyclerList.setLayoutManager(mLayoutManager);

					mImUICtrl.getMessages4Session(mImSession);
					mDataProvider.updateMessages();
					mRecyclerList.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);

				}

				// The session type is copied into the IM controller. addParticipant and the buddy
				// selector read it back from there, not from the session.
				mImUICtrl.setSessionType(mImSession.getSessionType());

				// A one-to-one session uses the session nickname as its title, formatted as a
				// phone number when the session has no contact (negative id). A session with a MUC
				// room gets the group header instead.
				if (mImSession.getMUCRoom() == null) {
					String title = mImSession.getNickname();
					if (mImSession.getContactId() < 0) {
						title = mPhoneUICtrl.getFormattedNumber(title, false);
					}
					mTitleView.setText(title);
					mParticipantsPanelContainer.setVisibility(View.GONE);
				} else {
					displayGroupChatView();
				}

				// The subtitle and presence icon start hidden and empty. setupPageScreen shows
				// them again only when it finds a note or an icon to display.
				mSubtitleView.setText("");
				mSubtitleView.setVisibility(View.GONE);
				mPresenceIcon.setImageDrawable(null);
				mPresenceIcon.setVisibility(View.GONE);

				// Passing true lets checkSendingMessage toast the reason when sending is
				// unavailable on first display.
				setupPageScreen(mImSession.getPresence(), true);

				// The character counter appears only for SMS sessions; setSMSCounters also returns
				// early for any other type.
				if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
					mScreen.getCounter().setVisibility(View.VISIBLE);
				} else {
					mScreen.getCounter().setVisibility(View.GONE);
				}

				// Applied only when the feature setting is on. setMessageLimit then caps SMS input
				// at 160 characters unless the account splits SMS.
				if (mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)) {
					setMessageLimit();
				}

				showHideRcsFeatures();
				updateFakeActionBarIcons();
				getScreenLayout().clearFocus();
			}

			// The keyboard's send action sends the field's text through sendMessage(null).
			// Returning false leaves the action unconsumed.
			mScreen.getMessageText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						sendMessage(null);
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {

		Log.d(LOG_TAG, "onDestroy() - ImConversationScreen");

		// The adapter is dropped first, so a late updateMessages call skips notifying it. Pending
		// handler posts are also removed, and the matcher's worker thread quits.
		mNewAdapter = null;
		mHandler.removeCallbacksAndMessages(null);
		if (mMatcher != null) {
			mMatcher.finish();
		}

		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		Observables.get().network.detachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		if (Utils.isGoodDynamicsBuild()) {
			mSettingsUICtrl.detachObserver(this);			
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Voice input is bound to the compose field again each time the screen starts.
		setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), false);

		if (mImUICtrl != null && mImSession != null && mImSession.getNumberOfUnreadMessages() > 0) {
		}
		if (mImSession != null) {
			EditText editText = mScreen.getMessageText();
			if (editText != null) {
				// For a group chat whose room is closed, the field shows a bracketed closed notice
				// and is disabled. The text watcher is detached around setText, so the placeholder
				// neither sends a typing notification nor updates the counter.
				if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive()) {
					editText.removeTextChangedListener(mMessageTextWatcher);
					String tempText = "(" + LocalString.getStr(R.string.tGroupChatClosed) + ")";
					editText.setText(tempText);
					editText.setEnabled(false);
					editText.addTextChangedListener(mMessageTextWatcher);
				} else {
					// Otherwise a saved draft is restored with the cursor at its end. With no
					// draft, an empty one is stored, so later reads of getLastUnsentMessage see ""
					// rather than null.
					if (mImSession.getLastUnsentMessage() != null) {
						editText.setText(mImSession.getLastUnsentMessage());
						editText.setSelection(mScreen.getMessageText().getText().length());
					} else {
						mImSession.setLastUnsentMessage("");
						editText.setText("");
					}
				}
			}
		}

		// Rotation is allowed while the screen is started. onStop locks portrait again and reshows
		// the navigation screen that is hidden here.
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

		// ADJUST_RESIZE shrinks the window for the soft keyboard so the compose bar stays visible;
		// onStop restores UNSPECIFIED.
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (mImSession != null) {
			mImUICtrl.markImSessionAsRead(mImSession);
		}

		// Each start resets the sync offset to 0 and fetches again. remoteSyncEnabled already
		// requires a non-null session, so the setOffset call can't see null.
		if (remoteSyncEnabled()) {
			mImSession.setOffset(0);
			fetchSyncedMsgsStart();
		}

		// When device management restricts copy and paste, it is blocked on the compose field.
		if (MdmUtils.isCopyPasteRestricted()) {
			MdmUtils.blockCopyPasteOnEditText(mScreen.getMessageText());
		}

	}

	@Override
	protected void onStop() {
		// Typing stops being signalled when the screen leaves. The draft is saved only while the
		// field is enabled, so the disabled closed-room placeholder is never stored as a draft.
		mImUICtrl.sendTypingNotification(false);
		if (mImSession != null && mScreen.getMessageText().isEnabled()) {
			mImSession.setLastUnsentMessage(mScreen.getMessageText().getText().toString());
		}
		// The popup uses the activity as its click listener. It is dismissed and unlinked here so
		// it doesn't outlive the screen.
		if (null != mPopupOptionsMenu) {
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener(null);
			mPopupOptionsMenu = null;
		}
		// Clearing the field goes through the text watcher, which sends one more false typing
		// notification and resets the counter.
		mScreen.getMessageText().setText("");
		hideSoftKeyboard();
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

		super.onStop();
		// Pending handler work, such as the scroll reset and the sync timeout, is dropped after
		// super.onStop runs.
		mHandler.removeCallbacksAndMessages(null);
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

		dismissDialog(mCannedMsgsDialog);
		dismissDialog(mBuddySelectDialog);
		dismissDialog(mMoreOptionsDialog);
		dismissDialog(mXmppNumberChooser);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Pulls any waiting voice-input result into the field, then recomputes the SMS counter. If
		// reading the text throws, the counter is computed for a length of 0.
		processVoiceInput();
		int textLength;
		try {
			textLength = mScreen.getMessageText().getText().toString().length();
		} catch (Exception e) {
			textLength = 0;
			Log.w(LOG_TAG, "Failed to load initial text length");
		}
		setSMSCounters(textLength);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState savedState) {}

	/** Handle "BACK" key presses. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back always returns to the IM session list in the details container, after setting the
		// controller's session type again. onCreate, onImSessionListChanged and the back button
		// also route through here, passing a null event.
		case KeyEvent.KEYCODE_BACK:
			getMainActivity().forceHideKeyboard();

			mImUICtrl.setSessionType(mImSession.getSessionType());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);

			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Decides which of the add-participant and call header buttons appear. Add needs a session
	 * domain that has a group-chat server, no closed room, and a remote address other than the
	 * account's own. Call needs either a non-XMPP session or an XMPP buddy whose vCard lists a
	 * phone number, plus at least one active SIP account. If both qualify, call stays in the
	 * header and add moves to the overflow menu.
	 */
	private void updateFakeActionBarIcons() {
		mShowAddMoreButtonInOverflow = false;
		mShowAddMoreButton = true;

		if (mImSession.getDomain() == null || ImpsUtils.getGroupChatServer(mImSession.getDomain()) == null) {
			mShowAddMoreButton = false;
		} else if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive()) {
			mShowAddMoreButton = false;
		} else if (mImSession.getRemoteAddress().equals(ImpsUtils.getAddressWithDomain(mImSession.getAccount()))) {
			mShowAddMoreButton = false;
		}

		// Every account type other than Xmpp is treated as SIP here.
		boolean isSip = mImSession.getAccountType() != EAccountType.Xmpp;
		boolean hasXmppPhone = false;
		if (!isSip) {
			Buddy xmppBuddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (xmppBuddy != null && xmppBuddy instanceof XmppBuddy) {
				VCard vCard = ((XmppBuddy) xmppBuddy).getVCard();
				List<PhoneNumberType> phoneList = null;
				if (vCard != null) {
					phoneList = vCard.getPhoneList();
				}
				// A missing vCard or phone list counts as zero numbers.
				hasXmppPhone = (phoneList != null ? phoneList.size() : 0) > 0;
			}
		}

		List<Account> sipAccountList = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
		boolean hasSipAccount = (sipAccountList != null) && !sipAccountList.isEmpty();

		if ((isSip || hasXmppPhone) && hasSipAccount) {
			mCallButton.setVisibility(View.VISIBLE);
			mShowCallButton = true;
		} else {
			mCallButton.setVisibility(View.GONE);
			mShowCallButton = false;
		}
		// Example: an XMPP chat whose domain has a group-chat server, whose buddy has a phone
		// number, and with one active SIP account sets both flags. Only the call button then
		// shows, and onPrepareOptionsMenu adds the add item.
		if (mShowAddMoreButton && mShowCallButton) {
			mShowAddMoreButtonInOverflow = true;
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		} else if (mShowAddMoreButton) {
			mAddParticipantButton.setVisibility(View.VISIBLE);
			mCallButton.setVisibility(View.GONE);
		} else if (mShowCallButton) {
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.VISIBLE);
		} else {
			mAddParticipantButton.setVisibility(View.GONE);
			mCallButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The file picker opens 300 ms later on a new Handler. The removeCallbacksAndMessages calls on
	 * mHandler in onStop and onDestroy don't reach that Handler.
	 */
	public void shareFile() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getAnyFileForTransfer();
			}
		}, 300);
	}

	/**
	 * Fetches the voice-input result. If it is non-empty, it replaces a blank field or is appended
	 * after one space, so "hi" and "there" give "hi there".
	 */
	public void processVoiceInput() {
		String vRes = mImUICtrl.getVoiceInputResult(true);

		String msgText = String.valueOf(mScreen.getMessageText().getText());

		if (!TextUtils.isEmpty(vRes)) {

			if (msgText.trim().isEmpty())
				mScreen.getMessageText().setText(vRes);
			else
				mScreen.getMessageText().setText(msgText + " " + vRes);
		}
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// The top bar takes the navigation-bar color, in addition to the base mappings.
		addColorViewMapping(R.id.im_message_screen_topElementLayout, null, ESetting.ColorNavBar);
	}

	@Override
	public void onRemoteEndPresenceChanged(final String accountId, final String address, EPresenceStatus status, String note) {

		// Applies a change only for an IM session whose stored presence matches the given account
		// and address. The address must also be a known buddy or, with genbandEnabled on, appear
		// in that contact directory. The session's presence object is updated in place, then the
		// header is redrawn without toasts.
		if (mImSession != null && mImSession.getSessionType() == ESessionType.eIM && mImSession.getPresence() != null) {

			Presence pres = mImSession.getPresence();

			if (pres.isPresenceEqual(accountId, address)) {

				boolean inBuddyList = mBuddyUICtrl.getBuddy(address, accountId) != null;
				boolean inGenbandList = false;
				if (mSettingsUICtrl.genbandEnabled()) {
					inGenbandList = !Controllers.get().genbandContact.getContactByAddress(address, accountId).isEmpty();
				}
				if (inBuddyList || inGenbandList) {
					pres.setStatus(status);
					pres.setPresenceNote(note);
					setupPageScreen(pres, false);
				}
			}
		}
	}

	@Override
	public void onPresenceUpdate(Presence presence) {}

	@Override
	public void onBuddyRequestNumberChanged(int newBuddyRequestNumber, int oldBuddyRequestNumber) {}

	@Override
	public void onMessageQueued(InstantMessage message) {
		// Queued and failed messages both rebuild the list without any scroll adjustment.
		updateImListData(false);
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {
		updateImListData(false);
	}

	@Override
	public void onUserTyping(ImSession mImSession) {
		// The parameter shadows the field, so the indicator follows the session passed in.
		animateTyping(mImSession.isUserTyping());
	}

	@Override
	public void onMUCRoomActivated(ImSession imSession) {
		// Runs only when the current session has a room; the passed session isn't read. The UI
		// work is posted to the main thread: an active room gets an empty, enabled field, a closed
		// one a disabled field behind the closed notice. The group header is then redrawn.
		if (mImSession.getMUCRoom() != null) {
			Threading.executeOnMainThread(new Runnable() {

				@Override
				public void run() {
					EditText editText = mScreen.getMessageText();
					if (mImSession.getMUCRoomActive()) {
						editText.setText("");
						editText.setEnabled(true);
					} else {
						String tempText = "(" + LocalString.getStr(R.string.tGroupChatClosed) + ")";
						editText.setText(tempText);
						editText.setEnabled(false);
					}
					displayGroupChatView();
				}
			});
		}
	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		// A received message rebuilds the list and hides the typing indicator. For group chats it
		// also refreshes the header and settles the compose field. A closed room disables the
		// field behind the notice. Otherwise text in the field is saved as the draft, or a saved
		// draft is restored unless it begins with the closed notice, or both are cleared.
		updateImListData(false);
		animateTyping(false);
		if (mImSession.getMUCRoom() != null) {
			displayGroupChatView();
			EditText editText = mScreen.getMessageText();
			if (editText != null) {
				if (!mImSession.getMUCRoomActive()) {
					editText.setText("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")");
					editText.setEnabled(false);
				} else {
					if (!(mScreen.getMessageText().getText().toString().equals(""))) {
						mImSession.setLastUnsentMessage(editText.getText().toString());
					} else if (mImSession.getLastUnsentMessage() != null && !mImSession.getLastUnsentMessage().startsWith("(" + LocalString.getStr(R.string.tGroupChatClosed) + ")")) {
						editText.setText(mImSession.getLastUnsentMessage());
					} else {
						mImSession.setLastUnsentMessage("");
						editText.setText("");
					}
					editText.setEnabled(true);
				}
			}
		}
	}

	@Override
	public void onImSessionListChanged() {
		// A deleted session sends the screen back; any other list change rebuilds the list with
		// scroll adjustment.
		if (mImSession != null && mImSession.isSessionDeleted()) {
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			updateImListData(true);
		}
	}

	@Override
	public void onUnreadMessageNumberUpdated(int totalNumberOfUnreadMessages) {}

	public void onMessagesAddedToSession() {

		updateImListData(true);
		
		// The rows added since the baseline saved at the top of the list decide the scroll target.
		// With a baseline of 30 and 50 rows now, 20 rows were added and the list scrolls to
		// position 21. The loading label inside mLoadingView is hidden when that view exists.
		int newItemsCount = mNewAdapter.getItemCount() - mPreviousListPosition;
		if (newItemsCount + 1 > 0) {
			mLayoutManager.scrollToPosition(newItemsCount + 1);
		}
		if (mLoadingView != null) {
			mLoadingView.findViewById(R.id.im_message_screen_loading_list_item_tv).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAccountChangedDeletedOrAdded() {
		// Rechecks, without a toast, whether the session's account can still send, and enables or
		// disables the field to match, dropping focus when disabled.
		boolean nowHasSenderAccount = checkSendingMessage(false);
		mScreen.getMessageText().setEnabled(nowHasSenderAccount);
		if (nowHasSenderAccount == false) {
			mScreen.getMessageText().clearFocus();
		}
	}

	public void onError(ImpsUtils.EImErrorType errorType, BriaError error, Object object) {
		// Errors are shown only when genbandEnabled is on, as a non-cancelable alert whose OK
		// button just closes it; otherwise nothing is displayed.
		if (mSettingsUICtrl.genbandEnabled()) {
			StatusMessage statusMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			new AlertDialog.Builder(getMainActivity()).setTitle(getMainActivity().getResources().getString(R.string.tMessageErrorHeader)).setMessage(statusMsg.Message).setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).setIcon(R.drawable.icon).show();
		}
	}

	@Override
	public void onImUIShutdown() {}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		Log.d(LOG_TAG, "ImConversation.onKey - keyCode: " + keyCode + " event: " + event);

		// Only hides the typing indicator on a back press. Returning false leaves the key to
		// normal handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				animateTyping(false);
			}
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////
	// Actionbar/menu items
	// ////////////////////////////////////////////////////////////

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Items are rebuilt on each call. Add participant appears only when it moved to the
		// overflow, canned messages only when the account can send, More always, and contact info
		// only when areContactDetailsAvailable finds a contact.
		if (mShowAddMoreButtonInOverflow) {
			menu.add(Menu.NONE, R.id.miImAddParticipant, Menu.NONE, R.string.tAddParticipant).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (checkSendingMessage(false)) {
			menu.add(Menu.NONE, R.id.miCannedMessages, Menu.NONE, R.string.tCannedIMTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		menu.add(Menu.NONE, R.id.miImMoreOptions, Menu.NONE, R.string.tMore).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (areContactDetailsAvailable()) {
			menu.add(Menu.NONE, R.id.miViewContactInfo, Menu.NONE, R.string.tShowContact).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		if (item.getItemId() == R.id.miImMoreOptions) {
			showMoreOptionsDialog();
		} else if (item.getItemId() == R.id.miImAddParticipant) {
			addParticipant();
		} else if (item.getItemId() == R.id.miViewContactInfo) {
			viewContact();
		} else if (item.getItemId() == R.id.miCannedMessages) {
			displayCannedIM();
		} else {
			// Unrecognized items fall through to the base class.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(final View view) {

		int id = view.getId();

		if (id == R.id.im_message_screen_ibSendMessage) {
			sendMessage(null);
		} else if (id == R.id.im_message_screen_ibBack) {
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else if (id == R.id.im_message_screen_ibAddMore) {
			addParticipant();
		} 
		else if (id == R.id.im_msgscr_opt_layoutFileShare) {
			getAnyFileForTransfer();
		} 
		else if (id == R.id.canned_im_actions_llCannedIM_newLine) {
			// The new-line entry's text comes from its view tag and is appended at the end of the
			// field. The dialog then closes and the keyboard returns.
			View cannedIM = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine);
			String insertNewLineText = cannedIM.getTag().toString();
			mScreen.getMessageText().append(insertNewLineText);
			dismissDialog(mCannedMsgsDialog);
			showSoftKeyboard(mScreen.getMessageText());
		} 
		else if (id == R.id.im_conversation_screen_overflow) {
			
				
	        // The overflow popup is filled by the activity's onPrepareOptionsMenu, and its
	        // selections go to the activity; onStop dismisses it.
	        mPopupOptionsMenu = new PopupMenu( getMainActivity(), view );
	        getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
	        mPopupOptionsMenu.show();
	        mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());
	        
			
		}
		else if (id == R.id.im_msgscr_opt_layoutCannedMsg) {
			displayCannedIM();
			dismissDialog(mMoreOptionsDialog);
		} else if (id == R.id.im_conversation_screen_call) {

			// The press is ignored (only logged) when provisioning is enabled but not logged in,
			// or when the primary account is neither registered nor registered outbound-only. A
			// missing activity, UI controller or primary account skips these checks.
			if (null != getMainActivity() && null != getMainActivity().getUIController()) {
				IProvisioningUiCtrlActions uiCtrl = getMainActivity().getUIController().getProvisioningUICBase().getUICtrlEvents();
				// Do not call when the user is logged out of provisioning.
				if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && uiCtrl.getLoginState() != EProvisioningLoginState.LoggedIn) {
					Log.w(LOG_TAG, "Trying to call when logged out");
					return;
				}

				if (null != mAccountsUICtrl && null != mAccountsUICtrl.getPrimaryAccount()) {
					EAccountStatus status = mAccountsUICtrl.getPrimaryAccount().getAccountStatus();
					// Do not call when the primary account is not registered.
					if (status != EAccountStatus.Registered && status != EAccountStatus.RegisteredOutboundOnly) {
						Log.w(LOG_TAG, "Trying to call with no registered accounts");
						return;
					}
				}

			}


			// SIP sessions dial the remote address; any other type calls a number from the XMPP
			// buddy's vCard.
			if (mImSession.getAccountType() == EAccountType.Sip) {
				callSipNumber();
			} else {
				onCallXmppBuddyClicked();
			}
		} else if (id == R.id.im_msgscr_opt_layoutContactInfo) {
			dismissDialog(mMoreOptionsDialog);
			viewContact();
		} else if (id == R.id.im_message_screen_participant_panel_details_button) {
			toggleParticipantDetailsPanel();
		} else if (id == R.id.im_message_screen_expanded_participant_panel_hide_button) {
			toggleParticipantDetailsPanel();
		}
	}

	/**
	 * Builds the list of buddies that can join and opens the selector, or shows toastMsg
	 * explaining why not. For IM it needs an active XMPP account, or a SIP account with IM
	 * presence. The selector opens only for a non-empty filteredList, which only the buddy-list
	 * branch fills.
	 */
	private void addParticipant() {

		Log.d(LOG_TAG, "Add extra participant");

		int toastMsg = R.string.tNoBuddiesToastAccountsSMS;
		boolean canAddParticipant = false;
		ArrayList<Buddy> filteredList = null;

		if (mImUICtrl.getSessionType() == ESessionType.eIM) {
			// Example: one active XMPP account and two SIP accounts, one of them with IM presence,
			// give activeAccounts = 2.
			int activeAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp).size();
			List<Account> sipAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			for (Account account : sipAccounts) {
				boolean isIm = account.getBool(EAccSetting.IsIMPresence);
				activeAccounts = isIm ? activeAccounts + 1 : activeAccounts;
			}

			if (activeAccounts > 0) {
				if (mSettingsUICtrl.genbandEnabled()) {

					List<GenbandContactDataObject> list = mGenbandUiCtrl.getFriendsIgnoreSearchList();

					if (list.size() == 0) {
						toastMsg = R.string.tNoBuddiesToast;
					} else {
						toastMsg = R.string.tNoBuddiesToastAccountsSMS;
						canAddParticipant = true;
					}
				} else {
					filteredList = mBuddyUICtrl.getListOfBuddies();
					int listSize = filteredList.size();

					// Iterating from the end lets remove(x) run without shifting entries not yet
					// visited. A buddy is dropped if it is the remote party or the account's own
					// address, has no '@', sits on another domain after ports are stripped from
					// both sides, or already participates.
					for (int x = listSize - 1; x > -1; x--) {
						Buddy buddy = filteredList.get(x);
						if (buddy.getImAddress().equals(mImSession.getRemoteAddress()) || buddy.getImAddress().equals(ImpsUtils.getAddressWithDomain(mImSession.getAccount()))) {
							// Skip the current remote party and our own address.
							filteredList.remove(x);
						} else {
							int index = buddy.getImAddress().indexOf('@');
							if (index > -1) {
								String sessionDomain = ImpsUtils.removePortFromDomain(mImSession.getDomain());
								String buddyDomain = ImpsUtils.removePortFromDomain(buddy.getImAddress().substring(index + 1));
								if (!sessionDomain.equals(buddyDomain)) {
									Log.d(LOG_TAG, "NOT SAME DOMAIN. Ignore.");
									filteredList.remove(x);
								} else if (mImSession.isInParticipants(buddy.getImAddress())) {
									Log.d(LOG_TAG, "Already in participants. Ignore.");
									filteredList.remove(x);
								}
							} else {
								filteredList.remove(x);
							}

						}
					}
					if (filteredList.size() == 0) {
						toastMsg = R.string.tNoBuddiesToast;
					} else {
						toastMsg = R.string.tNoBuddiesToastAccountsSMS;
						canAddParticipant = true;
					}
				}
			} else {
				toastMsg = R.string.tNoBuddiesToastAccountsIM;
			}
		} else {
			// SMS needs the global SMS setting and at least one active SIP account with SMS
			// enabled. Success is also reported to analytics as an SMS compose event.
			boolean tempCanAddParticipant = mSettingsUICtrl.getBool(ESetting.Sms);
			boolean haveSmsAccount = false;
			List<Account> sipAccounts = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			for (Account tempAccount : sipAccounts) {
				haveSmsAccount |= tempAccount.getBool(EAccSetting.IsSMS);
			}
			canAddParticipant = tempCanAddParticipant && haveSmsAccount;
			if (canAddParticipant) {
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
			}
		}

		// The cap overrides everything above. With the default of 10, a session with 9 or more
		// participants gets the max-reached toast.
		if (mImSession != null && mImSession.getNumParticipants() > MAX_GROUP_CHAT_PARTICIPANTS - 1) {
			canAddParticipant = false;
			toastMsg = R.string.tMaxGCParticipantsReached;
			filteredList = null;
		}

		if (canAddParticipant && filteredList != null && filteredList.size() > 0) {
			activateBuddySelectorForGroupChat(filteredList);
		} else {
			CustomToast.makeCustText(getMainActivity(), toastMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void onCallXmppBuddyClicked() {

		// A single vCard number is dialed directly, several open a chooser, and none shows an
		// empty-vCard toast. When the remote address isn't an XMPP buddy, a generic
		// no-active-account error goes to the alerts controller.
		Buddy buddy = mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
		if (buddy != null && buddy instanceof XmppBuddy) {
			VCard vCard = ((XmppBuddy) buddy).getVCard();
			List<PhoneNumberType> phoneList = null;
			if (vCard != null) {
				phoneList = vCard.getPhoneList();
			}
			if (phoneList != null && !phoneList.isEmpty()) {

				if (phoneList.size() == 1) {
					callXmppNumber(phoneList.get(0), buddy);
				} else {
					showXmppNumberChooser(phoneList, buddy);
				}

			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tVCardEmptyMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			BriaError error;
			error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 40, getMainActivity().getString(R.string.tNoActiveAccount));
			StatusMessage status = new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			mAlertsUiCtrl.sendNewMsg(status);
		}

	}

	private void callXmppNumber(PhoneNumberType phoneNumberType, Buddy buddy) {

		// The display name comes from the buddy, or else from the header title when the session
		// has a contact. The primary account's nickname is passed as the second argument. A failed
		// call posts the phone controller's last error as an alert.
		String dial = phoneNumberType.number;
		String displaName = "";
		if (buddy != null) {
			displaName = buddy.getDisplayName();
		} else if (mImSession.getContactId() > -1 && !TextUtils.isEmpty(mTitleView.getText())) {
			displaName = mTitleView.getText().toString();
		}

		String nickname = mAccountsUICtrl.getPrimaryAccount().getStr(EAccSetting.Nickname);
		if (!mPhoneUICtrl.call(dial, nickname, displaName)) {
			BriaError err = mPhoneUICtrl.getLastError();
			StatusMessage status = new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			mAlertsUiCtrl.sendNewMsg(status);
		}
	}

	private void callSipNumber() {

		// Dials the session's remote address (empty if null) on the session's account. The display
		// name is the buddy's name, or else the header title for a session with a contact, or else
		// the first match in the genbandEnabled directory; it stays null if none of these applies.
		// A failed call posts the phone controller's last error.
		String dial = "";
		if (mImSession.getRemoteAddress() != null) {
			dial = mImSession.getRemoteAddress();
		}

		String displayName = null;
		Buddy buddy = mBuddyUICtrl.getBuddy(dial, mImSession.getAccountId());
		if (buddy != null) {
			displayName = buddy.getDisplayName();
		} else if (mImSession.getContactId() > -1 && !TextUtils.isEmpty(mTitleView.getText())) {
			displayName = mTitleView.getText().toString();
		} else if (mSettingsUICtrl.genbandEnabled()) {
			List<GenbandContactDataObject> list = mGenbandUiCtrl.getContactByAddress(dial, mImSession.getAccountId());
			if (!list.isEmpty()) {
				GenbandContactDataObject gbObject = list.get(0);
				displayName = gbObject.getDisplayName();
			} else {
				Log.w("There is no Genband friend with address '" + dial + "'");
			}
		}
		if (!mPhoneUICtrl.call(dial, mImSession.getAccountId(), displayName)) {
			BriaError err = mPhoneUICtrl.getLastError();
			StatusMessage status = new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			mAlertsUiCtrl.sendNewMsg(status);
		}
	}

	private void viewContact() {
		// XMPP sessions open the vCard screen for a known buddy. Otherwise a ContactFullInfo is
		// looked up and the contact details screen opens with the ContactViewScreenType that
		// matches genbandEnabled. If no contact is found, only an error is logged.
		if (mImSession.getAccountType() == EAccountType.Xmpp) {
			XmppBuddy buddy = (XmppBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (buddy != null) {
				mBuddyUICtrl.setBuddyForDisplay(buddy);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImVCardScreen);
			}
		} else {
			ContactFullInfo c = null;
			boolean isGenband = mSettingsUICtrl.genbandEnabled();

			if (isGenband) {
				// Find the contact from Genband to view the screen.
				int contactId = mImSession.getContactId();
				// A negative session contact id falls back to a lookup by the session's user
				// number. The directory is searched by remote address only if that lookup fails
				// too.
				if (contactId < 0) {
					contactId = mContactsUICtrl.getContactIdByNumber(mImSession.getUser());
				}

				if (contactId > -1) {
					c = mContactsUICtrl.getFullContactData(contactId);
				} else {
					List<GenbandContactDataObject> list = mGenbandUiCtrl.getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
					if (list != null && !list.isEmpty()) {
						c = GenbandContactDataConversion.getFriendsContactFullInfo(list.get(0));
					} else {
						c = null;
					}
				}
			} else {
				// Find the contact from the local contacts to view the screen.
				if (mImSession.getSessionType() == ESessionType.eIM) {

					// For IM, the buddy's contact id must be positive; SMS sessions use the
					// session's own contact id.
					SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
					if (buddy.getContactId() > 0) {
						c = mContactsUICtrl.getFullContactData(buddy.getContactId());
					}

				} else if (mImSession.getSessionType() == ESessionType.eSMS) {
					c = mContactsUICtrl.getFullContactData(mImSession.getContactId());
				}
			}
			if (c != null) {
				mContactsUICtrl.setContactForScreens(c);
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), isGenband ? ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
			} else {
				Log.e(LOG_TAG, "Contact is NULL!!");
			}
		}
	}

	private void displayCannedIM() {
		// The dialog opens only when there is no room or the room is active. API level 10 and
		// below use a dedicated dialog style. The new-line row sends its clicks to onClick and
		// takes the selection color.
		if (mImSession == null || mImSession.getMUCRoom() == null || mImSession.getMUCRoomActive()) {
			if (Utils.getApiLevel() <= 10) {
				mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
			} else {
				mCannedMsgsDialog = new Dialog(getMainActivity());
			}
			mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
			
			View newLine = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine);
			newLine.setOnClickListener(this);

			LinearLayout lvMessages = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
			mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), lvMessages, this);
			fillCannedIM();
			
			List<ColoringData> coloringData = new ArrayList<ColoringData>();

			ViewGroup container = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);

			coloringData.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
			ColoringHelper.colorViews(container, coloringData);

			mDialogUICtrl.show(mCannedMsgsDialog);
		}
	}

	private void fillCannedIM() {
		// Reads string resources tCannedIM1 through tCannedIM10, skipping empty or missing ones,
		// so the list holds at most ten entries. The single ellipsis character is replaced with
		// three dots.
		ArrayList<CannedIM> al_CannedIM = new ArrayList<>();
		for (int i = 1; i < 11; i++) {
			CannedIM lCannedIM = new CannedIM();
			String cannedMSG = Utils.getResourceString("tCannedIM" + i);
			if (!TextUtils.isEmpty(cannedMSG)) {
				if (cannedMSG.contains("\u2026")) {
					cannedMSG =  cannedMSG.replace("\u2026", "...");
				}
				lCannedIM.setMessage(cannedMSG);
				al_CannedIM.add(lCannedIM);
			}
		}
		mCannedAdapter.assignData(al_CannedIM);
	}

	@Override
	public void onImSyncLoadingComplete() {
		// Completion counts only when remote sync applies to this session. The list is then
		// rebuilt with scroll adjustment, and the spinner and timeout are cleared.
		if (remoteSyncEnabled()) {
			updateImListData(true);
			fetchSyncedMsgsEnd();
		}
	}

	private void updateImListData(boolean checkForUpdatedPosition) {

		mIgnoreScroll = true;

		if (USE_NEW_ADAPTER) {
			mHandler.removeCallbacks(mRunnableSetImLstAlwaysScroll);

			// Distance of the first fully visible row from the end of the list, measured before
			// the rebuild. Example: with 50 rows and the first fully visible row at 40 this is 10;
			// if the rebuild yields 70 rows, the list scrolls to 60, keeping the same rows in
			// view.
			int firstVisPos = mNewAdapter.getItemCount() - mLayoutManager.findFirstCompletelyVisibleItemPosition();

			// Positions are zero-based, so this holds whenever any row is fully visible. It also
			// holds for an empty list, where the position is -1.
			boolean scrollToBottom = checkForUpdatedPosition ? (mNewAdapter.getItemCount() > mLayoutManager.findLastCompletelyVisibleItemPosition()) : false;
			// updateMessages itself scrolls to the last row. The scrollToPosition below, when
			// taken, is issued after that scroll.
			mDataProvider.updateMessages();

			if (scrollToBottom) {
				mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - firstVisPos);
			}

			// Several quick calls each post their own reset, so mIgnoreScroll turns false 500 ms
			// after the first of them.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mIgnoreScroll = false;
				}
			}, 500);

		}

	}

	private void onListReachedTop() {
		// Fetches older history at the top only when no fetch is running and remote sync applies.
		if (!mImSyncLoading && remoteSyncEnabled()) {
			fetchSyncedMsgsStart();
		}
	}

	private void onListReachedBottom() {

	}

	private void fetchSyncedMsgsStart() {
		// Marks loading, shows the spinner through a post on the view, arms the 5 s timeout, then
		// asks the remote-sync controller for the session's range. It needs a non-null mImSession,
		// and each caller checks a remote-sync condition first.
		mImSyncLoading = true;

		mSwipeRefresh.post(new Runnable() {

			@Override
			public void run() {
				mSwipeRefresh.setRefreshing(true);
			}
		});

		mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000);
		Controllers.get().remoteSync.fetchRangeRevision(mImSession);
	}

	private void fetchSyncedMsgsEnd() {
		// Cancels the timeout, hides the spinner and clears the loading flag. Both the timeout and
		// onImSyncLoadingComplete end here.
		mHandler.removeCallbacks(mRunnableImSyncLoadComplete);
		mSwipeRefresh.setRefreshing(false);
		mImSyncLoading = false;
	}

	private boolean remoteSyncEnabled() {
// @formatter:off		
		boolean remoteSync = mImSession != null && 
					mHasRemoteSync && 
					mImSession.getSessionType() == ESessionType.eIM && 
					! mImSession.isGroupChat() && 
					mImSession.getAccount().getBool(EAccSetting.RemoteSyncEnabled);
// @formatter:on
		return remoteSync;
	}

	public void onCannedIMChosen(String cannedIM) {
		// A canned message starts on a new line when the field already holds non-blank text. The
		// dialog then closes and the keyboard shows for the field.
		if (mScreen.getMessageText().getText().toString().trim().length() > 0) {
			mScreen.getMessageText().append("\n");
		}
		mScreen.getMessageText().append(cannedIM);
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard(mScreen.getMessageText());
	}

	/**
	 * Swipe gestures use RemoteSyncUtil's check for this session rather than remoteSyncEnabled,
	 * and they don't consult mImSyncLoading.
	 */
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			if (RemoteSyncUtil.remoteSyncEnabled(mImSession)) {
				fetchSyncedMsgsStart();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mImSession == null) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Old ListView path, run only while mAdapter is set and has rows. Reaching the top at rest
		// starts a sync fetch; the bottom handler does nothing.
		if (scrollState == SCROLL_STATE_IDLE && mAdapter != null && mAdapter.getCount() != 0) {
			if (!ViewCompat.canScrollVertically(mListView, -1)) {
				onListReachedTop();
			} else if (!ViewCompat.canScrollVertically(mListView, 1)) {
				onListReachedBottom();
			}
		}
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		if (mFeatureRcs) {
			showHideRcsFeatures();
		}
		// Account status changes, like network changes, recompute the header buttons.
		updateFakeActionBarIcons();
	}

	private void animateTyping(boolean show) {
		int visibility;

		if (show) {
			visibility = View.VISIBLE;
			// Starting is skipped while the animation runs, so it isn't restarted; hiding always
			// stops it.
			if (!mAnimationDrawable.isRunning()) {
				mAnimationDrawable.start();
			}
		} else {
			visibility = View.GONE;
			mAnimationDrawable.stop();
		}
		mScreen.getTypingImage().setVisibility(visibility);
	}

	/**
	 * Setup the screen with the input presence info.
	 */
	private void setupPageScreen(Presence pres, boolean showToast) {

		// A null presence leaves the header unchanged; everything below runs only when a presence
		// is given.
		Drawable drawable = null;
		// Format the display
		if (pres != null) {

			// SMS sessions use the SMS icon only when the resource flag allows it. IM sessions use
			// the status icon when showPresenceStatus approves the presence, and show a non-empty
			// presence note as the subtitle.
			if (mImSession.getSessionType() == ESessionType.eSMS) {

				Drawable sms = getMainActivity().getResources().getDrawable(R.drawable.im_sms_icon);
				if (getMainActivity().getResources().getBoolean(R.bool.showPresenceDrawableOnSmsConversationScreen)) {
					drawable = sms;
				}

			} else {
				// Get current status icon
				if (GenbandUIUtil.showPresenceStatus(pres)) {
					drawable = getMainActivity().getResources().getDrawable(pres.getStatus().getIconResourceId());
				}

				if (!TextUtils.isEmpty(pres.getPresenceNote())) {
					mSubtitleView.setText(pres.getPresenceNote());
					mSubtitleView.setVisibility(View.VISIBLE);
				}
			}

			// Display presence image on Action Bar
			if (drawable != null && mImSession.getMUCRoom() == null) {
				mPresenceIcon.setVisibility(View.VISIBLE);
			} else {
				mPresenceIcon.setVisibility(View.GONE);
				mSubtitleView.setVisibility(View.GONE);
			}

			// The drawable is set even when the view is hidden, and a null clears any previous
			// icon.
			mPresenceIcon.setImageDrawable(drawable);

			if (mImSession.getMUCRoom() == null) {
				String contactName = mImSession.getNickname();
				if (mImSession.getContactId() < 0) {
					contactName = mPhoneUICtrl.getFormattedNumber(contactName, false);
				}
				mTitleView.setText(contactName);
			} else {
				displayGroupChatView();
			}

			// Final step: the field is enabled only when checkSendingMessage passes, which toasts
			// the reason when showToast is true.
			boolean senderAvailable = checkSendingMessage(showToast);
			mScreen.getMessageText().setEnabled(senderAvailable);
			if (senderAvailable == false) {
				mScreen.getMessageText().clearFocus();
			}
		}
	}

	private void setMessageLimit() {
		// Clearing the filters first means a later call doesn't keep an older length cap. Example:
		// an SMS session on an account without SplitSMS stops input at 160 characters.
		mScreen.getMessageText().setFilters(new InputFilter[] {});
		if (mImSession != null && mImSession.getSessionType() == ESessionType.eSMS) {
			// if the Account doesn't have SplitSMS configured, we will limit
			// the SMS length to 160
			Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			if (acc != null && !acc.getBool(EAccSetting.SplitSMS)) {
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(160);
				mScreen.getMessageText().setFilters(FilterArray);
			}
		}
	}

	private boolean checkSendingMessage(boolean showToast) {
		// Returns false with no session. It also returns false when the account is missing or
		// disabled (no-account toast), unregistered (no-IM-accounts toast for IM, disabled toast
		// for SMS), or lacks IM presence for IM or SMS for SMS (disabled toast). A toast appears
		// only when showToast is true.
		boolean res = true;
		int toast = 0;
		boolean imSession;

		if (mImSession == null) {
			res = false;
		} else {
			Account acc = mAccountsUICtrl.getAccount(mImSession.getAccountId());
			imSession = mImSession.getSessionType() == ESessionType.eIM;

			// check if we have an account
			if (acc == null || !acc.isEnabled()) {
				toast = R.string.tNoAccountActive;
				res = false;
			} else {
				// we have an account, now we need to check if it's
				// registered and if the account has that properties
				// enabled
				if (!acc.isRegistered()) {
					toast = imSession ? R.string.tNoBuddiesToastAccountsIM : R.string.tSMSandIMDisabled;
					res = false;
				} else if (imSession && !acc.getBool(EAccSetting.IsIMPresence) || !imSession && !acc.getBool(EAccSetting.IsSMS)) {
					toast = R.string.tSMSandIMDisabled;
					res = false;
				}
			}
			if (showToast && toast != 0) {
				CustomToast.makeCustText(getMainActivity(), toast, Toast.LENGTH_SHORT).show();
			}
		}
		return res;
	}

	private boolean sendInvite(String memberAddress) {
		boolean sent = false;
		// Before the room exists on the server, the invitee is queued for creation and counts as
		// sent. Afterwards the controller sends the invite and its result is returned.
		if (!mImSession.getMUCRoomCreatedOnServer()) {
			mImSession.addInviteesBeforeCreation(memberAddress);
			sent = true;
		} else {
			sent = mImUICtrl.sendGcInvite(mImSession, memberAddress);
		}
		return sent;
	}

	private boolean createMUCRoom(ImSession imSession) {
		return mImUICtrl.createMUCRoom(imSession);
	}

	private boolean sendMessage(String message) {

		boolean messageSent = false;
		InstantMessage imMessage;

		// A non-null message is sent at once as a Local entry, with the current millisecond time
		// as its external id, and skips the account checks; activateBuddySelectorForGroupChat uses
		// this for join notices. A null message sends the compose field's text.
		if (message != null) {
			imMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Local, message);
			imMessage.setExternalId("" + System.currentTimeMillis());
			mImUICtrl.sendMessage(imMessage);
			messageSent = true;

		} else {

			// Reopening a closed room: every non-empty fully qualified participant is queued as an
			// invitee and the room is marked not created, so the branch below recreates it. With
			// no participants, nothing is sent.
			if (mImSession.getMUCRoom() != null && !mImSession.getMUCRoomActive()) {
				Set<String> fullyQualifiedParticipants = mImSession.getFullyQualifiedParticipants();
				if (fullyQualifiedParticipants == null || fullyQualifiedParticipants.size() < 1) {
					return false;
				} else {
					for (String participant : fullyQualifiedParticipants) {
						if (!TextUtils.isEmpty(participant)) {
							mImSession.addInviteesBeforeCreation(participant);
						}
					}
				}
				mImSession.setMUCRoomCreatedOnServer(false);
			}
			// Room creation needs non-blank text. The created flag is set before createMUCRoom,
			// the field's text becomes the pending room message, and then the field and draft are
			// cleared.
			if (!mImSession.getMUCRoomCreatedOnServer()) {
				if (TextUtils.isEmpty(mScreen.getMessageText().getText().toString().trim())) {

					return false;
				} else {
					mImSession.setPendingMUCMsg(null);
					mImSession.setMUCRoomCreatedOnServer(true);
					createMUCRoom(mImSession);
					mImSession.setPendingMUCMsg(mScreen.getMessageText().getText().toString());
					mScreen.getMessageText().setText("");
					mImSession.setLastUnsentMessage("");
					messageSent = true;
				}
			} else {

				// Normal path; checkSendingMessage toasts on failure. Non-empty text gets
				// emoticons injected when the setting is on. The field and draft clear only when
				// the controller accepts the message, but any non-empty text counts as sent.
				if (checkSendingMessage(true)) {

					String text = String.valueOf(mScreen.getMessageText().getText());

					if (text.length() > 0) {

						boolean insertEmojis = Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons);
						if (insertEmojis) {
							text = EmoticonUtils.injectEmoticons(text);
						}

						imMessage = new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, text);

						if (mImUICtrl.sendMessage(imMessage)) {
							mScreen.getMessageText().setText("");
							mImSession.setLastUnsentMessage("");
						}
						messageSent = true;
					}
				}
			}
		}

		return messageSent;
	}

	private void setSMSCounters(int length) {

		// Shows the characters left in the current 160-character segment, plus the segment count
		// once there is more than one. Length 0 gives pieces (-1)/160+1 = 1 by truncating division
		// and 160 left. Length 161 gives 2 pieces and 159 left, shown as "159 / 2". Length 160
		// shows "0". A negative length re-reads the field.
		if (mImSession != null && mImSession.getSessionType() == ESessionType.eSMS) {

			if (length < 0) {
				length = mScreen.getMessageText().getText().length();
			}
			int pieces = (length - 1) / 160 + 1;
			int chars = 160 - (length - (pieces - 1) * 160);
			String showCharNum = "" + chars;
			if (pieces > 1) {
				showCharNum += " / " + pieces;
			}
			mScreen.getCounter().setText(showCharNum);
		}

	}

	/**
	 * Create a Dialog to load the BuddyList or allow the user to choose a buddy and the two parties to initiate a group chat.
	 * 
	 * @param list
	 *            - ArrayList of Buddy objects not already in group chat and in the same domain.
	 */
	private void activateBuddySelectorForGroupChat(ArrayList<Buddy> list) {

		final BuddyListAdapter lAdapter = new BuddyListAdapter(getMainActivity(), list, mSettingsUICtrl.getBool(ESetting.Sms));
		mBuddySelectDialog =  new Dialog(getMainActivity());
		mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
		mBuddySelectDialog.setTitle(R.string.tChooseBuddyToAdd);

		// The clear button empties the search text. The shared search watcher is pointed at this
		// adapter and removed before being added, so it is attached to the field only once.
		final EditText searchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit);
		View clearButtonView = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
		clearButtonView.setOnClickListener(null);
		clearButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchView != null) {
					searchView.setText("");
				}
			}
		});

		mBuddySearchTextWatcher.setClearButton(clearButtonView);
		mBuddySearchTextWatcher.setAdapter(lAdapter);

		searchView.removeTextChangedListener(mBuddySearchTextWatcher);
		searchView.addTextChangedListener(mBuddySearchTextWatcher);

		ListView buddyListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
		buddyListView.setAdapter(lAdapter);
		mDialogUICtrl.show(mBuddySelectDialog, "ImConversationScreen.mBuddySelectDialog");

		buddyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// Get the buddy and send to the new ImSession instance & choose the names/addresses to be displayed on the new ImSession
				Presence newMember = (Presence) lAdapter.getItem(position);
				// Falls back to the primary account when the member's account is unknown. A
				// still-null account stops only the new-group path.
				Account acct = mAccountsUICtrl.getAccount(newMember.getAccountId());
				// fallback!
				if (acct == null) {
					acct = mAccountsUICtrl.getPrimaryAccount();
				}

				// From a one-to-one chat: an empty original session is deleted, and a group
				// session is started with the account nickname and both addresses. Both addresses
				// are added as participants and queued as invitees, and the screen switches to the
				// new session. The join notice goes through sendMessage(String), which sends at
				// once.
				if (mImSession.getMUCRoom() == null) {

					Log.d(LOG_TAG, "Initiate a group chat for: " + mImSession.getRemoteAddress() + "; " + newMember.getAddress());
					if (acct == null) {
						if (getMainActivity() != null) {
							CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
						}
						return;
					}

					int mMessages = mImSession.getNumberOfTotalMessages();
					if (mMessages < 1) {
						// The original IM session has no message, so delete it here.
						Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");
						mImUICtrl.deleteImSession(mImSession);
					}

					ImSession session = addNewSessionForGroupChat(acct.getStr(EAccSetting.Nickname), mImSession.getRemoteAddress(), newMember.getAddress());
					session.setMUCRoomCreatedOnServer(false); // We use state false
																	// to test for pending
																	// invites
					session.setPresence(newMember);
					session.addRemoveParticipant(mImSession.getRemoteAddress(), true, false, false);
					session.addRemoveParticipant(newMember.getAddress(), true, false, false);
					session.setMUCRoomActive(true);
					if (newMember.getAccountType() == EAccountType.Sip) {
						SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(newMember.getAddress(), newMember.getAccountId());
						if (buddy != null) {
							session.setContactId(buddy.getContactId());
						}
					}
					// The new session becomes the controller's last session before showScreen
					// runs, so onCreate, which reads getLastIMSession, picks it up.
					mImUICtrl.setLastIMSession(session);
					// The original remote address is captured before mImSession is replaced.
					String newGroupChatMember1 = mImSession.getRemoteAddress();
					mImSession = session;

					if (getMainActivity() != null) {
						if (mImUICtrl.getSessionType() == ESessionType.eSMS) {
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false);
						} else {
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
						}
					}

					session.addInviteesBeforeCreation(newGroupChatMember1);
					session.addInviteesBeforeCreation(newMember.getAddress());

					sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, session.getNickname()) + ")");

				} else {
					// Existing group: the member is added to the participants, the session is
					// stored again, and the screen is shown. The join notice is sent only if
					// sendInvite succeeds, which before room creation always just queues the
					// invite.
					Log.d(LOG_TAG, "Already a group chat. MUCRoom is " + mImSession.getMUCRoom());
					Log.d(LOG_TAG, "Add a new participant: " + newMember.getAddress());

					mImSession.addRemoveParticipant(newMember.getAddress(), true, false, false);
					mImUICtrl.setLastIMSession(mImSession);

					if (getMainActivity() != null) {
						if (mImUICtrl.getSessionType() == ESessionType.eSMS) {
							Log.d(LOG_TAG, "Show SMS screen");
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false);
						} else {
							Log.d(LOG_TAG, "Show IM screen");
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
						}
					}

					if (sendInvite(newMember.getAddress())) {
						sendMessage("(" + LocalString.getStr(R.string.tAddedParticipant, newMember.getNickname()) + ")"); // Notification in-session that a
																															// user has joined the group
																															// chat.
					}

				}
				dismissDialog(mBuddySelectDialog);
				// The reference is dropped after dismissal, so the next add opens a fresh dialog.
				mBuddySelectDialog = null;
			}

		});
	}

	private ImSession addNewSessionForGroupChat(String myName, String contactName, String contactAddress) {
		Log.d(LOG_TAG, "addNewSessionForGroupChat a:" + myName + " address1:" + contactName + " address2:" + contactAddress);
		// Passes the session type held by the controller, not the current session's own type.
		return mImUICtrl.startGroupChatSession(myName, contactName, contactAddress, mImUICtrl.getSessionType());
	}

	// Send a File
	private void getAnyFileForTransfer() {
		getFile("*/*");
	}

	@SuppressLint("InlinedApi")
	private void getFile(String imageType) {
		// API 19 and later use ACTION_OPEN_DOCUMENT; older releases show a chooser over
		// ACTION_GET_CONTENT. Both results return to the activity with request code 221, and the
		// session is then stored as the controller's last IM session.
		Intent intent = new Intent();
		intent.setType(imageType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		if (Utils.isCompatible(19)) { // KitKat
			// ACTION_OPEN_DOCUMENT is the intent to choose a file via the
			// system's file
			// browser.
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			getMainActivity().startActivityForResult(intent, 221);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);

			// Always show the chooser (if there are multiple options available)
			getMainActivity().startActivityForResult(Intent.createChooser(intent, getMainActivity().getResources().getString(R.string.tCompleteActionUsing)),
					221);
		}

		mImUICtrl.setLastIMSession(mImSession);
	}

	private void showHideRcsFeatures() {}
	
	
	private void showXmppNumberChooser(List<PhoneNumberType> phones, final Buddy buddy) {

		// Each number becomes a clickable row followed by a divider. A click calls that number
		// through callXmppNumber and closes the dialog.
		mXmppNumberChooser = new Dialog(getMainActivity());
		mXmppNumberChooser.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup viewGroup = (ViewGroup) View.inflate(getMainActivity(), R.layout.im_xmpp_number_chooser, null);
		for (int i = 0; i < phones.size(); i++) {

			TextView row = (TextView) View.inflate(getMainActivity(), R.layout.dialog_list_item, null);
			row.setText(phones.get(i).number);

			View divider = new View(getMainActivity());
			int dividerHeight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.divider_height);
			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
			divider.setBackgroundColor(getMainActivity().getResources().getColor(R.color.primaryLightColor));

			final int finalI = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					callXmppNumber(phones.get(finalI), buddy);
					dismissDialog(mXmppNumberChooser);
				}
			});
			viewGroup.addView(row);
			viewGroup.addView(divider, dividerParams);
		}
		mXmppNumberChooser.setContentView(viewGroup);
		mDialogUICtrl.show(mXmppNumberChooser);
	}

	private void showMoreOptionsDialog() {

		// Canned messages always show, while contact info and file sharing start hidden. XMPP
		// sessions show contact info for a known buddy outside group chats. With genbandEnabled
		// on, a session contact id or a directory match shows it. Otherwise IM buddies with a
		// positive contact id show it, RCS file-transfer capability shows sharing, and SMS
		// sessions with a contact id show contact info.
		mMoreOptionsDialog =  new Dialog(getMainActivity());
		mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);


		ImMessageScreenOptionsWrapper wrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);

		wrapper.getCannedMsgLayout().setOnClickListener(this);
		wrapper.getContactInfoLayout().setOnClickListener(this);
		wrapper.getFileShareLayout().setOnClickListener(this);

		wrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
		wrapper.getContactInfoLayout().setVisibility(View.GONE);
		wrapper.getFileShareLayout().setVisibility(View.GONE);

		if (mImSession.getAccountType() == EAccountType.Xmpp) {

			boolean inBuddyList = mImSession.getMUCRoom() == null && mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId()) != null;
			if (inBuddyList) {
				wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}

		} else if (mSettingsUICtrl.genbandEnabled() && mGenbandUiCtrl != null) {

			GenbandContactDataObject dataObject = null;
			List<GenbandContactDataObject> list = mGenbandUiCtrl.getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
			if (list != null && !list.isEmpty()) {
				dataObject = list.get(0);
			}
			if (mImSession.getContactId() > -1 || dataObject != null) {
				wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}
		} else {
			if (mImSession.getSessionType() == ESessionType.eIM) {

				SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if (buddy != null && buddy.getContactId() > 0) {
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
				}
				if (mBuddyUICtrl.checkBuddyRcsCapability(buddy, ERcsCapability.FileTransfer)) {
					wrapper.getFileShareLayout().setVisibility(View.VISIBLE);
				}

			} else if (mImSession.getSessionType() == ESessionType.eSMS && (mImSession.getContactId() > -1) ) {
					wrapper.getContactInfoLayout().setVisibility(View.VISIBLE);
			}
		}

		wrapper.getTitleText().setText(mTitleView.getText());

		List<ColoringData> cd = new ArrayList<ColoringData>();
		cd.add(new ColoringData(wrapper.getTitleLayout().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
		cd.add(new ColoringData(wrapper.getTitleText().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
		cd.add(new ColoringData(wrapper.getCannedMsgImage().getId(), ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		cd.add(new ColoringData(wrapper.getContactInfoIcon().getId(), ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));

		ViewGroup container = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
		ColoringHelper.colorViews(container, cd);


		// Each divider copies its row's visibility, so hidden rows leave no stray divider; the
		// call divider follows the canned-message row.
		wrapper.getCallDivider().setVisibility(wrapper.getCannedMsgLayout().getVisibility());
		wrapper.getContactInfoDivider().setVisibility(wrapper.getContactInfoLayout().getVisibility());
		wrapper.getFileShareDivider().setVisibility(wrapper.getFileShareLayout().getVisibility());

		mDialogUICtrl.show(mMoreOptionsDialog);

	}
	
	@Override
	public MainActivity getMainActivity() {
		// Falls back to the activity captured in the constructor whenever the base class returns
		// null.
		return super.getMainActivity() != null ? super.getMainActivity() : mMainActivity;
	}

    @Override
    public void onSettingsChanged(Set<ESetting> settings)
    {
        if (Utils.isGoodDynamicsBuild() && settings.contains(ESetting.FeatureSocialMediaShare)) {
		}
        
    }

	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType connType) {
		// Connectivity changes recompute the header buttons, which depend on the active accounts.
		updateFakeActionBarIcons();
	}

	@Override
	public void onDataDisconnected() {
		updateFakeActionBarIcons();
	}

	@Override
	public void onConnectionLost(String logMessage) {
	}
	
	private void displayGroupChatView() {
		// With no participants, the short panel is hidden. Otherwise the expanded panel is
		// refreshed if it is open, and the title reads group chat or new group chat depending on
		// whether the room exists on the server. A 20 dp available or disabled group icon is
		// shown, and the short list of names fills the now visible panel.
		if (mImSession.getNumParticipants() == 0) {
			if (USE_PARTICIPANT_PANELS)
			{
				mParticipantsPanelContainer.setVisibility(View.GONE);
			}
		} else {
			Drawable drawable = null;
			
			if (mParticipantsExpandedPanelContainer.getVisibility() == View.VISIBLE)
			{
				refreshExpandedGroupChatView();
			}
			
			if (mImSession.getMUCRoomCreatedOnServer()) {
				if (USE_PARTICIPANT_PANELS)
				{
					mTitleView.setText(R.string.tGroupChat);
				}
				drawable = getMainActivity().getResources().getDrawable(R.drawable.icon_group_available);
			} else {
				if (USE_PARTICIPANT_PANELS)
				{
					mTitleView.setText(R.string.tNewGroupChat);
				}
				drawable = getMainActivity().getResources().getDrawable(R.drawable.icon_group_disabled);
			}
			
			if (drawable != null) {
				int size = (int) Utils.convertDpsToPixels(20);
			    drawable.setBounds(0, 0, size, size);
				mPresenceIcon.setImageDrawable(drawable);
				mPresenceIcon.setVisibility(View.VISIBLE);
			} else {
				mPresenceIcon.setVisibility(View.GONE);
			}
			
			
			if (USE_PARTICIPANT_PANELS)
			{
				mParticipantsPanelShortList.setText(mImSession.getContractedParticipantNamesString());
				
				mParticipantsPanelContainer.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	private void refreshExpandedGroupChatView() {
		
		// Builds the "To" line: each participant is padded with spaces and wrapped in a rounded
		// chip. A name shows in black only when its flag is true and the room exists on the
		// server; otherwise it uses the inactive color.
		List<Pair<String, Boolean>> participantList = mImSession.getParticipantList();
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		
		builder.append(getMainActivity().getString(R.string.tTo));
		

		for (Pair<String, Boolean> participant : participantList) {
			SpannableString spannableMessage = new SpannableString(" " + participant.first + " ");
			
			int coloringTag = participant.second && mImSession.getMUCRoomCreatedOnServer() ? R.color.black : R.color.participant_inactive_text_color;
			
			spannableMessage.setSpan(new RoundedBackgroundSpan(getMainActivity(), R.color.participant_background_color , coloringTag), 0, spannableMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			builder.append("  ");
			builder.append(spannableMessage);
		}
		
		mParticipantsExpandedPanelText.setText(builder);
	}
	
	private void toggleParticipantDetailsPanel() {
		// Expanding refreshes the text first. The shadow view is re-anchored below whichever panel
		// is now showing.
		if (mParticipantExpandedViewDisplayed) {
			mParticipantsExpandedPanelContainer.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mParticipantsPanelsShadow.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, R.id.im_message_screen_participants_panel_container);
			mParticipantExpandedViewDisplayed = false;
		} else {
			refreshExpandedGroupChatView();
			mParticipantsExpandedPanelContainer.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mParticipantsPanelsShadow.getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, R.id.im_message_screen_expanded_participants_panel_container);
			
			mParticipantExpandedViewDisplayed = true;
		}
		
	}

	private boolean areContactDetailsAvailable() {
	  // Runs the same contact checks as showMoreOptionsDialog, without the file-sharing part, and
	  // only for non-group sessions or group sessions whose room is active. The result decides the
	  // overflow's contact item.
	  boolean result = false;
		
		if (mImSession != null && 
		        ((mImSession.isGroupChat() == false) || 
		         (null != mImSession.getMUCRoom() && 
		          mImSession.getMUCRoomActive()))) 
		{
			if (mImSession.getAccountType() == EAccountType.Xmpp) {
	
				boolean inBuddyList = mImSession.getMUCRoom() == null && mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId()) != null;
				if (inBuddyList) {
					result = true;
				}
	
			} else if (mSettingsUICtrl.genbandEnabled() && mGenbandUiCtrl != null) {
	
				GenbandContactDataObject dataObject = null;
				List<GenbandContactDataObject> list = mGenbandUiCtrl.getContactByAddress(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if (list != null && !list.isEmpty()) {
					dataObject = list.get(0);
				}
				if (mImSession.getContactId() > -1 || dataObject != null) {
					result = true;
				}
			} else {
				if (mImSession.getSessionType() == ESessionType.eIM) {
	
					SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
					if (buddy != null && buddy.getContactId() > 0) {
						result = true;
					}
					
					
				} else if (mImSession.getSessionType() == ESessionType.eSMS && (mImSession.getContactId() > -1) ) {
						result = true;
				}
			}
		}
		
	    return result;
	}
	
	/**
	 * Holds the rows the new adapter draws. updateMessages rebuilds the whole list from the
	 * session each time rather than applying individual changes.
	 */
	class ImMessageDataProvider implements ISimpleDataProvider<ImListItemData> {

		private List<ImListItemData>	mMessages	= new ArrayList<ImListItemData>();

		/**
		 * Guards the clear and refill in clean and updateMessages; reads go straight to the list.
		 */
		private final Object			lock		= new Object();

		@Override
		public int getItemsCount() {
			return mMessages.size();
		}

		@Override
		public ImListItemData getItemAt(int position) {
			return mMessages.get(position);
		}

		@Override
		public void clean() {
			synchronized (lock) {
				mMessages.clear();
			}
		}

		public void updateMessages() {
			// The rebuild happens under the lock. The adapter is then notified and scrolled to the
			// last row, which is skipped once onDestroy has nulled mNewAdapter.
			synchronized (lock) {
				mMessages.clear();
				mMessages.addAll(convertMessagesToSimpleItems());
			}

			if (mNewAdapter != null) {
				mNewAdapter.notifyDataSetChanged();
				mLayoutManager.scrollToPosition(mNewAdapter.getItemCount() - 1);
			}
		}

		private List<ImListItemData> convertMessagesToSimpleItems() {
			List<ImListItemData> data = new ArrayList<ImListItemData>();

			// Asks the controller to load the session's messages again, then converts its
			// read-only list in order. No session gives an empty list.
			if (mImSession != null) {

				mImUICtrl.getMessages4Session(mImSession);
				List<InstantMessage> messages = mImSession.getReadOnlyList();

				for (InstantMessage message : messages) {
					data.add(convertImToSimpleItem(message));
				}
			}

			return data;
		}

		private ImListItemData convertImToSimpleItem(InstantMessage message) {

			ImListItemData simpleItem;

			// Incoming group messages are labeled with the sender's address, incoming one-to-one
			// messages with the session's remote address, and outgoing or local ones with none.
			// Picture transfers also get a preview scaled to FT_PREVIEW_SIZE.
			if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
				if (mImSession.isGroupChat()) {
					simpleItem = new ImListItemData(message.getMessageType(), message.getMessage(), message.getRemoteAddress(), message.getDeliveredDateString());
				} else {
					simpleItem = new ImListItemData(message.getMessageType(), message.getMessage(), mImSession.getRemoteAddress(), message.getDeliveredDateString());
				}
			} else {
				simpleItem = new ImListItemData(message.getMessageType(), message.getMessage(), null, message.getDeliveredDateString());
			}
			if (message.isFileTransfer() && message.isFileTransferPicture()) {
				simpleItem.preview = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents().getFTImagePreview(message.getFilePath(), FT_PREVIEW_SIZE);
			}

			return simpleItem;
		}

	}
}
