/*
 * Lazily builds one PluginConfigurationManager bound to the settings namespace PLUGIN_KEY and
 * returns that cached manager on every later call. The factory is a static field set through an
 * instance setter, so it must be injected before the first getInstance call.
 */
package Manager;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class PluginConfigurationManagerSingleton {

    public static final String PLUGIN_KEY = "com.lorlerix.bitbucket.server.lorlerix-integration";

    private static PluginConfigurationManager singleton = null;
    private static PluginSettingsFactory pluginSettingsFactory;

    private PluginConfigurationManagerSingleton() {

    }

    public static PluginConfigurationManager getInstance() {
        if (singleton == null) {
            singleton = new PluginConfigurationManager(pluginSettingsFactory.createSettingsForKey(PLUGIN_KEY));
        }
        return singleton;
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
}
