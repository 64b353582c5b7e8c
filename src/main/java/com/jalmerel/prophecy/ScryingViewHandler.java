package com.jalmerel.prophecy;

import com.jalmerel.block.entity.QuatrainStoneBlockEntity;
import com.jalmerel.network.ScryingViewPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side tick of an active scrying view, so the wearer's eye/range checks
 * are authoritative: we trace the gaze for a prophecy source, check its
 * conditions, read a knowable prophecy, and keep the client's view in sync.
 */
@EventBusSubscriber(modid = "huntik")
public final class ScryingViewHandler {

    /** Ticks of the raise animation before progress counts. */
    public static final int RAISE_TICKS = 6;
    /** Alignment progress needed to read (3 seconds). */
    public static final int ALIGN_TICKS = 60;
    /**
     * Used for both the source search and the mosaic trace.
     */
    public static final double READ_RANGE = 10.0;

    /** How often the server re-evaluates the gaze. */
    private static final int EVAL_EVERY = 4;

    private static final class Session {
        /**
         * States: 1 idle, 2 daytime, 3 clouds, 4 shadow, 5 no sky, 6 aligning, 7 just revealed, 8
         * known.
         */
        int state = ScryingViewPayload.LENS;
        int progress;
        String prophecy = "";
        int lines;
        BlockPos source;
        boolean noticed;
        /** Evaluations without a source; -1 while a mosaic hides the view. */
        int idle;
        /**
         * Last payload sent, so unchanged state is not sent again.
         */
        com.jalmerel.network.ScryingViewPayload sent;
    }

