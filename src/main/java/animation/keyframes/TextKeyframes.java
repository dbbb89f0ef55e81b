package animation.keyframes;

import java.util.List;

import animation.animators.TextKeyframeAnimation;

public final class TextKeyframes extends BaseKeyframes {
    public TextKeyframes(List keyframes) {
        super(keyframes);
    }

    @Override
    public final List getKeyframes() {
        return this.values;
    }

    /**
     * The narrowed return type lets callers use the text animation without a cast.
     */
    @Override
    public final TextKeyframeAnimation createAnimation() {
        return new TextKeyframeAnimation(this.values);
    }
}
