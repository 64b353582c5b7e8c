/*
 * Runs spell cast animations on the server and keeps them in sync with clients, releasing each
 * cast's effect only after its windup. cast() marks the caster as showing a START animation, sends
 * it to trackers, and queues a Pending entry due at now plus the profile's release tick.
 * onServerTick later runs each due release, or voids it with a CANCEL payload if the caster was
 * restrained or silenced during the windup. SHOWING keeps each caster's latest cast, channel and
 * charge state. It is replayed to players who start tracking late and swept once the caster goes
 * idle. Outside a ServerLevel nothing is queued and the release runs at once.
 */
package com.jalmerel.spell;

import com.jalmerel.HuntikMod;
import com.jalmerel.network.SpellCastPayload;
import com.jalmerel.nostradamus.TowerGuardians;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.anim.SpellCastAnimationProfile;
import com.jalmerel.spell.anim.SpellCastAnimationRegistry;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.RestraintManager;
import com.jalmerel.titan.canon.AttackIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server orchestration for spell cast animations: deferred releases,
 * tracker sync and voiding of casts interrupted during the windup.
 */
@EventBusSubscriber(modid = "huntik")
public final class SpellCastAnimations {
    /**
     * Static-only holder; never instantiated.
     */
    private SpellCastAnimations() {
    }

    /**
     * Casts waiting for their release tick, in insertion order; every access is inside a
     * synchronized block on this list.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Last animation state per caster, read when a player starts tracking; entries are swept every
     * 20 ticks once idle or removed, and cleared on server stop.
     */
    private static final Map<LivingEntity, Showing> SHOWING = new HashMap<>();

    public static SpellCastAnimationProfile profile(SpellDefinition spell) {
        return SpellCastAnimationRegistry.get(spell);
    }

    /**
     * True only when the spell has a dedicated SpellCastAnimation; callers use it to decide
     * whether to defer an effect through cast().
     */
    public static boolean animated(SpellDefinition spell) {
        return SpellCastAnimation.forSpell(spell) != null;
    }

    /**
     * Begin a player or NPC cast. On the server {@code release} runs once
     * the windup completes; elsewhere it runs immediately.
     */
    public static void cast(LivingEntity caster, SpellDefinition spell, Runnable release) {
        cast(caster, spell, null, release);
    }

    /**
     * Begin a cast toward a target; non-player casters turn toward it
     * before the windup.
     */
    public static void cast(LivingEntity caster, SpellDefinition spell, @Nullable Entity target,
                            Runnable release) {
        // Off a server level there is no windup: the release runs synchronously and nothing is
        // queued or sent.
        if (!(caster.level() instanceof ServerLevel level)) {
            release.run();
            return;
        }
        TowerGuardians.magic(caster);
        faceTarget(caster, target);
        SpellCastAnimationProfile profile = profile(spell);
        // The server tick count is the single clock for start, channel, charge and due ticks.
        int now = level.getServer().getTickCount();
        show(caster, spell, now);
        SpellCastAnimation animation = SpellCastAnimation.forSpell(spell);
        // Spells without their own animation still get a three-particle puff from GENERIC.
        handParticles(level, caster, animation != null ? animation : SpellCastAnimation.GENERIC, 3);
        // Clamped to at least one tick so the release waits for a later tick's pass; a profile
        // release tick of 0 cast at tick 500 becomes due at 501.
        int releaseTick = Math.max(1, profile.releaseTick());
        AttackIntents.spellCast(caster, spell, target, releaseTick);
        synchronized (PENDING) {
            // Recording whether the caster was already held means only a restraint that begins
            // during the windup voids the release.
            PENDING.add(new Pending(caster, spell, now + releaseTick, release, RestraintManager.isHeld(caster)));
        }
    }

    /** Present a spell's cast animation without deferring any effect. */
    public static void visual(LivingEntity caster, SpellDefinition spell) {
        visual(caster, spell, null);
    }

