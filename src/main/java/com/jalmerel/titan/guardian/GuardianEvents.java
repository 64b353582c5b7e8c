package com.jalmerel.titan.guardian;

import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanControl;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Guardian battle reactions: an attacked guardian marks its anchor and may call the network; an
 * attacked player, Titan or Seeker NPC draws nearby guardians that guard it onto the attacker.
 * Faction relations are respected, and Story Guardians never join in.
 */
@EventBusSubscriber(modid = "huntik")
public final class GuardianEvents {

    /** Persistent-data key of the last alert pass; passes are at least 20 ticks apart per victim. */
    private static final String HEARD_AT = "huntik:guardian_heard_at";

    private GuardianEvents() {}

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Zero-damage hits and hits with no living source entity never reach this point, and
        // neither does self-damage.
        if (event.getNewDamage() <= 0
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity()) {
            return;
        }
        long now = level.getGameTime();
        // An attacked guardian marks its anchor as under attack.
        LivingEntity victim = event.getEntity();
        if (victim instanceof TitanEntity ownVictim
                && ownVictim.isGuardian()
                && !ownVictim.isStoryGuardian()
                && !TitanControl.controlled(ownVictim)) {
            if (level.isLoaded(ownVictim.guardianAnchor())
                    && level.getBlockEntity(ownVictim.guardianAnchor())
                            instanceof GuardianAnchorBlockEntity be) {
                // Same 200-tick window that GuardianAlerts uses.
                be.markUnderAttack(now + 200L);
            }
            if (ownVictim.guardianSettings().network() >= 3) {
                boolean titanAttack =
                        attacker instanceof TitanEntity attackerTitan
                                && !FactionRelationService.areFriendly(ownVictim, attackerTitan);
                // Three or more mobs within 16 blocks targeting the guardian count as a rush worth
                // sharing.
                boolean mobRush =
                        level.getEntitiesOfClass(
                                        Mob.class,
                                        ownVictim.getBoundingBox().inflate(16.0),
                                        m -> m.getTarget() == ownVictim)
                                        .size()
                                >= 3;
                if (titanAttack || mobRush) {
                    GuardianNetwork.share(ownVictim, attacker, true);
                }
            }
        }
        // The anchor marking above applies to any guardian victim, but only players, Titans and
        // Seeker NPCs draw nearby guardians.
        if (!(event.getEntity() instanceof Player)
                && !(event.getEntity() instanceof TitanEntity)
                && !(event.getEntity() instanceof SeekerNpcEntity)) {
            return;
        }
        // A victim can be hit many times a second; coalesce the scan per victim.
        if (now - event.getEntity().getPersistentData().getLong(HEARD_AT) < 20) {
            return;
        }
        // Saved before the PvP check below, so a hit by a player with PvP off still starts the
        // 20-tick window.
        event.getEntity().getPersistentData().putLong(HEARD_AT, now);
        boolean pvpAllowed = level.getServer().isPvpAllowed();
        if (attacker instanceof Player && !pvpAllowed) {
            return; // player attackers only count with PvP on
        }
        List<TitanEntity> heard =
                level.getEntitiesOfClass(
                        TitanEntity.class,
                        event.getEntity().getBoundingBox().inflate(96.0, 48.0, 96.0),
                        t ->
                                t != event.getEntity()
                                        && t.isGuardian()
                                        && !t.isStoryGuardian()
                                        && t.isAlive()
                                        && !t.isRecalling()
                                        && !TitanControl.controlled(t)
                                        && t.guardianSettings().awareness() >= 2);
        for (TitanEntity guardian : heard) {
            Vec3 home = GuardianBrain.home(guardian);
            GuardianSettings s = guardian.guardianSettings();
            if (GuardianBrain.horizontalDistSqr(event.getEntity().position(), home)
                    > s.guardRadius()
                            * s.guardRadius()) {
                continue; // victim outside this guardian's guard radius
            }
            // only the owner, allies or faction-friendly victims are guarded
            boolean guardedVictim =
                    event.getEntity().getUUID().equals(guardian.getOwnerUUID())
                            || guardian.isAlliedTo(event.getEntity())
                            || FactionRelationService.areFriendly(guardian, event.getEntity());
            if (!guardedVictim) {
                continue;
            }
            // never turn on anything the guardian is friendly or allied with
            if (FactionRelationService.areFriendly(guardian, attacker)
                    || guardian.isAlliedTo(attacker)) {
                continue;
            }
            if (!TitanControl.validCombatTarget(guardian, attacker)) {
                continue;
            }
            if (GuardianBrain.horizontalDistSqr(attacker.position(), home) > s.chaseRadius() * s.chaseRadius()) {
                continue; // leash: the threat is beyond what the guardian will pursue
            }
            LivingEntity current = guardian.getTarget();
            // Only an empty or trivial current target is replaced. The share below still runs even
            // when the target is kept.
            if (current == null || GuardianNetwork.trivial(current)) { // never override committed combat
                guardian.setTarget(attacker);
            }
            // The owner is badly hurt: share the attacker over the guardian network.
            if (event.getEntity().getUUID().equals(guardian.getOwnerUUID())
                    && event.getEntity().getHealth() < event.getEntity().getMaxHealth() * 0.5f) {
                GuardianNetwork.share(guardian, attacker, true);
            }
        }
    }
}
