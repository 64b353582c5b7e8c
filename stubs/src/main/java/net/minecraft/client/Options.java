// Stand-in for Minecraft's Options: the client settings the mod reads (camera type, hidden GUI, key mappings).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Starts in first person with the GUI shown, toggle crouch off and default keys, hotbar slots
 * bound to keys 1 to 9.
 */
public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public final KeyMapping keyShift = key("key.sneak", InputConstants.KEY_LSHIFT, KeyMapping.CATEGORY_MOVEMENT);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_MIDDLE, KeyMapping.CATEGORY_GAMEPLAY);
    public final KeyMapping keyDrop = key("key.drop", InputConstants.KEY_Q, KeyMapping.CATEGORY_INVENTORY);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", InputConstants.KEY_F, KeyMapping.CATEGORY_INVENTORY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = key("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, KeyMapping.CATEGORY_INVENTORY);
        }
    }

    private static KeyMapping key(String name, int keyCode, String category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>(false);

    public OptionInstance<Boolean> toggleCrouch() {
        return toggleCrouch;
    }
}
