// Stand-in for Minecraft's client singleton: the game folder, the user, the font, the open screen,
// the local player and, through it, the connection to the server.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    /** Size of the scaled GUI that screens are laid out in. */
    public int guiWidth = 480;
    public int guiHeight = 270;
    private final User user;

    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** The game-phase connection, present while a local player is in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** This stand-in runs no integrated server: the client only joins dedicated ones. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }
}
