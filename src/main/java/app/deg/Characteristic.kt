/*
 * Holds one parsed characteristic element's type and its parm name/value pairs.
 */
package app.deg

internal data class Characteristic(var type: String? = null,
                                   var parms: HashMap<String, String> = HashMap())
