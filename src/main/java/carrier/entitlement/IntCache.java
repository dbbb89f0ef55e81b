/*
 * Allocates a four-slot int array on the first get call and returns the requested slot, so only
 * indices 0 to 3 are valid.
 */
package carrier.entitlement;

public final class IntCache {

    private static int[] cache;
    public static int get(int i) {
        if (cache == null) {
            cache = new int[4];
            for (int slot = 0; slot < 4; slot++) {
                cache[slot] = 0;
            }
        }
        // Nothing writes a non-zero value into the array, so every valid index returns 0. Any
        // other index throws ArrayIndexOutOfBoundsException.
        return cache[i];
    }

}
