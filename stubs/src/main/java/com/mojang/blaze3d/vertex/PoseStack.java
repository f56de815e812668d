// Stand-in for Blaze3D's PoseStack: a stack of translations (depth is kept but not drawn).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[3]);
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        if (stack.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.pop();
    }

    /**
     * Offsets are only added here, while Minecraft's PoseStack multiplies a full matrix that
     * scaling and rotation also change.
     */
    public void translate(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    public float translationX() {
        return stack.peek()[0];
    }

    public float translationY() {
        return stack.peek()[1];
    }
}
