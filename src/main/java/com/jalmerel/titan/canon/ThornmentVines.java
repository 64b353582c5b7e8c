package com.jalmerel.titan.canon;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.ThornVinePayload;
import com.jalmerel.spell.catalog.SpellRules;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Thornment's vines.</b> The discrete vine strikes a Thornment throws: each one is sent out at
 * wind-up and resolved on its hit tick. The vine's origin is read from the {@link ThornmentHands}
 * pose, so the strike and the particles start from the same point.
 */
@EventBusSubscriber(modid = "huntik")
public final class ThornmentVines {

    private ThornmentVines() {}

    // Strike codes, also sent to clients in the vine payload.
    public static final int WHIP    = 0;
    public static final int SLICE   = 1;
    public static final int STAB    = 2;
    public static final int ENTANGLE = 3;
    public static final int TRIP    = 4;
    public static final int PULL    = 5;

    /** Which hand each strike throws from: 1 or -1 picks a hand, 0 follows the target's side. */
    private static final int[] HAND = { 1, -1, 1, 0, -1, 1 };

    // === size class ===

    /**
     * The size class 0-3, from the bounding box height and width. Colossal titans are always
     * class 3.
     */
    public static int sizeClass(LivingEntity entity) {
        double h = entity.getBbHeight(), w = entity.getBbWidth();
        // Colossal titans count as class 3 whatever their size; otherwise either the height or the
        // width crossing a threshold is enough, e.g. a 2 by 3 box is class 2 by width.
        if (entity instanceof TitanEntity t && "Colossal".equals(t.definition().sizeClass()) || h > 9 || w > 4.5)
            return 3;
        if (h > 5 || w > 2.5) return 2;
        if (h > 3 || w > 1.4) return 1;
        return 0;
    }

    /** Off the ground and out of water, and either without gravity or a flying player. */
    private static boolean airborne(LivingEntity entity) {
        return !entity.onGround() && !entity.isInWater()
            && (entity.isNoGravity()
                || (entity instanceof Player player
                    && (player.getAbilities().flying || player.isFallFlying())));
    }

    // === the swing ===

