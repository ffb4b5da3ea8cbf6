package com.lanvino.common.controller.billing.google;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.google3.GoogleBilling3ItemMap;

/**
 * The billing item of a store product id (SKU).
 */
public class GoogleBillingItemMap {

	/** @return the item sold under aSku, or null when no item is */
	public static EBillingItem getItem(String aSku) {
		for (EBillingItem item : EBillingItem.values()) {
			if (GoogleBilling3ItemMap.getSku(item).equals(aSku))
				return item;
		}
		return null;
	}
}
