package animation.animators;

import java.util.Collections;

/**
 * A point animated by separate x and y animations; it has no keyframes of its own.
 */
public class SplitDimensionAnimation extends KeyframeAnimation {
    final PointKeyframeAnimation xAnimation;
    final PointKeyframeAnimation yAnimation;

    public SplitDimensionAnimation(PointKeyframeAnimation xAnimation, PointKeyframeAnimation yAnimation) {
        super(Collections.emptyList());
        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
    }
}
