/*
 * Flies acid projectiles for Klaus and resolves where they land. squirt queues a projectile aimed
 * ahead of a player into a per-level list. Each server level tick advances every queued squirt by
 * one tick and draws particles along a parabolic arc. After FLIGHT ticks, land damages nearby
 * living entities and swaps a tile or floor block for an acid hole that is scheduled to mend. A
 * level's list is dropped on unload, and all lists are dropped on server stop.
 */
package com.jalmerel.klaus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * Klaus's acid squirts: aimed ahead of where the target is moving, they arc over {@link #FLIGHT}
 * ticks. On landing they hurt nearby living entities and melt tile or floor into a temporary hole.
 */
@EventBusSubscriber(modid = "huntik")
public final class KlausAcid {
    /**
     * Flight time in ticks; aim also multiplies it into the lead distance.
     */
    public static final int FLIGHT = 14;
    public static final float DAMAGE = 5f;
    /**
     * Horizontal half-width of the landing damage box, in blocks.
     */
    public static final double SPLASH = 1.1;

    private static final DustParticleOptions ACID =
            new DustParticleOptions(new Vector3f(0.92f, 0.86f, 0.62f), 1.3f);
    /**
     * Per-level lists of airborne squirts; entries are removed on level unload and server stop so
     * no unloaded level stays referenced.
     */
    private static final Map<ServerLevel, List<Squirt>> SQUIRTS = new HashMap<>();

    private KlausAcid() {
    }

    /** Lead-aim toward the player's known movement. */
    public static Vec3 aim(Player target, double scale) {
        // Lead is movement per tick × FLIGHT × scale, horizontal only: moving 0.2 blocks per tick
        // in x with scale 0.6 aims 0.2 × 14 × 0.6 = 1.68 blocks ahead, at the player's feet
        // height.
        Vec3 movement = target.getKnownMovement();
        return target.position().add(movement.x * FLIGHT * scale, 0, movement.z * FLIGHT * scale);
    }

    private static final class Squirt {
        final Vec3 from;
        final Vec3 to;
        int age;

        Squirt(Vec3 from, Vec3 to) {
            this.from = from;
            this.to = to;
        }

        /**
         * t runs from 0 to 1: a straight line from from to to, plus a lift of 4.8·t·(1−t) that
         * peaks at t = 0.5 at 1.2 blocks above the line.
         */
        Vec3 at(double t) {
            Vec3 point = from.add(to.subtract(from).scale(t));
            return point.add(0, 4.8 * t * (1 - t), 0); // parabolic arc
        }
    }

    public static void squirt(ServerLevel level, Vec3 from, Player target) {
        Vec3 to = aim(target, 0.6)
                .add((level.random.nextDouble() - 0.5) * 0.6, 0, (level.random.nextDouble() - 0.5) * 0.6);
        SQUIRTS.computeIfAbsent(level, l -> new ArrayList<>()).add(new Squirt(from, to));
        level.playSound(null, BlockPos.containing(from), SoundEvents.LLAMA_SPIT, SoundSource.BLOCKS, 1.0f, 0.7f);
    }

    private static boolean tick(ServerLevel level, Squirt squirt) {
        // Age is bumped before progress is computed, so the first tick already draws at 1/14 of
        // the path.
        squirt.age++;
        double progress = Math.min(1.0, squirt.age / (double) FLIGHT);
        Vec3 head = squirt.at(progress);
        // Tail trails the head by half a tick of progress (0.5/14 ≈ 0.036), clamped at the start
        // of the arc.
        Vec3 tail = squirt.at(Math.max(0, progress - 0.5 / FLIGHT));
        level.sendParticles(ACID, head.x, head.y, head.z, 4, 0.06, 0.06, 0.06, 0);
        level.sendParticles(ACID, tail.x, tail.y, tail.z, 2, 0.04, 0.04, 0.04, 0);
        // Returns false while airborne; on the 14th tick it lands and returns true so the caller
        // removes it.
        if (squirt.age < FLIGHT) {
            return false;
        }
        land(level, squirt.to);
        return true;
    }

    static void land(ServerLevel level, Vec3 impact) {
        level.sendParticles(ACID, impact.x, impact.y + 0.1, impact.z, 30, 0.6, 0.05, 0.6, 0);
        level.sendParticles(ParticleTypes.SMOKE, impact.x, impact.y + 0.2, impact.z, 14, 0.5, 0.1, 0.5, 0.02);
        level.playSound(null, BlockPos.containing(impact), SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.9f, 0.8f);
        level.playSound(null, BlockPos.containing(impact), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 0.6f);
        // The box extends SPLASH horizontally and 1 vertically from the impact point, a 2.2 × 2 ×
        // 2.2 region; every non-spectator living entity in it takes DAMAGE.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(impact, impact).inflate(SPLASH, 1.0, SPLASH),
                e -> !e.isSpectator())) {
            victim.hurt(level.damageSources().magic(), DAMAGE);
        }
        // melt the struck floor (or the one below) into a temporary hole
        BlockPos floor = BlockPos.containing(impact.x, impact.y - 0.3, impact.z);
        // The struck block is checked before the one beneath, and the return after the first match
        // limits each landing to one hole.
        for (BlockPos target : new BlockPos[]{floor, floor.below()}) {
            KlausAcidHoleBlock.Base base = null;
            BlockState state = level.getBlockState(target);
            if (state.is(KlausRegistry.RT_TILE.get())) {
                base = KlausAcidHoleBlock.Base.TILE;
            } else if (state.is(KlausRegistry.RT_FLOOR.get())) {
                base = KlausAcidHoleBlock.Base.FLOOR;
            }
            if (base != null) {
                level.setBlock(target, KlausRegistry.ACID_HOLE.get().defaultBlockState()
                        .setValue(KlausAcidHoleBlock.BASE, base), 3);
                // Starts the hole's mend countdown; without it the hole would only revert if
                // something else ticked it.
                level.scheduleTick(target, KlausRegistry.ACID_HOLE.get(), KlausAcidHoleBlock.MEND_TICKS);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Squirts are only tracked for server levels, so client level ticks are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Squirt> squirts = SQUIRTS.get(level);
        if (squirts == null || squirts.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so landed squirts can leave the list during the loop.
        Iterator<Squirt> iterator = squirts.iterator();
        while (iterator.hasNext()) {
            if (tick(level, iterator.next())) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SQUIRTS.remove(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SQUIRTS.clear();
    }
}
