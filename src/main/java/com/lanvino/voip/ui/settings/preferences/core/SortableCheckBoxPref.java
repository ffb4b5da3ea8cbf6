/*
 * A checkbox preference with an up button; pressing it swaps this preference's order with the
 * nearest sortable sibling above it. sPrepareSortableCheckBoxPrefs must run first. It sorts each
 * codec group's checkboxes by the stored priorities into orders 0, 1, 2 and so on, and gives each
 * checkbox its group; without that, moveUp does nothing.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A codec checkbox of a priority list: its up button moves it above the codec before it. The
 * list order is the codecs' priority, the top one the highest.
 */
public class SortableCheckBoxPref extends CheckBoxPreference {

	/**
	 * Set only by prepareGroup; null means the preference was never prepared.
	 */
	private PreferenceGroup mGroup;

	public SortableCheckBoxPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.sortable_checkbox_pref_widget);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The listener is set on each bind, since the view can be built again.
		View up = view.findViewById(R.id.sortable_pref_up);
		if (up != null) {
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveUp();
				}
			});
		}
	}

	/**
	 * Swaps this codec's place with the codec shown just above it.
	 */
	public void moveUp() {
		if (mGroup == null) {
			return;
		}
		SortableCheckBoxPref above = null;
		// Picks the sortable sibling with the largest order below this one's, which is the one
		// just above it in the list. Siblings that are not sortable are skipped.
		for (int i = 0; i < mGroup.getPreferenceCount(); i++) {
			Preference pref = mGroup.getPreference(i);
			if (pref instanceof SortableCheckBoxPref && pref.getOrder() < getOrder()
					&& (above == null || pref.getOrder() > above.getOrder())) {
				above = (SortableCheckBoxPref) pref;
			}
		}
		if (above != null) {
			// Example: with orders 0, 1 and 2, moving the one at 2 gives the one at 1 order 2 and
			// itself order 1. At the top no sibling qualifies, and nothing changes.
			int order = above.getOrder();
			above.setOrder(getOrder());
			setOrder(order);
		}
	}

	/**
	 * Orders the codec checkboxes of the cellular, Wi-Fi and video codec screens by their stored
	 * priorities, the highest first.
	 */
	public static void sPrepareSortableCheckBoxPrefs(PreferenceGroup root, ISettingsUiCtrlActions settings) {
		prepareGroup((PreferenceGroup) root.findPreference(LocalString.getStr(R.string.CellCodecsScreen_PrefKey)), ESetting.CodecPrioritiesCell, settings);
		prepareGroup((PreferenceGroup) root.findPreference(LocalString.getStr(R.string.WiFiCodecsScreen_PrefKey)), ESetting.CodecPrioritiesWifi, settings);
		prepareGroup((PreferenceGroup) root.findPreference(LocalString.getStr(R.string.VideoCodecsScreen_PrefKey)), ESetting.VideoCodecPriorities, settings);
	}

	private static void prepareGroup(PreferenceGroup group, ESetting prioritiesSetting, final ISettingsUiCtrlActions settings) {
		// A codec screen that is missing from the hierarchy is skipped.
		if (group == null) {
			return;
		}
		final Map<ECodecType, Integer> priorities = settings.getMap(prioritiesSetting, ECodecType.class, Integer.class);
		List<SortableCheckBoxPref> prefs = new ArrayList<SortableCheckBoxPref>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			if (group.getPreference(i) instanceof SortableCheckBoxPref) {
				prefs.add((SortableCheckBoxPref) group.getPreference(i));
			}
		}
		Collections.sort(prefs, new Comparator<SortableCheckBoxPref>() {
			@Override
			public int compare(SortableCheckBoxPref a, SortableCheckBoxPref b) {
				// Sorts from high to low: for priorities 10 and 5 the compare gives 5 - 10 = -5,
				// so 10 comes first. Collections.sort is stable, so equal priorities keep their
				// XML order.
				return priorityOf(b, priorities, settings) - priorityOf(a, priorities, settings);
			}
		});
		for (int i = 0; i < prefs.size(); i++) {
			prefs.get(i).mGroup = group;
			// Orders are renumbered from 0 in the sorted order.
			prefs.get(i).setOrder(i);
		}
	}

	private static int priorityOf(SortableCheckBoxPref pref, Map<ECodecType, Integer> priorities, ISettingsUiCtrlActions settings) {
		IGuiKey guiKey = settings.getGuiKeyMap().getGuiKeyByPrefName(pref.getKey());
		if (priorities == null || guiKey == null || !(guiKey.getTag() instanceof ESetting)) {
			// Half of Integer.MIN_VALUE puts unknown codecs last. Halving keeps the subtraction in
			// compare within int range for priorities between -2^30 and 2^30.
			return Integer.MIN_VALUE / 2;
		}
		Integer priority = priorities.get(ECodecType.getCodecType((ESetting) guiKey.getTag()));
		return priority == null ? Integer.MIN_VALUE / 2 : priority;
	}
}
