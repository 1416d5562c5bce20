/*
 * Holds four untyped fields that each constructor fills for a different job, and each method casts
 * them back to the types it expects, so a method works only on an instance built for its role. The
 * activity constructor wires the connect and settings views: bindSettings copies the saved map
 * settings into the controls, listeners built around shared state save changes, and updateSummary
 * refreshes status texts from shared preferences. The kind 3 constructor starts a request
 * description that setUrl, setMethod and addHeader fill and buildRequest turns into a TileCache.
 * The action-mode methods adapt Mode and MenuModel objects to a platform ActionMode.Callback and
 * cache their wrappers, and visit walks a dependency map depth first.
 */
package app.compat;

import access.NotificationAccess;

import actionmode.Mode;
import actionmode.ModeCallback;
import actionmode.ModeWrapper;

import app.ble.domain.model.BikeDevice;
import app.dashride.util.DashRideUtils;
import app.map.grab.MapSettings;
import app.sidesheet.MapUtils;
import app.ui.ActivityStepAction;
import app.ui.MarginPanelClickListener;
import app.ui.MarginStepClickListener;
import app.ui.SaveSettingsAction;
import app.ui.SaveSwitchListener;
import app.ui.SettingsActionClickListener;
import app.ui.SliderChangeListener;
import app.ui.ToggleGroupListener;
import app.ui2.ConnectBinding;
import app.ui2.SettingsBinding;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import bytes.ByteArrays;

import com.fenvanor.dashride.ui.MainActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import common.FileStore;
import common.MathUtils;

import emoji.GlyphMetadata;
import emoji.GlyphNode;

import fontdata.GlyphTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyMap;
import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import menu.MenuItemWrapper;
import menu.MenuModel;
import menu.MenuWrapper;

import menuitem.SupportItem;

import net.TileCache;

import pools.ObjectPool;

import refs.Flag;

import smallmaps.KeyedMap;
import smallmaps.LongKeyedArray;
import smallmaps.SimpleMap;

import text.Format;

import viewcompat.GlyphItem;

import web.HeaderList;
import web.UrlBuilder;
import web.WebUrl;

