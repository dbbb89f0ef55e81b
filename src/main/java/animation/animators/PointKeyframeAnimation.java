/*
 * Point keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class PointKeyframeAnimation extends KeyframeAnimation {
    public PointKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
