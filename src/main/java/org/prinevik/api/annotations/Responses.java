/*
 * Declares the runtime container annotation that lets one operation method carry several Response
 * entries.
 */
package org.prinevik.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Responses {
    Response[] value();
}
