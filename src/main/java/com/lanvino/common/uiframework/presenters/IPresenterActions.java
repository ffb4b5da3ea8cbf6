package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

/**
 * What a presenter offers: one observer, its events, and the activity results it is handed.
 */
public interface IPresenterActions {

	void subscribe(IPresenterObserver aObserver);

	void unsubscribe();

	void firePresenterEvent(IPresenterEventTypeEnum aType, Object aData);

	void firePresenterEvent(IPresenterEventTypeEnum aType);

	/**
	 * @return every event type the presenter fires
	 */
	IPresenterEventTypeEnum[] getAvailableEvents();

	void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

	void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
}
