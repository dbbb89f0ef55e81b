package animation.animators;

import java.util.List;

/**
 * Text keyframe animation; KeyframeAnimation stores its keyframe list as given.
 */
public class TextKeyframeAnimation extends KeyframeAnimation {
    public TextKeyframeAnimation(List keyframes) {
        super(keyframes);
    }
}
