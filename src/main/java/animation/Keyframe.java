/*
 * Holds one animation segment that moves between two values over a frame range. The segment uses
 * either a single easing curve or separate X and Y curves, and turns its frames into progress
 * fractions of the composition timeline. Start and end progress are computed on first request and
 * then cached. getEndProgress builds on getStartProgress, so a keyframe ends at its start plus its
 * own span. Numeric start and end values are unboxed from the Object fields on first request and
 * cached the same way.
 */
package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

public class Keyframe {
    public final Object startValue;
    public Object endValue;
    public final Interpolator interpolator;
    public final Interpolator interpolatorX;
    public final Interpolator interpolatorY;
    public final float startFrame;
    /**
     * Boxed so null can mean no end frame is known, in which case getEndProgress yields 1.
     */
    public Float endFrame;
    public PointF firstPoint = null;
    public PointF secondPoint = null;
    // Sentinel values mark cached values that are not computed yet
    private float startValueFloat = -3.9876458E06F;
    private float endValueFloat = -3.9876458E06F;
    private int startValueInt = 784923401;
    private int endValueInt = 784923401;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one, so a real progress of
     * exactly 0 still counts as computed and is cached.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;
    private final LottieComposition timeline;

    public Keyframe (LottieComposition timeline, Object startValue, Object endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.timeline = timeline;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.interpolatorX = null;
        this.interpolatorY = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Leaves endFrame null; the public field can be set later, but a getEndProgress call made
     * before that caches 1 and keeps returning it.
     */
    public Keyframe (LottieComposition timeline, Object startValue, Object endValue, Interpolator interpolatorX, Interpolator interpolatorY, float startFrame) {
        this.timeline = timeline;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.interpolatorX = interpolatorX;
        this.interpolatorY = interpolatorY;
        this.startFrame = startFrame;
        this.endFrame = null;
    }

    protected Keyframe (LottieComposition timeline, Object startValue, Object endValue, Interpolator interpolator, Interpolator interpolatorX, Interpolator interpolatorY, float startFrame, Float endFrame) {
        this.timeline = timeline;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.interpolatorX = interpolatorX;
        this.interpolatorY = interpolatorY;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * With no timeline, the progress getters return 0 and 1 whatever the frames are, so the value
     * holds over the whole animation.
     */
    public Keyframe (Object constantValue) {
        this.timeline = null;
        this.startValue = constantValue;
        this.endValue = constantValue;
        this.interpolator = null;
        this.interpolatorX = null;
        this.interpolatorY = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }
    public final float getEndProgress () {
        if (timeline == null)
            return 1;
        if (endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1;
            } else {
                // Example: a composition starting at frame 0 with 100 frames, and a keyframe from
                // 20 to 50, gives start 0.2 and end 0.2 + 30/100 = 0.5.
                endProgress = getStartProgress() + ((endFrame - startFrame) / timeline.getDurationFrames());
            }
        }
        return endProgress;
    }

    public final float getEndValueFloat () {
        if (endValueFloat == -3.9876458E06F)
            endValueFloat = (float) endValue;
        return endValueFloat;
    }

    public final int getEndValueInt () {
        if (endValueInt == 784923401)
            endValueInt = (int) endValue;
        return endValueInt;
    }

    public final float getStartProgress () {
        if (timeline == null)
            return 0;
        if (startProgress == Float.MIN_VALUE)
            startProgress = (startFrame - timeline.getStartFrame()) / timeline.getDurationFrames();
        return startProgress;
    }

    public final float getStartValueFloat () {
        if (startValueFloat == -3.9876458E06F)
            startValueFloat = (float) startValue;
        return startValueFloat;
    }

    public final int getStartValueInt () {
        if (startValueInt == 784923401)
            startValueInt = (int) startValue;
        return startValueInt;
    }

    @Override
    public final String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }

    /**
     * True only when no easing curve of either kind was supplied.
     */
    public final boolean isLinear() {
        return interpolator == null && interpolatorX == null && interpolatorY == null;
    }
}
