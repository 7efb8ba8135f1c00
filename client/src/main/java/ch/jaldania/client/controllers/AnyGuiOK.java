/*
 * Runtime-retained marker for methods, readable by reflection; it carries no values and does
 * nothing itself.
 */
package ch.jaldania.client.controllers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AnyGuiOK
{}
