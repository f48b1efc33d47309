/*
 * Ranks Integer indices ascending by their entries in values, returning the difference of the two
 * entries; compare casts each Object argument to Integer before indexing.
 */
package app;

import java.util.Comparator;

class RedOrderComparator implements Comparator {
   final PaletteHolder owner;
   private final int[] values;

   RedOrderComparator(PaletteHolder owner, int[] values) {
      this.owner = owner;
      this.values = values;
   }

   public int compareValues(Integer first, Integer second) {
      return this.values[first] - this.values[second];
   }

   @Override
   public int compare(Object first, Object second) {
      return this.compareValues((Integer)first, (Integer)second);
   }
}
