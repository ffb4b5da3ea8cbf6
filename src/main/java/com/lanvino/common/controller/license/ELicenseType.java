package com.lanvino.common.controller.license;

/**
 * Licences that are verified one by one: the base licence and the G.729 codec licence.
 */
public enum ELicenseType {
	eBaseLicense,
	eG729License
}
