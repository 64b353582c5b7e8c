// Stand-in for Minecraft's FlyingAnimal: an animal that can be flying.
package net.minecraft.world.entity.animal;

/**
 * This lacks isFlying, which Minecraft's declares.
 */
public interface FlyingAnimal {
}
