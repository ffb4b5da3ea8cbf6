package com.lanvino.voip.ui.base;

/**
 * The two places of the main activity that ScreenManager shows screens in: the navigation (tab)
 * bar and the details area below or above it. Each shows one screen at a time.
 */
public enum EScreenContainer {
	NavigationScreen,
	DetailsScreen
}
