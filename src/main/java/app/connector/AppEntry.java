/*
 * Immutable row of the app picker: a display label, an optional icon and caption, and a package
 * name. Only the label and package name are checked for null when the row is built.
 */
package app.connector;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class AppEntry {
   public final String label;
   public final Drawable icon;
   public final String caption;
   public final String packageName;

   public AppEntry(String label, Drawable icon, String caption, String packageName) {
      Intrinsics.checkNotNullParameter(label, "label");
      Intrinsics.checkNotNullParameter(packageName, "pkg");
      this.label = label;
      this.icon = icon;
      this.caption = caption;
      this.packageName = packageName;
   }
}
