/*
 * Empty interface that NotificationsController returns as its own events type.
 */
package com.lanvino.common.controller.notifications;

public interface INotificationsController {
}
