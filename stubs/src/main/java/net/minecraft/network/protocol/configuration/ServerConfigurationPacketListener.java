// Stand-in for Minecraft's ServerConfigurationPacketListener: the server's listener while a player
// is being configured.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerConfigurationPacketListener extends ServerCommonPacketListener {
}
