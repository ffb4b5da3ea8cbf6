package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the long-lived service: binding it hands out a ServiceBinder, through which the bound
 * activity reaches the service and its UI controller (of type T).
 */
public abstract class BriaService<T> extends Service {

    /**
     * Binder of a local (same-process) binding: it gives the service itself.
     */
    public class ServiceBinder extends Binder {
        public BriaService<T> getService() {
            return BriaService.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();

    public abstract T getUiController();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