    /**
     * Plain HashMap with no locking, so it is only touched from the server thread.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final org.joml.Vector3f MOON_SILVER = new org.joml.Vector3f(0.86F, 0.9F, 1.0F);

    private ScryingViewHandler() {
    }

    /** Advances the player's scrying view; once raised, the gaze is evaluated every few ticks. */
    public static void tick(ServerPlayer player, ItemStack amulet, int air) {
        // The session is created on the first tick, even during the raise animation, so viewing()
        // is true from the start.
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), id -> new Session());
        // air counts the ticks spent raised; for example, with RAISE_TICKS 6 and EVAL_EVERY 4 the
        // first evaluations run at air 8, 12 and 16.
        if (air < RAISE_TICKS || air % EVAL_EVERY != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        evaluate(player, level, eye, amulet, session);
        fx(player, level, session, air);
        send(player, session);
    }

    /** Whether the player's gaze, within read range, lands on a Batalha mosaic. */
    private static boolean hiddenAmulet(ServerPlayer player, ServerLevel level, Vec3 eye) {
        Vec3 look = eye.add(player.getViewVector(1.0F).scale(READ_RANGE));
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                eye, look, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // OUTLINE shape, so the mosaic's outline blocks the gaze even where it has no collision.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && level.getBlockState(hit.getBlockPos()).is(com.jalmerel.batalha.BatalhaRegistry.MOSAIC.get());
    }

    private static void evaluate(ServerPlayer player, ServerLevel level, Vec3 eye, ItemStack amulet, Session s) {
        BlockPos source = sourceInView(player, level, eye);
        ProphecyDefinition prophecy = null;
        // Only a quatrain stone gives a prophecy id; any other block entity at a tracked position
        // counts as nothing.
        if (source != null && level.getBlockEntity(source) instanceof QuatrainStoneBlockEntity stone) {
            prophecy = ProphecyRegistry.get(stone.prophecyId());
            // The source block and the held item must both match the prophecy.
            if (prophecy != null
                    && !(BuiltInRegistries.BLOCK.getKey(level.getBlockState(source).getBlock())
                            .equals(prophecy.source())
                    && BuiltInRegistries.ITEM.getKey(amulet.getItem())
                            .equals(prophecy.requiredArtifact()))) {
                prophecy = null;
            }
        }
        // Only checked when no valid prophecy is in view, so a readable stone takes priority over
        // a mosaic.
        if (prophecy == null && hiddenAmulet(player, level, eye)) {
            // A mosaic in view: the notice plays once until a normal evaluation runs again.
            s.source = null;
            s.prophecy = "";
            s.lines = 0;
            s.state = ScryingViewPayload.LENS;
            // idle -1 marks the notice as already shown, so it is not repeated on every evaluation
            // while the mosaic stays in view.
            if (s.idle != -1) {
                s.idle = -1;
                player.displayClientMessage(Component.translatable("message.huntik.scrying.hidden_amulet"), true);
                level.playSound(null, player.blockPosition(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.7F);
            }
            return;
        }
        // Leaving the mosaic resets the counter, so a later mosaic notice can play again.
        if (s.idle == -1) {
            s.idle = 0;
        }
        if (prophecy == null) {
            // Nothing to read: progress decays, and after a while the player is told once.
            s.source = null;
            s.prophecy = "";
            s.lines = 0;
            // Decays 8 per evaluation, twice the gain; for example, 60 drops to 0 after 8
            // evaluations.
            s.progress = Math.max(0, s.progress - 8);
            s.state = ScryingViewPayload.LENS;
            s.idle++;
            // The "nothing" notice shows once per session, on the eighth empty evaluation in a
            // row.
            if (s.idle == 8 && !s.noticed) {
                s.noticed = true;
                player.displayClientMessage(
                        Component.translatable("message.huntik.scrying.nothing"), true);
            }
            return;
        }

        // Reached only with a non-null prophecy, which requires a non-null source.
        if (!source.equals(s.source)) {
            s.progress = 0; // a new stone resets the read
        }
        s.source = source;
        s.prophecy = prophecy.key();
        s.lines = prophecy.lines();

        // Already known → never re-reveal.
        if (ProphecyService.knows(player, prophecy.key())) {
            // Progress shows as full so the client draws a completed read.
            s.state = ScryingViewPayload.KNOWN;
            s.progress = ALIGN_TICKS;
            return;
        }

        // Moonlight condition: day, clouds, no sky or shadow all break the alignment.
        MoonlightCondition.Result result = prophecy.requiresMoonlight()
                ? MoonlightCondition.check(level, eye)
                : MoonlightCondition.Result.MOONLIT;
        if (result != MoonlightCondition.Result.MOONLIT) {
            int newState = switch (result) {
                case DAYTIME -> ScryingViewPayload.DAYTIME;
                case CLOUDS -> ScryingViewPayload.CLOUDS;
                case NO_SKY -> ScryingViewPayload.NO_SKY;
                // Any other non-moonlit result shows as shadow.
                default -> ScryingViewPayload.SHADOWED;
            };
            // The message is shown only when the state changes, not on every evaluation.
            if (newState != s.state) {
                player.displayClientMessage(Component.translatable(switch (newState) {
                    case ScryingViewPayload.DAYTIME -> "message.huntik.scrying.moonlight";
                    case ScryingViewPayload.CLOUDS -> "message.huntik.scrying.clouds";
                    case ScryingViewPayload.NO_SKY -> "message.huntik.scrying.no_moon";
                    default -> "message.huntik.scrying.shadow";
                }), true);
            }
            s.state = newState;
            s.progress = Math.max(0, s.progress - 8); // a broken condition chips the alignment
            return;
        }

        // State 6 means the previous evaluation was also aligned, so the chime only plays on
        // entering alignment.
        if (s.state != ScryingViewPayload.ALIGNING) {
            // First moment alignment is good — a small, distinct cue.
            level.playSound(null, player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.2F);
        }
        s.state = ScryingViewPayload.ALIGNING;
        // Gains EVAL_EVERY per evaluation, so progress tracks ticks: 60 / 4 gives 15 aligned
        // evaluations, or 3 seconds.
        s.progress = Math.min(ALIGN_TICKS, s.progress + EVAL_EVERY);
        if (s.progress >= ALIGN_TICKS) {
            ProphecyService.reveal(player, prophecy);
            // Set even if reveal returned false; send() moves this to 8 after one packet.
            s.state = ScryingViewPayload.REVEALED;
        }
    }

    /**
     * The loaded prophecy source within read range that lines up best with the
     * gaze inside a narrow cone and is not blocked from view, or null.
     */
    private static BlockPos sourceInView(ServerPlayer player, ServerLevel level, Vec3 eye) {
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        BlockPos best = null;
        // Only stones inside this cone count.
        double bestAlign = 0.86;
        for (BlockPos pos : ProphecySources.near(level, eye, READ_RANGE)) {
            // Aimed one block above the stone's centre, at the same point where the sparks appear.
            Vec3 centre = Vec3.atCenterOf(pos).add(0, 1.0, 0);
            Vec3 toCentre = centre.subtract(eye);
            double distance = toCentre.length();
            // Skipped when the eye is essentially at the target, to avoid dividing by zero.
            if (distance < 1.0E-3) {
                continue;
            }
            double dot = toCentre.scale(1 / distance).dot(look);
            if (dot <= bestAlign) {
                continue;
            }
            net.minecraft.world.phys.BlockHitResult trace = level.clip(new net.minecraft.world.level.ClipContext(
                    eye, centre, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // A hit on the stone's own block still counts as visible; a miss means the path is
            // clear.
            if (trace.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && !trace.getBlockPos().equals(pos)) {
                continue;
            }
            best = pos;
            bestAlign = dot;
        }
        return best;
    }

    /** Particles in the field of view, by state. */
    private static void fx(ServerPlayer player, ServerLevel level, Session s, int air) {
        // Spawned slightly in front of the eye so it stays in view.
        Vec3 eye = player.getEyePosition().add(player.getLookAngle().scale(0.35));
        if (s.state == ScryingViewPayload.ALIGNING) {
            // Aligning: a silver strand, and sparks above the stone.
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(MOON_SILVER, 0.5F),
                    eye.x, eye.y, eye.z, 2, 0.08, 0.08, 0.08, 0.0);
            // Runs every other evaluation, since evaluations happen every 4 ticks.
            if (s.source != null && air % 8 == 0) {
                Vec3 stone = Vec3.atCenterOf(s.source).add(0, 1.0, 0);
                level.sendParticles(ParticleTypes.END_ROD, stone.x, stone.y, stone.z, 2, 0.4, 0.25, 0.4, 0.005);
            }
        } else if (s.state == ScryingViewPayload.REVEALED) {
            // Just revealed — a single burst.
            level.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 10, 0.15, 0.15, 0.15, 0.02);
        } else {
            // Faint silver strand in the field of view, nothing more.
            if (air % 16 == 0) {
                level.sendParticles(
                        new net.minecraft.core.particles.DustParticleOptions(MOON_SILVER, 0.35F),
                        eye.x, eye.y, eye.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    /** Push the state only when it changed. */
    private static void send(ServerPlayer player, Session s) {
        com.jalmerel.network.ScryingViewPayload payload = new com.jalmerel.network.ScryingViewPayload(
                s.state, s.progress, ALIGN_TICKS, s.prophecy, s.lines);
        // Relies on the payload's equals; the first send always goes out because sent starts as
        // null.
        if (!payload.equals(s.sent)) {
            s.sent = payload;
            PacketDistributor.sendToPlayer(player, payload);
        }
        if (s.state == ScryingViewPayload.REVEALED) {
            // Moved to 8 after sending, so state 7 reaches the client once; the burst particles
            // already ran in fx().
            s.state = ScryingViewPayload.KNOWN; // the reveal is a one-shot event
        }
    }

    /** Ends the player's scrying view and tells their client to unwind. */
    public static void stop(ServerPlayer player) {
        // OFF is sent only if a session existed, so stopping twice sends one packet.
        if (SESSIONS.remove(player.getUUID()) != null) {
            PacketDistributor.sendToPlayer(player, com.jalmerel.network.ScryingViewPayload.OFF);
        }
    }

    public static boolean viewing(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No OFF packet is sent, since the client is disconnecting.
        SESSIONS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        SESSIONS.clear();
        // Block entities add their positions again when they load, so clearing on server stop is
        // safe.
        ProphecySources.clear();
    }
}
