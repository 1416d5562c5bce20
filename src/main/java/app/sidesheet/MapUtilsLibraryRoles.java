// Library internals that R8 merged into MapUtils, moved here verbatim from the first commit's
// MapUtils.java. They are AndroidX/Material/OkHttp/Kotlin roles, not the app's own logic: this
// file stays out of the build (the app's members of MapUtils are built; their callers use the
// libraries themselves).

package app.sidesheet;

import J1.Intrinsics;

import N.V_2;

import R1.i;
import R1.q_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;

import java.util.WeakHashMap;
import java.util.logging.Logger;

import k0.f_2;

import m.O0_2;

import n0.E_2;

import n2.m_2;
import n2.u_2;

import app.coroutine.context.CoroutineContext;
import app.coroutine.context.EmptyCoroutineContext;
import app.coroutine.context.g_2;
import app.coroutine.context.h;

/**
 * Every instance member here is abstract, and none of the static helpers below calls one, so the
 * helpers work without any subclass.
 */
public abstract class MapUtilsLibraryRoles {

    /**
     * setLayoutSuppressed clears this for good after the first NoSuchMethodError below API 29, so
     * later calls below that level do nothing.
     */
    public static boolean sdkCompatEnabled = true;

    public abstract int getMinSdkVersion();

    public abstract int getMaxSdkVersion();

    public abstract int getViewElevation(View view);

    public abstract int getBehaviorState(CoordinatorLayout parent);

    public abstract String[] getFieldNames(Class javaClass);

    public abstract int getRuntimeVersion();

    public abstract boolean isFractionValid(float fraction);

    public abstract boolean isTypeSupported(Class javaClass);

    public abstract boolean isViewAttached(View view);

    public abstract boolean isPointInRange(float x, float y);

    public abstract void setNext(t.f_2 waiter, t.f_2 next);

    public abstract void setOwnerThread(t.f_2 owner, Thread thread);

    public abstract boolean isViewOffsetValid(View parent, float offset);

    public abstract void setMarginStart(ViewGroup.MarginLayoutParams margins, int margin);

    public abstract void setMarginsAndGravity(ViewGroup.MarginLayoutParams margins, int start, int end);

    public abstract int getMarginStart(ViewGroup.MarginLayoutParams margins);

    public abstract float getFloatForInt(int value);

    public abstract boolean matchesEntry(t.g_2 future, t.c_2 expected);

    public abstract boolean replaceEntry(t.g_2 future, Object expected, Object update);

    public abstract boolean swapValues(t.g_2 future, t.f_2 expected, t.f_2 update);

    public abstract Method findMethodForField(Class javaClass, Field field);

    public abstract Constructor findConstructor(Class javaClass);

    public abstract int getMarginEnd(ViewGroup.MarginLayoutParams margins);

    public abstract int getLayoutVersion();

    public abstract int getLayoutDirection();


    /**
     * Both are filled on the first reflective pass of isTraceEnabled and reused afterwards;
     * traceTagApp stays 0 until then.
     */
    public static long traceTagApp = 0;

    public static Method isTagEnabledMethod;

    /**
     * True only when the error has a cause and a non-null message that passes i.x0 against
     * "getsockname failed"; a null message gives false before i.x0 is reached.
     */
    public static final boolean isAndroidGetsocknameError(AssertionError assertionError) {
        Logger logger = m_2.a;
        Throwable cause = assertionError.getCause();
        return cause != null && ((assertionError.getMessage() == null ? false : i.x0(assertionError.getMessage(), "getsockname failed", false)));
    }

