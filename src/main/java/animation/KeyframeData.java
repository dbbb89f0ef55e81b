/*
 * Mutable holder for one keyframe segment's frames, values, progress and duration, written all at
 * once by setValues and then read through the getters. KeyframeValueSource reuses a single
 * instance for every computeValue call, so its contents reflect only the latest call.
 */
package animation;

public final class KeyframeData {
    private float startFrame;
    private float endFrame;
    private float startProgress;
    private float endProgress;
    private float duration;
    private Object startValue;
    private Object endValue;

    public final float getDuration() {
        return duration;
    }

    public final float getEndFrame() {
        return endFrame;
    }

    public final float getStartFrame() {
        return startFrame;
    }

    public final float getStartProgress() {
        return startProgress;
    }

    public final float getEndProgress() {
        return endProgress;
    }

    public final Object getStartValue() {
        return startValue;
    }

    public final Object getEndValue() {
        return endValue;
    }

    /**
     * Stores the arguments as given with no checking, and every call overwrites all seven fields.
     */
    public final void setValues(float startFrame, float endFrame, Object startValue, Object endValue, float startProgress, float endProgress, float duration) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
        this.duration = duration;
    }
}
