/*
 * Keyframe list for shape values; createAnimation wraps the list, by reference, in a
 * ShapeKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.KeyframeAnimation;
import animation.animators.ShapeKeyframeAnimation;

public final class ShapeKeyframes extends BaseKeyframes {
    public ShapeKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        // A fresh animation is built on every call, all sharing this same list.
        return new ShapeKeyframeAnimation(this.values);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }
}
