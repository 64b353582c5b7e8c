/*
 * Binds a wild Titan in place with golden chains for a fixed time, or holds a capturable one for a
 * capture that the binder must stay near. tryBind, reached by right-clicking a Titan or aiming at
 * one with use, checks the target and then disables its AI. It also records the bind in the static
 * BOUND map and saves the release time (and, for captures, the binder) in the Titan's persistent
 * data. onServerTick then walks BOUND every tick to pin the Titan, run the capture checks, resync
 * clients and end binds through release. onJoin rebuilds BOUND from that persistent data when a
 * Titan is loaded again, and onServerStopping empties it.
 */
package com.jalmerel.thor;

import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.GleipnirRopePayload;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Gleipnir, the binding. Right-click a wild Titan (or aim at one within range):
 * golden chains hold it in place for 10 seconds. Ymir resists, and Titans with
 * an owner cannot be bound unless that owner is a Seeker NPC. Capturable
 * Titans are instead held for a capture, which the binder must keep close to.
 */
@EventBusSubscriber(modid = "huntik")
public final class GleipnirItem extends Item {

    /** How long the chains hold before the Titan breaks free. */
    public static final int BIND_TICKS = 200;
    /** Per-player cooldown after each successful bind. */
    public static final int COOLDOWN_TICKS = 600;
    /**
     * Reach in blocks of the aimed bind in use; interactLivingEntity has no range check of its
     * own.
     */
    private static final double RANGE = 10.0;
    /**
     * Persistent-data key holding the absolute game time at which the bind ends; onJoin reads it
     * after a reload.
     */
    private static final String UNTIL = "huntik.gleipnir_until";

