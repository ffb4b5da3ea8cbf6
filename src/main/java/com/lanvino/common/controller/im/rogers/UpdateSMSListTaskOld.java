package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SMS list update of the first sync server API (version 1): the threads are merged on the
 * calling thread into the IM database of the provisioned user, then the IM controller reloads
 * its sessions from the database.
 */
public class UpdateSMSListTaskOld {

	private final IController mCtrl;

	public UpdateSMSListTaskOld(IController aCtrl) {
		mCtrl = aCtrl;
	}

	public void threadListReceivedFromWebService(List<SmsThreadsParsedResult.SmsThread> aThreads, ConcurrentHashMap<String, ImSession> aSessionsMap) {
		String owner = ((ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents()).getStr(ESetting.ProvisioningUsername);
		IImCtrlEvents imCtrl = (IImCtrlEvents) mCtrl.getImCtrl().getEvents();
		int added;
		imCtrl.getImUpdateLock().lock();
		try {
			added = UpdateSMSListTask.mergeThreads(mCtrl, aThreads, aSessionsMap, ImDatabaseHelper.getInstance(mCtrl, owner));
		} finally {
			imCtrl.getImUpdateLock().unlock();
		}
		if (added > 0) {
			imCtrl.loadAllSessions();
		}
	}
}
