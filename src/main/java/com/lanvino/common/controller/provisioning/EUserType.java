/*
 * User kinds, each with its XML string; NONE uses an empty string.
 */
package com.lanvino.common.controller.provisioning;

public enum EUserType {
	SOLO("soloUser"),
	MANAGED("managedTeamUser"),
	NONE("")
	;
	
	private String mXmlValue;
	EUserType(String aXmlValue) {mXmlValue = aXmlValue;}
	public String getXmlValue() {return mXmlValue;}
};
