// Stand-in for Minecraft's PoiType: a kind of point of interest (job sites); none are tracked.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
