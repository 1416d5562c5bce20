/*
 * Packs many small, unrelated helpers into one class, with each instance taking a single role
 * whose state lives in the two untyped fields primary and secondary. The roles shown here include:
 * forwarding window insets, attaching click spans to text, scanning laid-out children against
 * parent bounds, and keeping an int slot array alongside a list of position entries. Others track
 * per-view pre and post records in a pooled map, wrap an action-mode callback for an action bar,
 * parse a ConstraintSet from XML, pad overlay bounds, post results through a Handler, and pair
 * ints with float stops. The constructor fixes which objects the fields hold, and each method
 * works only when that matches the types it casts to. Some methods create or replace a field's
 * object, so the fields are not final.
 */
package app.launcher;

import app.ui.BackgroundTask;

import app.compat.ResultCallback;
import app.compat.SettingsScreen;

import app.bike.AndroidAutoSession;
import app.bike.ImageData;
import app.bike.NavigationApp;

import app.download.LicenseRemote;

import viewcompat.HolderInfo;
import viewcompat.InsetsListener;
import viewcompat.ViewCompat;
import viewcompat.ViewGroupCompat;
import viewcompat.ViewPropertyAnimatorCompat;
import viewcompat.WindowInsetsCompat;

import spans.ClickSpan;
import spans.SpanSpec;
import spans.SpannableHolder;
import spans.SpannableSource;

import insets.InsetsApplier;
import insets.InsetsSnapshot;

import recycler.GapEntry;
import recycler.LayoutHelper;
import recycler.ViewBoundsRect;
import recycler.ViewInfo;
import recycler.ViewKey;

import appcompat.ActionBarDelegate;
import appcompat.ViewAnimListener;

import factory.SpanOwner;

import actionmode.ActionMode;
import actionmode.ActionModeCallback;

import menus.MenuBuilder;

import requests.PostAction;
import requests.PostRequest;
import tasks.ActionTask;

import overlay.OverlayInsets;

import util.sparse.ObjectMap;
import util.sparse.SparseLongMap;

import tuples.AudioParams;
import tuples.Failure;
import tuples.Pair;

import helpers.MathUtils;
import ranges.IntRange;
import regex.MatchGroups;
import runtime.Intrinsics;
import results.Results;
import bounds.Bound;
import errors.UnhandledCase;
import tracking.BikeStatusTracker;
import edittext.DynamicLayoutHack;
import edittext.TextWatcherAdapter;

import constraint.Constraint;
import constraint.ConstraintSet;
import constraint.CustomAttribute;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance serves one role, chosen by its constructor and recorded in kind. Every method
 * casts primary and secondary to the types its own role stores. Calling a method meant for another
 * role fails with ClassCastException, or with NullPointerException where that constructor left a
 * field null. The app's own role (kind 15, finding an app on the Android Auto screen) stands in
 * app.launcher.AppGridFinder.
 */
public final class AppDrawerFinder implements InsetsListener, SpannableSource, ActionModeCallback {
    /**
     * Only toString branches on kind; every other method trusts the caller to have built the
     * instance with the matching constructor.
     */
    public final int kind;
    /**
     * Role-specific object; ensureCapacity, insertGap and applyInputSpan may replace it with a new
     * object.
     */
    public Object primary;
    /**
     * Role-specific companion object; getViewList creates it on demand, and clearSlots sets it to
     * null.
     */
    public Object secondary;

    /**
     * Sets kind and nothing else, leaving both fields null; getViewList and applyInputSpan build
     * their primary or secondary object on first use, while most other methods would fail on the
     * null fields.
     */
    public AppDrawerFinder(int index, boolean max) {
        this.kind = index;
    }

