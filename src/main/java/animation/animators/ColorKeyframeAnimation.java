/*
 * Color keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class ColorKeyframeAnimation extends KeyframeAnimation {
    public ColorKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
