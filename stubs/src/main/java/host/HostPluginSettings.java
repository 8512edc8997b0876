// Stand-in for the host's plugin settings (SAL): settings kept in memory per key for as long as the host runs.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return settings.computeIfAbsent(key, k -> new PluginSettings() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public Object get(String name) {
                return values.get(name);
            }

            @Override
            public Object put(String name, Object value) {
                // Any value is kept here, while SAL's settings reject all but String, List, Map
                // and Properties.
                return value == null ? values.remove(name) : values.put(name, value);
            }
        });
    }
}