    // Counts the groups of groupSize that the given number of items fills.
    public static int countChunks(int count, int groupSize) {
        // current counts items in the group still being filled, and groups counts closed ones; for
        // a positive groupSize the result equals count / groupSize, e.g. (7, 3) closes groups at
        // items 3 and 6, leaves current at 1 and returns 2, so a partial group is not counted.
        int current = 0;
        int groups = 0;
        for (int item = 0; item < count; item++) {
            if (++current == groupSize) {
                groups++;
                current = 0;
            } else if (current > groupSize) {
                groups++;
                current = 1;
            }
        }
        // With a positive groupSize current is below groupSize here, so nothing is added; with
        // groupSize 0 one more group is added, e.g. (3, 0) gives 4 and (0, 0) gives 1.
        return current + 1 > groupSize ? groups + 1 : groups;
    }

    /**
     * Hands the applier a fresh copy of the stored snapshot, so whatever apply does to its
     * argument, the values held in secondary stay the same for the next insets pass.
     */
    @Override // viewcompat.InsetsListener
    public WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        InsetsSnapshot insetsSnapshot2 = new InsetsSnapshot();
        InsetsSnapshot insetsSnapshot3 = (InsetsSnapshot) this.secondary;
        insetsSnapshot2.start = insetsSnapshot3.start;
        insetsSnapshot2.top = insetsSnapshot3.top;
        insetsSnapshot2.end = insetsSnapshot3.end;
        insetsSnapshot2.bottom = insetsSnapshot3.bottom;
        return ((InsetsApplier) this.primary).apply(view, windowInsetsCompat, insetsSnapshot2);
    }

    /**
     * Builds the MatchGroups view once, with this instance as its owner, and caches it in
     * secondary; later calls return the same object.
     */
    public List getViewList() {
        if (((MatchGroups) this.secondary) == null) {
            this.secondary = new MatchGroups(this);
        }
        MatchGroups matchGroups = (MatchGroups) this.secondary;
        Intrinsics.checkNotNull(matchGroups);
        return matchGroups;
    }

    /**
     * Null until the first applyInputSpan call that gets past the flag check creates the holder.
     */
    @Override // spans.SpannableSource
    public Object getSpannableText() {
        return (SpannableHolder) this.primary;
    }

    @Override // spans.SpannableSource
    public boolean applyInputSpan(CharSequence text, int start, int end, SpanSpec inputSpan) {
        // A span spec with bit 4 set is accepted without adding any span; every path reports true.
        if ((inputSpan.flags & 4) > 0) {
            return true;
        }
        // Only the first text seen is wrapped: a Spannable is used directly, any other
        // CharSequence is copied into a SpannableString, and later calls add their spans to that
        // same holder whatever text they pass.
        if (((SpannableHolder) this.primary) == null) {
            this.primary = new SpannableHolder(text instanceof Spannable ? (Spannable) text : new SpannableString(text));
        }
        ((SpanOwner) this.secondary).getClass();
        ((SpannableHolder) this.primary).setSpan(new ClickSpan(inputSpan), start, end, 33);
        return true;
    }

    /**
     * Walks children from startIndex toward endIndex, endIndex excluded, one step at a time in
     * either direction; (0, 3) checks 0, 1, 2 and (3, 0) checks 3, 2, 1, and equal indices check
     * nothing and return null. A child passing the lowerBoundBit test is returned at once.
     * Otherwise the last child passing the upperBoundBit test is returned as a fallback, and a
     * zero bit skips that test. The one ViewBoundsRect in secondary is overwritten for each child.
     */
    public View findViewInRange(int startIndex, int endIndex, int lowerBoundBit, int upperBoundBit) {
        LayoutHelper layoutHelper = (LayoutHelper) this.primary;
        int parentStart = layoutHelper.getParentStart();
        int parentEnd = layoutHelper.getParentEnd();
        int direction = endIndex > startIndex ? 1 : -1;
        View view = null;
        for (int index = startIndex; index != endIndex; index += direction) {
            View child = layoutHelper.getChildAt(index);
            int childStart = layoutHelper.getChildStart(child);
            int childEnd = layoutHelper.getChildEnd(child);
            ViewBoundsRect viewBoundsRect = (ViewBoundsRect) this.secondary;
            viewBoundsRect.parentStart = parentStart;
            viewBoundsRect.parentEnd = parentEnd;
            viewBoundsRect.childStart = childStart;
            viewBoundsRect.childEnd = childEnd;
            if (lowerBoundBit != 0) {
                viewBoundsRect.flags = lowerBoundBit;
                if (viewBoundsRect.matches()) {
                    return child;
                }
            }
            if (upperBoundBit != 0) {
                viewBoundsRect.flags = upperBoundBit;
                if (viewBoundsRect.matches()) {
                    view = child;
                }
            }
        }
        return view;
    }

    /**
     * Clears the run of slots from position to the next recorded entry and returns the index just
     * past it, or -1 when there is no array or position is past its end.
     */
    public int removeOrdered(int position) {
        int found;
        int[] slots = (int[]) this.primary;
        if (slots == null || position >= slots.length) {
            return -1;
        }
        Object obj = this.secondary;
        if (obj != null) {
            List entries = (List) this.secondary;
            GapEntry gapEntry = null;
            // Searches from the end for an entry at exactly position and drops the first one
            // found.
            int index = entries.size() - 1;
            while (true) {
                if (index < 0) {
                    break;
                }
                GapEntry candidate = (GapEntry) ((List) this.secondary).get(index);
                if (candidate.position == position) {
                    gapEntry = candidate;
                    break;
                }
                index--;
            }
            if (gapEntry != null) {
                ((List) this.secondary).remove(gapEntry);
            }
            // Takes the first remaining entry, in list order, at or after position; it is removed
            // as well, and its position becomes the last slot to clear.
            List remaining = (List) this.secondary;
            int size = remaining.size();
            int next = 0;
            while (true) {
                if (next < size) {
                    if (((GapEntry) remaining.get(next)).position >= position) {
                        found = next;
                        break;
                    }
                    next++;
                } else {
                    found = -1;
                    break;
                }
            }
            if (found != -1) {
                GapEntry nextEntry = (GapEntry) ((List) this.secondary).get(found);
                ((List) this.secondary).remove(found);
                found = nextEntry.position;
            }
        } else {
            found = -1;
        }
        // E.g. 10 slots and entries at 2 and 5, removeOrdered(2): entry 2 is dropped, entry 5 is
        // taken, slots 2 to 5 become -1 and the call returns 6; with no such entry, everything
        // from position to the end is cleared and the array length is returned.
        if (found != -1) {
            int min = Math.min(found + 1, ((int[]) this.primary).length);
            Arrays.fill((int[]) this.primary, position, min, -1);
            return min;
        }
        int[] allSlots = (int[]) this.primary;
        Arrays.fill(allSlots, position, allSlots.length, -1);
        return ((int[]) this.primary).length;
    }

    /**
     * Same bounds setup as findViewInRange, but with one fixed flag mask, for a single view; it
     * overwrites the shared ViewBoundsRect.
     */
    public boolean isViewInSnapRange(View view) {
        LayoutHelper layoutHelper = (LayoutHelper) this.primary;
        int parentStart = layoutHelper.getParentStart();
        int parentEnd = layoutHelper.getParentEnd();
        int childStart = layoutHelper.getChildStart(view);
        int childEnd = layoutHelper.getChildEnd(view);
        ViewBoundsRect viewBoundsRect = (ViewBoundsRect) this.secondary;
        viewBoundsRect.parentStart = parentStart;
        viewBoundsRect.parentEnd = parentEnd;
        viewBoundsRect.childStart = childStart;
        viewBoundsRect.childEnd = childEnd;
        viewBoundsRect.flags = 24579;
        return viewBoundsRect.matches();
    }

    /**
     * Clears bit 1 of the record's flags, since -2 keeps every other bit; a key with no record is
     * ignored.
     */
    public void clearAppearFlag(ViewKey viewKey) {
        ViewInfo viewInfo = (ViewInfo) ((ObjectMap) this.primary).getOrDefault(viewKey, null);
        if (viewInfo == null) {
            return;
        }
        viewInfo.flags &= -2;
    }

    /**
     * Every slot goes back to -1 while the array keeps its grown length, and the entry list is
     * dropped entirely, so removeOrdered and the gap methods then see no entries.
     */
    public void clearSlots() {
        int[] slots = (int[]) this.primary;
        if (slots != null) {
            Arrays.fill(slots, -1);
        }
        this.secondary = null;
    }

    /**
     * Only primary is cleared; the second SparseIntArray keeps its contents.
     */
    public void clearSparse() {
        ((SparseIntArray) this.primary).clear();
    }

    @Override // actionmode.ActionModeCallback
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return ((ActionModeCallback) this.primary).onActionItemClicked(actionMode, menuItem);
    }

    @Override // actionmode.ActionModeCallback
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Insets on the sub-decor are requested before the wrapped callback creates the mode.
        ActionBarDelegate actionBarDelegate = (ActionBarDelegate) this.secondary;
        ViewGroup viewGroup = actionBarDelegate.subDecor;
        WeakHashMap weakHashMap = ViewCompat.animators;
        ViewGroupCompat.requestApplyInsets(viewGroup);
        return ((ActionModeCallback) this.primary).onCreateActionMode(actionMode, menu);
    }

    @Override // actionmode.ActionModeCallback
    public void onDestroyActionMode(ActionMode actionMode) {
        ((ActionModeCallback) this.primary).onDestroyActionMode(actionMode);
        ActionBarDelegate actionBarDelegate = (ActionBarDelegate) this.secondary;
        // Removes any pending popup-show callback so the popup is not shown after the mode has
        // ended.
        if (actionBarDelegate.modePopup != null) {
            actionBarDelegate.window.getDecorView().removeCallbacks(actionBarDelegate.showPopupRunnable);
        }
        if (actionBarDelegate.modeView != null) {
            // A fade still running is cancelled before a new fade to alpha 0 replaces it, so the
            // two cannot both drive the view's alpha.
            ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = actionBarDelegate.fadeAnimator;
            if (viewPropertyAnimatorCompat != null) {
                viewPropertyAnimatorCompat.cancel();
            }
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(actionBarDelegate.modeView);
            animator.alpha(0.0f);
            actionBarDelegate.fadeAnimator = animator;
            animator.setListener(new ViewAnimListener(2, this));
        }
        // Clearing actionMode before requesting insets and refreshing means both steps see that no
        // mode is active.
        actionBarDelegate.actionMode = null;
        ViewGroup viewGroup = actionBarDelegate.subDecor;
        WeakHashMap weakHashMap = ViewCompat.animators;
        ViewGroupCompat.requestApplyInsets(viewGroup);
        actionBarDelegate.refreshState();
    }

    @Override // actionmode.ActionModeCallback
    public boolean onPrepareActionMode(ActionMode actionMode, MenuBuilder menuBuilder) {
        return ((ActionModeCallback) this.primary).onPrepareActionMode(actionMode, menuBuilder);
    }

    /**
     * Reads one ConstraintSet element and stores it in the SparseArray in secondary under the view
     * id from the element's first attribute named id. Without such an attribute the loop ends
     * without storing anything or moving the parser.
     */
    public void parseConstraintSet(Context context, XmlResourceParser xml) {
        ConstraintSet copy = new ConstraintSet();
        int attributeCount = xml.getAttributeCount();
        int index = 0;
        while (index < attributeCount) {
            if (!"id".equals(xml.getAttributeName(index))) {
                index++;
                continue;
            }
            String attributeValue = xml.getAttributeValue(index);
            int identifier;
            // A reference such as "@id/name" is resolved by the text after the first slash;
            // Resources.getIdentifier gives 0, not -1, for an unknown name, so the numeric
            // fallback below runs only for values without a slash.
            if (attributeValue.contains("/")) {
                String substring = attributeValue.substring(attributeValue.indexOf(47) + 1);
                identifier = context.getResources().getIdentifier(substring, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            if (identifier == -1) {
                // Parses everything after the first character as the id, e.g. "@123" gives 123; a
                // value of one character only logs an error and keeps -1 as the key.
                if (attributeValue.length() > 1) {
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            try {
                int eventType = xml.getEventType();
                Constraint constraint = null;
                // Starts at the parser's current event instead of advancing first, and runs until
                // END_DOCUMENT (1) or a closing ConstraintSet tag; START_DOCUMENT (0) events are
                // skipped.
                for (; eventType != 1; eventType = xml.next()) {
                    if (eventType != 0) {
                        // Default 3 is the PropertySet section, so only the names listed below
                        // pick another section, and the start-tag names are matched
                        // case-sensitively.
                        int section = 3;
                        if (eventType != 2) {
                            if (eventType == 3) {
                                String name = xml.getName();
                                if ("ConstraintSet".equals(name)) {
                                    break;
                                }
                                // A closing Constraint, Guideline or Barrier tag, matched ignoring
                                // case, stores the built constraint by its view id and starts afresh.
                                if (name.equalsIgnoreCase("Constraint") || name.equalsIgnoreCase("Guideline") || name.equalsIgnoreCase("Barrier")) {
                                    copy.constraints.put(constraint.viewId, constraint);
                                    constraint = null;
                                }
                            }
                        } else {
                            String name2 = xml.getName();
                            switch (name2) {
                                case "Layout":
                                    section = 5;
                                    break;
                                case "Motion":
                                    section = 6;
                                    break;
                                case "PropertySet":
                                    break;
                                case "Transform":
                                    section = 4;
                                    break;
                                case "Guideline":
                                    section = 1;
                                    break;
                                case "Barrier":
                                    section = 2;
                                    break;
                                case "CustomAttribute":
                                    section = 7;
                                    break;
                                case "Constraint":
                                    section = 0;
                                    break;
                                default:
                                    section = -1;
                                    break;
                            }
                            // Constraint, Guideline and Barrier start a new Constraint; the other
                            // known sections fill a part of the current one and throw, with the
                            // XML line number, when no Constraint is open, and unknown tags (-1)
                            // are ignored.
                            switch (section) {
                                case 0:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    break;
                                case 1:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    constraint.layout.guideline = true;
                                    break;
                                case 2:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    constraint.layout.helperType = 1;
                                    break;
                                case 3:
                                    if (constraint != null) {
                                        constraint.propertySet.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 4:
                                    if (constraint != null) {
                                        constraint.transform.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 5:
                                    if (constraint != null) {
                                        constraint.layout.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 6:
                                    if (constraint != null) {
                                        constraint.motion.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 7:
                                    if (constraint != null) {
                                        CustomAttribute.parse(context, xml, constraint.customAttributes);
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                default:
                                    break;
                            }
                        }
                    } else {
                        xml.getName();
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ((SparseArray) this.secondary).put(identifier, copy);
            break;
        }
    }

    /**
     * action must be 4 (pre) or 8 (post), the bits that mark which infos a record holds;
     * putPostInfo sets 8. Returns that info and clears its bit, or returns null without changes
     * when the key is absent or the bit is not set. Any other action whose bits are set throws
     * IllegalArgumentException.
     */
    public HolderInfo popInfo(ViewKey entity, int action) {
        ObjectMap objectMap = (ObjectMap) this.primary;
        int index = objectMap.indexOfKey(entity);
        if (index < 0) {
            return null;
        }
        ViewInfo viewInfo = (ViewInfo) objectMap.valueAt(index);
        if (viewInfo != null && (viewInfo.flags & action) != 0) {
            int remaining = (~action) & viewInfo.flags;
            viewInfo.flags = remaining;
            HolderInfo holderInfo;
            if (action == 4) {
                holderInfo = viewInfo.preInfo;
            } else if (action == 8) {
                holderInfo = viewInfo.postInfo;
            } else {
                throw new IllegalArgumentException("Must provide flag PRE or POST");
            }
            // 12 is both info bits; e.g. flags 12, popping 4 leaves 8 and keeps the record, and
            // popping 8 afterwards leaves 0, removes the entry and returns the record to the pool
            // with its references cleared.
            if ((remaining & 12) == 0) {
                objectMap.removeAt(index);
                viewInfo.flags = 0;
                viewInfo.preInfo = null;
                viewInfo.postInfo = null;
                ViewInfo.pool.release(viewInfo);
            }
            return holderInfo;
        }
        return null;
    }

    /**
     * Reuses the key's record or takes one from the pool; a second call replaces the earlier post
     * info.
     */
    public void putPostInfo(ViewKey entity, HolderInfo info) {
        ObjectMap objectMap = (ObjectMap) this.primary;
        ViewInfo viewInfo = (ViewInfo) objectMap.getOrDefault(entity, null);
        if (viewInfo == null) {
            viewInfo = ViewInfo.obtain();
            objectMap.put(entity, viewInfo);
        }
        viewInfo.postInfo = info;
        viewInfo.flags |= 8;
    }

    /**
     * Ensures index length is valid. A first call allocates max(length, 10) + 1 slots, e.g. 11 for
     * ensureCapacity(3). Later growth doubles from the current length until it exceeds length,
     * e.g. 10 slots and ensureCapacity(25) go to 20, then 40. Old values are copied and new slots
     * are filled with -1.
     */
    public void ensureCapacity(int length) {
        int newLength;
        int[] slots = (int[]) this.primary;
        if (slots == null) {
            int max = Math.max(length, 10);
            int[] created = new int[max + 1];
            this.primary = created;
            Arrays.fill(created, -1);
        } else if (length >= slots.length) {
            for (newLength = slots.length; newLength <= length; newLength *= 2) {
            }
            int[] grown = new int[newLength];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            this.primary = grown;
            Arrays.fill(grown, slots.length, grown.length, -1);
        }
    }

    /**
     * Only acts when the array exists and position lies inside it.
     */
    public void insertGap(int position, int count) {
        int[] slots = (int[]) this.primary;
        if (slots == null || position >= slots.length) {
            return;
        }
        int end = position + count;
        // Grows the array so index end exists, keeping the shifted range below inside it.
        ensureCapacity(end);
        int[] grown = (int[]) this.primary;
        // Shifts slots right by count, and the last count slots fall off; e.g. 11 slots,
        // insertGap(2, 3) moves slots 2..7 to 5..10 and sets 2..4 to -1, while an entry at 4 moves
        // to 7.
        System.arraycopy(grown, position, grown, end, (grown.length - position) - count);
        Arrays.fill((int[]) this.primary, position, end, -1);
        Object obj = this.secondary;
        if (obj != null) {
            List list = (List) obj;
            for (int index = list.size() - 1; index >= 0; index--) {
                GapEntry gapEntry = (GapEntry) ((List) this.secondary).get(index);
                int entryPosition = gapEntry.position;
                if (entryPosition >= position) {
                    gapEntry.position = entryPosition + count;
                }
            }
        }
    }

    /**
     * Only acts when the array exists and position lies inside it.
     */
    public void removeGap(int position, int count) {
        int[] slots = (int[]) this.primary;
        if (slots == null || position >= slots.length) {
            return;
        }
        int end = position + count;
        // Grows so index end exists, keeping the copy source starting at end inside the array.
        ensureCapacity(end);
        int[] grown = (int[]) this.primary;
        // Shifts slots left by count and sets the freed tail to -1; e.g. 11 slots, removeGap(2, 3)
        // moves 5..10 to 2..7 and clears 8..10.
        System.arraycopy(grown, end, grown, position, (grown.length - position) - count);
        int[] shifted = (int[]) this.primary;
        Arrays.fill(shifted, shifted.length - count, shifted.length, -1);
        Object obj = this.secondary;
        if (obj != null) {
            List list = (List) obj;
            // Entries inside the removed range [position, end) are dropped, and later ones move
            // down by count, e.g. 6 becomes 3 for removeGap(2, 3); the backward walk lets
            // remove(index) run without skipping entries.
            for (int index = list.size() - 1; index >= 0; index--) {
                GapEntry gapEntry = (GapEntry) ((List) this.secondary).get(index);
                int entryPosition = gapEntry.position;
                if (entryPosition >= position) {
                    if (entryPosition < end) {
                        ((List) this.secondary).remove(index);
                    } else {
                        gapEntry.position = entryPosition - count;
                    }
                }
            }
        }
    }

    public void removeInfo(ViewKey entity) {
        // Scans from the end for a value that is this exact key object, by reference, and deletes
        // only the first match.
        SparseLongMap sparseLongMap = (SparseLongMap) this.secondary;
        int index = sparseLongMap.size() - 1;
        while (true) {
            if (index < 0) {
                break;
            } else if (entity == sparseLongMap.valueAt(index)) {
                // Mark the slot deleted; the map compacts itself later.
                Object[] values = sparseLongMap.values;
                Object obj = values[index];
                Object obj2 = SparseLongMap.DELETED;
                if (obj != obj2) {
                    values[index] = obj2;
                    sparseLongMap.garbage = true;
                }
                break;
            } else {
                index--;
            }
        }
        // The record leaves the map and, with its flags and infos cleared, goes back to the pool
        // so it holds no references while pooled.
        ViewInfo viewInfo = (ViewInfo) ((ObjectMap) this.primary).remove(entity);
        if (viewInfo != null) {
            viewInfo.flags = 0;
            viewInfo.preInfo = null;
            viewInfo.postInfo = null;
            ViewInfo.pool.release(viewInfo);
        }
    }

    /**
     * Keeps the four given values as raw bounds, then adds the matching padding side to each:
     * bounds (0, 0, 100, 50) with padding (4, 2, 4, 2) become (4, 2, 104, 52).
     */
    public void setPaddedBounds(int width, int height, int childWidth, int childHeight) {
        OverlayInsets overlayInsets = (OverlayInsets) this.secondary;
        overlayInsets.bounds.set(width, height, childWidth, childHeight);
        Rect rect = overlayInsets.padding;
        OverlayInsets.setBounds(overlayInsets, width + rect.left, height + rect.top, childWidth + rect.right, childHeight + rect.bottom);
    }

    /**
     * Code 0 posts an ActionTask carrying the request's value, and any other code posts a
     * PostAction carrying the code; either way the callback runs later on the handler's thread,
     * not inside this call.
     */
    public void postResult(PostRequest postRequest) {
        int code = postRequest.code;
        Handler handler = (Handler) this.secondary;
        ResultCallback callback = (ResultCallback) this.primary;
        if (code == 0) {
            handler.post(new ActionTask(callback, 4, postRequest.value));
        } else {
            handler.post(new PostAction(callback, code, 0));
        }
    }

    /**
     * Only kind 2 prints its two fields as lower and upper bounds; every other kind uses
     * Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 2:
                return "Bounds{lower=" + (Bound) this.primary + " upper=" + (Bound) this.secondary + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Kind 12 gets the key-to-record map plus the SparseLongMap used by popInfo, putPostInfo,
     * removeInfo and clearAppearFlag; every other kind gets two SparseIntArrays, of which
     * clearSparse empties only the first.
     */
    public AppDrawerFinder(int i) {
        this.kind = i;
        switch (i) {
            case 12:
                this.primary = new ObjectMap();
                this.secondary = new SparseLongMap();
                return;
            default:
                this.primary = new SparseIntArray();
                this.secondary = new SparseIntArray();
                return;
        }
    }

    /**
     * Kind 8: the action-mode methods cast secondary to the delegate and primary to the wrapped
     * callback.
     */
    public AppDrawerFinder(ActionBarDelegate actionBarDelegate, SettingsScreen settingsScreen) {
        this.kind = 8;
        this.secondary = actionBarDelegate;
        this.primary = settingsScreen;
    }

    /**
     * Kind 14: primary stays null, and only setPaddedBounds uses this role.
     */
    public AppDrawerFinder(OverlayInsets overlayInsets) {
        this.kind = 14;
        this.secondary = overlayInsets;
    }

    /**
     * Kind 0: two ints paired with stops at 0 and 1.
     */
    public AppDrawerFinder(int first, int second) {
        this.kind = 0;
        this.primary = new int[]{first, second};
        this.secondary = new float[]{0.0f, 1.0f};
    }

    /**
     * Kind 0: three ints paired with stops at 0, 0.5 and 1.
     */
    public AppDrawerFinder(int first, int second, int third) {
        this.kind = 0;
        this.primary = new int[]{first, second, third};
        this.secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Sizes both arrays from colors, so positions needs at least as many elements, and each
     * element must unbox to Integer or Float respectively.
     */
    public AppDrawerFinder(ArrayList colors, ArrayList positions) {
        this.kind = 0;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = (Integer) colors.get(i);
            ((float[]) this.secondary)[i] = (Float) positions.get(i);
        }
    }

    /**
     * Kind 11: the single ViewBoundsRect created here is reused by findViewInRange and
     * isViewInSnapRange.
     */
    public AppDrawerFinder(LayoutHelper layoutHelper) {
        this.kind = 11;
        this.primary = layoutHelper;
        ViewBoundsRect viewBoundsRect = new ViewBoundsRect();
        viewBoundsRect.flags = 0;
        this.secondary = viewBoundsRect;
    }

    /**
     * Kind 6: attaches a watcher to the EditText and installs a shared editable factory. The
     * factory is created once per process under a lock, with the null check repeated inside the
     * lock so that two threads cannot both create it. Its ChangeWatcher class is looked up without
     * initialising it, and a failed lookup is swallowed, leaving that field unset.
     */
    public AppDrawerFinder(EditText editText) {
        this.kind = 6;
        this.primary = editText;
        TextWatcherAdapter textWatcherAdapter = new TextWatcherAdapter(editText);
        this.secondary = textWatcherAdapter;
        editText.addTextChangedListener(textWatcherAdapter);
        if (DynamicLayoutHack.instance == null) {
            Object obj = DynamicLayoutHack.lock;
            synchronized (obj) {
                if (DynamicLayoutHack.instance == null) {
                    DynamicLayoutHack dynamicLayoutHack = new DynamicLayoutHack();
                    try {
                        DynamicLayoutHack.changeWatcher = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, DynamicLayoutHack.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    DynamicLayoutHack.instance = dynamicLayoutHack;
                }
            }
        }
        editText.setEditableFactory(DynamicLayoutHack.instance);
    }

    /**
     * Kind 3: input only goes to a null check, primary holds the matcher, and secondary stays null
     * until getViewList creates its MatchGroups.
     */
    public AppDrawerFinder(Matcher matcher, String str) {
        this.kind = 3;
        Intrinsics.checkNotNullParameter(str, "input");
        this.primary = matcher;
    }

    /**
     * Takes kind and both objects from the caller, who must pass the types that kind's methods
     * cast to.
     */
    public AppDrawerFinder(Object obj, int i, Object obj2) {
        this.kind = i;
        this.primary = obj;
        this.secondary = obj2;
    }
}
