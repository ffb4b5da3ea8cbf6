/*
 * Controller that holds the application context and the system NotificationManager, both captured
 * when onStartCtrl runs. The ready and destroy hooks do nothing, and the controller exposes itself
 * as its events interface.
 */
package com.lanvino.common.controller.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

public class NotificationsController extends RCtrlBase<INotificationsControllerObserver, INotificationsController> implements INotificationsController {
    private static final String TAG = NotificationsController.class.getSimpleName();

    private Context mAppContext;
    private NotificationManager mNotificationManager;

    @Override
    public INotificationsController getEvents() {
        return this;
    }

    @Override
    public void onStartCtrl(IController aControllerImpl, Context context) {
        // The application context is kept instead of the passed one, so the field does not hold on
        // to whatever component started the controller.
        mAppContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onReadyCtrl() {

    }

    @Override
    public void onDestroyCtrl() {

    }
}
