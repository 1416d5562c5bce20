/*
 * Saved state holding one int, copied from the behavior's h field. writeToParcel appends it after
 * the superclass data, and the Parcel constructor reads it back after the superclass has read its
 * part, keeping both in the same order.
 */
package app.sidesheet;

import A.i;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends V.b_2 {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new i(8);
    public final int state;

    public SideSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.state = parcel.readInt();
    }

    public SideSheetSavedState(AbsSavedState absSavedState, SideSheetBehavior sideSheetBehavior) {
        super(absSavedState);
        this.state = sideSheetBehavior.h;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
    }
}
