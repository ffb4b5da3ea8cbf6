/*
 * Forwards directory lookups by raw key from the screens to the LDAP contact controller; nothing
 * is observed.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * The LDAP directory as the screens see it, forwarded to the LDAP contact controller.
 */
public class LdapContactUICtrl extends SpecUICtrl<IUICtrlObserver, ILdapContactUICtrlEvents, Void>
		implements IUIBaseType.LdapContact, ILdapContactUICtrlEvents {

	private ILdapContactCtrlEvents mLdapCtrl;

	public LdapContactUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		// Fetched once; every getContact call goes to this controller.
		mLdapCtrl = (ILdapContactCtrlEvents) ctrl.getEvents().getLdapContactCtrl().getEvents();
	}

	@Override
	public ILdapContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	/**
	 * Nothing was attached, so there is nothing to detach.
	 */
	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public LdapContactDataObject getContact(String rawKey) throws LdapException {
		// An LdapException from the controller passes unchanged to the caller, which the interface
		// says shows its message. A missing entry comes back as null.
		return mLdapCtrl.getContact(rawKey);
	}
}
