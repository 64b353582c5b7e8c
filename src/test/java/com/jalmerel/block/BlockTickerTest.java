/*
 * Drives block entity tickers and load hooks by placing blocks, advancing ticks with host.tick,
 * and then checking block state, player health, chat, spawned entities or shared lookups. The Thor
 * plate is checked on its warn and strike timing. The Tao door is checked for its hint, for
 * calling Sophie to a crowned player waiting in the King's zone, and for becoming solved once
 * opened. The Quatrain Stone is checked for being listed in ProphecySources after one tick and
 * unlisted as soon as it is removed. The Nostradamus core is checked for creating an observatory
 * record with three guardians, and the Rassimov marker for staying put with no player in the
 * chamber.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.block.entity.TaoDoorBlockEntity;
import com.jalmerel.block.entity.ThorTrialStepBlockEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.nostradamus.NostradamusRegistry;
import com.jalmerel.nostradamus.NostradamusTowerPiece;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.prophecy.ProphecySources;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The block entity tickers and load hooks: the Thor trial plate, the Tao door, the Quatrain Stone, the Nostradamus core and the Rassimov marker. */
class BlockTickerTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();
    private final Vec3 start = player.position();
    private final float startYaw = player.getYRot();

    @AfterEach
    void putPlayerBack() {
        player.moveTo(start.x, start.y, start.z, startYaw, 0.0F);
    }

    @Test
    void thorPlateChargesThenStrikesWhoeverStandsOnIt() {
        BlockPos at = new BlockPos(9040, 1, 9000);
        level.setBlock(at, ModBlocks.THOR_TRIAL_STEP.get().defaultBlockState(), 3);
        ThorTrialStepBlockEntity plate = (ThorTrialStepBlockEntity) level.getBlockEntity(at);
        // The cycle reads gameTime + phase at each tick; this puts the next tick at phase 0.
        plate.setPhase((int) -(level.getGameTime() + 1));
        // The player stands on top of the plate, one block above it.
        player.moveTo(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 0.0F, 0.0F);
        // Starting at full health means any damage from the strike shows up.
        player.setHealth(player.getMaxHealth());
        try {
            // WARN_AT + 1 ticks reach the warn phase: the plate is CHARGED but has not struck yet.
            host.tick(ThorTrialStepBlockEntity.WARN_AT + 1);
            assertTrue(level.getBlockState(at).getValue(ThorTrialStepBlock.CHARGED));
            assertEquals(player.getMaxHealth(), player.getHealth());
            // The remaining STRIKE_AT - WARN_AT ticks reach the strike, and the tick after that
            // clears CHARGED.
            host.tick(ThorTrialStepBlockEntity.STRIKE_AT - ThorTrialStepBlockEntity.WARN_AT);
            assertTrue(player.getHealth() < player.getMaxHealth());
            host.tick(1);
            assertFalse(level.getBlockState(at).getValue(ThorTrialStepBlock.CHARGED));
        } finally {
            player.setHealth(player.getMaxHealth());
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void taoDoorHintsTheKingAndCallsSophieWhenHeWaitsAlone() {
        BlockPos at = new BlockPos(9050, 1, 9000); // faces south: the King's (right-hand) zone lies east
        level.setBlock(at, ModBlocks.TAO_DOOR.get().defaultBlockState(), 3);
        TaoDoorBlockEntity door = (TaoDoorBlockEntity) level.getBlockEntity(at);
        // The full Solomon set is equipped, and the door's hint and summon are tested with it on.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.SOLOMON_CROWN.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.SOLOMON_RAIMENT.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.SOLOMON_ROBES.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SOLOMON_SANDALS.get()));
        // This puts the player 2.5 blocks east and 3.5 blocks south of the door, which
        // inZone(player, false) confirms is the King's zone.
        player.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 3.5, 0.0F, 0.0F);
        player.receivedMessages().clear();
        // The 32-block box is used both to count Sophie and to remove any seeker NPCs afterwards.
        AABB around = new AABB(at).inflate(32);
        try {
            assertTrue(door.inZone(player, false));
            // Over 130 ticks the hint is sent exactly once, Sophie's arrival message appears, and
            // exactly one Sophie exists.
            host.tick(130);
            var messages = player.receivedMessages().stream().map(Component::getString).toList();
            assertEquals(1, messages.stream().filter("message.huntik.tao_door.hint"::equals).count());
            assertTrue(messages.stream().anyMatch(m -> m.startsWith("message.huntik.tao_vault.sophie_arrives")), messages.toString());
            assertEquals(1, level.getEntitiesOfClass(SeekerNpcEntity.class, around, SeekerNpcEntity::isSophie).size());
            assertFalse(door.isSolved());
            // A door that is open reports solved on its next tick.
            level.setBlock(at, level.getBlockState(at).setValue(TaoDoorBlock.OPEN, true), 3);
            host.tick(1);
            assertTrue(door.isSolved());
        } finally {
            level.getEntitiesOfClass(SeekerNpcEntity.class, around, e -> true).forEach(e -> e.discard());
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void quatrainStoneIsListedOnceLoadedAndUnlistedWhenRemoved() {
        BlockPos at = new BlockPos(9060, 1, 9000);
        level.setBlock(at, ModBlocks.QUATRAIN_STONE.get().defaultBlockState(), 3);
        host.tick(1);
        // Within radius 4 the list holds only this stone, and only after one tick has run.
        assertEquals(java.util.List.of(at), ProphecySources.near(level, Vec3.atCenterOf(at), 4));
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        // Removing the block unlists the stone at once, with no tick in between.
        assertTrue(ProphecySources.near(level, Vec3.atCenterOf(at), 4).isEmpty());
    }

    @Test
    void nostradamusCoreWakesItsTowerOnItsFirstTick() {
        BlockPos at = new BlockPos(9070, 1, 9000);
        // The tower origin is the core's position minus CORE, and the observatory id is built from
        // the origin's coordinates, not the core's.
        BlockPos zero = at.subtract(NostradamusTowerPiece.CORE);
        level.setBlock(at, NostradamusRegistry.OBSERVATORY_CORE.get().defaultBlockState(), 3);
        try {
            host.tick(1);
            var observatory = NostradamusObservatory.get(level)
                    .byId("nostradamus_tower@" + zero.getX() + "," + zero.getY() + "," + zero.getZ());
            assertNotNull(observatory);
            // The core's first tick records the tower with three guardians; the finally block
            // removes any TitanEntity within 32 blocks.
            assertEquals(3, observatory.guardians.size());
        } finally {
            level.getEntitiesOfClass(TitanEntity.class, new AABB(at).inflate(32), e -> true).forEach(e -> e.discard());
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void rassimovMarkerWaitsForAPlayerInTheChamber() {
        BlockPos at = new BlockPos(9080, 1, 9000);
        level.setBlock(at, LancelotRegistry.RASSIMOV_MARKER.get().defaultBlockState(), 3);
        try {
            // After 40 ticks with no player in the chamber, the marker block is still in place.
            host.tick(40);
            assertTrue(level.getBlockState(at).is(LancelotRegistry.RASSIMOV_MARKER.get()));
        } finally {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
