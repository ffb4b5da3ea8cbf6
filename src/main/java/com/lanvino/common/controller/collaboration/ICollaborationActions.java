/*
 * Action interface with no members; CollaborationController returns itself from getEvents.
 */
package com.lanvino.common.controller.collaboration;

public interface ICollaborationActions {
}
