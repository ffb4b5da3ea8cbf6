package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;

/**
 * BroadWorks service management.
 */
public interface IBWServiceMgtCtrlActions {

	boolean isEnterpriseCallTimePeriod();

	/** Places an enterprise call to aExtension through the BroadWorks server. */
	void callEnterpriseNumber(String aExtension) throws BroadWorksException;
}
