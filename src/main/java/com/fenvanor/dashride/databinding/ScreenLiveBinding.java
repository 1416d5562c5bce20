/*
 * Holds typed references to the views of the screen_live layout, whose root is a ScrollView,
 * including a GaugeView and a LinearProgressIndicator among text views. inflate creates the
 * layout, bind finds all twenty-one required descendants by id, and the private constructor stores
 * them. bind throws a NullPointerException naming the first missing id, so a layout edit that
 * drops or renames any of these views fails on the first bind.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.fenvanor.dashride.ui.GaugeView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ScreenLiveBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to it; getRoot hands back this scroll
   * container, not its first child.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView bikeImage;

  @NonNull
  public final TextView bikeModel;

  @NonNull
  public final TextView bikeSummary;

  @NonNull
  public final LinearProgressIndicator fuelBar;

  @NonNull
  public final TextView fuelValue;

  @NonNull
  public final View liveDot;

  @NonNull
  public final TextView liveStatus;

  @NonNull
  public final TextView odoValue;

  @NonNull
  public final TextView ownerLabel;

  @NonNull
  public final GaugeView rpmGauge;

  @NonNull
  public final TextView rpmValue;

  @NonNull
  public final TextView speedUnit;

  @NonNull
  public final TextView speedValue;

  @NonNull
  public final TextView stateClock;

  @NonNull
  public final TextView stateDevice;

  @NonNull
  public final TextView stateEngine;

  @NonNull
  public final TextView stateTcs;

  @NonNull
  public final TextView tripAValue;

  @NonNull
  public final TextView tripBValue;

  @NonNull
  public final TextView voltState;

  @NonNull
  public final TextView voltValue;

  /**
   * Called only from bind once every lookup has returned a view, so no public field of a
   * constructed binding is null.
   */
  private ScreenLiveBinding(@NonNull ScrollView rootView, @NonNull ImageView bikeImage,
      @NonNull TextView bikeModel, @NonNull TextView bikeSummary,
      @NonNull LinearProgressIndicator fuelBar, @NonNull TextView fuelValue, @NonNull View liveDot,
      @NonNull TextView liveStatus, @NonNull TextView odoValue, @NonNull TextView ownerLabel,
      @NonNull GaugeView rpmGauge, @NonNull TextView rpmValue, @NonNull TextView speedUnit,
      @NonNull TextView speedValue, @NonNull TextView stateClock, @NonNull TextView stateDevice,
      @NonNull TextView stateEngine, @NonNull TextView stateTcs, @NonNull TextView tripAValue,
      @NonNull TextView tripBValue, @NonNull TextView voltState, @NonNull TextView voltValue) {
    this.rootView = rootView;
    this.bikeImage = bikeImage;
    this.bikeModel = bikeModel;
    this.bikeSummary = bikeSummary;
    this.fuelBar = fuelBar;
    this.fuelValue = fuelValue;
    this.liveDot = liveDot;
    this.liveStatus = liveStatus;
    this.odoValue = odoValue;
    this.ownerLabel = ownerLabel;
    this.rpmGauge = rpmGauge;
    this.rpmValue = rpmValue;
    this.speedUnit = speedUnit;
    this.speedValue = speedValue;
    this.stateClock = stateClock;
    this.stateDevice = stateDevice;
    this.stateEngine = stateEngine;
    this.stateTcs = stateTcs;
    this.tripAValue = tripAValue;
    this.tripBValue = tripBValue;
    this.voltState = voltState;
    this.voltValue = voltValue;
  }

  /**
   * Same object on each call; it is the view to attach when inflate did not add it to a parent.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the returned root is unattached and its layout_ attributes are not
   * applied until the caller places it.
   */
  @NonNull
  public static ScreenLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root instead of parent,
    // which bind needs; parent is still passed so layout parameters suited to it are created.
    View root = inflater.inflate(R.layout.screen_live, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the ScrollView root of screen_live; views are matched among its
   * descendants by id and type.
   */
  @NonNull
  public static ScreenLiveBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id for the error message.
    int id;
    // Each failed lookup breaks out of this block to the error path below it; the successful path
    // never leaves it, since it returns from within.
    missingId: {
      // Recording the id first means the value left in id after a break is the missing one, for
      // example bikeImage when the image view has been removed.
      id = R.id.bikeImage;
      ImageView bikeImage = ViewBindings.findChildViewById(rootView, id);
      if (bikeImage == null) {
        break missingId;
      }

      id = R.id.bikeModel;
      TextView bikeModel = ViewBindings.findChildViewById(rootView, id);
      if (bikeModel == null) {
        break missingId;
      }

      id = R.id.bikeSummary;
      TextView bikeSummary = ViewBindings.findChildViewById(rootView, id);
      if (bikeSummary == null) {
        break missingId;
      }

      id = R.id.fuelBar;
      LinearProgressIndicator fuelBar = ViewBindings.findChildViewById(rootView, id);
      if (fuelBar == null) {
        break missingId;
      }

      id = R.id.fuelValue;
      TextView fuelValue = ViewBindings.findChildViewById(rootView, id);
      if (fuelValue == null) {
        break missingId;
      }

      id = R.id.liveDot;
      View liveDot = ViewBindings.findChildViewById(rootView, id);
      if (liveDot == null) {
        break missingId;
      }

      id = R.id.liveStatus;
      TextView liveStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveStatus == null) {
        break missingId;
      }

      id = R.id.odoValue;
      TextView odoValue = ViewBindings.findChildViewById(rootView, id);
      if (odoValue == null) {
        break missingId;
      }

      id = R.id.ownerLabel;
      TextView ownerLabel = ViewBindings.findChildViewById(rootView, id);
      if (ownerLabel == null) {
        break missingId;
      }

      id = R.id.rpmGauge;
      // The gauge must be a GaugeView or subclass; a view of another class with this id causes a
      // ClassCastException at this assignment rather than the missing-view error.
      GaugeView rpmGauge = ViewBindings.findChildViewById(rootView, id);
      if (rpmGauge == null) {
        break missingId;
      }

      id = R.id.rpmValue;
      TextView rpmValue = ViewBindings.findChildViewById(rootView, id);
      if (rpmValue == null) {
        break missingId;
      }

      id = R.id.speedUnit;
      TextView speedUnit = ViewBindings.findChildViewById(rootView, id);
      if (speedUnit == null) {
        break missingId;
      }

      id = R.id.speedValue;
      TextView speedValue = ViewBindings.findChildViewById(rootView, id);
      if (speedValue == null) {
        break missingId;
      }

      id = R.id.stateClock;
      TextView stateClock = ViewBindings.findChildViewById(rootView, id);
      if (stateClock == null) {
        break missingId;
      }

      id = R.id.stateDevice;
      TextView stateDevice = ViewBindings.findChildViewById(rootView, id);
      if (stateDevice == null) {
        break missingId;
      }

      id = R.id.stateEngine;
      TextView stateEngine = ViewBindings.findChildViewById(rootView, id);
      if (stateEngine == null) {
        break missingId;
      }

      id = R.id.stateTcs;
      TextView stateTcs = ViewBindings.findChildViewById(rootView, id);
      if (stateTcs == null) {
        break missingId;
      }

      id = R.id.tripAValue;
      TextView tripAValue = ViewBindings.findChildViewById(rootView, id);
      if (tripAValue == null) {
        break missingId;
      }

      id = R.id.tripBValue;
      TextView tripBValue = ViewBindings.findChildViewById(rootView, id);
      if (tripBValue == null) {
        break missingId;
      }

      id = R.id.voltState;
      TextView voltState = ViewBindings.findChildViewById(rootView, id);
      if (voltState == null) {
        break missingId;
      }

      id = R.id.voltValue;
      TextView voltValue = ViewBindings.findChildViewById(rootView, id);
      if (voltValue == null) {
        break missingId;
      }

      // Only reached with all twenty-one views found; casting rootView to ScrollView here fails if
      // the layout's top element changes type.
      return new ScreenLiveBinding((ScrollView) rootView, bikeImage, bikeModel, bikeSummary,
          fuelBar, fuelValue, liveDot, liveStatus, odoValue, ownerLabel, rpmGauge, rpmValue,
          speedUnit, speedValue, stateClock, stateDevice, stateEngine, stateTcs, tripAValue,
          tripBValue, voltState, voltValue);
    }
    // getResourceName turns the remaining id into a readable package:id/name string, ending in
    // id/voltValue when only voltValue, which is checked last, is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends bind; callers never get a binding with some views unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
