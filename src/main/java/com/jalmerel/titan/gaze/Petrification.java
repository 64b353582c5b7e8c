/*
 * Freezes living entities for a number of ticks and then undoes it. petrify stores the absolute
 * end tick in the entity's persistent data, switches off mob AI or zeroes player speed and jump,
 * and tells clients. A pre-tick handler reapplies that hold on every tick and calls release once
 * the end tick is reached or the entity dies. isPetrified reads the stored tick on the server and
 * the CLIENT map on the client, and the event handlers use it to cancel a frozen entity's attacks
 * and interactions. Tracking and login handlers resend the remaining ticks to clients that missed
 * the first update.
 */
package com.jalmerel.titan.gaze;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.PetrifyPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "huntik")
public final class Petrification {

    /**
     * Persistent-data key holding the absolute game tick at which petrification ends; while it is
     * present the tick handler keeps the entity held, until release removes it.
     */
    private static final String UNTIL = "huntik.petrified_until";
    /**
     * Persistent-data key recording whether hold switched a mob's AI off; it is written once per
     * petrification and removed by release.
     */
    private static final String TOOK_AI = "huntik.petrified_took_ai";
    /**
     * Fixed modifier ids for player movement speed and jump strength, so addModifier can detect an
     * existing modifier and release can remove it.
     */
    private static final ResourceLocation STILL =
            ResourceLocation.fromNamespaceAndPath("huntik", "petrified_still");
    private static final ResourceLocation NO_JUMP =
            ResourceLocation.fromNamespaceAndPath("huntik", "petrified_no_jump");

    /**
     * Client-side map from entity id to end game tick; isPetrified uses only this map on the
     * logical client.
     */
    public static final Map<Integer, Long> CLIENT = new ConcurrentHashMap<>();
    public static final Map<Integer, Long> CLIENT_START = new ConcurrentHashMap<>();

    private Petrification() {}

