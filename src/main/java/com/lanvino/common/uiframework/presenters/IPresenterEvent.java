package com.lanvino.common.uiframework.presenters;

/**
 * An event a presenter delivers to its observer: its type and the data that goes with it.
 */
public interface IPresenterEvent<T extends IPresenterEventTypeEnum, D> {

	T getType();

	D getData();
}
