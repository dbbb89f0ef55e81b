/*
 * Scalar keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class ScalarKeyframeAnimation extends KeyframeAnimation {
    public ScalarKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
