/*
 * Declares one server call that takes a name and returns text, with no state or call order.
 */
package ch.jaldania.common.interfaces;

/**
 * A test call of the central server that answers with a greeting.
 */
public interface TestServerInterface {

    String helloWorld(String name);
}
