/*
 * Holds typed references to the views of the screen_drive layout, whose root is a FrameLayout, so
 * callers reach each one without looking up ids. Either inflate overload creates the layout and
 * hands its root to bind, which finds every required descendant by id and passes them all to the
 * private constructor. Code that already has an inflated root can call bind directly. A missing
 * view stops bind with a NullPointerException naming the first absent id, and a view of the wrong
 * class fails with a ClassCastException. The instance holds no state beyond these final
 * references.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.fenvanor.dashride.ui.ManeuverView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.maplibre.android.maps.MapView;

public final class ScreenDriveBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the root to FrameLayout, so a layout
   * whose top element is another view type fails at that cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView bikeBar;

  @NonNull
  public final MaterialButton bikeBarConnect;

  @NonNull
  public final View bikeBarDot;

  @NonNull
  public final TextView bikeBarText;

  @NonNull
  public final FrameLayout bikeChip;

  @NonNull
  public final View bikeDot;

  @NonNull
  public final MapView map;

  @NonNull
  public final MaterialCardView navBanner;

  @NonNull
  public final MaterialCardView navBar;

  @NonNull
  public final TextView navDistance;

  @NonNull
  public final TextView navEta;

  @NonNull
  public final MaterialButton navExit;

  @NonNull
  public final ManeuverView navIcon;

  @NonNull
  public final TextView navRemaining;

  @NonNull
  public final ImageButton navSettings;

  @NonNull
  public final ImageButton navSimulate;

  @NonNull
  public final TextView navStreet;

  @NonNull
  public final TextView previewAddress;

  @NonNull
  public final ImageButton previewClose;

  @NonNull
  public final TextView previewInfo;

  @NonNull
  public final TextView previewName;

  @NonNull
  public final MaterialCardView previewSheet;

  @NonNull
  public final MaterialButton previewStart;

  @NonNull
  public final TextView previewTime;

  @NonNull
  public final FloatingActionButton recenter;

  @NonNull
  public final TextView rerouting;

  @NonNull
  public final ProgressBar routing;

  @NonNull
  public final MaterialCardView searchCard;

  @NonNull
  public final ImageButton searchClear;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final RecyclerView suggestions;

  @NonNull
  public final MaterialCardView suggestionsCard;

  /**
   * Private, so instances come only from bind, which calls it after all thirty-three lookups
   * returned non-null; every public field is therefore non-null and callers need no null checks.
   */
  private ScreenDriveBinding(@NonNull FrameLayout rootView, @NonNull MaterialCardView bikeBar,
      @NonNull MaterialButton bikeBarConnect, @NonNull View bikeBarDot,
      @NonNull TextView bikeBarText, @NonNull FrameLayout bikeChip, @NonNull View bikeDot,
      @NonNull MapView map, @NonNull MaterialCardView navBanner, @NonNull MaterialCardView navBar,
      @NonNull TextView navDistance, @NonNull TextView navEta, @NonNull MaterialButton navExit,
      @NonNull ManeuverView navIcon, @NonNull TextView navRemaining,
      @NonNull ImageButton navSettings, @NonNull ImageButton navSimulate, @NonNull TextView navStreet,
      @NonNull TextView previewAddress, @NonNull ImageButton previewClose,
      @NonNull TextView previewInfo, @NonNull TextView previewName,
      @NonNull MaterialCardView previewSheet, @NonNull MaterialButton previewStart,
      @NonNull TextView previewTime, @NonNull FloatingActionButton recenter,
      @NonNull TextView rerouting, @NonNull ProgressBar routing,
      @NonNull MaterialCardView searchCard, @NonNull ImageButton searchClear,
      @NonNull ImageView searchIcon, @NonNull EditText searchInput, @NonNull RecyclerView suggestions,
      @NonNull MaterialCardView suggestionsCard) {
    this.rootView = rootView;
    this.bikeBar = bikeBar;
    this.bikeBarConnect = bikeBarConnect;
    this.bikeBarDot = bikeBarDot;
    this.bikeBarText = bikeBarText;
    this.bikeChip = bikeChip;
    this.bikeDot = bikeDot;
    this.map = map;
    this.navBanner = navBanner;
    this.navBar = navBar;
    this.navDistance = navDistance;
    this.navEta = navEta;
    this.navExit = navExit;
    this.navIcon = navIcon;
    this.navRemaining = navRemaining;
    this.navSettings = navSettings;
    this.navSimulate = navSimulate;
    this.navStreet = navStreet;
    this.previewAddress = previewAddress;
    this.previewClose = previewClose;
    this.previewInfo = previewInfo;
    this.previewName = previewName;
    this.previewSheet = previewSheet;
    this.previewStart = previewStart;
    this.previewTime = previewTime;
    this.recenter = recenter;
    this.rerouting = rerouting;
    this.routing = routing;
    this.searchCard = searchCard;
    this.searchClear = searchClear;
    this.searchIcon = searchIcon;
    this.searchInput = searchInput;
    this.suggestions = suggestions;
    this.suggestionsCard = suggestionsCard;
  }

  /**
   * Returns the same root object on every call, the one the caller must add to a window or parent
   * when inflate ran without attaching.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container and the returned root is detached until the caller places it.
   */
  @NonNull
  public static ScreenDriveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Creates the layout and binds it in one step; attachToParent decides whether the root is also
   * added to parent.
   */
  @NonNull
  public static ScreenDriveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching because LayoutInflater would then return parent
    // rather than the layout's root, and bind must receive the root; passing parent still lets
    // layout parameters be built for that container.
    View root = inflater.inflate(R.layout.screen_drive, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly; a
    // null parent here ends in a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in a fixed order and builds the binding only when
   * all are found; rootView must be the root of a screen_drive layout whose top element is a
   * FrameLayout.
   */
  @NonNull
  public static ScreenDriveBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id for the error message.
    int id;
    // The labelled block gives one exit for every failed lookup: a break skips the constructor
    // call and falls through to the error code after the block, while success returns from inside
    // it.
    missingId: {
      // The id is stored before each lookup so that, when a break fires, id still holds the one
      // not found; with bikeBar absent, the error names bikeBar.
      id = R.id.bikeBar;
      // findChildViewById searches the descendants of rootView, not rootView itself, and its
      // generic result is cast to the declared type, so a view with this id but another class
      // throws ClassCastException instead of breaking out.
      MaterialCardView bikeBar = ViewBindings.findChildViewById(rootView, id);
      if (bikeBar == null) {
        break missingId;
      }

      id = R.id.bikeBarConnect;
      MaterialButton bikeBarConnect = ViewBindings.findChildViewById(rootView, id);
      if (bikeBarConnect == null) {
        break missingId;
      }

      id = R.id.bikeBarDot;
      View bikeBarDot = ViewBindings.findChildViewById(rootView, id);
      if (bikeBarDot == null) {
        break missingId;
      }

      id = R.id.bikeBarText;
      TextView bikeBarText = ViewBindings.findChildViewById(rootView, id);
      if (bikeBarText == null) {
        break missingId;
      }

      id = R.id.bikeChip;
      FrameLayout bikeChip = ViewBindings.findChildViewById(rootView, id);
      if (bikeChip == null) {
        break missingId;
      }

      id = R.id.bikeDot;
      View bikeDot = ViewBindings.findChildViewById(rootView, id);
      if (bikeDot == null) {
        break missingId;
      }

      id = R.id.map;
      // Lookup order decides which id is reported when several are absent: with both map and
      // searchInput missing, bind stops at map and searchInput is never checked.
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.navBanner;
      MaterialCardView navBanner = ViewBindings.findChildViewById(rootView, id);
      if (navBanner == null) {
        break missingId;
      }

      id = R.id.navBar;
      MaterialCardView navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.navDistance;
      TextView navDistance = ViewBindings.findChildViewById(rootView, id);
      if (navDistance == null) {
        break missingId;
      }

      id = R.id.navEta;
      TextView navEta = ViewBindings.findChildViewById(rootView, id);
      if (navEta == null) {
        break missingId;
      }

      id = R.id.navExit;
      MaterialButton navExit = ViewBindings.findChildViewById(rootView, id);
      if (navExit == null) {
        break missingId;
      }

      id = R.id.navIcon;
      // navIcon is typed as ManeuverView, so the element with this id must be that class or a
      // subclass, or the cast fails here.
      ManeuverView navIcon = ViewBindings.findChildViewById(rootView, id);
      if (navIcon == null) {
        break missingId;
      }

      id = R.id.navRemaining;
      TextView navRemaining = ViewBindings.findChildViewById(rootView, id);
      if (navRemaining == null) {
        break missingId;
      }

      id = R.id.navSettings;
      ImageButton navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navSimulate;
      ImageButton navSimulate = ViewBindings.findChildViewById(rootView, id);
      if (navSimulate == null) {
        break missingId;
      }

      id = R.id.navStreet;
      TextView navStreet = ViewBindings.findChildViewById(rootView, id);
      if (navStreet == null) {
        break missingId;
      }

      id = R.id.previewAddress;
      TextView previewAddress = ViewBindings.findChildViewById(rootView, id);
      if (previewAddress == null) {
        break missingId;
      }

      id = R.id.previewClose;
      ImageButton previewClose = ViewBindings.findChildViewById(rootView, id);
      if (previewClose == null) {
        break missingId;
      }

      id = R.id.previewInfo;
      TextView previewInfo = ViewBindings.findChildViewById(rootView, id);
      if (previewInfo == null) {
        break missingId;
      }

      id = R.id.previewName;
      TextView previewName = ViewBindings.findChildViewById(rootView, id);
      if (previewName == null) {
        break missingId;
      }

      id = R.id.previewSheet;
      MaterialCardView previewSheet = ViewBindings.findChildViewById(rootView, id);
      if (previewSheet == null) {
        break missingId;
      }

      id = R.id.previewStart;
      MaterialButton previewStart = ViewBindings.findChildViewById(rootView, id);
      if (previewStart == null) {
        break missingId;
      }

      id = R.id.previewTime;
      TextView previewTime = ViewBindings.findChildViewById(rootView, id);
      if (previewTime == null) {
        break missingId;
      }

      id = R.id.recenter;
      FloatingActionButton recenter = ViewBindings.findChildViewById(rootView, id);
      if (recenter == null) {
        break missingId;
      }

      id = R.id.rerouting;
      TextView rerouting = ViewBindings.findChildViewById(rootView, id);
      if (rerouting == null) {
        break missingId;
      }

      id = R.id.routing;
      ProgressBar routing = ViewBindings.findChildViewById(rootView, id);
      if (routing == null) {
        break missingId;
      }

      id = R.id.searchCard;
      MaterialCardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.searchClear;
      ImageButton searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchIcon;
      ImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.suggestions;
      RecyclerView suggestions = ViewBindings.findChildViewById(rootView, id);
      if (suggestions == null) {
        break missingId;
      }

      id = R.id.suggestionsCard;
      MaterialCardView suggestionsCard = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsCard == null) {
        break missingId;
      }

      // Reached only after the last lookup succeeds; the cast of rootView here is the point where
      // a root that is not a FrameLayout fails.
      return new ScreenDriveBinding((FrameLayout) rootView, bikeBar, bikeBarConnect, bikeBarDot,
          bikeBarText, bikeChip, bikeDot, map, navBanner, navBar, navDistance, navEta, navExit,
          navIcon, navRemaining, navSettings, navSimulate, navStreet, previewAddress, previewClose, previewInfo,
          previewName, previewSheet, previewStart, previewTime, recenter, rerouting, routing,
          searchCard, searchClear, searchIcon, searchInput, suggestions, suggestionsCard);
    }
    // Runs only after a break; getResourceName turns the numeric id into its package:id/name form,
    // so a missing map view is reported with a name ending in id/map.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the message to the caller; no partial binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
