package com.lanvino.common.mdm.gd.wrapper_interfaces;

import java.util.Map;

/**
 * State callbacks of the Good Dynamics container, as GoodLibraryWrapper hands them on.
 */
public interface IGoodStateListenerWrapper {
    public void onAuthorized();

    public void onLocked();

    public void onWiped();

    public void onUpdateConfig(Map<String, Object> appConfig);

    public void onUpdatePolicy(Map<String, Object> appPolicy);

    public void onUpdateServices();

    public void onUpdateEntitlements();

    public void onUpdateDataPlan();
}
