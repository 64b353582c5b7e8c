/*
 * Grants a timed movement buff to server players and to Seeker NPCs that support spell buffs, and
 * keeps its attribute modifiers and client visual state matched to whether the buff is live.
 * activate stores the duration with SeekerManager or the NPC, applies the modifiers at once, plays
 * the cast sounds and sends a first sync. After that, per-tick upkeep does the work: onPlayerTick
 * for players and tickEntityEffects for NPCs. Each tick it re-applies or strips the modifiers
 * according to isActive, zeroes fall distance and calls syncVisual, which uses the shared SYNCED
 * map of last send times to limit packets. Death and logout strip the modifiers and send one
 * clearing packet only if an active state was sent.
 */
package com.jalmerel.spell;

import com.jalmerel.network.HyperstrideStatePayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared movement/jump amplification for Hyperstride on players and Seeker NPCs. */
@EventBusSubscriber(modid = "huntik")
public final class HyperstrideManager {
    public static final ResourceLocation SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("huntik", "hyperstride_movement_speed");
    public static final ResourceLocation STEP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("huntik", "hyperstride_step_height");
    public static final ResourceLocation JUMP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("huntik", "hyperstride_jump_strength");

    /**
     * Flat amount added to jump strength while the buff is active; see applySpeedModifiers.
     */
    public static final double TEN_BLOCK_JUMP_STRENGTH_BONUS = 0.9233411502758986;

    private HyperstrideManager() {}

    public static void activate(ServerPlayer player, int durationTicks) {
        activate((LivingEntity) player, durationTicks);
    }