    /**
     * RGB dust colour of the chain particles sent every 10 ticks while bound.
     */
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(0.95f, 0.78f, 0.30f), 1.0f);

    /** Bound Titans by UUID; the release time is also saved in the Titan's
     *  persistent data. */
    private static final Map<UUID, Bind> BOUND = new ConcurrentHashMap<>();

    /**
     * Persistent-data key holding the binder's UUID; its presence alone marks the bind as a
     * capture, which onJoin relies on.
     */
    private static final String CAPTURE = "huntik.gleipnir_capture";

    /** How long the binder must hold a capturable Titan to capture it. */
    public static final int CAPTURE_TICKS = 167;
    /** Max distance the binder may stray during a capture. */
    private static final double HOLD_RANGE = 16.0;

    /**
     * until is an absolute level game time, compared against getGameTime each tick; capture
     * selects the hold-and-capture branch of onServerTick.
     */
    private record Bind(ServerLevel level, UUID titan, UUID binder, long until, boolean capture) {}

    public GleipnirItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            LivingEntity target, InteractionHand hand) {
        if (player.level() instanceof ServerLevel server) {
            tryBind(server, player, stack, target);
        }
        // All binding work happens server-side; sidedSuccess gives the matching result on both
        // sides so the client swings.
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            // Traces RANGE blocks from the eyes along the look vector; the search box is the
            // player box stretched to that length and grown by 1.5, and each candidate's box is
            // grown by 0.3 for the hit test.
            Vec3 from = player.getEyePosition();
            Vec3 to = from.add(player.getViewVector(1f).scale(RANGE));
            EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, from, to,
                    player.getBoundingBox().expandTowards(player.getViewVector(1f).scale(RANGE)).inflate(1.5),
                    e -> e instanceof TitanEntity && e.isAlive(), 0.3f);
            // The filter admits only living TitanEntity instances, so the LivingEntity check just
            // unwraps the hit.
            if (hit != null && hit.getEntity() instanceof LivingEntity living) {
                tryBind(server, player, stack, living);
            } else {
                player.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_no_target")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private void tryBind(ServerLevel server, Player player, ItemStack stack, LivingEntity target) {
        // A cooldown rejects silently, with no message, unlike the other refusals below.
        if (player.getCooldowns().isOnCooldown(this)) return;

        // Recalling Titans count as no target, the same as dead ones or non-Titans.
        if (!(target instanceof TitanEntity titan) || !titan.isAlive() || titan.isRecalling()) {
            player.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Only wild Titans can be bound. Anything with an owner is off-limits,
        // except Titans owned by Seeker NPCs.
        if (titan.getOwnerUUID() != null && !(titan.getOwner() instanceof SeekerNpcEntity)) {
            player.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_own")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Ymir is refused after the owner check, so an owned Ymir gets the "own" message instead.
        if (titan.definition() == TitanDefinition.YMIR) {
            player.displayClientMessage(Component.translatable("message.huntik.thor.ymir_resists")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        // One bind per Titan: a second Gleipnir cannot restart or extend a running timer.
        if (BOUND.containsKey(titan.getUUID())) {
            player.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_already")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        boolean capture = ThorFenris.capturable(server, titan);
        // Example: at game time 5000 a capture ends at 5167, a plain bind at 5200.
        int ticks = capture ? CAPTURE_TICKS : BIND_TICKS;
        long until = server.getGameTime() + ticks;
        // Saved on the Titan as well as in BOUND so a Titan unloaded mid-bind can be restored by
        // onJoin.
        titan.getPersistentData().putLong(UNTIL, until);
        if (capture) titan.getPersistentData().putUUID(CAPTURE, player.getUUID());

        // Drops its target, path and velocity before AI is turned off, so nothing carries over
        // from the last tick of AI.
        titan.setTarget(null);
        titan.getNavigation().stop();
        titan.setDeltaMovement(Vec3.ZERO);
        if (titan instanceof CanonTitanEntity canon) {
            canon.cancelMove();
            // 2 = capture; 1 = plain wild bind.
            canon.setGleipnirBound(capture ? 2 : 1);
        }
        // Stays off until release; the tick handler keeps pinning the Titan meanwhile.
        titan.setNoAi(true);

        BOUND.put(titan.getUUID(), new Bind(server, titan.getUUID(), player.getUUID(), until, capture));
        // The cooldown starts only on a successful bind; every refusal above returns before this.
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        server.playSound(null, titan.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.4f, 0.6f);
        server.playSound(null, titan.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.2f, 0.7f);
        // The rope payload goes to every player tracking the Titan and is also sent straight to
        // the binder.
        PacketDistributor.sendToPlayersTrackingEntity(titan,
                new GleipnirRopePayload(titan.getId(), player.getId(), ticks));
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                    new GleipnirRopePayload(titan.getId(), player.getId(), ticks));
        }
        player.displayClientMessage(Component.translatable("message.huntik.thor.gleipnir_bound", titan.getDisplayName())
                .withStyle(ChatFormatting.GOLD), true);
        if (capture) {
            server.playSound(null, titan.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.0f, 0.6f);
            server.playSound(null, titan.blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 2.0f, 0.45f);
            ThorFenris.onBound(server, titan);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // BOUND is static and its records hold ServerLevel references, so it is emptied when the
        // server stops.
        BOUND.clear();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (BOUND.isEmpty()) return;
        // Removing through the iterator drops the current entry safely while walking the
        // concurrent map.
        Iterator<Bind> it = BOUND.values().iterator();
        while (it.hasNext()) {
            Bind bind = it.next();
            ServerLevel level = bind.level;
            // A record whose level is no longer the server's level for that dimension is dropped
            // without release.
            if (event.getServer().getLevel(level.dimension()) != level) {
                it.remove();
                continue;
            }
            // A Titan that is not loaded in that level comes back null and its record is dropped
            // here; its saved keys remain, so onJoin can pick it up again.
            Entity entity = level.getEntity(bind.titan);
            long now = level.getGameTime();

            if (!(entity instanceof TitanEntity titan) || !titan.isAlive()) {
                it.remove();
                continue;
            }

            if (bind.capture) {
                // The binder must keep hold: close enough, and still alive, or
                // the capture fails.
                Entity binderEntity = level.getEntity(bind.binder);
                // Squared distances are compared: HOLD_RANGE 16 gives a limit of 256, so a binder
                // 17 blocks away (289) breaks the hold.
                boolean holding = binderEntity instanceof LivingEntity lv && lv.isAlive()
                        && !lv.isRemoved() && lv.distanceToSqr(titan) <= HOLD_RANGE * HOLD_RANGE;
                if (!holding) {
                    // A broken hold releases the Titan and removes the record before ThorFenris is
                    // told, so captureFailed sees a freed Titan.
                    release(titan);
                    it.remove();
                    ThorFenris.captureFailed(level, titan, binderEntity);
                    continue;
                }
                // Struggle: growls while more than 3 seconds remain, pitch rising.
                long left = bind.until - now;
                // Growls every 15 ticks while more than 60 ticks remain; pitch is 0.5 at the start
                // (167 left) and about 0.563 with 61 left.
                if (left > 60 && now % 15 == 0) {
                    titan.playSound(SoundEvents.WOLF_GROWL, 1.4f, 0.5f + 0.1f * (CAPTURE_TICKS - left) / CAPTURE_TICKS);
                }
                if (now % 20 == 0) titan.playSound(SoundEvents.CHAIN_STEP, 1.0f, 0.6f);
                // A finished capture clears the saved keys and tells trackers the rope is gone but
                // does not call release, so AI stays off and no crit burst plays here.
                if (now >= bind.until) {
                    it.remove();
                    titan.getPersistentData().remove(UNTIL);
                    titan.getPersistentData().remove(CAPTURE);
                    PacketDistributor.sendToPlayersTrackingEntity(titan,
                            new GleipnirRopePayload(titan.getId(), -1, 0));
                    ThorFenris.captured(level, titan,
                            binderEntity instanceof ServerPlayer sp ? sp : null);
                    continue;
                }
            } else if (now >= bind.until) {
                release(titan);
                it.remove();
                continue;
            }

            // Bind physics: immobile, pinned to the ground, chain particles.
            titan.setDeltaMovement(0, Math.min(0, titan.getDeltaMovement().y), 0);
            // Downward velocity is kept while up and sideways motion are zeroed, and an airborne
            // Titan is moved 0.6 blocks down per tick so a mid-air bind falls.
            if (!titan.onGround() && !titan.isNoGravity() && !titan.isInWater()) {
                // Let gravity bring it down off edges (mid-air binds).
                titan.move(MoverType.SELF, new Vec3(0, -0.6, 0));
            }
            // Chain dust every 10 ticks, spread over 40% of the width and 30% of the height around
            // the middle of the body.
            if (now % 10 == 0) {
                level.sendParticles(GOLD, titan.getX(), titan.getY() + titan.getBbHeight() * 0.5,
                        titan.getZ(), 6, titan.getBbWidth() * 0.4, titan.getBbHeight() * 0.3,
                        titan.getBbWidth() * 0.4, 0);
            }
            // Periodic client re-sync — covers trackers added mid-bind.
            if (now % 20 == 0) {
                // The binder may be unloaded or offline; -1 then tells clients there is no rope
                // holder, and the remaining ticks keep late trackers in sync.
                Entity binder = level.getEntity(bind.binder);
                PacketDistributor.sendToPlayersTrackingEntity(titan,
                        new GleipnirRopePayload(titan.getId(), binder != null ? binder.getId() : -1,
                                (int) (bind.until - now)));
            }
        }
    }

    /**
     * Undoes everything a bind sets: both saved keys, the no-AI flag and the canon marker. It does
     * not touch BOUND, so callers remove the record themselves.
     */
    private static void release(TitanEntity titan) {
        titan.getPersistentData().remove(UNTIL);
        titan.getPersistentData().remove(CAPTURE);
        titan.setNoAi(false);
        if (titan instanceof CanonTitanEntity canon) canon.setGleipnirBound(0);
        // Tell trackers the rope is gone.
        if (!titan.level().isClientSide) {
            // A binder id of -1 with 0 ticks is the "rope gone" payload; onServerTick sends the
            // same one after a capture.
            PacketDistributor.sendToPlayersTrackingEntity(titan,
                    new GleipnirRopePayload(titan.getId(), -1, 0));
        }
        if (titan.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, titan.getX(), titan.getY() + titan.getBbHeight() * 0.5,
                    titan.getZ(), 16, 0.6, 0.6, 0.6, 0.1);
        }
    }

    /** A bound Titan that joins a level again: a pending capture fails and the
     *  Titan is released; a plain bind resumes if its time has not run out,
     *  otherwise the Titan is released. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only Titans carrying a saved release time are handled; every other entity joining passes
        // through untouched.
        if (event.getEntity() instanceof TitanEntity titan
                && event.getLevel() instanceof ServerLevel level
                && titan.getPersistentData().contains(UNTIL)) {
            long until = titan.getPersistentData().getLong(UNTIL);
            // Captures are never resumed after a reload: the Titan is freed and the capture
            // reported as failed with no binder.
            if (titan.getPersistentData().hasUUID(CAPTURE)) {
                release(titan);
                ThorFenris.captureFailed(level, titan, null);
            } else if (level.getGameTime() < until && until - level.getGameTime() <= BIND_TICKS) {
                // Reached only when the saved time is still ahead and at most BIND_TICKS away;
                // e.g. at game time 1000, a saved 1150 resumes with 150 ticks left, while 1300 or
                // 900 leads to release.
                BOUND.put(titan.getUUID(), new Bind(level, titan.getUUID(), new UUID(0, 0), until, false));
                if (titan instanceof CanonTitanEntity canon) canon.setGleipnirBound(1);
            } else {
                release(titan);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.gleipnir.tooltip").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Always shows the enchantment glint, whatever the stack holds.
     */
    @Override
    public boolean isFoil(ItemStack stack) { return true; }
}
