/*
 * Runs the AuroraPlus plugin end to end on a simulated server. Each test may write a Type into the
 * plugin's config.yml, start the server on a temporary folder, feed it console lines (login, bot,
 * ping, tick, as, AuroraPlus) and assert on the text printed. The helpers share one output buffer
 * and reset it on each call, so each returned string holds only that call's output. start must
 * come before run, because run uses the server that start builds; setType can come before start or
 * before an AuroraPlus reload line.
 */
package com.eltatro.auroraplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuroraPlusTest {
    /**
     * JUnit gives each test a new empty directory as the server root, so no config.yml carries
     * over between tests.
     */
    @TempDir
    Path folder;
    /**
     * start wraps this in an auto-flushing UTF-8 PrintStream, so the § colour codes compare
     * exactly.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /**
     * Matches the data folder that loadPlugin builds from plugins/ and the plugin.yml name, which
     * these tests expect to be AuroraPlus.
     */
    private Path config() {
        return folder.resolve("plugins/AuroraPlus/config.yml");
    }

    private void setType(String type) throws Exception {
        Files.createDirectories(config().getParent());
        // Writes only the Type key; any other key is then read from the defaults bundled with the
        // plugin.
        Files.writeString(config(), "Type: " + type + "\n");
    }

    private String start() throws Exception {
        out.reset();
        // Each call builds a new server, which also replaces the one Bukkit hands out statically,
        // so a second start in one test reloads from disk.
        server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        return out.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) throws Exception {
        out.reset();
        // Server.run prints a failing line as "Error in ..." rather than throwing it, so only the
        // assertions on the returned text catch such a failure.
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
    void type1BlacklistsFastJoinsOfOneIpForAWhile() throws Exception {
        start();
        for (int i = 11; i <= 18; i++) {
            run("login Player" + i + " 127.0.0." + i);
        }
        // Eight joins spread over eight IPs leave the blacklist empty, so its count shows 0.
        assertTrue(run("tick 20", "AuroraPlus list").contains("| 0"));
        String log = "";
        for (int i = 1; i <= 8; i++) {
            log += run("login Fast" + i + " 127.0.0.1");
        }
        log += run("login Other 127.0.0.2", "login Again 127.0.0.1", "tick 15000", "login Later 127.0.0.1");
        assertTrue(log.contains("Fast1 kicked: §cToo many joins from 127.0.0.1!\n§7Protection: Type1"), log);
        assertTrue(log.contains("Again refused: §cYour IP 127.0.0.1 is blacklisted, Again!"), log);
        assertTrue(log.endsWith("Later joined\n"), log);
    }

    @Test
    void type2PutsBackPushedPlayersAndBlacklistsUnmovedIp() throws Exception {
        setType("Type2");
        start();
        // Only login lines make a client that follows velocity, so Mover can be pushed while the
        // bots stay put.
        run("login Mover 127.0.0.2", "bot B3 127.0.0.3", "bot B4 127.0.0.4", "bot B5 127.0.0.5", "bot B6 127.0.0.6");
        run("bot X1 127.0.0.1", "bot X2 127.0.0.1", "bot X3 127.0.0.1", "bot X4 127.0.0.1");
        Location join = server.getPlayer("Mover").getLocation();
        run("tick 20");
        assertNotEquals(join, server.getPlayer("Mover").getLocation());
        // These 20 ticks must bring Mover back to exactly the join spot, because Location.equals
        // compares raw coordinates.
        String log = run("tick 20", "AuroraPlus list", "login X5 127.0.0.1");
        assertEquals(join, server.getPlayer("Mover").getLocation());
        assertFalse(log.contains("Mover kicked"), log);
        assertTrue(log.contains("X4 kicked: §cYou did not move after the push, X4!"), log);
        assertTrue(log.contains("| 1§f --\n§e1- 127.0.0.1\nX5 refused: §cYour IP"), log);
    }

    @Test
    void type3AdmitsOneLoginPerPing() throws Exception {
        setType("Type3");
        start();
        assertEquals("""
                Steve refused: §eRefresh the server list before joining, Steve!
                Steve joined
                Alex refused: §eRefresh the server list before joining, Alex!
                """, run("login Steve 127.0.0.1", "ping 127.0.0.1", "login Steve 127.0.0.1", "login Alex 127.0.0.1"));
    }

    @Test
    void type4LetsReconnectsInAndBlacklistsAnotherName() throws Exception {
        setType("Type4");
        start();
        String steve = "login Steve 127.0.0.1";
        // Ten logins under one name alternate between refused and joined, five times each, and
        // every joined copy stays online.
        String log = run(steve, steve, steve, steve, steve, steve, steve, steve, steve, steve);
        assertEquals("Steve refused: §eReconnect to join, Steve!\nSteve joined\n".repeat(5), log);
        assertEquals("Steve refused: §eReconnect to join, Steve!\nAlex joined\n", run(steve, "login Alex 127.0.0.1"));
        assertEquals("""
                Bot1 refused: §eReconnect to join, Bot1!
                Bot2 joined
                Bot2 refused: §cBots are not allowed from 127.0.0.2!
                -- §5AuroraPlus Protection IP §cBlackList! §e| 1§f --
                §e1- 127.0.0.2
                """, run("login Bot1 127.0.0.2", "login Bot2 127.0.0.2", "login Bot2 127.0.0.2", "AuroraPlus list"));
    }

    @Test
    void blacklistRefusesAndListAndClearWorkOnIt() throws Exception {
        setType("Type4");
        start();
        run("login A2 127.0.0.2", "login B2 127.0.0.2", "login B2 127.0.0.2", "login A3 127.0.0.3", "login B3 127.0.0.3", "login B3 127.0.0.3");
        // The expected text has no line for B2's list, so that command sends nothing back to the
        // player.
        assertEquals("""
                C3 refused: §cYour IP 127.0.0.3 is blacklisted, C3!
                -- §5AuroraPlus Protection IP §cBlackList! §e| 2§f --
                §e1- 127.0.0.2
                §e2- 127.0.0.3
                §5AuroraPlus Protection: §fSuccessfully Cleared 127.0.0.2 from the Blacklist!
                §5AuroraPlus Protection: §cThe IP 127.0.0.2 dosen't exist!
                §5AuroraPlus Protection: §fSuccessfully Cleared 1 IP(s) from the Blacklist!
                """, run("login C3 127.0.0.3", "as B2 AuroraPlus list", "AuroraPlus list", "AuroraPlus clear 127.0.0.2",
                "AuroraPlus clear 127.0.0.2", "AuroraPlus clear"));
    }
}
