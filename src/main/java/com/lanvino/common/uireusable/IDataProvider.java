package com.lanvino.common.uireusable;

/**
 * A controller that offers its list items through a filterable data provider.
 */
public interface IDataProvider<T> {

	IFilterableSimpleDataProvider<T> getDataProvider();
}
