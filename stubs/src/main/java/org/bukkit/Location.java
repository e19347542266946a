// Stand-in for the Bukkit API: a position with a yaw and pitch in degrees.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private double x;
    private double y;
    private double z;
    private final float yaw;
    private final float pitch;

    public Location(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector getDirection() {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vector(-Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians), Math.cos(yawRadians) * Math.cos(pitchRadians));
    }

    public Location add(Vector vector) {
        x += vector.getX();
        y += vector.getY();
        z += vector.getZ();
        return this;
    }

    @Override
    public Location clone() {
        return new Location(x, y, z, yaw, pitch);
    }

    /**
     * Unlike Bukkit's Location, no world is compared and hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Location l && x == l.x && y == l.y && z == l.z && yaw == l.yaw && pitch == l.pitch;
    }
}
