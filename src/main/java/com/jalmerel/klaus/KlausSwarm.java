/*
 * Drives short-lived hostile swarms that exist only as server-side data, with no entity behind
 * them. release adds a swarm to a per-level list. The level tick handler advances each swarm once
 * per server tick and drops any whose tick returns false, while level unload or server stop
 * discard the lists. Each tick a swarm looks for the nearest visible player who is neither a
 * spectator nor in creative mode. It may then disperse on nearby fire or on expiry, steps toward
 * its target through the collision-aware move, and stings at close range.
 */
package com.jalmerel.klaus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A swarm released at a position and tied to a home block. It chases the
 * nearest visible player, stings at close range, and disperses near fire,
 * after {@link #LIFE} ticks, or after losing its target for 100 ticks.
 */
@EventBusSubscriber(modid = "huntik")
public final class KlausSwarm {

    /** Lifetime in ticks. */
    public static final int LIFE = 600;
    /**
     * Upper bound on blocks moved per tick; a step is also capped by the remaining distance, so
     * the swarm slows as it closes in on its aim point.
     */
    public static final double SPEED = 0.28;
    /**
     * Radius for the nearest-player search; the player must also be in line of sight from the
     * swarm's position.
     */
    public static final double CHASE_RANGE = 24.0;
    /**
     * Compared with the distance measured before the tick's move, to a point 1.1 blocks above the
     * player's feet.
     */
    public static final double STING_RANGE = 1.6;
    /** Fire within this distance disperses the swarm. */
    public static final double FIRE_RANGE = 2.5;

    /**
     * Active swarms per server level, keyed by the level object. Entries are added only in release
     * and removed only by the tick handler, level unload or server stop.
     */
    private static final Map<ServerLevel, List<KlausSwarm>> SWARMS = new HashMap<>();

    /**
     * Current centre, replaced each tick by the result of move.
     */
    private Vec3 pos;
    private final BlockPos home;   // identity: one swarm per home position
    /**
     * Incremented at the very start of tick, before any check, so the first tick runs with age 1.
     */
    private int age;
    /**
     * Consecutive ticks without a visible target; reset to 0 whenever one is seen.
     */
    private int lost;

    private KlausSwarm(Vec3 pos, BlockPos home) {
        this.pos = pos;
        this.home = home;
    }

    /** Returns false when a swarm from this home is already active. */
    public static boolean release(ServerLevel level, Vec3 at, BlockPos home) {
        // Creates the level's list on the first release so later calls and the tick handler find
        // it.
        List<KlausSwarm> group = SWARMS.computeIfAbsent(level, k -> new ArrayList<>());
        // Linear duplicate check; a home becomes free again once its swarm is removed in
        // onLevelTick.
        for (KlausSwarm swarm : group) {
            if (swarm.home.equals(home)) return false;
        }
        group.add(new KlausSwarm(at, home));
        // A null player sends the sound to every nearby client, including any player who caused
        // the release.
        level.playSound(null, BlockPos.containing(at), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.playSound(null, BlockPos.containing(at), SoundEvents.BAT_TAKEOFF, SoundSource.HOSTILE, 1.0F, 0.6F);
        level.sendParticles(ParticleTypes.GLOW, at.x, at.y + 0.5, at.z, 30, 1.0, 0.8, 2.5, 0.0);
        return true;
    }

    public static int active(ServerLevel level) {
        List<KlausSwarm> swarms = SWARMS.get(level);
        // Zero when the level never had a release or its list was dropped on unload.
        return swarms == null ? 0 : swarms.size();
    }

    /** Fire near a swarm: a burning entity or fireball, a player holding a
     *  flame item, or a hot block. */
    public static boolean fireNear(ServerLevel level, Vec3 pos) {
        // The box reaches FIRE_RANGE along each axis, so an entity diagonally off the point can be
        // up to 2.5 blocks away per axis and still count.
        AABB box = new AABB(pos, pos).inflate(FIRE_RANGE);
        for (Entity entity : level.getEntities((Entity) null, box, e -> true)) {
            if (entity.isOnFire() || entity instanceof Fireball) return true;
            if (entity instanceof Player player
                    && (holdsFlame(player.getMainHandItem()) || holdsFlame(player.getOffhandItem()))) {
                return true;
            }
        }
        // The block scan rounds the range up to whole blocks: with 2.5 the cube spans 3 cells each
        // way, 7x7x7 = 343 states read per call.
        int reach = (int) Math.ceil(FIRE_RANGE);
        BlockPos centre = BlockPos.containing(pos);
        for (BlockPos cell : BlockPos.betweenClosed(centre.offset(-reach, -reach, -reach),
                centre.offset(reach, reach, reach))) {
            if (hot(level.getBlockState(cell))) return true;
        }
        return false;
    }

    /**
     * Matches these exact items only; a player holding one within range counts as fire even if
     * nothing is burning.
     */
    public static boolean holdsFlame(ItemStack stack) {
        return stack.is(Items.TORCH) || stack.is(Items.SOUL_TORCH) || stack.is(Items.FLINT_AND_STEEL)
                || stack.is(Items.FIRE_CHARGE) || stack.is(Items.LANTERN) || stack.is(Items.SOUL_LANTERN)
                || stack.is(Items.BLAZE_ROD) || stack.is(Items.LAVA_BUCKET)
                || stack.is(Items.CAMPFIRE);
    }

    /** Blocks that count as fire: fire, lava, magma, torches, the stove and
     *  lit campfires. */
    public static boolean hot(BlockState state) {
        // LIT is read only after the instanceof test, since getValue throws on a state without
        // that property.
        return state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)
                || state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH)
                || state.is(KlausRegistry.STOVE.get())
                || (state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT));
    }

    /** True when no colliding block lies between the two points. */
    static boolean sees(ServerLevel level, Vec3 from, Vec3 to) {
        // Fluids are ignored, so water between the points does not block sight; an unobstructed
        // clip returns MISS.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    private static boolean free(ServerLevel level, Vec3 pos) {
        // Treats the swarm as a 0.4-block cube around the point.
        return level.noCollision(new AABB(pos, pos).inflate(0.2));
    }

    /**
     * Collision-aware step: the full step if free, otherwise each axis
     * component on its own, otherwise a lift of half the step length, and
     * otherwise it stays in place.
     */
    static Vec3 move(ServerLevel level, Vec3 pos, Vec3 step) {
        Vec3 full = pos.add(step);
        if (free(level, full)) return full;
        // Fallbacks are tried in order x, z, y, then an upward lift. For example, a blocked step
        // (0.2, 0, 0.1) tries (0.2, 0, 0), then (0, 0, 0.1), skips the zero y part, then lifts by
        // about 0.11.
        for (Vec3 component : new Vec3[]{
                new Vec3(step.x, 0, 0), new Vec3(0, 0, step.z),
                new Vec3(0, step.y, 0), new Vec3(0, Math.abs(step.length()) * 0.5, 0)}) {
            Vec3 candidate = pos.add(component);
            // Zero-length components are skipped so a blocked swarm does not accept its unchanged
            // position before the lift is tried.
            if (component.lengthSqr() > 1e-6 && free(level, candidate)) return candidate;
        }
        return pos;
    }

    private boolean tick(ServerLevel level) {
        age++;
        // Each candidate within range costs one ray cast from the swarm to the player's eyes.
        Player target = level.getNearestPlayer(pos.x, pos.y, pos.z, CHASE_RANGE,
                e -> e instanceof Player p && !p.isSpectator() && !p.isCreative()
                        && sees(level, pos, p.getEyePosition()));

        // Fire nearby disperses the swarm (checked every 4 ticks).
        if (age % 4 == 0 && fireNear(level, pos)) {
            level.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 25, 0.6, 0.6, 0.6, 0.08);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 30, 0.8, 0.8, 0.8, 0.05);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 1.0F, 0.7F);
            say(level, "huntik.klaus.swarm_fire");
            return false;
        }
        // Expires after LIFE ticks, or after 100 ticks without a visible target.
        if (age >= LIFE || (target == null && ++lost > 100)) {
            level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 20, 0.6, 0.6, 0.6, 0.02);
            say(level, "huntik.klaus.swarm_gone");
            return false;
        }

        if (target != null) {
            lost = 0;
            // Aims 1.1 blocks above the player's feet rather than at the eyes.
            Vec3 toward = target.position().add(0, 1.1, 0).subtract(pos);
            double dist = toward.length();
            // Horizontal perpendicular to the chase, with length swinging between -0.6 and 0.6
            // over a period of about 25 ticks (2π / 0.25).
            Vec3 sound = new Vec3(-toward.z, 0, toward.x).normalize()
                    .scale(Math.sin(age * 0.25) * 0.6);   // sideways weave while chasing
            // Below 0.05 blocks the swarm holds still. Otherwise the weave is added to the unit
            // direction and the sum renormalized, so the speed is min(SPEED, dist): 0.28 at dist
            // 1.0, 0.1 at dist 0.1.
            Vec3 step = dist > 0.05
                    ? toward.scale(1 / dist).add(sound).normalize().scale(Math.min(SPEED, dist))
                    : Vec3.ZERO;
            pos = move(level, pos, step);

            // The sting goes through hurt, so invulnerability frames apply.
            if (dist < STING_RANGE && age % 15 == 0 && sees(level, pos, target.getEyePosition())) {
                // Stings happen only on ticks divisible by 15, after a second sight test from the
                // new position; at ages 45, 90 and so on, blindness comes with the darkness.
                target.hurt(level.damageSources().magic(), 1.5F);
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                if (age % 45 == 0) target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0));
            }
        }

        // Ambient particles and sound.
        level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 6, 0.5, 0.45, 0.5, 0.01);
        level.sendParticles(ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 8, 0.6, 0.5, 0.6, 0.0);
        // GLOW every 10 ticks and the bat sound every 20 ticks come on top of the smoke sent every
        // tick.
        if (age % 10 == 0) level.sendParticles(ParticleTypes.GLOW, pos.x, pos.y, pos.z, 2, 0.4, 0.4, 0.4, 0.0);
        if (age % 20 == 0) level.playSound(null, BlockPos.containing(pos), SoundEvents.BAT_AMBIENT, SoundSource.HOSTILE, 0.8F, 0.5F);
        // True keeps the swarm in the level's list.
        return true;
    }

    /**
     * Shows the key in the action bar of each player within 24 blocks (squared 576) of the swarm's
     * current position.
     */
    private void say(ServerLevel level, String key) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(pos) < 24 * 24) {
                player.displayClientMessage(Component.translatable(key), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels fire the same event and are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<KlausSwarm> swarms = SWARMS.get(level);
        if (swarms == null || swarms.isEmpty()) return;
        // Removing through the iterator lets finished swarms drop out mid-loop without a
        // ConcurrentModificationException.
        Iterator<KlausSwarm> it = swarms.iterator();
        while (it.hasNext()) {
            if (!it.next().tick(level)) it.remove();
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Drops the level's swarms so the map holds no reference to the unloaded level.
        if (event.getLevel() instanceof ServerLevel level) SWARMS.remove(level);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SWARMS.clear();
        // KlausShelfBlocks.clear runs from the same shutdown handler.
        KlausShelfBlocks.clear();
    }
}
