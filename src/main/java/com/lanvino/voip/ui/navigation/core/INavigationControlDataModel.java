package com.lanvino.voip.ui.navigation.core;

import java.util.List;

/**
 * The tabs of a navigation control and the selected one. The control reports the user's choice
 * with onTabSelected and hears of changes through its attached observer.
 */
public interface INavigationControlDataModel {

	public List<INavigationDescriptor> getTabDescriptors();

	public INavigationDescriptor getSelectedTab();

	public void onTabSelected(INavigationDescriptor aDescriptor);

	public void attachDataModelObserver(INavigationControlDataModelObserver aObserver);
}
