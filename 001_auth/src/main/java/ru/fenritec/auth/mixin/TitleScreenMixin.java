/*
 * Turns off Realms notifications on the title screen: realmsNotificationsEnabled is forced to
 * report false, and the notifications screen field is cleared each time init() returns.
 */
package ru.fenritec.auth.mixin;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    @Shadow private RealmsNotificationsScreen realmsNotificationsScreen;

    // Realms не используем: уведомления Realms отключены. Кнопка Realms убирается в ScreenMixin.
    @Inject(method = "realmsNotificationsEnabled", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void fenritec$noRealmsNotifications(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the original method, so its own checks never run.
        cir.setReturnValue(false);
    }

    // Экран уведомлений Realms не нужен — сбрасываем ссылку на него после init().
    @Inject(method = "init()V", at = @At("RETURN"), require = 1)
    private void fenritec$discardUninitializedRealms(CallbackInfo ci) {
        // Runs after init() returns, so any notifications screen assigned to the field during init
        // is dropped and the field is left null.
        realmsNotificationsScreen = null;
    }
}
