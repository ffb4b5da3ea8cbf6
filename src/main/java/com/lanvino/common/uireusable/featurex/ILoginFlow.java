/*
 * Lets a page request a flow state change, optionally on the back stack.
 */
package com.lanvino.common.uireusable.featurex;

public interface ILoginFlow {
	boolean changeState(int actionId, boolean pushBackStack);
}
