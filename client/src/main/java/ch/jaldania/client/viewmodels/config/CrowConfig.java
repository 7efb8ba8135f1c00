/*
 * Full configuration type, whose user part is a UserConfig that also carries the password.
 */
package ch.jaldania.client.viewmodels.config;

import ch.jaldania.common.services.Constants;

public class CrowConfig extends CrowConfigMaybeSecure<UserConfig> {

    @Deprecated
    public CrowConfig() {}

    public CrowConfig(Void markerForActualConstructorNotForJson) {
        super(Constants.VOID);
    }
}
