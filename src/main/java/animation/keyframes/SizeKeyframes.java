/*
 * Keyframe list for size values; createAnimation wraps the list in a SizeKeyframeAnimation.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.SizeKeyframeAnimation;

public final class SizeKeyframes extends BaseKeyframes {
    public SizeKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }

    /**
     * Narrows the return type, so callers needn't cast the result.
     */
    @Override
    public final SizeKeyframeAnimation createAnimation() {
        return new SizeKeyframeAnimation(this.values);
    }
}
