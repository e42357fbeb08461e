/*
 * Static guards that throw IllegalArgumentException with the caller's message when a value is
 * null, an empty string, or a JSON node that is missing or of the wrong type.
 */
package tenx.common.utils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Argument and JSON node checks. Each Throw... method throws IllegalArgumentException with the
 * given message.
 */
public class Snippets {

    private Snippets() {
    }

    public static boolean IsNull(final Object value) {
        return value == null;
    }

    public static boolean IsStringNullOrEmpty(final String value) {
        // Null is tested first, so isEmpty never runs on null; a string of spaces is not empty and
        // passes.
        return value == null || value.isEmpty();
    }

    public static void ThrowIfNull(final Object value, final String message) {
        if (IsNull(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ThrowIfNullOrEmptyString(final String value, final String message) {
        if (IsStringNullOrEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ThrowIfMissingNode(final JsonNode node, final String message) {
        // Jackson's path() gives a MissingNode for an absent key, and that and null both throw,
        // but a JSON null value does not.
        if (IsNull(node) || node.isMissingNode()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ThrowIfNotTextualValueNode(final JsonNode node, final String message) {
        if (IsNull(node) || !node.isTextual()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ThrowIfNotNumericValueNode(final JsonNode node, final String message) {
        if (IsNull(node) || !node.isNumber()) {
            throw new IllegalArgumentException(message);
        }
    }
}
