/*
 * Guards logins against bot floods with one of four checks chosen by the config value Type, plus
 * an IP blacklist that applies under every type. Pre-login handlers run on an asynchronous thread
 * while join handlers and scheduled tasks run on the main thread, so all shared state lives in
 * concurrent collections: IP lists that use duplicates as counters, an IP-to-UUID map and the
 * blacklist. Type1 counts rapid logins, Type2 pushes a new player and checks that they moved,
 * Type3 requires a server-list ping before each login, and Type4 refuses the first login and
 * checks the UUID on the next. Console commands list, clear and reload the state; the blacklist is
 * kept in memory only, so it empties on restart.
 */
package com.eltatro.auroraplus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class AuroraPlus extends JavaPlugin implements CommandExecutor, Listener {
    
    /**
     * Blacklisted IPs as host address strings; every add in this class is guarded by contains, so
     * an IP is held at most once.
     */
    List<String> BlackList = new CopyOnWriteArrayList<>();
    /**
     * Type4 only: the UUID of the first refused login per IP, compared against the UUID of the
     * next login from that IP.
     */
    Map<String, UUID> PlayerUUID = new ConcurrentHashMap<>();
    /**
     * Per-IP login counter shared by Type1 and Type4: each login appends the IP again, so the
     * number of copies is the count.
     */
    List<String> PlayerConnection = new CopyOnWriteArrayList<>();
    /**
     * Type3: IPs that pinged the server list and may now log in once.
     */
    List<String> PlayerPing = new CopyOnWriteArrayList<>();
    /**
     * Type2: one copy of the IP per failed push test, minus one copy per passed test.
     */
    List<String> PlayerKB = new CopyOnWriteArrayList<>();
    
    @Override
    public void onEnable() {
        // Registers this class's @EventHandler methods; without it none of the checks or the
        // blacklist run.
        getServer().getPluginManager().registerEvents(this, this);
        // copyDefaults fills keys missing from the saved config from the bundled defaults, and
        // saveDefaultConfig writes the bundled file only if none exists yet.
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection is Enabled!"));
        // Only reports the chosen type; with an unknown value every type handler simply matches
        // nothing, leaving only the blacklist check active.
        if (getConfig().getString("Type").equals("Type4") || getConfig().getString("Type").equals("Type1") || getConfig().getString("Type").equals("Type2") || getConfig().getString("Type").equals("Type3")) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fEnabled " + getConfig().getString("Type") + "!"));
        } else {
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &cUnknown type!"));
        }
    }

    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("AuroraPlus")) {
            // Only console and other non-player senders are served; a player gets no reply, and
            // the method returns true so no usage text is shown either way.
            if (!(sender instanceof Player)) {
                if (args.length >= 1) {
                    switch (args[0]) {
                        case "clear": 
                            if (args.length == 1) {
                                // The size is printed before clear() so the message reports how
                                // many IPs were removed.
                                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fSuccessfully Cleared " + BlackList.size() + " IP(s) from the Blacklist!"));
                                BlackList.clear();
                            } else {
                                // The argument must match the stored host address string exactly,
                                // for example 127.0.0.1.
                                if (BlackList.contains(args[1])) {
                                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fSuccessfully Cleared " + args[1] + " from the Blacklist!"));
                                    BlackList.remove(args[1]);
                                } else {
                                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &cThe IP " + args[1] + " dosen't exist!"));
                                }
                            }
                            break;
                            
                        case "list":
                            // Running index so the entries print numbered from 1.
                            int num2 = 0;
                            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "-- &5AuroraPlus Protection IP &cBlackList! &e| " + BlackList.size() + "&f --"));
                            for (Object num : BlackList) {
                                num2++;
                                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&e" + num2 + "- " + num.toString()));
                            }
                            break;
                            
                        case "reload":
                            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fSuccessfully reloaded config!"));
                            // reloadConfig rereads the file, but the in-memory lists are kept, so
                            // switching type leaves counters from the old type in place.
                            reloadConfig();
                            if (getConfig().getString("Type").equals("Type4") || getConfig().getString("Type").equals("Type1") || getConfig().getString("Type").equals("Type3") || getConfig().getString("Type").equals("Type2")) {
                                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fEnabled " + getConfig().getString("Type") + "!"));
                            } else {
                                Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &cUnknown type!"));
                            }
                            break;
                    }
                } else {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', "&5AuroraPlus Protection: &fCurrent available arguments (reload/list/clear)"));
                }
            }
        }
        return true;
    }

    
   
    //////////////////////////////////////////////////////////////////////
    //////////////////////////TYPE - 3///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    
    @EventHandler
    public void OnSL(ServerListPingEvent e) {
        // Only pings from IPs not blacklisted are recorded, and each IP is stored once however
        // often it pings.
        if (getConfig().getString("Type").equals("Type3")) {
            String IP = e.getAddress().getHostAddress();
            if (!BlackList.contains(IP)) {
                if (!PlayerPing.contains(IP)) {
                    PlayerPing.add(IP);
                }
            }
        }
    }

    @EventHandler
    public void OnConnect(AsyncPlayerPreLoginEvent e) {
        if (getConfig().getString("Type").equals("Type3")) {
            String IP = e.getAddress().getHostAddress();
            // Without a recorded ping the login is refused with RefreshMessage; with one, the
            // entry is consumed, so every login needs a fresh ping before it.
            if (!PlayerPing.contains(IP)) {
                // Placeholders are filled the same way in every handler: %nl% becomes a line
                // break, then %player%, %ip% and %type% are replaced, and finally & colour codes
                // are turned into chat colours.
                e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("RefreshMessage").replace("%nl%", "\n").replace("%player%", e.getName()).replace("%ip%", e.getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));
            } else {
                PlayerPing.remove(IP);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //////////////////////////BLACK LIST///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    
    @EventHandler
    public void onConnectBlackList(AsyncPlayerPreLoginEvent event) {
        // Runs regardless of Type, so a blacklisted IP is refused at pre-login under every mode.
        if (BlackList.contains(event.getAddress().getHostAddress())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("BlacklistMessage").replace("%nl%", "\n").replace("%player%", event.getName()).replace("%ip%", event.getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////TYPE - 2///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
        
    
    @EventHandler
    public void onJoin2(PlayerJoinEvent event) {
        // The test runs only in Type2 and only for IPs not already on the blacklist.
        if (!BlackList.contains(event.getPlayer().getAddress().getAddress().getHostAddress()) && getConfig().getString("Type").equals("Type2")) {
            // The join spot is captured now and compared 40 ticks later; Location equality covers
            // world, coordinates, yaw and pitch, so turning the head also counts as moving.
            Location loc = event.getPlayer().getLocation();
            BukkitRunnable task = new BukkitRunnable() {
                @Override
                public void run() {
                    event.getPlayer().setVelocity(event.getPlayer().getLocation().getDirection());
                }
            };
            // The push comes 15 ticks after join, along the look direction with a speed of 1.
            task.runTaskLater(this, 15L); 
            // A player that was not moved by the push is counted as suspicious
            BukkitRunnable later = new BukkitRunnable() { 
                @Override
                public void run() {
                    if (event.getPlayer().getLocation().equals(loc)) {
                        // The IP is appended before counting, so the count includes this failure.
                        // Example: fail, fail, pass, fail, fail, fail leaves 2, 2, 1, 2, 3, 4
                        // copies, and the last gives count 4 and triggers the block.
                        PlayerKB.add(event.getPlayer().getAddress().getAddress().getHostAddress());
                        int count = 0;
                        for (Object x : PlayerKB) {
                            if (x.equals(event.getPlayer().getAddress().getAddress().getHostAddress())) {
                                count++;
                            }
                        }
                        // More than 3 counted failures put this IP on the blacklist.
                        if (count > 3) {
                            if (!BlackList.contains(event.getPlayer().getAddress().getAddress().getHostAddress())) {
                                BlackList.add(event.getPlayer().getAddress().getAddress().getHostAddress());
                            }
                            // Every online player on a blacklisted IP is kicked, not only the one
                            // tested, so other accounts sharing the address leave too; this block
                            // has no timed removal and lasts until cleared from the console.
                            for (Player p : getServer().getOnlinePlayers()) {
                                if (BlackList.contains(p.getAddress().getAddress().getHostAddress())) {
                                    getServer().getPlayer(p.getName()).kickPlayer(ChatColor.translateAlternateColorCodes('&', getConfig().getString("InvaildMoveMessage").replace("%nl%", "\n").replace("%player%", p.getName()).replace("%ip%", p.getAddress().getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));
                                }
                            }
                        }
                        
                    }else{
                        // A player who moved passes: one entry for the IP is dropped and the
                        // player is put back at the join spot.
                        PlayerKB.remove(event.getPlayer().getAddress().getAddress().getHostAddress());
                        event.getPlayer().teleport(loc);
                    }
                }
            };
            // 40 ticks gives the push at tick 15 time to move the player before the position is
            // compared; about two seconds at 20 ticks per second.
            later.runTaskLater(this, 40L); 
        }
    }
    
    
    //////////////////////////////////////////////////////////////////////
    //////////////////////////TYPE - 1///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    @EventHandler
    public void onConnect1(AsyncPlayerPreLoginEvent event) {
        if (!BlackList.contains(event.getAddress().getHostAddress())) {
            if (getConfig().getString("Type").equals("Type1")) {
                // Each login appends its IP and schedules the removal of one copy 15 ticks later,
                // so the list holds roughly the last three quarters of a second of logins.
                PlayerConnection.add(event.getAddress().getHostAddress());
                BukkitRunnable task = new BukkitRunnable() {
                    @Override
                    public void run() {
                        PlayerConnection.remove(event.getAddress().getHostAddress());
                    }
                };
                task.runTaskLater(this, 15L); 
            // The count includes this login: an eighth login from one IP within the 15-tick window
            // gives count 8 and trips the limit.
            int count = 0;
            for (Object x : PlayerConnection) {
                if (x.equals(event.getAddress().getHostAddress())) {
                    count++;
                }
            }
            if (count > 7) {
                // One copy is dropped here on top of the scheduled removals; the remaining copies
                // still expire on their own timers.
                PlayerConnection.remove(event.getAddress().getHostAddress());
                if (!BlackList.contains(event.getAddress().getHostAddress())) {
                    BlackList.add(event.getAddress().getHostAddress());
                }
                BukkitRunnable later = new BukkitRunnable() { 
                    @Override
                    public void run() {
                        BlackList.remove(event.getAddress().getHostAddress());
                    }
                };
                // The block is temporary: 15000 ticks is 750 seconds, about 12.5 minutes at 20
                // ticks per second.
                later.runTaskLater(this, 15000L); 

            }
            }
        }
    }
    
    @EventHandler
    public void onJoin1(PlayerJoinEvent event) {
        // This runs on every join in Type1 and kicks any online player whose IP is blacklisted.
        // That catches one who got in just before the block.
        if (getConfig().getString("Type").equals("Type1")) {
            for (Player p : getServer().getOnlinePlayers()) {
                if (BlackList.contains(p.getAddress().getAddress().getHostAddress())) {
                    getServer().getPlayer(p.getName()).kickPlayer(ChatColor.translateAlternateColorCodes('&', getConfig().getString("FastJoinMessage").replace("%nl%", "\n").replace("%player%", p.getName()).replace("%ip%", p.getAddress().getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));
                }
            }
        }
    }
    //////////////////////////////////////////////////////////////////////
    //////////////////////////TYPE - 4///////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    @EventHandler
    public void onConnect4(AsyncPlayerPreLoginEvent event) {
        if (!BlackList.contains(event.getAddress().getHostAddress())) {
            if (getConfig().getString("Type").equals("Type4")) {
                // Type4 shares PlayerConnection with Type1 but adds no timed removal; copies are
                // cleared only when the IP passes or is blocked below.
                PlayerConnection.add(event.getAddress().getHostAddress());
                int NumberOfConnection = Collections.frequency(PlayerConnection, event.getAddress().getHostAddress());
                // The first login from an IP records its UUID and is refused with
                // ReconnectMessage, so a real player must connect twice.
                if (!PlayerUUID.containsKey(event.getAddress().getHostAddress())) {
                    PlayerUUID.put(event.getAddress().getHostAddress(), event.getUniqueId());
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("ReconnectMessage").replace("%nl%", "\n").replace("%player%", event.getName()).replace("%ip%", event.getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));

                } else {
                    // A different UUID means several accounts from one IP. Example: account A is
                    // refused (1 copy), account B arrives (2 copies, not refused here, A's UUID
                    // still stored), account C arrives (3 copies) and the IP is blacklisted until
                    // cleared from the console.
                    if (!PlayerUUID.get(event.getAddress().getHostAddress()).equals(event.getUniqueId())) {
                        if (NumberOfConnection >= 3) {
                            PlayerConnection.removeAll(Collections.singleton(event.getAddress().getHostAddress()));
                            PlayerUUID.remove(event.getAddress().getHostAddress());
                            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, ChatColor.translateAlternateColorCodes('&', getConfig().getString("BotMessage").replace("%nl%", "\n").replace("%player%", event.getName()).replace("%ip%", event.getAddress().getHostAddress()).replace("%type%", getConfig().getString("Type"))));
                                if(!BlackList.contains(event.getAddress().getHostAddress())){
                                    BlackList.add(event.getAddress().getHostAddress());                                  
                            }
                        }
                    } else {
                        // Same UUID as the stored one: the reconnect is let through and both the
                        // UUID and every copy of the IP are cleared, so the next login from this
                        // IP starts over with a refused first attempt.
                        PlayerUUID.remove(event.getAddress().getHostAddress());
                        PlayerConnection.removeAll(Collections.singleton(event.getAddress().getHostAddress()));
                    }
                }
            }
        }
    }
    
}
