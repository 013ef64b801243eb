// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

/**
 * A map colour. The stand-in has no vanilla map colours, so nothing creates one.
 */
public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
