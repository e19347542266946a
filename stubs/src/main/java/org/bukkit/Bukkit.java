// Stand-in for the Bukkit API: static access to the running stand-in server's console.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static CommandSender getConsoleSender() {
        return server.out::println;
    }
}