    /**
     * Trace.isEnabled is tried first, and the reflective lookup of TRACE_TAG_APP and isTagEnabled
     * runs only if that call throws NoSuchMethodError or NoClassDefFoundError; once
     * isTagEnabledMethod is cached, the first block is skipped and each later call goes straight
     * to the cached method.
     */
    public static boolean isTraceEnabled() {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError e) {
        } catch (NoClassDefFoundError e) {
        }
        // Older platforms only expose the tag check through reflection
        try {
            if (isTagEnabledMethod == null) {
                Class<?> cls = Trace.class;
                // The tag is read before the method is looked up, so if the lookup fails,
                // traceTagApp is set but isTagEnabledMethod stays null, and the next call tries
                // the direct path again.
                traceTagApp = cls.getField("TRACE_TAG_APP").getLong(null);
                Method method = cls.getMethod("isTagEnabled", new Class[]{Long.TYPE});
                isTagEnabledMethod = method;
                return ((Boolean) method.invoke(null, Long.valueOf(traceTagApp))).booleanValue();
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagApp))).booleanValue();
        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is rethrown, unchanged if it is a
            // RuntimeException and wrapped otherwise; lookup or access failures are only logged
            // and reported as false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    /**
     * Removing the element's own key yields the empty context; any other key leaves the single
     * element as it is, since there is nothing else to remove.
     */
    public static CoroutineContext minusKey(g_2 contextElement, h contextKey) {
        Intrinsics.e(contextKey, "key");
        return Intrinsics.a(contextElement.getKey(), contextKey) ? EmptyCoroutineContext.INSTANCE : contextElement;
    }

    /**
     * The comparison is exact and case-sensitive: "GET" and "HEAD" give false, while "get", "POST"
     * or any other string give true.
     */
    public static final boolean permitsRequestBody(String method) {
        Intrinsics.e(method, "method");
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static CoroutineContext plusContext(g_2 contextElement, CoroutineContext coroutineContext) {
        Intrinsics.e(coroutineContext, "context");
        return d2.b_2.y(contextElement, coroutineContext);
    }

    /**
     * Returns unchanged when there is no drawable or the list is null or not stateful. Otherwise
     * the layout's state and the button's state are joined, layout first (3 and 2 entries give a
     * 5-entry array). The list's colour for that combined state is chosen, with its default colour
     * as the fallback, and is applied to a mutated drawable so other drawables from the same
     * resource keep their colour.
     */
    public static void updateEndIconTint(TextInputLayout textInputLayout, CheckableImageButton checkableImageButton, ColorStateList colorStateList) {
        Drawable drawable = checkableImageButton.getDrawable();
        if (checkableImageButton.getDrawable() == null || colorStateList == null || !colorStateList.isStateful()) {
            return;
        }
        int[] drawableState = textInputLayout.getDrawableState();
        int[] drawableState2 = checkableImageButton.getDrawableState();
        int[] copyOf = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
        System.arraycopy(drawableState2, 0, copyOf, drawableState.length, drawableState2.length);
        int colorForState = colorStateList.getColorForState(copyOf, colorStateList.getDefaultColor());
        Drawable mutate = drawable.mutate();
        G.a_2.h(mutate, ColorStateList.valueOf(colorForState));
        checkableImageButton.setImageDrawable(mutate);
    }

    public static final void setViewTreeOwner(View view, f_2 owner) {
        Intrinsics.e(view, "<this>");
        view.setTag(2131296890, owner);
    }

    /**
     * The button is focusable when it has either kind of listener, but clickable and pressable
     * only with a click listener, so a long-click-only button can still take focus; accessibility
     * importance is 1 (yes) when focusable and 2 (no) otherwise.
     */
    public static void updateClickability(CheckableImageButton checkableImageButton, View.OnLongClickListener onLongClickListener) {
        WeakHashMap weakHashMap = V_2.a;
        boolean hasOnClickListeners = checkableImageButton.hasOnClickListeners();
        boolean hasLongClickListener = onLongClickListener != null;
        boolean focusable = hasOnClickListeners || hasLongClickListener;
        checkableImageButton.setFocusable(focusable);
        checkableImageButton.setClickable(hasOnClickListeners);
        checkableImageButton.setPressable(hasOnClickListeners);
        checkableImageButton.setLongClickable(hasLongClickListener);
        checkableImageButton.setImportantForAccessibility(!focusable ? 2 : 1);
    }

    /**
     * The same socket-based timeout object goes to both the inner wrapper around the output stream
     * and the outer one; getOutputStream throws IOException if the socket is closed or not
     * connected.
     */
    public static final n2.c_2 newSocketSink(Socket socket) throws IOException {
        Logger logger = m_2.a;
        final u_2 timeout = new u_2(socket);
        OutputStream outputStream = socket.getOutputStream();
        Intrinsics.d(outputStream, "getOutputStream(...)");
        final n2.c_2 sink = new n2.c_2(outputStream, 1, timeout);
        return new n2.c_2(timeout, 0, sink);
    }

    /**
     * Mirrors newSocketSink for reading: an inner wrapper over the socket's input stream and an
     * outer wrapper sharing the same timeout object.
     */
    public static final n2.d_2 newSocketSource(Socket socket) throws IOException {
        Logger logger = m_2.a;
        final u_2 timeout = new u_2(socket);
        InputStream inputStream = socket.getInputStream();
        Intrinsics.d(inputStream, "getInputStream(...)");
        final n2.d_2 source = new n2.d_2(inputStream, 1, timeout);
        return new n2.d_2(timeout, 0, source);
    }

    /**
     * From API 29 the call is made directly; below that it is attempted, and a NoSuchMethodError
     * turns sdkCompatEnabled off so each later call is skipped without retrying.
     */
    public static void setLayoutSuppressed(ViewGroup viewGroup, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            E_2.b(viewGroup, suppress);
        } else if (sdkCompatEnabled) {
            try {
                E_2.b(viewGroup, suppress);
            } catch (NoSuchMethodError e) {
                sdkCompatEnabled = false;
            }
        }
    }


    /**
     * Counterpart of wrapException: a Failure result has its stored throwable thrown as is, even a
     * checked one; any other value, null included, returns normally.
     */
    public static final void unwrapAndThrow(Object result) {
        if (result instanceof v1.Failure) {
            throw sneakyThrow(((v1.Failure) result).a);
        }
    }


    /**
     * Unlike updateEndIconTint, the drawable is mutated even without a stateful list, and a null
     * or non-stateful list is passed on as given rather than resolved to one colour; the mode is
     * applied only when non-null.
     */
    public static void applyIconTintAndMode(TextInputLayout textInputLayout, CheckableImageButton checkableImageButton, ColorStateList colorStateList, PorterDuff.Mode mode) {
        Drawable drawable = checkableImageButton.getDrawable();
        if (drawable != null) {
            drawable = drawable.mutate();
            if (colorStateList != null && colorStateList.isStateful()) {
                int[] drawableState = textInputLayout.getDrawableState();
                int[] drawableState2 = checkableImageButton.getDrawableState();
                int length = drawableState.length;
                int[] copyOf = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
                System.arraycopy(drawableState2, 0, copyOf, length, drawableState2.length);
                int colorForState = colorStateList.getColorForState(copyOf, colorStateList.getDefaultColor());
                G.a_2.h(drawable, ColorStateList.valueOf(colorForState));
            } else {
                G.a_2.h(drawable, colorStateList);
            }
            if (mode != null) {
                G.a_2.i(drawable, mode);
            }
        }
        // The drawable is set again only when mutate returned a different object from the one the
        // button holds.
        if (checkableImageButton.getDrawable() != drawable) {
            checkableImageButton.setImageDrawable(drawable);
        }
    }


    /**
     * Compares byteCount bytes from each offset; byteCount 0 gives true, and a range past either
     * array's end throws ArrayIndexOutOfBoundsException from the array access unless a mismatch
     * comes first.
     */
    public static final boolean rangeEquals(int aOffset, byte[] a, int bOffset, byte[] b, int byteCount) {
        Intrinsics.e(a, "a");
        Intrinsics.e(b, "b");
        for (int index = 0; index < byteCount; index++) {
            if (a[index + aOffset] != b[index + bOffset]) {
                return false;
            }
        }
        return true;
    }


    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative if either one is. Checking size - offset rather
        // than offset + byteCount cannot overflow: size 10, offset 4, byteCount 7 leaves 6 < 7 and
        // throws, while byteCount 6 passes.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * Maps 0 to 6 in declared order, except that 4 and every other value, negative or above 6,
     * fall to CENTER; for example, 5 gives CENTER_CROP.
     */
    public static ImageView.ScaleType toScaleType(int scaleType) {
        switch (scaleType) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 4:
            default:
                return ImageView.ScaleType.CENTER;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
        }
    }

    /**
     * Keeps the throwable as a value instead of throwing it, until unwrapAndThrow is called on the
     * result.
     */
    public static final v1.Failure wrapException(Throwable exception) {
        Intrinsics.e(exception, "exception");
        return new v1.Failure(exception);
    }


    /**
     * Searches only the children's subtrees, in child order, and returns the first match; the view
     * itself is never matched, and a view that is not a ViewGroup gives null.
     */
    public static View findViewByIdRecursive(View view, int id) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View findViewById = viewGroup.getChildAt(index).findViewById(id);
                if (findViewById != null) {
                    return findViewById;
                }
            }
            return null;
        }
        return null;
    }


    /**
     * Returns the element when its key equals the given key and null otherwise, so a single
     * element answers a keyed lookup on its own.
     */
    public static g_2 getKeyedElement(g_2 contextElement, h contextKey) {
        Intrinsics.e(contextKey, "key");
        if (!Intrinsics.a(contextElement.getKey(), contextKey)) {
            return null;
        }
        return contextElement;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return O0_2.c().e(context, resId);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // throwable leaves with its own type. Because this line never completes normally, callers
        // can write throw before the call.
        throw (T) thrown;
    }
}
