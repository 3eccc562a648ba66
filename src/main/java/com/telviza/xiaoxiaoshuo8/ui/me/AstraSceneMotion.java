/*
 * Holds the state of a three-level scene effect, which needs frames only while it is both eligible
 * and visible.
 */
package com.telviza.xiaoxiaoshuo8.ui.me;

public final class AstraSceneMotion {
    public boolean eligible;
    public boolean visible;
    public float effectDuration;
    public float effectElapsed;
    public final float[] levels = new float[3];
    public final float[] starts = new float[3];
    public float phase;

    public final boolean getNeedsFrames() {
        return this.eligible && this.visible;
    }

    public final void setAvailability(boolean eligible, boolean visible) {
        this.eligible = eligible;
        this.visible = visible;
        if (eligible && visible) {
            return;
        }
        // Losing either flag ends any running effect by zeroing its duration and all levels.
        // Phase, elapsed time and starts are kept.
        this.effectDuration = 0.0f;
        float[] levels = this.levels;
        int length = levels.length;
        int i = 0;
        while (i < length) {
            levels[i] = 0.0f;
            i++;
        }
    }
}
