// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.sal.api.pluginsettings;

/**
 * Bitbucket's factory also offers createGlobalSettings, absent here.
 */
public interface PluginSettingsFactory {
    PluginSettings createSettingsForKey(String key);
}
