/*
 * Shows the call log as a filterable list (All or Missed) and turns taps and long presses on
 * entries into calls, transfers, deletions, contact edits and IM or SMS sessions. The constructor
 * wires the injected views to a CallLogListAdapter and caches the UI controllers. onCreate and
 * onStart attach this screen as an observer, and onStop and onDestroy detach it, so controller
 * callbacks such as onLogListUpdated arrive only while the screen is started or created. A long
 * press runs onCreateContextMenu, which stores the chosen entry in mSelectedCallLogDataObject and
 * adds only the items that apply to it. onMenuItemClick and the handleAddContact,
 * handleUpdateContact and handleViewContact helpers then read that stored entry, so the menu must
 * be built before any item is handled. When WRITE_CONTACTS is missing, each contact action asks
 * for it with its own request code, and onRequestPermissionsResult uses that code to resume the
 * same helper.
 */
package com.lanvino.voip.ui.calllog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

import java.util.List;

/**
 * Besides list and menu callbacks, it observes the call log, contacts, provisioning, accounts and
 * status bar controllers, each attached and detached in the lifecycle methods below.
 */
public class CallLogListScreen extends AbstractCallLogScreen implements
MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener,
AdapterView.OnItemClickListener, IPermissionCallback, ICallLogUiCtrlObserver, IContactsUICtrlObserver, IProvisioningUiCtrlObserver,
INotificationsUiControllerObserver {
	
	private static final String LOG_TAG = CallLogListScreen.class.getSimpleName();
	
	/**
	 * Millisecond constants; TEN_SECONDS is 10 * 1000 = 10000 ms, the delay before onStart's name
	 * refresh runs.
	 */
	private static final int ONE_SECOND = 1000;	
	private static final int TEN_SECONDS = ONE_SECOND * 10;

	/**
	 * Context menu item ids: onCreateContextMenu adds them and onMenuItemClick switches on them,
	 * so each value must stay distinct.
	 */
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_CALL = 2;
	private static final int MENU_ITEM_ADD = 3;
	private static final int MENU_ITEM_VIEW = 4;
	private static final int MENU_ITEM_TRANSFER = 6;
	private static final int MENU_ITEM_UPDATE = 7;
	private static final int MENU_ITEM_VIDEOCALL = 8;
	private static final int MENU_ITEM_DELETE_CALL_RECORDING = 12;
    private static final int MENU_ITEM_SEND_SMS = 13;
    private static final int MENU_ITEM_SEND_IM = 14;
    private static final int MENU_ITEM_FILE_TRANSFER = 15;
    private static final int MENU_ITEM_PREFIX_CALL = 16;

	/**
	 * The injected views have no initializers, so values assigned while the superclass constructor
	 * runs are still present when this constructor's body uses mListView and the filter buttons.
	 */
	@Inject(id=R.id.call_log_filter_bar, back=ESetting.ColorNavBar, tag=5)
	private ViewGroup mFilterBar;
	@Inject(col=false, id=R.id.call_log_filter_all)
	private TextView mFilterAll;
	@Inject(col=false, id=R.id.call_log_filter_missed)
	private TextView mFilterMissed;
	@Inject(id=R.id.call_log_list, back=ESetting.ColorSelection, fade=true)
	private ListView mListView;
	
	/**
	 * True from initiateLogReaderTask until removeLogReaderTask; while it is true,
	 * onChangeCallLogFilterType skips markAllRead.
	 */
	private boolean mActivatedReaderCallback;
	/**
	 * The one call-in-progress dialog this screen tracks; it is replaced on each new call, and
	 * cleared by its OK button or by any new status message.
	 */
	private AlertDialog  mGBAlertDialog = null; 
	private CallLogListAdapter mAdapter;
	/**
	 * The entry under the last long press, set in onCreateContextMenu and read by every menu
	 * action, including ones resumed after a permission result.
	 */
	private CallLogDataObject mSelectedCallLogDataObject;
	private ICallLogUiCtrlEvents mLogUiCtrl;
	/**
	 * Created anew in each onStart, so every posted runnable runs on the thread that started the
	 * screen.
	 */
	private Handler mHandler;
	private Runnable mUpdateFilterType;
	private Runnable mMarkLogsReadTask;
	private Runnable mUpdateLogEntryNames;
	/**
	 * Set by updateCallTransferAvability; while true, onCreateContextMenu leaves out the transfer
	 * item.
	 */
	private boolean mCallTransferDisabled;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IContactsUICtrlEvents mContactsUiCtrl;
	private IAccountsUiCtrlActions mAccountsUiCtrl;
    private IImUICtrlEvents mImUiCtrl;
	private IBuddyUICtrlEvents mBuddyUiCtrl;
	/**
	 * Read once in the constructor so that the provisioning observer's attach in onCreate and its
	 * detach in onStop follow the same flag.
	 */
	private boolean mFeatureProvisioning;
	
	/**
	 * Cached once; when true, the number shown in context menu titles and items is reformatted by
	 * Validator.
	 */
	private boolean mIsMetaswitch;

	private MainActivity mMainActivity;
	
	public CallLogListScreen(MainActivity activity) {
		super(activity);
		
		mMainActivity = activity;

		// The list shows this view on its own whenever the adapter reports no rows.
		View emptyView = getScreenLayout().findViewById(R.id.call_log_empty_view);
		mListView.setEmptyView(emptyView);
		
		mAdapter = new CallLogListAdapter(getMainActivity(), mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnItemClickListener(this);
		// The adapter also receives scroll events, next to serving rows.
		mListView.setOnScrollListener(mAdapter);
		
		mFilterAll.setOnClickListener(this);
		mFilterMissed.setOnClickListener(this);
		// Controller handles are fetched once here and reused by all later callbacks.
		mLogUiCtrl = activity.getUIController().getLogUICBase().getUICtrlEvents();

		mSettingsUiCtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mContactsUiCtrl = activity.getUIController().getContactsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = activity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mImUiCtrl = activity.getUIController().getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = activity.getUIController().getBuddyUICBase().getUICtrlEvents();
		
		// Cached at construction, so a later change to the setting has no effect on this screen
		// instance.
		mFeatureProvisioning = ((ISettingsUiCtrlActions)mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureProvisioning);
		
		mIsMetaswitch = Utils.isMetaswitch();
	}

	@Override protected int getLayoutResourceId() { return R.layout.call_log_screen; }
	@Override public EScreen getScreen() { return EScreen.CallLogMainScreen; }
	@Override public EScreenGroup getScreenGroup() { return EScreenGroup.CallLog; }
	
	@Override
	protected void onCreate() {
		super.onCreate();
		TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
		title.setText(R.string.tCallLog);
		// The status bar observer lives from onCreate to onDestroy, unlike the others, which
		// onStart attaches and onStop removes.
		mMainActivity.getUIController().getStatusBarUICBase().getObservable().attachObserver(this);

		if (mFeatureProvisioning) {
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Refreshes the transfer flag before any context menu can be built.
		updateCallTransferAvability();

		// With pending missed calls the screen opens on the Missed filter; for example, a missed
		// count of 3 selects MISSED, while 0 leaves the current filter unchanged.
		if(getCallLogUiCtrl().getMissedCallCount() > 0) {
			getCallLogUiCtrl().setCallLogFilterType(ECallLogFilterType.MISSED);
		}

		mHandler = new Handler();
		sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory);
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);

		if(mFeatureRcs)
			getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);

		// Asks the controller to reload entries; the results come back through observer callbacks
		// such as onLogListUpdated.
		getCallLogUiCtrl().refreshCallList();

		// Checks the adapter for null because onDestroy clears it and this runnable may still be
		// queued.
		mUpdateLogEntryNames = new Runnable() {
			@Override public void run() {
				if (mAdapter != null)
					mAdapter.updateCallLogEntryNames();
			}
		};

		// Entry names are refreshed once, TEN_SECONDS after start; onStop removes the callback if
		// it has not fired yet.
		mHandler.postDelayed(mUpdateLogEntryNames, TEN_SECONDS);
		mUpdateFilterType = new Runnable() {
			@Override public void run() {
				updateFilters(getCallLogUiCtrl().getCallLogFilterType());
			}
		};
		
		// The filter tabs are recolored from the handler queue, after onStart has returned, using
		// whatever filter type the controller holds at that moment.
		mHandler.post(mUpdateFilterType);
	}
	
	@Override
	protected void onStop() {
		// Both pending runnables are removed so that neither runs while the screen is stopped.
		mHandler.removeCallbacks(mUpdateFilterType);
		mHandler.removeCallbacks(mUpdateLogEntryNames);
		
		// Also resets mActivatedReaderCallback, so the next filter change marks logs read again.
		removeLogReaderTask(mMarkLogsReadTask);
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		if(mFeatureRcs)
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		
		if (mFeatureProvisioning) {
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		// The adapter's update thread is stopped before the reference is dropped; callbacks that
		// check mAdapter for null skip their work from then on.
		mAdapter.stopCallLogUpdateThread();
		mAdapter = null;
		super.onDestroy();
		if (mMainActivity != null) {
		    mMainActivity.getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
		}
	}
	
	@Override
	protected void onSaveScreenState(ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenState state) {
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete items appear only when the list has entries; onLogListUpdated invalidates the
		// menu so this is evaluated again when the size changes.
		if(mCallLogUICtrl.getListSize() > 0) {
			ECallLogFilterType type = mCallLogUICtrl.getCallLogFilterType();
			// With ALL the item deletes every entry; with MISSED it deletes only missed calls, and
			// it is left out when broadWorksEnabled() is true.
			if(type == ECallLogFilterType.ALL) {
				menu.add(0, R.id.miCallLogRemoveAllEntries, 0, R.string.tDeleteAllLog).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else if(type == ECallLogFilterType.MISSED && !getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().broadWorksEnabled()) {
				menu.add(0, R.id.miCallLogRemoveMissedEntries, 0, R.string.tDeleteMissedLog).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}

		// Always returns true, so the menu is shown even with no items added here.
		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if(item.getItemId() == R.id.miCallLogRemoveAllEntries) {
			Log.i(LOG_TAG, "Remove All entries");
			mCallLogUICtrl.deleteAllLog();
		} else if(item.getItemId() == R.id.miCallLogRemoveMissedEntries) {
			Log.i(LOG_TAG, "Remove Missed entries");
			mCallLogUICtrl.deleteMissedCallsLog();
		} else {
			// Ids not handled here fall through to the parent screen's handling.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_log_filter_all:
			// The adapter's update thread is stopped only when the filter really changes; the
			// active tab is not clickable anyway (see recolorFilters).
			if(mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.ALL) {
				mAdapter.stopCallLogUpdateThread();
			}
			getCallLogUiCtrl().setCallLogFilterType(ECallLogFilterType.ALL);
			break;
		case R.id.call_log_filter_missed:
			if(mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.MISSED) {
				mAdapter.stopCallLogUpdateThread();
			}
			getCallLogUiCtrl().setCallLogFilterType(ECallLogFilterType.MISSED);
			break;
		}
	}
	
	/**
	 * Chooses which tab looks active, sends the analytics event for that filter, and redraws the
	 * list; a type other than ALL or MISSED is drawn as ALL and sends no event.
	 */
	private void updateFilters(ECallLogFilterType type) {
		TextView active;
		TextView nonactive;
		switch (type) {
		case ALL:
			active = mFilterAll;
			nonactive = mFilterMissed;
			sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All);
			break;
		case MISSED:
			active = mFilterMissed;
			nonactive = mFilterAll;
			sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed);
			break;
		default:
			active = mFilterAll;
			nonactive = mFilterMissed;
			break;
		}
		recolorFilters(active, nonactive);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void recolorFilters(TextView activeButton, TextView inactiveButton) {
		ColoringHelper.recolorActiveFilter(activeButton, R.drawable.btn_filter_normal);
		ColoringHelper.recolorInactiveFilter(inactiveButton, R.drawable.btn_filter_normal);
		
		// Padding is set after recoloring so that zero is the final value on both buttons.
		activeButton.setPadding(0, 0, 0, 0);
		inactiveButton.setPadding(0, 0, 0, 0);
		
		// only the inactive filter can be selected
		activeButton.setClickable(false);
		inactiveButton.setClickable(true);
	}

	@Override
	public void onLogListUpdated() {
		// Names are refreshed before the redraw so new rows show current contact names, and the
		// options menu is rebuilt because its delete items depend on the list size.
		mAdapter.updateCallLogEntryNames();
		mAdapter.notifyDataSetChanged();
		if(getMainActivity() != null)
			getMainActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onContactListChanged() {
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType type) {
		// Changing to either filter marks every entry read unless a reader task is pending, in
		// which case that task is left to do the marking.
		if(type == ECallLogFilterType.ALL || type == ECallLogFilterType.MISSED) {
			if (!mActivatedReaderCallback) {
				getCallLogUiCtrl().markAllRead();
			}
		}
		updateFilters(type);
	}

	@Override
	public void onMissedCallListUpdated(int missedCallsCount) {
	}

	@Override
	public void onAccountStatusChanged(Account acc) {
		// Rows are redrawn on account changes only when mFeatureRcs is on, which is also the only
		// case in which onStart attaches the accounts observer.
		if(mFeatureRcs)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public void onCallLogCursorRefreshed() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Posts readerTask after delayMilis and raises the flag that holds back markAllRead in
	 * onChangeCallLogFilterType.
	 */
	private void initiateLogReaderTask(Runnable readerTask, int delayMilis) {
		mHandler.postDelayed(readerTask, delayMilis);
		mActivatedReaderCallback = true;
	}
	
	private void removeLogReaderTask(Runnable readerTask) {
		mHandler.removeCallbacks(readerTask);
		mActivatedReaderCallback = false;
	}

	private void updateCallTransferAvability() {
		// The flag is updated only when genbandEnabled() is true and a primary account exists;
		// otherwise it keeps its previous value, which starts as false.
		if(mSettingsUiCtrl.genbandEnabled() && mAccountsUiCtrl.getPrimaryAccount() != null) {
			mCallTransferDisabled = mAccountsUiCtrl.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
			mAdapter.setCallTransferDisabled(mCallTransferDisabled);
		}
	}

	/**
	 * Runs the context menu action for mSelectedCallLogDataObject and returns true for every known
	 * item id, even when the action ends in an error toast or status message.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(LOG_TAG, "oonContextItemSelected! Item id is: " + item.getItemId());
		
		boolean handled = false;
		String number = mSelectedCallLogDataObject.getNumber();
		String name = mSelectedCallLogDataObject.getName();

		String account = mSelectedCallLogDataObject.getAccount();
		
		final CallLogDataObject callLogDataObjectCopy;
		
		String numberAndDomainStr;
		
		if(TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost()))
		{
			numberAndDomainStr = mSelectedCallLogDataObject.getNumber();
		}
		else
		{
			numberAndDomainStr = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
		}
		
		IUIController uic = mMainActivity.getUIController();

		switch (item.getItemId()) {

		case MENU_ITEM_ADD:
		    // Without WRITE_CONTACTS the request is sent with code 114, which
		    // onRequestPermissionsResult maps back to handleAddContact once the permission is
		    // granted.
		    if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
		        handleAddContact();
		    } else {
		        PermissionHandler.requestPermission(getMainActivity(),
		                Manifest.permission.WRITE_CONTACTS, 114,
		                LocalString.getStr(R.string.tPermissionContacts), this);
		    }
			handled = true;
			break;

		case MENU_ITEM_VIEW:
		    if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
		        handleViewContact();
		    } else {
		        PermissionHandler.requestPermission(getMainActivity(),
		                Manifest.permission.WRITE_CONTACTS, 116,
		                LocalString.getStr(R.string.tPermissionContacts), this);
		    }
			handled = true;
			break;

		case MENU_ITEM_CALL:
			// A failed call start posts the phone controller's last error to the status bar; a
			// started call may still return a call code that needs a dialog.
			if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(numberAndDomainStr, account, name)) {
				BriaError err = uic.getPhoneUICBase().getUICtrlEvents().getLastError();
				uic.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}else {
			
				switch (mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
	
				// Codes 100 and 101 from getGenbandSpecificCallCode show the wait dialog; any
				// other code shows nothing.
				case 100 :
				case 101 : {
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setMessage(R.string.tCallInProgressWait)
					.setCancelable(true)
					.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							mGBAlertDialog = null;
						}});
					// A dialog still showing is dismissed first, so that only one such dialog
					// stays tracked in mGBAlertDialog.
					if(mGBAlertDialog != null && mGBAlertDialog.isShowing() )
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
	
					mGBAlertDialog = builder.create();
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
					break;
				}
	
				default:
					break;
				}
			}
	
			handled = true;
			break;

		case MENU_ITEM_TRANSFER:
			// If only one call, transfer it
			IPhoneUIEvents phoneCBase = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();

			// Transfer runs only with exactly one call; with none or several the item does
			// nothing. It sends the bare number, without the remote host.
			if (phoneCBase.getCallCount() == 1) {
				CallData call = phoneCBase.getCallListCopy().get(0);
				if (call.isTransferPossible()) {
					phoneCBase.transfer(call.getCallId(), number, account, false);
					mAdapter.notifyDataSetChanged();
				}
				else {
					mMainActivity.getUIController().
					getStatusBarUICBase().getUICtrlEvents()
					.sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
				}
			}

			handled = true;
			break;

		case MENU_ITEM_UPDATE:
		    if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
		        handleUpdateContact();
		    } else {
		        PermissionHandler.requestPermission(getMainActivity(),
		                Manifest.permission.WRITE_CONTACTS, 115,
		                LocalString.getStr(R.string.tPermissionContacts), this);
		    }
			handled = true;
			break;

		case MENU_ITEM_DELETE: {
			// Deleting passes the recording file and call status along with the id, so the
			// controller can handle the recording and the status of the entry.
			int id = mSelectedCallLogDataObject.getId();
			String file = mSelectedCallLogDataObject.getRecordingFile();
			uic.getLogUICBase().getUICtrlEvents().deleteLog(id, file, mSelectedCallLogDataObject.getCallStatus());
			handled = true;
		}
			break;

		case MENU_ITEM_DELETE_CALL_RECORDING:
			// The entry is captured now because the Yes button runs later, when a new long press
			// may already have replaced mSelectedCallLogDataObject.
			callLogDataObjectCopy = mSelectedCallLogDataObject;

			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			
			builder.setMessage(R.string.tAreYouSureToDeleteCallRecording)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							mLogUiCtrl.deleteRecordingFile(
									callLogDataObjectCopy.getId(),
									callLogDataObjectCopy.getRecordingFile());
							mAdapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.tNo,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());

			handled = true;
			break;
		case MENU_ITEM_VIDEOCALL:
			// Video calls use the same address form as voice calls but pass no display name; a
			// failure reports the last error the same way.
			if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(numberAndDomainStr, account)) {
				BriaError err = uic.getPhoneUICBase().getUICtrlEvents().getLastError();
				uic.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			
			handled = true;
			break;
        case MENU_ITEM_FILE_TRANSFER:
        case MENU_ITEM_SEND_IM: {
            int conId = mSelectedCallLogDataObject.getContactId();
            // A contact id of -1 means the entry has no linked contact, so no IM session is
            // started and an error is logged.
            if (conId > -1) {
                Account accForBuddy = mAccountsUiCtrl.getAccount(account);
                // An unregistered or unknown account falls back to the first active IM account for
                // the entry's domain, if one exists.
                if (accForBuddy == null || !accForBuddy.isRegistered()) {
                    List<Account> validAccs = mAccountsUiCtrl
                            .getActiveImAccountsForDomain(mSelectedCallLogDataObject.getAccountDomain());
                    if (validAccs.size() != 0)
                        accForBuddy = validAccs.get(0);
                }
                if (accForBuddy != null && accForBuddy.getBool(EAccSetting.IsIMPresence) && accForBuddy.isRegistered()) {
                    String number1 = mSelectedCallLogDataObject.getNumber();
                    if (!number1.contains("@"))
                        number1 = number1 + "@" + accForBuddy.getStr(EAccSetting.Domain);
                    ImSession session = mImUiCtrl.startImSession(accForBuddy.getStr(EAccSetting.Nickname), number1,
                            ImSession.ESessionType.eIM);
                    if (session != null) {
                        session.setContactId(conId);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                                .setLastIMSession(session);
                        // start IM chat screen
                        ImConversationScreen imScreen = new ImConversationScreen(mMainActivity);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                                imScreen);
                        // For file transfer the conversation screen is shown first and shareFile
                        // is then started on it.
                        if (item.getItemId() == MENU_ITEM_FILE_TRANSFER)
                            imScreen.shareFile();
                    }
                } else {
                    CustomToast.makeCustText(mMainActivity,
                            LocalString.getStr(R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
            }

            handled = true;
            break;
        }
        case MENU_ITEM_SEND_SMS: {
            int conId = mSelectedCallLogDataObject.getContactId();
            String number1 = mSelectedCallLogDataObject.getNumber();
            String remoteName = mSelectedCallLogDataObject.getName();
            Account smsAcc;
            // With a linked contact, the entry's account is used if it supports SMS and the
            // primary account otherwise; without one, the primary account is used and the raw
            // number doubles as the display name.
            if (conId > -1) {
                smsAcc = mAccountsUiCtrl.getAccount(account);
                if (smsAcc != null && smsAcc.getBool(EAccSetting.IsSMS)) {
                    number = number1;
                } else {
                    smsAcc = mAccountsUiCtrl.getPrimaryAccount();
                    number = number1;
                }
            } else {
                smsAcc = mAccountsUiCtrl.getPrimaryAccount();
                remoteName = number;
            }
            // The session needs an account that exists, has IsSMS set and is registered; otherwise
            // a short toast is shown and no session starts.
            if (smsAcc == null || !smsAcc.getBool(EAccSetting.IsSMS) || !smsAcc.isRegistered()) {
                CustomToast.makeCustText(mMainActivity,
                        LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
            } else {
                ImSession session = mImUiCtrl.startImSession(smsAcc.getStr(EAccSetting.Nickname),
                        number, ImSession.ESessionType.eSMS);
                if (session != null) {
                    if (conId > -1)
                        session.setContactId(conId);
                    // The session gets a presence built from the "#SMS_SESSION#" marker and the
                    // chosen account, along with the remote name, before it becomes the last IM
                    // session.
                    Presence p = new Presence("#SMS_SESSION#", smsAcc);
                    session.setPresence(p);
                    session.setNickname(remoteName);
                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                            .setLastIMSession(session);
                    // start IM conversation screen
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                            EScreen.ImConversationScreen);
                }
            }
            handled = true;
            break;
        }
        case MENU_ITEM_PREFIX_CALL:
            // Prefix calls use the bare number and no name, unlike the plain call item, and report
            // failures in the same way.
            if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().prefixCall(number, account, null)) {
                BriaError err = uic.getPhoneUICBase().getUICtrlEvents().getLastError();
                uic.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }
            
            handled = true;
            break;
            
		// An unknown id is only logged, and the method returns false.
		default:
			Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
			break;
		}
		return handled;
	}
	
    /**
     * Builds a new contact with a single phone entry from the selected call log entry and opens
     * the edit screen with it.
     */
    private void handleAddContact() {
        String number = mSelectedCallLogDataObject.getNumber();
        String name = mSelectedCallLogDataObject.getName();

        if (!number.contains("@")) {
            if(TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
                number = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getAccountDomain();
            } else {
                number = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
            }
        }

        if (number.contains(":"))
            number = number.split(":")[0];

        boolean removeFqn = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);

        if (number.contains("@") && removeFqn)
            number = Utils.getPartBeforeAtSign(number);

        PhoneNumber mobile = new PhoneNumber();
        mobile.setNumber(number);
        boolean haveSoftphone = mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType);
        // A non-numeric address with HaveSoftphoneType set gets subtype -999; every other number
        // gets subtype 2.
        if (!Validator.isNumeric(number) && haveSoftphone) {
            mobile.setSubType(-999);
        } else
            mobile.setSubType(2);

        ContactFullInfo contactData = new ContactFullInfo();
        contactData.getPhones().add(mobile);

        // The call log name becomes the first name; only when it is empty is the remote name used,
        // and then as the display name.
        if (!TextUtils.isEmpty(name)) {
            contactData.setFirstName(name);
        } else {
            String remoteName = mSelectedCallLogDataObject.getRemoteName();
            if (!TextUtils.isEmpty(remoteName)) {
                contactData.setDisplayName(remoteName);
            }
        }

        IContactsUICtrlEvents cbase = mMainActivity.getUIController()
                .getContactsUICBase().getUICtrlEvents();
        // The contact is handed over through the contacts controller, and the edit screen reads it
        // from there.
        cbase.setContactForScreens(contactData);
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
    }
    
    /**
     * Opens the add-to-existing-contact dialog for the entry's number; unlike handleAddContact it
     * appends only the remote host, never the account domain.
     */
    private void handleUpdateContact() {
        String number = mSelectedCallLogDataObject.getNumber();
        try {
            String numberAndDomainStr;

            if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
                numberAndDomainStr = mSelectedCallLogDataObject.getNumber();
            } else {
                numberAndDomainStr = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
            }

            boolean removeFqn = mSettingsUiCtrl
                    .getBool(ESetting.RemoveFullyQualifiedNameFromContacts);

            if (numberAndDomainStr.contains("@") && removeFqn)
                number = Utils.getPartBeforeAtSign(numberAndDomainStr);
            else
                number = numberAndDomainStr;

            int theme = 0;

            // Theme 0 is kept on API level 10 and below.
            if (Utils.getApiLevel() > 10)
                theme = R.style.CustomDialog_v10;

            ContactsAddToExisting dlg = new ContactsAddToExisting(
                    mMainActivity, mAdapter, number, theme);

            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents()
                    .show(dlg, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "caught exception #03");
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Finds a contact for the entry by id, by number, or by its stored key, and opens the contact
     * view; if nothing is found, nothing happens.
     */
    private void handleViewContact() {
        String number = mSelectedCallLogDataObject.getNumber();
        int conId = mSelectedCallLogDataObject.getContactId();

		ContactFullInfo contacData = null;

		// Only the part before "@" is used to look up the contact.
		if (number.contains("@")) {
			int end = number.indexOf("@");

			number = number.substring(0, end);
		}
		
		ContactData contact = null;
		// With no linked contact, the number lookup supplies both the id and the data, which saves
		// a second query below.
		if (conId == -1) {
			// try to get contact from db
			contact = mContactsUiCtrl.getContactByNumber(number);
			
			if (contact != null) {
				// get contact ID
				conId = contact.getId();
			}
		}
		
		if (conId > -1) {
			if (contact != null)
				contacData = new ContactFullInfo(contact);
			else
				contacData = mContactsUiCtrl
						.getFullContactData(conId);
		} else {
			// This key path is reached only when neither the id nor the number matched a contact.
			if (mSettingsUiCtrl.genbandEnabled()) {
				// genband key is set when the context menu is built
				String genbandKey = mSelectedCallLogDataObject.getGenbandKey();

				if (!TextUtils.isEmpty(genbandKey)) {
					GenbandContactDataObject friendsContact = mMainActivity
							.getUIController().getGenbandContactUICBase()
							.getUICtrlEvents()
							.getContactByNickname(genbandKey, mSelectedCallLogDataObject.getAccount());

					if (friendsContact != null)
						contacData = GenbandContactDataConversion
								.getFriendsContactFullInfo(friendsContact);
				}
			}
		}

		if (contacData != null) {
			IContactsUICtrlEvents cbase = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
			cbase.setContactForScreens(contacData);
			// The view screen type follows genbandEnabled(), so the same key form serves both
			// kinds of contact.
			ScreenKey key = new ScreenKey(EScreen.ViewContacts.getScreenID(),
					mSettingsUiCtrl.genbandEnabled() ? ContactDetailsScreen.ContactViewScreenType.Genband
							: ContactDetailsScreen.ContactViewScreenType.Regular);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
		}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu!");

		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// Menus built for anything other than an adapter row are ignored, and no items are
			// added.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}

		boolean showURIDomain = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.ShowUriDomain);
		IUIController uic = mMainActivity.getUIController();

		// Stores the entry for later use by onMenuItemClick, the add, update and view helpers, and
		// permission callbacks.
		mSelectedCallLogDataObject = mLogUiCtrl.getCallLogItem(menuInfo.position);
		String number = mSelectedCallLogDataObject.getNumber();
		String name = mSelectedCallLogDataObject.getName();

		String selectedNumber = mLogUiCtrl.getNumberWithoutDomain(mSelectedCallLogDataObject);
		String selectedNumberWithDomain = mLogUiCtrl.getNumberWithDomain(mSelectedCallLogDataObject);

		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents contactCtrl = uic
					.getGenbandContactUICBase().getUICtrlEvents();
			// The contact lookup first tries the raw number; if nothing matches, it retries with
			// the other form.
			List<GenbandContactDataObject> contacts = contactCtrl.getContactByNumber(number, mSelectedCallLogDataObject.getAccount());

			if (contacts == null || contacts.isEmpty()) {
				String nr = null;
				Account acc = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());
				if (acc != null) {
					if (number.contains("@")) {
						int end = number.indexOf("@");
						nr = number.substring(0, end);
					} else {
						String dom = acc.getStr(EAccSetting.Domain);
						nr = String.format("%s@%s", number, dom);
					}
					contacts = contactCtrl.getContactByNumber(nr, mSelectedCallLogDataObject.getAccount());
				}
			}

			if (contacts == null || contacts.isEmpty()) {
				// The key is cleared on a miss so that a key from an earlier entry cannot carry
				// over; a hit stores the first contact's name.
				mSelectedCallLogDataObject.setGenbandKey("");
			} else {
				mSelectedCallLogDataObject.setGenbandKey(contacts.get(0).getName());
			}
		}

		// The displayed number follows ShowUriDomain: a domain is added from the remote host or
		// the account domain, or the part from the first "@" on is removed. An "@" at index 0 is
		// kept.
		if (showURIDomain) {
			if (!number.contains("@")) {
				if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost()))
					number = number + "@" + mSelectedCallLogDataObject.getAccountDomain();
				else
					number = number + "@" + mSelectedCallLogDataObject.getRemoteHost();
			}
		} else {
			int indexAtSign = number.indexOf('@');

			if (indexAtSign > 0) {
				number = number.substring(0, indexAtSign );
			}
		}
		
		if (mIsMetaswitch) {
		    number = Validator.getMetaswitchFormattedNumber(number);
		}

		if (!TextUtils.isEmpty(name)) {
			menu.setHeaderTitle(name);
		} else {
			menu.setHeaderTitle(number);
		}

		// Anonymous entries, whether flagged or with number "anonymous" in any case, get no call,
		// video, prefix or transfer items.
		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
			menu.add(0, MENU_ITEM_CALL, 0, mMainActivity.getText(R.string.callLog) + " " + number)
			.setOnMenuItemClickListener(this);
			String accountLog = mSelectedCallLogDataObject.getAccount();
			// A missing account or the literal text "null" means the primary account is used.
			if(accountLog == null || accountLog.equals("null"))
				accountLog = "";
			
			Account acc = accountLog.equals("") ?  mAccountsUiCtrl.getPrimaryAccount() : mAccountsUiCtrl.getAccount(accountLog);
			if(mSettingsUiCtrl.prefixCallingEnabled())
			{
                menu.add(0, MENU_ITEM_PREFIX_CALL, 0, mMainActivity.getText(R.string.tPrefixCall) + " " + number)
                .setOnMenuItemClickListener(this);
			}
			
			// The video item appears only for accounts where video is enabled and AlwaysOfferVideo
			// is off.
			if (acc != null && mAccountsUiCtrl.isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
				menu.add(0, MENU_ITEM_VIDEOCALL, 0,
						mMainActivity.getText(R.string.videoCallLog) + " " + number)
						.setOnMenuItemClickListener(this);
			}

			IPhoneUIEvents phoneCBase = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
			// Transfer is offered only with exactly one call that is neither incoming nor ringing,
			// when broadWorksEnabled() is false and transfer is not disabled for the account.
			if (phoneCBase.getCallCount() == 1  && !mSettingsUiCtrl.broadWorksEnabled() && !mCallTransferDisabled && 
					(phoneCBase.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall &&
					phoneCBase.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eRinging))
				menu.add(0, MENU_ITEM_TRANSFER, 0,
						mMainActivity.getText(R.string.callTransferLog) + " " + number).setOnMenuItemClickListener(this);
		}

		if (!mSettingsUiCtrl.broadWorksEnabled())
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.deletLog).setOnMenuItemClickListener(this);

		// The recording delete item requires the recording file to exist on disk.
		if (RecordingUtils.fileExists(mSelectedCallLogDataObject.getRecordingFile())) {
			if (!mSettingsUiCtrl.broadWorksEnabled())
				menu.add(0, MENU_ITEM_DELETE_CALL_RECORDING, 0, R.string.tDeleteCallRecording)
				.setOnMenuItemClickListener(this);
		}

		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
			// Add and update appear only when the number matches no contact, with or without the
			// domain, and no key was found; otherwise the view item appears instead.
			if (!mContactsUiCtrl.isNumberExistingInContacts(selectedNumber) && !mContactsUiCtrl.isNumberExistingInContacts(selectedNumberWithDomain) && TextUtils.isEmpty(mSelectedCallLogDataObject.getGenbandKey())) {
				if (!mSettingsUiCtrl.broadWorksEnabled() && number != null &&
						number.length() != 0) {
					menu.add(0, MENU_ITEM_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);

					try {
						// A contacts list adapter is created only to count contacts; the update
						// item needs at least one contact to pick from.
						int numberofcont = (new ContactTabScreenListAdapter(
								mMainActivity)).getCount();

						if (numberofcont > 0) {
							menu.add(0, MENU_ITEM_UPDATE, 0,
									R.string.updateExistingLogContactDetails).setOnMenuItemClickListener(this);
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "caught exception #02");
						throw new RuntimeException(e);
					}
				}
			} else
				menu.add(0, MENU_ITEM_VIEW, 0, R.string.viewLogContactDetails).setOnMenuItemClickListener(this);
		}

		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
			
		    boolean isImsFeatureEnabled = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
            Account acc = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());
            // SMS needs the app feature, the global Sms setting and an account with IsSMS set.
            if(isImsFeatureEnabled && mSettingsUiCtrl.getBool(ESetting.Sms) && acc != null && acc.getBool(EAccSetting.IsSMS)) {
                menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.tSendSms).setOnMenuItemClickListener(this);
            }

            if (isImsFeatureEnabled && mSettingsUiCtrl.getBool(ESetting.ImPresence) && acc != null && acc.getBool(EAccSetting.IsIMPresence) && !mSettingsUiCtrl.broadWorksEnabled()) {
                // The IM items need a buddy matching the displayed number joined to the account
                // domain; file share also needs the buddy's file transfer capability.
                Buddy b = mBuddyUiCtrl.getBuddy(number + "@" + acc.getStr(EAccSetting.Domain), acc.getStr(EAccSetting.Nickname));
                if(b != null) {
                    menu.add(0, MENU_ITEM_SEND_IM, 0, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
                    if(mBuddyUiCtrl.checkBuddyRcsCapability(b, ERcsCapability.FileTransfer))
                        menu.add(0, MENU_ITEM_FILE_TRANSFER, 0, R.string.tFileShare).setOnMenuItemClickListener(this);
                }
            }
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The controller keeps the position and entry so that the detail screen, opened with the
		// same position in its key, can read them.
		CallLogDataObject  selectedLog = mLogUiCtrl.getCallLogItem(pos);
		mLogUiCtrl.setPositionForScreen(pos);
		mLogUiCtrl.setCallLogDataObject(selectedLog);
		
		ScreenKey key = new ScreenKey(EScreen.CallLogDetailScreen.getScreenID(), pos);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
	}

	/**
	 * Status bar text, icon and presence changes do not affect this screen.
	 */
	public void onBarStatusMessageChanged(String status) {
		// do nothing
	}

	public void onBarStatusIconChanged(int resId) {
		// do nothing
	}

	public void onBarStatusPresenceChanged(String status) {
		// do nothing
	}

	/**
	 * Any new status message dismisses both this screen's dialog and the adapter's dialog; each
	 * dismissal has its own try, so a failure in the first does not stop the second.
	 */
	@Override public void onNewStatusMessage(StatusMessage msg) {
		try {
			if (mGBAlertDialog != null && mGBAlertDialog.isShowing() ) {
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
	
			}
		}catch (Exception e) {}
		try {
			if (mAdapter.mGBAlertDialog != null && mAdapter.mGBAlertDialog.isShowing() ) {
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAdapter.mGBAlertDialog);
				mAdapter.mGBAlertDialog = null;
	
			}
		}catch (Exception e) {}
	}

	@Override
	public void onExplanationDialogResult(int permCode, boolean allow) { }

	@Override
	public void showRegEventDialog() {
	}
	
	/**
	 * Request codes 114, 115 and 116 resume add, update and view; only the first grant result is
	 * checked, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int permCode, String[] permissions, int[] grantResults) {
	    switch (permCode) {
            case 114:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleAddContact();
                }
                break;
            case 115:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleUpdateContact();
                }
                break;
            case 116:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleViewContact();
                }
                break;
            default:
                break;
        }
	    
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// Only LoggedIn reruns the transfer check; this callback is attached only when
		// mFeatureProvisioning is true.
		if(state == EProvisioningLoginState.LoggedIn) {
			updateCallTransferAvability();
		}
	}

    /**
     * Provisioning errors are ignored here.
     */
    @Override
	public void onProvisioningError(ProvisioningError error) { }
}
