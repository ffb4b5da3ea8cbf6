package com.lanvino.common.util.http;

/**
 * Told the new URL when an HttpRequestManager request was redirected (on the main thread).
 */
public interface RedirectHandler {
    public void urlUpdated(String aNewUrl);
}
