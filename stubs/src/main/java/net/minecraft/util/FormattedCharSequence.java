// Stand-in for Minecraft's FormattedCharSequence: a styled line of text prepared for drawing (here: its plain text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
