/*
 * Two constant int arrays for callers to look up: PRIMARY_ATTRS with two entries and
 * SECONDARY_ATTRS with seven.
 */
package theme;

public abstract class AttrIds {
   public static final int[] PRIMARY_ATTRS = new int[]{
           2130903618,
           2130904080
   };
   public static final int[] SECONDARY_ATTRS = new int[]{
           16842931,
          2130903630,
          2130903631,
          2130903632,
          2130903677,
          2130903686,
          2130903687
   };
}
