/*
 * Area mode: parse maps "square" or "manual" (ignoring case and surrounding spaces) to SQUARE, and
 * anything else, including null, to AUTO; configValue returns the lowercase constant name.
 */
package mcast.worldmapscanner;

import java.util.Locale;

public enum ScanMode {
    AUTO,
    SQUARE;

    public static ScanMode parse(String value) {
        if (value == null) return AUTO;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "square", "manual" -> SQUARE;
            default -> AUTO;
        };
    }

    public String configValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
