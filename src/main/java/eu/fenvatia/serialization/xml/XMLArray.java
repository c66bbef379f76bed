package eu.fenvatia.serialization.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the element of a list or array getter (only value()[0] is used); XMLSerializer reads
 * that element into the setter of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMLArray {
    String[] value();
}
