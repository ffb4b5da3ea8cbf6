/*
 * Shows the SSM controller's announcement state, as read once when the dialog is built, with
 * buttons to schedule a new check or mark the announcement unread.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.ssm.ISsmController;

/**
 * Developer dialog (DeveloperUtils' dialog code 2) that shows the state of the service message
 * (SSM) announcement and lets the developer check again or mark it unread.
 */
public class SsmDialog extends AlertDialog {

    public SsmDialog(Context context) {
        super(context);
        final ISsmController ssm = Controllers.get().ssm;
        setTitle("SSM");
        // The text is not refreshed by the buttons; the dialog must be reopened to see the effect
        // of a check.
        setMessage("Announcement available: " + ssm.isAnnouncementAvailable()
                + "\nAnnouncement read: " + ssm.isAnnouncementRead()
                + "\nLink: " + ssm.getCurrentAnnouncementLink());
        setButton(BUTTON_POSITIVE, "Check now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ssm.scheduleCheck();
            }
        });
        setButton(BUTTON_NEUTRAL, "Mark unread", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ssm.setAnnouncementRead(false);
            }
        });
        // The cast picks the listener overload of setButton; with no listener the button only
        // dismisses the dialog.
        setButton(BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) null);
    }
}
