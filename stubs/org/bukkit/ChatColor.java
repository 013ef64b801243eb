// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

/**
 * Chat formatting codes; each prints as the section sign and its code, as messages concatenate
 * them.
 */
public enum ChatColor {
    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    GRAY('7'),
    DARK_GRAY('8'),
    RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
