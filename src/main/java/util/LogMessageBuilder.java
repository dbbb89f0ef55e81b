/*
 * Joins a prefix and a value by plain string concatenation.
 */
package util;

/**
 * Builds log messages.
 */
public final class LogMessageBuilder {

    public static String concat(String prefix, String value) {
        return prefix + value;
    }
}
