/*
 * Backs the call log list. Each row reads its entry by position from the call log UI controller
 * and shows a name or number with direction and time. It also binds a button that either calls the
 * entry or transfers the single ongoing call to it. updateCallLogEntryNames runs one background
 * thread at a time that renames entries from generic, XMPP buddy and Genband matches; if anything
 * changed, it posts a list refresh to the UI thread. That post shares scroll state with
 * onScrollStateChanged: a refresh arriving mid-scroll is held in mChangedWhileScrolling and runs
 * once the list goes idle.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

/**
 * Rows of the call log list: name (or number), direction and time, and a button that calls the
 * entry, or transfers the one call in progress to it. A background thread matches entries to
 * contacts and buddies and stores their names; the list reloads once it changed something.
 */
public class CallLogListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, IContactsAddToExistingCallback {

	private static final String LOG_TAG = CallLogListAdapter.class.getSimpleName();

	/** The Genband "call in progress" dialog of a call from a row; the screen dismisses it. */
	AlertDialog mGBAlertDialog;

	private final MainActivity mMainActivity;
	private final ListView mListView;
	private final ICallLogUiCtrlEvents mLogUiCtrl;
	/**
	 * When true, the row button always places a new call, even with one call in progress.
	 */
	private boolean mCallTransferDisabled;
	/**
	 * The naming thread, kept so that a call to updateCallLogEntryNames while it is alive does
	 * nothing.
	 */
	private Thread mCallLogUpdateThread;
	/**
	 * True while the list scrolls; written by onScrollStateChanged and read by the posted refresh,
	 * both on the UI thread.
	 */
	private boolean mScrolling;
	/**
	 * Set when a rename finished during a scroll, so that the refresh runs when the scroll ends.
	 */
	private boolean mChangedWhileScrolling;

	public CallLogListAdapter(MainActivity activity, ListView listView) {
		mMainActivity = activity;
		mListView = listView;
		// The same controller the call log screens use, so count, items and refreshes all come
		// from one list.
		mLogUiCtrl = activity.getUIController().getLogUICBase().getUICtrlEvents();
	}

	public void setCallTransferDisabled(boolean disabled) {
		mCallTransferDisabled = disabled;
	}

	@Override
	public int getCount() {
		// Count and items are read live from the controller on each call; the adapter keeps no
		// copy of the list.
		return mLogUiCtrl.getListSize();
	}

