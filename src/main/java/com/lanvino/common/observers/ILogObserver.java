package com.lanvino.common.observers;

/**
 * An observer of the SIP stack's log, as attached with CallManager.attachLogObserver.
 */
public interface ILogObserver {
}
