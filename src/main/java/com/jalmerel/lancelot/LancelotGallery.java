/*
 * Enforces the tomb's rules from two server tick handlers, using the structure lookup and box
 * tests defined alongside them. origin finds the tomb piece covering a block, and the box tests
 * turn a world position into offsets from that origin and compare them with the inclusive boxes in
 * LancelotLayout. The entity handler sends owned Titans in the gallery or hall back to their
 * owners, and the player handler knocks gliding or flying players out of the hall. beam is the
 * shared effect for both. No state is kept between ticks.
 */
package com.jalmerel.lancelot;

import com.jalmerel.companion.NpcTitanService;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.TitanService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/** Enforces the tomb's rules: owned Titans are sent back inside the tomb, and flying
    in the Knight's Hall is stopped. Titans of Pendragon NPCs are exempt. */
@EventBusSubscriber(modid = "huntik")
public final class LancelotGallery {

    /**
     * Registry key of the tomb structure, resolved on every origin call.
     */
    private static final ResourceLocation STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "sir_lancelot_tomb");
    /** Colour of the beam's dust particles. */
    private static final Vector3f GLOW = new Vector3f(0.40f, 1.0f, 0.60f);

    /**
     * Boolean key in an NPC's persistent data that exempts its Titans.
     */
    private static final String PENDRAGON = "huntik.lancelot_pendragon";

    private LancelotGallery() {}

    /** The origin of the tomb piece standing at this position; null if the structure
        is not registered or does not stand here. */
    public static @Nullable BlockPos origin(Level level, BlockPos pos) {
        // Client levels have no structure data, so every containment check is false there.
        if (!(level instanceof ServerLevel server)) return null;
        // get returns null when no structure is registered under this key, which is handled on the
        // next line.
        Structure structure = server.registryAccess().registryOrThrow(Registries.STRUCTURE).get(STRUCTURE);
        if (structure == null) return null;
        // When no piece of the structure covers pos, the returned start is invalid and the method
        // returns null.
        StructureStart start = server.structureManager().getStructureWithPieceAt(pos, structure);
        if (!start.isValid()) return null;
        // The first SirLancelotTombPiece found supplies the origin, and other piece types are
        // skipped. If there is none, the result is null.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof SirLancelotTombPiece tomb) return tomb.origin();
        }
        return null;
    }

    /**
     * Both ends are inclusive. Example: with origin (100,60,200) and pos (130,100,250), the
     * offsets are (30,40,50). That fits the hall box (22..47, 3..54, 0..82) but fails the
     * gallery's z range of 81..97.
     */
    private static boolean inBox(BlockPos origin, BlockPos pos,
                                 int ax, int ay, int az, int bx, int by, int bz) {
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        return x >= ax && x <= bx && y >= ay && y <= by && z >= az && z <= bz;
    }

    /** Inside the sealed chamber. */
    public static boolean inChamber(Level level, BlockPos pos) {
        BlockPos origin = origin(level, pos);
        return origin != null && inBox(origin, pos, LancelotLayout.CHAMBER_X0, LancelotLayout.CHAMBER_Y0, LancelotLayout.CHAMBER_Z0,
                LancelotLayout.CHAMBER_X1, LancelotLayout.CHAMBER_Y1, LancelotLayout.CHAMBER_Z1);
    }

    /** Inside the Knight's Hall. */
    public static boolean inHall(Level level, BlockPos pos) {
        // The public form looks up the origin itself. The private form lets onEntityTick reuse a
        // single lookup.
        return inHall(origin(level, pos), pos);
    }

    private static boolean inHall(@Nullable BlockPos origin, BlockPos pos) {
        return origin != null && inBox(origin, pos, LancelotLayout.HALL_X0, LancelotLayout.HALL_Y0,
                LancelotLayout.HALL_Z0, LancelotLayout.HALL_X1, LancelotLayout.HALL_Y1, LancelotLayout.HALL_Z1);
    }

    /** Inside the gallery or the Knight's Hall. */
    public static boolean contains(Level level, BlockPos pos) {
        return contains(origin(level, pos), pos);
    }

    /**
     * A null origin means the position is outside any tomb.
     */
    private static boolean contains(@Nullable BlockPos origin, BlockPos pos) {
        if (origin == null) return false;
        return inBox(origin, pos, LancelotLayout.GALLERY_X0, LancelotLayout.GALLERY_Y0,
                LancelotLayout.GALLERY_Z0, LancelotLayout.GALLERY_X1, LancelotLayout.GALLERY_Y1,
                LancelotLayout.GALLERY_Z1)
                || inBox(origin, pos, LancelotLayout.HALL_X0, LancelotLayout.HALL_Y0,
                LancelotLayout.HALL_Z0, LancelotLayout.HALL_X1, LancelotLayout.HALL_Y1, LancelotLayout.HALL_Z1);
    }

    /** A shaft of particles from the hall floor up to the entity, with sounds. */
    public static void beam(ServerLevel level, Entity entity) {
        BlockPos origin = origin(level, entity.blockPosition());
        // Without a tomb origin, the beam starts 6 blocks below the entity's feet.
        double floorY = origin != null ? origin.getY() + LancelotLayout.HALL_FLOOR_Y : entity.getY() - 6.0;
        Vec3 at = new Vec3(entity.getX(), entity.getY(0.5), entity.getZ());
        // Starting at the lower of the floor and one block below the body's middle keeps the beam
        // at least a block long. Example: floor at y 100 and middle at 110 give 29 steps of 0.35,
        // with two particles each.
        for (double y = Math.min(floorY, at.y - 1.0); y <= at.y; y += 0.35) {
            level.sendParticles(new DustParticleOptions(GLOW, 1.8f),
                    at.x, y, at.z, 1, 0.05, 0.0, 0.05, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, y, at.z, 1, 0.04, 0.0, 0.04, 0.0);
        }
        level.sendParticles(ParticleTypes.GLOW, at.x, at.y, at.z, 30, 0.5, 0.6, 0.5, 0.10);
        // A null player sends the sound to all nearby players.
        level.playSound(null, entity.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.2f, 1.6f);
        level.playSound(null, entity.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Every tenth tick (staggered by entity id), an owned Titan inside the tomb is sent
        back: a player's Titan is recalled, an NPC's Titan is returned and removed. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof TitanEntity titan)) return;
        // Adding the entity id spreads the Titans over different ticks, so each one is checked
        // once per 10 ticks.
        if ((entity.tickCount + entity.getId()) % 10 != 0) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // The owner UUID is required by both branches below, so unowned Titans are left alone.
        if (titan.isRemoved() || titan.getOwnerUUID() == null) return;
        // Titans of a Pendragon NPC are allowed inside.
        if (level.getEntity(titan.getOwnerUUID()) instanceof SeekerNpcEntity seeker
                && seeker.getPersistentData().getBoolean(PENDRAGON)) {
            return;
        }

        // One origin lookup serves both the gallery-or-hall check and the hall check.
        BlockPos origin = origin(level, titan.blockPosition());
        if (!contains(origin, titan.blockPosition())) return;
        // Only Titans in the hall get the beam. Titans in the gallery are sent back without it.
        if (inHall(origin, titan.blockPosition())) beam(level, titan);

        UUID ownerId = titan.getOwnerUUID();
        // The player list covers the whole server, so the owner can be in any level.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            TitanService.autoRecallStaleTitan(owner, titan);
            // The message appears only if the recall actually removed the Titan.
            if (titan.isRemoved()) {
                owner.displayClientMessage(Component.translatable("message.huntik.lancelot.no_titans"), true);
            }
            // Returning here keeps player-owned Titans out of the NPC branch.
            return;
        }
        // An NPC's Titan is returned to its owner without a message.
        if (level.getEntity(ownerId) instanceof SeekerNpcEntity partner) {
            NpcTitanService.onTitanReturned(partner, titan, false);
            level.sendParticles(ParticleTypes.PORTAL, titan.getX(), titan.getY(0.5), titan.getZ(),
                    24, 0.5, 0.8, 0.5, 0.12);
            level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL, 0.65f, 1.35f);
            // The owner is told of the return before the Titan is discarded.
            titan.discard();
        }
    }

    /** Players gliding or flying in the Knight's Hall are brought down and hurt.
        Creative and spectator players are exempt. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Checking every fifth tick repeats the penalty up to four times a second while the player
        // keeps flying.
        if (player.tickCount % 5 != 0) return;
        boolean abilityFlying = player.getAbilities().flying;
        if ((!player.isFallFlying() && !abilityFlying) || player.isCreative() || player.isSpectator()) return;
        ServerLevel level = player.serverLevel();
        // Only the hall counts here. Flying in the gallery is allowed.
        if (!inHall(level, player.blockPosition())) return;

        beam(level, player);
        player.stopFallFlying();
        if (abilityFlying) {
            player.getAbilities().flying = false;
            // This sends the changed abilities to the client so the player actually drops.
            player.onUpdateAbilities();
        }
        // Keeps 20% of horizontal speed and replaces vertical speed with a downward push. Example:
        // (1.0, 0.5, -0.5) becomes (0.2, -0.6, -0.1).
        player.setDeltaMovement(player.getDeltaMovement().multiply(0.2, 0, 0.2).add(0, -0.6, 0));
        // Forces the new velocity to be synced to the client.
        player.hurtMarked = true;
        // Magic damage of 3 (one and a half hearts) on each penalty.
        player.hurt(level.damageSources().magic(), 3.0f);
        player.displayClientMessage(Component.translatable("message.huntik.lancelot.no_flying"), true);
    }
}
