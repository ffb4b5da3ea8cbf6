/*
 * Read access to one buddy row for list UI: the names, the note, the Buddy behind the row, its
 * presence icon and avatar, plus IndexedItem indexing.
 */
package com.lanvino.common.uireusable.datatypes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

public interface IBuddyListItem extends IndexedItem{

	String getNote();
	String getFirstName();
	String getLastName();
	Buddy getBuddy();
	Drawable getPresenceIcon();
	Bitmap getAvatarIcon();
}
