/*
 * Keyframe list for gradient values; createAnimation wraps the list, by reference, in a
 * GradientKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.GradientKeyframeAnimation;
import animation.animators.KeyframeAnimation;

public final class GradientKeyframes extends BaseKeyframes {
    public GradientKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // A fresh animation is built on every call, all sharing this same list.
        return new GradientKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
