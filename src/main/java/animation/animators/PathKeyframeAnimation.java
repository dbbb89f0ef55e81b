/*
 * Path keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
package animation.animators;

import java.util.List;

public class PathKeyframeAnimation extends KeyframeAnimation {
    public PathKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
