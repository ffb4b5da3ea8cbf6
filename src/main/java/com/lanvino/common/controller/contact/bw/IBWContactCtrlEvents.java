/*
 * Declares what the BroadWorks contact controller offers the UI: indexed access to the current,
 * possibly searched, list, setting the search text, and starting a reload.
 */
package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uireusable.IDataProvider;

public interface IBWContactCtrlEvents extends IDataProvider<BWContactDataObject> {
	
	public BWContactDataObject getContactItem(int index);
	
	public int getListSize();
	public void setSearchString(String string);
	public void reloadContactData();
	
}
