package com.lanvino.common.util;

/**
 * Tells its observers that the application is shutting down (Observables.appShutdown). The
 * screens send the event on exit; observers are held weakly and called in attach order.
 */
public class AppShutdownSubject extends SyncObservableDelegate<AppShutdownSubject.IAppShutdownObserver> {

    public interface IAppShutdownObserver {
        public void onAppShuttingDown();
    }

    public void sendShutdownEvent() {
        Log.d("AppShutdownSubject", "sendShutdownEvent");
        notifyObserver(new INotificationAction<IAppShutdownObserver>() {
            @Override
            public void execute(IAppShutdownObserver observer) {
                observer.onAppShuttingDown();
            }
        });
    }
}
