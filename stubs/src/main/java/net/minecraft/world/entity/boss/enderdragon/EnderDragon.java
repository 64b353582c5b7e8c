// Stand-in for Minecraft's EnderDragon: the dragon boss; part hits become hits on the dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
    }

    /**
     * Damage passes through unchanged, unlike Minecraft, which lowers hits on parts other than the
     * head.
     */
    public boolean hurt(EnderDragonPart part, DamageSource source, float amount) {
        return hurt(source, amount);
    }
}
