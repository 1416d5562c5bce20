/*
 * Orders AppEntry rows by label while ignoring case. Both labels are lowercased with Locale.ROOT,
 * so the device language can't change the order, and then compared; for example, "apple" sorts
 * before "Banana".
 */
package app.connector;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LabelComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      String lowerCase = ((AppEntry) a).label.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
      String lowerCase2 = ((AppEntry) b).label.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
      return ComparisonsKt.compareValues(lowerCase, lowerCase2);
   }
}
