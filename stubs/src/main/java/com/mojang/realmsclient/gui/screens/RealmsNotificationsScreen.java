// Stand-in for Realms' RealmsNotificationsScreen: the title screen's Realms notifications.
package com.mojang.realmsclient.gui.screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RealmsNotificationsScreen extends Screen {
    public RealmsNotificationsScreen() {
        super(Component.empty());
    }
}
