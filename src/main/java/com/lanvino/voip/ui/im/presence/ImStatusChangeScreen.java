/*
 * Lets the user choose a presence status and note. The constructor fills a single-choice list
 * whose row positions follow the STATUSES array, and onStart checks the row of the current status
 * and fills the note. Save builds a presence from the current one with the chosen status and note,
 * publishes it, stores it in the settings and leaves the screen. The row position is the only link
 * to a status, so the list and the array must keep the same order.
 */
package com.lanvino.voip.ui.im.presence;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the user's own presence: a status and a note, published on every active IM account and kept
 * in the settings.
 */
public class ImStatusChangeScreen extends IMBaseScreen implements View.OnClickListener {

	/** The statuses that the user sets; the others follow from the accounts or the calls. */
	private static final EPresenceStatus[] STATUSES = { EPresenceStatus.eAvailable, EPresenceStatus.eAway, EPresenceStatus.eBeRightBack,
			EPresenceStatus.eOutToLunch, EPresenceStatus.eOnVacation, EPresenceStatus.eOnHoliday, EPresenceStatus.eBusy,
			EPresenceStatus.eOnThePhone, EPresenceStatus.eDoNotDisturb, EPresenceStatus.eAppearOffline };

	@Inject(R.id.im_status_change_screen_lvStatus)
	private ListView mStatusList;

	@Inject(R.id.im_status_change_screen_etNote)
	private EditText mNote;

	@Inject(R.id.im_status_change_screen_btnSave)
	private Button mSave;

	private IPresenceUIActions mPresenceUICtrl;

	public ImStatusChangeScreen(MainActivity activity) {
		super(activity);
		// The injected views are already used in this constructor, so they must be bound by the
		// time the base constructor returns.
		mPresenceUICtrl = activity.getUIController().getPresenceUICBase().getUICtrlEvents();
		List<String> names = new ArrayList<String>();
		for (EPresenceStatus status : STATUSES) {
			names.add(status.getString());
		}
		mStatusList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names));
		mSave.setOnClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_status_change_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImStatusChangeScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Presence presence = mPresenceUICtrl.getPresence();
		// Old checks are cleared first. A status outside STATUSES, such as one that follows from
		// the accounts or a call, leaves no row checked.
		mStatusList.clearChoices();
		for (int i = 0; i < STATUSES.length; i++) {
			if (STATUSES[i] == presence.getStatus()) {
				mStatusList.setItemChecked(i, true);
			}
		}
		mNote.setText(presence.getRealPresenceNote());
	}

	@Override
	public void onClick(View v) {
		int checked = mStatusList.getCheckedItemPosition();
		// With no row checked, Save does nothing: no presence is published and the screen stays
		// open.
		if (checked == ListView.INVALID_POSITION) {
			return;
		}
		Presence presence = new Presence(mPresenceUICtrl.getPresence());
		presence.setStatus(STATUSES[checked]);
		// The note is trimmed, so a note of only spaces is saved as empty.
		presence.setPresenceNote(mNote.getText().toString().trim());
		mPresenceUICtrl.updatePresence(presence);
		mPresenceUICtrl.savePresenceToSettings(presence);
		hideSoftKeyboard();
		// When removeScreen returns null, the IM session screen is shown in the details container
		// instead.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
		}
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {}
}
