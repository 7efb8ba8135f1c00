/**
 * Types shared by the client and the central server: the server interfaces, the models that cross
 * the wire, and small services. Open, so that Jackson and Kryo may reflect on the models.
 */
open module ch.jaldania.common {
        requires transitive com.fasterxml.jackson.databind;
        requires transitive java.net.http;
        requires com.fasterxml.jackson.datatype.jsr310;
        requires com.fasterxml.jackson.datatype.jdk8;

        exports ch.jaldania.common.interfaces;
        exports ch.jaldania.common.models.letterbox;
        exports ch.jaldania.common.models.optionals;
        exports ch.jaldania.common.models.updater;
        exports ch.jaldania.common.models.user;
        exports ch.jaldania.common.services;
}
