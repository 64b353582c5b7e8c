/*
 * Runs the tomb's door and water puzzle on the server. A core block entity, found near any clicked
 * position, holds the shared state: awake, moving, moveTimer, sunk, open, openedAt, filled, next
 * and spirals. Every state change is followed by core.changed(). Player clicks arrive through
 * pushDoor, pullSluice and takeAmulet. tick drives the door slab one row at a time. The sluices
 * must be pulled in the spiral order that shuffle assigns and writes onto the carvings. A wrong
 * pull drains every basin, while the third correct pull opens the door and triggers an ambush. An
 * open door left unattended eventually rises again, which drains the basins and reshuffles the
 * order.
 */
package com.jalmerel.newgrange;

import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.scarlet.ScarletMission;
import com.jalmerel.scarlet.ScarletWorldData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.world.StructureLocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/** Behaviour of the tomb: where it stands, its bespoke machinery. */
public final class NewgrangeTomb {
    /**
     * Structure id looked up in the structure registry by where.
     */
    public static final ResourceLocation STRUCTURE = ResourceLocation.fromNamespaceAndPath("huntik", "newgrange_passage_tomb");
    /**
     * Ticks between door steps, so a full three-row sink or rise takes at least 36 ticks.
     */
    private static final int MOVE_TICKS = 12;
    /**
     * Ticks after openedAt before a reseal is allowed. Because reseal is only checked every 100
     * ticks and only when nobody is near, the actual reseal can come later.
     */
    private static final long RESEAL_AFTER = 6000L;
    /**
     * Radius in blocks around the door centre, compared squared (3136) in anyoneNear.
     */
    private static final double NEAR = 56.0;

    private NewgrangeTomb() { }

