/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): what a plug-in's plugin.yml says.
 */
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    /** The commands, by name. */
    public Map<?, ?> getCommands() {
        return yaml.get("commands") instanceof Map ? (Map<?, ?>) yaml.get("commands") : Map.of();
    }
}
