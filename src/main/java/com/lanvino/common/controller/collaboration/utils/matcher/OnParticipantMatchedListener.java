/*
 * Receives each finished match; ParticipantMatcher implements it and also forwards to one.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

public interface OnParticipantMatchedListener {
    public void onParticipantMatched(ParticipantMatch info);
}
