package com.eltatro.auroraplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuroraPlusTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        return folder.resolve("plugins/AuroraPlus/config.yml");
    }

    private void setType(String type) throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "Type: " + type + "\n");
    }

    private String start() throws Exception {
        out.reset();
        server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        return out.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) throws Exception {
        out.reset();
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startWritesConfigAndNamesType() throws Exception {
        String log = start();
        assertTrue(log.contains("§5AuroraPlus Protection is Enabled!\n§5AuroraPlus Protection: §fEnabled Type1!"), log);
        assertTrue(Files.readString(config()).contains("BlacklistMessage:"));
        setType("Type9");
        assertTrue(start().contains("§cUnknown type!"));
    }

    @Test
    void commandShowsArgumentsAndReloadSwitchesType() throws Exception {
        start();
        assertTrue(run("AuroraPlus").contains("Current available arguments (reload/list/clear)"));
        setType("Type3");
        assertTrue(run("auroraplus reload").contains("Enabled Type3!"));
        assertTrue(run("login Steve 127.0.0.1").contains("Steve refused: §eRefresh the server list"));
        setType("Type9");
        assertTrue(run("AuroraPlus reload").contains("§cUnknown type!"));
    }

    @Test
    void listAndClearOnEmptyBlacklist() throws Exception {
        start();
        assertEquals("""
                -- §5AuroraPlus Protection IP §cBlackList! §e| 0§f --
                §5AuroraPlus Protection: §cThe IP 127.0.0.9 dosen't exist!
                §5AuroraPlus Protection: §fSuccessfully Cleared 0 IP(s) from the Blacklist!
                """, run("AuroraPlus list", "AuroraPlus clear 127.0.0.9", "AuroraPlus clear"));
    }
}
