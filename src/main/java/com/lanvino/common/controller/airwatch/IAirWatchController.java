/*
 * Empty action interface; AirWatchController returns itself as its events.
 */
package com.lanvino.common.controller.airwatch;

public interface IAirWatchController {
}
