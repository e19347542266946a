// Stand-in for the Bukkit API: a task that the stand-in server runs some ticks later.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(JavaPlugin plugin, long delay) {
        plugin.getServer().runTaskLater(this, delay);
    }
}
