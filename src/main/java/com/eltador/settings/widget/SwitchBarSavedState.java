/*
 * Holds a SwitchBar's checked and visible flags on top of the base view state. writeToParcel
 * writes the super state first, then checked, then visible, each as a boxed Boolean. The Parcel
 * constructor reads them back in that same order, so the two methods must change together.
 */
package com.eltador.settings.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

final class SwitchBarSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    boolean checked;
    boolean visible;

    SwitchBarSavedState(Parcelable superState) {
        super(superState);
    }

    SwitchBarSavedState(Parcel parcel) {
        super(parcel);
        // Unboxing assumes a Boolean was written at this position.
        checked = ((Boolean) parcel.readValue(null)).booleanValue();
        visible = ((Boolean) parcel.readValue(null)).booleanValue();
    }

    public final String toString() {
        return "SwitchBar.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked=" + checked + " visible=" + visible + "}";
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeValue(Boolean.valueOf(checked));
        parcel.writeValue(Boolean.valueOf(visible));
    }
}
