/*
 * Keyframe list for scalar values; createAnimation wraps the list, by reference, in a
 * ScalarKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.KeyframeAnimation;
import animation.animators.ScalarKeyframeAnimation;

public final class ScalarKeyframes extends BaseKeyframes {
    public ScalarKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // A fresh animation is built on every call, all sharing this same list.
        return new ScalarKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