    /** Present a spell's cast animation, turning the caster toward its target. */
    public static void visual(LivingEntity caster, SpellDefinition spell, @Nullable Entity target) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        TowerGuardians.magic(caster);
        faceTarget(caster, target);
        show(caster, spell, level.getServer().getTickCount());
    }

    /**
     * Starts or extends a sustained pose; a non-positive duration or a non-server level does
     * nothing.
     */
    public static void channel(LivingEntity caster, SpellDefinition spell, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }
        // Re-anchor the start tick when the channel switches to another spell.
        Showing entry = SHOWING.computeIfAbsent(caster, ignored -> new Showing());
        if (entry.spell != spell) {
            entry.spell = spell;
            entry.start = level.getServer().getTickCount();
        }
        // The end tick is always reset from now: at tick 1000 with 60 ticks, channelUntil is 1060,
        // and a player who starts tracking at 1030 is sent 30 remaining ticks.
        entry.channelUntil = level.getServer().getTickCount() + durationTicks;
        send(caster, spell, SpellCastPayload.CHANNEL, 0, durationTicks);
    }

    /**
     * -1 marks no channel; CHANNEL_END is sent even when no entry exists for the caster.
     */
    public static void channelEnd(LivingEntity caster, SpellDefinition spell) {
        Showing entry = SHOWING.get(caster);
        if (entry != null) {
            entry.channelUntil = -1;
        }
        if (caster.level() instanceof ServerLevel) {
            send(caster, spell, SpellCastPayload.CHANNEL_END, 0, 0);
        }
    }

    /**
     * Charge state is kept in its own fields, so a charge can overlap a cast or channel of another
     * spell.
     */
    public static void charge(LivingEntity caster, SpellDefinition spell, int durationTicks) {
        if (!(caster.level() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }
        Showing entry = SHOWING.computeIfAbsent(caster, ignored -> new Showing());
        entry.chargeSpell = spell;
        entry.chargeUntil = level.getServer().getTickCount() + durationTicks;
        send(caster, spell, SpellCastPayload.CHARGE, 0, durationTicks);
    }

    /**
     * -1 marks no charge; CHARGE_END is sent even when no entry exists.
     */
    public static void chargeEnd(LivingEntity caster, SpellDefinition spell) {
        Showing entry = SHOWING.get(caster);
        if (entry != null) {
            entry.chargeUntil = -1;
        }
        if (caster.level() instanceof ServerLevel) {
            send(caster, spell, SpellCastPayload.CHARGE_END, 0, 0);
        }
    }

    /**
     * True while any queued windup belongs to this caster, compared by identity; a linear scan
     * under the lock.
     */
    public static boolean isCasting(LivingEntity caster) {
        synchronized (PENDING) {
            for (Pending pending : PENDING) {
                if (pending.caster() == caster) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Overwrites the spell and start tick and drops any channel, but leaves charge state
     * untouched.
     */
    private static void show(LivingEntity caster, SpellDefinition spell, int now) {
        Showing entry = SHOWING.computeIfAbsent(caster, ignored -> new Showing());
        entry.spell = spell;
        entry.start = now;
        entry.channelUntil = -1;
        send(caster, spell, SpellCastPayload.START, 0, 0);
    }

    /**
     * Goes to every player tracking the entity, plus the entity itself when it is a player; the
     * spell travels as its enum ordinal, so the enum's declaration order is part of the payload
     * format.
     */
    private static void send(LivingEntity entity, SpellDefinition spell,
                             int phase, int releaseTick, int channelTicks) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new SpellCastPayload(
                        entity.getId(), spell.ordinal(), phase, releaseTick, channelTicks));
    }

    /**
     * Turn a non-player caster's body toward its target. Players steer their
     * own body; small misalignments within 50° are left alone.
     */
    private static void faceTarget(LivingEntity caster, @Nullable Entity target) {
        // Player bodies are left alone, and a missing target or a self-target gives no direction
        // to face.
        if (target == null || caster instanceof ServerPlayer || target == caster) {
            return;
        }
        double dx = target.getX() - caster.getX();
        double dz = target.getZ() - caster.getZ();
        // Vertical offset alone never justifies a body turn.
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // Converts the atan2 angle to Minecraft yaw: a target straight along +Z gives atan2 of 90
        // degrees, so a yaw of 0.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        // wrapDegrees folds the difference into the -180 to 180 range, so a yaw of 350 against a
        // body at 10 counts as 20 degrees and is left alone.
        if (Math.abs(Mth.wrapDegrees(yaw - caster.yBodyRot)) > 50.0F) {
            caster.setYRot(yaw);
            caster.setYBodyRot(yaw);
            caster.setYHeadRot(yaw);
        }
    }

    /** Hand-origin particle flourish for the given animation. */
    public static void handParticles(ServerLevel level, LivingEntity caster,
                                     SpellCastAnimation animation, int count) {
        Vec3 hand = handPosition(caster);
        level.sendParticles(animation.handParticle(), hand.x, hand.y, hand.z,
                count, 0.06, 0.06, 0.06, 0.01);
    }

    /** Hand origin from the server-known body facing. */
    public static Vec3 handPosition(LivingEntity caster) {
        // Forward is (-sin, cos) of the body yaw and the side vector is its right-hand
        // perpendicular; side flips it for left-handed casters. The point sits 0.38 toward the
        // main arm, 0.5 ahead and 0.32 below the eyes.
        double yaw = Math.toRadians(caster.yBodyRot);
        double side = caster.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double sx = -Math.cos(yaw);
        double sz = -Math.sin(yaw);
        return new Vec3(
                caster.getX() + sx * 0.38 * side + fx * 0.5,
                caster.getEyeY() - 0.32,
                caster.getZ() + sz * 0.38 * side + fz * 0.5);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Replays only to the new tracker, so a player entering range mid-cast sees the pose
        // already in progress.
        if (!(event.getTarget() instanceof LivingEntity caster)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Showing entry = SHOWING.get(caster);
        if (entry == null || player.getServer() == null) {
            return;
        }
        int now = player.getServer().getTickCount();
        if (entry.spell != null) {
            SpellCastAnimationProfile profile = profile(entry.spell);
            // The fourth field carries progress: started at 100, now 110 and castTicks 20 sends
            // 10. The min cap applies when only a channel keeps the animation alive past
            // castTicks.
            int elapsed = now - entry.start;
            if (elapsed < profile.castTicks() || entry.channelUntil > now) {
                PacketDistributor.sendToPlayer(player, new SpellCastPayload(
                        caster.getId(), entry.spell.ordinal(),
                        SpellCastPayload.START, Math.min(elapsed, profile.castTicks()), 0));
                if (entry.channelUntil > now) {
                    PacketDistributor.sendToPlayer(player, new SpellCastPayload(
                            caster.getId(), entry.spell.ordinal(),
                            SpellCastPayload.CHANNEL, 0, entry.channelUntil - now));
                }
            }
        }
        // Charges are replayed independently of the main spell, since they keep their own spell
        // and end tick.
        if (entry.chargeSpell != null && entry.chargeUntil > now) {
            PacketDistributor.sendToPlayer(player, new SpellCastPayload(
                    caster.getId(), entry.chargeSpell.ordinal(),
                    SpellCastPayload.CHARGE, 0, entry.chargeUntil - now));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        // Sweeps once per second. An entry is idle when it has no spell, or its cast ended more
        // than two ticks ago with no live channel; with castTicks 20 and start 100 it is idle from
        // tick 123. It is removed when idle with no live charge, or when its entity is removed.
        if (!SHOWING.isEmpty() && now % 20 == 0) {
            SHOWING.entrySet().removeIf(entry -> {
                Showing showing = entry.getValue();
                boolean idle = showing.spell == null
                        || (now - showing.start > profile(showing.spell).castTicks() + 2
                        && showing.channelUntil < now);
                return entry.getKey().isRemoved() || (idle && showing.chargeUntil < now);
            });
        }
        // Due casts are collected under the lock and run afterwards, so a release that starts
        // another cast can add to PENDING while it is not being iterated.
        List<Pending> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            Iterator<Pending> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                Pending pending = iterator.next();
                LivingEntity caster = pending.caster();
                // Dead or removed casters are dropped silently: no CANCEL payload and no refund.
                if (caster.isRemoved() || !caster.isAlive()) {
                    iterator.remove();
                    continue;
                }
                if (now >= pending.dueTick()) {
                    iterator.remove();
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(pending);
                }
            }
        }
        if (due == null) {
            return;
        }
        for (Pending pending : due) {
            LivingEntity caster = pending.caster();
            // A restraint that began during the windup cancels the client animation and returns
            // the spell's base energy cost to players; NPC casters just lose the cast.
            if (!pending.heldAtStart() && RestraintManager.isHeld(caster)) {
                send(caster, pending.spell(), SpellCastPayload.CANCEL, 0, 0);
                if (caster instanceof ServerPlayer player) {
                    SeekerManager.restoreEnergy(player, pending.spell().energyCost());
                }
                continue;
            }
            // A Silence that landed mid-windup voids the release and refunds
            // the energy; Banebound itself is exempt.
            if (pending.spell() != SpellDefinition.BANEBOUND
                    && BuffManager.hasFlag(caster, BuffManager.Flag.SILENCED)) {
                send(caster, pending.spell(), SpellCastPayload.CANCEL, 0, 0);
                if (caster instanceof ServerPlayer player) {
                    SeekerManager.restoreEnergy(player, pending.spell().energyCost());
                }
                continue;
            }
            // A failing release is logged so the remaining due casts in this tick still run.
            try {
                pending.release().run();
            } catch (RuntimeException exception) {
                HuntikMod.LOGGER.warn("Spell release failed", exception);
            }
        }
    }

    /**
     * Clears both structures so no pending release or entity reference outlives the server.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (PENDING) {
            PENDING.clear();
        }
        SHOWING.clear();
    }

    /**
     * -1 means no channel or charge is active; spell stays null when only a charge has been
     * recorded.
     */
    private static final class Showing {
        SpellDefinition spell;
        int start;
        int channelUntil = -1;
        SpellDefinition chargeSpell;
        int chargeUntil = -1;
    }

    /**
     * dueTick is an absolute server tick; heldAtStart is the restraint state captured when the
     * cast began.
     */
    private record Pending(LivingEntity caster, SpellDefinition spell,
                           int dueTick, Runnable release, boolean heldAtStart) {
    }
}
