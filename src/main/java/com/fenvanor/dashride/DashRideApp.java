/*
 * Initializes process-wide services when the app process starts. Crash reporting is set up first
 * so later failures are captured, followed by a startup log line, the TLS provider, the map
 * library and the bike connection. CrashReporter receives the application context before its
 * handler and background task are used. The new default uncaught-exception handler wraps the
 * previous one rather than replacing it outright.
 */
package com.fenvanor.dashride;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.security.Security;

import org.conscrypt.Conscrypt;
import org.maplibre.android.MapLibre;

import app.bike.BikeConnection;
import app.download.CrashHandler;
import app.download.CrashReporter;
import app.download.ScreenLogCallbacks;
import app.download.TrackingTask;
import kotlin.collections.ArrayDeque;

public final class DashRideApp extends Application {
   @Override
   public final void onCreate() {
      super.onCreate();
      ArrayDeque<String> logger = CrashReporter.logger;
      CrashReporter.appContext = this.getApplicationContext();
      Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
      // The previous default handler is passed to CrashHandler rather than discarded, so it stays
      // reachable from the new handler.
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(prev));
      CrashReporter.executor.execute(new TrackingTask(0));
      Context applicationContext = this.getApplicationContext();
      Application application = applicationContext instanceof Application ? (Application) applicationContext : null;
      if (application != null) {
         application.registerActivityLifecycleCallbacks(new ScreenLogCallbacks());
      }

      // Builds a line such as "inicio: DashRide 2.0.12, <manufacturer> <model>, Android <release>"
      // for the crash log.
      StringBuilder message = new StringBuilder();
      message = message.append("inicio: DashRide 2.0.12").append(", ");
      String part = Build.MANUFACTURER;
      message = message.append(part).append(" ");
      part = Build.MODEL;
      message = message.append(part).append(", Android ");
      part = Build.VERSION.RELEASE;
      String startupLine = message.append(part).toString();
      CrashReporter.logLine('I', "App", startupLine);
      // Position 1 makes Conscrypt the most preferred security provider, ahead of the platform's
      // own. It is installed before MapLibre and the bike connection start.
      Security.insertProviderAt(Conscrypt.newProvider(), 1);
      DashRideApp app = this;
      MapLibre.getInstance(app);
      BikeConnection bikeConnection = BikeConnection.INSTANCE;
      BikeConnection.initialize(app);
   }
}
