/*
 * Shows each item as a single TextView row: the name, with the item's icon drawn to its left. The
 * base adapter asks for a new view, holder and one-time setup, then calls onUpdateNeeded on every
 * bind. Icon color, tinting, icon visibility and keep-selection are adapter-wide flags; each
 * setter rebinds every row. A click wrapper records the clicked position before the caller's
 * listener runs, and that position decides which row is highlighted.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;

/**
 * Rows of a name with an optional icon in front. Icons may be tinted with one color, and with
 * keep-selection on, the last clicked row stays highlighted.
 */
public class IconizedListAdapter extends AbstractRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {

	/**
	 * Used both to tint icons and, at a quarter opacity, as the selected row's background.
	 */
	private int mIconColor = Color.BLACK;
	private boolean mUseColoredIcons;
	private boolean mShowIcons = true;
	private boolean mKeepSelection;
	/**
	 * Stays NO_POSITION until the first click, so no row starts highlighted.
	 */
	private int mSelectedPosition = RecyclerView.NO_POSITION;

	public IconizedListAdapter(RecyclerView recyclerView) {
		// Layout resource 0 is never inflated, because createItemView below is overridden to build
		// the row in code.
		super(recyclerView, 0);
	}

	@Override
	protected View createItemView(ViewGroup parent, int viewType) {
		TextView row = new TextView(parent.getContext());
		// 12dp in pixels for the current screen; at density 2.0 this is 24 px, used for the
		// padding and the icon gap.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	@Override
	protected ViewHolder provideNewViewHolder(View itemView, int viewType) {
		return new ViewHolder(itemView);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder viewHolder, int viewType) {
		applySelectionBackground(viewHolder);
	}

	private void applySelectionBackground(ViewHolder viewHolder) {
		StateListDrawable background = new StateListDrawable();
		// Keeps the RGB of mIconColor and sets alpha to 0x40, so Color.BLACK gives 0x40000000. The
		// selected state must come first, since the empty state set below matches every state.
		background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable((mIconColor & 0x00FFFFFF) | 0x40000000));
		background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		viewHolder.name.setBackground(background);
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		IconizedListItem item = mDataProvider.getItemAt(position);
		holder.name.setText(item.name);
		Drawable icon = null;
		if (mShowIcons) {
			// mutate() gives this row its own drawable, so the color filter does not reach other
			// views that share the resource.
			icon = ContextCompat.getDrawable(holder.name.getContext(), item.icon).mutate();
			if (mUseColoredIcons) {
				icon.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
		holder.name.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		// The background is rebuilt on every bind so that a later setIconColor also reaches
		// recycled holders.
		applySelectionBackground(holder);
		// Reused holders would keep an old highlight, so every row not at the kept position is
		// explicitly deselected.
		holder.name.setSelected(mKeepSelection && position == mSelectedPosition);
	}

	/**
	 * Clicks first move the kept selection to the clicked row, then reach the listener.
	 */
	@Override
	public void setOnItemClickListener(final OnRecyclerItemClickListener listener) {
		super.setOnItemClickListener(new OnRecyclerItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The position is stored even with keep-selection off, so turning it on later
				// highlights the last clicked row.
				int previous = mSelectedPosition;
				mSelectedPosition = position;
				if (mKeepSelection) {
					if (previous != RecyclerView.NO_POSITION) {
						// Rebinding the old row removes its highlight; the new row is rebound to
						// show it.
						notifyItemChanged(previous);
					}
					notifyItemChanged(position);
				}
				// A null listener is still wrapped, so clicks keep moving the selection.
				if (listener != null) {
					listener.onItemClick(view, position);
				}
			}
		});
	}

	/**
	 * These setters rebind every row because each flag is read in onUpdateNeeded.
	 */
	public void setIconColor(int color) {
		mIconColor = color;
		notifyDataSetChanged();
	}

	public void setUseColoredIcons(boolean useColoredIcons) {
		mUseColoredIcons = useColoredIcons;
		notifyDataSetChanged();
	}

	public void setShowIcons(boolean showIcons) {
		mShowIcons = showIcons;
		notifyDataSetChanged();
	}

	public void setKeepSelection(boolean keepSelection) {
		mKeepSelection = keepSelection;
		notifyDataSetChanged();
	}

	public boolean getKeepSelection() {
		return mKeepSelection;
	}

	public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		public TextView name;

		protected ViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView;
		}
	}
}
