// Stand-in for Minecraft's DefaultPlayerSkin: the built-in fallback skin.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {
    }

    public static ResourceLocation getDefaultTexture() {
        return STEVE;
    }

    /**
     * Ignores the UUID, while Minecraft's picks a default skin from it.
     */
    public static PlayerSkin get(UUID uuid) {
        return new PlayerSkin(STEVE, PlayerSkin.Model.WIDE);
    }
}
