// Stand-in for the marketing SDK's config holder: keeps the integration meta it is given.
package config;

import model.IntegrationMeta;

public class ConfigHolder {

    private static final ConfigHolder instance = new ConfigHolder();

    public IntegrationMeta integrationMeta;

    public static ConfigHolder getInstance() {
        return instance;
    }

    public void setIntegrationMeta(IntegrationMeta integrationMeta) {
        this.integrationMeta = integrationMeta;
    }
}
