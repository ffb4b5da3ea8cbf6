package com.lanvino.common.controller.billing;

/**
 * Features that can be bought in the application.
 */
public enum EBillingItem {
	G729Codec,
	IMPSFeature,
	BroadWorksFeature
}
