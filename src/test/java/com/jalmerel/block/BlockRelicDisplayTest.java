/*
 * TempleOfThor.placeMjolnir puts a relic display holding Mjolnir at a spot tied to a temple UUID.
 * Using that display with an empty hand gives the hammer to the player, empties the display and
 * marks the temple claimed in the level. A fresh random UUID keeps this claim apart from any other
 * temple in the same level.
 */
package com.jalmerel.block;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.artifact.mjolnir.TempleOfThor;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.registry.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Taking a relic off its display gives it to the player and marks the temple claimed. */
class BlockRelicDisplayTest {
    private final Host host = Host.start();
    private final ServerPlayer player = host.player();
    private final ServerLevel level = host.overworld();

    private InteractionResult use(BlockPos pos) {
        return level.getBlockState(pos).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void takingTheTempleHammerClaimsTheTemple() {
        BlockPos at = new BlockPos(9020, 1, 9000);
        UUID temple = UUID.randomUUID();
        // An empty hand makes the use a plain take.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            assertTrue(TempleOfThor.placeMjolnir(level, at, Direction.NORTH, temple));
            assertFalse(TempleOfThor.claimed(level, temple));
            // Taking the relic returns CONSUME; the same use on the emptied display returns PASS.
            assertEquals(InteractionResult.CONSUME, use(at));
            assertTrue(TempleOfThor.claimed(level, temple));
            assertFalse(((RelicDisplayBlockEntity) level.getBlockEntity(at)).hasRelic());
            assertTrue(player.getInventory().contains(s -> s.is(ModItems.MJOLNIR.get())));
            // The emptied display does nothing more.
            assertEquals(InteractionResult.PASS, use(at));
        } finally {
            // Clears the hammer from the inventory and removes the display even if an assertion
            // fails.
            player.getInventory().clearContent();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
