/*
 * Holds a numeric type tag and one untyped target, and implements many unrelated callback
 * interfaces on top of that pair, so each method casts target to the class its role expects.
 * Constructors choose both the tag and the target: a ContentInfo builder or ContentInfo, an
 * InputContentInfo, text-view helpers, a view overlay, an application context, a StepViews, a
 * connection pool or a header list. Only onChanged, onApplyInsets and toString switch on the tag.
 * Every other method assumes the instance was built with a matching target, and a mismatch
 * surfaces as a ClassCastException. The header methods treat target as one flat list of
 * alternating names and values.
 */
package app.compat;

import app.ui.MainScreenController;
import app.ui.DeferredTask;
import app.ui.DashboardBinder;
import app.ui.MainActivityAction;
import app.ui.ScanResultHandler;
import app.ui.ConnectionSheet;
import app.ui.NavigationMapController;
import app.ui.DispatchRunnable;

import app.ui2.FormBinding;
import app.ui2.SettingsBinding;
import app.ui2.DashboardBinding;
import app.ui2.ConnectBinding;

import app.bike.BikeConnection;
import app.bike.BikeState;

import app.download.LicenseRemote;

import app.launcher.AppDrawerFinder;

import app.dashride.util.BackgroundTasks;

import sheet.BottomSheetDialog;
import sheet.ContentInfoApi;
import sheet.EdgeToEdgeCallback;

import core.ConnectorDialogs;
import core.ContentInfoAccess;
import core.ContentInfoBuilder;
import core.ContentInfoWrapper;
import core.DismissListener;
import core.PanelRegistry;
import core.StepViews;
import core.WindowInsetsWrapper;

import observe.AppCheckedListener;

import http.HeaderList;

