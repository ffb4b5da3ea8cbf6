package com.lanvino.common.uiframework.lists.recycler;

/**
 * Hands the items of a list to an adapter, by position.
 */
public interface ISimpleDataProvider<T> {

	int getItemsCount();

	T getItemAt(int position);

	/**
	 * Drops the data the provider holds.
	 */
	void clean();
}
