/*
 * Field annotation recorded in class files but not readable by reflection at run time. It names
 * the lock that guards the field.
 */
package ch.jaldania.architecture;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that may only be accessed while holding the given lock.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface GuardedBy {
    /**
     * There is no default, so every use must choose THIS or EXPLICIT_OBJECT.
     */
    GuardedByLock lock();

    /** The name of the sibling field that is the lock, for {@link GuardedByLock#EXPLICIT_OBJECT}. */
    String lockObjectName() default "";
}
