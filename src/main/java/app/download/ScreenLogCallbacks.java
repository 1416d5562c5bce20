/*
 * Activity lifecycle listener that writes a line to CrashReporter's in-memory log each time an
 * activity resumes or pauses, naming its simple class name. Crash reports built from that log
 * therefore show the recent screen flow. Every other callback only checks its arguments for null.
 */
package app.download;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenLogCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // The bundle is checked too, so a null state bundle throws here.
        Intrinsics.checkNotNullParameter(activity, "a");
        Intrinsics.checkNotNullParameter(bundle, "b");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "a");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        CrashReporter.logLine('I', "Pantalla", "sale de ".concat(activity.getClass().getSimpleName()));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        // The resume counterpart, for example "abre MainActivity"; a resume line and the next
        // pause line bracket each period the activity is in the foreground.
        CrashReporter.logLine('I', "Pantalla", "abre ".concat(activity.getClass().getSimpleName()));
    }
}
