/*
 * Lists the names of the account templates and starts creating an account from the one the user
 * picks. onStart() reloads the templates and builds the name list in the same order, so a row's
 * position is also the template's index. A click stores the template on the shared eCreateNew
 * action, hands that action to the accounts controller and opens the account details screen.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account templates; the one picked opens the details of a new account made from it.
 */
public class AccountTemplateListScreen extends AbstractSettingsScreen implements AdapterView.OnItemClickListener {

	private final ListView mListView;
	/**
	 * Replaced on every start, so it always matches the rows of the adapter set in that start.
	 */
	private List<AccTemplate> mTemplates = new ArrayList<AccTemplate>();

	public AccountTemplateListScreen(MainActivity activity) {
		super(activity);
		mListView = (ListView) getScreenLayout().findViewById(R.id.account_template_list);
		mListView.setOnItemClickListener(this);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tAddAccount);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_template_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountTemplateListScreen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on each start, so templates changed while the screen was stopped are shown.
		mTemplates = getSettingsUICtrl().getAccountTemplates();
		List<String> names = new ArrayList<String>();
		for (AccTemplate template : mTemplates) {
			names.add(template.getName());
		}
		mListView.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The template is kept on the eCreateNew constant itself, which is shared state. It is set
		// before the action is handed over and the screen is opened.
		EAccountAction.eCreateNew.setAccTemplate(mTemplates.get(position));
		getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
	}
}
