/*
 * Supplies a value for a keyframe segment. computeValue packs its arguments into one reused
 * KeyframeData and passes it to getValue, which subclasses can override. The base getValue ignores
 * that data and returns the stored value, which is null when the no-argument constructor is used.
 */
package animation;

import com.airbnb.lottie.model.animatable.AnimatableValue;

public class KeyframeValueSource {
    protected Object value = null;
    /**
     * Shared by every computeValue call on this source, so calls made at the same time would
     * overwrite each other's data.
     */
    private final KeyframeData keyframeData = new KeyframeData();

    public KeyframeValueSource() {
    }

    public KeyframeValueSource(AnimatableValue value) {
        this.value = value;
    }

    public Object getValue(KeyframeData keyframeData) {
        return value;
    }

    public final Object computeValue(float startFrame, float endFrame, Object startValue, Object endValue, float startProgress, float endProgress, float duration) {
        keyframeData.setValues(startFrame, endFrame, startValue, endValue, startProgress, endProgress, duration);
        return getValue(keyframeData);
    }
}
