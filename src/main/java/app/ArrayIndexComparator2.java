/*
 * Compares Integer indices by the array values they select, so sorting a list of indices ranks
 * them by those values, ascending.
 */
package app;

import java.util.Comparator;

class ArrayIndexComparator2 implements Comparator<Integer> {

    final HAM_convert owner;

    ArrayIndexComparator2(app.HAM_convert aThis, final int[] array) {
        owner=aThis;
        this.array = array;
    }
    private final int[] array;

    public int compareByValue(Integer a, Integer b) {
        // For array {1, 9}, compare(1, 0) returns 8, placing index 0 first.
        return array[a] - array[b];
    }

    @Override
    public int compare(Integer o1, Integer o2) {
        return compareByValue(o1,o2);
    }
}