import accessibility.ViewCommand;
import emoji.MetadataLoader;
import emoji.NamedThreadFactory;
import extras.DefaultExtras;
import menu.MenuCallback;
import menu.MenuModel;
import navbar.ItemSelectedListener;
import navbar.NavigationBar;
import pool.ConnectionPoolImpl;
import runtime.ClassReference;
import runtime.Intrinsics;
import runtime.Reflection;
import state.StateReducer;
import text.StringUtils;
import textview.TextViewHelper;
import util.FileStore;
import util.MathUtils;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.fenvanor.dashride.R;
import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.MainActivity;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CompatDelegate implements ConnectorDialogs, StateReducer, AppCheckedListener, ViewCommand, ContentInfoAccess, ContentInfoBuilder, MenuCallback, MetadataLoader {

    /**
     * Set by the constructor. onChanged, onApplyInsets and toString branch on it; the other
     * methods ignore it.
     */
    public int type;
    /**
     * Role-dependent delegate. Its runtime class must match the methods later called on this
     * instance, because each of them casts it without checking.
     */
    public Object target;

    /**
     * Tag 8 wraps a ContentInfo builder made from the clip and the int passed in. setFlags,
     * setExtras, setLinkUri and build then cast target back to that builder.
     */
    public CompatDelegate(ClipData clipData, int i) {
        this.type = 8;
        this.target = ContentInfoApi.createBuilder(clipData, i);
    }

    /**
     * Tag 9 wraps an existing ContentInfo for the getters and toString. The getClass call makes a
     * null argument throw NullPointerException here rather than later.
     */
    public CompatDelegate(ContentInfo contentInfo) {
        this.type = 9;
        contentInfo.getClass();
        this.target = contentInfo;
    }

    /**
     * Tag 12: a non-null obj that is not an InputContentInfo fails at this cast instead of later
     * in requestPermission.
     */
    public CompatDelegate(Object obj) {
        this.type = 12;
        this.target = (InputContentInfo) obj;
    }

    public CompatDelegate(EditText editText) {
        this.type = 22;
        FileStore.checkNotNull(editText, "editText cannot be null");
        this.target = new AppDrawerFinder(editText);
    }

    public CompatDelegate(TextView textView) {
        this.type = 23;
        FileStore.checkNotNull(textView, "textView cannot be null");
        this.target = new TextViewHelper(textView);
    }

    /**
     * Both branches use tag 11. From API 30 the target is a DismissListener holding the view;
     * below that it is a nested tag-10 CompatDelegate holding the view, so callers must not assume
     * one target class.
     */
    public CompatDelegate(View view) {
        this.type = 11;
        if (Build.VERSION.SDK_INT >= 30) {
            DismissListener dismissListener = new DismissListener(10, view);
            dismissListener.view = view;
            this.target = dismissListener;
            return;
        }
        this.target = new CompatDelegate(10, view);
    }

    public CompatDelegate(ViewGroup viewGroup) {
        this.type = 17;
        this.target = viewGroup.getOverlay();
    }

    public CompatDelegate(Context context) {
        this.type = 21;
        this.target = context.getApplicationContext();
    }

    /**
     * Also tag 11, but the DismissListener gets a null view and has the given controller stored on
     * it.
     */
    public CompatDelegate(WindowInsetsController windowInsetsController) {
        this.type = 11;
        DismissListener dismissListener = new DismissListener(10, null);
        dismissListener.controller = windowInsetsController;
        this.target = dismissListener;
    }

    /**
     * Tag 27 pairs the store and factory with empty default creation extras in a StepViews, which
     * getViewModel then queries.
     */
    public CompatDelegate(ViewModelStore store, ViewModelProvider.Factory factory) {
        this.type = 27;
        DefaultExtras extras = DefaultExtras.EMPTY;
        Intrinsics.checkNotNull(store, "store");
        Intrinsics.checkNotNull(extras, "defaultCreationExtras");
        this.target = new StepViews(store, factory, extras);
    }

    /**
     * The int becomes the tag. 24 creates a connection pool on BackgroundTasks with minutes as its
     * time unit. 25 creates the header list with an initial capacity of 20 strings, which is 10
     * name/value pairs before it grows. Any other value leaves target null.
     */
    public CompatDelegate(int i) {
        this.type = i;
        switch (i) {
            case 24:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                Intrinsics.checkNotNull(timeUnit, "timeUnit");
                this.target = new ConnectionPoolImpl(BackgroundTasks.INSTANCE, timeUnit);
                break;
            case 25:
                this.target = new ArrayList(20);
                break;
            default:
                break;
        }
    }

    /**
     * Generic form for roles whose target is supplied directly, such as onChanged, onApplyInsets,
     * perform and showSoftInput.
     */
    public CompatDelegate(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    /**
     * The ContentInfo accessors below need the tag-9 form; on any other target their cast throws.
     */
    @Override
    public final ClipData getClip() {
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public final ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    @Override
    public final int getFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public final int getSource() {
        return ((ContentInfo) this.target).getSource();
    }

    /**
     * Builds the platform ContentInfo and wraps it in a new tag-9 delegate, so the result supports
     * the getters above.
     */
    @Override
    public final ContentInfoWrapper build() {
        return new ContentInfoWrapper(new CompatDelegate(((ContentInfo.Builder) this.target).build()));
    }

    /**
     * Like setLinkUri and setFlags, this needs the tag-8 builder form.
     */
    @Override
    public final void setExtras(Bundle bundle) {
        ContentInfoApi.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public final void setLinkUri(Uri uri) {
        ContentInfoApi.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public final void onMenuModeChange(MenuModel menuModel) {
    }

    /**
     * Treats target as a NavigationBar and forwards the selection to MainActivity through its
     * listener, which must be a ScanResultHandler. It shows exactly one of the dashboard, settings
     * and connect pages for the chosen item. For connect and settings it also refreshes the
     * settings summary. It then adjusts the action panel, re-renders the current bike state and
     * returns false.
     */
    @Override
    public final boolean onMenuItemSelected(MenuModel menuModel, MenuItem menuItem) {
        NavigationBar navigationBar = (NavigationBar) this.target;
        navigationBar.getClass();
        ItemSelectedListener listener = navigationBar.selectedListener;
        // With no listener, the selection is reported as not handled and nothing changes.
        if (listener == null) {
            return false;
        }
        ScanResultHandler scanResultHandler = (ScanResultHandler) listener;
        MainActivity mainActivity = scanResultHandler.activity;
        int i = MainActivity.START_TAB;
        Intrinsics.checkNotNull(mainActivity, "this$0");
        Intrinsics.checkNotNull(menuItem, "item");
        FormBinding formBinding = mainActivity.binding;
        // Every read of binding and of the controllers throws if MainActivity has not initialised
        // them yet, so this handler may only run after the activity is set up.
        if (formBinding == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        DashboardBinding dashboardBinding = (DashboardBinding) formBinding.dashboardPage;
        // Visibility 0 is VISIBLE and 8 is GONE. For example, selecting the map item hides all
        // three pages.
        dashboardBinding.scrollRoot.setVisibility(menuItem.getItemId() == R.id.nav_dash ? 0 : 8);
        FormBinding formBinding2 = mainActivity.binding;
        if (formBinding2 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        SettingsBinding settingsBinding = (SettingsBinding) formBinding2.settingsPage;
        settingsBinding.scrollRoot.setVisibility(menuItem.getItemId() == R.id.nav_settings ? 0 : 8);
        FormBinding formBinding3 = mainActivity.binding;
        if (formBinding3 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        ConnectBinding connectBinding = (ConnectBinding) formBinding3.connectPage;
        connectBinding.scrollRoot.setVisibility(menuItem.getItemId() == R.id.nav_connect ? 0 : 8);
        LicenseRemote.logInfo("Pantalla", "pestaña " + menuItem.getTitle());
        SystemClock.uptimeMillis();
        if (menuItem.getItemId() == R.id.nav_connect || menuItem.getItemId() == R.id.nav_settings) {
            SettingsScreen settingsScreen = mainActivity.settingsController;
            if (settingsScreen == null) {
                Intrinsics.throwUninitialized("settings");
                throw null;
            }
            settingsScreen.updateSummary();
        }
        FormBinding formBinding4 = mainActivity.binding;
        if (formBinding4 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        ((LinearLayout) formBinding4.actionPanel).setVisibility(menuItem.getItemId() != R.id.nav_map ? 0 : 8);
        int itemId = menuItem.getItemId();
        // Picks the scroll root of the page just shown. The map item yields null, which counts as
        // scroll offset 0.
        View view = itemId == R.id.nav_dash ? dashboardBinding.scrollRoot : itemId == R.id.nav_settings ? settingsBinding.scrollRoot : itemId == R.id.nav_connect ? connectBinding.scrollRoot : null;
        // The action panel stays visible only while the shown page is scrolled near its top.
        boolean atTop = (view != null ? view.getScrollY() : 0) < 48 * mainActivity.getResources().getDisplayMetrics().density;
        FormBinding formBinding5 = mainActivity.binding;
        if (formBinding5 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        LinearLayout actionPanel = (LinearLayout) formBinding5.actionPanel;
        // Alpha and clickability follow the same test, so a transparent panel cannot take taps.
        // The translation is reset to 0 either way.
        actionPanel.setAlpha(atTop ? 1.0f : 0.0f);
        actionPanel.setTranslationY(0.0f);
        actionPanel.setClickable(atTop);
        BikeConnection bikeConnection = BikeConnection.INSTANCE;
        BikeConnection.mapVisible = menuItem.getItemId() == R.id.nav_settings;
        BikeConnection.navigating = menuItem.getItemId() == R.id.nav_settings;
        SystemClock.uptimeMillis();
        FormBinding formBinding6 = mainActivity.binding;
        if (formBinding6 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        ((BottomNavigationView) formBinding6.navBar).post(new MainActivityAction(mainActivity, 3));
        // Pushes the latest bike state into the live and dash controllers so the newly shown page
        // is current.
        BikeState bikeState = (BikeState) BikeConnection.stateRef.getValue();
        DashboardBinder dashboardBinder = mainActivity.liveController;
        if (dashboardBinder == null) {
            Intrinsics.throwUninitialized("live");
            throw null;
        }
        dashboardBinder.renderState(bikeState);
        MainScreenController mainScreenController = mainActivity.dashController;
        if (mainScreenController == null) {
            Intrinsics.throwUninitialized("dash");
            throw null;
        }
        mainScreenController.updateState(bikeState);
        FormBinding formBinding7 = mainActivity.binding;
        if (formBinding7 == null) {
            Intrinsics.throwUninitialized("b");
            throw null;
        }
        ((LinearLayout) formBinding7.container).getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(1, mainActivity));
        return false;
    }

    /**
     * Observer callback whose meaning depends on the tag. Tag 1 refreshes an AndroidAutoActivity.
     * Tag 2 re-reads the current bike state for a MainScreenController. Any other tag treats
     * target as MainActivity and pushes the new state to each of its controllers.
     */
    @Override
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 1: {
                BikeState bikeState = (BikeState) obj;
                int i = AndroidAutoActivity.STABILITY;
                ((AndroidAutoActivity) this.target).refresh();
                return;
            }
            case 2: {
                ((Boolean) obj).getClass();
                BikeState bikeState = (BikeState) BikeConnection.stateRef.getValue();
                ((MainScreenController) this.target).updateState(bikeState);
                return;
            }
            // Updates run in order: drive, dash, live, the settings subtitle, then the connection
            // sheet. A controller that is still uninitialised throws and stops the updates after
            // it.
            default: {
                BikeState bikeState = (BikeState) obj;
                MainActivity mainActivity = (MainActivity) this.target;
                NavigationMapController navigationMapController = mainActivity.driveController;
                if (navigationMapController == null) {
                    Intrinsics.throwUninitialized("drive");
                    throw null;
                }
                navigationMapController.applyState(bikeState, false);
                MainScreenController mainScreenController = mainActivity.dashController;
                if (mainScreenController == null) {
                    Intrinsics.throwUninitialized("dash");
                    throw null;
                }
                mainScreenController.updateState(bikeState);
                DashboardBinder dashboardBinder = mainActivity.liveController;
                if (dashboardBinder == null) {
                    Intrinsics.throwUninitialized("live");
                    throw null;
                }
                dashboardBinder.renderState(bikeState);
                SettingsScreen settingsScreen = mainActivity.settingsController;
                if (settingsScreen == null) {
                    Intrinsics.throwUninitialized("settings");
                    throw null;
                }
                SettingsBinding settingsBinding = (SettingsBinding) settingsScreen.binding;
                // The subtitle changes only while the settings page is visible. Navigation wins
                // over the connected flag, so a connected bike that is navigating shows the
                // navigation text.
                if (settingsBinding.scrollRoot.getVisibility() == 0) {
                    String subtitle = bikeState.navigation != null ? "Vista previa del tablero · navegación en curso"
                            : bikeState.connected ? "Vista previa del tablero · los cambios se ven al instante en la moto"
                            : "Vista previa del tablero · los cambios se ven al instante";
                    settingsBinding.previewSubtitle.setText(subtitle);
                }
                ConnectionSheet connectionSheet = mainActivity.connectionController;
                if (connectionSheet == null) {
                    Intrinsics.throwUninitialized("conn");
                    throw null;
                }
                connectionSheet.render(bikeState);
                return;
            }
        }
    }

    /**
     * Dismiss action for a SwipeDismissBehavior target. If the behavior accepts the view, it
     * slides the view one full width sideways, makes it transparent, notifies any listener and
     * returns true; otherwise it returns false.
     */
    @Override
    public final boolean perform(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.target;
        if (!swipeDismissBehavior.canSwipeDismissView(view)) {
            return false;
        }
        WeakHashMap weakHashMap = PanelRegistry.views;
        boolean rtl = view.getLayoutDirection() == 1;
        int direction = swipeDismissBehavior.swipeDirection;
        // Direction 0 in a right-to-left layout, or 1 in a left-to-right layout, moves the view
        // left by its width; every other combination moves it right. For example, a 300 px view
        // with direction 1 in left-to-right shifts by -300.
        view.offsetLeftAndRight((direction == 0 && rtl) || (direction == 1 && !rtl) ? -view.getWidth() : view.getWidth());
        view.setAlpha(0.0f);
        if (swipeDismissBehavior.listener != null) {
            swipeDismissBehavior.listener.onDismiss(view);
        }
        return true;
    }

    @Override
    public final void setFlags(int i) {
        ContentInfoApi.setFlags((ContentInfo.Builder) this.target, i);
    }

    /**
     * Only tag 9 prints the wrapped ContentInfo; other tags fall back to the default object text.
     */
    @Override
    public final String toString() {
        switch (this.type) {
            case 9:
                return "ContentInfoCompat{" + ((ContentInfo) this.target) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Needs the tag-12 form.
     */
    public final void requestPermission() {
        ((InputContentInfo) this.target).requestPermission();
    }

    /**
     * Treats target as a View and does nothing if it is null. A text editor, or any view in edit
     * mode, takes focus itself; otherwise the currently focused view in its window is used,
     * falling back to the content root. Work is posted only if that view has window focus.
     */
    public final void showSoftInput() {
        View view = (View) this.target;
        if (view == null) {
            return;
        }
        View focused;
        if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
            focused = view.getRootView().findFocus();
        } else {
            view.requestFocus();
            focused = view;
        }
        if (focused == null) {
            focused = view.getRootView().findViewById(android.R.id.content);
        }
        if (focused != null && focused.hasWindowFocus()) {
            focused.post(new DispatchRunnable(6, focused));
        }
    }

    /**
     * Tag 0 handles insets for a CoordinatorLayout; any other tag handles them for a
     * BottomSheetDialog. Both paths return the insets unchanged.
     */
    @Override
    public final WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper insets) {
        switch (this.type) {
            case 0:
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
                // Insets equal to the last ones are ignored, so layout is requested only when they
                // change.
                if (!Objects.equals(coordinatorLayout.mLastInsets, insets)) {
                    coordinatorLayout.mLastInsets = insets;
                    // A positive top inset turns on the status-bar background. The layout skips
                    // drawing only when it has neither that nor a background.
                    boolean drawStatusBar = insets.getSystemWindowInsetTop() > 0;
                    coordinatorLayout.mDrawStatusBarBackground = drawStatusBar;
                    coordinatorLayout.setWillNotDraw(!drawStatusBar && coordinatorLayout.getBackground() == null);
                    if (!insets.impl.isConsumed()) {
                        int childCount = coordinatorLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View childAt = coordinatorLayout.getChildAt(i);
                            WeakHashMap weakHashMap = PanelRegistry.views;
                            if (childAt.getFitsSystemWindows() && ((CoordinatorLayoutParams) childAt.getLayoutParams()).behavior != null && insets.impl.isConsumed()) {
                                break;
                            }
                        }
                    }
                    coordinatorLayout.requestLayout();
                    break;
                }
                break;
            default:
                // Removes the previous edge-to-edge callback before adding one built from the new
                // insets, so repeated inset passes do not stack callbacks on the behavior.
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) this.target;
                EdgeToEdgeCallback previousCallback = bottomSheetDialog.edgeToEdgeCallback;
                if (previousCallback != null) {
                    bottomSheetDialog.behavior.callbacks.remove(previousCallback);
                }
                EdgeToEdgeCallback newCallback = new EdgeToEdgeCallback(bottomSheetDialog.sheetContainer, insets);
                bottomSheetDialog.edgeToEdgeCallback = newCallback;
                newCallback.applyToWindow(bottomSheetDialog.getWindow());
                BottomSheetBehavior bottomSheetBehavior = bottomSheetDialog.behavior;
                EdgeToEdgeCallback currentCallback = bottomSheetDialog.edgeToEdgeCallback;
                ArrayList arrayList = bottomSheetBehavior.callbacks;
                if (!arrayList.contains(currentCallback)) {
                    arrayList.add(currentCallback);
                    break;
                }
                break;
        }
        return insets;
    }

    /**
     * Runs loading on a single worker thread created on demand. With zero core threads and core
     * timeout allowed, the thread ends after 15 idle seconds. The DeferredTask also receives the
     * executor.
     */
    @Override
    public final void load(MathUtils mathUtils) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer");
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new DeferredTask(this, mathUtils, threadPoolExecutor, 1));
    }

    /**
     * Tag-25 form. Appends the name and the trimmed value as two consecutive entries, which keeps
     * the list at even length. Duplicate names are kept.
     */
    public final void addHeader(String name, String value) {
        Intrinsics.checkNotNull(name, "name");
        Intrinsics.checkNotNull(value, "value");
        ArrayList list = (ArrayList) this.target;
        list.add(name);
        list.add(StringUtils.trim(value).toString());
    }

    /**
     * toArray copies the flat name/value list, so later additions to this delegate do not change
     * the array handed to HeaderList.
     */
    public final HeaderList buildHeaders() {
        return new HeaderList((String[]) ((ArrayList) this.target).toArray(new String[0]));
    }

    /**
     * Builds the default key from the class name as the Kotlin class reference resolves it, then
     * asks the StepViews target for that key.
     */
    public final ViewModel getViewModel(Class cls) {
        ClassReference reference = Reflection.getKotlinClass(cls);
        Class jClass = reference.jClass;
        Intrinsics.checkNotNull(jClass, "jClass");
        boolean anonymousClass = jClass.isAnonymousClass();
        String name = null;
        // Local and anonymous classes get no name and are rejected below.
        if (!anonymousClass && !jClass.isLocalClass()) {
            boolean array = jClass.isArray();
            HashMap classNames = ClassReference.classNames;
            // An array of primitives maps through classNames plus an Array suffix; any other array
            // becomes kotlin.Array. A non-array class uses its mapped name or falls back to its
            // canonical name.
            if (array) {
                Class componentType = jClass.getComponentType();
                if (componentType.isPrimitive()) {
                    String primitiveName = (String) classNames.get(componentType.getName());
                    if (primitiveName != null) {
                        name = primitiveName.concat("Array");
                    }
                }
                if (name == null) {
                    name = "kotlin.Array";
                }
            } else {
                name = (String) classNames.get(jClass.getName());
                if (name == null) {
                    name = jClass.getCanonicalName();
                }
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels".toString());
        }
        // For example, a class resolving to a.B is looked up under
        // androidx.lifecycle.ViewModelProvider.DefaultKey:a.B.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(name);
        return ((StepViews) this.target).get(reference, key);
    }

    // Entries are stored as name/value pairs, so both items of a matching pair are removed.
    public final void removeAll(String name) {
        // Only even indices are compared, so a value that equals name never matches. The
        // comparison ignores case.
        int i = 0;
        while (true) {
            ArrayList list = (ArrayList) this.target;
            if (i >= list.size()) {
                return;
            }
            if (name.equalsIgnoreCase((String) list.get(i))) {
                list.remove(i);
                list.remove(i);
                // Stepping back 2 before the +2 re-examines the same index, which now holds the
                // next pair. For example, [a,1,A,2,b,3] with name a leaves [b,3].
                i -= 2;
            }
            i += 2;
        }
    }
}
