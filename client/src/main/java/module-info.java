/**
 * Declares the client module and the modules it reads. The open modifier opens every package for
 * deep reflection at run time, so no separate opens clauses are needed for frameworks that reach
 * into its classes. The exports decide which packages other modules may compile against and use.
 * Dependencies marked static are needed only while compiling.
 */
open module ch.jaldania.client {
        // A static requirement must resolve at compile time but is not resolved at run time unless
        // another module requires it or the launch options add it, so any call into such a module
        // at run time fails when neither is the case.
        requires static org.jspecify;
        requires static lombok;
        // The annotations taken from this module have class retention: they stay in the class
        // files but cannot be read through reflection at run time.
        requires ch.jaldania.architecture;
        requires ch.jaldania.common.clients;
        requires ch.jaldania.common;
        requires ch.qos.logback.classic;
        requires ch.qos.logback.core;
        requires com.esotericsoftware.kryo;
        requires com.fasterxml.jackson.databind;
        requires com.h2database;
        requires io.github.classgraph;
        requires io.helidon.config.mp;
        requires io.helidon.config;
        requires io.helidon.microprofile.server;
        requires jakarta.cdi;
        requires jakarta.persistence;
        requires jakarta.transaction;
        requires jakarta.validation;
        requires jakarta.ws.rs;
        requires jakarta.xml.bind;
        requires java.net.http;
        requires java.sql;
        requires microprofile.openapi.api;
        requires org.glassfish.hk2.locator;
        requires org.glassfish.hk2.utilities;
        requires org.hibernate.orm.core;
        requires org.jetbrains.annotations;
        requires org.slf4j;
        requires weld.api;
        // Also static, so the Weld implementation is read at run time only when another module or
        // the launch options bring it into the module graph.
        requires static weld.core.impl;

        // Each package listed here becomes accessible to modules that require this one; a new
        // package left out of this list is still open to reflection through the open modifier, but
        // other modules cannot compile against it.
        exports ch.jaldania.client;
        exports ch.jaldania.client.controllers;
        exports ch.jaldania.client.routes;
        exports ch.jaldania.client.services.application;
        exports ch.jaldania.client.services.application.updater;
        exports ch.jaldania.client.services.backup;
        exports ch.jaldania.client.services.backup.deleter;
        exports ch.jaldania.client.services.backup.indexer;
        exports ch.jaldania.client.services.backup.messagehandler;
        exports ch.jaldania.client.services.backup.messagehandler.response;
        exports ch.jaldania.client.services.backup.transmission;
        exports ch.jaldania.client.services.backup.transmission.queue;
        exports ch.jaldania.client.services.config;
        exports ch.jaldania.client.services.config.autostart;
        exports ch.jaldania.client.services.connectors.client;
        exports ch.jaldania.client.services.connectors.client.details;
        exports ch.jaldania.client.services.connectors.client.details.connections;
        exports ch.jaldania.client.services.connectors.client.details.strategies;
        exports ch.jaldania.client.services.connectors.server;
        exports ch.jaldania.client.services.connectors.server.implementations;
        exports ch.jaldania.client.services.db;
        exports ch.jaldania.client.services.db.dao;
        exports ch.jaldania.client.services.encryption;
        exports ch.jaldania.client.services.encryption.strategy;
        exports ch.jaldania.client.services.encryption.strategy.helper;
        exports ch.jaldania.client.services.entities.backup;
        exports ch.jaldania.client.services.entities.history;
        exports ch.jaldania.client.services.entities.signing;
        exports ch.jaldania.client.services.events;
        exports ch.jaldania.client.services.events.progress;
        exports ch.jaldania.client.services.framework;
        exports ch.jaldania.client.services.helpers;
        exports ch.jaldania.client.services.i18n;
        exports ch.jaldania.client.services.lifecycle;
        exports ch.jaldania.client.services.login;
        exports ch.jaldania.client.services.messages;
        exports ch.jaldania.client.services.remote.receiving;
        exports ch.jaldania.client.services.restore;
        exports ch.jaldania.client.services.restore.cache;
        exports ch.jaldania.client.services.restore.data;
        exports ch.jaldania.client.services.restore.messagehandler;
        exports ch.jaldania.client.services.restore.messagehandler.response;
        exports ch.jaldania.client.services.scheduler;
        exports ch.jaldania.client.services.state.login;
        exports ch.jaldania.client.viewmodels;
        exports ch.jaldania.client.viewmodels.config;

}
