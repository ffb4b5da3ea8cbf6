package com.lanvino.common.uiframework.presenters;

/**
 * The type of a presenter event, usually a constant of the presenter's own event enum.
 */
public interface IPresenterEventTypeEnum {

	IPresenterEventTypeEnum getType();
}
