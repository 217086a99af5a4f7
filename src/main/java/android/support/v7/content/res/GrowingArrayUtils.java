/*
 * Appends one element to an array at a given size, growing it when it is full; callers keep the
 * returned array and their own count, because growth hands back a new array.
 */
package android.support.v7.content.res;

/**
 * Appends to arrays that grow as needed, for AppCompatColorStateListInflater's item lists.
 */
final class GrowingArrayUtils {

    private GrowingArrayUtils() {
    }

    /**
     * Small arrays jump to 8 slots and larger ones double: size 4 gives 8, size 20 gives 40.
     */
    private static int growSize(int size) {
        return size <= 4 ? 8 : size * 2;
    }

    static int[] append(int[] array, int size, int element) {
        if (size + 1 > array.length) {
            int[] grown = new int[growSize(size)];
            System.arraycopy(array, 0, grown, 0, size);
            array = grown;
        }
        array[size] = element;
        return array;
    }

    static <T> T[] append(T[] array, int size, T element) {
        if (size + 1 > array.length) {
            array = java.util.Arrays.copyOf(array, growSize(size));
        }
        array[size] = element;
        return array;
    }
}
