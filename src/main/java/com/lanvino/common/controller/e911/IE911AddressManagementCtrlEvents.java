/*
 * Actions of the emergency address controller; this declares none at all.
 */
package com.lanvino.common.controller.e911;

public interface IE911AddressManagementCtrlEvents {
}
