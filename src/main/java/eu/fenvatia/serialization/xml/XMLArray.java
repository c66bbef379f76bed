package eu.fenvatia.serialization.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Meant to name the element of a list or array getter. XMLEncoder reads value()[0] but still
 * writes the property name as the tag, and XMLSerializer reads by that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMLArray {
    String[] value();
}
