// Stand-in for the Bukkit API: a plug-in's main class, with its data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements CommandExecutor {
    private Server server;
    private File configFile;
    private FileConfiguration config;

    /**
     * Bukkit's JavaPlugin has no such public method; its plug-in loader sets the server and data
     * folder.
     */
    public final void enable(Server server, File dataFolder) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        onEnable();
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            configFile.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void reloadConfig() {
        try {
            config = new FileConfiguration(read(configFile.exists() ? new FileInputStream(configFile) : null), read(getClass().getResourceAsStream("/config.yml")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> read(InputStream in) throws IOException {
        if (in == null) {
            return Map.of();
        }
        try (in) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? Map.of() : map;
        }
    }
}
