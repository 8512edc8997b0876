// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.plugin.event;

public interface PluginEventManager {
    void register(Object listener);

    void unregister(Object listener);
}
