package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;

/**
 * BroadWorks service management.
 */
public interface IBWServiceMgtCtrlActions {

	boolean isEnterpriseCallTimePeriod();

	/** Places an enterprise call to aExtension through the BroadWorks server. */
	void callEnterpriseNumber(String aExtension) throws BroadWorksException;

	/** The XSI document of the user's BroadWorks service aService, such as "DoNotDisturb"; blocks on the request. */
	String loadService(String aService) throws BroadWorksException;

	/** Turns the user's BroadWorks service aService on or off; blocks on the request. */
	void setServiceActive(String aService, boolean aActive) throws BroadWorksException;
}