    public static void activate(LivingEntity entity, int durationTicks) {
        // Does nothing on the client or for a zero or negative duration, so callers may pass
        // unchecked values.
        if (!(entity.level() instanceof ServerLevel level) || durationTicks <= 0) return;
        // The duration is stored in SeekerManager or on the NPC, and isActive later reads it back
        // from the same place. Any other entity, or an NPC that refuses spell buffs, returns here
        // with no modifiers, sound or packet.
        if (entity instanceof ServerPlayer player) {
            SeekerManager.activateHyperstride(player, durationTicks);
        } else if (entity instanceof SeekerNpcEntity npc && npc.supportsNpcSpellBuffs()) {
            npc.activateHyperstride(durationTicks);
        } else {
            return;
        }
        // Modifiers go on now rather than at the next upkeep tick, so the boost starts on the cast
        // tick itself.
        applySpeedModifiers(entity);
        // Player casts play in the player sound channel, NPC casts in the hostile one.
        SoundSource soundSource = entity instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, soundSource, 1.0F, 1.9F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, soundSource, 0.9F, 1.7F);
        syncVisual(entity);
    }

    // ===== Visual sync =================================================================
    // Send HyperstrideStatePayload on transitions, re-sent periodically while the buff holds, and
    // a single clearing packet on expiry/death/logout. syncVisual is polled every server tick:
    // players from onPlayerTick, Seeker NPCs through tickEntityEffects.

    private static final Map<UUID, Long> SYNCED = new ConcurrentHashMap<>();
    /** Re-send cadence while active. */
    private static final long REFRESH_TICKS = 40;

    /**
     * Sends at most one packet per call. A living, active entity gets an "on" packet when no send
     * is recorded or REFRESH_TICKS have passed: for example a first send at game time 100, none at
     * 120, another at 140. Once the entity is inactive or dead, its entry is removed and one "off"
     * packet goes out; later calls stay silent because no entry remains.
     */
    public static void syncVisual(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = SYNCED.get(entity.getUUID());
        if (isActive(entity) && entity.isAlive()) {
            if (last == null || now - last >= REFRESH_TICKS) {
                SYNCED.put(entity.getUUID(), now);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                        entity, new HyperstrideStatePayload(entity.getId(), true));
            }
        } else if (last != null) {
            SYNCED.remove(entity.getUUID());
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity, new HyperstrideStatePayload(entity.getId(), false));
        }
    }

    /**
     * Death/logout cleanup: clear the map entry and, only if an active state was sent,
     * send one clearing packet — idle entities stay silent.
     */
    private static void clearSync(LivingEntity entity) {
        // remove returns the previous send time, so only entities that had an active state sent
        // get the clearing packet; the client-side check keeps packet sending on the server.
        if (SYNCED.remove(entity.getUUID()) != null && !entity.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity, new HyperstrideStatePayload(entity.getId(), false));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // SYNCED is static, so without this a later server could find leftover entries. It could
        // then skip a first "on" packet, because its game time may be lower than the stored time,
        // or send a stray "off" packet.
        SYNCED.clear();
    }

    /**
     * Each modifier is added only if its id is not already present, which lets both upkeep paths
     * call this every tick. Movement speed gains 2.5 times its base value, so a base of 0.1
     * becomes 0.35 with no other modifiers. Step height gains a flat 1.0 and jump strength a flat
     * TEN_BLOCK_JUMP_STRENGTH_BONUS. Transient modifiers are not written to saved entity data.
     */
    public static void applySpeedModifiers(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && !speed.hasModifier(SPEED_MODIFIER)) {
            speed.addTransientModifier(new AttributeModifier(
                    SPEED_MODIFIER, 2.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null && !step.hasModifier(STEP_MODIFIER)) {
            step.addTransientModifier(new AttributeModifier(
                    STEP_MODIFIER, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null && !jump.hasModifier(JUMP_MODIFIER)) {
            jump.addTransientModifier(new AttributeModifier(
                    JUMP_MODIFIER, TEN_BLOCK_JUMP_STRENGTH_BONUS,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Called every tick while the buff is off; removal by id does nothing when that modifier is
     * absent, and missing attributes are skipped.
     */
    public static void removeSpeedModifiers(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPEED_MODIFIER);
        }
        AttributeInstance step = entity.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) {
            step.removeModifier(STEP_MODIFIER);
        }
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(JUMP_MODIFIER);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Cancelling the fall event while the buff is active removes fall damage from landings
        // during the boosted jumps.
        if (isActive(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Players are checked through SeekerManager and Seeker NPCs through their own flag; every
     * other entity counts as inactive.
     */
    public static boolean isActive(LivingEntity entity) {
        if (entity instanceof Player player) {
            return SeekerManager.isHyperstrideActive(player);
        }
        return entity instanceof SeekerNpcEntity npc && npc.isHyperstrideActive();
    }

    /** NPC buff upkeep hook: reapply the attribute amplification the player path handles via events. */
    public static void tickEntityEffects(LivingEntity entity) {
        // Players are skipped because onPlayerTick does their upkeep; client-side copies are
        // skipped because modifiers and packets are handled on the server.
        if (entity instanceof Player || !(entity.level() instanceof ServerLevel)) return;
        if (!isActive(entity)) {
            removeSpeedModifiers(entity);
            syncVisual(entity);
        } else {
            applySpeedModifiers(entity);
            // Resetting every active tick means a landing after expiry only counts height fallen
            // since the buff ended.
            entity.fallDistance = 0;
            syncVisual(entity);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The client-side firing of this event is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // When the buff has ended, the modifiers are stripped and syncVisual sends the single
        // clearing packet if one is owed.
        if (!SeekerManager.isHyperstrideActive(player)) {
            removeSpeedModifiers(player);
            syncVisual(player);
            return;
        }
        applySpeedModifiers(player);
        player.fallDistance = 0;
        syncVisual(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeSpeedModifiers(player);
            clearSync(player);
        }
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        // Fires for any living entity. For those that never had the buff, the removals and
        // clearSync do nothing, since they have no modifier or SYNCED entry.
        removeSpeedModifiers(event.getEntity());
        clearSync(event.getEntity());
    }
}
