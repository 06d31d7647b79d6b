package com.melsato.amplicons.project;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denotes that the annotated field or type should be persisted, optionally
 * under the given name
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.TYPE })
public @interface Persists {
  // An empty name means no explicit name was given.
  String value() default "";
}
