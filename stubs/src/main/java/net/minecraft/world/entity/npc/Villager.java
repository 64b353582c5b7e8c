// Stand-in for Minecraft's Villager: a villager with its profession data.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        setVillagerData(new VillagerData(VillagerProfession.NONE, 1));
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.5D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 48.0D);
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    /**
     * Adds no offers here, unlike Minecraft, which fills them from VillagerTrades for the
     * profession and level.
     */
    @Override
    protected void updateTrades() {
    }

    @Override
    @Nullable
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
