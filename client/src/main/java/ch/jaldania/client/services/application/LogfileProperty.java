package ch.jaldania.client.services.application;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.qos.logback.core.PropertyDefinerBase;

/**
 * A custom property for the logback configuration, providing the path of the client daemon's logfile.
 */
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class LogfileProperty extends PropertyDefinerBase {
    @Override
    public String getPropertyValue() {
        return new JaldaNiaPaths().getClientDaemonLogfilePath().toString();
    }
}
