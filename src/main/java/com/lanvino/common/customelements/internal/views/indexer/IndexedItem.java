package com.lanvino.common.customelements.internal.views.indexer;

/**
 * A list item that belongs under one letter of an {@link IndexLettersView}.
 */
public interface IndexedItem {

	char getIndexLetter();
}
