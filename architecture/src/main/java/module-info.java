/**
 * Annotations and immutable collections that document the threading rules of the other modules.
 */
open module ch.jaldania.architecture {
        exports ch.jaldania.architecture;
}
