package com.lanvino.common.mdm.gd.wrapper_interfaces;

import java.util.Map;

/**
 * State callbacks of the Good Dynamics container, as GoodLibraryWrapper hands them on. A listener
 * overrides the ones it acts on; the others do nothing.
 */
public interface IGoodStateListenerWrapper {
    default void onAuthorized() {
    }

    default void onLocked() {
    }

    default void onWiped() {
    }

    default void onUpdateConfig(Map<String, Object> appConfig) {
    }

    default void onUpdatePolicy(Map<String, Object> appPolicy) {
    }

    default void onUpdateServices() {
    }

    default void onUpdateEntitlements() {
    }

    default void onUpdateDataPlan() {
    }
}
