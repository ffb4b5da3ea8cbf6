package com.lanvino.voip.ui.navigation.core;

/**
 * The navigation control, told by its data model when a tab or the selection changes.
 */
public interface INavigationControlDataModelObserver {

	public void onTabDescriptorChanged(INavigationDescriptor aDescriptor);

	/**
	 * @param aSmoothly false when the tab is selected again on purpose, not by the user moving to it
	 */
	public void onSelectedTabChanged(INavigationDescriptor aDescriptor, boolean aSmoothly);
}
