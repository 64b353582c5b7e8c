/*
 * Sends a ground wave forward from a caster, damaging, shoving and slowing grounded targets it
 * passes, with crack particles and sounds along the way. `start` checks that the direction has a
 * horizontal part and that there is ground below the caster, then queues a Wave one block ahead.
 * Each server tick `advance` moves every wave up to SPEED blocks in steps of at most one block,
 * snapping its height to the ground and calling `strike` and `cracks` after each step. A wave ends
 * when it reaches its range or the next ground is missing or more than 1.25 above it. The shared
 * WAVES list is only touched inside `synchronized` blocks.
 */
package com.jalmerel.spell;

import com.jalmerel.spell.catalog.SpellFx;
import com.jalmerel.spell.catalog.SpellRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/** Earthrift: a wave rolls along the ground for its range, striking grounded targets in its path. */
@EventBusSubscriber(modid = "huntik")
public final class EarthriftManager {
    /**
     * RANGE is in blocks and SPEED in blocks per tick, so a default wave covers 20 blocks in 10
     * ticks; HALF_WIDTH plus a 0.3 margin sets the strike box's half width.
     */
    public static final double RANGE = 20.0;
    public static final double HALF_WIDTH = 1.0;
    public static final double SPEED = 2.0;

    /**
     * The two dust colours alternate across the crack line and VIOLET also marks where a wave
     * stops.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.95F, 0.12F, 0.18F), 1.0F);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.62F, 0.2F, 1.0F), 0.9F);

    /**
     * Mutable state of one wave: x and z move along the unit heading (dx, dz), y follows the
     * ground, travelled counts blocks, and `hit` holds the UUIDs already struck so each target is
     * hit only once per wave.
     */
    private static final class Wave {
        ServerLevel level;
        LivingEntity caster;
        double x, y, z;
        double dx, dz;
        double travelled;
        float damage;
        SpellDefinition spell = SpellDefinition.EARTHRIFT;
        double range = RANGE;
        double up = 0.48;
        final Set<UUID> hit = new HashSet<>();
    }

