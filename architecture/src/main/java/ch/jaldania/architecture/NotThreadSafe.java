/*
 * Type annotation recorded in class files but not readable by reflection at run time.
 */
package ch.jaldania.architecture;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose instances must not be shared between threads, with the reason why that is fine.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NotThreadSafe {
    /**
     * Required, so every use must state why the lack of thread safety is acceptable.
     */
    NotThreadSafeReason reason();
}
