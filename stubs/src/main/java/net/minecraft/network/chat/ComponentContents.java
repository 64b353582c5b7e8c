// Stand-in for Minecraft's ComponentContents: the own content of a chat component.
package net.minecraft.network.chat;

public interface ComponentContents {
    String getText();
}
