// Stand-in for the Bukkit API: a plug-in's config.yml, read over the defaults of its jar.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean value) {
        return this;
    }

    public String getString(String path) {
        Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
        return value == null ? null : value.toString();
    }
}
