// Stand-in for Minecraft's Packet: the vanilla packets the mod sends; they travel as objects here.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
