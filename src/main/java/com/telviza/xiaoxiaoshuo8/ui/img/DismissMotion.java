/*
 * Computes a downward dismiss animation from a start Y, a fling velocity and a container height,
 * giving the target Y, a duration and an initial slope.
 */
package com.telviza.xiaoxiaoshuo8.ui.img;

import kotlin.ranges.RangesKt;

public final class DismissMotion {
    public final float initialSlope;
    public final long durationMillis;
    public final float targetY;

    public DismissMotion(float startY, float velocity, int height) {
        float fraction;
        float maxDuration;
        long duration;
        this.targetY = Math.max(startY, height);
        float distance = this.targetY - startY;
        // A startY already at or past height leaves nothing to travel, so the duration and slope
        // are both zero.
        if (distance <= 0.0f) {
            duration = 0;
        } else {
            int safeHeight = height < 1 ? 1 : height;
            fraction = distance / safeHeight;
            // Example: height 1000 and startY 250 give distance 750 and fraction 0.75, whose
            // square root of about 0.866 caps the duration near 208 ms.
            maxDuration = (float) Math.sqrt(RangesKt.coerceIn(fraction, 0.0f, 1.0f)) * 240.0f;
            float candidate = maxDuration;
            if (velocity > 0.0f) {
                // A fast fling finishes sooner than the distance-based duration.
                candidate = Math.min(maxDuration, (2000.0f * distance) / velocity);
            }
            // The clamp keeps very fast flings at no less than 80 ms.
            duration = RangesKt.coerceIn((long) candidate, 80L, 240L);
        }
        this.durationMillis = duration;
        // Example: velocity 3000, a 208 ms duration and distance 750 give 3000*208/750000, about
        // 0.83. The result is limited to 0..3.
        this.initialSlope = distance <= 0.0f ? 0.0f : RangesKt.coerceIn((velocity * this.durationMillis) / (distance * 1000.0f), 0.0f, 3.0f);
    }
}
