package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that receives the view with the given id from the root layout. The view is found by
 * {@link #id()}, else {@link #value()}, else the resource name {@link #name()}. When the fields are
 * recolored, {@link #col()} views get the brand colors described by the other elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {

	/** View id; when given, {@link #col()} decides whether the view is recolored. */
	int id() default Integer.MAX_VALUE;

	/** View id in short form; such a view is never recolored. */
	int value() default Integer.MAX_VALUE;

	/** Resource name of the view id, used when no id is given. */
	String name() default "";

	/** Whether the view is recolored. */
	boolean col() default true;

	/** Background color setting; {@link ESetting#ColorTransparent} leaves the background as it is. */
	ESetting back() default ESetting.ColorTransparent;

	/** Foreground (text or icon) color setting; {@link ESetting#ColorTransparent} leaves it as it is. */
	ESetting fore() default ESetting.ColorTransparent;

	/** Elevation of the view in dp; 0 leaves it as it is. */
	int tag() default 0;

	/** Foreground in the contrast color of the background (or of the foreground setting). */
	boolean inv() default false;

	/** The background shows only while the view is pressed. */
	boolean fade() default false;

	/** Text in the thin font. */
	boolean thin() default false;
}
