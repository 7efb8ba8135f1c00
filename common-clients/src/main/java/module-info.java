/**
 * Types shared by the programs that run on a user's computer: the local cache entities and the
 * Kryo-transferable backup items, the paths and launcher of the installed programs, and the
 * daemon's connection info. Declared open so Hibernate and Kryo can reach private fields by
 * reflection. It is not a CDI bean archive: the client produces the instances it injects.
 */
open module ch.jaldania.common.clients {
        requires jakarta.persistence;
        // Launcher takes a factory of slf4j loggers, so its users read slf4j as well.
        requires transitive org.slf4j;

        exports ch.jaldania.common.clients.db.entities;
        exports ch.jaldania.common.clients.launcher;
        exports ch.jaldania.common.clients.services;
}
