/*
 * Maps each billing item to its store SKU and lists all items' SKUs in enum order;
 * GoogleBillingItemMap reverses the lookup by scanning getSku over every item.
 */
package com.lanvino.common.controller.billing.google3;

import com.lanvino.common.controller.billing.EBillingItem;

/**
 * Store product ids (SKUs) of the billing items.
 */
public class GoogleBilling3ItemMap {

	public static String getSku(EBillingItem aItem) {
		switch (aItem) {
			case G729Codec: return "g729_codec";
			case IMPSFeature: return "imps_feature";
			// Every item other than the two named above maps to this SKU.
			default: return "broadworks_feature";
		}
	}

	public static String[] getAllSkus() {
		EBillingItem[] items = EBillingItem.values();
		String[] skus = new String[items.length];
		for (int i = 0; i < items.length; i++)
			skus[i] = getSku(items[i]);
		return skus;
	}
}
