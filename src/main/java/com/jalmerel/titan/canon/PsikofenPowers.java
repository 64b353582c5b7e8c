package com.jalmerel.titan.canon;

import com.jalmerel.entity.BaselairdEntity;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.PsikofenFxPayload;
import com.jalmerel.spell.catalog.SpellRules;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Psikofen's powers: two chains (snare, grab, pierce, swing, disarm, drag, intercept),
 * the forehead laser, and the stamina that drives them all.
 *
 * <p>Holding with both chains at once leaves the Psikofen exposed to extra damage. Chain
 * states are synced to clients through {@code setPsiBits}.
 */
@EventBusSubscriber(modid = "huntik")
public final class PsikofenPowers {
    private PsikofenPowers() {
    }

    // Chain slots. Slot 0 is the left hand, slot 1 the right.
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    // ---- chain states ---------------------------------------------------------

    /** Folded at the wrist. */
    public static final int READY = 0;
    /** Travelling out from the hand to wherever it lands. */
    public static final int EXTENDING = 1;
    /** Holding a target; tracked in {@link #HOLDS}. */
    public static final int ATTACHED = 2;
    /** Coming home. */
    public static final int RETRACTING = 3;

    // ---- chain actions (also sent to clients as the action code) ----

    public static final int NONE = 0;
    /** Snare at the ankles of a grounded target. */
    public static final int SNARE = 1;
    /** Snare at mid-height of an airborne target. */
    public static final int GRAB = 2;
    public static final int PIERCE = 3;
    public static final int SWING = 4;
    public static final int DISARM = 5;
    public static final int INTERCEPT = 6;

    // ---- modifiers ------------------------------------------------------------

    /** Fatigue slow on the Psikofen itself. */
    private static final ResourceLocation TIRED = ResourceLocation.fromNamespaceAndPath("huntik", "psikofen_fatigue");
    /** Slows whatever a chain holds. */
    private static final ResourceLocation HOLD_SPEED = ResourceLocation.fromNamespaceAndPath("huntik",
            "psikofen_snare_speed");

    // ---- state ----------------------------------------------------------------

