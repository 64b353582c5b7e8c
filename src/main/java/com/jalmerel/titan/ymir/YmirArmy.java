/*
 * Manages Ymir's summoned servants, two kinds: Ice Creatures on the ground and Frost Minions in
 * the air. The servants are kept in her DependentSummons group. Summoning first reads how many are
 * missing under the YmirConfig caps. It then picks a collision-free spot per slot with groundSpot
 * or airSpot, standY and fits, and spawns each servant there, binding it to the current group id.
 * A servant is tracked only after it is really added to the world. Servants call pickTarget each
 * tick, which filters every candidate through validTarget. They call regroup to return to Ymir and
 * accepts to re-link to her after loading.
 */
package com.jalmerel.titan.ymir;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.YmirServantEntity;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.summon.DependentSummon;
import com.jalmerel.titan.summon.DependentSummons;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ymir's servants: their caps, summoning, targeting and regrouping.
 */
public final class YmirArmy {

    private YmirArmy() {
    }

    public static boolean isYmir(@Nullable LivingEntity entity) {
        return entity instanceof TitanEntity titan && titan.definition() == TitanDefinition.YMIR;
    }

    /**
     * On the server this prunes first, so stale, dead or re-parented UUIDs never count toward a
     * cap. On a client level it returns the raw tracked count.
     */
    public static int alive(TitanEntity ymir, String servantType) {
        if (ymir.level() instanceof ServerLevel server) {
            ymir.dependentSummons().prune(server, ymir.getUUID());
        }
        return ymir.dependentSummons().count(servantType);
    }

    /** How many Ice Creatures are still missing under the current cap — never negative. */
    public static int missingGround(TitanEntity ymir) {
        // For example, if the cap is lowered to 2 while 4 are alive, this gives 0 rather than -2,
        // so summonGround spawns nothing.
        return Math.max(0, YmirConfig.maxIceCreatures() - alive(ymir, "ice_creature"));
    }

    public static int missingAir(TitanEntity ymir) {
        return Math.max(0, YmirConfig.maxFrostMinions() - alive(ymir, "frost_minion"));
    }

    /** Whether this servant belongs to Ymir's current summon group, linking it if there is room. */
    public static boolean accepts(TitanEntity ymir, YmirServantEntity servant) {
        // dissolveAll assigns a fresh group id, so servants bound to an earlier group are refused
        // here.
        if (!isYmir(ymir) || !ymir.dependentSummons().groupId().equals(servant.summonGroupId())) {
            return false;
        }
        DependentSummons group = ymir.dependentSummons();
        // An already tracked servant is accepted without any cap check.
        if (group.contains(servant.getUUID())) {
            return true;
        }
        // an unknown servant of this group is re-linked only while its type is under the cap
        int cap = servant.flies() ? YmirConfig.maxFrostMinions() : YmirConfig.maxIceCreatures();
        // alive() prunes before counting, so dead members do not block the re-link.
        if (alive(ymir, servant.servantType()) >= cap) {
            return false;
        }
        group.add(servant.servantType(), servant.getUUID());
        return true;
    }

