package com.lanvino.common.uireusable;

import android.widget.Filterable;

import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;

/**
 * A data provider whose items can be narrowed by a text filter.
 */
public interface IFilterableSimpleDataProvider<T> extends ISimpleDataProvider<T>, Filterable {
}
