package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.behemoth.BehemothRingCurse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The Overlos summoning ritual: a player protected by an Amulet of Will, with their own ARAKNOS,
 * BEHEMOTH and TAO standing nearby, calls a temporary Overlos
 */
public final class OverlosRitual {
    private OverlosRitual() {
    }

    /** radius around the summoner in which the three Titans must stand */
    public static final double CIRCLE = 16.0;
    /** how long the summoned Overlos stays, in ticks */
    public static final int DURATION = 20 * 120;
    /** ticks before the summoner may perform the ritual again */
    public static final int COOLDOWN = 20 * 600;

    // game time at which each summoner may perform the ritual again
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    /** why the ritual cannot be performed right now, or null when the summoner may perform it */
    @Nullable
    public static String blocked(ServerPlayer player) {
        // Checks run in a fixed order and the first failure wins, so a player sees only one reason
        // at a time.
        if (active(player) != null) {
            return "message.huntik.overlos.ritual.already";
        }
        // A player with no entry gets a default of 0, so they are never on cooldown.
        if (player.serverLevel().getGameTime() < READY_AT.getOrDefault(player.getUUID(), 0L)) {
            return "message.huntik.overlos.ritual.cooldown";
        }
        if (!BehemothRingCurse.isProtected(player)) {
            return "message.huntik.overlos.ritual.no_amulet_of_will";
        }
        for (TitanDefinition demanded : new TitanDefinition[]{
                TitanDefinition.ARAKNOS, TitanDefinition.BEHEMOTH, TitanDefinition.TAO}) {
            if (ownTitan(player, demanded) == null) {
                // The message key carries the id of the missing Titan, so there is one key per
                // required Titan.
                return "message.huntik.overlos.ritual.missing." + demanded.id();
            }
        }
        return null;
    }

    /** the summoner's own living, unrecalled Titan of this kind within the circle, if any */
    @Nullable
    private static TitanEntity ownTitan(ServerPlayer player, TitanDefinition definition) {
        for (TitanEntity titan : player.serverLevel().getEntitiesOfClass(TitanEntity.class,
                player.getBoundingBox().inflate(CIRCLE),
                t -> t.definition() == definition && player.getUUID().equals(t.getOwnerUUID())
                        && t.isAlive() && !t.isRecalling())) {
            return titan;
        }
        return null;
    }

    /** this summoner's ritual Overlos while it is alive and not recalled; forgets it otherwise */
    @Nullable
    public static CanonTitanEntity active(ServerPlayer player) {
        // SUMMONED is declared at the bottom of the class; as a static field it is set up before
        // any call can reach here.
        UUID id = SUMMONED.get(player.getUUID());
        if (id == null) {
            return null;
        }
        if (player.serverLevel().getEntity(id) instanceof CanonTitanEntity titan && titan.isAlive()
                && !titan.isRecalling()) {
            return titan;
        }
        // Drops stale entries so that a dead, recalled or unloaded Overlos no longer blocks the
        // next ritual.
        SUMMONED.remove(player.getUUID());
        return null;
    }

    /**
     * performs the ritual: spawns Overlos six blocks in front of the player for {@link #DURATION}
     * ticks. Returns false (with a message) when blocked. {@code bypass} skips the amulet, Titan and
     * cooldown checks and sets no cooldown afterwards; an Overlos already out still blocks it
     */
    public static boolean perform(ServerPlayer player, boolean bypass) {
        if (!bypass) {
            String reason = blocked(player);
            if (reason != null) {
                player.sendSystemMessage(Component.translatable(reason).withStyle(ChatFormatting.RED));
                return false;
            }
        } else if (active(player) != null) {
            player.sendSystemMessage(Component.translatable("message.huntik.overlos.ritual.already")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        ServerLevel level = player.serverLevel();
        // A created entity that is not a CanonTitanEntity is treated like a failed create.
        CanonTitanEntity titan = ModEntities.titan(TitanDefinition.OVERLOS).create(level)
                instanceof CanonTitanEntity overlos ? overlos : null;
        if (titan == null) {
            return false;
        }
        // Horizontal look direction only. Looking straight up or down gives a zero vector, and
        // normalising it yields no offset.
        Vec3 edge = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(6));
        // Spawned 2 blocks up and turned 180 degrees from the player's yaw, so it faces back
        // toward them.
        titan.moveTo(edge.x, edge.y + 2, edge.z, player.getYRot() + 180, 0f);
        titan.configureFor(player);
        titan.setHealth(titan.getMaxHealth());
        // The expiry time must be set before the entity is added, so it is in place from its first
        // tick.
        titan.markRitualSummon(level.getGameTime() + DURATION);
        level.addFreshEntity(titan);
        // The record is made only after a successful add, so a failed create leaves no stale entry
        // behind.
        SUMMONED.put(player.getUUID(), titan.getUUID());
        if (!bypass) {
            // only the gated ritual sets a cooldown
            READY_AT.put(player.getUUID(), level.getGameTime() + COOLDOWN);
        }
        // burst of light, particles and sound above the summoned Overlos
        Vec3 sky = titan.position().add(0, 3, 0);
        level.sendParticles(ParticleTypes.END_ROD, sky.x, sky.y, sky.z, 120, 2.5, 4, 2.5, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, sky.x, sky.y, sky.z, 80, 2, 3, 2, 0.1);
        level.sendParticles(ParticleTypes.FLASH, sky.x, sky.y, sky.z, 2, 0, 0, 0, 0);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2f, 0.5f);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.2f, 0.7f);
        player.sendSystemMessage(Component.translatable("message.huntik.overlos.ritual.done",
                DURATION / 20).withStyle(ChatFormatting.GOLD));
        return true;
    }
    // the ritual Overlos each summoner currently has out, by summoner UUID
    private static final Map<UUID, UUID> SUMMONED = new HashMap<>();

}
