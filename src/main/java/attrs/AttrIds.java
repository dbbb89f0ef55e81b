/*
 * Holds two constant arrays of integer attribute ids; nothing in this class reads them.
 */
package attrs;

public final class AttrIds {
    public static final int[] coordinatorLayoutAttrs = {2130969183, 2130969635};
    public static final int[] coordinatorLayoutParamsAttrs = {16842931, 2130969194, 2130969195, 2130969196, 2130969245, 2130969255, 2130969256};
}
