// Stand-in for the Bitbucket Server host API, which no registry serves: only what the plug-in and the stand-in host call.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUninstallingEvent {
    private final Plugin plugin;

    public PluginUninstallingEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
