// Stand-in for Minecraft's ConnectionProtocol: the phases in which mod payloads travel.
package net.minecraft.network;

public enum ConnectionProtocol {
    CONFIGURATION,
    PLAY
}
