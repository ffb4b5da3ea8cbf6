package com.lanvino.common.uiframework.helpers;

/**
 * An object known by a name, such as a screen constant.
 */
public interface INamedInstance {

	String getName();
}
