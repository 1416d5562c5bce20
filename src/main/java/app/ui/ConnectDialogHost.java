/*
 * Drives a bottom-sheet connection panel for a paired motorcycle and, separately, resolves tint
 * lists for drawable resource ids. The four-argument constructor inflates the sheet, checks that
 * each required child view exists, builds the dialog from a theme style and wires the click
 * listeners. applyState then pushes each BikeState into the status label on the main form and,
 * when the dialog is showing, into the sheet interior. The no-argument constructor instead fills
 * the same Object fields with int arrays of drawable ids, which resolveColorStateList reads as
 * groups, so an instance is only usable for the methods matching the constructor that built it.
 * The static helpers build pressed and focused tint lists, tint a drawable in place and assemble a
 * three-layer progress drawable.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import app.bike.BikeDevice;
import app.bike.BikeState;
import app.bike.ConnectionMode;
import app.color.ColorBlender;
import app.color.ColorResources;
import app.color.ColorStates;
import app.dashride.util.DashRideUtils;
import app.theme.DrawableProvider;
import app.theme.ThemeColors;
import app.theme.TintUtils;
import app.ui2.FormBinding;
import app.ui2.SheetBinding;
import app.util.ArrayUtils;
import app.util.FileStore;
import app.util.MathUtils;

import com.fenvanor.dashride.ui.MainActivity;
import com.fenvanor.dashride.ui.hud.HaloView;
import com.google.android.material.button.MaterialButton;

import java.io.Serializable;
import java.util.List;

/**
 * Tablero de estado de conexión + ventana de control de la motocicleta, en un diálogo
 * deslizable (bottom sheet).
 */
public final class ConnectDialogHost {

    /**
     * Fields are typed Object because the two constructors store different things: the
     * four-argument one keeps the activity, form binding, sheet binding and dialog here, while the
     * no-argument one keeps int arrays of drawable ids.
     */
    public final Object activity;
    public final Object action;
    public final Object sheetBinding;
    public final Object dialog;
    /**
     * Holds the Boolean connection flag from the previous applyState call and stays null until the
     * first call; the no-argument constructor stores an id group here instead.
     */
    public Serializable lastConnected;
    /**
     * Holds the list snapshot of the last rendered state so applyState can skip identical updates;
     * null before the first render.
     */
    public Object lastState;

