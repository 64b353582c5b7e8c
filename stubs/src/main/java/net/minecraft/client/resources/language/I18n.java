// Stand-in for Minecraft's I18n: language lookups; none are loaded here, so a key answers itself, as a missing key does in the game.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public final class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = LANGUAGE.getOrDefault(key, key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return LANGUAGE.containsKey(key);
    }
}
