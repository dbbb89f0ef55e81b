/*
 * Keyframe list for colour values; createAnimation wraps the list, by reference, in a
 * ColorKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.ColorKeyframeAnimation;
import animation.animators.KeyframeAnimation;

public final class ColorKeyframes extends BaseKeyframes {
    public ColorKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // A fresh animation is built on every call, all sharing this same list.
        return new ColorKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