    /**
     * The one target rule for the whole army: a living target in Ymir's level within 40 blocks,
     * never Ymir, a creative or spectator player, a recalling Titan, or a servant of Ymir or her allies.
     */
    public static boolean validTarget(TitanEntity ymir, @Nullable LivingEntity target) {
        // Cheap identity and liveness checks run before the parent lookup and the distance test.
        if (target == null || target == ymir || !target.isAlive() || target.isRemoved()
                || target.level() != ymir.level()) {
            return false;
        }
        if (target instanceof Player player
                && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // a servant only counts when its parent is known and is neither Ymir nor allied with her
        if (target instanceof DependentSummon summon) {
            LivingEntity parent = summon.summonParent();
            // A servant whose summoner cannot be resolved is never a target, just like Ymir's own
            // servants or her allies' servants.
            if (parent == null || parent == ymir || TitanControl.allied(ymir, parent)) {
                return false;
            }
        }
        if (target instanceof TitanEntity other && other.isRecalling()) {
            return false;
        }
        // Compares squared distances against 1600 to avoid a square root. A target exactly 40
        // blocks away still passes.
        if (ymir.distanceToSqr(target) > 40.0 * 40.0) {
            return false;
        }
        return TitanControl.validCombatTarget(ymir, target)
                && !ymir.isAlliedTitanTarget(target);
    }

    /**
     * What a servant should attack this tick: the combat owner's recent attacker first, then any
     * Titan among Ymir's target, her attacker and the servant's attacker, then those in that order,
     * then the servant's own target — or null when none is a {@linkplain #validTarget}.
     */
    @Nullable
    public static LivingEntity pickTarget(TitanEntity ymir, YmirServantEntity servant) {
        LivingEntity owner = ymir.getCombatOwner();
        // The three "recent attacker" windows are 120, 160 and 100 ticks (6, 8 and 5 seconds at 20
        // ticks per second). An older attacker is treated as null.
        LivingEntity ownerHurt = owner != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 120
                ? owner.getLastHurtByMob() : null;
        LivingEntity titanTarget = ymir.getTarget();
        LivingEntity titanHurt = ymir.tickCount - ymir.getLastHurtByMobTimestamp() < 160
                ? ymir.getLastHurtByMob() : null;
        LivingEntity servantHurt = servant.tickCount - servant.getLastHurtByMobTimestamp() < 100
                ? servant.getLastHurtByMob() : null;
        if (validTarget(ymir, ownerHurt)) {
            return ownerHurt;
        }
        // a titan fight outranks a mob fight
        for (LivingEntity candidate : new LivingEntity[]{titanTarget, titanHurt, servantHurt}) {
            if (candidate instanceof TitanEntity && validTarget(ymir, candidate)) {
                return candidate;
            }
        }
        // Reached when no valid Titan exists, so the same three candidates are retried in the same
        // order without the Titan filter.
        if (validTarget(ymir, titanTarget)) {
            return titanTarget;
        }
        if (validTarget(ymir, titanHurt)) {
            return titanHurt;
        }
        if (validTarget(ymir, servantHurt)) {
            return servantHurt;
        }
        LivingEntity servantTarget = servant.getTarget();
        return validTarget(ymir, servantTarget) ? servantTarget : null;
    }

    /** Calls up every Ice Creature below the cap; returns how many were spawned. */
    public static int summonGround(TitanEntity ymir) {
        if (!(ymir.level() instanceof ServerLevel level) || !isYmir(ymir)) {
            return 0;
        }
        int missing = missingGround(ymir);
        int summoned = 0;
        // A null spot skips that slot without retrying, so fewer than missing may be spawned.
        for (int index = 0; index < missing; index++) {
            Vec3 spot = groundSpot(level, ymir, index, missing);
            if (spot == null) {
                continue;
            }
            // freeSlot is read again for each spawn. spawn adds each success to the group, so
            // successive servants get increasing slots.
            if (spawn(level, ymir, (EntityType) ModEntities.ICE_CREATURE.get(), spot,
                    freeSlot(ymir, "ice_creature")) != null) {
                summoned++;
            }
        }
        return summoned;
    }

    public static int summonAir(TitanEntity ymir) {
        if (!(ymir.level() instanceof ServerLevel level) || !isYmir(ymir)) {
            return 0;
        }
        int missing = missingAir(ymir);
        int summoned = 0;
        for (int index = 0; index < missing; index++) {
            Vec3 spot = airSpot(level, ymir, index, missing);
            if (spot == null) {
                continue;
            }
            if (spawn(level, ymir, (EntityType) ModEntities.FROST_MINION.get(), spot,
                    freeSlot(ymir, "frost_minion")) != null) {
                summoned++;
            }
        }
        return summoned;
    }

    private static int freeSlot(TitanEntity ymir, String servantType) {
        // the next slot index is the number of servants of this type already tracked
        return ymir.dependentSummons().count(servantType);
    }

    @Nullable
    private static YmirServantEntity spawn(ServerLevel level, TitanEntity ymir,
            EntityType<YmirServantEntity> type, Vec3 spot, int slot) {
        YmirServantEntity servant = type.create(level);
        if (servant == null) {
            return null;
        }
        servant.moveTo(spot.x, spot.y, spot.z, ymir.getYRot(), 0.0F);
        // Binding happens before finalizeSpawn and addFreshEntity, so the servant knows its
        // parent, group and slot from its first tick.
        servant.bind(ymir, ymir.dependentSummons().groupId(), slot);
        servant.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spot)),
                MobSpawnType.MOB_SUMMONED, null);
        // The servant inherits Ymir's target only when that target passes validTarget.
        servant.setTarget(validTarget(ymir, ymir.getTarget()) ? ymir.getTarget() : null);
        // If the level rejects the entity, it is never added to the group and is not counted.
        if (!level.addFreshEntity(servant)) {
            return null;
        }
        ymir.dependentSummons().add(servant.servantType(), servant.getUUID());
        materialize(level, servant);
        return servant;
    }

    private static void materialize(ServerLevel level, YmirServantEntity servant) {
        BlockParticleOption ice = new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.PACKED_ICE.defaultBlockState());
        double height = servant.getBbHeight();
        level.sendParticles(ice, servant.getX(), servant.getY(0.3), servant.getZ(),
                22, 0.35, height * 0.3, 0.35, 0.08);
        level.sendParticles(ParticleTypes.SNOWFLAKE, servant.getX(), servant.getY(0.5),
                servant.getZ(), 26, 0.3, height * 0.4, 0.3, 0.05);
        // A null player plays the sound for everyone in range. The low pitches (0.6 and 0.7)
        // deepen the resonance and glass sounds.
        level.playSound(null, servant.getX(), servant.getY(), servant.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 0.9F, 0.6F);
        level.playSound(null, servant.getX(), servant.getY(), servant.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /** Teleports a servant back beside Ymir, or dissolves it when no free spot is found. */
    public static void regroup(TitanEntity ymir, YmirServantEntity servant) {
        if (!(ymir.level() instanceof ServerLevel level)) {
            return;
        }
        // Always spreads over 4 slots, whatever the cap. For example, an air slot 5 gets spread
        // (5/3 - 0.5) * 2.2, about 2.57 rad.
        Vec3 spot = servant.flies()
                ? airSpot(level, ymir, servant.slot(), 4)
                : groundSpot(level, ymir, servant.slot(), 4);
        if (spot == null) {
            // If all 8 attempts fail, the servant is removed rather than left stranded. Its UUID
            // is later dropped by prune.
            servant.dissolve();
            return;
        }
        servant.getNavigation().stop();
        servant.teleportTo(spot.x, spot.y, spot.z);
        servant.setDeltaMovement(Vec3.ZERO);
    }

    public static int dissolveAll(TitanEntity ymir) {
        return ymir.level() instanceof ServerLevel level
                ? ymir.dependentSummons().dissolveAll(level) : 0;
    }

    // ==================================================================== spawn spots

    @Nullable
    private static Vec3 groundSpot(ServerLevel level, TitanEntity ymir, int slot, int total) {
        EntityType<?> type = ModEntities.ICE_CREATURE.get();
        double halfWidth = ymir.getBbWidth() * 0.5;
        // Ground spots ring the whole circle. With total 4, slot 0 sits π/4 (45°) from Ymir's
        // facing and slot 3 sits 7π/4. Math.max keeps total 0 from dividing by zero.
        double center = ymir.yBodyRot * Mth.DEG_TO_RAD
                + (slot + 0.5) * (6.283185307179586 / Math.max(1, total));
        for (int attempt = 0; attempt < 8; attempt++) {
            // The first attempt uses the exact slot angle. Later attempts jitter it by up to ±0.8
            // rad.
            double angle = center + (attempt == 0 ? 0.0
                    : (ymir.getRandom().nextDouble() - 0.5) * 1.6);
            // The radius is measured from Ymir's edge: halfWidth + 1.5 up to halfWidth + 5.0
            // blocks.
            double radius = halfWidth + 1.5 + ymir.getRandom().nextDouble() * 3.5;
            // With yaw angle a, the direction (-sin a, cos a) is the way Ymir faces, so angle 0 is
            // straight ahead.
            double x = ymir.getX() - Math.sin(angle) * radius;
            double z = ymir.getZ() + Math.cos(angle) * radius;
            // Searches from 3 blocks above Ymir down 8 blocks, so ground as low as about 4 blocks
            // below her feet is found.
            Double y = standY(level, x, ymir.getY() + 3.0, z, 8);
            if (y == null) {
                continue;
            }
            Vec3 spot = new Vec3(x, y, z);
            if (fits(level, ymir, type, spot)) {
                return spot;
            }
        }
        return null;
    }

    @Nullable
    private static Vec3 airSpot(ServerLevel level, TitanEntity ymir, int slot, int total) {
        EntityType<?> type = ModEntities.FROST_MINION.get();
        double halfWidth = ymir.getBbWidth() * 0.5;
        // spots fan out behind Ymir
        double center = ymir.yBodyRot * Mth.DEG_TO_RAD + Math.PI;
        // Flyers fan across about ±1.1 rad behind Ymir. With total 4, slots 0–3 get -1.1, -0.37,
        // 0.37 and 1.1 rad. A single flyer sits straight behind her.
        double spread = total <= 1 ? 0.0 : ((double) slot / (total - 1) - 0.5) * 2.2;
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = center + spread
                    + (attempt == 0 ? 0.0 : (ymir.getRandom().nextDouble() - 0.5) * 1.4);
            double radius = halfWidth + 1.0 + ymir.getRandom().nextDouble() * 3.0;
            double x = ymir.getX() - Math.sin(angle) * radius;
            double z = ymir.getZ() + Math.cos(angle) * radius;
            // This looks for ground only to set the height. If none is found within 12 blocks
            // down, Ymir's own y is used instead.
            Double ground = standY(level, x, ymir.getY() + 4.0, z, 12);
            // The spot hovers 2 to 5 blocks above that base height.
            double y = (ground != null ? ground : ymir.getY()) + 2.0
                    + ymir.getRandom().nextDouble() * 3.0;
            Vec3 spot = new Vec3(x, y, z);
            if (fits(level, ymir, type, spot)) {
                return spot;
            }
        }
        return null;
    }

    /** The y to stand at, walking down from the start; null if no firm, lava-free ground shows up. */
    @Nullable
    private static Double standY(ServerLevel level, double x, double startY, double z, int descent) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, startY, z).mutable();
        // Returns the first y, walking down, where the block below has collision and the block at
        // pos has none. For example, starting at y 70 above grass at 64, it returns 65.
        for (int step = 0; step < descent; step++) {
            BlockState below = level.getBlockState(pos.below());
            boolean firm = !below.getCollisionShape(level, pos.below()).isEmpty();
            boolean clear = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (firm && clear) {
                // Lava at the first standable spot ends the search with null. It does not continue
                // further down.
                if (below.getFluidState().is(FluidTags.LAVA)
                        || level.getFluidState(pos).is(FluidTags.LAVA)) {
                    return null;
                }
                return (double) pos.getY();
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    private static boolean fits(ServerLevel level, TitanEntity ymir, EntityType<?> type,
            Vec3 spot) {
        // Uses the servant type's spawn box at the spot, not the box of any existing entity.
        AABB box = type.getSpawnAABB(spot.x, spot.y, spot.z);
        if (!level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // Blocks, liquids and the world border all reject the spot, so an air spot over water can
        // still pass if the box itself is dry.
        if (!level.noCollision(box) || level.containsAnyLiquid(box)) {
            return false;
        }
        // never inside Ymir herself, nor overlapping a wide creature or another servant
        if (ymir.getBoundingBox().intersects(box)) {
            return false;
        }
        // Small bystanders are allowed to overlap. Only living entities wider than 1.5 blocks, or
        // another Ymir servant, reject the spot.
        return level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.getBbWidth() > 1.5
                        || entity instanceof YmirServantEntity).isEmpty();
    }

    public static String describe(TitanEntity ymir) {
        // Each alive() call prunes the group as a side effect of building this text.
        return "Ice Creatures alive: " + alive(ymir, "ice_creature")
                + "/" + YmirConfig.maxIceCreatures()
                + "  Frost Minions alive: " + alive(ymir, "frost_minion")
                + "/" + YmirConfig.maxFrostMinions();
    }
}