    /** Blocks a chain breaks when it hits them. */
    private static final TagKey<Block> BREAKABLE =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("huntik", "psikofen_breakable"));

    // Particle colours: the chain gold, and a hot red for the laser.
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.85F, 0.68F, 0.25F), 0.9F);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.0F, 0.25F, 0.15F), 1.0F);

    public static final class Chain {
        final int side;
        int state = READY;
        /** What the chain is doing; NONE while it is not out at all. */
        int action = NONE;
        /** The entity the chain is aimed at or holding. */
        @Nullable
        LivingEntity target;
        /** Where the tip lands or is attached. */
        Vec3 end = Vec3.ZERO;
        /** Ticks in the current state. */
        int ticks;
        /** Ticks the current leg (out or back) takes; sent to clients to animate. */
        int travel;
        /** Good again at this game-time. */
        long readyAt;
        /** Held-chain ticks blocked by a wall; the chain lets go after 10. */
        int blocked;
        boolean dragging;
        /** The wall bump, applied once per drag. */
        boolean bumped;
        /** Blocks of drag left in this pull. */
        double dragLeft;

        Chain(int side) {
            this.side = side;
        }

        public int state() {
            return state;
        }

        @Nullable
        public LivingEntity target() {
            return target;
        }
    }

    public static final class State {
        final Chain[] chains = {new Chain(LEFT), new Chain(RIGHT)};
        /** 0..100. Drains while holding, regenerates while the chains are idle. */
        double stamina = 100;
        /** The tier last applied to the fatigue slow. */
        int tier;
        long nextBreath;
        /** The bits last synced to clients; the tick loop re-broadcasts only on change. */
        int lastBits = -1;
        /** Swing scratchpad: who has already been hit this arc. */
        final List<LivingEntity> swingHit = new ArrayList<>();

        public double stamina() {
            return stamina;
        }

        public Chain chain(int side) {
            return chains[side];
        }
    }

    public static State state(CanonTitanEntity titan) {
        return titan.psiState();
    }

    /** Stamina tier: 0 fresh, 3 nearly spent. */
    public static int tier(double stamina) {
        // Boundaries are inclusive at the lower bound: 60 is tier 0, 59.9 is tier 1, 10 is tier 2,
        // below 10 is tier 3.
        return stamina >= 60 ? 0 : stamina >= 30 ? 1 : stamina >= 10 ? 2 : 3;
    }

    /** Chain speed at the given stamina tier. */
    static double chainSpeed(int tier) {
        return switch (tier) {
            case 0 -> 1.0;
            case 1 -> 0.85;
            case 2 -> 0.75;
            default -> 0.60;
        };
    }

    /** Ability cooldowns scale with the stamina tier. */
    public static double cooldownScale(CanonTitanEntity titan) {
        // Reads the stored tier, which tick() updates. A cooldown computed mid-tick uses the tier
        // from the last update.
        return switch (titan.psiState().tier) {
            case 0 -> 1.0;
            case 1 -> 1.1;
            case 2 -> 1.3;
            default -> 1.6;
        };
    }

    // ---- state queries --------------------------------------------------------

    public static boolean free(CanonTitanEntity titan, int side) {
        Chain chain = titan.psiState().chains[side];
        return chain.state == READY && titan.level().getGameTime() >= chain.readyAt;
    }

    public static boolean holding(CanonTitanEntity titan, int side) {
        return titan.psiState().chains[side].state == ATTACHED;
    }

    public static boolean exposed(CanonTitanEntity titan) {
        State state = titan.psiState();
        return state.chains[LEFT].state == ATTACHED && state.chains[RIGHT].state == ATTACHED;
    }

    /** The side holding this mob right now, or -1. */
    public static int holdingSide(CanonTitanEntity titan, @Nullable LivingEntity mob) {
        if (mob == null) return -1;
        for (Chain chain : titan.psiState().chains) {
            if (chain.state == ATTACHED && chain.target == mob) return chain.side;
        }
        return -1;
    }

    public static boolean isHeld(LivingEntity mob) {
        return HOLDS.containsKey(mob);
    }

    // ---- shields ----------------------------------------------------------------

    /** Whether this mob is standing behind a shield at the moment. */
    public static boolean shielded(LivingEntity mob) {
        if (mob instanceof BaselairdEntity baselaird) return baselaird.isShielding();
        if (mob instanceof CanonTitanEntity other && other.definition() == TitanDefinition.OVERLOS)
            return other.shieldRaised();
        return mob.isBlocking();
    }

    /**
     * Whether this mob carries a shield, raised or not. Disarm hits these softer and
     * plays the shield break ({@link #disarm}).
     */
    public static boolean shieldUser(LivingEntity mob) {
        // Any shielded mob counts, even one blocking with a non-shield item, so disarm always
        // treats it as a shield user.
        if (shielded(mob) || mob instanceof BaselairdEntity) return true;
        if (mob instanceof CanonTitanEntity other && other.definition() == TitanDefinition.OVERLOS) return true;
        return mob.getMainHandItem().getItem() instanceof ShieldItem
                || mob.getOffhandItem().getItem() instanceof ShieldItem;
    }

    // ---- move -> hand -----------------------------------------------------------

    /** The clip index in {@link PsikofenTracks#CHAINS} for a move, or -1. */
    private static int clipOf(CanonTitanEntity.Move move) {
        return switch (move) {
            case PSI_SNARE_L -> 1;
            case PSI_SNARE_R -> 2;
            case PSI_PIERCE -> 3;
            case PSI_SWING -> 4;
            case PSI_DISARM -> 5;
            case PSI_DRAG_L -> 6;
            case PSI_DRAG_R -> 7;
            case PSI_INTERCEPT -> 8;
            case PSI_LASER -> 9;
            case PSI_TRIP -> 10;
            default -> -1;
        };
    }

    /** The hand a move works with (0/1), or -1 for moves without one. */
    public static int sideOf(CanonTitanEntity.Move move) {
        return switch (move) {
            case PSI_SNARE_L, PSI_SWING, PSI_DRAG_L, PSI_INTERCEPT -> LEFT;
            case PSI_SNARE_R, PSI_PIERCE, PSI_DISARM, PSI_DRAG_R -> RIGHT;
            default -> -1;
        };
    }

    /**
     * Track position to world position: forward and sideways measured from the body yaw,
     * up from the entity's feet, scaled by the Psikofen's render scale.
     */
    public static Vec3 world(LivingEntity cage, float[] xyz, int i) {
        double scale = TitanDefinition.PSIKOFEN.renderScale() / 16.0;
        double yaw = Math.toRadians(cage.yBodyRot);
        double fx = -Math.cos(yaw), fz = -Math.sin(yaw);
        double lx = -Math.sin(yaw), lz = Math.cos(yaw);
        double forward = xyz[i] * scale;
        // The track's third value points to the right, so it is negated to get the leftward
        // offset.
        double left = -xyz[i + 2] * scale;
        return new Vec3(
                cage.getX() + fx * forward + lx * left,
                cage.getY() + xyz[i + 1] * scale,
                cage.getZ() + fz * forward + lz * left);
    }

    private static float[] row(int clip, int tick) {
        float[][] rows = PsikofenTracks.CHAINS[clip];
        // Ticks beyond the clip's end hold the last row instead of going out of bounds.
        return rows[Mth.clamp(tick, 0, rows.length - 1)];
    }

    /** Where this hand sits now: the move's row if the move uses this hand, hold if held. */
    public static Vec3 fist(CanonTitanEntity cage, int side) {
        CanonTitanEntity.Move move = cage.move();
        int clip = clipOf(move);
        State state = cage.psiState();
        float[] row;
        // The move's animation drives this hand when the move uses the hand, or when the hand is
        // not holding. A holding hand only takes the hold pose while another hand's move plays.
        if (clip >= 0 && (sideOf(move) == side || state.chains[side].state != ATTACHED)) {
            row = row(clip, cage.moveTick());
        } else if (state.chains[side].state == ATTACHED) {
            row = row(11, 0); // the hold pose
        } else {
            // Loops the idle clip by tick count so the ready sway never runs past the end of its
            // rows.
            row = row(0, cage.tickCount % PsikofenTracks.CHAINS[0].length); // ready, swaying
        }
        // Each row holds the left hand at offsets 0..2 and the right hand at offsets 3..5 as
        // forward, up, side.
        return world(cage, row, side == LEFT ? 0 : 3);
    }

    /** The laser's launch point, sampled from the laser clip while it plays. */
    public static Vec3 forehead(CanonTitanEntity cage) {
        float[] row = cage.move() == CanonTitanEntity.Move.PSI_LASER
                ? PsikofenTracks.HEAD[9][Mth.clamp(cage.moveTick(), 0, PsikofenTracks.HEAD[9].length - 1)]
                : PsikofenTracks.FOREHEAD_REST;
        return world(cage, row, 0);
    }

    // ---- shared geometry ----------------------------------------------------------

    /** Where the tip actually goes from {@code from} aiming at {@code aim}: walls cut it short. */
    record Line(Vec3 from, Vec3 end, boolean blocked, @Nullable BlockPos wall) {
    }

    private static Line line(ServerLevel level, Entity origin, Vec3 from, Vec3 aim, double range) {
        Vec3 delta = aim.subtract(from);
        double length = delta.length();
        // The aim is kept when it is within range, or when it is almost exactly at the origin,
        // which avoids dividing by a near-zero length. Otherwise the segment is cut to exactly
        // range blocks along the same direction.
        Vec3 to = length <= range || length < 1.0E-4 ? aim : from.add(delta.scale(range / length));
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, origin));
        return hit.getType() == HitResult.Type.BLOCK
                ? new Line(from, hit.getLocation(), true, hit.getBlockPos())
                : new Line(from, to, false, null);
    }

    /** Whether the segment actually reaches this mob, or punches into wall before it. */
    private static boolean crosses(LivingEntity mob, Line line, double grace) {
        if (line.blocked) {
            Vec3 delta = line.end.subtract(line.from);
            double length = delta.length();
            // For a blocked line the last 0.08 blocks before the wall are trimmed. This prevents a
            // mob just on the far side of the wall face from counting as reached. Grace is not
            // applied in this case.
            Vec3 far = length < 0.1 ? line.from : line.from.add(delta.scale((length - 0.08) / length));
            return mob.getBoundingBox().clip(line.from, far).isPresent();
        }
        AABB box = mob.getBoundingBox().inflate(grace);
        // On an open line, a tip that ends inside the inflated box counts as a hit even if the
        // segment does not cross the box edge.
        return box.contains(line.end) || box.clip(line.from, line.end).isPresent();
    }

    /** Valid victim for every projectile/strike-style move: the named target, or any enemy on the line. */
    private static boolean enemy(CanonTitanEntity cage, LivingEntity mob, @Nullable LivingEntity target) {
        // The named target must also pass the titan-control and ally checks. Any mob the titan
        // regards as an area enemy qualifies on its own.
        return mob != cage && mob.isAlive() && (
                (mob == target && TitanControl.validCombatTarget(cage, mob) && !cage.isAlliedTitanTarget(mob))
                        || cage.isAreaEnemy(mob));
    }

    /** The nearest enemy whose hitbox the line actually reaches, or nothing on the line. */
    @Nullable
    private static LivingEntity firstOnLine(ServerLevel level, CanonTitanEntity cage, Line line,
                                            @Nullable LivingEntity preferred, double grace) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(line.from, line.end).inflate(grace + 0.5))) {
            if (!enemy(cage, mob, preferred) || !crosses(mob, line, grace)) continue;
            // Nearest is measured from the mob's feet position to the line start, not from the hit
            // point.
            double dist = mob.position().distanceToSqr(line.from);
            if (dist < bestDist) {
                bestDist = dist;
                best = mob;
            }
        }
        return best;
    }

    /** Low on the side nearest the hand: what a snare wraps around. */
    private static Vec3 ankles(LivingEntity mob, Vec3 hand, boolean airborne) {
        AABB box = mob.getBoundingBox();
        // Mid-height for an airborne target, just above the feet otherwise.
        double y = airborne ? box.minY + mob.getBbHeight() * 0.5
                : (box.minY + Math.min(0.35, mob.getBbHeight() * 0.15));
        double inset = 0.15;
        return new Vec3(Mth.clamp(hand.x, box.minX + inset, box.maxX - inset),
                y,
                Mth.clamp(hand.z, box.minZ + inset, box.maxZ - inset));
    }

    private static Vec3 centre(LivingEntity mob) {
        // Chest height, clamped so giants are struck a few blocks up instead of at the sky.
        return mob.position().add(0, Math.min(mob.getBbHeight() * 0.55, 6.0), 0);
    }

    private static void wallHit(ServerLevel level, CanonTitanEntity cage, Line line) {
        if (!line.blocked) return;
        Vec3 at = line.end;
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 1.0F, 0.7F);
        if (line.wall != null && level.getBlockState(line.wall).is(BREAKABLE)) {
            level.destroyBlock(line.wall, false, cage);
        }
    }

    private static void send(CanonTitanEntity cage, int kind, int side, int action,
                             @Nullable Entity other, Vec3 point, int ticks) {
        PacketDistributor.sendToPlayersTrackingEntity(cage, new PsikofenFxPayload(
                kind, cage.getId(), side, action, other != null ? other.getId() : -1,
                point.x, point.y, point.z, ticks), new CustomPacketPayload[0]);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof CanonTitanEntity cage)
                || cage.definition() != TitanDefinition.PSIKOFEN
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A new watcher needs the current holds; chains in flight are one-shot effects.
        for (Chain chain : cage.psiState().chains) {
            if (chain.state == ATTACHED && chain.target != null) {
                PacketDistributor.sendToPlayer(player, new PsikofenFxPayload(
                        PsikofenFxPayload.ATTACH, cage.getId(), chain.side, chain.action,
                        chain.target.getId(), chain.end.x, chain.end.y, chain.end.z, 0), new CustomPacketPayload[0]);
            }
        }
    }

    // ---- abilities ----------------------------------------------------------------------

    /** Pays stamina. True when there was enough. */
    private static boolean spend(CanonTitanEntity cage, double amount) {
        State state = cage.psiState();
        if (state.stamina < amount) return false;
        state.stamina -= amount;
        return true;
    }

    /** Runs one tick of a move. Returns the move's length in ticks. */
    public static int tickMove(ServerLevel level, CanonTitanEntity cage, CanonTitanEntity.Move move,
                               @Nullable LivingEntity target, int tick) {
        State state = cage.psiState();
        switch (move) {
            case PSI_SNARE_L, PSI_SNARE_R -> {
                int side = move == CanonTitanEntity.Move.PSI_SNARE_L ? LEFT : RIGHT;
                if (tick == CanonTuning.PSI_SNARE_RELEASE) castSnare(level, cage, side, target);
                return CanonTuning.PSI_SNARE_END;
            }
            case PSI_PIERCE -> {
                if (tick == CanonTuning.PSI_PIERCE_RELEASE) castLine(level, cage, RIGHT, PIERCE, target, CanonTuning.PSI_PIERCE_EXTEND);
                return CanonTuning.PSI_PIERCE_END;
            }
            case PSI_SWING -> {
                if (tick == CanonTuning.PSI_SWING_START) startSwing(level, cage);
                if (tick >= CanonTuning.PSI_SWING_START && tick <= CanonTuning.PSI_SWING_STOP) tickSwing(level, cage, target, tick);
                if (tick == 16) retract(cage, state.chains[LEFT]);
                return CanonTuning.PSI_SWING_END;
            }
            case PSI_DISARM -> {
                if (tick == CanonTuning.PSI_DISARM_RELEASE) castLine(level, cage, RIGHT, DISARM, target, CanonTuning.PSI_DISARM_EXTEND);
                return CanonTuning.PSI_DISARM_END;
            }
            case PSI_DRAG_L, PSI_DRAG_R -> {
                Chain chain = state.chains[move == CanonTitanEntity.Move.PSI_DRAG_L ? LEFT : RIGHT];
                if (tick == 1) startDrag(level, cage, chain);
                if (tick >= CanonTuning.PSI_DRAG_FROM && tick <= CanonTuning.PSI_DRAG_TO) tickDrag(level, cage, chain);
                if (tick == 17) chain.dragging = false;
                return CanonTuning.PSI_DRAG_END;
            }
            case PSI_INTERCEPT -> {
                // Projectiles are caught every tick by tryIntercept(); the move is only the animation.
                return CanonTuning.PSI_INTERCEPT_END;
            }
            case PSI_LASER -> {
                if (tick == 1) {
                    send(cage, PsikofenFxPayload.LASER_CHARGE, -1, NONE, null, forehead(cage), 10);
                    cage.playSound(SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.6F);
                }
                if (tick < 10 && tick % 2 == 0) {
                    Vec3 mouth = forehead(cage);
                    level.sendParticles(RED, mouth.x, mouth.y, mouth.z, 2, 0.05, 0.05, 0.05, 0.0);
                }
                if (tick == CanonTuning.PSI_LASER_FIRE) fireLaser(level, cage, target);
                return CanonTuning.PSI_LASER_END;
            }
            case PSI_TRIP -> {
                return CanonTuning.PSI_TRIP_END;
            }
            default -> {
                return 1;
            }
        }
    }

    // ---- chain lifecycle ------------------------------------------------------------

    private static int travel(CanonTitanEntity cage, int cells) {
        // Rounds up so a leg always takes at least its cell count. Example: 5 cells at tier 3
        // (0.60) gives ceil(8.33) = 9 ticks.
        return (int) Math.ceil(cells / chainSpeed(cage.psiState().tier));
    }

    /** Whether this mob is off the ground and out of water. */
    private static boolean airborne(LivingEntity mob) {
        return !mob.onGround() && !mob.isInWater();
    }

    /** How high the mob's feet are over the first solid block below, 16 if none within 16. */
    private static double heightAboveGround(ServerLevel level, LivingEntity mob) {
        Vec3 from = mob.position();
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -16, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mob));
        return hit.getType() == HitResult.Type.MISS ? 16 : from.y - hit.getLocation().y;
    }

    /** Whether a Snare can take this mob: grounded, or at most 4 blocks above the ground. */
    public static boolean snareable(LivingEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        return !airborne(mob) || heightAboveGround(level, mob) <= CanonTuning.PSI_GRAB_MAX_HEIGHT;
    }

    private static void castSnare(ServerLevel level, CanonTitanEntity cage, int side,
                                  @Nullable LivingEntity target) {
        Chain chain = cage.psiState().chains[side];
        // No target means no cast. Stamina is only spent once the chain is known to be free.
        if (chain.state != READY || target == null) return;
        boolean airborne = airborne(target);
        Vec3 from = fist(cage, side);
        Vec3 aim = ankles(target, from, airborne);
        int legTravel = travel(cage, CanonTuning.PSI_SNARE_EXTEND);
        // Positions are worked out before paying. If stamina falls short, the cast does nothing
        // and the chain stays READY.
        if (!spend(cage, CanonTuning.PSI_COST_SNARE)) return;
        chain.state = EXTENDING;
        // An airborne target is grabbed at mid-height instead of snared at the feet.
        chain.action = airborne ? GRAB : SNARE;
        chain.target = target;
        chain.end = line(level, cage, from, aim, 10.5).end;
        chain.ticks = 0;
        chain.travel = legTravel;
        send(cage, PsikofenFxPayload.EXTEND, side, chain.action, target, chain.end, legTravel);
        cage.playSound(SoundEvents.CHAIN_PLACE, 1.2F, 0.7F);
        cage.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.4F);
    }

    private static void castLine(ServerLevel level, CanonTitanEntity cage, int side, int action,
                                 @Nullable LivingEntity target, int cells) {
        Chain chain = cage.psiState().chains[side];
        if (chain.state != READY) return;
        if (!spend(cage, action == PIERCE ? CanonTuning.PSI_COST_PIERCE : CanonTuning.PSI_COST_DISARM)) return;
        Vec3 from = fist(cage, side);
        Vec3 aim = target != null ? centre(target) : from.add(cage.forward().scale(8.0));
        int legTravel = travel(cage, cells);
        chain.state = EXTENDING;
        chain.action = action;
        chain.target = target;
        // One block longer than the nominal reach (10 for pierce, 9 for disarm), so a target at
        // the edge still gets a tip that lands on it.
        chain.end = line(level, cage, from, aim, (action == PIERCE ? CanonTuning.PSI_PIERCE_RANGE : CanonTuning.PSI_DISARM_RANGE) + 1.0).end;
        chain.ticks = 0;
        chain.travel = legTravel;
        send(cage, PsikofenFxPayload.EXTEND, side, action, target, chain.end, legTravel);
        cage.playSound(SoundEvents.CHAIN_PLACE, 1.2F, action == PIERCE ? 1.2F : 0.8F);
    }

    private static void startSwing(ServerLevel level, CanonTitanEntity cage) {
        Chain chain = cage.psiState().chains[LEFT];
        if (chain.state != READY || !spend(cage, CanonTuning.PSI_COST_SWING)) return;
        chain.state = EXTENDING;
        chain.action = SWING;
        chain.target = null;
        chain.ticks = 0;
        chain.travel = 9; // a short fanning arc
        cage.psiState().swingHit.clear();
        send(cage, PsikofenFxPayload.SWING, LEFT, SWING, null, new Vec3(6.0, 0, 0), chain.travel);
        cage.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
        cage.playSound(SoundEvents.CHAIN_STEP, 1.2F, 0.6F);
    }

    /** One tick of the swing: sweep the chain through 140 degrees and hit what it reaches, three bodies max. */
    private static void tickSwing(ServerLevel level, CanonTitanEntity cage, @Nullable LivingEntity target, int tick) {
        Chain chain = cage.psiState().chains[LEFT];
        if (chain.action != SWING || chain.state == READY) return;
        // Tick 7 gives -70 degrees and tick 15 gives +70, in steps of 17.5 degrees.
        double degrees = -70 + 140 * ((tick - 7) / 8.0);
        double yaw = Math.toRadians(degrees);
        Vec3 fwd = cage.forward();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 dir = fwd.scale(Math.cos(yaw)).add(side.scale(Math.sin(yaw)));
        Vec3 from = fist(cage, LEFT);
        // Length starts at 6 * 0.33 = 2 blocks on tick 7, then 4 blocks, and reaches the full 6
        // from tick 9.
        double length = CanonTuning.PSI_SWING_RANGE * Mth.clamp((tick - 7 + 1) / 3.0, 0.3, 1.0); // flicks out, then fans
        Line line = line(level, cage, from, from.add(dir.scale(length)).add(0, -0.4, 0), length);
        if (line.blocked && tick % 3 == 0) wallHit(level, cage, line);
        List<LivingEntity> hit = cage.psiState().swingHit;
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(line.from, line.end).inflate(0.8))) {
            // The hit list persists across the arc. Once three bodies are struck, later ticks
            // strike nobody.
            if (hit.size() >= CanonTuning.PSI_SWING_MAX_TARGETS) break;
            if (!hit.contains(mob) && enemy(cage, mob, target) && crosses(mob, line, 0.35)) {
                hit.add(mob);
                if (cage.strike(mob, CanonTuning.PSI_SWING, CanonTuning.PSI_SWING_KNOCKBACK, 0, true)) sparks(level, centre(mob));
            }
        }
    }

    private static void startDrag(ServerLevel level, CanonTitanEntity cage, Chain chain) {
        if (chain.state != ATTACHED || chain.target == null || !spend(cage, CanonTuning.PSI_COST_DRAG)) return;
        // Pull distance shrinks with size; size class 3 is not dragged at all.
        int size = ThornmentVines.sizeClass(chain.target);
        boolean titan = chain.target instanceof TitanEntity;
        // Size class 3 gets 0 blocks, class 2 gets 2.5, a titan 4, anything else 5. Pulled
        // at most 0.38 per tick, 5 blocks takes 14 ticks, inside the drag window of ticks 2 to 16.
        chain.dragLeft = size >= 3 ? 0 : size == 2 ? CanonTuning.PSI_DRAG_LARGE : titan ? CanonTuning.PSI_DRAG_TITAN : CanonTuning.PSI_DRAG_SMALL;
        chain.dragging = chain.dragLeft > 0;
        chain.bumped = false;
        level.playSound(null, chain.target.getX(), chain.target.getY(), chain.target.getZ(),
                SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.3F, 0.5F);
        if (!chain.dragging) {
            // Too big to drag: just stop its horizontal motion.
            chain.target.setDeltaMovement(0, chain.target.getDeltaMovement().y, 0);
            chain.target.hurtMarked = true;
        }
    }

    private static void tickDrag(ServerLevel level, CanonTitanEntity cage, Chain chain) {
        LivingEntity target = chain.target;
        if (!chain.dragging || target == null || chain.state != ATTACHED) return;
        // Stops once the budget is used up or the target is within 1.5 blocks of the Psikofen's
        // edge.
        if (chain.dragLeft <= 0 || cage.edgeDistance(target) < 1.5) {
            chain.dragging = false;
            return;
        }
        Vec3 to = cage.position().subtract(target.position()).multiply(1, 0, 1);
        // A target directly on top has no horizontal direction, so normalize() is skipped.
        if (to.lengthSqr() < 1.0E-4) return;
        double step = Math.min(chain.dragLeft, 0.38);
        Vec3 pull = to.normalize().scale(step);
        // A small lift on the ground keeps the pull from catching on every bump.
        target.setDeltaMovement(pull.x,
                Math.max(target.getDeltaMovement().y, target.onGround() ? 0.06 : target.getDeltaMovement().y),
                pull.z);
        target.hurtMarked = true;
        chain.dragLeft -= step;
        // The bump strike and stagger happen at most once per drag. bumped resets only in
        // startDrag().
        if (target.horizontalCollision && !chain.bumped) {
            chain.bumped = true;
            cage.strike(target, CanonTuning.PSI_BUMP, 0.0, 0, true);
            if (target instanceof CanonTitanEntity titan) titan.staggerFor(15); //* ~0.75s
            sparks(level, centre(target));
        }
        if (level.getGameTime() % 4 == 0) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 0.2, target.getZ(),
                    2, 0.2, 0.05, 0.2, 0.05);
        }
    }

    // ---- the laser ------------------------------------------------------------------

    private static void fireLaser(ServerLevel level, CanonTitanEntity cage, @Nullable LivingEntity target) {
        Vec3 from = forehead(cage);
        double range = CanonTuning.PSI_LASER_RANGE;
        Vec3 aim = target != null ? centre(target) : from.add(cage.forward().scale(range));
        Line line = line(level, cage, from, aim, range);
        LivingEntity hit = firstOnLine(level, cage, line, target, 0.25);
        Vec3 end = line.end;
        if (hit != null) {
            end = hit.getBoundingBox().clip(line.from, line.end).orElse(centre(hit));
            if (cage.strike(hit, CanonTuning.PSI_LASER, 0.3, 0, false)) {
                level.sendParticles(RED, end.x, end.y, end.z, 14, 0.2, 0.2, 0.2, 0.0);
            }
        } else if (line.blocked) {
            level.sendParticles(ParticleTypes.SMOKE, end.x, end.y, end.z, 6, 0.1, 0.1, 0.1, 0.02);
        }
        send(cage, PsikofenFxPayload.LASER, -1, NONE, hit, end, 6);
        cage.playSound(SoundEvents.GUARDIAN_ATTACK, 1.0F, 1.8F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.6F, 1.6F);
    }

    private static void sparks(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.25, 0.25, 0.25, 0.25);
        level.sendParticles(GOLD, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.0);
    }

    // ---- arrival ----------------------------------------------------------------------

    /** The tip reached the line's end: hit whatever is there, or come back empty. */
    private static void arrive(ServerLevel level, CanonTitanEntity cage, Chain chain) {
        LivingEntity target = chain.target;
        Vec3 from = fist(cage, chain.side);
        switch (chain.action) {
            case SNARE, GRAB -> {
                // Re-aim at the target's current position on arrival.
                Vec3 aim = target != null && target.isAlive()
                        ? ankles(target, from, chain.action == GRAB) : chain.end;
                Line line = line(level, cage, from, aim, 10.5);
                LivingEntity hit = firstOnLine(level, cage, line, target, 0.45);
                if (hit == null) {
                    wallHit(level, cage, line);
                    retract(cage, chain);
                    return;
                }
                // A snare that catches something airborne becomes a grab.
                if (chain.action == SNARE && airborne(hit)) {
                    chain.action = GRAB;
                }
                attach(level, cage, chain, hit);
            }
            case PIERCE -> {
                Line line = line(level, cage, from, target != null && target.isAlive()
                        ? centre(target) : chain.end, 10.0);
                LivingEntity hit = firstOnLine(level, cage, line, target, 0.25);
                if (hit != null && cage.strike(hit, CanonTuning.PSI_PIERCE, CanonTuning.PSI_PIERCE_KNOCKBACK, 0, false)) {
                    sparks(level, centre(hit));
                    level.playSound(null, hit.getX(), hit.getY(0.5), hit.getZ(),
                            SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 1.0F, 0.8F);
                    if (hit instanceof CanonTitanEntity titan) {
                        titan.staggerFor(8); //* ~0.4s
                    } else {
                        hit.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 2, false, false, true));
                    }
                } else {
                    wallHit(level, cage, line);
                }
                retract(cage, chain);
            }
            case DISARM -> {
                Line line = line(level, cage, from, target != null && target.isAlive()
                        ? centre(target) : chain.end, 9.0);
                LivingEntity hit = firstOnLine(level, cage, line, target, 0.35);
                if (hit != null) disarm(level, cage, hit);
                else wallHit(level, cage, line);
                retract(cage, chain);
            }
            default -> retract(cage, chain);
        }
    }

    private static void disarm(ServerLevel level, CanonTitanEntity cage, LivingEntity mob) {
        boolean shield = shieldUser(mob);
        int cooldown = 50;
        if (mob instanceof Player player) {
            // Put every shield in either hand on cooldown and drop a raised block.
            for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
                Item item = stack.getItem();
                if (item instanceof ShieldItem) player.getCooldowns().addCooldown(item, cooldown);
            }
            if (player.isBlocking()) player.stopUsingItem();
        } else if (mob instanceof BaselairdEntity baselaird) {
            baselaird.pullShieldAside(cooldown);
        } else if (mob instanceof CanonTitanEntity other && other.definition() == TitanDefinition.OVERLOS) {
            other.pullShieldAside(cooldown);
        } else if (mob.isBlocking()) {
            mob.stopUsingItem();
        }
        cage.strike(mob, shield ? 0.5 : 0.6, 0.0, 0, false);
        // The strike can kill. The tug and effects below apply only to a living mob.
        if (!mob.isAlive()) return;
        // A small tug toward the Psikofen; size class 2 and up is not moved.
        Vec3 pull = cage.position().subtract(mob.position()).multiply(1, 0, 1);
        // The 1.0E-4 check avoids normalizing a zero vector when the mob stands at the Psikofen's
        // position.
        if (pull.lengthSqr() > 1.0E-4 && ThornmentVines.sizeClass(mob) < 2) {
            Vec3 push = pull.normalize().scale(0.45);
            mob.setDeltaMovement(mob.getDeltaMovement().add(push.x, 0.1, push.z));
            mob.hurtMarked = true;
        }
        if (shield) level.playSound(null, mob.getX(), mob.getY(0.5), mob.getZ(),
                SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1.0F, 0.8F);
        sparks(level, centre(mob));
    }

    // ---- the hold: attach, retract ------------------------------------------------

    private record Hold(CanonTitanEntity titan, int side, long until) {
    }

    /**
     * Weak keys let an unloaded target drop out of the map. Access is only from server-thread
     * events and ticks.
     */
    private static final Map<LivingEntity, Hold> HOLDS = new WeakHashMap<>();

    /** How long a hold lasts: fixed for players and other mobs, by size and control scale for titans. */
    private static int holdTicks(LivingEntity mob) {
        if (mob instanceof Player) return CanonTuning.PSI_HOLD_PLAYER;
        if (!(mob instanceof TitanEntity)) return CanonTuning.PSI_HOLD_MOB;
        int size = ThornmentVines.sizeClass(mob);
        // Base ticks are 15/35/50 by size class, scaled by controlScale relative to 0.75, with a
        // floor of 8. Example: size 1 at controlScale 0.75 gives 50 ticks; at 0.3 it gives 20.
        return Math.max(8, Math.round((size >= 3 ? CanonTuning.PSI_HOLD_COLOSSAL : size == 2 ? CanonTuning.PSI_HOLD_LARGE
                : CanonTuning.PSI_HOLD_TITAN) * SpellRules.controlScale(mob) / 0.75F));
    }

    private static void attach(ServerLevel level, CanonTitanEntity cage, Chain chain, LivingEntity mob) {
        // The catch hit can kill the target. In that case the chain goes home without a hold being
        // recorded.
        cage.strike(mob, CanonTuning.PSI_SNARE, 0.0, 0, false);
        if (!mob.isAlive()) {
            retract(cage, chain);
            return;
        }
        // Another titan's hold on the same target lets go.
        Hold held = HOLDS.get(mob);
        if (held != null && held.titan != cage) {
            Chain other = held.titan.psiState().chains[held.side];
            if (other.state == ATTACHED && other.target == mob) retract(held.titan, other);
        }
        int hold = holdTicks(mob);
        // The expiry is stored as absolute game time. tickHeld() lets go at this time, and
        // onServerTick() drops the entry 40 ticks later if the chain never did.
        HOLDS.put(mob, new Hold(cage, chain.side, level.getGameTime() + hold));
        hold(mob, true);
        chain.state = ATTACHED;
        chain.target = mob;
        chain.ticks = 0;
        chain.blocked = 0;
        chain.dragging = false;
        send(cage, PsikofenFxPayload.ATTACH, chain.side, chain.action, mob, mob.position(), hold);
        // The grip click, doubled: chain ring plus a ring of armour.
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.4F, 0.6F);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
        // Kill most horizontal momentum and any upward motion on the catch.
        Vec3 velocity = mob.getDeltaMovement();
        // Horizontal speed is cut to 10%; min(vy, 0) keeps falling but removes any upward speed.
        mob.setDeltaMovement(velocity.x * 0.1, Math.min(velocity.y, 0.0), velocity.z * 0.1);
        mob.hurtMarked = true;
    }

    /** Applies or removes the hold's slows on movement, jump and flying speed. */
    private static void hold(LivingEntity mob, boolean on) {
        // Zero when releasing, so apply() only removes the modifiers. Multipliers use
        // ADD_MULTIPLIED_TOTAL, so -0.7 leaves a player at 30% speed.
        double drop = !on ? 0.0 : mob instanceof Player ? -0.7 : mob instanceof TitanEntity ? -0.75 : -0.9;
        apply(mob.getAttribute(Attributes.MOVEMENT_SPEED), HOLD_SPEED, drop);
        apply(mob.getAttribute(Attributes.JUMP_STRENGTH), HOLD_JUMP, on ? -1.0 : 0.0); //* no jumping while held
        apply(mob.getAttribute(Attributes.FLYING_SPEED), HOLD_FLY, on ? -0.8 : 0.0);
    }

    private static void apply(@Nullable AttributeInstance attribute, ResourceLocation id, double mult) {
        if (attribute == null) return;
        // Removing by id first keeps at most one modifier per id and lets the same call both
        // update and clear it.
        attribute.removeModifier(id);
        if (mult != 0.0) attribute.addTransientModifier(new AttributeModifier(
                id, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static final ResourceLocation HOLD_JUMP = ResourceLocation.fromNamespaceAndPath("huntik",
            "psikofen_snare_jump");
    private static final ResourceLocation HOLD_FLY = ResourceLocation.fromNamespaceAndPath("huntik",
            "psikofen_snare_fly");

    /** Brings a chain home. Safe on an already-ready chain. */
    static void retract(CanonTitanEntity cage, Chain chain) {
        // An already-ready chain, or one that just began retracting this tick, is left alone so
        // repeated calls do not reset travel or resend the packet. A RETRACTING chain with ticks
        // above 0 is restarted.
        if (chain.state == READY || chain.state == RETRACTING && chain.ticks == 0) return;
        // Only an attached chain owns a hold. A target still set while EXTENDING is just an aim,
        // so nothing is released for it.
        LivingEntity was = chain.state == ATTACHED ? chain.target : null;
        if (was != null) {
            Hold held = HOLDS.get(was);
            // The map entry is removed only if it belongs to this titan and this side. Another
            // titan may have taken over the target in attach(), and its slows must stay.
            if (held != null && held.titan == cage && held.side == chain.side) {
                HOLDS.remove(was);
                hold(was, false);
            }
        }
        chain.state = RETRACTING;
        chain.ticks = 0;
        chain.travel = travel(cage, CanonTuning.PSI_RETRACT);
        chain.dragging = false;
        chain.target = null;
        if (!cage.level().isClientSide) {
            send(cage, PsikofenFxPayload.RETRACT, chain.side, chain.action, null, cage.position(), chain.travel);
        }
        cage.playSound(SoundEvents.CHAIN_STEP, 0.9F, 0.8F);
    }

    /** Lets go of every held target except {@code keep}. */
    public static void releaseExcept(CanonTitanEntity cage, @Nullable LivingEntity keep) {
        for (Chain chain : cage.psiState().chains) {
            if (chain.state == ATTACHED && chain.target != keep) retract(cage, chain);
        }
    }

    public static void clear(CanonTitanEntity cage) {
        for (Chain chain : cage.psiState().chains) {
            if (chain.state != READY) retract(cage, chain);
            // Forced to READY even after retract(), which left it RETRACTING, so clear() leaves no
            // chain mid-flight. readyAt is not reset.
            chain.state = READY;
            chain.action = NONE;
            chain.target = null;
        }
        // Copies the keys before iterating because entries are removed inside the loop. This also
        // catches holds whose chain no longer points at the mob.
        for (LivingEntity mob : new ArrayList<>(HOLDS.keySet())) {
            Hold held = HOLDS.get(mob);
            if (held != null && held.titan == cage) {
                HOLDS.remove(mob);
                hold(mob, false);
            }
        }
        apply(cage.getAttribute(Attributes.MOVEMENT_SPEED), TIRED, 0.0);
        State state = cage.psiState();
        // Both chain fields are READY (0), so only the tier field is set; this matches what tick()
        // would compute next, so no second broadcast follows.
        state.lastBits = state.tier << 4; // both chains ready; only the tier remains
        cage.setPsiBits(state.lastBits);
    }

    // ---- the tick ----------------------------------------------------------------------

    public static void tick(ServerLevel level, CanonTitanEntity cage) {
        State state = cage.psiState();
        long now = level.getGameTime();

        int attached = 0;
        int active = 0;
        for (Chain chain : state.chains) {
            chain.ticks++;
            switch (chain.state) {
                case EXTENDING -> {
                    if (chain.action != SWING && chain.ticks >= chain.travel) arrive(level, cage, chain);
                    // A swing lasts only as long as the swing move.
                    else if (chain.action == SWING && cage.move() != CanonTitanEntity.Move.PSI_SWING) {
                        retract(cage, chain);
                    }
                }
                case ATTACHED -> tickHeld(level, cage, chain);
                case RETRACTING -> {
                    if (chain.ticks >= chain.travel) {
                        chain.state = READY;
                        chain.action = NONE;
                        chain.readyAt = now + Math.round(CanonTuning.PSI_CHAIN_RECOVERY * cooldownScale(cage));
                    }
                }
                default -> {
                }
            }
            if (chain.state != READY) active++;
            if (chain.state == ATTACHED) attached++;
        }

        // Stamina: holding drains, idle chains regenerate.
        double rate = 0.05; // per tick: holding with both chains empties a full tank in ~33 s
        // Drain per tick is 0.05 for one chain and 0.15 for two (the second chain adds 1.0 plus a
        // 1.0 surcharge). At 0.15 per tick, 100 stamina lasts about 667 ticks.
        if (attached > 0) state.stamina -= (attached * CanonTuning.PSI_UPKEEP + (attached == 2 ? CanonTuning.PSI_DOUBLE_UPKEEP : 0.0)) * rate;
        // Only fully idle chains give the fast regen: 0.4 per tick, so 0 to 100 in 250 ticks. Two
        // chains out with neither holding regenerates nothing.
        if (active == 0) state.stamina += CanonTuning.PSI_RECOVER * rate;        // both chains ready
        else if (active == 1 && attached == 0) state.stamina += CanonTuning.PSI_RECOVER_ONE * rate; // one chain out, none holding
        // Clamping here keeps tier() and the cooldown scale inside their ranges even after large
        // drains.
        state.stamina = Mth.clamp(state.stamina, 0, 100);

        // Fatigue slow by tier (-20%/-35%), plus a slow while holding with both chains.
        int tier = tier(state.stamina);
        // Tier 3 with both chains holding gives -0.35 - 0.25 = -0.60, applied as a total
        // multiplier on movement speed.
        double slow = (tier == 2 ? -0.20 : tier == 3 ? -0.35 : 0.0)
                - (attached == 2 ? CanonTuning.PSI_EXPOSED_SLOW : 0.0); //* -25% with both chains holding, stacking with the tier slow
        AttributeInstance speed = cage.getAttribute(Attributes.MOVEMENT_SPEED);
        // Reapplies when the tier changes or when the live modifier differs from the wanted slow.
        // This catches the both-chains penalty, which can change without the tier changing, and a
        // modifier removed elsewhere (clear() zeroes it).
        if (tier != state.tier || (speed != null
                && (speed.getModifier(TIRED) == null ? 0.0 : speed.getModifier(TIRED).amount()) != slow)) {
            state.tier = tier;
            apply(speed, TIRED, slow);
        }
        if (tier >= 2 && now >= state.nextBreath) {
            state.nextBreath = now + 50 + cage.getRandom().nextInt(40);
            cage.playSound(SoundEvents.HUSK_AMBIENT, 0.7F, 0.55F);
        }

        // Two bits per chain state (0..3), left in bits 0-1, right in bits 2-3, tier in bits 4-5.
        // Example: left ATTACHED (2), right RETRACTING (3), tier 1 gives 2 | 12 | 16 = 30. Any new
        // state value above 3 would spill into the next field.
        int bits = state.chains[LEFT].state | state.chains[RIGHT].state << 2 | tier << 4;
        if (bits != state.lastBits) {
            state.lastBits = bits;
            cage.setPsiBits(bits);
        }

        if (!cage.staggered()) tryIntercept(level, cage);
    }

    /** The hold's upkeep: let go when the target is gone, out of range, or the hold ran out. */
    private static void tickHeld(ServerLevel level, CanonTitanEntity cage, Chain chain) {
        LivingEntity target = chain.target;
        Hold held = target == null ? null : HOLDS.get(target);
        // Every check is needed each tick: the map entry must still be this titan's, the target
        // alive in the same level, the hold not expired, within 14 blocks, not recalling, and
        // still a combat target.
        boolean valid = target != null && held != null && held.titan == cage
                && target.isAlive() && !target.isRemoved()
                && target.level() == cage.level()
                && level.getGameTime() < held.until()
                && target.distanceTo(cage) <= CanonTuning.PSI_HOLD_BREAK_DISTANCE
                && !(target instanceof TitanEntity titan && titan.isRecalling())
                && TitanControl.validCombatTarget(cage, target);
        if (!valid) {
            retract(cage, chain);
            return;
        }
        Line line = line(level, cage, fist(cage, chain.side), centre(target), 16.0);
        // A chain blocked by a wall for more than 10 ticks lets go.
        if (line.blocked && !target.getBoundingBox().inflate(0.3).contains(line.end)) {
            if (++chain.blocked > 10) {
                wallHit(level, cage, line);
                retract(cage, chain);
                return;
            }
        } else {
            chain.blocked = 0;
        }
        chain.end = target.position(); // follow the target for the chain line
        // A drag ends as soon as the matching drag move is no longer playing, even if pull budget
        // remains.
        if (chain.dragging && cage.move() != (chain.side == LEFT
                ? CanonTitanEntity.Move.PSI_DRAG_L : CanonTitanEntity.Move.PSI_DRAG_R)) {
            chain.dragging = false;
        }
        if (target instanceof Player player && player.isFallFlying()) {
            player.stopFallFlying(); //* brought to earth
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
        }
        if (!chain.dragging) {
            Vec3 vel = target.getDeltaMovement();
            // No upward motion; falling is slowed for targets without gravity.
            double falling = Math.min(vel.y, 0.0) * (target.isNoGravity() ? 0.2 : 1.0);
            double damp = target instanceof TitanEntity ? 0.45 : 0.2;
            target.setDeltaMovement(vel.x * damp, falling, vel.z * damp);
        }
    }

    // ---- the Intercept ---------------------------------------------------------------

    private static void tryIntercept(ServerLevel level, CanonTitanEntity cage) {
        State state = cage.psiState();
        // Checked every tick. The move cooldown, 8 stamina and suppression all gate it before any
        // scan.
        if (!cage.ready(CanonTitanEntity.Move.PSI_INTERCEPT) || state.stamina < CanonTuning.PSI_COST_INTERCEPT || cage.abilitiesSuppressed()) return;
        // Use a free chain that the current move is not using.
        int busy = sideOf(cage.move());
        // The left hand is tried first. A hand that the current move animates is never used.
        int side = free(cage, LEFT) && busy != LEFT ? LEFT
                : free(cage, RIGHT) && busy != RIGHT ? RIGHT : -1;
        if (side < 0 || cage.move() == CanonTitanEntity.Move.PSI_TRIP) return;
        Vec3 centre = cage.position().add(0, cage.getBbHeight() * 0.55, 0);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                cage.getBoundingBox().inflate(6.0))) {
            if (!projectile.isAlive() || projectile.getOwner() == cage || !interceptable(projectile)) continue;
            // Spells that bypass the Honorguard also pass here.
            if (projectile instanceof SpellProjectileEntity spell && spell.spell().bypassesHonorguard()) continue;
            if (projectile.getOwner() instanceof LivingEntity owner && !cage.isAreaEnemy(owner)) continue;
            Vec3 vel = projectile.getDeltaMovement();
            double speed = vel.length();
            if (speed < 0.3) continue;
            Vec3 to = centre.subtract(projectile.position());
            double dist = to.length();
            if (dist > 6.0 || dist < 0.8) continue;
            // The projectile must head at the chest point within about 32 degrees (cosine 0.85).
            if (vel.scale(1.0 / speed).dot(to.scale(1.0 / dist)) < 0.85) continue;
            // Projectiles behind the Psikofen are not caught.
            Vec3 flat = projectile.position().subtract(cage.position()).multiply(1, 0, 1);
            // Positions more than about 100 degrees off the facing are skipped; -0.2 leaves a
            // little margin past the sides.
            if (flat.lengthSqr() > 1.0E-4 && cage.forward().dot(flat.normalize()) < -0.2) continue;

            Vec3 at = projectile.position();
            projectile.discard(); //* caught
            // The 8 stamina was checked above and at most one projectile is caught per call, so
            // this spend cannot fail.
            spend(cage, CanonTuning.PSI_COST_INTERCEPT);
            cage.cooldown(CanonTitanEntity.Move.PSI_INTERCEPT, (int) Math.round(CanonTuning.PSI_INTERCEPT_COOLDOWN * cooldownScale(cage)));
            // The chain flicks out and is already coming back.
            Chain chain = state.chains[side];
            chain.state = RETRACTING;
            chain.action = INTERCEPT;
            chain.ticks = 0;
            chain.travel = 4;
            send(cage, PsikofenFxPayload.INTERCEPT, side, INTERCEPT, null, at, chain.travel);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 0.2, 0.2, 0.2, 0.25);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.2);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 1.4F, 1.2F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.4F, 1.8F);
            // Only a left-hand catch plays the intercept move, matching sideOf(PSI_INTERCEPT)
            // being LEFT.
            if (side == LEFT && !cage.busy()) cage.forceMove(CanonTitanEntity.Move.PSI_INTERCEPT, cage.getTarget());
            return; //* one intercept per tick
        }
    }

    private static boolean interceptable(Projectile projectile) {
        // Tridents and Mjolnir are never caught.
        if (projectile instanceof ThrownTrident || projectile instanceof MjolnirEntity) return false;
        return projectile instanceof SpellProjectileEntity || projectile instanceof AbstractArrow
                || projectile instanceof AbstractHurtingProjectile || projectile instanceof ThrowableProjectile;
    }

    // ---- exposure bonus and hold cleanup -----------------------------------------------

    /** With both chains holding, the Psikofen takes 20% more damage. */
    public static float incoming(CanonTitanEntity cage, float amount) {
        // The 1.2 factor applies only while both chains are ATTACHED. One hold or chains in flight
        // do not expose the Psikofen.
        return exposed(cage) ? amount * 1.2F : amount;
    }

    /** Drops holds whose titan, chain or target is gone, or that ran past their end. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HOLDS.isEmpty()) return;
        for (LivingEntity mob : new ArrayList<>(HOLDS.keySet())) {
            Hold held = HOLDS.get(mob);
            if (held == null) continue;
            CanonTitanEntity cage = held.titan;
            Chain chain = cage.psiState().chains[held.side];
            // Removing entries here is a backstop for holds whose chain no longer ticks, such as a
            // removed, recalled or unloaded titan.
            boolean valid = !cage.isRemoved() && cage.isAlive() && !cage.isRecalling()
                    && cage.level() == mob.level() && mob.isAlive() && !mob.isRemoved()
                    && chain.state == ATTACHED && chain.target == mob
                    //* 2 s grace past the hold's end.
                    && mob.level().getGameTime() < held.until() + 40;
            if (!valid) {
                HOLDS.remove(mob);
                hold(mob, false);
            }
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A clone or respawn can carry transient modifiers, so the slows are removed
        // unconditionally; this is a no-op when none are present.
        hold(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        hold(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed by key before the slows are lifted, so nothing is left in the map for a player
        // who has left.
        HOLDS.remove(event.getEntity());
        hold(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Release every hold before the server goes down.
        for (LivingEntity mob : new ArrayList<>(HOLDS.keySet())) hold(mob, false);
        HOLDS.clear();
    }

    // ---- debug -----------------------------------------------------------------------

    public static String debug(CanonTitanEntity cage) {
        State state = cage.psiState();
        String[] stateNames = {"ready", "extending", "attached", "retracting"};
        return String.format(" stamina %.0f (tier %d)  left %s  right %s%s",
                state.stamina, state.tier,
                stateNames[state.chains[LEFT].state], stateNames[state.chains[RIGHT].state],
                exposed(cage) ? "  EXPOSED" : "");
    }
}
