/*
 * Holds the outcome of one participant lookup and the key it is cached under.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public class ParticipantMatch {
    public final ContactFullInfo contact;
    public final Buddy buddy;
    public final String displayName;
    public final Bitmap photo;
    public final MatcherKey key;

    /**
     * Any of contact, buddy or photo may be null when that source gave nothing.
     */
    public ParticipantMatch(ContactFullInfo contact, Buddy buddy, String displayName, Bitmap photo, MatcherKey key) {
        this.contact = contact;
        this.buddy = buddy;
        this.displayName = displayName;
        this.photo = photo;
        this.key = key;
    }

    public ParticipantMatch(MatcherKey key, String displayName) {
        // Creates a name-only match with no contact, buddy or photo.
        this(null, null, displayName, null, key);
    }

    @Override
    public String toString() {
        // Reports only whether contact, buddy and photo are present, not their contents.
        return String.format("Contact: %s, buddy: %s, display name: %s, bitmap: %s, key: %s",
                contact != null, buddy != null, displayName, photo != null, key);
    }
}
