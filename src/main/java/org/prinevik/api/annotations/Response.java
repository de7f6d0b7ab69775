/*
 * Declares the runtime annotation for one documented response of an operation method; responseCode
 * has no default and must always be given, while the content type defaults to JSON.
 */
package org.prinevik.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A documented response of an operation; definition names a schema of the plug-in's definitions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Response {
    int responseCode();
    String description() default "";
    String definition() default "";
    boolean array() default false;
    String contentType() default "application/json";
}
