package com.melsato.amplicons.project;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restores the annotated property, but does not re-persist any changes later.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.TYPE })
public @interface PersistsReadOnly {
  // An empty name means no explicit name was given.
  String value() default "";
}
