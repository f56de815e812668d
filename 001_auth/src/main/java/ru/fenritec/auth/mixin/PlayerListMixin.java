/*
 * On dedicated servers, refuses a login that PlayerList.canPlayerLogin would otherwise allow when
 * a player with the same UUID or the same name is already online, returning a disconnect message.
 */
package ru.fenritec.auth.mixin;

import com.mojang.authlib.GameProfile;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Inject(method = "canPlayerLogin", at = @At("RETURN"), cancellable = true, require = 1)
    private void fenritec$rejectOccupiedAccount(SocketAddress address, GameProfile profile,
                                                CallbackInfoReturnable<Component> cir) {
        PlayerList self = (PlayerList) (Object) this;
        // A non-null result already rejects the login, so that original reason is kept rather than
        // overwritten.
        if (cir.getReturnValue() != null) return;
        // Integrated servers are skipped, and UUID and name are checked separately, so a match on
        // either one is enough.
        if (self.getServer().isDedicatedServer() && (self.getPlayer(profile.getId()) != null
                || self.getPlayerByName(profile.getName()) != null)) {
            cir.setReturnValue(Component.literal("Fenritec: игрок с этим ником уже на сервере."));
        }
    }
}
