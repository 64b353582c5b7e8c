// Stand-in for Minecraft's DebugScreenOverlay: whether the F3 screen is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    /**
     * Always false; nothing sets it, unlike the real overlay.
     */
    public boolean showDebugScreen() {
        return renderDebug;
    }
}