public final class SettingsScreen implements ModeCallback {
    // Cada constructor usa estos campos a su manera.
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    /**
     * All of the setup runs inside one try block, so checked exceptions such as a failed
     * getPackageInfo lookup reach the caller unchanged through sneakyThrow.
     */
    public SettingsScreen(MainActivity activity, ConnectBinding connect, SettingsBinding settings, ActivityStepAction stepAction) {
        try {
            this.first = activity;
            this.second = connect;
            this.third = settings;
            this.fourth = stepAction;
            // Mostrar la licencia en la vista Conectar.
            String nombre = activity.getSharedPreferences("dashride_lic", 0).getString("nombre", null);
            // The license line is shown only for a stored, non-blank name; a name of only spaces
            // leaves the view in its default state.
            if (nombre != null) {
                String nombreNotBlank = StringsKt.isBlank(nombre) ? null : nombre;
                if (nombreNotBlank != null) { connect.licenseText.setText("Licencia de " + nombreNotBlank); connect.licenseText.setVisibility(0); }
            }
            // Each listener gets this screen and an index from 0 to 9 that selects its action;
            // indices 1 and 8 go to views on the settings binding and the rest to the connect
            // binding.
            connect.action0View.setOnClickListener(new SettingsActionClickListener(this, 0));
            settings.action1View.setOnClickListener(new SettingsActionClickListener(this, 1));
            connect.action2View.setOnClickListener(new SettingsActionClickListener(this, 2));
            connect.action3View.setOnClickListener(new SettingsActionClickListener(this, 3));
            connect.action4View.setOnClickListener(new SettingsActionClickListener(this, 4));
            connect.action5View.setOnClickListener(new SettingsActionClickListener(this, 5));
            connect.callsSwitch.setOnClickListener(new SettingsActionClickListener(this, 6));
            connect.action7Switch.setOnClickListener(new SettingsActionClickListener(this, 7));
            settings.h264Switch.setOnClickListener(new SettingsActionClickListener(this, 8));
            connect.action9View.setOnClickListener(new SettingsActionClickListener(this, 9));

            connect.firstHiddenRow.setVisibility(View.GONE);
            connect.secondHiddenRow.setVisibility(View.GONE);

            // ──────────── Ajustes del mapa ────────────
            String[] dashLabels = {"Normal", "Grande", "Muy grande"};
            // Passed to bindSettings, which holds it true only while it writes the controls, and
            // to the save action and the margin panel listener.
            Flag settingUpdate = new Flag(0);
            // Shared mutable margins indexed by side 0 to 3; bindSettings fills it and the step
            // listeners and save action read and change the same array.
            final int[] margins = {0, 0, 0, 0};
            float[] steps = MapSettings.steps;
            // Rellena todos los controles con el estado guardado.
            bindSettings(settingUpdate, this, margins, dashLabels, MapSettings.current);
            // Acción común para cualquier cambio de los controles.
            SaveSettingsAction save = new SaveSettingsAction(settingUpdate, this, margins, dashLabels, 0);
            // Zoom, inclinación 3D y tamaño del tablero.
            for (Slider slider : CollectionsKt.listOf(new Slider[]{settings.zoomSlider, settings.tiltSlider, settings.streetSizeSlider}))
                slider.n.add(new SliderChangeListener(2, save));
            // Grupos de botones.
            for (MaterialButtonToggleGroup group : CollectionsKt.listOf(new MaterialButtonToggleGroup[]{settings.modeGroup, settings.levelGroup, settings.choiceGroup, settings.optionGroup, settings.variantGroup}))
                group.c.add(new ToggleGroupListener(save, 2));
            // Interruptores.
            for (MaterialSwitch sw : CollectionsKt.listOf(new MaterialSwitch[]{settings.firstSwitch, settings.secondSwitch, settings.thirdSwitch, settings.fourthSwitch, settings.fifthSwitch, settings.sixthSwitch, settings.seventhSwitch, settings.eighthSwitch, settings.ninthSwitch}))
                sw.setOnClickListener(new SaveSwitchListener(save, 3));
            settings.marginPanelButton.setOnClickListener(new MarginPanelClickListener(this, settingUpdate, margins, dashLabels));
            // Más / menos por lado.
            Pair[] marginButtons = {new Pair(settings.firstMarginMore, settings.firstMarginLess), new Pair(settings.secondMarginMore, settings.secondMarginLess), new Pair(settings.thirdMarginMore, settings.thirdMarginLess), new Pair(settings.fourthMarginMore, settings.fourthMarginLess)};
            // side follows the order of marginButtons, so the first pair edits margins[0]; in each
            // pair the More button gets mode 0 and the Less button mode 1.
            int side = 0;
            for (Pair pair : CollectionsKt.listOf(marginButtons)) {
                ((View) pair.getFirst()).setOnClickListener(new MarginStepClickListener(margins, side, save, 0));
                ((View) pair.getSecond()).setOnClickListener(new MarginStepClickListener(margins, side, save, 1));
                side++;
            }

            // Versión instalada y créditos.
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // Read again for the about text; only null is checked here, so the header is empty
            // only when no name is stored.
            String nombreLicencia = activity.getSharedPreferences("dashride_lic", 0).getString("nombre", null);
            String header = nombreLicencia != null ? Format.concat("Licencia de ", nombreLicencia, "\n") : "";
            connect.aboutText.setText(header
                + "DashRide " + versionName + "\n"
                + "App independiente, no afiliada a SYM ni a ningún fabricante.\n"
                + "Mapas © OpenStreetMap · OpenFreeMap · rutas OSRM · búsqueda Photon/Nominatim");
            // Runs last, after every listener is attached, so the status texts show the current
            // preferences when the screen opens.
            updateSummary();
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler treat the catch
            // block as ending here.
            throw sneakyThrow(thrown);
        }
    }

