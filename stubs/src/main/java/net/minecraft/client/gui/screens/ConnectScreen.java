// Stand-in for Minecraft's ConnectScreen: the screen shown while connecting to a server address.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;

    private ConnectScreen(Screen parent, ServerAddress address) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress serverAddress) {
        minecraft.setScreen(new ConnectScreen(parent, serverAddress));
    }

    public ServerAddress getAddress() {
        return address;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
