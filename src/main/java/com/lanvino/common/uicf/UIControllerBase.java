package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the root UI controller: it holds the specific UI controllers, finds them by class and
 * shuts them all down, and keeps the saved states of the screens.
 */
public abstract class UIControllerBase implements IUIControllerBase, IControllerObserver {
    private static final String TAG = UIControllerBase.class.getSimpleName();

    private final List<SpecUICtrl<?, ?, ?>> mSpecificControllers = new ArrayList<SpecUICtrl<?, ?, ?>>();
    private final ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();

    /**
     * Registers this UI controller as an observer of the real controller (held weakly there).
     */
    public void attachRToCobserver(IObservable<IControllerObserver> aObservable) {
        aObservable.attachObserver(this);
    }

    protected void addSpecificController(SpecUICtrl<?, ?, ?> aController) {
        mSpecificControllers.add(aController);
    }

    /**
     * @return the registered controller of exactly this class, or null when none was registered.
     */
    protected SpecUICtrl<?, ?, ?> getSpecUICtrl(Class<?> aClass) {
        for (SpecUICtrl<?, ?, ?> controller : mSpecificControllers) {
            if (controller.getClass() == aClass) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Tells every controller to shut down and forgets them.
     */
    protected void shutDownAll() {
        for (SpecUICtrl<?, ?, ?> controller : mSpecificControllers) {
            Log.d(TAG, "shutDownAll: " + controller.getClass().getSimpleName());
            controller.onUiCtrlShutDown();
        }
        mSpecificControllers.clear();
    }

    public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey aKey) {
        return mScreenStateStorage.restore(aKey);
    }

    public void saveScreenState(ScreenStateStorage.ScreenKey aKey, ScreenStateStorage.ScreenState aState) {
        mScreenStateStorage.save(aKey, aState);
    }
}