	@Override
	public CallLogDataObject getItem(int position) {
		return mLogUiCtrl.getCallLogItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the entries' own ids, not their positions.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every view and the click listener are set again below, so
		// nothing from the previous entry stays.
		View row = convertView != null ? convertView : View.inflate(mMainActivity, R.layout.call_log_list_item, null);
		final CallLogDataObject log = getItem(position);
		boolean showDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
		// Only the displayed text follows the domain setting; callOrTransfer always dials the
		// number with its domain.
		String number = showDomain ? mLogUiCtrl.getNumberWithDomain(log) : mLogUiCtrl.getNumberWithoutDomain(log);
		// The name is the stored name, else the remote name; if both are empty, the number fills
		// the name field.
		String name = !TextUtils.isEmpty(log.getName()) ? log.getName() : log.getRemoteName();

		TextView nameView = (TextView) row.findViewById(R.id.call_log_item_name);
		nameView.setText(TextUtils.isEmpty(name) ? number : name);
		// Missed calls stand out in red.
		nameView.setTextColor(log.getCallStatus() == 2 ? 0xFFD32F2F : 0xFF212121);

		// Status 0 takes the incoming text, 1 the outgoing text, and any other value the missed
		// text, which matches the red colour test above.
		int direction = log.getCallStatus() == 0 ? R.string.tPhoneTabIncoming
				: log.getCallStatus() == 1 ? R.string.tCallLogOutgoing : R.string.tPhoneTabMissedCall;
		// The number leads the details only when a name fills the first line, so it never shows
		// twice. For example, name Ann and number 1234 give "1234", then the direction text and
		// the date and time (month abbreviated).
		String when = DateUtils.formatDateTime(mMainActivity, log.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
		((TextView) row.findViewById(R.id.call_log_item_details)).setText(
				(TextUtils.isEmpty(name) ? "" : number + "  ") + mMainActivity.getString(direction) + "  " + when);

		View call = row.findViewById(R.id.call_log_item_call);
		// An entry counts as anonymous by its flag or by a number equal to "anonymous" in any
		// case; INVISIBLE rather than GONE keeps the row layout unchanged.
		boolean anonymous = log.isAnonymous() || log.getNumber().equalsIgnoreCase("anonymous");
		call.setVisibility(anonymous ? View.INVISIBLE : View.VISIBLE);
		// The listener captures this row's entry, so it is replaced on every bind.
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callOrTransfer(log);
			}
		});
		return row;
	}

	private void callOrTransfer(CallLogDataObject log) {
		IPhoneUIEvents phone = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		// Transfer applies only with exactly one call, transfer not disabled and BroadWorks off;
		// every other case places a new call.
		if (phone.getCallCount() == 1 && !mCallTransferDisabled && !mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().broadWorksEnabled()) {
			// With one call, the first element of the copied list is that call.
			CallData call = phone.getCallListCopy().get(0);
			if (call.isTransferPossible()) {
				phone.transfer(call.getCallId(), log.getNumber(), log.getAccount(), false);
			} else {
				sendStatus(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
			}
			// Returning here means a transfer that isn't possible never falls back to placing a
			// new call.
			return;
		}
		// call returns false on failure; the reason is then read with getLastError and posted to
		// the status bar.
		if (!phone.call(mLogUiCtrl.getNumberWithDomain(log), log.getAccount(), log.getName())) {
			BriaError err = phone.getLastError();
			sendStatus(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		} else if (phone.getGenbandSpecificCallCode() == 100 || phone.getGenbandSpecificCallCode() == 101) {
			// For Genband call code 100 or 101, a wait dialog is shown instead of the call UI. An
			// earlier dialog still showing is dismissed first, so mGBAlertDialog holds only one.
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setMessage(R.string.tCallInProgressWait).setCancelable(true)
					.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Clearing the field tells the next call, and the screen, that no
							// dialog is pending.
							mGBAlertDialog = null;
						}
					});
			if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
			}
			mGBAlertDialog = builder.create();
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
		} else {
			// Otherwise the call started and the call UI opens.
			BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_CALL", null);
		}
	}

	private void sendStatus(StatusMessage msg) {
		mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
	}

	/**
	 * Starts the thread that names the entries from contacts, buddies and the Genband directory,
	 * unless it is already running.
	 */
	public void updateCallLogEntryNames() {
		// Only one naming thread runs at a time; a call while it is alive is ignored, not queued.
		if (mCallLogUpdateThread != null && mCallLogUpdateThread.isAlive()) {
			return;
		}
		mCallLogUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sums what the three update calls return for each entry; only a total above zero
				// triggers a refresh.
				int changed = 0;
				try {
					ICommLogCtrlEvents commLog = Controllers.get().localCommLog;
					for (CallLogDataObject log : commLog.getAllCallLogs()) {
						// Checked before each entry. An interrupt from stopCallLogUpdateThread or
						// destroyed controllers ends the run at once, and this return skips the
						// refresh even if some names already changed.
						if (Thread.currentThread().isInterrupted() || Controllers.isDestroyed()) {
							return;
						}
						// Each source first checks the entry, then updates it with that result:
						// generic contacts, then XMPP buddies, then the Genband directory.
						changed += commLog.updateGenericList(commLog.checkGenericOnly(log), log);
						changed += commLog.updateXMPPBuddies(commLog.checkXMPPBuddiesOnly(log), log);
						changed += commLog.updateGenband(commLog.checkGenbandOnly(log), log);
					}
				} catch (RuntimeException e) {
					// An exception stops the loop but keeps the count so far, so renames made
					// before it still refresh the list.
					Log.e(LOG_TAG, "Call log names not updated", e);
				}
				if (changed > 0) {
					Log.d(LOG_TAG, changed + " call log entries renamed");
					// The refresh is posted to the list's UI thread; the naming thread itself
					// never touches views.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							// During a scroll, the refresh is deferred to onScrollStateChanged.
							if (mScrolling) {
								mChangedWhileScrolling = true;
							} else if (!Controllers.isDestroyed()) {
								// Skipped if the controllers were destroyed while the post waited.
								mLogUiCtrl.refreshCallList();
							}
						}
					});
				}
			}
		}, "CallLogUpdateThread");
		mCallLogUpdateThread.start();
	}

	public void stopCallLogUpdateThread() {
		if (mCallLogUpdateThread != null) {
			// The interrupt is seen only between entries, so the current entry may still finish;
			// dropping the reference lets updateCallLogEntryNames start a new thread at once.
			mCallLogUpdateThread.interrupt();
			mCallLogUpdateThread = null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A reload while the list scrolls would make it jump; it waits for the scroll to end.
		mScrolling = scrollState != SCROLL_STATE_IDLE;
		// Runs the one refresh held back during the scroll, then clears the flag.
		if (!mScrolling && mChangedWhileScrolling) {
			mChangedWhileScrolling = false;
			mLogUiCtrl.refreshCallList();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Adds the number to the contact picked in the add-to-existing dialog and opens it for editing.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo contact, String number) {
		// There is nothing to add if the dialog returned no contact or no number.
		if (contact == null || number == null) {
			return;
		}
		PhoneNumber phone = new PhoneNumber();
		phone.setNumber(number);
		// As for a new contact: an address that isn't a number is a softphone entry (-999).
		boolean haveSoftphone = Controllers.get().settings.getBool(ESetting.HaveSoftphoneType);
		phone.setSubType(!Validator.isNumeric(number) && haveSoftphone ? -999 : 2);
		contact.addPhone(phone);
		// Hands the contact over through the contacts UI controller; ContactEditScreen.onCreate
		// reads it back with getContactForScreens.
		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}
}
