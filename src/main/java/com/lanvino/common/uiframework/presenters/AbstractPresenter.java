/*
 * Base class for presenters. Each instance registers itself with the shared presenter manager as
 * soon as it is built and holds at most one observer, which receives events on a dispatcher chosen
 * by a setting. It also keeps per-class keyed entries in the shared UI cache and logs only in
 * debug mode. The usual order is construction, subscribe, firePresenterEvent calls, then
 * unsubscribe and onDestroy, which unregisters; onAppShuttingDown clears the observer and drops
 * the manager reference.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.Arrays;

public abstract class AbstractPresenter implements IRealCtrlObserver, IPresenterActions {

    protected UiStorage mCache = UiStorage.get();
    protected Controllers mControllers = Controllers.get();
    protected PresenterManager mPresenterManager = PresenterManager.get();
    /**
     * The single current observer; null means fired events are dropped with an error log.
     * subscribe and unsubscribe write it under the instance lock, while event firing and delivery
     * read it without the lock.
     */
    protected IPresenterObserver mObserver;

    {
        // Instance initializer: it runs before any subclass constructor body, so every presenter
        // is registered the moment it is created, even if a subclass constructor throws
        // afterwards.
        mPresenterManager.register(this);
    }

    public void onAppShuttingDown() {
        unsubscribe();
        // Only this field is cleared; onDestroy fetches the manager again through
        // PresenterManager.get(), so unregistering still works after shutdown.
        mPresenterManager = null;
    }

    public void onDestroy() {
        PresenterManager.get().unregister(this);
        if (ClientConfig.get().isDebugMode()) {
            Log.d(this.getClass().getSimpleName(), "Destroying presenter...");
        }
    }

    public void persist(String id, Object data) {
        // Keys are prefixed with the simple class name. Different presenter classes using the same
        // id get separate entries, while two instances of one class share an entry; e.g. id "user"
        // in class Foo becomes "Foo_user".
        id = getClass().getSimpleName() + "_" + id;
        mCache.save(id, data);
    }

    public void persist(int id, Object data) {
        // Integer keys are the String hash of "ClassName_#id", e.g. "Foo_#3".hashCode() for class
        // Foo and id 3. restore(int) and clear(int) build the key the same way, so they reach the
        // same entry.
        id = (getClass().getSimpleName() + "_#" + id).hashCode();
        mCache.save(id, data);
    }

    public Object restore(String id) {
        id = getClass().getSimpleName() + "_" + id;
        return mCache.restore(id);
    }

    public Object restore(int id) {
        id = (getClass().getSimpleName() + "_#" + id).hashCode();
        return mCache.restore(id);
    }

    public void clear(String id) {
        mCache.clear(getClass().getSimpleName() + "_" + id);
    }

    public void clear(int id) {
        mCache.clear((getClass().getSimpleName() + "_#" + id).hashCode());
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // By default the result is only logged, and only in debug mode; a subclass must override
        // this to act on it.
        log(String.format("Permission result ready! Activity = %s, requestCode = %s, permissions = %s, grantResults = %s",
                activity, requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        log(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s",
                context, requestCode, resultCode, data));
    }

    protected void log(String aString) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(this.getClass().getSimpleName(), aString);
        }
    }

    @Override
    final synchronized public void subscribe(IPresenterObserver aObserver) {
        if (aObserver == null) {
            Log.w(this.getClass().getSimpleName(), "Cannot subscribe null, unsubscribing.. ");
            mObserver = null;
        } else {
            Log.d(this.getClass().getSimpleName(), "Subscribing observer " + aObserver.getClass().getSimpleName());
            mObserver = aObserver;
        }
    }

    @Override
    final synchronized public void unsubscribe() {
        if (mObserver == null) {
            Log.w(this.getClass().getSimpleName(), "Cannot unsubscribe null observer");
        } else {
            Log.d(this.getClass().getSimpleName(), "Unsubscribing observer " + mObserver.getClass().getSimpleName());
            mObserver = null;
        }
    }

    @Override
    public void firePresenterEvent(IPresenterEventTypeEnum aType, Object aData) {
        final IPresenterEvent evt1;
        final IPresenterEventTypeEnum type = aType;
        final Object data = aData;
        evt1 = new IPresenterEvent<IPresenterEventTypeEnum, Object>() {
            @Override
            public IPresenterEventTypeEnum getType() {
                return type;
            }

            @Override
            public Object getData() {
                return data;
            }
        };

        // Checked when the event is fired; with no observer the event is lost, not kept for a
        // later subscriber.
        if (mObserver == null) {
            Log.e(this.getClass().getSimpleName(), "No observer found");
        } else {
            // run it in UI thread
            Runnable jobToRun = new Runnable() {
                public void run() {

                    boolean coreIsReady = !Controllers.isDestroyed() && !Observables.isDestroyed();

                    // Read once into a local because the observer may be replaced or cleared
                    // between posting and running. Delivery is also skipped if controllers or
                    // observables were destroyed in the meantime.
                    IPresenterObserver observer = mObserver;
                    if (observer != null && coreIsReady) {
                        observer.onPresenterEvent(evt1);
                    }
                }
            };

            // The setting picks the dispatcher: the UiManager handler when enabled, otherwise
            // Threading's main-thread executor. On the handler path, delivery happens only after
            // this method has returned.
            if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                UiManager.get().getHandler().post(jobToRun);
            } else {
                Threading.executeOnMainThread(jobToRun);
            }
        }

    }


    @Override
    public void firePresenterEvent(final IPresenterEventTypeEnum type) {
        // Convenience form whose event carries null data.
        firePresenterEvent(type, null);
    }
}
