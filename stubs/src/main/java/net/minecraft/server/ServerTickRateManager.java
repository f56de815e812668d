// Stand-in for Minecraft's ServerTickRateManager: the target ticks a second.
package net.minecraft.server;

public class ServerTickRateManager {
    private final float tickrate = 20.0f;

    public float tickrate() {
        return tickrate;
    }
}