    /**
     * The world point a hand's vine starts from - linearly interpolated between the track frames
     * at whatever fractional {@code tick} it's sampled at, so the hand glides instead of snapping
     * frame to frame. Past the end of the track, or for an unknown strike, the rest pose is used.
     */
    public static Vec3 hand(LivingEntity entity, int side, int strike, float tick, float partialTick) {
        float[] pose;
        if (strike < 0 || strike >= ThornmentHands.TRACKS.length
            || tick >= ThornmentHands.TRACKS[strike].length - 1) pose = ThornmentHands.REST;
        else {
            float[][] track = ThornmentHands.TRACKS[strike];
            float clamped = Mth.clamp(tick, 0, track.length - 1);
            // The index is capped at length - 2 so i + 1 stays a valid frame; e.g. a 5-frame track
            // sampled at tick 3.6 lerps frames 3 and 4 with t = 0.6.
            int i = Math.min((int) clamped, track.length - 2);
            float t = clamped - i; // linear lerp between adjacent frames
            pose = new float[6];
            for (int k = 0; k < 6; k++) pose[k] = Mth.lerp(t, track[i][k], track[i + 1][k]);
        }

        // Each pose row holds two hands of three values; side 0 or above reads x, y, z from slots
        // 0-2, a negative side from slots 3-5.
        int o = side >= 0 ? 0 : 3;
        double s = TitanDefinition.THORNMENT.renderScale() / 16.0;         // model px -> blocks
        double bodyYaw = Math.toRadians(Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));
        double sx = -Math.cos(bodyYaw), sz = -Math.sin(bodyYaw);           // sideways axis
        double fx = -Math.sin(bodyYaw), fz = Math.cos(bodyYaw);            // forward axis
        // Horizontal offsets are scaled by the body's thickness as well.
        double m = s * TitanDefinition.THORNMENT.thickness();
        // The vertical offset uses the plain model scale.
        return new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()) + sx * (pose[o] * m) + fx * (-pose[o + 2] * m),
            Mth.lerp(partialTick, entity.yo, entity.getY()) + pose[o + 1] * s,
            Mth.lerp(partialTick, entity.zo, entity.getZ()) + sz * (pose[o] * m) + fz * (-pose[o + 2] * m));
    }

    /**
     * The hand a strike throws from: the authored one, falling back to the target's side for the
     * strikes that don't have one of their own.
     */
    public static int handFor(LivingEntity entity, int strike, Vec3 target) {
        int authored = strike >= 0 && strike < HAND.length ? HAND[strike] : 0;
        return authored != 0 ? authored : sideToward(entity, target);
    }

    /** Which side of the body {@code point} lies on; a tie counts as 1. */
    public static int sideToward(LivingEntity entity, Vec3 point) {
        double yaw = Math.toRadians(entity.yBodyRot);
        double dx = -Math.cos(yaw), dz = -Math.sin(yaw); // sideways axis
        // The point's offset is projected on the sideways axis; a point exactly ahead or behind
        // counts as side 1.
        return (point.x - entity.getX()) * dx + (point.z - entity.getZ()) * dz >= 0 ? 1 : -1;
    }

    // === one line ===

    /** One vine line: where it starts, where it ends, and whether a block stopped it there. */
    record Line(Vec3 from, Vec3 end, boolean blocked) {}

    /** Casts a vine from {@code from} toward {@code to}, limited to {@code max} and stopped by block colliders. */
    private static Line line(ServerLevel level, CanonTitanEntity titan, Vec3 from, Vec3 to, double max) {
        Vec3 end = clampRange(from, to, max);
        HitResult hit = level.clip(new ClipContext(from, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, titan));
        return hit.getType() == HitResult.Type.BLOCK
            ? new Line(from, hit.getLocation(), true)
            : new Line(from, end, false);
    }

    /**
     * Whether the line touches the entity. A blocked line only counts what it crossed before the
     * block; a clear line is tested with the entity's box grown by {@code radius}.
     */
    private static boolean crosses(LivingEntity entity, Line line, double radius) {
        if (line.blocked()) {
            Vec3 travelled = line.end().subtract(line.from());
            double len = travelled.length();
            // A blocked line is shortened by 0.08 so an entity touching the block face behind the
            // hit point is not counted; lines under 0.1 long collapse to their start and can only
            // hit a box the start is inside.
            Vec3 to = len < 0.1 ? line.from()
                : line.from().add(travelled.scale((len - 0.08) / len)); // stop just short of the block
            return entity.getBoundingBox().clip(line.from(), to).isPresent();
        }
        AABB reach = entity.getBoundingBox().inflate(radius);
        // The contains check catches a line that ends inside the grown box, which a segment clip
        // alone can miss when the start is also inside.
        return reach.contains(line.end()) || reach.clip(line.from(), line.end()).isPresent();
    }

    private static boolean enemy(CanonTitanEntity self, LivingEntity e, @Nullable LivingEntity target) {
        return e != self && e.isAlive() && (e == target || self.isAreaEnemy(e));
    }

    /** Nearest enemy along the line, so an ally standing in it doesn't eat the whip. */
    @Nullable
    private static LivingEntity firstOnLine(ServerLevel level, CanonTitanEntity self, Line line,
                                            @Nullable LivingEntity target, double radius) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(line.from(), line.end()).inflate(radius + 0.5))) {
            // Only enemies are considered, so an ally in the way is passed over and never stops
            // the line.
            if (!enemy(self, e, target) || !crosses(e, line, radius)) continue;
            // Distance is measured from the entity's feet position to the line start, so among
            // several crossings the nearest feet win.
            double d = e.position().distanceToSqr(line.from());
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // === the strikes ===

    private static void send(CanonTitanEntity self, int strike, @Nullable LivingEntity target,
                             Vec3 fallback, int life, int side) {
        PacketDistributor.sendToPlayersTrackingEntity(self,
            new ThornVinePayload(self.getId(), strike, target != null ? target.getId() : -1,
                fallback.x, fallback.y, fallback.z, life, side),
            new CustomPacketPayload[0]);
    }

    /**
     * Server-side driver for a strike, called each tick of it. At wind-up the hand is picked and
     * the vine is sent to clients; on the hit tick the strike resolves against the current aim;
     * a pull is reeled in every tick.
     */
    public static void tick(ServerLevel level, CanonTitanEntity titan, int strike,
                               @Nullable LivingEntity target, int tick) {
        State s = titan.thornState();

        // Pick the hand as the vine goes out and hold it for the rest of the strike.
        if (tick == hitTick(strike) - extendTicks(strike)) {
            // With no target the side is picked toward a point one forward step ahead, which sits
            // almost on the body's midline, so the tie rule usually yields 1.
            s.side = handFor(titan, strike, target != null ? target.position() : titan.position().add(titan.forward()));
        }

        // Aim at the target's current position, or ahead of the titan when there is none.
        Vec3 start = hand(titan, s.side, strike, hitTick(strike), 1f);
        Vec3 aim = target != null ? aimPoint(strike, target, start)
            : titan.position().add(titan.forward().scale(6)).add(0, 1, 0);

        // The wind-up line is cast against the aim as it stands now; the strike itself re-aims on
        // the hit tick, so the drawn vine and the hit can end apart if the target moves.
        if (tick == hitTick(strike) - extendTicks(strike)) {
            // The cast reaches 1.5 blocks past the strike's range, e.g. 9.5 for a whip; strike()
            // uses the same margin so both lines match.
            Vec3 end = line(level, titan, start, aim, rangeFor(strike) + 1.5).end();
            // Life is the vine's client lifetime in ticks; a pull lives 9 ticks to cover the 9
            // reeling ticks set on the hit.
            int life = switch (strike) {
                case SLICE -> 3;
                case ENTANGLE -> 4;
                case PULL -> 9;
                default -> 2;
            };
            send(titan, strike, target, end, life, s.side);
            titan.playSound(SoundEvents.SWEET_BERRY_BUSH_PLACE, 0.7f, 0.6f);
        }
        if (tick == hitTick(strike)) strike(level, titan, strike, target, aim, s);
        // Called every tick of a pull strike, including ticks before the hit, where it returns at
        // once because nothing is being pulled yet.
        if (strike == PULL) tickPull(level, titan, s);
    }

    /** The tick a strike lands on. */
    public static int hitTick(int strike) {
        return switch (strike) {
            case STAB -> CanonTuning.STAB_HIT;
            case WHIP -> CanonTuning.WHIP_HIT;
            case SLICE -> CanonTuning.SLICE_HIT;
            case ENTANGLE -> CanonTuning.ENTANGLE_HIT;
            case TRIP -> CanonTuning.TRIP_HIT;
            case PULL -> CanonTuning.PULL_HIT;
            default -> 7;
        };
    }

    // How many ticks before the hit the vine is sent out.
    public static int extendTicks(int strike) {
        return switch (strike) {
            case STAB -> 3;
            case ENTANGLE -> 5;
            default -> 4;
        };
    }

    private static double rangeFor(int strike) {
        return switch (strike) {
            case STAB -> CanonTuning.STAB_RANGE;
            case TRIP -> CanonTuning.TRIP_RANGE;
            case SLICE -> CanonTuning.SLICE_RANGE;
            default -> CanonTuning.THORN_RANGE;
        };
    }

    private static Vec3 clampRange(Vec3 start, Vec3 aim, double range) {
        Vec3 to = aim.subtract(start);
        double d = to.length();
        // Returns the aim unchanged when within range or when start and aim coincide, which avoids
        // dividing by a near-zero length; e.g. an aim 10 blocks away with range 8 is pulled in to
        // 8 blocks along the same direction.
        return d <= range || d < 0.0001 ? aim : start.add(to.scale(range / d));
    }

    /**
     * A point on the foe: trip aims low at the feet, entangle a little below the middle, every
     * other strike a little above it. X and z are kept just inside the box, nearest the hand.
     */
    private static Vec3 aimPoint(int strike, LivingEntity target, Vec3 start) {
        AABB box = target.getBoundingBox();
        // Trip aims at most 0.3 above the feet; the other heights are capped at 6 blocks so very
        // tall foes are still hit within reach, e.g. a 20-block titan is aimed at minY + 6.
        double centreY = box.minY + (strike == TRIP
            ? Math.min(0.3, target.getBbHeight() * 0.2)
            : Math.min(target.getBbHeight() * (strike == ENTANGLE ? 0.45 : 0.55), 6.0));
        double inside = 0.15;
        // Clamping to the box shrunk by 0.15 picks the box point nearest the hand, so a short vine
        // reaches the near face instead of the centre. A box thinner than 0.3 inverts the bounds.
        double x = Mth.clamp(start.x, box.minX + inside, box.maxX - inside);
        double z = Mth.clamp(start.z, box.minZ + inside, box.maxZ - inside);
        return new Vec3(x, centreY, z);
    }

    /** Distance from the whip's hand at its hit tick to the point it would aim at on {@code target}. */
    public static double reachTo(CanonTitanEntity titan, LivingEntity target) {
        Vec3 start = hand(titan, handFor(titan, WHIP, target.position()), WHIP, hitTick(WHIP), 1f);
        return start.distanceTo(aimPoint(WHIP, target, start));
    }

    /** Resolves a strike on its hit tick, server-side, along the line from the hand to {@code aim}. */
    private static void strike(ServerLevel level, CanonTitanEntity titan, int strike,
                               @Nullable LivingEntity target, Vec3 aim, State s) {
        Vec3 from = hand(titan, s.side, strike, hitTick(strike), 1f);
        Line l = line(level, titan, from, aim, rangeFor(strike) + 1.5);
        // A vine stopped by a block scrapes where it hit.
        if (l.blocked()) {
            scrape(level, l.end());
            level.playSound(null, l.end().x, l.end().y, l.end().z,
                SoundEvents.SWEET_BERRY_BUSH_BREAK, SoundSource.HOSTILE, 0.8f, 0.7f);
        }
        switch (strike) {
            // Direct damage with knockback.
            case WHIP -> { LivingEntity v = firstOnLine(level, titan, l, target, 0.35);
                if (v != null && titan.strike(v, CanonTuning.WHIP, CanonTuning.WHIP_KNOCKBACK, 0, false)) crack(level, v, 1f); }
            // A sweep across the aim point that can catch several foes.
            case SLICE -> slice(level, titan, target, from, aim);
            case STAB -> { LivingEntity v = firstOnLine(level, titan, l, target, 0.2);
                if (v != null && titan.strike(v, CanonTuning.STAB, CanonTuning.STAB_KNOCKBACK, 0, false)) {
                    crack(level, v, 1.2f);
                    level.playSound(null, v.getX(), v.getY(0.5), v.getZ(),
                        SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 0.8f, 1.3f); } }
            // Bind the first foe on the line in place.
            case ENTANGLE -> { LivingEntity v = firstOnLine(level, titan, l, target, 0.4);
                if (v != null) entangle(level, titan, v, s); }
            case TRIP -> { LivingEntity v = firstOnLine(level, titan, l, target, 0.35);
                if (v != null) trip(level, titan, v); }
            // Reel the foe in over the following ticks; the bigger it is, the slower.
            case PULL -> { LivingEntity v = firstOnLine(level, titan, l, target, 0.4);
                if (v != null && titan.strike(v, CanonTuning.PULL, 0.0, 0, false)) {
                    // The distance dragged over the whole pull is spread evenly over 9 ticks;
                    // e.g. a class-1 foe moves 2.5 / 9, about 0.28 blocks per tick.
                    double distance = switch (sizeClass(v)) { case 0 -> CanonTuning.PULL_SMALL; case 1 -> CanonTuning.PULL_MEDIUM; case 2 -> CanonTuning.PULL_LARGE; default -> 0; };
                    // Setting pullTicks to 9 with the decrement-before-test in tickPull gives nine
                    // dragging ticks before the pull ends.
                    s.pulling = v; s.pullTicks = CanonTuning.PULL_TICKS; s.pullStep = distance / CanonTuning.PULL_TICKS;
                    level.playSound(null, v.getX(), v.getY(0.5), v.getZ(),
                        SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.HOSTILE, 1f, 0.6f);
                    // The largest class can't be dragged; it is only stopped and slowed.
                    if (distance == 0) {
                        v.setDeltaMovement(0, v.getDeltaMovement().y, 0);
                        v.hurtMarked = true;
                        v.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, false, true));
                        s.pulling = null;
                    }
                } }
            default -> {}
        }
    }

    private static void crack(ServerLevel level, LivingEntity v, float pitch) {
        scrape(level, v.position().add(0, v.getBbHeight() * 0.5, 0));
        level.playSound(null, v.getX(), v.getY(0.5), v.getZ(),
            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.7f, pitch * 1.3f);
    }

    private static void slice(ServerLevel level, CanonTitanEntity titan, @Nullable LivingEntity target,
                              Vec3 from, Vec3 end) {
        Vec3 fwd = end.subtract(from);
        // The sideways axis is the aim direction turned a quarter-turn in the horizontal plane; a
        // straight-up or straight-down aim has none, so the slice does nothing.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        if (side.lengthSqr() < 1.0E-4) return;
        Vec3 extent = side.normalize().scale(1.6);
        List<LivingEntity> hit = new ArrayList<>();
        // Fan seven rays across the strike point, collecting up to three foes.
        for (int i = -3; i <= 3; i++) {
            // Ray ends are spread from -1.6 to +1.6 blocks around the aim in steps of about 0.53.
            Line l = line(level, titan, from, end.add(extent.scale(i / 3.0)), 7.5);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(l.from(), l.end()).inflate(0.8))) {
                // Once three foes are found the inner loop stops, but later rays are still cast;
                // the list stays at three.
                if (hit.size() >= CanonTuning.SLICE_MAX_TARGETS) break;
                if (!hit.contains(e) && enemy(titan, e, target) && crosses(e, l, 0.3)) hit.add(e);
            }
        }
        // Damage is applied only after all rays are cast, so a foe killed early cannot change
        // which others are collected.
        for (LivingEntity e : hit) if (titan.strike(e, CanonTuning.SLICE, CanonTuning.SLICE_KNOCKBACK, 0, true)) crack(level, e, 0.9f);
    }

    private static void trip(ServerLevel level, CanonTitanEntity titan, LivingEntity v) {
        // Only a foe standing on the ground can be tripped.
        if (airborne(v) || !v.onGround()) return;
        int size = sizeClass(v);
        if (!titan.strike(v, CanonTuning.TRIP, 0.0, 0, false)) return;
        // Larger foes are slowed for less time and less strongly.
        int ticks = size >= 2 ? 15 : 30;
        v.addEffect(new MobEffectInstance(
            MobEffects.MOVEMENT_SLOWDOWN, ticks,
            size >= 2 ? 1 : 3, false, true, true));
        // The largest class keeps its motion; it is only slowed.
        if (size < 3) {
            Vec3 m = v.getDeltaMovement();
            // Kill horizontal motion and give a small lift.
            v.setDeltaMovement(m.x * 0.1, Math.max(m.y, size == 0 ? 0.18 : 0.08), m.z * 0.1);
            // The two smallest classes are also knocked toward the titan.
            if (size <= 1) v.knockback(0.25, titan.getX() - v.getX(), titan.getZ() - v.getZ());
            v.hurtMarked = true;
        }
        level.playSound(null, v.getX(), v.getY(), v.getZ(),
            SoundEvents.SWEET_BERRY_BUSH_BREAK, SoundSource.HOSTILE, 0.9f, 0.8f);
        scrape(level, v.position().add(0, 0.2, 0));
    }

    // === the hold ===

    // Live holds: who holds each foe and until which game tick.
    private static final Map<LivingEntity, Hold> HOLDS = new WeakHashMap<>();
    private record Hold(CanonTitanEntity thorn, long until) {}

    /**
     * Binds the foe in place. The hold lasts a number of ticks by kind: titans scale with their
     * control scale (at least 10 ticks), players 50, other mobs 60. {@link #onServerTick} keeps it
     * going and releases it when it ends.
     */
    private static void entangle(ServerLevel level, CanonTitanEntity titan, LivingEntity v, State s) {
        // The opener is applied before the hold so a killing blow leaves nothing bound.
        titan.strike(v, CanonTuning.ENTANGLE, 0.0, 0, false);
        if (!v.isAlive()) return; // the opener killed it - there's nothing left to bind
        // A thornment holds one foe at a time.
        release(titan);
        int ticks;
        // The hold length scales with control scale relative to 0.75; e.g. a control scale of 0.75
        // gives 50 ticks and 0.15 gives the 10-tick floor.
        if (v instanceof TitanEntity) ticks = Math.max(10,
            Math.round(CanonTuning.ENTANGLE_TITAN_TICKS * SpellRules.controlScale(v) / 0.75f));
        else if (v instanceof Player) ticks = CanonTuning.ENTANGLE_PLAYER_TICKS;
        else ticks = CanonTuning.ENTANGLE_MOB_TICKS;
        // If another thornment held this foe, it loses it.
        Hold prev = HOLDS.get(v);
        // A foe is held by only one thornment; the previous holder's state is cleared so it no
        // longer points at a foe it lost.
        if (prev != null && prev.thorn() != titan) prev.thorn().thornState().held = null;
        // The end is stored as an absolute game time, so the hold ends on schedule however often
        // the tick handler runs.
        HOLDS.put(v, new Hold(titan, level.getGameTime() + ticks));
        s.held = v;
        freeze(v, true);
        send(titan, ENTANGLE, v, v.position(), ticks, s.side);
        level.playSound(null, v.getX(), v.getY(0.5), v.getZ(),
            SoundEvents.VINE_STEP, SoundSource.HOSTILE, 1.4f, 0.6f);
        level.playSound(null, v.getX(), v.getY(0.5), v.getZ(),
            SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.HOSTILE, 0.8f, 0.6f);
    }

    // Transient attribute modifiers applied while held; removed by id.
    private static final ResourceLocation HOLD_SPEED =
        ResourceLocation.fromNamespaceAndPath("huntik", "thornment_entangle_speed");
    private static final ResourceLocation HOLD_FLY =
        ResourceLocation.fromNamespaceAndPath("huntik", "thornment_entangle_fly");
    private static final ResourceLocation HOLD_JUMP =
        ResourceLocation.fromNamespaceAndPath("huntik", "thornment_entangle_jump");
    private static final ResourceLocation HOLD_KNOCKBACK =
        ResourceLocation.fromNamespaceAndPath("huntik", "thornment_entangle_knockback");

    /** Applies ({@code on}) or removes the hold's movement, flight, jump and knockback modifiers. */
    private static void freeze(LivingEntity v, boolean on) {
        apply(v.getAttribute(Attributes.MOVEMENT_SPEED), HOLD_SPEED, on ? -0.9 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        apply(v.getAttribute(Attributes.FLYING_SPEED), HOLD_FLY, on ? -0.9 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A -1.0 total multiplier brings jump strength to zero while held.
        apply(v.getAttribute(Attributes.JUMP_STRENGTH), HOLD_JUMP, on ? -1.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A bound foe can't be knocked out of the hold.
        apply(v.getAttribute(Attributes.KNOCKBACK_RESISTANCE), HOLD_KNOCKBACK, on ? 1.0 : 0, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void apply(@Nullable AttributeInstance attribute, ResourceLocation id,
                              double amount, AttributeModifier.Operation operation) {
        if (attribute == null) return;
        // Removing by id first keeps repeated freezes from stacking, and an amount of zero leaves
        // the modifier removed.
        attribute.removeModifier(id);
        if (amount != 0) attribute.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /** Whether any thornment currently holds this entity. */
    public static boolean isHeld(LivingEntity e) { return HOLDS.containsKey(e); }

    @Nullable
    public static CanonTitanEntity holder(LivingEntity e) {
        Hold h = HOLDS.get(e);
        return h == null ? null : h.thorn();
    }

    /** The one foe a thornment is bound to - null when it holds none. */
    @Nullable
    public static LivingEntity held(CanonTitanEntity titan) { return titan.thornState().held; }

    /** Let go of the one foe, if it is holding one. */
    public static void release(CanonTitanEntity titan) {
        State s = titan.thornState();
        LivingEntity v = s.held;
        s.held = null;
        // Only releases the foe when this thornment is still its recorded holder, so a foe taken
        // over by another thornment stays bound.
        if (v != null && HOLDS.get(v) instanceof Hold h && h.thorn() == titan) releaseTarget(v);
    }

    private static void releaseTarget(LivingEntity v) {
        Hold h = HOLDS.remove(v);
        // The modifiers are removed even when no hold is recorded, so an unmatched release still
        // unfreezes the foe.
        freeze(v, false);
        if (h == null) return;
        if (h.thorn().thornState().held == v) h.thorn().thornState().held = null;
        if (!h.thorn().level().isClientSide)
            send(h.thorn(), -1, v, v.position(), 0, h.thorn().thornState().side); // tell clients the hold ended
    }

    /**
     * Keeps every hold going each server tick, and releases it once the holder or the foe is gone,
     * dead or recalling, they are in different levels or more than 14 blocks apart, or the hold's
     * time is up.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (HOLDS.isEmpty()) return;
        // The keys are copied because releaseTarget removes entries while the loop runs.
        for (LivingEntity v : new ArrayList<>(HOLDS.keySet())) {
            Hold h = HOLDS.get(v);
            if (h == null) continue;
            CanonTitanEntity holder = h.thorn();
            boolean gone = holder.isRemoved() || !holder.isAlive() || holder.isRecalling()
                || holder.level() != v.level() || !v.isAlive() || v.isRemoved()
                || v.level().getGameTime() >= h.until()
                || v.distanceTo(holder) > CanonTuning.ENTANGLE_BREAK_DISTANCE
                // A held titan that is being recalled is let go.
                || (v instanceof TitanEntity titan && titan.isRecalling());
            if (gone) releaseTarget(v);
            else {
                // Damp horizontal motion and cancel upward motion while held.
                Vec3 vel = v.getDeltaMovement();
                // Horizontal motion is cut to a fifth each tick; upward motion is dropped, and
                // downward motion is kept whole under gravity but cut to a fifth for gravity-free
                // foes.
                v.setDeltaMovement(vel.x * 0.2, Math.min(vel.y, 0) * (v.isNoGravity() ? 0.2 : 1.0), vel.z * 0.2);
                // Particles are only emitted every 10 game ticks to keep the hold visible without
                // flooding clients.
                if (v.level() instanceof ServerLevel sl && sl.getGameTime() % 10 == 0)
                    scrape(sl, v.position().add(0, v.getBbHeight() * 0.5, 0));
            }
        }
    }

    /** Releases every hold when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Each hold is released one by one so modifiers are removed and clients told before the
        // map is cleared.
        for (LivingEntity v : new ArrayList<>(HOLDS.keySet())) releaseTarget(v);
        HOLDS.clear();
    }

    /**
     * One tick of a pull: drags the foe toward the titan until the ticks run out, the foe dies,
     * or it is within 1.2 blocks of the titan's edge.
     */
    private static void tickPull(ServerLevel level, CanonTitanEntity titan, State s) {
        LivingEntity v = s.pulling;
        if (v == null) return;
        // The decrement runs first, so a pull started with 9 ticks drags on nine calls and stops
        // on the tenth.
        if (--s.pullTicks < 0 || !v.isAlive() || titan.edgeDistance(v) < 1.2) {
            s.pulling = null;
            return;
        }
        // Horizontal only.
        Vec3 to = titan.position().subtract(v.position()).multiply(1, 0, 1);
        // A foe almost directly on the titan's position has no horizontal direction to pull along,
        // so that tick is skipped.
        if (to.lengthSqr() < 1.0E-4) return;
        Vec3 pull = to.normalize().scale(s.pullStep);
        // A grounded foe gets at least 0.05 upward so it slides instead of dragging on the ground;
        // airborne foes keep their vertical motion.
        v.setDeltaMovement(pull.x, Math.max(v.getDeltaMovement().y,
            v.onGround() ? 0.05 : v.getDeltaMovement().y), pull.z);
        v.hurtMarked = true;
    }

    /** Crimson-root particles where a vine scrapes. */
    private static void scrape(ServerLevel level, Vec3 at) {
        level.sendParticles(new BlockParticleOption(
            ParticleTypes.BLOCK,
            Blocks.CRIMSON_ROOTS.defaultBlockState()),
            at.x, at.y, at.z, 4, 0.12, 0.12, 0.12, 0.05);
    }

    // === storage ===

    public static final class State {
        // The held foe.
        @Nullable LivingEntity held;
        long heldUntil;
        // The pull: the foe being reeled in, the ticks left, and the distance per tick.
        @Nullable LivingEntity pulling;
        int pullTicks;
        double pullStep;
        int side = 1; // the hand this strike throws from, fixed at wind-up
    }
}
