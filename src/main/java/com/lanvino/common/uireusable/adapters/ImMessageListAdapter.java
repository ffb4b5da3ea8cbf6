/*
 * Binds instant-message items from an ISimpleDataProvider to RecyclerView rows, and picks each
 * row's layout by using the message type's ordinal as the view type. While binding, each row is
 * compared with the one above it: consecutive incoming messages from the same jid hide the
 * repeated name and avatar, and consecutive messages of the same direction get a smaller top
 * margin. Names and photos come from a ParticipantMatcher. When the matcher has no match yet, the
 * row shows the item's own data and asks the matcher to load; its onParticipantMatched callback
 * then rebinds every row. The round default avatar is built once and reused.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey;
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.LinkifyUtils;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

import java.lang.ref.WeakReference;

public class ImMessageListAdapter extends RecyclerView.Adapter<ImMessageListAdapter.ImMessageViewHolder> implements OnParticipantMatchedListener {

    private static final String TAG = ImMessageListAdapter.class.getSimpleName();

    /**
     * May be null: getItemCount then reports 0 rows, and onBindViewHolder logs a warning and
     * returns.
     */
    private ISimpleDataProvider<ImListItemData> mDataProvider;

	// layout per message type, indexed by the type's ordinal
    private int []mMsgLayouts = {
    		R.layout.im_message_item_left_group,
    		R.layout.im_message_item_right_group,
    		R.layout.im_message_item_local,
    		R.layout.im_message_item_local,
    		R.layout.im_message_item_file_in,
    		R.layout.im_message_item_file_out
    };
    
    protected WeakReference<RecyclerView> mRecyclerView;
    /**
     * Rows are inflated from this context and each view holder reads its dimensions from it, so it
     * must still be reachable whenever rows are created.
     */
    protected WeakReference<Context> mContext;
    protected ParticipantMatcher mMatcher;
    /**
     * Built lazily by getCircleDefaultAvatar and shared by every row that has no photo.
     */
    private Bitmap       		   			mDefaultAvatar;
    
	/**
	 * The matcher must be non-null, because this adapter registers itself as the matcher's
	 * listener before the provider is set.
	 */
	public ImMessageListAdapter(	final RecyclerView recyclerView,
									final ParticipantMatcher matcher,
									ISimpleDataProvider<ImListItemData> dataProvider ) {
		
		mRecyclerView = new WeakReference<>(	recyclerView);
		mContext = new WeakReference< Context>(	recyclerView.getContext() );
		mMatcher = matcher;
		mMatcher.setListener(ImMessageListAdapter.this);
		
		setDataProvider( dataProvider );

	}

	/**
	 * Accepts null, which empties the list; any change rebinds all rows.
	 */
	public void setDataProvider(ISimpleDataProvider<ImListItemData> provider) {
        mDataProvider = provider;
        notifyDataSetChanged();
    }

    @Override
    public ImMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal returned by getItemViewType, so the order of mMsgLayouts must
        // follow the order of the message type constants.
        int layoutRes = mMsgLayouts[viewType];
        View view = LayoutInflater.from(mContext.get()).inflate(layoutRes, parent, false);
        return new ImMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImMessageViewHolder holder, int position) {
    	if( mDataProvider == null ) {
    		Log.w( TAG, "Cannot update the im list, provider is null" );
    		return;
    	}
		ImListItemData entry = mDataProvider.getItemAt(position);

		holder.message.setText(entry.message);
		// Only some layouts contain a preview view, so this field is null for the others.
		if (holder.preview != null) {
			holder.preview.setImageBitmap(entry.preview);
		}

		if (entry.msgType == EInstantMessageType.Incoming) {
            ImListItemData previousItem = null;
            if (position > 0) {
                previousItem =  mDataProvider.getItemAt(position - 1 );
            }
            // Grouping needs both rows to be incoming and their jids to be equal; TextUtils.equals
            // treats two null jids as equal.
            if (previousItem != null && previousItem.msgType == EInstantMessageType.Incoming &&
                    TextUtils.equals(entry.jid, previousItem.jid)) {
                holder.participantName.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.INVISIBLE);
                // The avatar is invisible rather than gone, so it keeps its width and the bubble
                // stays aligned, while a height of 1 removes almost all of its vertical space.
                holder.avatar.getLayoutParams().height = 1;
                holder.setSmallerTopMargin(true);
            } else {
                holder.participantName.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
                // Restores a square avatar, because this holder may be recycled from a collapsed
                // row whose height was set to 1.
                holder.avatar.getLayoutParams().height =
                        holder.avatar.getLayoutParams().width;
                holder.setSmallerTopMargin(false);

                // Participants are looked up by jid alone.
                MatcherKey key = new MatcherKey();
                key.xmppJid = entry.jid;
                ParticipantMatch match = mMatcher.getMatchedInfo(key);
                if (match != null) {
                    holder.participantName.setText(match.displayName);
                    holder.setAvatar(match.photo);
                } else {
                    holder.participantName.setText(entry.participantName);
                    holder.setAvatar(entry.avatar);
                    // The row keeps the item's fallback name and avatar until the matcher reports
                    // a match; onParticipantMatched then rebinds, and a later pass can take the
                    // branch above.
                    mMatcher.loadParticipantInfo(key, entry.jid);
                }
            }

		} else if (entry.msgType == EInstantMessageType.Outgoing) {
            ImListItemData previousItem = null;
            if (position > 0) {
                previousItem =  mDataProvider.getItemAt(position - 1 );
            }
            // Outgoing messages are grouped by direction only, with no jid check.
            if (previousItem != null && previousItem.msgType == EInstantMessageType.Outgoing) {
                holder.setSmallerTopMargin(true);
            }else {
                holder.setSmallerTopMargin(false);
            }
        }
		
		// add links to URLs
		linkify( entry.msgType, holder.message );

    }
    
	/**
	 * Links are added only for the message types that LinkifyUtils accepts.
	 */
	private void linkify( EInstantMessageType msgType, TextView tv ) {

		// add links to URLs
		if( LinkifyUtils.isLinksSupportedFor( msgType )) {
			LinkifyUtils.addLinks( tv );
		}
			
	}

    @Override
    public int getItemCount() {
        return mDataProvider == null ? 0 : mDataProvider.getItemsCount();
    }
    
    @Override
    public int getItemViewType(int position) {
		// The ordinal doubles as the index into mMsgLayouts in onCreateViewHolder.
		return mDataProvider.getItemAt(position).msgType.ordinal();
    }
    
    @Override
    public long getItemId(int position) {
    	return super.getItemId( position );
    }

    /**
     * An inner class rather than a static one, because its margin fields read the adapter's
     * context when the holder is constructed.
     */
    class ImMessageViewHolder extends RecyclerView.ViewHolder {
    	protected TextView message;
        /**
         * Both margins are resolved once per holder from dimension resources; the two values are
         * swapped as rows are regrouped.
         */
        private int normalMargin = mContext.get().getResources().getDimensionPixelSize(R.dimen.spacing_small);
        private int smallMargin = mContext.get().getResources().getDimensionPixelSize(R.dimen.spacing_micro);

        protected TextView participantName;
        protected ImageView avatar;
        protected ImageView preview;


        protected ImMessageViewHolder( View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.im_message_item_message_text);
            participantName = (TextView) itemView.findViewById(R.id.im_message_item_participant_name);
            avatar = (ImageView) itemView.findViewById(R.id.im_message_item_avatar);
            preview = (ImageView) itemView.findViewById(R.id.im_message_item_preview);
        }

        /**
         * A null photo falls back to the shared round default avatar.
         */
        protected void setAvatar(Bitmap photo) {
            Bitmap avatar = photo;
            if (avatar == null) {
                avatar = getCircleDefaultAvatar();
            }
            this.avatar.setImageBitmap(avatar);
        }

        /**
         * Only the top margin changes, and only when the item view's layout params are
         * RecyclerView.LayoutParams; the left, right and bottom margins are kept.
         */
        protected void setSmallerTopMargin(boolean flag) {
            if (itemView.getLayoutParams() instanceof  RecyclerView.LayoutParams) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                lp.setMargins(lp.leftMargin, flag ? smallMargin : normalMargin, lp.rightMargin, lp.bottomMargin);
            }
        }
    }

    /**
     * The first call loads the "default_avatar" drawable and crops it to a circle through the
     * image controller; later calls return the cached bitmap.
     */
    private Bitmap getCircleDefaultAvatar() {
        if (mDefaultAvatar == null) {
            BitmapDrawable bd = Utils.getResourceBitmapDrawable("default_avatar");
            mDefaultAvatar = Controllers.get().image.cropToCircle(bd.getBitmap());
        }
        return mDefaultAvatar;
    }

    @Override
    public void onParticipantMatched(ParticipantMatch match) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Matched: " + match);
            }
        if (mDataProvider != null) {
            notifyDataSetChanged();
        }
    }
}
