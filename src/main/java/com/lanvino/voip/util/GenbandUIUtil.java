package com.lanvino.voip.util;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class GenbandUIUtil {

    /**
     * Presence should be shown only if account this presence belongs to is: GENBAND account with
     * presence enabled as a setting AND buddy exists in contacts as a buddy AND has presence != null
     * @param presence presence to check
     * @return true if the presence status should be shown
     */
    public static boolean showPresenceStatus(Presence presence) {
        // Shows the status whenever the needed information is missing.
        if (presence == null) return true;

        ISettingsUiCtrlActions settings = getSettingsController();
        IGenbandContactUICtrlEvents contacts = getGenbandContactController();

        //nothing to do, showing status that is sent to listeners
        if (settings == null || contacts == null || !settings.genbandEnabled()) return true;

        List<GenbandContactDataObject> cos = contacts.getContactByAddress(
                presence.getAddress(), presence.getAccountId());
        if (cos == null || cos.isEmpty()) return true;

        // Only the first contact matching the address and account is checked.
        GenbandContactDataObject genbandContact = cos.get(0);
        if (genbandContact == null ||
                genbandContact.getType() != GenbandContactDataObject.ContactType.ePab) {
            return true;
        }

        // Only GENBAND ePab contacts are filtered: they must be buddies with a non-null presence.
        return genbandContact.isBuddy() && genbandContact.getPresence() != null;
    }

    /**
     * Returns null while the service or its UI controller is not available.
     */
    private static ISettingsUiCtrlActions getSettingsController() {
        if (BriaVoipService.Instance() != null) {
            IUIController ui = BriaVoipService.Instance().getUiController();
            if (ui != null && ui.getSettingsUICBase() != null) {
                return ui.getSettingsUICBase().getUICtrlEvents();
            }
        }
        return null;
    }

    private static IGenbandContactUICtrlEvents getGenbandContactController() {
        if (BriaVoipService.Instance() != null) {
            IUIController ui = BriaVoipService.Instance().getUiController();
            if (ui != null && ui.getGenbandContactUICBase() != null) {
                return ui.getGenbandContactUICBase().getUICtrlEvents();
            }
        }

        return null;
    }
}
