/*
 * Runs a trap plate on a repeating 80-tick cycle, offset per block by a phase value so that
 * neighbouring plates fire at different times. Each server tick, `serverTick` works out where the
 * plate is in the cycle. For ticks 40 to 70 it sets the block's CHARGED property and emits sparks
 * that grow denser as the strike nears. At tick 70 it calls `strike`, which draws the bolt and
 * damages and knocks back living entities standing above the plate. The phase and the strike
 * radius are saved with the block; the radius is read back clamped to 0–2.
 */
package com.jalmerel.block.entity;

import com.jalmerel.artifact.mjolnir.MjolnirArtifact;
import com.jalmerel.block.ThorTrialStepBlock;
import com.jalmerel.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ThorTrialStepBlockEntity extends BlockEntity {

    /** Charge cycle length in ticks (4 seconds). */
    public static final int PERIOD = 80;
    /** Phase within the cycle at which the plate charges. */
    public static final int WARN_AT = 40;
    /** Phase within the cycle at which the lightning strikes. */
    public static final int STRIKE_AT = 70;
    /** Damage dealt to each entity struck by a bolt. */
    public static final float STRIKE_DAMAGE = 5.0F;

    private static final Vector3f BOLT = new Vector3f(0.78F, 0.9F, 1.0F);

    /** Offset within the cycle; derived from the position when first needed. */
    private int phase = -1;
    /** Extra strike area: 0 plate, 1 3x3, 2 5x5. */
    private int radius;

    public ThorTrialStepBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.THOR_TRIAL_STEP.get(), pos, state);
    }

    /** Force a specific phase. */
    public void setPhase(int phase) {
        // `floorMod` wraps negative input into 0–79 (for example -5 becomes 75), so the -1 "not
        // yet derived" marker can never be stored here.
        this.phase = Math.floorMod(phase, PERIOD);
        setChanged();
    }

    private int phase() {
        // The phase is derived lazily because `worldPosition` is not usable as a seed until the
        // entity exists at its position.
        if (phase < 0) {
            // Deterministic de-sync from the position (no allocation, no advance of the world RNG).
            BlockPos pos = worldPosition;
            // Example: position (2, 64, 3) gives 46 + 704 + 111 = 861, and 861 mod 80 = 61.
            // `floorMod` keeps negative coordinates inside 0–79, and the same position always
            // yields the same phase.
            phase = Math.floorMod(pos.getX() * 23 + pos.getZ() * 37 + pos.getY() * 11, PERIOD);
        }
        return phase;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ThorTrialStepBlockEntity plate) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Example: game time 1000 with phase 61 gives (1061) mod 80 = 21, which is still before
        // the warning window.
        final int t = Math.floorMod(level.getGameTime() + plate.phase(), PERIOD);
        // The window is inclusive at both ends, so the plate stays charged for 31 ticks and is
        // still charged on the strike tick.
        final boolean charged = t >= WARN_AT && t <= STRIKE_AT;

        // The block is written only when the flag actually flips, which avoids a full block update
        // on every tick.
        if (state.getValue(ThorTrialStepBlock.CHARGED) != charged) {
            level.setBlock(pos, state.setValue(ThorTrialStepBlock.CHARGED, charged), Block.UPDATE_ALL);
        }

        final Vec3 spark = Vec3.atCenterOf(pos).add(0.0, 0.55, 0.0);

        // Rising static in small bursts that intensify as the strike nears.
        if (t == WARN_AT || t == WARN_AT + 18) {
            server.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.9F, t == WARN_AT ? 1.3F : 1.8F);
        }
        if (charged && t % 3 == 0) {
            // The burst size grows by one every 8 ticks. For example, t = 69 with radius 2 gives n
            // = 1 + 29/8 = 4 and area = 5, so 20 sparks are spread over ±2.35 blocks.
            int n = 1 + (t - WARN_AT) / 8;
            int area = 1 + plate.radius * 2; // 1 plate, 3x3, 5x5
            double spread = 0.35 + plate.radius;
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, spark.x, spark.y + 0.2, spark.z, n * area, spread, 0.15, spread, 0.05);
        }

        // This runs once per cycle, on the last charged tick.
        if (t == STRIKE_AT) {
            strike(server, pos, spark, plate.radius);
        }
    }

    /** Visual bolt + electric damage. Creative and spectator players are ignored. */
    private static void strike(ServerLevel level, BlockPos pos, Vec3 spark, int radius) {
        // Vanilla-style bolt: a vertical shaft plus bright flash, over a brief "impact" sound.
        for (double y = 0.0; y < 6.0; y += 0.35) {
            // Each particle is jittered ±0.125 horizontally, and the loop stacks them about 6
            // blocks up to form the shaft.
            level.sendParticles(new DustParticleOptions(BOLT, 1.4F), spark.x + (level.random.nextDouble() - 0.5) * 0.25,
                    spark.y + y, spark.z + (level.random.nextDouble() - 0.5) * 0.25, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, spark.x, spark.y + 0.3, spark.z, 30 * (1 + radius), 0.5 + radius, 0.3, 0.5 + radius, 0.3);
        level.sendParticles(ParticleTypes.FLASH, spark.x, spark.y + 0.5, spark.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, pos, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.BLOCKS, 1.4F, 1.1F);

        // The box starts as the cell above the plate, is grown 1.5 blocks upward, and is widened
        // by 0.25 + radius on each side. Radius 0 gives a 1.5-wide box and radius 1 a 3.5-wide
        // one.
        final var area = new AABB(pos.above())
                .expandTowards(0.0, 1.5, 0.0).inflate(0.25 + radius, 0.0, 0.25 + radius);
        final List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive);
        for (final LivingEntity target : targets) {
            if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            // Every non-exempt living target takes the same fixed damage, regardless of how far it
            // stands from the plate.
            target.hurt(MjolnirArtifact.electric(level, null, null), STRIKE_DAMAGE);
            // The knockback points in a random horizontal direction with length 0.85, plus a 0.5
            // lift. Setting `hurtMarked` makes the server send the new velocity to clients.
            final double angle = level.random.nextDouble() * Math.PI * 2.0;
            target.push(Math.cos(angle) * 0.85, 0.5, Math.sin(angle) * 0.85);
            target.hurtMarked = true;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An underived phase is left out, so on load it reads as -1 and is recomputed from the
        // same position.
        if (phase >= 0) {
            tag.putInt("Phase", phase);
        }
        if (radius > 0) {
            tag.putInt("Radius", radius);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.phase = tag.contains("Phase") ? tag.getInt("Phase") : -1;
        // A missing "Radius" key reads as 0, and out-of-range values are clamped into 0–2.
        this.radius = Math.max(0, Math.min(2, tag.getInt("Radius")));
    }
}
