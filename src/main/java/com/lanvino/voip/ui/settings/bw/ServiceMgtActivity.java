/*
 * Loads each BroadWorks service listed in SERVICES from the service management controller on a
 * worker thread. It parses the reply with the parser for that service and adds a check box for it
 * on the UI thread. A click on a box sends its new state on another worker thread and turns the
 * box back if the controller throws a BroadWorksException. Every view change, including status
 * text, is posted with runOnUiThread because all the requests run off the main thread.
 */
package com.lanvino.voip.ui.settings.bw;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.xml.XsiNames;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.good.gd.R;

/**
 * The user's BroadWorks services, read from the XSI server through the BroadWorks service
 * management controller: one check box each, that turns the service on or off on the server. The
 * requests run on a thread of their own.
 */
public class ServiceMgtActivity extends Activity {

	private static final String LOG_TAG = ServiceMgtActivity.class.getSimpleName();

	/**
	 * The order must match R.array.bw_service_names, since names[i] labels SERVICES[i].
	 */
	private static final String[] SERVICES = { XsiNames.DO_NOT_DISTURB, XsiNames.CALL_FORWARDING_ALWAYS,
			XsiNames.CALL_FORWARDING_BUSY, XsiNames.CALL_FORWARDING_NO_ANSWER, XsiNames.REMOTE_OFFICE,
			XsiNames.SIMULTANEOUS_RING };

	private IBWServiceMgtCtrlActions mServiceMgtCtrl;
	private LinearLayout mList;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_mgt_activity);
		mList = (LinearLayout) findViewById(R.id.service_mgt_list);
		mStatus = (TextView) findViewById(R.id.service_mgt_status);
		mServiceMgtCtrl = Controllers.get().bwServiceMgt;

		final String[] names = getResources().getStringArray(R.array.bw_service_names);
		// Services are loaded one by one. The first failure ends the loop, keeps the boxes already
		// posted and shows the exception's message as the status.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < SERVICES.length; i++)
						showService(SERVICES[i], names[i], mServiceMgtCtrl.loadService(SERVICES[i]));
					// The status heading replaces any earlier text only once every service has
					// loaded.
					showStatus(getString(R.string.tBroadWorksServices));
				} catch (Exception e) {
					Log.w(LOG_TAG, "Loading the services failed: " + e.getMessage());
					showStatus(e.getMessage());
				}
			}
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The started activity is reported only when both the service instance and its UI
		// controller exist.
		if (BriaVoipService.Instance() != null && BriaVoipService.Instance().getUiController() != null)
			BriaVoipService.Instance().getUiController().setStartedActivity(IUIController.EBriaActivity.BROADWORKS, getIntent().getAction());
	}

	/** Adds the service's check box, its label followed by the number that it rings, if any. */
	private void showService(final String service, String name, String xml) throws Exception {
		// The parser is chosen by the service name. A name matching none of the five checks, which
		// in SERVICES is only SIMULTANEOUS_RING, goes to the simultaneous ring parser.
		boolean active;
		String number = null;
		if (XsiNames.CALL_FORWARDING_ALWAYS.equals(service)) {
			CallForwardingAlways cfa = XsiParser.parseCallForwardingAlways(xml);
			active = cfa.isActive();
			number = cfa.getForwardToPhoneNumber();
		} else if (XsiNames.CALL_FORWARDING_BUSY.equals(service)) {
			CallForwardingBusy cfb = XsiParser.parseCallForwardingBusy(xml);
			active = cfb.isActive();
			number = cfb.getForwardToPhoneNumber();
		} else if (XsiNames.CALL_FORWARDING_NO_ANSWER.equals(service)) {
			CallForwardingNoAnswer cfna = XsiParser.parseCallForwardingNoAnswer(xml);
			active = cfna.isActive();
			number = cfna.getForwardToPhoneNumber();
		} else if (XsiNames.REMOTE_OFFICE.equals(service)) {
			RemoteOffice remoteOffice = XsiParser.parseRemoteOffice(xml);
			active = remoteOffice.isActive();
			number = remoteOffice.getRemoteOfficeNumber();
		} else if (XsiNames.DO_NOT_DISTURB.equals(service)) {
			active = XsiParser.parseDoNotDisturb(xml).isActive();
		} else {
			active = XsiParser.parseSimultaneousRingPersonal(xml).isActive();
		}
		// A service with a number shows "name: number", for example "Busy: 2000". A null or empty
		// number shows the name alone, as Do Not Disturb and simultaneous ring always do.
		final String text = TextUtils.isEmpty(number) ? name : name + ": " + number;
		final boolean checked = active;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CheckBox box = new CheckBox(ServiceMgtActivity.this);
				box.setText(text);
				// The tag carries the service name so that setActive() knows which service the box
				// stands for.
				box.setTag(service);
				box.setChecked(checked);
				box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setActive((CheckBox) v);
					}
				});
				mList.addView(box);
			}
		});
	}

	/** Sends the box's new state to the server; the box goes back when the server refuses it. */
	private void setActive(final CheckBox box) {
		final String service = (String) box.getTag();
		// Read after the click, so this is already the state the user asked for.
		final boolean active = box.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mServiceMgtCtrl.setServiceActive(service, active);
				} catch (BroadWorksException e) {
					Log.w(LOG_TAG, "Changing " + service + " failed: " + e.getMessage());
					showStatus(e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set to the opposite of the requested state, which puts the box back
							// where it was before the click.
							box.setChecked(!active);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Posted to the UI thread because every caller runs on a worker thread.
	 */
	private void showStatus(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatus.setText(text);
			}
		});
	}
}
