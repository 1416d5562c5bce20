package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.display.VirtualDisplay;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.fenvanor.dashride.ui.hud.HaloView;
import com.fenvanor.dashride.ui.hud.Moto360View;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import io.github.muntashirakon.adb.AdbConnection;

import java.nio.MappedByteBuffer;

import org.maplibre.android.maps.MapView;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.MirrorRenderer;
import app.bike.ResizeTask;
import app.bike.ScreenMirror;
import app.download.LicenseRemote;
import app.download.LogBuffer;
import app.hud.AnimationUpdateListener;
import app.hud.HaloAnimatorListener;
import app.text.Texts;

/**
 * Runs one of several deferred actions picked by kind. target must be the type the matching case
 * casts to, or run throws ClassCastException. The connector's pairing redirect (17) stands in
 * app.connector.PairingRedirect; the mirror renderer release (19) and the screen-mirror resize
 * (any other kind) stand in app.lambdas.IndexedRunnable.
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Lower bound for the frame count in case 4, so the division there never uses zero.
        int nextFrameIndex = 1;

        switch (this.kind) {
            case 0: {
                View box = (FrameLayout) this.target;
                J1.k_2.e(box, "$box");
                // Altura en proporción 800x352 respecto al ancho
                ViewGroup.LayoutParams layoutParams = box.getLayoutParams();
                // Keeps the box at an 800:352 aspect ratio. A width of 1080 gives 475 (1080 × 0.44
                // = 475.2, truncated).
                layoutParams.height = (int) (box.getWidth() * 352.0f / 800.0f);
                box.setLayoutParams(layoutParams);
                box.requestLayout();
                return;
            }

            case 1: {
                NavigationMapController navigationMapController = (NavigationMapController) this.target;
                J1.k_2.e(navigationMapController, "this$0");
                navigationMapController.renderState((BikeState) BikeConnection.stateRef.c(), false);
                return;
            }

            case 2: {
                DashboardBinder dashboardBinder = (DashboardBinder) this.target;
                J1.k_2.e(dashboardBinder, "this$0");
                Moto360View moto360View = dashboardBinder.binding.moto360;
                // A spin needs at least two frames. With fewer, nothing is animated.
                if (moto360View.frames.size() >= 2) {
                    // Cancels any running spin so two animators don't both drive pos.
                    ValueAnimator valueAnimator = moto360View.spinAnimator;
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }
                    // Captured before the animator starts, so every frame is offset from where the
                    // view was when the spin began.
                    float currentPosition = moto360View.pos;
                    // Animates across one full set of frames, from 0 to frames.size().
                    ValueAnimator spinValueAnimator = ValueAnimator.ofFloat(0.0f, moto360View.frames.size());
                    spinValueAnimator.setDuration(1400L);
                    spinValueAnimator.setInterpolator(new DecelerateInterpolator());
                    spinValueAnimator.addUpdateListener(animation -> Moto360View.onSpinFrame(moto360View, currentPosition, animation));
                    spinValueAnimator.start();
                    moto360View.spinAnimator = spinValueAnimator;
                    return;
                }
                return;
            }

            case 3: {
                HaloView haloView = (HaloView) this.target;
                J1.k_2.e(haloView, "this$0");
                ValueAnimator waveAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                waveAnimator.setDuration(700L);
                waveAnimator.setInterpolator(new DecelerateInterpolator());
                waveAnimator.addUpdateListener(new AnimationUpdateListener(0, haloView));
                waveAnimator.addListener(new HaloAnimatorListener(0, haloView));
                waveAnimator.start();
                haloView.waveAnimator = waveAnimator;
                return;
            }

            case 4: {
                Moto360View moto360View2 = (Moto360View) this.target;
                J1.k_2.e(moto360View2, "this$0");
                float currentPosition2 = moto360View2.pos;
                int frameSize = moto360View2.frames.size();
                // Clamps the divisor to at least 1. With no frames the division would otherwise
                // give a non-finite value.
                if (frameSize < nextFrameIndex) {
                    frameSize = nextFrameIndex;
                }
                // Snaps pos to the nearest multiple of the frame count. For example, pos 7.6 with
                // 4 frames gives round(1.9) = 2, so the target is 8.
                moto360View2.animateTo((float) Math.round(currentPosition2 / frameSize) * moto360View2.frames.size(), 900L, null);
                return;
            }

            case 5:
                ((CarouselLayoutManager) this.target).i0();
                return;

            case 6: {
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            }

            case 7: {
                Y.r_2 fontLoader = (Y.r_2) this.target;
                // h is read under the lock on d. When it is null, nothing is loaded.
                synchronized (fontLoader.d) {
                    if (fontLoader.h == null) {
                        return;
                    }
                }
                try {
                    K.i fontInfoC = fontLoader.c();
                    int fontStatusCode = fontInfoC.e;
                    if (fontStatusCode == 2) {
                        synchronized (fontLoader.d) {
                        }
                    }
                    // Any status other than 0 is thrown and reaches the catch below, so it is
                    // reported through O instead of escaping run.
                    if (fontStatusCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + fontStatusCode + ")");
                    }
                    A.l_2 metadataRepo;
                    try {
                        // Each beginSection is closed in its finally, so the trace sections stay
                        // paired even when loading throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = fontLoader.a;
                        Typeface typefaceP = F.g_2.a.p(context, new K.i[]{fontInfoC}, 0);
                        MappedByteBuffer byteBuffer = i2.l_2.N(fontLoader.a, fontInfoC.a);
                        // Both the typeface and the mapped buffer are required. A null for either
                        // goes down the failure path.
                        if (byteBuffer == null || typefaceP == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new A.l_2(typefaceP, i2.d_2.R(byteBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // h is read again under the lock because it may have changed while the font
                    // was loading.
                    synchronized (fontLoader.d) {
                        i2.d_2 metadataLoadCallback = fontLoader.h;
                        if (metadataLoadCallback != null) {
                            metadataLoadCallback.P(metadataRepo);
                        }
                    }
                    // a() is called on both the success and the failure path.
                    fontLoader.a();
                } catch (Throwable th) {
                    synchronized (fontLoader.d) {
                        i2.d_2 metadataLoadCallback2 = fontLoader.h;
                        if (metadataLoadCallback2 != null) {
                            metadataLoadCallback2.O(th);
                        }
                    }
                    fontLoader.a();
                }
                return;
            }

            case 8: {
                a.k_2 reportExecutor = (a.k_2) this.target;
                J1.k_2.e(reportExecutor, "this$0");
                // b runs at most once because it is cleared afterwards, so a repeated dispatch
                // does nothing. If run throws, b is left set.
                Runnable runnable = reportExecutor.b;
                if (runnable != null) {
                    runnable.run();
                    reportExecutor.b = null;
                }
                return;
            }
            case 9:
                a.p.b((a.p) this.target);
                return;

            case 10: {
                androidx.lifecycle.H_2 processOwner = (androidx.lifecycle.H_2) this.target;
                J1.k_2.e(processOwner, "this$0");
                int startedCount = processOwner.b;
                androidx.lifecycle.y_2 lifecycleRegistry = processOwner.f;
                // ON_PAUSE is dispatched and c is set only when startedCount is 0. ON_STOP follows
                // only when a is also 0 and c has been set.
                if (startedCount == 0) {
                    processOwner.c = true;
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_PAUSE);
                }
                if (processOwner.a == 0 && processOwner.c) {
                    lifecycleRegistry.e(androidx.lifecycle.n_2.ON_STOP);
                    processOwner.d = true;
                    return;
                }
                return;
            }

            case 11: {
                J0.j_2 settleTracker = (J0.j_2) this.target;
                // c is cleared first. Then either another settling step runs while the drag helper
                // reports f() true, or w(b) is called when h is 2.
                settleTracker.c = false;
                SideSheetBehavior sideSheetBehaviorObject = (SideSheetBehavior) settleTracker.e;
                W.e_2 dragHelper = sideSheetBehaviorObject.i;
                if (dragHelper == null || !dragHelper.f()) {
                    if (sideSheetBehaviorObject.h == 2) {
                        sideSheetBehaviorObject.w(settleTracker.b);
                    }
                } else {
                    settleTracker.a(settleTracker.b);
                }
                return;
            }

            case 12:
                ((h1.c_2) this.target).t(true);
                return;

            case 13: {
                h1.i dropdownDelegate = (h1.i) this.target;
                boolean popupShowing = dropdownDelegate.h.isPopupShowing();
                dropdownDelegate.t(popupShowing);
                dropdownDelegate.m = popupShowing;
                return;
            }

            case 14:
                ((TextInputLayout) this.target).d.requestLayout();
                return;

            case 15:
                AdbConnection.a((AdbConnection) this.target);
                return;

            case 16: {
                MapView.a((MapView) this.target);
                return;
            }

            case 18: {
                Runnable done = (Runnable) this.target;
                J1.k_2.e(done, "$done");
                done.run();
                return;
            }

        }
    }
}
