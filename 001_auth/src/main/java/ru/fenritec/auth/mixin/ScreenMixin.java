/*
 * Trims the title screen's buttons each time Screen.init or rebuildWidgets returns: only widgets
 * whose message has an allow-listed translation key survive. Buttons that were below the removed
 * online button are moved up to close its gap. Widgets whose class is in the package named in the
 * loop are skipped entirely and never removed or moved.
 */
package ru.fenritec.auth.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenMixin {

    /**
     * Translation keys of the title-screen buttons that survive; any other key, or a message
     * without one, is removed.
     */
    private static final Set<String> FENRITEC$KEEP = Set.of(
            "menu.singleplayer", "menu.multiplayer", "fml.menu.mods", "menu.options",
            "menu.quit", "options.language", "options.accessibility",
            "accessibility.onboarding.accessibility.button"
    );

    @Shadow
    public abstract List<? extends GuiEventListener> children();

    @Shadow
    protected abstract void removeWidget(GuiEventListener listener);

    private static String fenritec$key(Component c) {
        // Messages that are not translatable give "", which is never in FENRITEC$KEEP, so those
        // widgets are removed.
        return (c.getContents() instanceof TranslatableContents tc) ? tc.getKey() : "";
    }

    // Чистим кнопки и после первичной инициализации, и после каждой перестройки виджетов.
    @Inject(method = "init(Lnet/minecraft/client/Minecraft;II)V", at = @At("RETURN"))
    private void fenritec$afterInit(CallbackInfo ci) {
        fenritec$clean();
    }

    @Inject(method = "rebuildWidgets", at = @At("RETURN"))
    private void fenritec$afterRebuild(CallbackInfo ci) {
        fenritec$clean();
    }

    // Держим main-menu кнопки впритык.
    private void fenritec$clean() {
        // The hooks fire for every Screen, so all other screens return here untouched.
        if (!((Object) this instanceof TitleScreen)) return;

        AbstractWidget online = null;
        List<AbstractWidget> remaining = new ArrayList<>();
        List<AbstractWidget> toRemove = new ArrayList<>();

        for (GuiEventListener child : children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            // Виджеты FancyMenu не трогаем.
            if (w.getClass().getName().startsWith("de.keksuccino.fancymenu.")) continue;
            remaining.add(w);
            String key = fenritec$key(w.getMessage());
            // The online button is removed like the other unlisted keys, but it is remembered as
            // the reference for the shift below.
            if (key.equals("menu.online")) {
                online = w;
                toRemove.add(w);
            } else if (!FENRITEC$KEEP.contains(key)) {
                toRemove.add(w);
            }
        }
        // Removal happens after the loop so that children() is not changed while it is being
        // iterated.
        for (AbstractWidget w : toRemove) removeWidget(w);

        // Сдвигаем вверх оставшиеся кнопки, которые стояли ниже убранной кнопки Realms.
        if (online != null) {
            int hideY = online.getY();
            int gap = online.getHeight() + 4; // высота кнопки плюс отступ 4 пикселя.
            for (AbstractWidget w : remaining) {
                if (toRemove.contains(w)) continue;
                // Only surviving widgets whose top is below the removed button move up; e.g. a 20
                // px tall button shifts them by 24 px, while widgets on its row stay put.
                if (w.getY() > hideY) w.setY(w.getY() - gap);
            }
        }
    }
}
