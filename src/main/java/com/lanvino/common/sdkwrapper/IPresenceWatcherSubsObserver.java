package com.lanvino.common.sdkwrapper;

/**
 * Events of the presence watcher subscription (who watches the user's presence).
 */
public interface IPresenceWatcherSubsObserver {

	/** The watcher list now holds aSize watchers; aAddress is the one that changed. */
	void onPresenceWatcherListChanged(int aSize, String aAddress);
}
