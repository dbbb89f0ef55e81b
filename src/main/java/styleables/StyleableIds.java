package styleables;

/**
 * These are fixed id arrays. colorStateListItemIds and gradientColorItemIds both start with the same value, so editing
 * one does not change the other.
 */
public final class StyleableIds {
    public static final int[] colorStateListItemIds = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969184};
    public static final int[] fontFamilyIds = new int[]{2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071};
    public static final int[] fontFamilyFontIds = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969063, 2130969072, 2130969073, 2130969074, 2130969967};
    public static final int[] gradientColorIds = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] gradientColorItemIds = new int[]{16843173, 16844052};
}
