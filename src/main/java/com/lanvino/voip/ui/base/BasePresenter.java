package com.lanvino.voip.ui.base;

/**
 * Presenter of a screen that uses MVP. The screen creates it once, in its constructor, and then
 * drives it along its own lifecycle: start when the screen starts, stop when it stops, destroy
 * when it is destroyed.
 */
public abstract class BasePresenter {

	public abstract void create();

	public abstract void start();

	public abstract void stop();

	public abstract void destroy();
}