    public SettingsScreen(int kind) {
        // 3: petición GET; el resto de tipos arranca con contenedores vacíos.
        switch (kind) {
            // Request role: the method starts as GET, third holds the header builder and fourth
            // the tag map, while first stays null until setUrl runs, so buildRequest fails until
            // then.
            case 3:
                fourth = new LinkedHashMap<>();
                second = "GET";
                third = new CompatDelegate(25);
                return;
            case 5:
                first = new KeyedMap();
                second = new SparseArray<>();
                third = new LongKeyedArray();
                fourth = new KeyedMap();
                return;
            // Any kind other than 3 and 5: second becomes the SimpleMap read by the menu cache and
            // visit, and third the list that getActionModeWrapper searches.
            default:
                first = new ObjectPool(10);
                second = new SimpleMap();
                third = new ArrayList<>();
                fourth = new HashSet<>();
                return;
        }
    }

    /**
     * fourth keeps the typeface, first the table and third the root node that every entry is
     * inserted under.
     */
    public SettingsScreen(Typeface typeface, GlyphTable table) {
        this.fourth = typeface;
        this.first = table;
        third = new GlyphNode(1024);
        // Índice de glifos: dos chars por entrada y un árbol por secuencia de códigos.
        int listOffset = table.fieldOffset(6);
        int charCount;
        if (listOffset != 0) {
            int vectorStart = listOffset + table.position;
            int vector = ((ByteBuffer) table.buffer).getInt(vectorStart) + vectorStart;
            charCount = ((ByteBuffer) table.buffer).getInt(vector);
        } else {
            charCount = 0;
        }
        second = new char[charCount * 2];
        // Reads the same field 6 again, so entryCount equals charCount and the char array has
        // exactly two slots for each entry.
        int countOffset = table.fieldOffset(6);
        int entryCount;
        if (countOffset != 0) {
            int vectorStart = countOffset + table.position;
            int vector = ((ByteBuffer) table.buffer).getInt(vectorStart) + vectorStart;
            entryCount = ((ByteBuffer) table.buffer).getInt(vector);
        } else {
            entryCount = 0;
        }
        // Entry index writes its code point at chars index*2 and index*2+1, so entry 3 uses slots
        // 6 and 7. Character.toChars writes two chars for a supplementary code point and one for a
        // BMP one, leaving the second slot as zero; an absent id field gives code point 0.
        for (int index = 0; index < entryCount; index++) {
            GlyphMetadata metadata = new GlyphMetadata(this, index);
            GlyphItem item = metadata.getItem();
            int idOffset = item.fieldOffset(4);
            int codepoint = idOffset != 0 ? ((ByteBuffer) item.buffer).getInt(idOffset + item.position) : 0;
            int charIndex = index * 2;
            Character.toChars(codepoint, (char[]) second, charIndex);
            // Each entry needs at least one code point; lastIndex is the inclusive end of the
            // sequence passed to put, so a length of 3 stores indices 0 to 2.
            FileStore.checkArgument(metadata.getCodepointsLength() > 0, "invalid metadata codepoint length");
            int lastIndex = metadata.getCodepointsLength() - 1;
            ((GlyphNode) third).put(metadata, 0, lastIndex);
        }
    }

