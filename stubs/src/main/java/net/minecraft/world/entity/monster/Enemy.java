// Stand-in for Minecraft's Enemy: marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
