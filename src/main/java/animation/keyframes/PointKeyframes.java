/*
 * Keyframe list for point values; createAnimation wraps the list, by reference, in a
 * PointKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.KeyframeAnimation;
import animation.animators.PointKeyframeAnimation;

public final class PointKeyframes extends BaseKeyframes {
    public PointKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // SplitDimensionKeyframes casts this result to PointKeyframeAnimation, so the returned
        // type must stay the same.
        return new PointKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
