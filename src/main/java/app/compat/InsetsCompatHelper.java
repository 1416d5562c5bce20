/*
 * Static pass-throughs to platform methods. They create WindowInsets.Builder instances and set
 * their insets, save a CoordinatorLayout's styleable attribute data for inspection, and enable TLS
 * session tickets on an SSLSocket. These platform methods exist only from API 29, so callers must
 * check the version first.
 */
package app.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import javax.net.ssl.SSLSocket;

public abstract class InsetsCompatHelper {
    public static void setSystemGestureInsets(WindowInsets.Builder cls, Insets insets) {
        cls.setSystemGestureInsets(insets);
    }

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder cls, Insets insets) {
        cls.setMandatorySystemGestureInsets(insets);
    }

    public static void setTappableElementInsets(WindowInsets.Builder cls, Insets insets) {
        cls.setTappableElementInsets(insets);
    }

    public static WindowInsets.Builder createBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder createBuilderFrom(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder cls, Insets insets) {
        cls.setSystemWindowInsets(insets);
    }

    public static void saveAttributeData(CoordinatorLayout coordinatorLayout, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray) {
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, 2130903345, 0);
    }

    /**
     * The platform throws for a socket that SSLSockets does not support.
     */
    public static void setUseSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static void setStableInsets(WindowInsets.Builder cls, Insets insets) {
        cls.setStableInsets(insets);
    }
}
