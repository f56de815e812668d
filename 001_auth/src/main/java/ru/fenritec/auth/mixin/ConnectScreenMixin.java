/*
 * Replaces the first ServerAddress argument of ConnectScreen.startConnecting, at its very start,
 * with whatever ServerRoute.route returns, so connections begun there use the routed address.
 */
package ru.fenritec.auth.mixin;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.fenritec.auth.client.ServerRoute;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {

    @ModifyVariable(method = "startConnecting", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static ServerAddress fenritec$fallbackAddress(ServerAddress serverAddress) {
        return ServerRoute.route(serverAddress);
    }
}
