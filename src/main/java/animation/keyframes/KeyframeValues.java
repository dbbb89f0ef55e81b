/*
 * Common contract for keyframe sets: build an animation, expose the raw list, report single-frame.
 */
package animation.keyframes;

import java.util.List;

import animation.animators.KeyframeAnimation;

public abstract interface KeyframeValues
{
	public abstract KeyframeAnimation createAnimation();

	public abstract List getKeyframes();

	public abstract boolean isSingleFrame();
}
