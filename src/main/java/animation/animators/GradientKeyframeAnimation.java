/*
 * Gradient keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class GradientKeyframeAnimation extends KeyframeAnimation {
    public GradientKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