    /**
     * A plain ArrayList, so every read and write goes through a `synchronized (WAVES)` block.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    private EarthriftManager() {}

    public static boolean start(LivingEntity caster, Vec3 lookUnit) {
        return start(caster, lookUnit, SpellDefinition.EARTHRIFT, RANGE, SpellDefinition.EARTHRIFT.projectileDamage(), 0.48);
    }

    /**
     * Returns false off the server, for a nearly vertical direction, or when no ground is found
     * within 6 blocks below the caster.
     */
    public static boolean start(LivingEntity caster, Vec3 direction, SpellDefinition spell,
                                double range, float baseDamage, double up) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        // The vertical part of the direction is dropped: (0.6, -0.8, 0) has horizontal length 0.6,
        // giving dx = 1 and dz = 0.
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        if (horizontal < 0.0001) return false;
        double startY = SpellTargeting.groundBelow(level, caster.getX(), caster.getY() + 0.2, caster.getZ(), 6.0);
        if (Double.isNaN(startY)) return false; // only roll where there is ground to roll on
        Wave wave = new Wave();
        wave.level = level;
        wave.caster = caster;
        wave.dx = direction.x / horizontal;
        wave.dz = direction.z / horizontal;
        // start one block ahead of the caster
        wave.x = caster.getX() + wave.dx * 1.0;
        wave.z = caster.getZ() + wave.dz * 1.0;
        wave.y = startY;
        // Damage is fixed at launch from the caster's spell power and does not change while the
        // wave rolls.
        wave.damage = baseDamage * SpellRules.spellPower(caster);
        wave.spell = spell;
        wave.range = range;
        wave.up = up;
        synchronized (WAVES) { WAVES.add(wave); }
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.6F, 1.5F);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        synchronized (WAVES) {
            if (WAVES.isEmpty()) return;
            var iterator = WAVES.iterator();
            while (iterator.hasNext()) {
                if (!advance(iterator.next())) iterator.remove();
            }
        }
    }

    /**
     * Returns true to keep the wave. The ground probe starts 1.6 above the current height, so the
     * wave can climb, but a rise of more than 1.25 ends it with a burst.
     */
    private static boolean advance(Wave wave) {
        double stepRemaining = SPEED;
        while (stepRemaining > 0.0) {
            if (wave.travelled >= wave.range) return false;
            // With SPEED 2 each tick makes two steps of 1.0, and strike and cracks run after each
            // step.
            double step = Math.min(1.0, stepRemaining);
            double nx = wave.x + wave.dx * step;
            double nz = wave.z + wave.dz * step;
            double ground = SpellTargeting.groundBelow(wave.level, nx, wave.y + 1.6, nz, 4.2);
            if (Double.isNaN(ground) || ground - wave.y > 1.25) {
                burst(wave, true); // nowhere to roll any further
                return false;
            }
            wave.x = nx;
            wave.z = nz;
            wave.y = ground;
            wave.travelled += step;
            stepRemaining -= step;
            strike(wave);
            cracks(wave);
        }
        // Returns false on the tick that reaches the range exactly, so the wave is removed without
        // another empty tick.
        return wave.travelled < wave.range;
    }

    private static void strike(Wave wave) {
        double half = HALF_WIDTH + 0.3;
        // Axis-aligned box of ±1.3 around the wave point, from 0.6 below to 2.2 above the ground
        // height, regardless of heading.
        AABB box = new AABB(wave.x - half, wave.y - 0.6, wave.z - half, wave.x + half, wave.y + 2.2, wave.z + half);
        for (LivingEntity target : wave.level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> SpellTargeting.canHarm(wave.caster, entity))) {
            if (!wave.hit.add(target.getUUID())) continue;
            // only grounded targets within the wave's height band are hit
            double ground = SpellTargeting.groundBelow(wave.level, target.getX(), target.getY() + 0.1, target.getZ(), 3.0);
            // A target counts as grounded if it is on the ground or no more than 1.0 above ground
            // found within 3 blocks below its feet.
            boolean grounded = target.onGround() || (!Double.isNaN(ground) && target.getY() - ground <= 1.0);
            if (!grounded || target.getY() < wave.y - 1.0 || target.getY() > wave.y + 1.2) {
                wave.hit.remove(target.getUUID()); // re-check if it lands while the wave passes
                continue;
            }
            // Guarded damage may come out as zero; a guarded target also has the block reported to
            // HonorguardManager with the wave's heading.
            float damage = SpellEffects.guardedSpellDamage(target, wave.damage, wave.spell);
            if (SpellEffects.isGuarded(target)) {
                HonorguardManager.reportBlock(target, wave.spell, wave.damage, wave.caster,
                        new Vec3(target.getX(), target.getY(), target.getZ()), new Vec3(wave.dx, 0.0, wave.dz));
            }
            if (damage > 0) {
                SpellMark.mark(wave.caster, target);
                SpellDamage.deal(target, wave.level.damageSources().indirectMagic(wave.caster, wave.caster), damage);
            }
            if (!SpellEffects.honorguardBlocksEffects(target, wave.spell)) {
                // push the target out to whichever side of the wave line it stands on
                double side = (target.getX() - wave.x) * (-wave.dz) + (target.getZ() - wave.z) * wave.dx >= 0 ? 1.0 : -1.0;
                target.setDeltaMovement(target.getDeltaMovement().add(-wave.dz * side * 0.30 + wave.dx * 0.15, wave.up, wave.dx * side * 0.30 + wave.dz * 0.15));
                target.hurtMarked = true;
                // Slowness at amplifier 1 for 15 ticks, credited to the caster.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 1, false, true, true), wave.caster);
            }
            wave.level.sendParticles(RED, target.getX(), target.getY() + 0.2, target.getZ(), 12, 0.35, 0.15, 0.35, 0.02);
        }
    }

    /**
     * EARTHTIDE waves draw a ridge effect and block dust and return early; other waves draw five
     * dust points across the front.
     */
    private static void cracks(Wave wave) {
        if (wave.spell == SpellDefinition.EARTHTIDE) {
            SpellFx.at(wave.level, SpellFx.RIDGE, wave.spell, new Vec3(wave.x, wave.y, wave.z),
                    new Vec3(wave.dx, 0.0, wave.dz), 1.2F, 14);
            BlockState ground = wave.level.getBlockState(BlockPos.containing(wave.x, wave.y - 0.5, wave.z));
            if (!ground.isAir()) {
                wave.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        wave.x, wave.y + 0.40, wave.z, 10, 0.5, 0.3, 0.5, 0.2);
            }
            return;
        }
        BlockPos under = BlockPos.containing(wave.x, wave.y - 0.5, wave.z);
        BlockState ground = wave.level.getBlockState(under);
        double surfaceY = wave.y + 0.05;
        // the crack line: red/violet alternating across the wave front
        for (int i = -2; i <= 2; i++) {
            // Offsets run from −0.9 to 0.9 in 0.45 steps with ±0.125 jitter; `i & 1` is 0 for −2,
            // 0 and 2, which are red, and 1 for −1 and 1, which are violet.
            double offset = i * 0.45 + (wave.level.random.nextDouble() - 0.5) * 0.25;
            double cx = wave.x - wave.dz * offset;
            double cz = wave.z + wave.dx * offset;
            DustParticleOptions dust = (i & 1) == 0 ? RED : VIOLET;
            wave.level.sendParticles(dust, cx, surfaceY, cz, 1, 0.05, 0.02, 0.05, 0);
        }
        if (!ground.isAir()) {
            wave.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    wave.x, surfaceY + 0.1, wave.z, 6, 0.6, 0.1, 0.6, 0.15);
        }
        // Steps are whole blocks starting from 0, so travelled reaches 4, 8, 12 and so on, and the
        // crit sparks and dirt sound play every 4 blocks.
        if (((int) wave.travelled) % 4 == 0) {
            wave.level.sendParticles(ParticleTypes.CRIT, wave.x, surfaceY + 0.2, wave.z, 2, HALF_WIDTH * 0.4, 0.1, HALF_WIDTH * 0.4, 0.05);
            wave.level.playSound(null, wave.x, wave.y, wave.z,
                    SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 0.7F, 0.6F);
        }
    }

    /**
     * Violet puff at the point where the wave could roll no further.
     */
    private static void burst(Wave wave, boolean ground) {
        wave.level.sendParticles(VIOLET, wave.x, wave.y + 0.3, wave.z, 10, 0.4, 0.3, 0.4, 0.02);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        synchronized (WAVES) { WAVES.clear(); }
    }
}
