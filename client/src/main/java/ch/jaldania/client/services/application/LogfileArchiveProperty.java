package ch.jaldania.client.services.application;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.qos.logback.core.PropertyDefinerBase;

/**
 * A custom property for the logback configuration, providing the path of the client daemon's logfile archive.
 */
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class LogfileArchiveProperty extends PropertyDefinerBase {
    @Override
    public String getPropertyValue() {
        // Logback creates this class itself, outside CDI, so the paths object is built here
        // instead of injected.
        return new JaldaNiaPaths().getClientDaemonLogfileArchivePath().toString();
    }
}
