// Stand-in for the Bukkit API: a client logs in, before it joins; a handler may refuse it.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent {
    public enum Result {
        KICK_BANNED
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Null until disallow runs; in Bukkit it starts as ALLOWED, a value this enum lacks.
     */
    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
