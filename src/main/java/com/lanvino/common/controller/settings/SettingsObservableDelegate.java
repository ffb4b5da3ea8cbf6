package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings observers, held weakly, each with the setting groups it listens to. An observer
 * attached without groups hears every change; one with groups hears a change only when a changed
 * setting belongs to one of them or to one of their subgroups.
 */
public class SettingsObservableDelegate<T> implements IObservable<T> {

	private static class Entry<T> {
		final WeakReference<T> observer;
		final ESettingGroup[] groups;

		Entry(T observer, ESettingGroup[] groups) {
			this.observer = new WeakReference<T>(observer);
			this.groups = groups;
		}
	}

	private final CopyOnWriteArrayList<Entry<T>> mObservers = new CopyOnWriteArrayList<Entry<T>>();

	@Override
	public void attachObserver(T observer) {
		attachObserver(observer, (ESettingGroup[]) null);
	}

	public synchronized void attachObserver(T observer, ESettingGroup... groups) {
		if (observer == null)
			throw new NullPointerException("observer is null");

		mObservers.add(new Entry<T>(observer, groups == null || groups.length == 0 ? null : groups));
	}

	@Override
	public synchronized void detachObserver(T observer) {
		if (observer == null)
			throw new NullPointerException("observer is null");

		for (Entry<T> entry : mObservers) {
			T elem = entry.observer.get();
			if (elem == null || elem == observer)
				mObservers.remove(entry);
		}
	}

	public void notifyObserver(INotificationAction<T> action, Set<ESetting> settings) {
		for (Entry<T> entry : mObservers) {
			T elem = entry.observer.get();
			if (elem == null)
				mObservers.remove(entry);
			else if (entry.groups == null || touchesGroups(settings, entry.groups))
				action.execute(elem);
		}
	}

	private static boolean touchesGroups(Set<ESetting> settings, ESettingGroup[] groups) {
		for (ESetting setting : settings)
			for (ESettingGroup wanted : groups)
				if (setting.isInGroup(wanted))
					return true;
		return false;
	}
}
