// Stand-in for Blaze3D's RenderSystem: the blend switch. Drawing onto a java.awt image always blends
// by alpha, so the switch does nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
