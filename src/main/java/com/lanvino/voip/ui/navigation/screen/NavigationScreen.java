/*
 * Builds one text tab per ENavigation value in onCreate, each tied to a TabDescriptor stored as
 * the view's tag, and gives the descriptors to NavigationScreenDataModel. It then registers itself
 * as the model's observer and selects Phone. Clicks go to the model through onTabSelected.
 * Selections made in code come back through onSelectedTabChanged, which repaints the highlight and
 * opens the tab's screens only when the details screen shown is of another group. The tag is the
 * only link between a tab view and its descriptor, and both lookup and highlight compare by
 * identity.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;
import com.good.gd.R;

import java.util.ArrayList;

/**
 * The tab bar of the main activity, shown in the navigation container. A tab chosen by the user
 * goes to the data model, which shows the tab's details screen; a tab selected by the code shows
 * its screen too, unless the details screen shown already belongs to the tab.
 */
public class NavigationScreen extends BaseScreen implements INavigationControlDataModelObserver, View.OnClickListener {

	@Inject(back = ESetting.ColorTabBar, col = true, id = R.id.navigation_screen_tabs)
	private LinearLayout mTabsLayout;

	private NavigationScreenDataModel mDataModel;

	public NavigationScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.navigation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	/**
	 * The tab bar belongs to no group: it has no back stack.
	 */
	@Override
	public EScreenGroup getScreenGroup() {
		return null;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		ISettingsCtrlActions settings = Controllers.get().settings;
		// The messages tab is shown when either IM presence or SMS is on. Every other tab is
		// always visible, and this flag is fixed when the descriptor is built.
		boolean messagingEnabled = settings.getBool(ESetting.ImPresence) || settings.getBool(ESetting.Sms);

		mDataModel = new NavigationScreenDataModel(getMainActivity());
		ArrayList<INavigationDescriptor> tabs = new ArrayList<INavigationDescriptor>();
		for (ENavigation tab : ENavigation.values()) {
			NavigationScreenDataModel.TabDescriptor descriptor = mDataModel.new TabDescriptor(tab, new int[] { tab.getIconResId() },
					EScreen.NavigationScreen, tab != ENavigation.Im || messagingEnabled, -1);
			tabs.add(descriptor);
			addTabView(descriptor);
		}
		// The tabs are set and the observer attached before the first selection, so any observer
		// call during it finds every tab view in place.
		mDataModel.setTabs(tabs);
		mDataModel.attachDataModelObserver(this);
		mDataModel.setSelectedTab(ENavigation.Phone, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A details screen shown without the tab bar (such as at the start) selects its tab.
		BaseScreen details = getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// Only a details screen with a group moves the selection. getByScreenGroup can still
		// return null for a group that no tab has.
		if (details != null && details.getScreenGroup() != null) {
			mDataModel.setSelectedTab(ENavigation.getByScreenGroup(details.getScreenGroup()));
		}
	}

	public void setSelectedTab(ENavigation aTab) {
		mDataModel.setSelectedTab(aTab);
	}

	public ENavigation getSelectedTab() {
		// The result is null while the model has no selected tab.
		return mDataModel.getSelectedTab() == null ? null : mDataModel.getSelectedTab().getTab();
	}

	public void showNavigationScreen() {
		getScreenLayout().setVisibility(View.VISIBLE);
	}

	public void hideNavigationScreen() {
		getScreenLayout().setVisibility(View.GONE);
	}

	public boolean isNavigationScreenHidden() {
		return getScreenLayout().getVisibility() == View.GONE;
	}

	@Override
	public void onClick(View aView) {
		// The model acts on the choice first; the highlight is then recomputed from the model's
		// selected tab, so it shows what the model holds.
		mDataModel.onTabSelected((INavigationDescriptor) aView.getTag());
		updateSelection();
	}

	@Override
	public void onTabDescriptorChanged(INavigationDescriptor aDescriptor) {
		updateTabView(aDescriptor);
	}

	@Override
	public void onSelectedTabChanged(INavigationDescriptor aDescriptor, boolean aSmoothly) {
		updateSelection();
		if (aDescriptor != null) {
			BaseScreen details = getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			// Every descriptor is a TabDescriptor created in onCreate, so this cast holds for tabs
			// of this screen.
			EScreenGroup group = ((NavigationScreenDataModel.TabDescriptor) aDescriptor).getTab().getScreenGroup();
			// For example, selecting Contacts while a Contact group screen is shown keeps that
			// screen. With nothing shown, or a screen of another group, the tab's screens are
			// opened.
			if (details == null || details.getScreenGroup() != group) {
				mDataModel.onTabSelected(aDescriptor);
			}
		}
	}

	private void addTabView(NavigationScreenDataModel.TabDescriptor aDescriptor) {
		Coloring coloring = Coloring.get();
		int normal = coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorTabNormal));
		int selected = coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorTabSelected));
		// The padding is 6 dp converted to pixels; at density 2.0 that is 12 px above and below
		// the text.
		int padding = (int) (6 * getMainActivity().getResources().getDisplayMetrics().density);

		TextView view = new TextView(getMainActivity());
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, padding, 0, padding);
		// The selected state comes first because a ColorStateList takes the first matching state
		// set, and the empty set matches any view.
		view.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} }, new int[] { selected, normal }));
		view.setTag(aDescriptor);
		view.setOnClickListener(this);
		// Width 0 with weight 1 shares the bar equally; a tab set to GONE takes no share.
		mTabsLayout.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The view must be added before this call, since updateTabView finds it by its tag.
		updateTabView(aDescriptor);
	}

	private void updateTabView(INavigationDescriptor aDescriptor) {
		TextView view = (TextView) mTabsLayout.findViewWithTag(aDescriptor);
		String label = getMainActivity().getString(((NavigationScreenDataModel.TabDescriptor) aDescriptor).getTab().getLabelResId());
		// For example, the label Messages with the notification 3 reads "Messages (3)".
		view.setText(aDescriptor.getNotification() == null ? label : label + " (" + aDescriptor.getNotification() + ")");
		// the tab icons share one size, whatever the size of their images
		Drawable icon = aDescriptor.getIcon();
		// The icon is 32 dp square in pixels; at density 1.5 that is 48 by 48.
		int size = (int) (32 * getMainActivity().getResources().getDisplayMetrics().density);
		if (icon != null)
			icon.setBounds(0, 0, size, size);
		// The icon sits above the label and is drawn at the bounds set above; a null icon leaves a
		// text-only tab.
		view.setCompoundDrawables(null, icon, null, null);
		view.setVisibility(aDescriptor.isVisible() ? View.VISIBLE : View.GONE);
	}

	private void updateSelection() {
		for (int i = 0; i < mTabsLayout.getChildCount(); i++) {
			View view = mTabsLayout.getChildAt(i);
			// With no selected tab every view is unselected, because every tag is a non-null
			// descriptor.
			view.setSelected(view.getTag() == mDataModel.getSelectedTab());
		}
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}
}
