// Stand-in for Minecraft's Evoker: a spellcasting raider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Evoker extends Raider {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }
}
