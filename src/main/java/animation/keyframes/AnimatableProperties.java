/*
 * Holds the nine keyframe sets that make up one animated element's properties, each as a final
 * field set once by the constructor and read back through a getter. The no-argument constructor
 * leaves every set null. The class can be used where a ContentModel is expected, but it produces
 * no drawable Content: toContent always returns null, so these values are only read through the
 * getters.
 */
package animation.keyframes;

import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.content.ContentModel;

import com.airbnb.lottie.LottieDrawable;

public final class AnimatableProperties implements ContentModel {
    private final ConditionalKeyframes position;
    private final KeyframeValues opacity;
    private final ShapeKeyframes scale;
    private final PointKeyframes rotation;
    private final GradientKeyframes skew;
    private final PointKeyframes anchor;
    private final PointKeyframes startOpacity;
    private final PointKeyframes endOpacity;
    private final PointKeyframes strokeWidth;

    /**
     * Delegates with nine nulls, so every getter on such an instance returns null; callers must
     * null-check before using any set.
     */
    public AnimatableProperties(){
        this(null,null,null,null,null,null,null,null,null);
    }

    @Override
    public final Content toContent(LottieDrawable drawable, BaseLayer layer) {
        return null;
    }

    public final ConditionalKeyframes getPosition() {
        return this.position;
    }

    public final PointKeyframes getStartOpacity() {
        return this.startOpacity;
    }

    public final GradientKeyframes getSkew() {
        return this.skew;
    }

    public final KeyframeValues getOpacity() {
        return this.opacity;
    }

    public final PointKeyframes getRotation() {
        return this.rotation;
    }

    public final ShapeKeyframes getScale() {
        return this.scale;
    }

    public final PointKeyframes getEndOpacity() {
        return this.endOpacity;
    }

    public final PointKeyframes getStrokeWidth() {
        return this.strokeWidth;
    }

    public final PointKeyframes getAnchor() {
        return this.anchor;
    }

    /**
     * Stores each argument reference as passed, with no null check. Argument order differs from
     * getter order: for example, skew is fifth and anchor sixth, so positional mix-ups with the
     * several PointKeyframes parameters would not be caught by the compiler.
     */
    public AnimatableProperties(ConditionalKeyframes position,KeyframeValues opacity,ShapeKeyframes scale,PointKeyframes rotation,GradientKeyframes skew,PointKeyframes anchor,PointKeyframes startOpacity, PointKeyframes endOpacity,PointKeyframes strokeWidth) {
        this.position =position;
        this.opacity = opacity;
        this.scale = scale;
        this.rotation = rotation;
        this.skew = skew;
        this.anchor = anchor;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
        this.strokeWidth = strokeWidth;
    }
}
