/*
 * Size keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class SizeKeyframeAnimation extends KeyframeAnimation {
    public SizeKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
