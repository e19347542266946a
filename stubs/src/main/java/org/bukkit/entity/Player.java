// Stand-in for the Bukkit API: a client online in the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Player implements CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final boolean followsVelocity;
    private final Collection<Player> online;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);

    public Player(String name, InetSocketAddress address, Location location, boolean followsVelocity, Collection<Player> online) {
        this.name = name;
        this.address = address;
        this.location = location;
        this.followsVelocity = followsVelocity;
        this.online = online;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    public void kickPlayer(String message) {
        if (online.remove(this)) {
            Bukkit.getConsoleSender().sendMessage(name + " kicked: " + message);
        }
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage("to " + name + ": " + message);
    }

    /**
     * The whole velocity is added in one tick and then cleared, with no gravity or drag as in
     * Minecraft, and only for clients made by login lines.
     */
    public void move() {
        if (followsVelocity) {
            location.add(velocity);
            velocity = new Vector(0, 0, 0);
        }
    }
}
