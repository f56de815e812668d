/*
 * Replaces the vanilla tab player list with a custom view. The mixin runs at the start of
 * PlayerTabOverlay.render and asks TabHud whether it is active. If so, it draws TabHud's view and
 * cancels the vanilla drawing. Otherwise vanilla rendering runs unchanged.
 */
package ru.fenritec.auth.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.fenritec.auth.client.TabHud;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {

    // Пока сервер присылает статистику, вместо ванильного списка рисуем свой TAB.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void fenritec$customTab(GuiGraphics graphics, int screenWidth, Scoreboard scoreboard,
                                    Objective objective, CallbackInfo ci) {
        if (TabHud.active()) {
            // The double cast through Object lets the mixin hand itself over as the
            // PlayerTabOverlay it is woven into.
            TabHud.render(graphics, screenWidth, (PlayerTabOverlay) (Object) this);
            ci.cancel();
        }
    }
}
