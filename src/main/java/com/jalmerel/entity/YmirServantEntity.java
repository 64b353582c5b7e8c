package com.jalmerel.entity;

import com.jalmerel.registry.ModEntities;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.titan.summon.DependentSummon;
import com.jalmerel.titan.ymir.YmirArmy;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A single member of Ymir's army.
 *
 * <p>All AI runs only while bound to a living parent — an unbound or orphaned
 * servant dissolves rather than wandering free. The current target is taken from
 * {@link YmirArmy#pickTarget} and dropped once {@link YmirArmy#validTarget} rejects it.
 * <ul>
 *   <li><b>Ground variant</b> – without a target it guards the parent; with one it
 *       picks an angular slot around the prey and strikes in reach.</li>
 *   <li><b>Flying variant</b> – without a target it orbits the parent; with one it
 *       circles above the prey, dives at it, then climbs out.</li>
 * </ul>
 */
public final class YmirServantEntity extends PathfinderMob implements DependentSummon, TraceableEntity {

    /** {@link #servantType()} values, also stored in NBT. */
    public static final String ICE_CREATURE = "ice_creature";
    public static final String FROST_MINION = "frost_minion";

    public static final int ATTACK = 1;
    public static final int DEFENSE = 2;

    /** Ticks a servant survives as an orphan before dissolving. */
    private static final int ORPHAN_GRACE = 60;
    /** Ticks between melee swings. */
    private static final int ATTACK_COOLDOWN = 20;

    /** Parent Titan; persisted so it can be resolved again after a reload. */
    @Nullable private UUID parentId;
    /** Owner inherited from the parent at bind time. */
    @Nullable private UUID summonerOwnerId;
    /** Swarm identity shared with parent + siblings. */
    @Nullable private UUID groupId;
    /** Index within the group, fixes the swarm's orbital slot. */
    private int slot;

    /** Consecutive ticks without a resolvable parent. */
    private int orphanTicks;
    /** Cooldown between melee swings. */
    private int attackCooldown;
    /** Retarget throttle. */
    private int retargetTicks;
    /** Path-recompute throttle for ground servants, to stop close-range thrash. */
    private int pathTicks;
    /** Flying servant: ticks remaining in a dive-attack swoop. */
    private int diveTicks;
    /** Flying servant: ticks remaining in the climb-out after a dive. */
    private int climbTicks;
    /** Flying servant: cooldown before it can launch another swoop. */
    private int diveCooldown;
    /** Flying servant: current orbit angle. */
    private float orbitAngle;

    public YmirServantEntity(EntityType<? extends YmirServantEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        // The entity type is already fixed in the constructor, so gravity can be set here for the
        // flying species.
        if (flies()) {
            this.setNoGravity(true);
        }
        this.orbitAngle = this.random.nextFloat() * Mth.TWO_PI;
        // A random initial 30–59 tick delay staggers the first dives among siblings.
        this.diveCooldown = 30 + this.random.nextInt(30);
    }

    /** Shared attribute table for both species. */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, SeekerProgression.titanMaxHealth(2))
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.1)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /** Which of the two species this instance is, read from the entity type itself. */
    public boolean flies() {
        return this.getType() == ModEntities.FROST_MINION.get();
    }

    /** Species label, also stored in NBT. */
    @Override
    public String servantType() {
        return flies() ? FROST_MINION : ICE_CREATURE;
    }

    /** Associate this servant with a parent Titan and swarm identity. */
    public void bind(TitanEntity parent, UUID group, int slot) {
        this.parentId = parent.getUUID();
        this.summonerOwnerId = parent.getOwnerUUID();
        this.groupId = group;
        this.slot = slot;
    }

    // === DependentSummon ===

    @Override
    public UUID parentId() {
        // Returns an all-zero UUID instead of null when the servant is unbound, to satisfy the
        // interface.
        return parentId == null ? new UUID(0L, 0L) : parentId;
    }

    @Override
    public UUID summonGroupId() {
        return groupId == null ? new UUID(0L, 0L) : groupId;
    }

    @Nullable
    public UUID summonerOwnerId() {
        return summonerOwnerId;
    }

    public int slot() {
        return slot;
    }

    @Nullable
    @Override
    public TitanEntity summonParent() {
        // Resolves only on the server. The parent must be present and alive, so a dead Titan
        // counts as missing.
        if (parentId == null || !(level() instanceof ServerLevel sl)) return null;
        Entity entity = sl.getEntity(parentId);
        return (entity instanceof TitanEntity titan && titan.isAlive()) ? titan : null;
    }

    /** The parent Titan is reported as this servant's owner. */
    @Nullable
    @Override
    public Entity getOwner() {
        return summonParent();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (other == this) return true;
        // Swarm siblings never threaten one another.
        if (DependentSummon.siblings(this, other)) return true;
        TitanEntity parent = summonParent();
        if (parent == null) return super.isAlliedTo(other);
        // The parent Titan, and whatever the parent counts as allied, are allied.
        if (other == parent) return true;
        // A summon from another parent is allied when its parent is this parent, or when this
        // parent is allied to it.
        if (other instanceof DependentSummon dependent
                && dependent.summonParent() instanceof LivingEntity otherParent) {
            return otherParent == parent || parent.isAlliedTo(otherParent);
        }
        return parent.isAlliedTo(other);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Servants are made of frost and ignore freezing.
        if (source.is(DamageTypes.FREEZE)) return true;
        // The flying variant takes no fall damage.
        if (flies() && source.is(DamageTypeTags.IS_FALL)) return true;
        // Siblings, the parent Titan and the parent's combat owner never harm the servant.
        Entity attacker = source.getEntity();
        // Damage that bypasses invulnerability still lands, even from siblings or the parent.
        if (attacker != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (DependentSummon.siblings(this, attacker)) return true;
            TitanEntity parent = summonParent();
            if (parent != null) {
                if (attacker == parent) return true;
                // Hits from the entity the parent lists as its combat owner are ignored.
                UUID allyOwner = parent.getCombatOwnerUUID();
                if (allyOwner != null && allyOwner.equals(attacker.getUUID())) return true;
            }
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canFreeze() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return flies() ? false : super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (!flies()) super.checkFallDamage(y, onGround, state, pos); // no-op for the flying variant
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Only the flying species gets flying navigation. The check matches flies().
        if (this.getType() == ModEntities.FROST_MINION.get()) {
            FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
            nav.setCanOpenDoors(false);
            return nav;
        }
        return super.createNavigation(level);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Servants are never despawned by distance; orphans dissolve in validateParent instead.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    // === Death / dissolution ===

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The shatter burst is sent only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        shatter(sl, position(), this.getBbHeight(), true);
    }

    @Override
    protected void tickDeath() {
        // The unit is broken the instant it dies; skip the generic death-poof wait.
        if (!this.level().isClientSide && !this.isRemoved()) {
            // Removing the entity on the first death tick skips the usual corpse animation.
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void dissolve() {
        // Guards against a second burst and discard if the servant is already removed.
        if (this.isRemoved()) return;
        if (level() instanceof ServerLevel sl) {
            shatter(sl, position(), this.getBbHeight(), false);
        }
        this.discard();
    }

    /** Shared shatter burst for death and unsummon. */
    public static void shatter(ServerLevel level, Vec3 pos, double height, boolean dramatic) {
        // dramatic (death) gives a larger and faster ice burst. The quieter unsummon variant uses
        // more slow snowflakes plus a powder-snow sound.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                pos.x, pos.y + height * 0.5, pos.z,
                dramatic ? 46 : 24, 0.35, height * 0.3, 0.35, dramatic ? 0.18 : 0.06);
        level.sendParticles(ParticleTypes.SNOWFLAKE, pos.x, pos.y + height * 0.5, pos.z,
                dramatic ? 26 : 34, 0.4, height * 0.35, 0.4, dramatic ? 0.12 : 0.03);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE,
                dramatic ? 1.0F : 0.6F, dramatic ? 1.25F : 1.6F);
        if (!dramatic) {
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.POWDER_SNOW_BREAK, SoundSource.HOSTILE, 0.7F, 0.8F);
        }
    }

    // === Sound ===

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.GLASS_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GLASS_BREAK;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Quiet frost crunching underfoot.
        this.playSound(SoundEvents.POWDER_SNOW_STEP, 0.5F, 0.8F);
    }

    @Override
    public float getVoicePitch() {
        return 0.7F + this.random.nextFloat() * 0.2F;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide && flies() && this.random.nextInt(3) == 0) {
            this.level().addParticle(ParticleTypes.SNOWFLAKE,
                    this.getRandomX(0.6), this.getY(0.4), this.getRandomZ(0.6),
                    0.0, -0.03, 0.0);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel sl = (ServerLevel) this.level();

        // Validate the parent link every tick; an unbound or orphaned servant
        // must not keep acting.
        TitanEntity parent = summonParent();
        // A false result means the servant either dissolved or is waiting out orphan grace. In
        // both cases it takes no action this tick.
        if (!validateParent(sl, parent)) return;

        if (attackCooldown > 0) attackCooldown--;
        if (pathTicks > 0) pathTicks--;

        // Refresh the target from the army every 10 ticks.
        if (--retargetTicks <= 0) {
            retargetTicks = 10;
            net.minecraft.world.entity.LivingEntity prey = YmirArmy.pickTarget(parent, this);
            if (prey != this.getTarget()) {
                this.setTarget(prey);
            }
        }
        // Re-validate the live target so a death or invalid target aborts the current strike.
        net.minecraft.world.entity.LivingEntity prey = this.getTarget();
        // This runs every tick, not every 10, so a dead or invalid target is dropped before the
        // next swing.
        if (prey != null && !YmirArmy.validTarget(parent, prey)) {
            this.setTarget(null);
            prey = null;
        }

        if (flies()) {
            flyStep(parent, prey);
        } else {
            groundStep(parent, prey);
        }
    }

    /** Check the resolved parent; dissolve when unbound, orphaned too long, or rejected. */
    private boolean validateParent(ServerLevel sl, @Nullable TitanEntity parent) {
        // A servant that was never bound, or loaded without a parent id, dissolves at once with no
        // grace period.
        if (parentId == null) {
            dissolve();
            return false;
        }
        // An unresolved parent, for example one in an unloaded chunk, starts the grace counter.
        // The servant stays idle until ORPHAN_GRACE (60) consecutive ticks pass, and any tick that
        // finds the parent resets the count.
        if (parent == null) {
            if (++orphanTicks >= ORPHAN_GRACE) {
                dissolve();
            }
            return false;
        }
        orphanTicks = 0;
        // Recalling, changing level or being rejected by the army ends the servant at once, with
        // no grace.
        if (parent.isRecalling() || parent.level() != this.level() || !YmirArmy.accepts(parent, this)) {
            dissolve();
            return false;
        }
        return true;
    }

    // --- Ground variant -----------------------------------------------------------

    private void groundStep(TitanEntity parent, @Nullable net.minecraft.world.entity.LivingEntity prey) {
        if (prey == null) {
            // No target: stand guard at the parent's side.
            followParent(parent, 6.0, 1.05);
            return;
        }
        this.getLookControl().setLookAt(prey, 30.0F, 30.0F);

        // Reach is measured bounding-box to bounding-box plus a 1.1-block standoff.
        double reach = (this.getBbWidth() + prey.getBbWidth()) * 0.5 + 1.1;
        double horizontalFrom = this.position().subtract(prey.position()).horizontalDistance();
        // The 2.5-block vertical limit stops it swinging at prey on a ledge or in a pit that it
        // cannot really reach.
        boolean inRange = horizontalFrom <= reach && Math.abs(prey.getY() - this.getY()) < 2.5;
        if (inRange) {
            // Swing where we stand rather than nudging closer.
            this.getNavigation().stop();
            if (attackCooldown == 0) {
                this.swing(InteractionHand.MAIN_HAND);
                if (this.doHurtTarget(prey)) {
                    this.level().playSound(null, this.blockPosition(), SoundEvents.GLASS_HIT,
                            this.getSoundSource(), 0.8F, 0.7F);
                }
                attackCooldown = ATTACK_COOLDOWN;
            }
            return;
        }
        // Out of reach: head for this servant's slot around the prey. Path recomputes
        // are throttled so they do not thrash every tick.
        if (pathTicks != 0) return;

        // Slot times 90° spreads up to four servants around the prey. The parent id term rotates
        // each Titan's pattern so two armies on one prey do not claim the same spots.
        double offsetAngle = slot * (Math.PI * 0.5) + parent.getId() * 0.37;
        double halfWidth = prey.getBbWidth() * 0.5;
        double ox = Math.cos(offsetAngle) * (halfWidth + 1.2);
        double oz = Math.sin(offsetAngle) * (halfWidth + 1.2);

        // Beyond 7 blocks it paths to the prey entity itself, since slot points far away are not
        // worth chasing. Closer in, each servant heads for its own ring point, halfWidth + 1.2
        // from the prey's centre.
        if (horizontalFrom > 7.0) {
            // Still far away: path to the prey itself.
            this.getNavigation().moveTo(prey, 1.2);
        } else {
            this.getNavigation().moveTo(prey.getX() + ox, prey.getY(), prey.getZ() + oz, 1.2);
        }
        pathTicks = 10;
    }

    // --- Flying (swarm) variant ---------------------------------------------------

    private void flyStep(TitanEntity parent, @Nullable net.minecraft.world.entity.LivingEntity prey) {
        if (diveCooldown > 0) diveCooldown--;

        Vec3 desired;
        double flySpeed;

        if (prey == null) {
            // No target: loose orbit around the parent, phased by slot.
            diveTicks = 0;
            climbTicks = 0;
            orbitAngle += 0.03F;
            double angle = orbitAngle + slot * (Math.PI * 0.5);
            double radius = 3.5 + parent.getBbWidth() * 0.5;
            desired = parent.position().add(Math.cos(angle) * radius, parent.getBbHeight() * 0.6, Math.sin(angle) * radius);
            flySpeed = 0.32;
            // When the servant is more than 40 blocks from the parent (1600 is the squared
            // distance), the orbit is abandoned and the army regroups it. The return skips
            // steering for this tick.
            if (distanceToSqr(parent) > 1600.0) {
                YmirArmy.regroup(parent, this);
                return;
            }
        } else {
            Vec3 centre = prey.position().add(0, prey.getBbHeight() * 0.55, 0);
            this.getLookControl().setLookAt(prey, 30.0F, 30.0F);

            if (diveTicks > 0) {
                // DIVE: accelerate straight at the prey and strike on contact.
                diveTicks--;
                desired = centre;
                flySpeed = 0.62;
                // Distance check from the servant to a point level with its middle above the
                // prey's centre, plus a vertical-slab check.
                double reach = (this.getBbWidth() + prey.getBbWidth()) * 0.5 + 0.9;
                // The horizontal test measures at the servant's own mid-height, so only x/z
                // separation counts. The extra +1.0 adds tolerance for a fast dive. Example: two
                // 0.6-wide boxes give reach 1.5, so the limit is 1.5² + 1.0 = 3.25, about 1.8
                // blocks.
                if (this.distanceToSqr(centre.x, this.getY(0.5), centre.z) <= reach * reach + 1.0
                        && Math.abs(this.getY(0.5) - centre.y) < prey.getBbHeight() * 0.5 + 1.4) {
                    if (attackCooldown == 0) {
                        this.swing(InteractionHand.MAIN_HAND);
                        this.doHurtTarget(prey);
                        attackCooldown = ATTACK_COOLDOWN;
                    }
                    diveTicks = 0;
                    climbTicks = 14; // swoop out and re-acquire height
                }
                // Running out of dive time without contact still forces a short climb. Without it
                // the servant drops straight into LOITER at the prey's level. A contact hit has
                // already set climbTicks to 14, so this does not fire then.
                if (diveTicks == 0 && climbTicks == 0) {
                    climbTicks = 10;
                }
            } else if (climbTicks > 0) {
                // CLIMB: pull up and out before the next swoop.
                climbTicks--;
                Vec3 away = this.position().subtract(prey.position()).multiply(1, 0, 1);
                // When the servant is directly above the prey, the horizontal offset is near zero
                // and normalize would be unstable. It falls back to +X.
                Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                desired = this.position().add(dir.scale(3.0)).add(0, 3.0, 0);
                flySpeed = 0.45;
                // The next swoop is only allowed after the climb ends. The random 40–69 tick delay
                // keeps siblings from diving in lockstep.
                if (climbTicks == 0) {
                    diveCooldown = 40 + this.random.nextInt(30);
                }
            } else {
                // LOITER: circle above the prey until the next dive.
                orbitAngle += 0.07F;
                double angle = orbitAngle + slot * (Math.PI * 0.5);
                double radius = 4.5 + prey.getBbWidth() * 0.5;
                desired = prey.position().add(Math.cos(angle) * radius, prey.getBbHeight() + 3.5, Math.sin(angle) * radius);
                flySpeed = 0.40;
                if (diveCooldown == 0 && hasLineOfSight(prey)) {
                    diveTicks = 26;
                    this.playSound(SoundEvents.PHANTOM_SWOOP, 0.6F, 1.6F);
                }
            }
        }

        steerTo(desired, flySpeed);
    }

    /** Accelerate velocity toward a point, clamped to the flight speed. */
    private void steerTo(Vec3 desired, double flySpeed) {
        Vec3 to = desired.subtract(this.position());
        double dist = to.length();
        // The step is capped at half the remaining distance, so the servant eases in instead of
        // overshooting the point. Inside 0.2 blocks the target is zero and it coasts to a stop.
        // Example: 0.4 blocks away at flySpeed 0.62 gives a 0.2-block step.
        Vec3 target = dist < 0.2 ? Vec3.ZERO : to.scale(Math.min(flySpeed, dist * 0.5) / dist);

        // Blends 75% of the old velocity with about 0.44 of the new heading, so turns ease in over
        // several ticks. If the target stays constant, velocity settles near target * 0.44 / 0.25,
        // roughly 1.76x the target speed, which the next line clamps to 1.1x flySpeed.
        Vec3 v = this.getDeltaMovement().scale(0.75).add(target.scale(0.43956043956043955));
        if (v.length() > flySpeed * 1.1) v = v.normalize().scale(flySpeed * 1.1);
        this.setDeltaMovement(v);

        if (v.horizontalDistanceSqr() > 1.0E-3) {
            // Converts the velocity heading to yaw, with -90 for the Minecraft angle convention.
            // It is skipped at near-zero horizontal speed so the servant does not spin in place.
            float yaw = (float) (Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90.0F;
            this.setYRot(Mth.rotLerp(0.35F, this.getYRot(), yaw));
            this.yBodyRot = this.getYRot();
        }
    }

    /** Ground guard: move to this servant's side of the parent when far and idle. */
    private void followParent(TitanEntity parent, double startDist, double speed) {
        double dist = distanceToSqr(parent);
        // Same 40-block (squared 1600) regroup rule as the flying orbit.
        if (dist > 1600.0) {
            YmirArmy.regroup(parent, this);
            return;
        }
        double start = startDist + parent.getBbWidth() * 0.5;
        // It only moves once it is more than startDist plus half the parent's width away, and only
        // when path throttling allows. It walks to a slot point 3 blocks out, turned with the
        // parent's body yaw.
        if (dist > start * start && pathTicks == 0) {
            double angle = slot * (Math.PI * 0.5) + (parent.yBodyRot * Mth.DEG_TO_RAD);
            double radius = 3.0 + parent.getBbWidth() * 0.5;
            this.getNavigation().moveTo(
                    parent.getX() + Math.cos(angle) * radius,
                    parent.getY(),
                    parent.getZ() + Math.sin(angle) * radius,
                    speed);
            pathTicks = 15;
        }
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (this.flies()) {
            // Fly on the steered velocity with simple drag.
            if (this.isControlledByLocalInstance()) {
                this.move(MoverType.SELF, this.getDeltaMovement());
                this.setDeltaMovement(this.getDeltaMovement().scale(0.91));
            }
            this.calculateEntityAnimation(false);
            return;
        }
        super.travel(travelVector);
    }

    // === NBT ===

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (parentId != null) tag.putUUID("ParentYmir", parentId);
        if (summonerOwnerId != null) tag.putUUID("SummonerOwner", summonerOwnerId);
        if (groupId != null) tag.putUUID("SummonGroup", groupId);
        // Written only as a label. On load the species comes from the entity type, not from this
        // tag.
        tag.putString("ServantType", servantType());
        tag.putBoolean("YmirDependent", true);
        tag.putInt("Slot", slot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        parentId = tag.hasUUID("ParentYmir") ? tag.getUUID("ParentYmir") : null;
        summonerOwnerId = tag.hasUUID("SummonerOwner") ? tag.getUUID("SummonerOwner") : null;
        groupId = tag.hasUUID("SummonGroup") ? tag.getUUID("SummonGroup") : null;
        // A missing Slot tag reads as 0.
        slot = tag.getInt("Slot");
    }

    // === Misc ===

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && !this.level().isClientSide && this.level() instanceof ServerLevel sl) {
            // Chip ice particles off the shell on every successful hit.
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                    this.getX(), this.getY(0.6), this.getZ(), 6, 0.25, 0.3, 0.25, 0.05);
        }
        return hurt;
    }
}
