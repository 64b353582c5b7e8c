/*
 * Places themed puzzle blocks at far-off coordinates, uses them with an empty hand, and checks the
 * chat keys, block entity data or block state that result. use() clears the player's messages
 * before each interaction, so the returned list holds only that interaction's messages. core()
 * reads a block entity's saved NBT, which is how the Newgrange test sees its Open, Moving and Sunk
 * values. The tests also cover a Lock placed from its item facing the player, and a Klaus front
 * door that turns HOT on its own after a fixed number of ticks. Each test removes its blocks in
 * finally.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.atlantis.AtlantisRegistry;
import com.jalmerel.klaus.KlausDoorBlock;
import com.jalmerel.klaus.KlausRegistry;
import com.jalmerel.nefertiti.NefertitiRegistry;
import com.jalmerel.newgrange.NewgrangePiece;
import com.jalmerel.newgrange.NewgrangeRegistry;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Themed puzzle blocks whose use calls their event code, and a placed decorative lock. */
class BlockPuzzleTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();
    private final Vec3 start = player.position();
    private final float startYaw = player.getYRot();

    @AfterEach
    void putPlayerBack() {
        player.moveTo(start.x, start.y, start.z, startYaw, 0.0F);
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private List<String> use(BlockPos pos) {
        // Clearing first keeps older messages out of the list this call returns.
        player.receivedMessages().clear();
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        return player.receivedMessages().stream().map(Component::getString).toList();
    }

    private CompoundTag core(BlockPos pos) {
        // Saves the block entity without its id and position and returns the tag; if no block
        // entity is at pos, getBlockEntity returns null and this throws.
        return level.getBlockEntity(pos).saveWithoutMetadata(level.registryAccess());
    }

    @Test
    void newgrangeDoorSinksWhenPushedFromOutsideOnly() {
        BlockPos origin = new BlockPos(9200, 0, 9200);
        // The core and the door are placed at their layout offsets from one origin, so they stand
        // in the same relation as in a generated tomb.
        BlockPos core = origin.offset(NewgrangePiece.CORE);
        BlockPos door = origin.offset(NewgrangePiece.DOOR_X0, NewgrangePiece.DOOR_Y0, NewgrangePiece.DOOR_Z);
        level.setBlock(core, NewgrangeRegistry.CORE.get().defaultBlockState(), 3);
        level.setBlock(door, NewgrangeRegistry.DOOR.get().defaultBlockState(), 3);
        try {
            // At z + 1.5 the player is south of the door, inside the tomb, and the push is refused
            // with door.shut while Open stays false.
            player.moveTo(door.getX() + 0.5, door.getY(), door.getZ() + 1.5, 0.0F, 0.0F); // inside the tomb
            assertEquals(List.of("message.huntik.newgrange.door.shut"), use(door));
            assertFalse(core(core).getBoolean("Open"));

            // At z - 1.5 the player is on the outer side, so the push works.
            player.moveTo(door.getX() + 0.5, door.getY(), door.getZ() - 1.5, 0.0F, 0.0F);
            assertEquals(List.of("message.huntik.newgrange.door.pushed"), use(door));
            assertTrue(core(core).getBoolean("Open"));
            // Right after the push, Moving reads 1.
            assertEquals(1, core(core).getInt("Moving"));
            // After 80 ticks, Sunk reads 3 and the door block is gone.
            host.tick(80);
            assertEquals(3, core(core).getInt("Sunk"));
            assertTrue(level.getBlockState(door).isAir());
        } finally {
            level.setBlock(core, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(door, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void throneAndObeliskDoNothingOutsideTheirSites() {
        // Neither block sits at its Atlantis or Nefertiti site here, so using them sends no
        // messages.
        BlockPos throne = new BlockPos(9210, 1, 9000), obelisk = new BlockPos(9212, 1, 9000);
        level.setBlock(throne, AtlantisRegistry.THRONE.get().defaultBlockState(), 3);
        level.setBlock(obelisk, NefertitiRegistry.OBELISK.get().defaultBlockState(), 3);
        try {
            assertEquals(List.of(), use(throne));
            // The throne use must not set this progress flag when it happens away from the site.
            assertFalse(AtlantisRegistry.progress(player).has(4));
            assertEquals(List.of(), use(obelisk));
        } finally {
            level.setBlock(throne, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(obelisk, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void placedLockFacesThePlayer() {
        BlockPos floor = new BlockPos(9220, 0, 9000);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // Yaw 90 looks west, and the player stands 3.5 blocks east of the floor's centre, so the
        // lock facing EAST points back at the player.
        player.moveTo(floor.getX() + 3.5, 1, floor.getZ() + 0.5, 90.0F, 0.0F); // looking west
        // A stack of 2 shows that placing uses exactly one item, leaving 1.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOCK.get(), 2));
        try {
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(floor)));
            assertEquals(Direction.EAST, level.getBlockState(floor.above()).getValue(LockBlock.FACING));
            assertTrue(level.getBlockState(floor.above()).is(ModBlocks.LOCK.get()));
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void klausDoorHeatsUpOnItsOwnOnceItIsPlaced() {
        BlockPos at = new BlockPos(9300, 1, 9200);
        BlockState door = KlausRegistry.FRONT_DOOR.get().defaultBlockState();
        level.setBlock(at, door, 3);
        // Both halves of the door are set, the upper one with HALF set to UPPER, so that the check
        // covers each half turning hot.
        level.setBlock(at.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        try {
            // One tick short of REHEAT_TICKS the door is still cold, and the next tick turns both
            // halves HOT, which pins the exact tick.
            host.tick(KlausDoorBlock.REHEAT_TICKS - 1);
            assertFalse(level.getBlockState(at).getValue(KlausDoorBlock.HOT));
            host.tick(1);
            assertTrue(level.getBlockState(at).getValue(KlausDoorBlock.HOT));
            assertTrue(level.getBlockState(at.above()).getValue(KlausDoorBlock.HOT));
        } finally {
            level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
