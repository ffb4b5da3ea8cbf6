/*
 * Loads the BroadWorks enterprise directory into one shared list and serves it to the UI with name
 * search. When BroadWorks is enabled, at start or after a later settings change, the controller
 * listens to the accounts and provisioning controllers and creates a filterable data provider over
 * that same list. A provisioning login copies credentials into the BroadWorks account and starts a
 * reload. reloadContactData fetches on a background thread and replaces allData under its lock,
 * then on the main thread notifies observers and clears the loading marker. Two search paths
 * exist: setSearchString feeds getContactItem and getListSize, and BroadworksDataProvider filters
 * through the Android Filter API.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> implements IAccountsCtrlObserver,
		IBWContactCtrlEvents, IProvisioningCtrlObserver, ISettingsObserver {

	private Context context = null; 
	private IController mController;
	
	/**
	 * Never reassigned, so the provider that shares this reference sees every reload. Code that
	 * iterates it or replaces its contents locks on it explicitly.
	 */
	private List<BWContactDataObject> allData = Collections.synchronizedList(new ArrayList<BWContactDataObject>()); // local backup of list
	/**
	 * Rebuilt on each setSearchString call and read only while searchString is non-empty.
	 */
	private List<BWContactDataObject> filteredData = new ArrayList<BWContactDataObject>();
	private String searchString = null;
	
	/**
	 * Non-null while a load is in progress. It is set on the calling thread and cleared on the
	 * main thread after observers are told.
	 */
	private Thread runningLoadingCommLogDataThread = null;
	private ISettingsCtrlActions mSettingsUiCtrl;
	/**
	 * Null while BroadWorks is disabled.
	 */
	private IFilterableSimpleDataProvider<BWContactDataObject> mDataProvider;
	
	@Override
	public void onStartCtrl(IController controller, Context appContext) {
		context = appContext;
		mController = controller;
		mSettingsUiCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		if (mSettingsUiCtrl.isBroadworksEnabled()) {
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
			mDataProvider = new BroadworksDataProvider();
		}
	}
	
	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getSettingsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public IBWContactCtrlEvents getEvents() {
		return this;
	}

	/**
	 * The index must be below getListSize(); it is read from allData or filteredData depending on
	 * the search string.
	 */
	@Override
	public BWContactDataObject getContactItem(int index) {
		List<BWContactDataObject> listToUse = getData();
		BWContactDataObject broadworkContactDataObject = listToUse.get(index);
		return broadworkContactDataObject;
	}

	@Override
	public int getListSize() {
		return getData() == null ? 0 : getData().size(); 
	}
	
	@Override
	public void setSearchString(String searchString) {
		this.filteredData = new ArrayList<BWContactDataObject>();
		this.searchString = searchString.trim();

		ArrayList<String> listOfSearchTokens = getSearchTokens(this.searchString);

		if (listOfSearchTokens.size() >= 0) {
			synchronized (allData) {
				for (BWContactDataObject contact : allData) {
					boolean match = true;
					for (String token : listOfSearchTokens) {
						if (!contact.getFirstName().toLowerCase().contains(token) && !contact.getLastName().toLowerCase().contains(token)) {
							match = false;
							break;
						}
					}
					if (match) {
						filteredData.add(contact);
					}
				}
			}
		}
	}

	/**
	 * Splits on single spaces, drops the empty pieces left by repeated spaces, and lowercases the
	 * rest. "Ann  Lee" gives ["ann", "lee"]; an empty string gives an empty list.
	 */
	private ArrayList<String> getSearchTokens(String searchString) {
		ArrayList<String> ret = new ArrayList<String>();

		if (searchString.contains(" ")) {
			String[] searchTokens = TextUtils.split(searchString, " ");
			for (String token : searchTokens) {
				if (!TextUtils.isEmpty(token)) {
					ret.add(token.toLowerCase());
				}
			}
		} else {
			if (!TextUtils.isEmpty(searchString)) {
				ret.add(searchString.toLowerCase());
			}
		}
		return ret;
	}

	@Override
	public void reloadContactData() {
		// Skips the call while an earlier load is still in progress.
		if (runningLoadingCommLogDataThread == null) { // avoid spamming no matter why

			try {
				// If the account lookup throws, no thread is started and the marker stays null, so
				// a later call can try again.
				final Account broadWorksAccount = getBroadWorksAccount();
				
				Runnable loadContactData = new Runnable() {
					@Override
					public void run() {
						try {
							// Runs the network request off the calling thread, using credentials
							// and domain from the account and the XSI server from settings.
							ArrayList<BWContactDataObject> broadworksDataObjects = BroadWorksObjectConversion
									.toDataObjects(BroadWorksConnectionManager.loadEnterprise(
											broadWorksAccount.getStr(EAccSetting.BwUserName), 
											broadWorksAccount.getStr(EAccSetting.Domain), 
											broadWorksAccount.getStr(EAccSetting.BwPassword),
											mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer)));
							
							// Runs on the loader thread, under the list's lock so readers never see
							// it half filled. On failure allData keeps its previous contents.
							synchronized (allData) {
								allData.clear();
								allData.addAll(broadworksDataObjects);
								Collections.sort(allData);
							}
						} catch (BroadWorksException e) {
							// The error toast is posted to the main thread because Toast has to be
							// shown from the UI thread.
							final String errMsg = e.getMessage();
							Threading.executeOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(context, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed")+"\n"
											+errMsg, Toast.LENGTH_LONG).show();
								}
							});
						}

						// broadcast this load is finished, regardless of success/failure
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								// The marker is cleared only after observers are notified, so a
								// reload requested from inside an observer callback is ignored.
								fireOnContactListUpdated();
								runningLoadingCommLogDataThread = null;
							}
						});
					}
				};
				runningLoadingCommLogDataThread = new Thread(loadContactData);
				runningLoadingCommLogDataThread.start();
			} catch (BroadWorksException e) {
				Log.w("BWContactController", e.getMessage());
			}
		}
	}

	/**
	 * Called after every load and after each filter publish.
	 */
	void fireOnContactListUpdated() {
		notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {
			@Override
			public void execute(IBWContactCtrlObserver observer) {
				observer.onContactListUpdated();
			}			
		});
	}

	private List<BWContactDataObject> getData() {
		// A null or empty search string selects the full list; otherwise the last search result is
		// used.
		return searchString == null || searchString.equals("") ? allData : filteredData;
	}
	
	private Account getBroadWorksAccount() throws BroadWorksException {
		return mSettingsUiCtrl.getBroadWorksAccount();
	}
	
	@Override
	public void onAccountStatusChanged(Account account) {
		//NOP
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		//NOP
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if(state == EProvisioningLoginState.LoggedIn) {
			String userName = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String password = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiPassword);
			if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
				userName = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
			}
			if(userName != null && password != null) {
				try {
					Account broadWorksAccount = mSettingsUiCtrl.getBroadWorksAccount();
					broadWorksAccount.set(EAccSetting.BwUserName, userName);
					broadWorksAccount.set(EAccSetting.BwPassword, password);
					((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).changeAccount(broadWorksAccount, true);
					reloadContactData();
				} catch (BroadWorksException e) {
					Log.i("BWContactController", e.getMessage());
				}
			}	
		} else if (state == EProvisioningLoginState.LoggedOut) {
			// The clear goes through the synchronized wrapper; no update notification is sent
			// here.
			allData.clear();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		//NOP
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
		// Reacts to a BroadWorksEnabled or FeatureBroadWorks change. Each enable creates a new
		// provider starting on allData.
		if (settings.contains(ESetting.BroadWorksEnabled) || settings.contains(ESetting.FeatureBroadWorks)) {
			ISettingsCtrlActions settingsUiCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
			if (settingsUiCtrl.isBroadworksEnabled()) {
				mController.getAccountsCtrl().getObservable().attachObserver(this);
				mController.getProvisioningCtrl().getObservable().attachObserver(this);
				mDataProvider = new BroadworksDataProvider();
			} else {
				// Disabling stops account and provisioning events and drops the provider, so
				// getDataProvider() returns null.
				mController.getAccountsCtrl().getObservable().detachObserver(this);
				mController.getProvisioningCtrl().getObservable().detachObserver(this);
				mDataProvider = null;
			}
		}
	}

	@Override
	public IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider() {
		return mDataProvider;
	}

	/**
	 * Starts on the shared allData and is switched to a filtered snapshot by publishResults.
	 * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
	 * thread.
	 */
	public class BroadworksDataProvider extends Filter implements IFilterableSimpleDataProvider<BWContactDataObject>, Filterable{

		private List<BWContactDataObject> mBroadworksContactList;

		public BroadworksDataProvider() {
			mBroadworksContactList = allData;
		}

		@Override
		public int getItemsCount() {
			return mBroadworksContactList.size();
		}
		
		@Override
		public BWContactDataObject getItemAt(int index) {
			return mBroadworksContactList.get(index);			
		}

		@Override
		public void clean() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = null;
			// An empty constraint returns null results; publishResults handles that case by going
			// back to allData without reading the results.
			if (constraint.length() != 0) {
				List<BWContactDataObject> filteredList = new ArrayList<BWContactDataObject>();
				// Lowercased and trimmed before it is split into tokens.
				constraint = constraint.toString().toLowerCase().trim();
				
				filterList(filteredList, getSearchTokens(constraint.toString()));

				results = new FilterResults();
				results.values = filteredList;
				results.count = filteredList.size();
			}
			return results;
		}

		private void filterList(List<BWContactDataObject> filteredList, ArrayList<String> listOfSearchTokens) {
			if (listOfSearchTokens.size() >= 0) {
				// Always filters the full list, so each constraint starts fresh rather than
				// narrowing the previous result. The lock keeps a reload out while it is read.
				synchronized (allData) {
					for (BWContactDataObject contact : allData) {
						boolean match = true;
						for (String token : listOfSearchTokens) {
							if (!contact.getFirstName().toLowerCase().contains(token) && !contact.getLastName().toLowerCase().contains(token)) {
								match = false;
								break;
							}
						}
						if (match) {
							filteredList.add(contact);
						}
					}
				}
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Going back to the shared list means later reloads become visible again. A filtered
			// list is a copy that reloads do not update.
			if (constraint.length() == 0) {
				mBroadworksContactList = allData;
			} else {
				mBroadworksContactList = (List<BWContactDataObject>) results.values;
			}
			fireOnContactListUpdated();
		}

		@Override
		public Filter getFilter() {
			return this;
		}

	}
	
}
