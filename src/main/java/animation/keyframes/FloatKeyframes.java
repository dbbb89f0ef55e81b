/*
 * Keyframe list for float values; createAnimation wraps the list, by reference, in a
 * FloatKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.FloatKeyframeAnimation;
import animation.animators.KeyframeAnimation;

public final class FloatKeyframes extends BaseKeyframes {
    public FloatKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // A fresh animation is built on every call, all sharing this same list.
        return new FloatKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
