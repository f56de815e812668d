// Stand-in for Minecraft's ServerCommonPacketListener: the server's listener of either phase.
package net.minecraft.network.protocol.common;

import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public interface ServerCommonPacketListener extends ICommonPacketListener {
}
