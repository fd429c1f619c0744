// Bukkit API 的替身 (stand-in): 插件描述 (plugin.yml)
package org.bukkit.plugin;

public class PluginDescriptionFile {
    private final String name, version;

    /**
     * Takes no main class, unlike Bukkit's three-argument constructor.
     */
    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
