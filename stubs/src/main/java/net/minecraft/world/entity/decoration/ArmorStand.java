// Stand-in for Minecraft's ArmorStand: a living entity that holds equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only ShowArms is saved here; Minecraft also stores pose, size and other flags.
        tag.putBoolean("ShowArms", showArms);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        showArms = tag.getBoolean("ShowArms");
    }
}
