/*
 * String pairs in a TreeMap, so iteration follows sorted key order.
 */
package httpparams;

import java.util.TreeMap;

public class OrderedStringMap {
    protected TreeMap<String, String> entries = new TreeMap<>();
}
