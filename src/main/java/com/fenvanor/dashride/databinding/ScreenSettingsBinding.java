/*
 * Binds the settings screen layout to typed, non-null fields so callers reach each view without
 * their own lookups or casts. Callers get an instance from either inflate overload or from bind.
 * The inflate overloads build the view tree, optionally attach it to a parent, and then hand the
 * root to bind. bind finds each required child by ID, stops at the first one that is absent, and
 * otherwise passes the root and every found view to the private constructor. Once built, a binding
 * only hands out the views it was given; it holds no other state.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Immutable holder of one inflated settings view tree: every field is final and set once, and the
 * only way to obtain an instance is through bind, so a binding never exists with a null view.
 */
public final class ScreenSettingsBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the view it receives to ScrollView before storing it
   * here, and getRoot returns it unchanged.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView about;

  @NonNull
  public final MaterialCardView advancedCard;

  @NonNull
  public final TextView advancedTitle;

  @NonNull
  public final TextView appsStatus;

  @NonNull
  public final MaterialButton btAuto;

  @NonNull
  public final MaterialButton btBannerBottom;

  @NonNull
  public final MaterialButton btBannerL;

  @NonNull
  public final MaterialButton btBannerLeft;

  @NonNull
  public final MaterialButton btBannerM;

  @NonNull
  public final MaterialButton btBannerRight;

  @NonNull
  public final MaterialButton btBannerS;

  @NonNull
  public final MaterialButton btBannerTop;

  @NonNull
  public final MaterialButton btBannerXS;

  @NonNull
  public final MaterialButton btDark;

  @NonNull
  public final MaterialButton btLight;

  @NonNull
  public final MaterialButton btnMapReset;

  @NonNull
  public final MaterialButton btnTerms;

  @NonNull
  public final TextView hostStatus;

  @NonNull
  public final TextView lblText;

  @NonNull
  public final TextView lblTheme;

  @NonNull
  public final TextView lblTilt;

  @NonNull
  public final TextView lblZoom;

  @NonNull
  public final TextView licenseOwner;

  @NonNull
  public final ImageView mapPreview;

  @NonNull
  public final TextView mapPreviewCaption;

  @NonNull
  public final TextView notifStatus;

  @NonNull
  public final LinearLayout rowApps;

  @NonNull
  public final LinearLayout rowHost;

  @NonNull
  public final LinearLayout rowNotifAccess;

  @NonNull
  public final Slider slText;

  @NonNull
  public final Slider slTilt;

  @NonNull
  public final Slider slZoom;

  @NonNull
  public final LinearLayout supportCard;

  @NonNull
  public final MaterialSwitch sw3d;

  @NonNull
  public final MaterialSwitch swArrowCenter;

  @NonNull
  public final MaterialSwitch swCalls;

  @NonNull
  public final MaterialSwitch swEta;

  @NonNull
  public final MaterialSwitch swEtaRight;

  @NonNull
  public final MaterialSwitch swPcMode;

  @NonNull
  public final MaterialSwitch swPois;

  @NonNull
  public final MaterialButtonToggleGroup tgBannerH;

  @NonNull
  public final MaterialButtonToggleGroup tgBannerSize;

  @NonNull
  public final MaterialButtonToggleGroup tgBannerV;

  @NonNull
  public final MaterialButtonToggleGroup tgTheme;

  private ScreenSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView about,
      @NonNull MaterialCardView advancedCard, @NonNull TextView advancedTitle,
      @NonNull TextView appsStatus, @NonNull MaterialButton btAuto,
      @NonNull MaterialButton btBannerBottom, @NonNull MaterialButton btBannerL,
      @NonNull MaterialButton btBannerLeft, @NonNull MaterialButton btBannerM,
      @NonNull MaterialButton btBannerRight, @NonNull MaterialButton btBannerS,
      @NonNull MaterialButton btBannerTop, @NonNull MaterialButton btBannerXS,
      @NonNull MaterialButton btDark, @NonNull MaterialButton btLight,
      @NonNull MaterialButton btnMapReset, @NonNull MaterialButton btnTerms,
      @NonNull TextView hostStatus, @NonNull TextView lblText, @NonNull TextView lblTheme,
      @NonNull TextView lblTilt, @NonNull TextView lblZoom, @NonNull TextView licenseOwner,
      @NonNull ImageView mapPreview, @NonNull TextView mapPreviewCaption,
      @NonNull TextView notifStatus, @NonNull LinearLayout rowApps, @NonNull LinearLayout rowHost,
      @NonNull LinearLayout rowNotifAccess, @NonNull Slider slText, @NonNull Slider slTilt,
      @NonNull Slider slZoom, @NonNull LinearLayout supportCard, @NonNull MaterialSwitch sw3d,
      @NonNull MaterialSwitch swArrowCenter, @NonNull MaterialSwitch swCalls,
      @NonNull MaterialSwitch swEta, @NonNull MaterialSwitch swEtaRight,
      @NonNull MaterialSwitch swPcMode, @NonNull MaterialSwitch swPois,
      @NonNull MaterialButtonToggleGroup tgBannerH, @NonNull MaterialButtonToggleGroup tgBannerSize,
      @NonNull MaterialButtonToggleGroup tgBannerV, @NonNull MaterialButtonToggleGroup tgTheme) {
    // Plain field copies with no checks or side effects, so the order of these assignments has no
    // effect.
    this.rootView = rootView;
    this.about = about;
    this.advancedCard = advancedCard;
    this.advancedTitle = advancedTitle;
    this.appsStatus = appsStatus;
    this.btAuto = btAuto;
    this.btBannerBottom = btBannerBottom;
    this.btBannerL = btBannerL;
    this.btBannerLeft = btBannerLeft;
    this.btBannerM = btBannerM;
    this.btBannerRight = btBannerRight;
    this.btBannerS = btBannerS;
    this.btBannerTop = btBannerTop;
    this.btBannerXS = btBannerXS;
    this.btDark = btDark;
    this.btLight = btLight;
    this.btnMapReset = btnMapReset;
    this.btnTerms = btnTerms;
    this.hostStatus = hostStatus;
    this.lblText = lblText;
    this.lblTheme = lblTheme;
    this.lblTilt = lblTilt;
    this.lblZoom = lblZoom;
    this.licenseOwner = licenseOwner;
    this.mapPreview = mapPreview;
    this.mapPreviewCaption = mapPreviewCaption;
    this.notifStatus = notifStatus;
    this.rowApps = rowApps;
    this.rowHost = rowHost;
    this.rowNotifAccess = rowNotifAccess;
    this.slText = slText;
    this.slTilt = slTilt;
    this.slZoom = slZoom;
    this.supportCard = supportCard;
    this.sw3d = sw3d;
    this.swArrowCenter = swArrowCenter;
    this.swCalls = swCalls;
    this.swEta = swEta;
    this.swEtaRight = swEtaRight;
    this.swPcMode = swPcMode;
    this.swPois = swPois;
    this.tgBannerH = tgBannerH;
    this.tgBannerSize = tgBannerSize;
    this.tgBannerV = tgBannerV;
    this.tgTheme = tgTheme;
  }

  /**
   * Satisfies the ViewBinding contract with the narrower ScrollView type, so callers can use
   * scroll-specific methods without a cast; it returns the same root object that bind was given.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a detached tree: with no parent, the inflater has no parent from which to
   * build layout params for the root element. The caller must attach the result itself, for
   * example through setContentView or addView.
   */
  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attachment is requested, so the inflater always returns the
    // layout's own root rather than the parent. The parent is still handed over so the root's
    // layout attributes can be turned into params suited to that parent.
    View root = inflater.inflate(R.layout.screen_settings, parent, false);
    // Attachment happens here by hand, before bind runs. attachToParent set to true is only valid
    // with a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment; if a required view is missing, it throws with the root
    // already added to the parent.
    return bind(root);
  }

  /**
   * Usable on any already-inflated root of this layout, for example a view built by a fragment or
   * an adapter. The lookups run in a fixed order, and the first absent ID aborts the whole bind
   * with an exception.
   */
  @NonNull
  public static ScreenSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block and updated before each lookup, so after a break it still
    // holds the ID that failed and the throw below can name it.
    int id;
    // Labeled block used as a structured goto: any break missingId skips the rest of the lookups
    // and the return, and lands on the error path after the block.
    missingId: {
      id = R.id.about;
      // The lookup searches below rootView, not rootView itself. The result type is inferred from
      // the variable, so a view that has this ID but is of another class fails with a
      // ClassCastException here rather than returning null.
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.advancedCard;
      MaterialCardView advancedCard = ViewBindings.findChildViewById(rootView, id);
      if (advancedCard == null) {
        break missingId;
      }

      id = R.id.advancedTitle;
      TextView advancedTitle = ViewBindings.findChildViewById(rootView, id);
      if (advancedTitle == null) {
        break missingId;
      }

      id = R.id.appsStatus;
      TextView appsStatus = ViewBindings.findChildViewById(rootView, id);
      if (appsStatus == null) {
        break missingId;
      }

      id = R.id.btAuto;
      MaterialButton btAuto = ViewBindings.findChildViewById(rootView, id);
      if (btAuto == null) {
        break missingId;
      }

      id = R.id.btBannerBottom;
      MaterialButton btBannerBottom = ViewBindings.findChildViewById(rootView, id);
      if (btBannerBottom == null) {
        break missingId;
      }

      id = R.id.btBannerL;
      MaterialButton btBannerL = ViewBindings.findChildViewById(rootView, id);
      if (btBannerL == null) {
        break missingId;
      }

      id = R.id.btBannerLeft;
      MaterialButton btBannerLeft = ViewBindings.findChildViewById(rootView, id);
      if (btBannerLeft == null) {
        break missingId;
      }

      id = R.id.btBannerM;
      MaterialButton btBannerM = ViewBindings.findChildViewById(rootView, id);
      if (btBannerM == null) {
        break missingId;
      }

      id = R.id.btBannerRight;
      MaterialButton btBannerRight = ViewBindings.findChildViewById(rootView, id);
      if (btBannerRight == null) {
        break missingId;
      }

      id = R.id.btBannerS;
      MaterialButton btBannerS = ViewBindings.findChildViewById(rootView, id);
      if (btBannerS == null) {
        break missingId;
      }

      id = R.id.btBannerTop;
      MaterialButton btBannerTop = ViewBindings.findChildViewById(rootView, id);
      if (btBannerTop == null) {
        break missingId;
      }

      // The same find, check and break pattern repeats for every field. When adding a view to the
      // layout, a new step here, a new field and a new constructor argument must all be added to
      // keep them in step.
      id = R.id.btBannerXS;
      MaterialButton btBannerXS = ViewBindings.findChildViewById(rootView, id);
      if (btBannerXS == null) {
        break missingId;
      }

      id = R.id.btDark;
      MaterialButton btDark = ViewBindings.findChildViewById(rootView, id);
      if (btDark == null) {
        break missingId;
      }

      id = R.id.btLight;
      MaterialButton btLight = ViewBindings.findChildViewById(rootView, id);
      if (btLight == null) {
        break missingId;
      }

      id = R.id.btnMapReset;
      MaterialButton btnMapReset = ViewBindings.findChildViewById(rootView, id);
      if (btnMapReset == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.hostStatus;
      TextView hostStatus = ViewBindings.findChildViewById(rootView, id);
      if (hostStatus == null) {
        break missingId;
      }

      id = R.id.lblText;
      TextView lblText = ViewBindings.findChildViewById(rootView, id);
      if (lblText == null) {
        break missingId;
      }

      id = R.id.lblTheme;
      TextView lblTheme = ViewBindings.findChildViewById(rootView, id);
      if (lblTheme == null) {
        break missingId;
      }

      id = R.id.lblTilt;
      TextView lblTilt = ViewBindings.findChildViewById(rootView, id);
      if (lblTilt == null) {
        break missingId;
      }

      id = R.id.lblZoom;
      TextView lblZoom = ViewBindings.findChildViewById(rootView, id);
      if (lblZoom == null) {
        break missingId;
      }

      id = R.id.licenseOwner;
      TextView licenseOwner = ViewBindings.findChildViewById(rootView, id);
      if (licenseOwner == null) {
        break missingId;
      }

      id = R.id.mapPreview;
      ImageView mapPreview = ViewBindings.findChildViewById(rootView, id);
      if (mapPreview == null) {
        break missingId;
      }

      id = R.id.mapPreviewCaption;
      TextView mapPreviewCaption = ViewBindings.findChildViewById(rootView, id);
      if (mapPreviewCaption == null) {
        break missingId;
      }

      id = R.id.notifStatus;
      TextView notifStatus = ViewBindings.findChildViewById(rootView, id);
      if (notifStatus == null) {
        break missingId;
      }

      // Container rows are bound like any leaf view; the binding does not look inside them, so
      // their children are only reachable here if they have their own IDs and their own lookups.
      id = R.id.rowApps;
      LinearLayout rowApps = ViewBindings.findChildViewById(rootView, id);
      if (rowApps == null) {
        break missingId;
      }

      id = R.id.rowHost;
      LinearLayout rowHost = ViewBindings.findChildViewById(rootView, id);
      if (rowHost == null) {
        break missingId;
      }

      id = R.id.rowNotifAccess;
      LinearLayout rowNotifAccess = ViewBindings.findChildViewById(rootView, id);
      if (rowNotifAccess == null) {
        break missingId;
      }

      // For the Slider, MaterialSwitch and MaterialButtonToggleGroup lookups, the declared class
      // must match the layout element's class or a subclass of it, or the implicit cast fails at
      // runtime.
      id = R.id.slText;
      Slider slText = ViewBindings.findChildViewById(rootView, id);
      if (slText == null) {
        break missingId;
      }

      id = R.id.slTilt;
      Slider slTilt = ViewBindings.findChildViewById(rootView, id);
      if (slTilt == null) {
        break missingId;
      }

      id = R.id.slZoom;
      Slider slZoom = ViewBindings.findChildViewById(rootView, id);
      if (slZoom == null) {
        break missingId;
      }

      id = R.id.supportCard;
      LinearLayout supportCard = ViewBindings.findChildViewById(rootView, id);
      if (supportCard == null) {
        break missingId;
      }

      id = R.id.sw3d;
      MaterialSwitch sw3d = ViewBindings.findChildViewById(rootView, id);
      if (sw3d == null) {
        break missingId;
      }

      id = R.id.swArrowCenter;
      MaterialSwitch swArrowCenter = ViewBindings.findChildViewById(rootView, id);
      if (swArrowCenter == null) {
        break missingId;
      }

      id = R.id.swCalls;
      MaterialSwitch swCalls = ViewBindings.findChildViewById(rootView, id);
      if (swCalls == null) {
        break missingId;
      }

      id = R.id.swEta;
      MaterialSwitch swEta = ViewBindings.findChildViewById(rootView, id);
      if (swEta == null) {
        break missingId;
      }

      id = R.id.swEtaRight;
      MaterialSwitch swEtaRight = ViewBindings.findChildViewById(rootView, id);
      if (swEtaRight == null) {
        break missingId;
      }

      id = R.id.swPcMode;
      MaterialSwitch swPcMode = ViewBindings.findChildViewById(rootView, id);
      if (swPcMode == null) {
        break missingId;
      }

      id = R.id.swPois;
      MaterialSwitch swPois = ViewBindings.findChildViewById(rootView, id);
      if (swPois == null) {
        break missingId;
      }

      // Toggle groups and the buttons inside them are bound separately; nothing here links a group
      // to its buttons, so that relationship comes only from the layout's nesting.
      id = R.id.tgBannerH;
      MaterialButtonToggleGroup tgBannerH = ViewBindings.findChildViewById(rootView, id);
      if (tgBannerH == null) {
        break missingId;
      }

      id = R.id.tgBannerSize;
      MaterialButtonToggleGroup tgBannerSize = ViewBindings.findChildViewById(rootView, id);
      if (tgBannerSize == null) {
        break missingId;
      }

      id = R.id.tgBannerV;
      MaterialButtonToggleGroup tgBannerV = ViewBindings.findChildViewById(rootView, id);
      if (tgBannerV == null) {
        break missingId;
      }

      // Last required lookup. Falling through this check means every earlier lookup also
      // succeeded, since each failure breaks out of the block.
      id = R.id.tgTheme;
      MaterialButtonToggleGroup tgTheme = ViewBindings.findChildViewById(rootView, id);
      if (tgTheme == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast assumes the layout's root element is a
      // ScrollView; a root of another type fails here with a ClassCastException even though all
      // child IDs were found.
      return new ScreenSettingsBinding((ScrollView) rootView, about, advancedCard, advancedTitle,
          appsStatus, btAuto, btBannerBottom, btBannerL, btBannerLeft, btBannerM, btBannerRight,
          btBannerS, btBannerTop, btBannerXS, btDark, btLight, btnMapReset, btnTerms, hostStatus,
          lblText, lblTheme, lblTilt, lblZoom, licenseOwner, mapPreview, mapPreviewCaption,
          notifStatus, rowApps, rowHost, rowNotifAccess, slText, slTilt, slZoom, supportCard, sw3d,
          swArrowCenter, swCalls, swEta, swEtaRight, swPcMode, swPois, tgBannerH, tgBannerSize,
          tgBannerV, tgTheme);
    }
    // Runs only after a break. getResourceName turns the numeric ID into its full
    // package:type/entry name. For example, if the lblZoom lookup failed, id still holds
    // R.id.lblZoom, so the message ends with that resource's full name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never have to null-check the binding
    // or its fields. The failure surfaces at bind time, naming the one ID that was checked first
    // and found missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
