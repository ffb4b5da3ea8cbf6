package com.lanvino.voip.ui.im.conversation;

import android.widget.BaseAdapter;

/**
 * The ListView adapter of the conversation screen's older message list. The screen shows its
 * messages through the RecyclerView adapter (ImConversationScreen.USE_NEW_ADAPTER) and creates none
 * of these; it only asks a present one for its count.
 */
public abstract class ImMessageListAdapter extends BaseAdapter {
}
