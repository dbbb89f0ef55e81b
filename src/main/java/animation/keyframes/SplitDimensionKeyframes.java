/*
 * Animates a point from two independent per-axis keyframe sets, building one animation per axis
 * and combining them into a SplitDimensionAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.KeyframeAnimation;
import animation.animators.PointKeyframeAnimation;
import animation.animators.SplitDimensionAnimation;

public final class SplitDimensionKeyframes implements KeyframeValues {
    private final PointKeyframes xValues;
    private final PointKeyframes yValues;

    public SplitDimensionKeyframes(PointKeyframes xValues, PointKeyframes yValues) {
        this.xValues = xValues;
        this.yValues = yValues;
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // The casts hold because PointKeyframes.createAnimation returns a PointKeyframeAnimation;
        // each call creates two new per-axis animations.
        return new SplitDimensionAnimation((PointKeyframeAnimation) this.xValues.createAnimation(), (PointKeyframeAnimation) this.yValues.createAnimation());
    }

    @Override
    public final List getKeyframes() {
        // There is no single combined list, so any caller expecting raw keyframes must use each
        // axis set instead.
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public final boolean isSingleFrame() {
        // Single-frame only when both axes are; one moving axis makes the whole value animated.
        return (this.xValues.isSingleFrame()) && (this.yValues.isSingleFrame());
    }
}
