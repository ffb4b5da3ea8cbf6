/*
 * Failure kinds a provisioning attempt can report, covering server, parsing, login, license and
 * network errors.
 */
package com.lanvino.common.controller.provisioning;

public enum EProvisioningError {
	ErrorContactingProvServer,
	UnableToRetreiveProvData,
	ErrorParsingProvResponse,
	Unauthorized,
	ProvLoginError,
	LicenseVerificationError,
	RequiredFieldMissing,
	SikpReLoginError,
	NoNetworkConnectivity,
	WipeData
};
