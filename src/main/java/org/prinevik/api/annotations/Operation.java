/*
 * Declares the runtime annotation that marks an operation method; ApiPluginAbstract reads it by
 * reflection and keys each method as the lower-cased type, a colon and the path, so this enum's
 * toString and path together form those keys.
 */
package org.prinevik.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an API plug-in as an operation served under the plug-in's tag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {

    public enum MethodType {
        GET, POST, PUT, DELETE;

        /**
         * Lower case, as OpenAPI names the operations of a path and as the operation keys use it.
         */
        @Override
        public String toString() {
            // Keys therefore look like "post:/save"; changing this text changes every key that
            // getOperationMethods builds and isAPIEnabled matches on.
            return name().toLowerCase();
        }
    }

    String path();
    MethodType type() default MethodType.POST;
    String summary() default "";
    String description() default "";
    String bodyContentType() default "application/json";
    boolean deprecated() default false;
}
