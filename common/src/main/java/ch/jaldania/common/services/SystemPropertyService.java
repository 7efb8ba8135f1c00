/*
 * Turns key=value program arguments into system properties and ignores all others.
 */
package ch.jaldania.common.services;

/**
 * Turns program arguments of the form {@code key=value} into system properties.
 */
public final class SystemPropertyService {

    private SystemPropertyService() {
    }

    /**
     * Sets a system property for each argument of the form {@code key=value}, split at the first
     * {@code =}. Other arguments are ignored.
     */
    public static void storeArgsAsSystemProperties(final String[] args) {
        for (var arg : args) {
            int separator = arg.indexOf('=');
            // Requires at least one character before the first '=': "=x" and "flag" are skipped,
            // and "a=b=c" sets a to "b=c".
            if (separator > 0) {
                System.setProperty(arg.substring(0, separator), arg.substring(separator + 1));
            }
        }
    }
}
