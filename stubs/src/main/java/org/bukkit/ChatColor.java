// Stand-in for the Paper server API: the legacy colour codes that the plugin writes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    /** Turns altColorChar followed by a colour or format code into a section-sign code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** The text without its section-sign codes. */
    public static String stripColor(String text) {
        return text.replaceAll(COLOR_CHAR + "[0-9a-fk-orx]", "");
    }
}
