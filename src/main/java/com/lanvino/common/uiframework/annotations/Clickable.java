package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link Inject} field whose view gets the annotated object as its click listener, when
 * the object is a {@link android.view.View.OnClickListener}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Clickable {
}
