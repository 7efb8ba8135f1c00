/*
 * Declares how objects tied to a logged-in session are looked up by type, either one instance or
 * all of them, with test-only hooks to bind, check or supply instances. A marker annotation flags
 * types to create eagerly at login, and OnLogout is a logout callback.
 */
package ch.jaldania.client.services.state.login;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.TestOnly;

public interface LoggedInInjector {
    <T> T getInstance(Class<T> type);

    <T> List<? extends T> getAllInstances(Class<T> type);

    @TestOnly
    <T> void bindInstance(Class<T> type, T value);

    @TestOnly
    boolean hasInstance(Class<?> type);

    @TestOnly
    <T> LoggedInInjector supplyInstance(Class<T> type, Supplier<T> value);

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface EagerLoadOnLogin {
    }

    interface OnLogout {
        void onLogout();
    }
}
