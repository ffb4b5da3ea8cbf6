/*
 * Callback that receives the finished map from each index letter to its first item position.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import com.lanvino.common.uiframework.helpers.BiMap;

public interface SectioningFinishedListener {

	void onSectionsReady(BiMap<Character, Integer> sections);

}
