package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Base of the recycler adapters: rows are inflated from one layout resource, their data comes from
 * an {@link ISimpleDataProvider}, and clicks on a row reach the item listeners with the row's
 * position. Subclasses build the holder, prepare it once and bind it on every update.
 */
public abstract class AbstractRecyclerAdapter<T, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
		extends RecyclerView.Adapter<VH> {

	/**
	 * Holder of one row.
	 */
	public abstract static class AbstractViewHolder extends RecyclerView.ViewHolder {

		protected AbstractViewHolder(View itemView) {
			super(itemView);
		}
	}

	protected WeakReference<Context> mContext;
	protected ISimpleDataProvider<T> mDataProvider;

	private final int mLayoutResource;
	private OnRecyclerItemClickListener mOnItemClickListener;
	private OnRecyclerItemLongClickListener mOnItemLongClickListener;

	public AbstractRecyclerAdapter(RecyclerView recyclerView, int layoutResource) {
		mContext = new WeakReference<Context>(recyclerView.getContext());
		mLayoutResource = layoutResource;
	}

	/**
	 * @param itemView the inflated row
	 * @return the holder of the row
	 */
	protected abstract VH provideNewViewHolder(View itemView, int viewType);

	/**
	 * Called once for each new holder, before it is first bound.
	 */
	protected abstract void onNewViewHolderReady(VH viewHolder, int viewType);

	/**
	 * Binds the item at the position to the holder.
	 */
	protected abstract void onUpdateNeeded(VH holder, int position);

	/**
	 * Builds the view of a new row, by default from the layout resource.
	 */
	protected View createItemView(ViewGroup parent, int viewType) {
		return LayoutInflater.from(parent.getContext()).inflate(mLayoutResource, parent, false);
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		final VH holder = provideNewViewHolder(createItemView(parent, viewType), viewType);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = holder.getAdapterPosition();
				if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
					mOnItemClickListener.onItemClick(view, position);
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				int position = holder.getAdapterPosition();
				if (mOnItemLongClickListener == null || position == RecyclerView.NO_POSITION) {
					return false;
				}
				mOnItemLongClickListener.onItemLongClick(view, position);
				return true;
			}
		});
		onNewViewHolderReady(holder, viewType);
		return holder;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		onUpdateNeeded(holder, position);
	}

	@Override
	public int getItemCount() {
		return mDataProvider != null ? mDataProvider.getItemsCount() : 0;
	}

	public void setDataProvider(ISimpleDataProvider<T> dataProvider) {
		mDataProvider = dataProvider;
		notifyDataSetChanged();
	}

	public ISimpleDataProvider<T> getDataProvider() {
		return mDataProvider;
	}

	/**
	 * The provider's data changed: every row is bound again.
	 */
	public void notifyDataChanged() {
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	/**
	 * Releases the listeners and the data provider, after telling the provider to drop its data.
	 */
	public void cleanup() {
		mOnItemClickListener = null;
		mOnItemLongClickListener = null;
		if (mDataProvider != null) {
			mDataProvider.clean();
		}
		mDataProvider = null;
		notifyDataSetChanged();
	}
}