    /**
     * Zoom is rounded to the nearest 0.2 and clamped to the slider range, so 15.37 becomes 76.85,
     * then 77, then 15.4. Tilt is clamped to 0 to 60. Mode 0 and 1 pick the first and second
     * buttons and any other value the third. Level is clamped to 0 to 3 to index four buttons.
     * Variant 1 and 2 pick their buttons and anything else the default. The zoom label uses
     * Locale.US, so it always shows a decimal point.
     */
    public static final void bindSettings(Flag guard, SettingsScreen screen, int[] margins, String[] dashLabels, MapSettings current) {
        // Set before any control is touched and cleared at the end, so the flag is true for
        // exactly the span in which this method writes the controls.
        guard.value = true;
        ((SettingsBinding) screen.third).zoomSlider.setValue(MathUtils.clamp(Math.round(current.zoom * 5) / 5.0f, ((SettingsBinding) screen.third).zoomSlider.getValueFrom(), ((SettingsBinding) screen.third).zoomSlider.getValueTo()));
        ((SettingsBinding) screen.third).tiltSlider.setValue(MathUtils.clamp(current.tilt, 0.0f, 60.0f));
        ((SettingsBinding) screen.third).streetSizeSlider.setValue(current.streetSize);
        ((SettingsBinding) screen.third).modeGroup.b((current.mode != 0 ? (current.mode != 1 ? ((SettingsBinding) screen.third).modeThirdButton : ((SettingsBinding) screen.third).modeSecondButton) : ((SettingsBinding) screen.third).modeFirstButton).getId(), true);
        ((SettingsBinding) screen.third).levelGroup.b(((MaterialButton) CollectionsKt.listOf(new MaterialButton[]{((SettingsBinding) screen.third).levelFirstButton, ((SettingsBinding) screen.third).levelSecondButton, ((SettingsBinding) screen.third).levelThirdButton, ((SettingsBinding) screen.third).levelFourthButton}).get(MathUtils.clampInt(current.level, 0, 3))).getId(), true);
        ((SettingsBinding) screen.third).choiceGroup.b((current.choice ? ((SettingsBinding) screen.third).choiceYesButton : ((SettingsBinding) screen.third).choiceNoButton).getId(), true);
        ((SettingsBinding) screen.third).optionGroup.b((current.option ? ((SettingsBinding) screen.third).optionYesButton : ((SettingsBinding) screen.third).optionNoButton).getId(), true);
        ((SettingsBinding) screen.third).firstSwitch.setChecked(current.firstEnabled);
        ((SettingsBinding) screen.third).sixthSwitch.setChecked(current.sixthEnabled);
        ((SettingsBinding) screen.third).seventhSwitch.setChecked(current.seventhEnabled);
        ((SettingsBinding) screen.third).eighthSwitch.setChecked(current.eighthEnabled);
        ((SettingsBinding) screen.third).variantGroup.b((current.variant != 1 ? current.variant != 2 ? ((SettingsBinding) screen.third).variantDefaultButton : ((SettingsBinding) screen.third).variantTwoButton : ((SettingsBinding) screen.third).variantOneButton).getId(), true);
        ((SettingsBinding) screen.third).secondSwitch.setChecked(current.secondEnabled);
        ((SettingsBinding) screen.third).thirdSwitch.setChecked(current.thirdEnabled);
        ((SettingsBinding) screen.third).ninthSwitch.setChecked(current.ninthEnabled);
        // Copied into the shared array so the step listeners start from the saved values rather
        // than from zero.
        margins[0] = current.firstMargin;
        margins[1] = current.secondMargin;
        margins[2] = current.thirdMargin;
        margins[3] = current.fourthMargin;
        // i walks the four captions in the same order as the margin indices, so each caption shows
        // its side as text such as "12 %".
        int i = 0;
        for (TextView caption : CollectionsKt.listOf(new TextView[]{((SettingsBinding) screen.third).firstMarginText, ((SettingsBinding) screen.third).secondMarginText, ((SettingsBinding) screen.third).thirdMarginText, ((SettingsBinding) screen.third).fourthMarginText})) {
            caption.setText(margins[i++] + " %");
        }
        ((SettingsBinding) screen.third).fourthSwitch.setChecked(current.fourthEnabled);
        ((SettingsBinding) screen.third).fifthSwitch.setChecked(current.fifthEnabled);
        ((SettingsBinding) screen.third).zoomLabel.setText("Zoom de navegación  ·  " + String.format(Locale.US, "%.1f", Float.valueOf(current.zoom)));
        ((SettingsBinding) screen.third).tiltLabel.setText("Inclinación 3D  ·  " + current.tilt + "°");
        ((SettingsBinding) screen.third).streetSizeLabel.setText("Tamaño de calles en el tablero  ·  " + dashLabels[MathUtils.clampInt(current.streetSize, 0, 2)]);
        guard.value = false;
    }

