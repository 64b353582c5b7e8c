// Stand-in for NeoForge's LivingShieldBlockEvent: a living entity blocks with a shield; whether it blocked (shield damage is not kept).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingShieldBlockEvent extends LivingEvent {
    private boolean blocked;

    /**
     * The source and blocked damage are ignored here; NeoForge keeps both.
     */
    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float blockedDamage, boolean blocked) {
        super(blocker);
        this.blocked = blocked;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setShieldDamage(float shieldDamage) {
    }
}
