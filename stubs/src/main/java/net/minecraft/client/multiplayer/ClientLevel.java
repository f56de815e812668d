// Stand-in for Minecraft's ClientLevel: the world the client is in (null in the menus).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
