// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    /** A null value removes the key. */
    Object put(String key, Object value);
}
