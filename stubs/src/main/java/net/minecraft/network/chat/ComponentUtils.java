// Stand-in for Minecraft's ComponentUtils: component helpers.
package net.minecraft.network.chat;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    /**
     * Uses literal brackets here, while Minecraft uses the chat.square_brackets translation.
     */
    public static MutableComponent wrapInSquareBrackets(Component c) {
        return Component.literal("[").append(c).append("]");
    }
}