    /**
     * Returns 0 when the structure is unregistered or the player is not within any of its pieces.
     * Returns 2 inside a NewgrangePiece box (local x 14..38, y 1..17, z 10..48) where the sky is
     * not visible. Returns 1 anywhere else in the structure. For example, local (20, 5, 30) under
     * the mound gives 2, while the same spot with open sky gives 1.
     */
    public static int where(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(STRUCTURE);
        if (structure == null) {
            return 0;
        }
        BlockPos pos = player.blockPosition();
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        // A missing or invalid start means the player is outside the tomb entirely.
        if (start == null || !start.isValid()) {
            return 0;
        }
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof NewgrangePiece stones) {
                BlockPos local = pos.subtract(stones.origin());
                // The canSeeSky test excludes open-air spots that happen to fall inside the inner
                // box.
                if (local.getX() >= 14 && local.getX() <= 38
                        && local.getY() >= 1 && local.getY() <= 17
                        && local.getZ() >= 10 && local.getZ() <= 48
                        && !level.canSeeSky(pos)) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * The tomb owning the spot, found by its core block entity. Only chunks
     * that are already loaded are searched.
     */
    @Nullable
    public static NgCoreBlock.Entity core(ServerLevel level, BlockPos pos) {
        // Scans a 7 by 7 square of chunks centred on the chunk of pos (coordinate >> 4), three
        // chunks either way. Unloaded chunks are skipped, so no chunk is loaded by this search.
        // The first core whose box contains pos wins.
        for (int cx = (pos.getX() >> 4) - 3; cx <= (pos.getX() >> 4) + 3; cx++) {
            for (int cz = (pos.getZ() >> 4) - 3; cz <= (pos.getZ() >> 4) + 3; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                for (var blockEntity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (blockEntity instanceof NgCoreBlock.Entity core) {
                        BlockPos local = pos.subtract(core.origin());
                        // The core's box is 52 by 24 by 56 from its origin, with exclusive upper
                        // bounds: local (51, 23, 55) matches, but (52, 0, 0) does not.
                        if (local.getX() >= 0 && local.getX() < 52
                                && local.getY() >= 0 && local.getY() < 24
                                && local.getZ() >= 0 && local.getZ() < 56) {
                            return core;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The core's per-tick work: moving the door, waiting reseal. */
    static void tick(ServerLevel level, NgCoreBlock.Entity core) {
        // awake starts false, so the first tick assigns a spiral order. After that, this block is
        // skipped for as long as awake stays true.
        if (!core.awake) {
            core.awake = true;
            shuffle(level, core);
            core.changed();
        }
        // While the door is moving, only every MOVE_TICKS-th tick calls step, and the reseal check
        // is skipped. If a rising step is blocked, moving stays -1 and the step is retried after
        // another twelve ticks.
        if (core.moving != 0) {
            if (++core.moveTimer < MOVE_TICKS) {
                return;
            }
            core.moveTimer = 0;
            step(level, core);
            return;
        }
        // Example: a door opened at tick 1000 first qualifies at 7100, because 7000 - 1000 is not
        // greater than 6000.
        if (core.open && level.getGameTime() % 100 == 0
                && level.getGameTime() - core.openedAt > RESEAL_AFTER
                && !anyoneNear(level, core)) {
            // Nobody is around any more: raise the door and seal the tomb again.
            core.moving = -1;
            core.changed();
        }
    }

    /**
     * Seeds a java.util.Random from level.random so the permutation follows the level's random
     * source. core.spirals is always updated. A carving is only rewritten while its block is still
     * a carving, so a replaced carving silently keeps no record.
     */
    private static void shuffle(ServerLevel level, NgCoreBlock.Entity core) {
        // Give the sluices the spiral counts 1..3 in random order and show them on the carvings.
        List<Integer> spirals = new ArrayList<>(List.of(1, 2, 3));
        Collections.shuffle(spirals, new Random(level.random.nextLong()));
        BlockPos origin = core.origin();
        for (int sluice = 0; sluice < 3; sluice++) {
            core.spirals[sluice] = spirals.get(sluice);
            BlockPos pos = origin.offset(NewgrangePiece.CARVINGS[sluice]);
            BlockState state = level.getBlockState(pos);
            if (state.is(NewgrangeRegistry.CARVING.get())) {
                level.setBlock(pos, state.setValue(NgCarvingBlock.SPIRALS, spirals.get(sluice)), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Looks at every player in the level except spectators. Distance is measured to the
     * block-centred point at local (26, 8, 26).
     */
    private static boolean anyoneNear(ServerLevel level, NgCoreBlock.Entity core) {
        BlockPos doorCenter = core.origin().offset(26, 8, 26);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(
                    doorCenter.getX() + 0.5, doorCenter.getY(), doorCenter.getZ() + 0.5) < NEAR * NEAR) {
                return true;
            }
        }
        return false;
    }

    /** One step of the slab sinking (moving > 0) or rising back. */
    private static void step(ServerLevel level, NgCoreBlock.Entity core) {
        BlockPos o = core.origin();
        BlockState door = NewgrangeRegistry.DOOR.get().defaultBlockState();
        BlockState stone = NewgrangeRegistry.ORTHOSTAT.get().defaultBlockState();
        // Local y of the passage floor. When shut, the slab fills x 26..28 at z 15 in rows floorY
        // to floorY + 2. sunk counts the rows lowered so far, from 0 to 3.
        int floorY = 9;
        if (core.moving > 0) {
            // Sinking: the top row clears and the slab reappears one block lower.
            for (int x = 26; x <= 28; x++) {
                // Sinking trace: sunk 0 clears y 11 and places door at 8, sunk 1 clears 10 and
                // places 7, sunk 2 clears 9 and places 6. After three steps the doorway rows 9..11
                // are open and the slab sits at 6..8.
                level.setBlock(o.offset(x, floorY + 2 - core.sunk, 15), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(o.offset(x, floorY - 1 - core.sunk, 15), door, Block.UPDATE_ALL);
            }
            core.sunk++;
            // moving drops to 0 with open still true, so tick moves on to the reseal check.
            if (core.sunk >= 3) {
                core.moving = 0;
            }
        } else {
            // Rising: refuse to crush anyone standing in the doorway.
            BlockPos passage = o.offset(26, floorY, 15);
            // This box covers local x 26..29, y 9..12, z 15..16, which is exactly the three by
            // three doorway. Any living entity, mobs included, halts the rise.
            AABB column = new AABB(passage.getX(), passage.getY(), passage.getZ(),
                    passage.getX() + 3, passage.getY() + 3, passage.getZ() + 1);
            if (!level.getEntitiesOfClass(LivingEntity.class, column).isEmpty()) {
                return;     // try again next interval
            }
            for (int x = 26; x <= 28; x++) {
                // Rising trace: sunk 3 places door at 9 and orthostat at 6, then sunk 2 uses 10
                // and 7, then sunk 1 uses 11 and 8. The slab ends at 9..11 with stone filling its
                // old rows.
                level.setBlock(o.offset(x, floorY + 3 - core.sunk, 15), door, Block.UPDATE_ALL);
                level.setBlock(o.offset(x, floorY - core.sunk, 15), stone, Block.UPDATE_ALL);
            }
            core.sunk--;
            if (core.sunk <= 0) {
                core.sunk = 0;
                core.moving = 0;
                core.open = false;
                // drain runs before shuffle, so the basins are emptied and the carvings then show
                // the new order for the next attempt.
                drain(level, core);
                shuffle(level, core);   // a sealed stone forgets the route
            }
        }
        BlockPos center = o.offset(27, floorY + 1, 15);
        // Sound, smoke and changed() happen on every completed step, but not when a blocked rise
        // returns early.
        level.playSound(null, center, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0F, 0.5F);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 4, 1.0, 0.6, 0.2, 0.01);
        core.changed();
    }

    /**
     * Opens the door by hand from outside, bypassing the puzzle. A player at or beyond the door
     * line (origin z + 15) counts as inside and is refused. A door that is already sinking or
     * fully sunk is left alone. A rising door (moving -1) is reversed: it sinks again from its
     * current sunk, and openedAt restarts the reseal wait.
     */
    public static void pushDoor(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        NgCoreBlock.Entity core = core(level, clicked);
        if (core == null) {
            return;
        }
        BlockPos o = core.origin();
        if (player.getZ() >= o.getZ() + 15) {
            // The stone never opens from within.
            player.displayClientMessage(Component.translatable("message.huntik.newgrange.door.shut"), true);
            return;
        }
        if (core.moving > 0 || core.sunk >= 3) {
            return;
        }
        core.open = true;
        core.moving = 1;
        core.moveTimer = 0;
        core.openedAt = level.getGameTime();
        core.changed();
        player.displayClientMessage(Component.translatable("message.huntik.newgrange.door.pushed"), true);
    }

    /**
     * Only a click exactly on one of the three SLUICES positions counts. filled is a bitmask with
     * bit s set for sluice s, so sluices 0 and 2 filled gives 0b101, or 5. next is the spiral
     * count expected next, from 1 to 3.
     */
    public static void pullSluice(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        NgCoreBlock.Entity core = core(level, clicked);
        if (core == null) {
            return;
        }
        BlockPos o = core.origin();
        int sluice = -1;
        for (int s = 0; s < 3; s++) {
            if (o.offset(NewgrangePiece.SLUICES[s]).equals(clicked)) {
                sluice = s;
            }
        }
        if (sluice < 0) {
            return;
        }
        if (core.open || core.moving != 0) {
            player.displayClientMessage(Component.translatable("message.huntik.newgrange.flowing"), true);
            return;
        }
        if ((core.filled & (1 << sluice)) != 0) {
            player.displayClientMessage(Component.translatable("message.huntik.newgrange.already_full"), true);
            return;
        }
        // The sluice opens visibly even on a wrong pull; drain closes it again straight away.
        setSluice(level, o, sluice, true);
        level.playSound(null, clicked, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1f, 0.6f);
        if (core.spirals[sluice] == core.next) {
            flow(level, o, sluice, true);
            core.filled |= 1 << sluice;
            core.next++;
            level.playSound(null, o.offset(NewgrangePiece.BASINS[sluice]),
                    SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 0.8f);
            // After the third correct pull next becomes 4, which triggers solve.
            if (core.next > 3) {
                solve(level, core);
            } else {
                player.displayClientMessage(
                        Component.translatable("message.huntik.newgrange.filled", core.next - 1), true);
            }
        } else {
            // A pull out of order drains every basin and starts the sequence over.
            drain(level, core);
            level.playSound(null, clicked, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1f, 0.5f);
            player.displayClientMessage(
                    Component.translatable("message.huntik.newgrange.wrong"), false);
        }
        core.changed();
    }

    /**
     * Only rewrites the block while it is still a sluice, using full updates.
     */
    private static void setSluice(ServerLevel level, BlockPos o, int sluice, boolean open) {
        BlockPos pos = o.offset(NewgrangePiece.SLUICES[sluice]);
        BlockState state = level.getBlockState(pos);
        if (state.is(NewgrangeRegistry.SLUICE.get())) {
            level.setBlock(pos, state.setValue(NgSluiceBlock.OPEN, open), Block.UPDATE_ALL);
        }
    }

    /**
     * Sets FLOWING on each channel block of this sluice and FILLED on its basin. Positions holding
     * some other block are skipped.
     */
    private static void flow(ServerLevel level, BlockPos o, int sluice, boolean flowing) {
        for (BlockPos offset : NewgrangePiece.channel(sluice)) {
            BlockPos pos = o.offset(offset);
            BlockState state = level.getBlockState(pos);
            if (state.is(NewgrangeRegistry.CHANNEL.get())) {
                level.setBlock(pos, state.setValue(NgChannelBlock.FLOWING, flowing), Block.UPDATE_ALL);
            }
        }
        BlockPos basin = o.offset(NewgrangePiece.BASINS[sluice]);
        BlockState state = level.getBlockState(basin);
        if (state.is(NewgrangeRegistry.BASIN.get())) {
            level.setBlock(basin, state.setValue(NgBasinBlock.FILLED, flowing), Block.UPDATE_ALL);
        }
    }

    /**
     * Shared by a wrong pull and by reseal. It closes all three sluices and dries their channels
     * and basins, then restarts the sequence at 1.
     */
    private static void drain(ServerLevel level, NgCoreBlock.Entity core) {
        BlockPos o = core.origin();
        for (int s = 0; s < 3; s++) {
            flow(level, o, s, false);
            setSluice(level, o, s, false);
        }
        core.filled = 0;
        core.next = 1;
        core.changed();
    }

    /**
     * Opens the door the same way pushDoor does. Then, for each player within 48 blocks (squared
     * 2304) of the room point, spectators included, it records the discovery, shows the message
     * and advances quests.
     */
    private static void solve(ServerLevel level, NgCoreBlock.Entity core) {
        // Start sinking the door and tell everyone close enough.
        core.open = true;
        core.moving = 1;
        core.moveTimer = 0;
        core.openedAt = level.getGameTime();
        BlockPos room = core.origin().offset(26, 9, 26);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(room.getX(), room.getY(), room.getZ()) < 48 * 48) {
                DiscoveryService.discover(player, "huntik:newgrange/mechanism_solved");
                player.displayClientMessage(
                        Component.translatable("message.huntik.newgrange.solved"), false);
                QuestService.tick(player);
            }
        }
        ambush(level, core);
    }

    /** The Organization arrives the instant the chamber opens. */
    private static void ambush(ServerLevel level, NgCoreBlock.Entity core) {
        BlockPos o = core.origin();
        // The search box extends the 52 by 56 footprint by 16 blocks on each horizontal side and
        // spans from 8 below to 40 above the origin.
        AABB near = new AABB(o.getX() - 16, o.getY() - 8, o.getZ() - 16,
                o.getX() + 52 + 16, o.getY() + 40, o.getZ() + 56 + 16);
        int present = level.getEntitiesOfClass(SeekerNpcEntity.class, near,
                seeker -> seeker.isAlive() && seeker.faction() == SeekerFaction.ORGANIZATION).size();
        List<EntityType<? extends SeekerNpcEntity>> spawn = List.of(
                ModNpcEntities.ENFORCER_SUIT.get(),
                ModNpcEntities.ORGANIZATION_SUIT.get(),
                ModNpcEntities.ORGANIZATION_SUIT.get());
        // The target is the nearest player within 64 blocks of the room centre who is neither a
        // spectator nor in creative mode. When there is none, the seekers spawn without a target
        // and no message is shown.
        ServerPlayer target = level.getNearestPlayer(o.getX() + 26.5, o.getY() + 9, o.getZ() + 26.5, 64.0,
                p -> !((ServerPlayer) p).isSpectator() && !((ServerPlayer) p).isCreative()) instanceof ServerPlayer nearest ? nearest : null;
        // Live Organization seekers already present count towards a cap of three. With one
        // present, only the enforcer and one suit spawn. Because continue still runs the update
        // clause, a failed create also uses up a slot.
        for (int i = 0; i < spawn.size() && present < 3; i++, present++) {
            SeekerNpcEntity seeker = spawn.get(i).create(level);
            if (seeker == null) {
                continue;
            }
            BlockPos pos = o.offset(NewgrangePiece.AMBUSH[i]);
            seeker.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 180f, 0f);
            seeker.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    MobSpawnType.EVENT, null);
            // Marks the spawned seekers as persistent, so they do not despawn when players move
            // away.
            seeker.setPersistenceRequired();
            if (target != null) {
                seeker.setTarget(target);
            }
            level.addFreshEntity(seeker);
        }
        if (target != null) {
            target.displayClientMessage(
                    Component.translatable("message.huntik.newgrange.ambush"), false);
        }
    }

    /**
     * Refuses while a core is found and the tomb is shut, meaning not open and sunk 0. When no
     * core is found, that check is skipped. When ScarletMission.recoveredAmulet returns an id, the
     * player either still has it and is refused, or must pass confirmRecall. Only then is that
     * amulet voided and unbonded before a new one is issued.
     */
    public static void takeAmulet(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        NgCoreBlock.Entity core = core(level, clicked);
        // The amulet cannot be taken while the tomb is sealed.
        if (core != null && !core.open && core.sunk == 0) {
            player.displayClientMessage(Component.translatable("message.huntik.newgrange.stone.sealed"), true);
            return;
        }
        if (ScarletMission.chosen(player)) {
            player.displayClientMessage(Component.translatable("message.huntik.newgrange.stone.silent"), true);
            return;
        }
        ScarletWorldData data = ScarletWorldData.get(level.getServer());
        UUID lost = ScarletMission.recoveredAmulet(player);
        if (lost != null) {
            if (ScarletMission.stillHas(player, lost)) {
                player.displayClientMessage(Component.translatable("message.huntik.newgrange.stone.have"), true);
                return;
            }
            if (!ScarletMission.confirmRecall(player)) {
                player.displayClientMessage(Component.translatable("message.huntik.newgrange.stone.recall"), false);
                return;
            }
            data.voidAmulet(lost);
            SeekerManager.removeBondedAmulet(player, lost);
        }
        var amulet = ScarletMission.issueAmulet(player);
        DiscoveryService.discover(player, "huntik:newgrange/mechanism_solved");
        // Falls back to dropping the item at the player when the inventory cannot take it.
        if (!player.getInventory().add(amulet)) {
            player.drop(amulet, false);
        }
        player.displayClientMessage(Component.translatable("message.huntik.newgrange.stone.taken"), false);
        level.playSound(null, clicked, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1f, 0.8f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                clicked.getX() + 0.5, clicked.getY() + 1.0, clicked.getZ() + 0.5,
                16, 0.4, 0.3, 0.4, 0.05);
        // Records the structure deed for this position, then advances quests.
        StructureLocks.deedDone(level, clicked, "newgrange_passage_tomb");
        QuestService.tick(player);
    }
}
