package com.lanvino.common.uiframework.presenters;

/**
 * The view side of a presenter of type P: it receives the presenter's events on the main thread.
 */
public interface IPresenterObserver<P> {

	void onPresenterEvent(IPresenterEvent event);

	Class<? extends P> getPresenterClass();

	String getPresenterName();
}
