package com.lanvino.common.controller.billing;

/**
 * In-app purchase state of the billing items.
 */
public interface IBillingCtrlActions {

	boolean isPurchased(EBillingItem aItem);
}
