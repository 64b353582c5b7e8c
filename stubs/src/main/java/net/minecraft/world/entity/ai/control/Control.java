// Stand-in for Minecraft's Control: marker of mob controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
}