    public ConnectDialogHost(
            MainActivity activity,
            FormBinding main,
            ActionHandler onDialogAction,
            ActionHandler onRequestConnect) {
        this.activity = activity;
        this.action = main;

        // Inflated with no parent; the dialog becomes its parent through setContentView below.
        var sheetRoot = (LinearLayout) activity.getLayoutInflater().inflate(2131492980, null, false);
        // Each required child is looked up by id, and a missing one fails at once with an
        // exception naming the resource instead of leaving a null inside SheetBinding.
        var hitView = (TextView) ViewBindings.findChildViewById(sheetRoot, 2131296746);
        if (hitView == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296746));
        }
        var subtitleFont = (MaterialButton) ViewBindings.findChildViewById(sheetRoot, 2131296747);
        if (subtitleFont == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296747));
        }
        var dateFormatLabels = (TextView) ViewBindings.findChildViewById(sheetRoot, 2131296748);
        if (dateFormatLabels == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296748));
        }
        var rawLabels = ViewBindings.findChildViewById(sheetRoot, 2131296749);
        if (rawLabels == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296749));
        }
        var emailChip = (MaterialButton) ViewBindings.findChildViewById(sheetRoot, 2131296750);
        if (emailChip == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296750));
        }
        var phoneField = (HaloView) ViewBindings.findChildViewById(sheetRoot, 2131296751);
        if (phoneField == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296751));
        }
        var secondaryTextToggle = (MaterialButton) ViewBindings.findChildViewById(sheetRoot, 2131296752);
        if (secondaryTextToggle == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296752));
        }
        var versionFont = (TextView) ViewBindings.findChildViewById(sheetRoot, 2131296753);
        if (versionFont == null) {
            throw new NullPointerException("Missing required view with ID: " + sheetRoot.getResources().getResourceName(2131296753));
        }
        this.sheetBinding = new SheetBinding(sheetRoot, hitView, subtitleFont, dateFormatLabels, rawLabels, emailChip, phoneField, secondaryTextToggle, versionFont);
        TypedValue tv = new TypedValue();
        // Uses the style the current theme points to through this attribute, and falls back to a
        // fixed style when the theme does not define it.
        boolean found = activity.getTheme().resolveAttribute(2130903156, tv, true);
        int defStyleRes = found ? tv.resourceId : 2131952181;
        J0.p dialog = new J0.p(activity, defStyleRes);
        dialog.j = true;
        dialog.k = true;
        dialog.p = new J0.n_2(dialog);
        dialog.e().g(1);
        int[] edgeAttrs = {2130903431};
        Context context = dialog.getContext();
        // Reads one boolean attribute from the dialog's own themed context, defaulting to false
        // when absent; the TypedArray is recycled right after the read, as the framework requires.
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(edgeAttrs);
        boolean edgeToEdgeValue = attrsArray.getBoolean(0, false);
        attrsArray.recycle();
        dialog.n = edgeToEdgeValue;
        int[] edgeAttrs2 = {2130903431};
        Context context2 = dialog.getContext();
        TypedArray attrsArray2 = context2.getTheme().obtainStyledAttributes(edgeAttrs2);
        boolean edgeToEdgeValue2 = attrsArray2.getBoolean(0, false);
        attrsArray2.recycle();
        dialog.n = edgeToEdgeValue2;
        dialog.setContentView(sheetRoot);
        // Dismiss handling goes to a listener that holds a reference to this host.
        dialog.setOnDismissListener(new SheetDismissListener(0, this));
        this.dialog = dialog;

        PanelClickListener panelListener = new PanelClickListener(0, this);
        main.actionPanel.setOnClickListener(panelListener);

        // The buttons given indexes 0 and 1 report to onDialogAction, while emailChip with index 2
        // reports to onRequestConnect; each listener gets its own index alongside its handler.
        SheetClickListener firstListener = new SheetClickListener(this, onDialogAction, 0);
        subtitleFont.setOnClickListener(firstListener);

        SheetClickListener secondListener = new SheetClickListener(this, onDialogAction, 1);
        secondaryTextToggle.setOnClickListener(secondListener);

        SheetClickListener thirdListener = new SheetClickListener(this, onRequestConnect, 2);
        emailChip.setOnClickListener(thirdListener);
    }

    // Groups of drawable resources that share a tint (see resolveColorStateList).
    public ConnectDialogHost() {
        // Each array is a group of drawable ids; resolveColorStateList casts action, lastConnected
        // and lastState back to int[] and tests membership, so it must be called on an instance
        // built by this constructor, or the cast throws ClassCastException.
        this.activity = new int[]{2131165302, 2131165300, 2131165226};
        this.action = new int[]{2131165250, 2131165285, 2131165257, 2131165252, 2131165253, 2131165256, 2131165255};
        this.sheetBinding = new int[]{2131165299, 2131165301, 2131165243, 2131165295, 2131165296, 2131165297, 2131165298};
        this.dialog = new int[]{2131165275, 2131165241, 2131165274};
        this.lastConnected = new int[]{2131165293, 2131165303};
        this.lastState = new int[]{2131165229, 2131165235, 2131165230, 2131165236};
    }

    /**
     * Linear scan that returns on the first match; an empty array yields false and a null array
     * throws NullPointerException. Example: contains({5, 7}, 7) checks 5, then 7, and returns
     * true.
     */
    public static boolean contains(int[] iArr, int item) {
        for (int i = 0; i < iArr.length; i++) {
            if (iArr[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList picks the first entry whose state set matches, so disabled wins over pressed,
     * and the empty set placed last acts as the default. Pressed and focused both get the
     * highlight composited with baseColor, while the default state shows baseColor unchanged.
     */
    public static ColorStateList buildTintList(Context context, int baseColor) {
        int[][] stateList = {ThemeColors.DISABLED_STATE_SET, ThemeColors.PRESSED_STATE_SET, ThemeColors.FOCUSED_STATE_SET, ThemeColors.EMPTY_STATE_SET};
        int highlight = ThemeColors.getThemeAttrColor(context, 2130903265);
        int disabled = ThemeColors.getDisabledThemeAttrColor(context, 2130903262);
        int colors[] = new int[]{disabled, ColorBlender.compositeColors(highlight, baseColor), ColorBlender.compositeColors(highlight, baseColor), baseColor};
        return new ColorStateList(stateList, colors);
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // mutate() gives this drawable its own state before the filter is applied, so other
        // drawables loaded from the same resource keep their look.
        drawable.mutate().setColorFilter(TintUtils.createColorFilter(color, TintUtils.defaultTintMode));
    }

    public static LayerDrawable createProgressDrawable(DrawableProvider drawableProvider, Context context, int dimenResId) {
        // Both source drawables are normalized to a square whose side in pixels comes from the
        // dimension resource.
        int size = context.getResources().getDimensionPixelSize(dimenResId);
        Drawable baseTrack = drawableProvider.getDrawable(context, 2131165289);
        Drawable baseIndicator = drawableProvider.getDrawable(context, 2131165290);
        final BitmapDrawable[] trackRef = new BitmapDrawable[1];
        BitmapDrawable indicatorDrawable;
        // A BitmapDrawable that is already exactly size by size is reused as is; anything else is
        // rasterized into a new ARGB_8888 bitmap. Example: with size 48, a 24 by 24 bitmap does
        // not match and is drawn stretched into a 48 by 48 bitmap.
        if ((baseTrack instanceof BitmapDrawable) && baseTrack.getIntrinsicWidth() == size && baseTrack.getIntrinsicHeight() == size) {
            trackRef[0] = (BitmapDrawable) baseTrack;
            // The progress layer wraps the same bitmap as the track in a second BitmapDrawable, so
            // its tile mode can be set without changing the track layer.
            indicatorDrawable = new BitmapDrawable(trackRef[0].getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            baseTrack.setBounds(0, 0, size, size);
            baseTrack.draw(canvas);
            trackRef[0] = new BitmapDrawable(bitmap);
            indicatorDrawable = new BitmapDrawable(bitmap);
        }
        // Repeating only along X lets the progress layer fill a wider bar with copies of the
        // square while keeping its height.
        indicatorDrawable.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable indicatorBitmapDrawable = null;
        if ((baseIndicator instanceof BitmapDrawable) && baseIndicator.getIntrinsicWidth() == size && baseIndicator.getIntrinsicHeight() == size) {
            indicatorBitmapDrawable = (BitmapDrawable) baseIndicator;
        } else {
            Bitmap bitmap2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap2);
            baseIndicator.setBounds(0, 0, size, size);
            baseIndicator.draw(canvas2);
            indicatorBitmapDrawable = new BitmapDrawable(bitmap2);
        }
        // Layer order is track, indicator, then the repeated track copy, and the ids below tag
        // them as background, secondary progress and progress so a ProgressBar-style view can find
        // each layer.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{trackRef[0], indicatorBitmapDrawable, indicatorDrawable});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    public ColorStateList resolveColorStateList(Context context, int viewId) {
        // Ids are tested in a fixed order: single ids map to color resources or computed lists
        // first, then group membership is checked, and null is returned when nothing matches.
        if (viewId == 2131165246) {
            return ColorStates.resolveStateList(context, 2131034133);
        }
        if (viewId == 2131165292) {
            return ColorStates.resolveStateList(context, 2131034136);
        }
        if (viewId == 2131165291) {
            int[][] stateList = new int[3][];
            int[] colors = new int[3];
            // Builds a three-state list of disabled, checked, then default. When the attribute
            // resolves to a stateful list, its own disabled and default colors are reused, with 0
            // if it has no disabled entry; otherwise the disabled color is derived from the plain
            // theme color.
            ColorStateList base = ThemeColors.resolveStateList(context, 2130903315);
            if (base != null && base.isStateful()) {
                stateList[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = base.getColorForState(stateList[0], 0);
                stateList[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeAttrColor(context, 2130903264);
                stateList[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = base.getDefaultColor();
            } else {
                stateList[0] = ThemeColors.DISABLED_STATE_SET;
                colors[0] = ThemeColors.getDisabledThemeAttrColor(context, 2130903315);
                stateList[1] = ThemeColors.CHECKED_STATE_SET;
                colors[1] = ThemeColors.getThemeAttrColor(context, 2130903264);
                stateList[2] = ThemeColors.EMPTY_STATE_SET;
                colors[2] = ThemeColors.getThemeAttrColor(context, 2130903315);
            }
            return new ColorStateList(stateList, colors);
        }
        if (viewId == 2131165234) {
            return buildTintList(context, ThemeColors.getThemeAttrColor(context, 2130903262));
        }
        if (viewId == 2131165228) {
            // A base of 0 gives a fully transparent default state, so only disabled, pressed and
            // focused show color.
            return buildTintList(context, 0);
        }
        if (viewId == 2131165233) {
            return buildTintList(context, ThemeColors.getThemeAttrColor(context, 2130903260));
        }
        // These two ids share the color resource at the bottom; every other id goes through the
        // group checks.
        if (viewId != 2131165287 && viewId != 2131165288) {
            if (contains((int[]) this.action, viewId)) {
                return ThemeColors.resolveStateList(context, 2130903266);
            }
            if (contains((int[]) this.lastConnected, viewId)) {
                return ColorStates.resolveStateList(context, 2131034132);
            }
            if (contains((int[]) this.lastState, viewId)) {
                return ColorStates.resolveStateList(context, 2131034131);
            }
            if (viewId == 2131165284) {
                return ColorStates.resolveStateList(context, 2131034134);
            }
            return null;
        }
        return ColorStates.resolveStateList(context, 2131034135);
    }

    public void applyState(BikeState s) {
        // Read before it is overwritten below; null on the first call means no haptic pulse is
        // played.
        final Boolean prevConnected = (Boolean) this.lastConnected;
        FormBinding this_ = (FormBinding) this.action;
        boolean connected = s.connected;
        // Pulso solo en el cambio de conexión; sin tirones en reposo.
        if (prevConnected != null && prevConnected.booleanValue() != connected) {
            // Connecting plays feedback constant 16 and disconnecting plays 17, and only when the
            // flag flips between two calls.
            this_.container.performHapticFeedback(connected ? 16 : 17);
        }
        // Updated before the snapshot check so flip detection stays correct even when the redraw
        // is skipped.
        this.lastConnected = Boolean.valueOf(connected);

        int rev = BikeDevice.revision;
        MainActivity activity = (MainActivity) this.activity;
        // The paired device is loaded fresh on each call; null means no motorcycle is paired and
        // selects the pairing texts below.
        BikeDevice loadNetworkConfig = DashRideUtils.loadNetworkConfig(activity);
        boolean wanted = s.wanted;
        Dialog dialog = (J0.p) this.dialog;
        Boolean showing = dialog.isShowing();
        String connection = s.connection;
        // The snapshot includes whether the dialog is showing, so opening the sheet changes it and
        // forces a full redraw on the next call even if the bike state is the same.
        List asList = ArrayUtils.asList(connected, wanted, loadNetworkConfig != null ? loadNetworkConfig.name : null, connection, showing);
        // Nothing to redraw if the visible state is unchanged.
        if (asList.equals((List) this.lastState)) {
            return;
        }
        this.lastState = asList;

        // Priority is connected, then searching, then idle; the same tint list is reused for the
        // sheet's tinted view below.
        ColorStateList ctx = ColorStates.resolveStateList(activity, connected ? 2131034897 : wanted ? 2131034910 : 2131034876);
        this_.overlay.setBackgroundTintList(ctx);
        // Example: connected false, wanted false and a paired device give SIN CONEXIÓN; with no
        // paired device the label is VINCULAR MOTO.
        String label = connected ? "CONECTADA" : wanted ? "BUSCANDO\u2026" : loadNetworkConfig == null ? "VINCULAR MOTO" : "SIN CONEXI\u00d3N";
        TextView labelView = this_.label;
        labelView.setText(label);
        int textColor = ColorResources.getColor(activity, connected ? 2131034146 : 2131034907);
        labelView.setTextColor(textColor);

        // Only recalculate the sheet interior if it's open.
        if (!dialog.isShowing()) {
            return;
        }
        SheetBinding sb = (SheetBinding) this.sheetBinding;
        // Mode follows the same priority as the tint, so connected wins over wanted.
        ConnectionMode mode = connected ? ConnectionMode.ONLINE : wanted ? ConnectionMode.SEARCHING : ConnectionMode.OFF;
        sb.halo.setMode(mode);
        String seg = "  \u00b7  ";
        // With a paired device the title joins the name and model with a spaced middle dot and the
        // word modelo between them.
        String str = loadNetworkConfig != null ? loadNetworkConfig.name + seg + "modelo " + loadNetworkConfig.model : null;
        if (str == null) {
            str = "Ninguna moto vinculada";
        }
        sb.title.setText(str);
        sb.tintedView.setBackgroundTintList(ctx);

        // Without a pairing the status shows scanning instructions; otherwise it shows the
        // connection string from the state.
        String hint = loadNetworkConfig == null ? "Escanea el QR que muestra el tablero al encender la moto" : connection;
        sb.status.setText(hint);

        String subtitle = loadNetworkConfig != null ? loadNetworkConfig.code + ":" + loadNetworkConfig.serial : null;
        if (subtitle == null) {
            subtitle = "";
        }
        sb.subtitle.setText(subtitle);
        // subtitle and hint are shown or removed together, both tied to whether a device is
        // paired; GONE also frees their layout space.
        sb.subtitle.setVisibility(loadNetworkConfig != null ? View.VISIBLE : View.GONE);
        sb.hint.setVisibility(loadNetworkConfig != null ? View.VISIBLE : View.GONE);

        // Example: paired, wanted true and connected false give Desconectar, so the same button
        // cancels an ongoing search.
        String buttonLabel = loadNetworkConfig == null ? "Escanear QR de la moto" : wanted ? "Desconectar" : "Conectar";
        MaterialButton btn = sb.connectButton;
        btn.setText(buttonLabel);
        // A connected button gets a flat, resource-colored look with zero elevation; otherwise it
        // uses the stored accent color with white text and icon.
        if (connected) {
            btn.setBackgroundTintList(ColorStates.resolveStateList(activity, 2131034900));
            btn.setTextColor(ColorResources.getColor(activity, 2131034907));
            btn.setElevation(0.0f);
        } else {
            MaterialButton btn2 = sb.connectButton;
            // Acción principal: color de marca sólido con sombra de su mismo tono; texto blanco.
            MaterialButton sheetConnect = btn2;
            int action = FileStore.getAccentColor(activity);
            sheetConnect.setBackgroundTintList(ColorStateList.valueOf(action));
            sheetConnect.setTextColor(-1);
            sheetConnect.setIconTint(ColorStateList.valueOf(-1));
            // Elevation is 14 dp converted to pixels; at density 2.0 that is 28 px.
            sheetConnect.setElevation(14 * sheetConnect.getResources().getDisplayMetrics().density);
            // Colored outline shadows need API 28, so older devices keep the default shadow color.
            if (Build.VERSION.SDK_INT >= 28) {
                sheetConnect.setOutlineSpotShadowColor(action);
                sheetConnect.setOutlineAmbientShadowColor(action);
            }
        }
        MaterialButton mb = sb.connectButton;
        // Passed true only while searching and not yet connected; for example, connected true with
        // wanted true passes false.
        boolean z = wanted && !connected;
        MathUtils.applyEnabledState(mb, z);
    }
}