    /**
     * Needs the settings role, because it casts first, second and third to the activity and the
     * two bindings.
     */
    public final void updateSummary() {
        MainActivity activity = (MainActivity) this.first;
        ConnectBinding connect = (ConnectBinding) this.second;
        // Access counts as granted only when this app's own package name is in the enabled
        // notification packages.
        connect.accessText.setText(NotificationAccess.enabledPackages(activity).contains(activity.getPackageName()) ? "Concedido" : "Toca para activarlo (necesario para avisos)");
        Set pkgs = activity.getSharedPreferences("dashride", 0).getStringSet("apps", (Set) EmptySet.INSTANCE);
        // An empty stored set, which is also the default, means every app; otherwise the text
        // shows the count, for example "3 apps elegidas".
        connect.appsText.setText(pkgs.isEmpty() ? "Todas las apps" : pkgs.size() + " apps elegidas");
        // The calls and map_h264 preferences default to true when they have never been stored.
        connect.callsSwitch.setChecked(activity.getSharedPreferences("dashride", 0).getBoolean("calls", true));
        // This switch is unchecked on every refresh, whatever was chosen before.
        connect.action7Switch.setChecked(false);
        ((SettingsBinding) this.third).h264Switch.setChecked(activity.getSharedPreferences("dashride", 0).getBoolean("map_h264", true));

        int defaultCode = BikeDevice.defaultCode;
        BikeDevice device = DashRideUtils.loadNetworkConfig(activity);
        // Shows the device as name:address, or a placeholder when no device config is loaded.
        connect.bikeText.setText(device != null ? device.name + ":" + device.address : "Sin moto vinculada");
    }

