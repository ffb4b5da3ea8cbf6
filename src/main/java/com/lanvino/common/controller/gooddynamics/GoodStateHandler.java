package com.lanvino.common.controller.gooddynamics;

/**
 * The Good Dynamics container state. This flavour carries no Good Dynamics library
 * (GoodLibraryWrapper does nothing), so no container ever locks the application: the state is
 * NOT_LOCKED.
 */
public class GoodStateHandler {

	public enum EGoodAppState {
		NOT_LOCKED,
		LOCKED
	}

	private static final GoodStateHandler sInstance = new GoodStateHandler();

	public static GoodStateHandler get() {
		return sInstance;
	}

	public EGoodAppState getAppState() {
		return EGoodAppState.NOT_LOCKED;
	}
}
