package animation.animators;

import java.util.List;

/**
 * Animates one value over its keyframe list.
 */
public abstract class KeyframeAnimation {
    final List keyframes;

    KeyframeAnimation(List keyframes) {
        this.keyframes = keyframes;
    }
}
