// Stand-in for NeoForge's LivingShieldBlockEvent: a living entity blocks with a shield; blocked flag and shield damage changeable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingShieldBlockEvent extends LivingEvent {
    private boolean blocked;
    private float shieldDamage;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float blockedDamage, boolean blocked) {
        super(blocker);
        this.blocked = blocked;
        this.shieldDamage = blockedDamage;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setShieldDamage(float shieldDamage) {
        this.shieldDamage = shieldDamage;
    }
}
