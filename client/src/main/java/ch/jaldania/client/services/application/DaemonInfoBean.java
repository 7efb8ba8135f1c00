/*
 * Exposes the DaemonInfo built from the injected paths as an application-scoped bean. The same
 * instance also serves as the server connector's PortInfo.
 */
package ch.jaldania.client.services.application;

import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class DaemonInfoBean extends DaemonInfo implements ApplicationServerConnector.PortInfo {

	@Inject
	public DaemonInfoBean(JaldaNiaPaths jaldaNiaPaths) {
		super(jaldaNiaPaths);
	}

}
