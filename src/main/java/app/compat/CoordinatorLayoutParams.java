/*
 * Layout parameters for CoordinatorLayout children. Besides margins they carry anchor, keyline,
 * gravity, inset and dodge settings, a scratch Rect and an optional behavior. The attribute
 * constructor reads these from styled attributes and may create the behavior class by reflection,
 * caching constructors per thread. The copy constructors copy only the base size or margin fields
 * and leave every extra field at its default.
 */
package app.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import common.Texts;

import theme.AttrIds;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * es la clase {@link ViewGroup.MarginLayoutParams} extendida
 * que representa los parámetros y comportamiento de un View
 * en un {@link CoordinatorLayout}
 */
public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
    /**
     * comportamiento adjunto al View, o {@code null} si no tiene
     */
    public DialogActionListener behavior;
    public int anchorId = -1;
    public int keyline;
    public int anchorResId = -1;
    public int anchorGravity = Gravity.NO_GRAVITY;
    public View anchorView;
    public View dependentView;
    public boolean insetTop;
    /**
     * indica si los atributos traían un comportamiento
     */
    public boolean hasBehavior = false;
    public boolean insetBottom;
    public boolean dodgeBottom;
    public int dodgeEdge = Gravity.NO_GRAVITY;
    public boolean dodgeTop;
    public int insetEdge = Gravity.NO_GRAVITY;
    public int anchorOffset;
    public int layoutGravity;
    /**
     * Every constructor allocates it, so it is never null.
     */
    public final Rect rect;

    /**
     * Both sizes start as -2, which is WRAP_CONTENT in ViewGroup.LayoutParams.
     */
    public CoordinatorLayoutParams() {
        super(-2, -2);
        this.rect = new Rect();
    }

    /**
     * lee los atributos y, si indican un comportamiento, crea por reflexión
     * una instancia de esa clase, guardando su constructor en caché
     */
    public CoordinatorLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.rect = new Rect();
        // The indices 0 to 6 below are positions in AttrIds.COORDINATOR_LAYOUT_PARAMS, so each
        // read depends on that array's order.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, AttrIds.COORDINATOR_LAYOUT_PARAMS);
        this.keyline = obtainStyledAttributes.getInteger(0, 0);
        this.anchorResId = obtainStyledAttributes.getResourceId(1, -1);
        this.anchorGravity = obtainStyledAttributes.getInteger(2, 0);
        this.anchorId = obtainStyledAttributes.getInteger(6, -1);
        this.layoutGravity = obtainStyledAttributes.getInt(5, 0);
        this.dodgeEdge = obtainStyledAttributes.getInt(4, 0);
        // hasBehavior records whether the attribute exists, even when its value is empty and no
        // behavior is created.
        if (this.hasBehavior = obtainStyledAttributes.hasValue(3)) {
            String string = obtainStyledAttributes.getString(3);
            String widgetPackageName = CoordinatorLayout.WIDGET_PACKAGE_NAME;
            final DialogActionListener created;
            if (TextUtils.isEmpty(string)) {
                created = null;
            } else {
                // A leading dot gets the app package as a prefix, a name with no dot gets the
                // widget package when one is set, and a qualified name is used as is. For example,
                // .Foo in package a.b becomes a.b.Foo.
                if (string.startsWith(".")) {
                    string = context.getPackageName() + string;
                } else if (string.indexOf(46) < 0) {
                    String packagePrefix = CoordinatorLayout.WIDGET_PACKAGE_NAME;
                    if (!TextUtils.isEmpty(packagePrefix)) {
                        string = packagePrefix + "." + string;
                    }
                }
                try {
                    // Constructors are cached in a per-thread map keyed by the resolved name, so
                    // each thread resolves a class once. The class is loaded without being
                    // initialised and needs a public constructor matching CONSTRUCTOR_PARAMS.
                    ThreadLocal constructors = CoordinatorLayout.sConstructors;
                    Map map = (Map) constructors.get();
                    if (map == null) {
                        map = new HashMap<>();
                        constructors.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(string);
                    if (constructor == null) {
                        constructor = Class.forName(string, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.CONSTRUCTOR_PARAMS);
                        constructor.setAccessible(true);
                        map.put(string, constructor);
                    }
                    created = (DialogActionListener) constructor.newInstance(context, attributeSet);
                } catch (Exception e) {
                    throw new RuntimeException(Texts.concat("Could not inflate Behavior subclass ", string), e);
                }
            }
            this.behavior = created;
        }
        obtainStyledAttributes.recycle();
        final DialogActionListener behavior = this.behavior;
        // The behavior is attached only after every field has been read and the typed array
        // recycled.
        if (behavior != null) {
            behavior.onAttachedToLayoutParams(this);
        }
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams coordinatorLayoutParams) {
        super(coordinatorLayoutParams);
        this.rect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        this.rect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        this.rect = new Rect();
    }

    /**
     * @param i 0 o 1
     * @return {@link #insetBottom} para 0, {@link #dodgeBottom} para 1 y {@code false} en otro caso
     */
    public final boolean isBlockingEdge(final int i) {
        if (i == 0) {
            return this.insetBottom;
        }
        return i == 1 && this.dodgeBottom;
    }

}
