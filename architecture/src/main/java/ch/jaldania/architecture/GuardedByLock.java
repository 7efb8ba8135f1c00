package ch.jaldania.architecture;

/**
 * The kind of lock a {@link GuardedBy} field is guarded by.
 */
public enum GuardedByLock {
    /** The monitor of the owning instance. */
    THIS,
    /** Another object, named by {@link GuardedBy#lockObjectName()}. */
    EXPLICIT_OBJECT
}
