// Stand-in for Minecraft's SignText: four lines of text (plain and filtered), a colour and a glow flag; immutable.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyLines(), emptyLines(), DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyLines() { return new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}; }

    public Component getMessage(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; }

    public SignText setMessage(int line, Component text) { return setMessage(line, text, text); }

    public SignText setMessage(int line, Component text, Component filtered) {
        Component[] m = Arrays.copyOf(messages, 4);
        Component[] f = Arrays.copyOf(filteredMessages, 4);
        m[line] = text;
        f[line] = filtered;
        return new SignText(m, f, color, hasGlowingText);
    }

    public DyeColor getColor() { return color; }

    public boolean hasGlowingText() { return hasGlowingText; }
}