    /**
     * An entity is frozen while game time is strictly below the end tick: with an end tick of 1050
     * it is frozen up to tick 1049 and free at 1050. Null gives false.
     */
    public static boolean isPetrified(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.level().isClientSide) {
            Long until = CLIENT.get(entity.getId());
            return until != null && entity.level().getGameTime() < until;
        }
        CompoundTag data = entity.getPersistentData();
        return data.contains(UNTIL) && entity.level().getGameTime() < data.getLong(UNTIL);
    }

    /**
     * Ticks left before the server-side end tick, clamped at 0, and 0 when no end tick is stored;
     * an end tick of 1250 at game time 1200 gives 50.
     */
    public static int remaining(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(UNTIL)) {
            return 0;
        }
        return (int) Math.max(0, data.getLong(UNTIL) - entity.level().getGameTime());
    }

    /**
     * Returns true only when petrification was applied. It refuses client levels, non-positive
     * durations, dead entities and creative or spectator players, and an entity that is already
     * petrified is neither refreshed nor extended.
     */
    public static boolean petrify(LivingEntity entity, int duration) {
        if (!(entity.level() instanceof ServerLevel level) || duration <= 0 || !entity.isAlive()) {
            return false;
        }
        if (isPetrified(entity)) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // The end tick is absolute: at game time 1000 with a duration of 50 it is stored as 1050.
        entity.getPersistentData().putLong(UNTIL, level.getGameTime() + duration);
        hold(entity);

        if (entity instanceof CanonTitanEntity canon) {
            canon.cancelMove();
        }
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        // Horizontal and upward motion are cleared, but downward speed is kept so a frozen entity
        // still falls.
        entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
        entity.setSprinting(false);

        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                entity.getX(), entity.getY(0.5), entity.getZ(),
                30, entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.35, entity.getBbWidth() * 0.4, 0.05);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1.0F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.8F, 0.5F);

        // The true flag shows the message on the action bar instead of in chat.
        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable("message.huntik.petrified"), true);
        }
        // Clients get the full duration here, while the tracking and login handlers send only what
        // remains.
        sync(entity, duration);
        return true;
    }

    /**
     * Called by petrify and again on every frozen tick, so each step has to be repeatable without
     * piling up effects.
     */
    private static void hold(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (entity instanceof Mob mob) {
            // Remember whether the AI was on so release only restores what was taken
            if (!data.contains(TOOK_AI)) {
                data.putBoolean(TOOK_AI, !mob.isNoAi());
            }
            if (!mob.isNoAi()) {
                mob.setNoAi(true);
            }
        }
        if (entity instanceof Player) {
            addModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), STILL);
            addModifier(entity.getAttribute(Attributes.JUMP_STRENGTH), NO_JUMP);
        }
    }

    /**
     * A -1.0 ADD_MULTIPLIED_TOTAL modifier multiplies the final value by 1 + (-1) = 0. The
     * hasModifier check stops repeated calls from adding it twice, and a missing attribute is
     * skipped.
     */
    private static void addModifier(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && !attribute.hasModifier(id)) {
            attribute.addTransientModifier(new AttributeModifier(id, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Does nothing when no end tick is stored, so only the first of several calls has an effect.
     */
    public static void release(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(UNTIL)) {
            return;
        }
        // The end tick goes first, so isPetrified already reports false during the steps below.
        data.remove(UNTIL);

        if (entity instanceof Mob mob && data.contains(TOOK_AI)) {
            // Recalling or bound titans keep their AI disabled
            boolean needsAi = (entity instanceof TitanEntity t && t.isRecalling())
                    || (entity instanceof CanonTitanEntity c && c.gleipnirState() > 0);
            // AI is turned back on only if hold switched it off, and not for a recalling titan or
            // a canon titan with a positive gleipnir state.
            if (data.getBoolean(TOOK_AI) && !needsAi) {
                mob.setNoAi(false);
            }
            // The flag is cleared in every case, so the next petrification records the AI state
            // afresh.
            data.remove(TOOK_AI);
        }
        var speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(STILL);
        }
        var jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(NO_JUMP);
        }
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    entity.getX(), entity.getY(0.5), entity.getZ(),
                    16, entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.35, entity.getBbWidth() * 0.4, 0.05);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 0.7F, 1.2F);
        }
        // A duration of 0 tells clients that the petrification has ended.
        sync(entity, 0);
    }

    /**
     * Sends to every player tracking the entity and, when the entity is a player, to that player
     * as well.
     */
    private static void sync(LivingEntity entity, int durationTicks) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new PetrifyPayload(entity.getId(), durationTicks));
    }

    /**
     * Runs before each entity tick, on the server only and only for living entities that carry an
     * end tick.
     */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(UNTIL)) {
            return;
        }
        // The >= test mirrors isPetrified's strict < check, so release happens on the first tick
        // the entity no longer counts as petrified; a dead entity is released at once.
        if (!entity.isAlive() || entity.level().getGameTime() >= data.getLong(UNTIL)) {
            release(entity);
            return;
        }
        // The hold is reapplied every tick, so AI or modifiers that other code restored are taken
        // away again.
        hold(entity);
        // Riders are thrown off, riding stops and elytra flight ends, so a mount, a rider or
        // gliding cannot carry the entity along.
        if (entity.isVehicle()) {
            entity.ejectPassengers();
        }
        if (entity.isPassenger()) {
            entity.stopRiding();
        }
        if (entity instanceof Player player && player.isFallFlying()) {
            player.stopFallFlying();
        }
        // Same clamp as in petrify, done before the entity's own tick so horizontal or upward
        // motion gained since the last tick is dropped before it moves.
        entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
        if (entity.isSprinting()) {
            entity.setSprinting(false);
        }
    }

    /**
     * Cancels damage whose causing entity is petrified and is also the direct entity, such as its
     * own melee hit; a projectile launched earlier has a different direct entity and still lands.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || attacker.level().isClientSide) {
            return;
        }
        if (isPetrified(attacker) && attacker == event.getSource().getDirectEntity()) {
            event.setCanceled(true);
        }
    }

    /**
     * This and the following handlers cancel a petrified player's attacks and interactions; on the
     * client isPetrified reads CLIENT, so the client cancels as well once it has been told.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isPetrified(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * A player who starts tracking a frozen entity only now gets its state, and gets the remaining
     * ticks rather than the original duration.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity target
                && isPetrified(target)) {
            PacketDistributor.sendToPlayer(player,
                    new PetrifyPayload(target.getId(), remaining(target)));
        }
    }

    /**
     * Sends a player the remaining ticks of a petrification that is still running when they log
     * in.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isPetrified(player)) {
            PacketDistributor.sendToPlayer(player,
                    new PetrifyPayload(player.getId(), remaining(player)));
        }
    }
}
