/*
 * Handles two server events for titans flagged as lair guardians. A right-click on a door looks up
 * nearby guardians and wakes each dormant one whose lair contains that door. A damage event wakes
 * a dormant guardian hit by a player. The same event then checks whether the attacker is a titan
 * with a positive life-steal ratio; if so, it heals the titan by that share of the damage and
 * draws a particle line from victim to titan.
 */
package com.jalmerel.world.structure;

import com.jalmerel.entity.TitanEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

/**
 * Lair guardian events: opening a door inside a lair wakes the dormant guardian
 * titan, a player's hit wakes it too, and a titan with lair life steal heals from
 * the damage it deals, shown by a line of blood particles.
 */
@EventBusSubscriber(modid = "huntik")
public final class LairGuardianEvents {
    /**
     * Built once and reused for every particle in the drain line.
     */
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.7F, 0.0F, 0.05F), 1.2F);

    private LairGuardianEvents() {
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs only on the server and ignores creative and spectator players. This handler never
        // cancels the event.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getEntity().isCreative()
                || event.getEntity().isSpectator()) {
            return;
        }
        BlockPos clicked = event.getPos();
        // doors only
        if (!(level.getBlockState(clicked).getBlock() instanceof DoorBlock)) {
            return;
        }
        Vec3 door = Vec3.atCenterOf(clicked);
        // The query box is the clicked block grown by 160 blocks each way. insideLair makes the
        // final choice, so a door in range but outside a lair wakes nothing. Guardians are checked
        // one by one, so a single door can wake several, with one sound each.
        for (TitanEntity guardian : level.getEntitiesOfClass(TitanEntity.class,
                new AABB(clicked).inflate(160.0), g -> g.isLairGuardian() && g.isWild() && g.isAlive())) {
            if (guardian.insideLair(door) && !guardian.isLairAwake()) {
                guardian.wakeLair();
                level.playSound(null, clicked, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F, 0.6F);
            }
        }
    }

    /**
     * Post fires after the damage has been applied, so getNewDamage is the final amount.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // a player's hit wakes a dormant guardian
        if (event.getEntity() instanceof TitanEntity victim && victim.isLairGuardian() && victim.isWild()
                && !victim.isLairAwake() && event.getSource().getEntity() instanceof Player) {
            victim.wakeLair();
        }
        // Waking and life steal are independent, so one hit can both wake the victim and heal the
        // attacker.
        if (!(event.getSource().getEntity() instanceof TitanEntity eater) || eater.level().isClientSide
                || !eater.isAlive()) {
            return;
        }
        float ratio = eater.lairLifeSteal();
        // A ratio of zero or less, zero damage, or a titan hitting itself gives no heal. For
        // example, 8 damage at ratio 0.25 heals 2.
        if (ratio <= 0.0F || event.getNewDamage() <= 0.0F || event.getEntity() == eater) {
            return;
        }
        eater.heal(event.getNewDamage() * ratio);
        if (eater.level() instanceof ServerLevel level) {
            // particle line from the victim to the titan
            Vec3 from = event.getEntity().position().add(0.0, event.getEntity().getBbHeight() * 0.6, 0.0);
            Vec3 to = eater.position().add(0.0, eater.getBbHeight() * 0.6, 0.0);
            // i runs from 0 to 8, giving nine points at fractions 0, 0.125 and so on up to 1, so
            // the line reaches both bodies; each point gets two particles.
            for (int i = 0; i <= 8; i++) {
                Vec3 p = from.lerp(to, i / 8.0);
                level.sendParticles(BLOOD, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.0);
            }
        }
    }
}
