// Stand-in for GeckoLib's Color: an ARGB colour.
package software.bernie.geckolib.util;

public record Color(int argbInt) {
    public static final Color WHITE = ofARGB(255, 255, 255, 255);

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return ofARGB(alpha, red, green, blue);
    }

    public int getRed() {
        return argbInt >> 16 & 255;
    }

    public int getGreen() {
        return argbInt >> 8 & 255;
    }

    public int getBlue() {
        return argbInt & 255;
    }
}
