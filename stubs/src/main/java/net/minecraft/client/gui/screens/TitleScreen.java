// Stand-in for Minecraft's TitleScreen: the members TitleScreenMixin and ScreenMixin name.
package net.minecraft.client.gui.screens;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private RealmsNotificationsScreen realmsNotificationsScreen;

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    private boolean realmsNotificationsEnabled() {
        return true;
    }

    /**
     * No buttons or other widgets are added, unlike the real title screen.
     */
    @Override
    protected void init() {
        if (realmsNotificationsEnabled()) {
            realmsNotificationsScreen = new RealmsNotificationsScreen();
        }
    }
}
