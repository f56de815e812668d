// Stand-in for Minecraft's FormattedText: a text Font can measure and wrap. Component is the only
// kind here.
package net.minecraft.network.chat;

public interface FormattedText {
}
