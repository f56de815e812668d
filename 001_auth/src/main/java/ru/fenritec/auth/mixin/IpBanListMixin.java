package ru.fenritec.auth.mixin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.server.players.IpBanList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IpBanList.class)
public abstract class IpBanListMixin {

    @Inject(method = "getIpFromAddress", at = @At("HEAD"), cancellable = true, require = 1)
    private void fenritec$normalizeAddress(SocketAddress address, CallbackInfoReturnable<String> cir) {
        // Addresses that are not InetSocketAddress, or that have no resolved InetAddress, fall
        // through to the vanilla conversion.
        if (address instanceof InetSocketAddress inet && inet.getAddress() != null) {
            // Always use the plain numeric IP so bans match regardless of how the address is printed.
            cir.setReturnValue(inet.getAddress().getHostAddress());
        }
    }

    /**
     * Replaces the vanilla check entirely. The result depends only on whether get(address) finds
     * an entry.
     */
    @Inject(method = "isBanned(Ljava/net/SocketAddress;)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void fenritec$checkUnexpiredBan(SocketAddress address, CallbackInfoReturnable<Boolean> cir) {
        // Banned only while get(SocketAddress) still returns an entry.
        cir.setReturnValue(((IpBanList) (Object) this).get(address) != null);
    }
}
