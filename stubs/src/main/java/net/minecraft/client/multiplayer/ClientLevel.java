// Stand-in for Minecraft's ClientLevel: the client's level; entities and weather levels are held.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private float rainLevel;
    private float thunderLevel;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Ignores partialTick, unlike Minecraft, which blends the previous and current rain level by
     * it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    /**
     * Stored unclamped, unlike Minecraft, which clamps the strength to the range 0 to 1.
     */
    public void setRainLevel(float strength) {
        this.rainLevel = strength;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setThunderLevel(float strength) {
        this.thunderLevel = strength;
    }
}
