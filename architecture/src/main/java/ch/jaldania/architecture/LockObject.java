/*
 * Holds no state; its only member is a fixed toString.
 */
package ch.jaldania.architecture;

/**
 * An object used only as a monitor, so that a lock has a name of its own.
 */
public final class LockObject {

    @Override
    public String toString() {
        return "LockObject{}";
    }
}
