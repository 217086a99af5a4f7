package android.support.v7.content.res;

/**
 * Appends to arrays that grow as needed, for a_2's item lists.
 */
final class c {

    private c() {
    }

    private static int grow(int size) {
        return size <= 4 ? 8 : size * 2;
    }

    static int[] a(int[] array, int size, int element) {
        if (size + 1 > array.length) {
            int[] grown = new int[grow(size)];
            System.arraycopy(array, 0, grown, 0, size);
            array = grown;
        }
        array[size] = element;
        return array;
    }

    static <T> T[] a(T[] array, int size, T element) {
        if (size + 1 > array.length) {
            array = java.util.Arrays.copyOf(array, grow(size));
        }
        array[size] = element;
        return array;
    }
}
