/*
 * Parcelable creator for SwitchBarSavedState that rebuilds an instance through its Parcel
 * constructor and allocates typed arrays.
 */
package com.eltador.settings.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new SwitchBarSavedState(parcel);
    }

    public final Object[] newArray(int size) {
        return new SwitchBarSavedState[size];
    }
}
