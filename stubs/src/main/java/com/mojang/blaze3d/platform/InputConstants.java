// Stand-in for Minecraft's InputConstants: GLFW key codes and the key/type descriptors of a key mapping.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final int KEY_1 = 49;
    public static final int KEY_B = 66;
    public static final int KEY_E = 69;
    public static final int KEY_F = 70;
    public static final int KEY_Q = 81;
    public static final int KEY_W = 87;
    public static final int KEY_SPACE = 32;
    public static final int KEY_LSHIFT = 340;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;
    public static final int KEY_R = 82;
    public static final int KEY_U = 85;
    public static final int KEY_V = 86;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LALT = 342;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            // Gives the type and code, such as KEYSYM:66, where Minecraft's Key gives its
            // translation key name.
            return type + ":" + value;
        }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }
}
