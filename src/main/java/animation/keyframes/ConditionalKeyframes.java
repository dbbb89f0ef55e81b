/*
 * Keyframe set whose animation type depends on its first keyframe, and whose single-frame test
 * differs from BaseKeyframes.
 */
package animation.keyframes;

import java.util.List;

import animation.Keyframe;
import animation.animators.KeyframeAnimation;
import animation.animators.PathKeyframeAnimation;
import animation.animators.ScalarKeyframeAnimation;

public final class ConditionalKeyframes implements KeyframeValues {
    private final List keyframes;

    public ConditionalKeyframes(List keyframes) {
        this.keyframes = keyframes;
    }

    @Override
    public final KeyframeAnimation createAnimation() {
        List list = this.keyframes;
        // Throws on an empty list, since get(0) needs at least one keyframe. A linear first
        // keyframe selects ScalarKeyframeAnimation; any other selects PathKeyframeAnimation.
        if (((Keyframe)list.get(0)).isLinear()) {
            return new ScalarKeyframeAnimation(list);
        }
        return new PathKeyframeAnimation(list);
    }

    @Override
    public final List getKeyframes() {
        return this.keyframes;
    }

    @Override
    public final boolean isSingleFrame() {
        // Unlike BaseKeyframes, an empty list is not single-frame here: only exactly one linear
        // keyframe is.
        return (this.keyframes.size() == 1) && (((Keyframe)this.keyframes.get(0)).isLinear());
    }
}