    // Relanza la excepción sin tener que declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is not checked at run time, so the original
        // throwable, checked or not, is thrown unchanged.
        throw (T) thrown;
    }

    @Override
    public boolean onActionItemClicked(Mode mode, MenuItem menuItem) {
        // The mode wrapper comes from the cache, but the menu item gets a new MenuItemWrapper on
        // every click.
        return ((ActionMode.Callback) this.first).onActionItemClicked(getActionModeWrapper(mode), new MenuItemWrapper((Context) this.fourth, (SupportItem) menuItem));
    }

    /**
     * Requires setUrl to have run. The tag map is copied into an unmodifiable LinkedHashMap that
     * keeps insertion order, so later changes to fourth do not reach the built request, and an
     * empty map becomes the shared EmptyMap. The request body is always null here.
     */
    public TileCache buildRequest() {
        WebUrl url = (WebUrl) this.first;
        if (url != null) {
            String method = (String) this.second;
            HeaderList headers = ((CompatDelegate) this.third).buildValues();
            Map map = (LinkedHashMap) this.fourth;
            byte[] emptyBytes = ByteArrays.EMPTY;
            Intrinsics.checkNotNullParameter(map, "<this>");
            Map tags;
            if (map.isEmpty()) {
                tags = EmptyMap.INSTANCE;
            } else {
                tags = Collections.unmodifiableMap(new LinkedHashMap<>(map));
            }
            return new TileCache(url, method, headers, null, tags);
        }
        throw new IllegalStateException("url == null".toString());
    }

    @Override
    public boolean onCreateActionMode(Mode mode, MenuModel menuModel) {
        // The menus cache is keyed by the MenuModel; the first call creates its MenuWrapper and
        // later create or prepare calls reuse it.
        ModeWrapper actionModeWrapper = getActionModeWrapper(mode);
        SimpleMap menus = (SimpleMap) this.second;
        Menu menu = (Menu) menus.getOrDefault(menuModel, null);
        if (menu == null) {
            menu = new MenuWrapper((Context) this.fourth, menuModel);
            menus.put(menuModel, menu);
        }
        return ((ActionMode.Callback) this.first).onCreateActionMode(actionModeWrapper, menu);
    }

    @Override
    public boolean onPrepareActionMode(Mode mode, Menu menu) {
        ModeWrapper actionModeWrapper = getActionModeWrapper(mode);
        SimpleMap menus = (SimpleMap) this.second;
        // On a cache miss the passed menu is cast to MenuModel, so it must be one; any other Menu
        // type throws ClassCastException.
        Menu menu2 = (Menu) menus.getOrDefault(menu, null);
        if (menu2 == null) {
            menu2 = new MenuWrapper((Context) this.fourth, (MenuModel) menu);
            menus.put(menu, menu2);
        }
        return ((ActionMode.Callback) this.first).onPrepareActionMode(actionModeWrapper, menu2);
    }

    // Orden topológico en profundidad; falla si el grafo tiene ciclos.
    public void visit(Object obj, ArrayList arrayList, HashSet hashSet) {
        // Nodes already in the result list are skipped, and hashSet holds only the nodes on the
        // current path. A node is appended after all its dependencies, so dependencies come before
        // the nodes that need them. For edges a to b and b to a, visiting a puts a on the path,
        // descends to b, and b finds a still on the path, which makes it throw.
        if (!arrayList.contains(obj)) {
            if (!hashSet.contains(obj)) {
                hashSet.add(obj);
                // second maps each node to its list of dependencies; a node with no entry is a
                // leaf.
                ArrayList arrayList2 = (ArrayList) ((SimpleMap) this.second).getOrDefault(obj, null);
                if (arrayList2 != null) {
                    int size = arrayList2.size();
                    for (int i = 0; i < size; i++) {
                        visit(arrayList2.get(i), arrayList, hashSet);
                    }
                }
                hashSet.remove(obj);
                arrayList.add(obj);
                return;
            }
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
    }

    @Override
    public void onDestroyActionMode(Mode mode) {
        ((ActionMode.Callback) this.first).onDestroyActionMode(getActionModeWrapper(mode));
    }

    /**
     * Wrappers are matched by identity on the wrapped mode, and null entries are skipped; an
     * unknown mode gets a new wrapper that is appended, and this method never removes one.
     */
    public ModeWrapper getActionModeWrapper(Mode mode) {
        ArrayList arrayList = (ArrayList) this.third;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ModeWrapper wrapper = (ModeWrapper) arrayList.get(i);
            if (wrapper != null && wrapper.wrapped == mode) {
                return wrapper;
            }
        }
        ModeWrapper created = new ModeWrapper((Context) this.fourth, mode);
        arrayList.add(created);
        return created;
    }

    /**
     * Name and value are checked before anything changes; removing then adding leaves one value
     * per name, so a second call with the same name replaces the first.
     */
    public void addHeader(String name, String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        CompatDelegate builder = (CompatDelegate) this.third;
        builder.getClass();
        MathUtils.checkHeaderName(name);
        MathUtils.checkHeaderValue(value, name);
        builder.removeExtra(name);
        builder.addExtra(name, value);
    }

    /**
     * An empty method is rejected. Without a body, POST, PUT, PATCH, PROPPATCH and REPORT are
     * rejected; with a body, MapUtils.allowsRequestBody must accept the method. For example
     * setMethod("POST", null) throws, while setMethod("GET", null) stores GET. The body itself is
     * not stored.
     */
    public void setMethod(String method, FileStore body) {
        Intrinsics.checkNotNullParameter(method, "method");
        if (method.length() > 0) {
            if (body == null) {
                if (!(!Intrinsics.areEqual(method, "POST") && !Intrinsics.areEqual(method, "PUT") && !Intrinsics.areEqual(method, "PATCH") && !Intrinsics.areEqual(method, "PROPPATCH") && !Intrinsics.areEqual(method, "REPORT"))) {
                    throw new IllegalArgumentException(Format.concat("method ", method, " must have a request body.").toString());
                }
            } else if (!MapUtils.allowsRequestBody(method)) {
                throw new IllegalArgumentException(Format.concat("method ", method, " must not have a request body.").toString());
            }
            this.second = method;
            return;
        }
        throw new IllegalArgumentException("method.isEmpty() == true".toString());
    }

    public void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (StringsKt.startsWith(url, "ws:", true)) {
            String substring = url.substring(3);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            url = "http:".concat(substring);
        } else if (StringsKt.startsWith(url, "wss:", true)) {
            String substring2 = url.substring(4);
            Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
            url = "https:".concat(substring2);
        }
        Intrinsics.checkNotNullParameter(url, "<this>");
        UrlBuilder builder = new UrlBuilder();
        builder.parse(null, url);
        this.first = builder.build();
    }

    public SettingsScreen() {}
}
