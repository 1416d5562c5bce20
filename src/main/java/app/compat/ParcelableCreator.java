/*
 * Builds the saved-state objects that views write into a Parcel, using one int kind to choose
 * among thirteen types. The same kind drives newArray and both createFromParcel overloads, so all
 * three switches have to keep their case numbers in step. Kinds 0 through 11 each map to a fixed
 * type, and every other value, negative or above 11, falls to the default branch and yields
 * BarSavedState. The single-argument createFromParcel repeats the two-argument one with a null
 * class loader.
 */
package app.compat;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.E_2;

import app.sidesheet.SideSheetSavedState;

import bars.BarSavedState;

import controls.ControlSavedState;

import frames.FrameSavedState;

import inputs.InputSavedState;

import layouts.LayoutSavedState;

import panels.PanelSavedState;
import panels.SheetSavedState;

import pickers.PickerSavedState;

import recycler.RecyclerSavedState;

import savedstate.ParentSavedState;

public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Fixed at construction and read by every method; for example new ParcelableCreator(4) yields
     * PanelSavedState arrays and instances.
     */
    public final int kind;

    public ParcelableCreator(int i) {
        this.kind = i;
    }

    /**
     * Returns an empty array of length i of the type that matches kind; for example kind 11 with i
     * = 3 gives a RecyclerSavedState[3].
     */
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new CompatSavedState[i];
            case 1:
                return new LayoutSavedState[i];
            case 2:
                return new FrameSavedState[i];
            case 3:
                return new ParentSavedState[i];
            case 4:
                return new PanelSavedState[i];
            case 5:
                return new SheetSavedState[i];
            case 6:
                return new PickerSavedState[i];
            case 7:
                return new E_2[i];
            case 8:
                return new SideSheetSavedState[i];
            case 9:
                return new ControlSavedState[i];
            case 10:
                return new InputSavedState[i];
            case 11:
                return new RecyclerSavedState[i];
            default:
                return new BarSavedState[i];
        }
    }

    /**
     * Passes the parcel and loader to the chosen type's constructor, which reads its own fields
     * from the parcel.
     */
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (this.kind) {
            case 0:
                return new CompatSavedState(parcel, classLoader);
            case 1:
                return new LayoutSavedState(parcel, classLoader);
            case 2:
                return new FrameSavedState(parcel, classLoader);
            case 3:
                // Kind 3 builds nothing: it reads the one nested parcelable slot, which also moves
                // the parcel past it, and returns the shared ParentSavedState.EMPTY instance.
                ParentSavedState emptyState = ParentSavedState.EMPTY;
                Parcelable readParcelable = parcel.readParcelable(classLoader);
                // Only a null nested state is accepted here; any written superstate makes this
                // kind fail with IllegalStateException.
                if (readParcelable != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return emptyState;
            case 4:
                return new PanelSavedState(parcel, classLoader);
            case 5:
                return new SheetSavedState(parcel, classLoader);
            case 6:
                return new PickerSavedState(parcel, classLoader);
            case 7:
                return new E_2(parcel, classLoader);
            case 8:
                return new SideSheetSavedState(parcel, classLoader);
            case 9:
                return new ControlSavedState(parcel, classLoader);
            case 10:
                return new InputSavedState(parcel, classLoader);
            case 11:
                return new RecyclerSavedState(parcel, classLoader);
            default:
                return new BarSavedState(parcel, classLoader);
        }
    }

    /**
     * Needed when the platform calls the plain Parcelable.Creator entry point; every constructor
     * gets a null loader, which readParcelable treats as the default class loader.
     */
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                return new CompatSavedState(parcel, null);
            case 1:
                return new LayoutSavedState(parcel, null);
            case 2:
                return new FrameSavedState(parcel, null);
            case 3:
                ParentSavedState emptyState = ParentSavedState.EMPTY;
                Parcelable readParcelable = parcel.readParcelable(null);
                if (readParcelable != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return emptyState;
            case 4:
                return new PanelSavedState(parcel, null);
            case 5:
                return new SheetSavedState(parcel, null);
            case 6:
                return new PickerSavedState(parcel, null);
            case 7:
                return new E_2(parcel, null);
            case 8:
                return new SideSheetSavedState(parcel, null);
            case 9:
                return new ControlSavedState(parcel, null);
            case 10:
                return new InputSavedState(parcel, null);
            case 11:
                return new RecyclerSavedState(parcel, null);
            default:
                return new BarSavedState(parcel, null);
        }
    }
}
