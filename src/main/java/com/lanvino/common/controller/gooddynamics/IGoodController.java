/*
 * Actions of the Good Dynamics controller; this declares none at all.
 */
package com.lanvino.common.controller.gooddynamics;

public interface IGoodController {
}
