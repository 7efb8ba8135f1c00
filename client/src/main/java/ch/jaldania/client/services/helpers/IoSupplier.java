/*
 * A value supplier whose get may throw IOException, which the standard Supplier cannot.
 */
package ch.jaldania.client.services.helpers;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
