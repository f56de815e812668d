// Stand-in for Blaze3D's RenderSystem: the blend switch. Drawing onto a java.awt image always blends
// by alpha, so the switch is only kept.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static boolean isBlendEnabled() {
        return blend;
    }
}
