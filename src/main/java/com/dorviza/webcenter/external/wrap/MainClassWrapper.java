/*
 * Runtime-visible type annotation holding a single Class value, readable through reflection.
 */
package com.dorviza.webcenter.external.wrap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MainClassWrapper {
	Class<?> value();
}
