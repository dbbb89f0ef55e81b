/*
 * Shared base for keyframe sets that wrap a raw List of Keyframe objects, giving subclasses the
 * list field, a single-frame test and a printable form.
 */
package animation.keyframes;

import java.util.Arrays;
import java.util.List;

import animation.Keyframe;

abstract class BaseKeyframes implements KeyframeValues{

    final List values;

    BaseKeyframes(List values) {
        this.values = values;
    }

    @Override
    public boolean isSingleFrame(){
        // An empty list counts as a single frame; a one-element list counts only if that keyframe
        // is linear, and any other element type throws ClassCastException.
        return (this.values.isEmpty())||((this.values.size()==1)&&(((Keyframe)this.values.get(0)).isLinear()));
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // An empty list prints nothing, not "values=[]".
        if (!this.values.isEmpty())
            builder.append("values=").append(Arrays.toString(this.values.toArray()));
        return builder.toString();
    }

}
