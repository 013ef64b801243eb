// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package io.papermc.paper.plugin.configuration;

/**
 * What plugin.yml says of a plug-in.
 */
public interface PluginMeta {
    String getVersion();
}
