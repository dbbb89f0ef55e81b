/*
 * Float keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class FloatKeyframeAnimation extends KeyframeAnimation {
    public FloatKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
