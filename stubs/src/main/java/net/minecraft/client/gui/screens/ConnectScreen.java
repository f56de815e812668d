// Stand-in for Minecraft's ConnectScreen: the screen shown while connecting to a server address.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.translatable("connect.connecting"));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress serverAddress) {
        minecraft.setScreen(new ConnectScreen());
    }
}
