// Stand-in for Minecraft's KeyMapping: a key binding with its pressed state and pending clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * setDown counts a click on each change from up to down, and consumeClick uses one up per call;
 * the name and category are dropped.
 */
public class KeyMapping {
    public static final String CATEGORY_MOVEMENT = "key.categories.movement";
    public static final String CATEGORY_GAMEPLAY = "key.categories.gameplay";
    public static final String CATEGORY_INVENTORY = "key.categories.inventory";

    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        if (down && !isDown) {
            clickCount++;
        }
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return this.key.equals(key);
    }
}
