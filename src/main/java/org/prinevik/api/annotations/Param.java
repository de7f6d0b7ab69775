/*
 * Declares the runtime annotation on operation method parameters; value decides where the argument
 * is taken from, and required defaults to true, so an optional parameter must set it to false.
 */
package org.prinevik.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter of an operation: "body" is the request body, a name in the path is a path variable,
 * anything else a query parameter or, with header, a request header.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    String value();
    boolean required() default true;
    String description() default "";
    String definition() default "";
    boolean header() default false;
}
