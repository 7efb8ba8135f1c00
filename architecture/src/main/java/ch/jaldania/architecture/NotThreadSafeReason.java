package ch.jaldania.architecture;

/**
 * Why a type marked {@link NotThreadSafe} may still be used safely.
 */
public enum NotThreadSafeReason {
    /** Instances never leave the thread that created them. */
    onlyUsedLocally,
    /** Kryo needs mutable fields and a no-arg constructor to fill them. */
    kryoTransferableEntity
}
