// Stand-in for Minecraft's KeybindContents: the name of a key mapping in a component.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String getText() {
        return name;
    }
}
