package com.jalmerel.entity;
import com.jalmerel.network.CastleMusicPayload;
import com.jalmerel.network.JumpscarePayload;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.world.structure.CastleHull;
import com.jalmerel.world.structure.VladDraculCastlePiece;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    private static final EntityDataAccessor<Boolean> LAIR_ENRAGED_SYNC =
            SynchedEntityData.defineId(TitanEntity.class, EntityDataSerializers.BOOLEAN);
    private final TitanDefinition definition;
    @Nullable
    private Path pursuitPath;
    private FlightTactic flightTactic = FlightTactic.NONE;
    private int flightTacticTicks;
    private int jukeCooldown;
    private int disengageCooldown = 200;
    @Nullable
    private Vec3 flightTacticPoint;
    private float recentDamage;

    private static final ResourceLocation LAIR_RAGE_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_speed");
    private static final ResourceLocation LAIR_RAGE_FLY_ID =
            ResourceLocation.fromNamespaceAndPath("huntik", "lair_rage_flying_speed");
    private int lairEmptyTicks;
    private double lairChaseBest = Double.MAX_VALUE;
    private int lairStuckTicks;
    /** Offset from the lair origin to the spot where the hidden guardian waits. */
    private static final double[] LAIR_HIDE_OFFSET = {5.0 + 32.5, 31.0, 31.5};
    private static final int LAIR_REVEAL_DELAY = 30;
    private int lairRevealCountdown;
    @Nullable
    private UUID lairScareTarget;

    /** True while this owned antediluvian stands inside the castle interior. */
    private boolean castleEmpowered;
    @Nullable
    private BlockPos castleOrigin;
    @Nullable
    private AABB castleZone;
    /** Last position inside the castle interior — containment snaps back here. */
    @Nullable
    private Vec3 lairLastInside;


    public boolean isLairHidden() {
        return this.definition == TitanDefinition.ANTEDELUVIAN && isLairGuardian()
                && isWild() && getOwnerUUID() == null
                && !getPersistentData().getBoolean("huntik.lair_revealed")
                && lairHideSpot() != null;
    }

    @Nullable
    private Vec3 lairHideSpot() {
        int[] home = getPersistentData().getIntArray("huntik.lair");
        // The lair array must hold exactly six ints; any other length (including an absent tag,
        // which reads as empty) means no hide spot and so the guardian is never treated as hidden.
        return home.length == 6
                ? new Vec3(home[0] + LAIR_HIDE_OFFSET[0], home[1] + LAIR_HIDE_OFFSET[1],
                        home[2] + LAIR_HIDE_OFFSET[2])
                : null;
    }

    /** Keeps the hidden guardian invisible, silent and frozen at its hide spot. Once the lair is awake
     *  and players are present it darkens them, counts down and jumps out at the closest one.
     *  Returns true while it is still hiding. */
    private boolean tickLairHiding(AABB castleZone) {
        if (!isLairHidden() || !(level() instanceof ServerLevel sl)) return false;
        Vec3 spot = lairHideSpot();
        setInvisible(true);
        setSilent(true);
        if (getTarget() != null) super.setTarget(null);
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        // Re-pin only when more than 0.2 blocks off the spot (0.04 is that distance squared), so
        // the hidden guardian is not teleported every tick.
        if (distanceToSqr(spot) > 0.04) teleportTo(spot.x, spot.y, spot.z);
        setYRot(-90.0F);
        setYHeadRot(-90.0F);
        this.yBodyRot = -90.0F;
        // While the lair sleeps the countdown is held at zero, so waking always starts a fresh
        // darkness-and-warning cycle.
        if (!isLairAwake()) { lairRevealCountdown = 0; return true; }
        List<Player> crowd = sl.getEntitiesOfClass(Player.class, castleZone, p ->
                p.isAlive() && !p.isCreative() && !p.isSpectator());
        // An empty castle zone cancels a reveal in progress; the next arrival restarts the full
        // delay.
        if (crowd.isEmpty()) { lairRevealCountdown = 0; return true; }
        // A countdown of zero means this is the first tick players are seen: darken everyone, pick
        // the closest player as the scare target and start the delay, 30 ticks or 1.5 seconds.
        if (lairRevealCountdown == 0) {
            Player scare = null;
            for (Player p : crowd) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0, false, false), this);
                if (scare == null || p.distanceToSqr(this) < scare.distanceToSqr(this)) scare = p;
            }
            lairScareTarget = scare.getUUID();
            lairRevealCountdown = LAIR_REVEAL_DELAY;
            sl.playSound(null, scare.blockPosition(), SoundEvents.WARDEN_NEARBY_CLOSEST,
                    SoundSource.HOSTILE, 1.0F, 0.5F);
            return true;
        }
        // Pre-decrement: the jump happens on the tick the countdown reaches zero, so with a delay
        // of 30 the reveal comes 30 ticks after the warning sound.
        if (--lairRevealCountdown > 0) return true;
        Player target = null;
        // The chosen player is looked up again by UUID because they may have left the zone; then
        // the first player in the crowd is used instead.
        for (Player p : crowd) if (p.getUUID().equals(lairScareTarget)) target = p;
        if (target == null) target = crowd.get(0);
        lairJumpOut(sl, target, castleZone);
        // Returning false hands control back to normal behaviour on the same tick the guardian
        // reveals itself.
        return false;
    }

    private void lairJumpOut(ServerLevel sl, Player target, AABB castleZone) {
        // prefer popping out just beside that player, where they're actually looking; otherwise the
        // generic opening-up blink spot, then finally right where it stands
        Vec3 jump = lairScareSpot(target, castleZone);
        if (jump == null) jump = findLairBlinkSpot(target, castleZone);
        if (jump == null) jump = position();
        teleportTo(jump.x, jump.y, jump.z);
        double dx = target.getX() - jump.x;
        // atan2 gives the angle from the +X axis; subtracting 90 degrees converts it to Minecraft
        // yaw, where 0 faces +Z, so the guardian turns toward the target.
        float face = (float) (Mth.atan2(target.getZ() - jump.z, dx) * (180.0 / Math.PI)) - 90.0F;
        setYRot(face);
        setYHeadRot(face);
        this.yBodyRot = face;
        // The revealed flag is stored in persistent data, so the guardian stays revealed across
        // reloads until a lair reset clears it.
        getPersistentData().putBoolean("huntik.lair_revealed", true);
        lairRevealCountdown = 0;
        setInvisible(false);
        setSilent(false);
        // Targeting uses super.setTarget here and in hiding, unlike the reset path, which calls
        // this class's setTarget.
        super.setTarget(target);
        // Chase bookkeeping restarts with each reveal so stuck detection does not carry over from
        // an earlier fight.
        lairChaseBest = Double.MAX_VALUE;
        lairStuckTicks = 0;
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                jump.x, jump.y + getBbHeight() * 0.5, jump.z, 60,
                getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.03);
        sl.sendParticles(new DustParticleOptions(
                        new Vector3f(0.7F, 0.0F, 0.05F), 2.0F),
                jump.x, jump.y + getBbHeight() * 0.6, jump.z, 50,
                1.0, 1.0, 1.0, 0.0);
        sl.playSound(null, BlockPos.containing(jump),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.5F, 0.55F);
        sl.playSound(null, BlockPos.containing(jump),
                SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.0F, 0.5F);
        if (target instanceof ServerPlayer scared) {
            PacketDistributor.sendToPlayer(scared,
                    new JumpscarePayload(getId()));
        }
    }

    /** A free spot a few blocks ahead along the player's horizontal gaze, roughly at eye height, within
     *  the castle zone and inside the interior; null means the caller falls back to the blink search. */
    @Nullable
    private Vec3 lairScareSpot(Player target, AABB castleZone) {
        Vec3 look = target.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A player looking straight up or down has no horizontal gaze; their body yaw gives the
        // direction instead.
        if (flat.lengthSqr() < 0.0001) flat = Vec3.directionFromRotation(0.0F, target.getYRot());
        Vec3 away = flat.normalize();
        // Places the guardian so a point about 82% up its height lines up with the player's eyes.
        double eyeCentreY = target.getEyeY() - getBbHeight() * 0.82;
        // Distances are tried nearest-to-ideal first (3.5, then 3.0, 4.0, ...) and heights per
        // distance, so the first free candidate is the most in-view one.
        for (double dist : new double[]{3.5, 3.0, 4.0, 2.5, 4.5, 5.0}) {
            for (double y : new double[]{eyeCentreY, target.getY(), target.getY() - 1.0, eyeCentreY + 1.0}) {
                Vec3 spot = new Vec3(target.getX() + away.x * dist, y, target.getZ() + away.z * dist);
                // A candidate must lie in the zone, have its centre inside the hull, and leave
                // room for the full bounding box.
                if (!castleZone.contains(spot) || !insideLairInterior(spot.add(0.0, getBbHeight() * 0.5, 0.0))
                        || !level().noCollision(this, getDimensions(getPose()).makeBoundingBox(spot))) continue;
                return spot;
            }
        }
        return null;
    }

    public boolean isLairAwake() {
        return getPersistentData().getBoolean("huntik.lair_darkness");
    }

    /** Marks the lair as awake. Idempotent. */
    public void wakeLair() {
        getPersistentData().putBoolean("huntik.lair_darkness", true);
    }

    /** Whether the point lies inside the castle hull, in castle-local coordinates; true when no
     *  castle origin is known. */
    public boolean insideLairInterior(Vec3 p) {
        int[] home = getPersistentData().getIntArray("huntik.lair");
        // The stored lair origin wins over the origin found by the structure scan.
        BlockPos org = home.length == 6
                ? new BlockPos(home[0], home[1], home[2]) : castleOrigin;
        if (org == null) return true;
        return CastleHull.inside(
                Mth.floor(p.x) - org.getX(),
                Mth.floor(p.y) - org.getY(),
                Mth.floor(p.z) - org.getZ());
    }

    /** Castle-boss status — wild lair guardians, or an owned antediluvian empowered by the castle. */
    public boolean isCastleBoss() {
        return (isLairGuardian() && isWild()) || castleEmpowered;
    }

    /** An owned antediluvian inside the castle acts as its boss: it enrages at 35% health, calms once
     *  fully healed, cloaks player targets in darkness and pursues its target within the castle. */
    private void tickCastleEmpowerment() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Empowerment applies only to owned antediluvians; wild guardians use the lair boss logic
        // instead.
        if (definition != TitanDefinition.ANTEDELUVIAN || isWild() || getOwnerUUID() == null) return;
        // The structure lookup is costly, so it runs once a second (every 20 ticks); the empowered
        // flag is kept between checks.
        if (tickCount % 20 == 0) {
            boolean inside = false;
            Structure castle = sl.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .get(ResourceLocation.fromNamespaceAndPath("huntik", "vlad_dracul_castle"));
            if (castle != null) {
                StructureStart start = sl.structureManager()
                        .getStructureWithPieceAt(blockPosition(), castle);
                if (start.isValid()) {
                    // Each castle piece overwrites origin and zone; with several pieces the last
                    // one decides.
                    for (StructurePiece p : start.getPieces()) {
                        if (!(p instanceof VladDraculCastlePiece)) continue;
                        BoundingBox bb = p.getBoundingBox();
                        castleOrigin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
                        // Inflating by 3 blocks lets the zone catch players standing just outside
                        // the walls.
                        castleZone = AABB.of(bb).inflate(3.0);
                        inside = insideLairInterior(position().add(0.0, getBbHeight() * 0.5, 0.0));
                    }
                }
            }
            // Leaving the castle clears rage in persistent data, attributes and the synced flag
            // together, so none of them is left out of step.
            if (castleEmpowered && !inside) {
                // it left the castle interior: drop the rage rather than carry it outside the walls
                getPersistentData().putBoolean("huntik.lair_enraged", false);
                setLairRageModifiers(false);
                entityData.set(LAIR_ENRAGED_SYNC, false);
            }
            castleEmpowered = inside;
        }
        if (!castleEmpowered) return;
        boolean enraged = getPersistentData().getBoolean("huntik.lair_enraged");
        // Rage lasts from 35% health until a full heal; between those bounds the current state is
        // kept, so health crossing 35% again does not retrigger the roar.
        if (enraged && getHealth() >= getMaxHealth()) {
            // fully healed again: the rage ends
            enraged = false;
            getPersistentData().putBoolean("huntik.lair_enraged", false);
        }
        if (!enraged && getHealth() <= getMaxHealth() * 0.35f) {
            enraged = true;
            getPersistentData().putBoolean("huntik.lair_enraged", true);
            sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                    getSoundSource(), 2.0F, 0.6F);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    getX(), getY(0.5), getZ(), 120, 1.5, 1.5, 1.5, 0.05);
        }
        // Modifiers and synced flag are reapplied every tick; modifiers are only added when
        // missing, so repeats are harmless.
        setLairRageModifiers(enraged);
        entityData.set(LAIR_ENRAGED_SYNC, enraged);
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) return;
        // while calm and healthy, periodically cloak a player target in darkness
        if (!enraged && target instanceof Player tp && getHealth() > getMaxHealth() * 0.75f
                && tickCount % 80 == 0 && !tp.isCreative() && !tp.isSpectator()) {
            tp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false), this);
        }
        if (castleZone != null) tickLairPursuit(target, castleZone);
    }

    /** Snaps the guardian back to its last position inside the castle interior whenever it leaves it. */
    private void tickLairContainment() {
        if (insideLairInterior(position().add(0.0, getBbHeight() * 0.5, 0.0))) {
            lairLastInside = position();
            return;
        }
        // With no inside position recorded yet there is nowhere to snap back to, so the guardian
        // is left where it is.
        if (lairLastInside == null) return;
        setPos(lairLastInside);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        // Paths and flight tactics are dropped because they may lead straight back out of the
        // interior.
        pursuitPath = null;
        flightTactic = FlightTactic.NONE;
    }

    /** Synced enraged flag, for rendering. */
    public boolean isLairEnragedVisual() {
        return entityData.get(LAIR_ENRAGED_SYNC);
    }

    public boolean isLairEnraged() {
        // The persistent flag counts only while the entity is a castle boss, so an owned titan
        // outside the castle never reports rage.
        return isCastleBoss() && getPersistentData().getBoolean("huntik.lair_enraged");
    }

    /** Speed and cooldown multipliers while enraged; neutral otherwise. */
    public double lairRageSpeed() {
        return isLairEnraged() ? 1.35 : 1.0;
    }
    public double lairRageCooldown() {
        return isLairEnraged() ? 0.6 : 1.0;
    }
    /** Lifesteal fraction for castle bosses — highest during an enraged dive. */
    public float lairLifeSteal() {
        if (!isCastleBoss()) return 0;
        if (isLairEnraged() && titanAction() == TitanAction.DIVE) return 0.60f;
        return 0.25f;
    }

    private void setLairRageModifiers(boolean enraged) {
        AttributeInstance move = getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance fly = getAttribute(Attributes.FLYING_SPEED);
        if (enraged) {
            if (move != null && !move.hasModifier(LAIR_RAGE_SPEED_ID))
                move.addTransientModifier(new AttributeModifier(LAIR_RAGE_SPEED_ID, 0.35,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            if (fly != null && !fly.hasModifier(LAIR_RAGE_FLY_ID))
                fly.addTransientModifier(new AttributeModifier(LAIR_RAGE_FLY_ID, 0.35,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        } else {
            if (move != null) move.removeModifier(LAIR_RAGE_SPEED_ID);
            if (fly != null) fly.removeModifier(LAIR_RAGE_FLY_ID);
        }
    }

    private void tickLairBoss(AABB castleZone) {
        if (!(level() instanceof ServerLevel sl)) return;
        boolean enraged = isLairEnraged();
        setLairRageModifiers(enraged);
        entityData.set(LAIR_ENRAGED_SYNC, enraged);
        if (!enraged && getHealth() <= getMaxHealth() * 0.35f) {
            getPersistentData().putBoolean("huntik.lair_enraged", true);
            setLairRageModifiers(true);
            entityData.set(LAIR_ENRAGED_SYNC, true);
            sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                    getSoundSource(), 2.0F, 0.6F);
            sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP,
                    getSoundSource(), 2.0F, 0.5F);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE,
                    getX(), getY(0.5), getZ(), 120, 1.5, 1.5, 1.5, 0.05);
            sl.sendParticles(new DustParticleOptions(
                            new Vector3f(0.7F, 0.0F, 0.05F), 2.0F),
                    getX(), getY(0.5), getZ(), 80, 1.2, 1.2, 1.2, 0.0);
            enraged = true;
        }
        // Crowd checks run every 20 ticks, so lairEmptyTicks grows in steps of 20 and reaches 200
        // after ten empty checks.
        if (tickCount % 20 != 0) return;
        List<Player> crowd = sl.getEntitiesOfClass(Player.class, castleZone, p ->
                p.isAlive() && !p.isCreative() && !p.isSpectator());
        if (crowd.isEmpty()) {
            lairEmptyTicks += 20;
            // after ten seconds without players, a fight that has started resets
            if (lairEmptyTicks >= 200 && (getHealth() < getMaxHealth() || enraged
                    || getPersistentData().getBoolean("huntik.lair_revealed"))) {
                getPersistentData().putBoolean("huntik.lair_revealed", false);
                lairRevealCountdown = 0;
                setHealth(getMaxHealth());
                getPersistentData().putBoolean("huntik.lair_enraged", false);
                // Clearing the darkness flag puts the lair back to sleep, so the hide-and-reveal
                // cycle can run again.
                getPersistentData().putBoolean("huntik.lair_darkness", false);
                setLairRageModifiers(false);
                entityData.set(LAIR_ENRAGED_SYNC, false);
                setTarget(null);
                sl.sendParticles(ParticleTypes.HEART,
                        getX(), getY(0.7), getZ(), 10, 0.8, 0.6, 0.8, 0.1);
                sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                        getSoundSource(), 1.2F, 0.5F);
            }
            return;
        }
        lairEmptyTicks = 0;
        // castle music for every player in the zone while the lair is awake
        if (getPersistentData().getBoolean("huntik.lair_darkness"))
            for (Player p : crowd)
                if (p instanceof ServerPlayer sp)
                    PacketDistributor.sendToPlayer(sp,
                            new CastleMusicPayload(true));
        if (!enraged && getPersistentData().getBoolean("huntik.lair_darkness")
                && getHealth() > getMaxHealth() * 0.75f && getTarget() != null && tickCount % 80 == 0)
            // while calm and healthy, darkness pulses over everyone in the zone
            for (Player p : crowd)
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false), this);
    }

    public void lairGuardianFlyOffHeal() {
        if (!isCastleBoss() || level().isClientSide || !isAlive()) return;
        heal(50.0F);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HEART, getX(), getY(0.7), getZ(), 8, getBbWidth() * 0.4,
                    getBbHeight() * 0.3, getBbWidth() * 0.4, 0.1);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(0.5), getZ(), 40, getBbWidth() * 0.5,
                    getBbHeight() * 0.4, getBbWidth() * 0.5, 0.02);
            sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, getSoundSource(), 1.2F,
                    0.6F);
        }
    }


    /** The current flight manoeuvre; one at a time, with cooldowns between them. */
    private enum FlightTactic { NONE, JUKE, DISENGAGE }

    /** Health a castle boss regains when it breaks off. */
    public static final float LAIR_GUARDIAN_FLY_OFF_HEAL = 50.0f;
    public static final String KIPPERIN_HARNESS_KEY = "huntik.kipperin_harness";
    private static final float KIPPERIN_FLY_SPEED = 0.07F;
    private static final double KIPPERIN_HARNESS_BACK = 0.5;
    private static final double KIPPERIN_HARNESS_DROP = 0.35;
    private int kipperinApproachTicks;
    private boolean braheInterrupted;
    private int braheArriveTicks;
    private int sabrielLastStandCooldown;
    private int sabrielParryCooldown;
    @Nullable
    private LivingEntity sabrielRiposteTarget;
    private static final float JERICHO_ENERGY_ABSORPTION = 0.8F;
    private static final float JERICHO_ABSORB_HEAL = 0.25F;
    public static final double FIGHT_LOCK_RANGE = 48.0;
    private boolean inOwnAi;

    private void startDisengage(LivingEntity target) {
        // lair guardians retreat to an open point above their home and heal
        int[] home = getPersistentData().getIntArray("huntik.lair_home");
        if (isLairGuardian() && home.length == 3) {
            // Roost: within 5 blocks horizontally of home's block centre and 6 to 16 blocks above
            // it.
            Vec3 roost = new Vec3(home[0] + 0.5 + (random.nextDouble() - 0.5) * 10.0,
                    home[1] + 6.0 + random.nextDouble() * 10.0,
                    home[2] + 0.5 + (random.nextDouble() - 0.5) * 10.0);
            flightTacticPoint = openFlightPoint(roost);
            flightTactic = FlightTactic.DISENGAGE;
            flightTacticTicks = 60;
            disengageCooldown = 220 + random.nextInt(160);
            recentDamage = 0;
            jukeCooldown = 20;
            // Guardians heal 50 on every fly-off; the cooldown of 220 to 379 ticks limits how
            // often.
            lairGuardianFlyOffHeal();
            return;
        }
        // a castle-empowered guardian also heals when it breaks off
        if (castleEmpowered) lairGuardianFlyOffHeal();
        Vec3 away = horizontalAwayFrom(target);
        // Swing the retreat direction randomly by up to 35 degrees either side of straight away,
        // rotating the flat vector in the XZ plane.
        double sway = Math.toRadians((random.nextDouble() - 0.5) * 70.0);
        Vec3 dir = new Vec3(away.x * Math.cos(sway) - away.z * Math.sin(sway), 0,
                away.x * Math.sin(sway) + away.z * Math.cos(sway));
        Vec3 out = position().add(dir.scale(18.0));
        Vec3 climbed = out.add(0, 2 + random.nextDouble() * 4.0, 0);
        double ground = groundBelow(climbed.x, getY(), climbed.z);
        // keep the retreat point at least 3 blocks above ground and below the flight ceiling
        flightTacticPoint = new Vec3(climbed.x,
                Mth.clamp(climbed.y, ground + 3.0, Math.max(ground + 3.0,
                        flightCeiling(target))), climbed.z);
        flightTactic = FlightTactic.DISENGAGE;
        flightTacticTicks = 50;
        disengageCooldown = 260 + random.nextInt(200);
        recentDamage = 0;
        jukeCooldown = 20;
    }

    /** Only one Strix of the same owner dives at a time within 32 blocks. */
    public boolean canBeginStrixDive() {
        // Non-Strix titans and non-server sides are never limited by this check.
        if (definition != TitanDefinition.STRIX || !(level() instanceof ServerLevel sl)) return true;
        UUID owner = getOwnerUUID();
        // Wild Strix have no owner to share with, so they may always dive.
        if (owner == null) return true;
        return sl.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(32.0),
                t -> t != this && t.definition() == TitanDefinition.STRIX
                        && owner.equals(t.getOwnerUUID()) && !t.isRemoved()
                        && t.titanAction() == TitanAction.DIVE).isEmpty();
    }

}
