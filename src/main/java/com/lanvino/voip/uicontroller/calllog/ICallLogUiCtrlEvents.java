package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface ICallLogUiCtrlEvents extends IUICtrlEvents {

	public LocalCallLogController.ECallLogFilterType getCallLogFilterType();

	public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType);

	public void refreshCallList();

	public void markAllRead();

	public int getMissedCallCount();

	/**
	 * @return the newest missed call, or null
	 */
	public CallLogDataObject getLastMissedCall();

	/**
	 * @return the entry at the position of the shown (filtered) list
	 */
	public CallLogDataObject getCallLogItem(int position);

	/**
	 * Deletes the entry and its recording file, if any.
	 */
	public void deleteLog(int id, String recordingFile, int callStatus);

	public void deleteRecordingFile(int id, String recordingFile);

	public String getNumberWithoutDomain(CallLogDataObject callLog);

	public String getNumberWithDomain(CallLogDataObject callLog);

	/**
	 * The entry (and its list position) that the call log details screen shows next.
	 */
	public void setCallLogDataObject(CallLogDataObject callLog);

	public void setPositionForScreen(int position);

	/**
	 * @return the number of entries of the shown (filtered) list
	 */
	public int getListSize();

	public void deleteAllLog();

	public void deleteMissedCallsLog();
}
