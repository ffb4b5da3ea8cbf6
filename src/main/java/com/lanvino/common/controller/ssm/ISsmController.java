/*
 * Declares operations to schedule and cancel checks, and to query or set announcement read state.
 */
package com.lanvino.common.controller.ssm;

public interface ISsmController {
    void scheduleCheck();

    void cancelAllOperations();

    boolean isAnnouncementAvailable();

    boolean isAnnouncementRead();

    void setAnnouncementRead(boolean aIsSsmMessageRead);

    String getCurrentAnnouncementLink();
}
