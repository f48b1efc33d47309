/*
 * Orders Integer indices by the int values they pick out of the array given at construction,
 * smallest value first.
 */
package app;

import java.util.Comparator;

class ArrayIndexComparator implements Comparator<Integer> {

    final HAM_convert owner;

    ArrayIndexComparator(app.HAM_convert aThis, final int[] array) {
        owner=aThis;
        this.array = array;
    }
    private final int[] array;

    public int compareByValue(Integer a, Integer b) {
        // With array {5, 2}, compare(0, 1) returns 3, so index 1 sorts before index 0.
        return array[a] - array[b];
    }

    @Override
    public int compare(Integer o1, Integer o2) {
        return compareByValue(o1,o2);
    }
}
