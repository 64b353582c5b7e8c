/*
 * On a server-side use, walks weights 1 to 3. For each weight, it gives the player one deben stone
 * of that weight if the inventory does not already contain one, dropping it at the player when the
 * inventory is full. A sound plays if any stone was given. The client only reports the
 * interaction.
 */
package com.jalmerel.nefertiti;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The bowl of deben stones beside the balance. Each use takes one stone of each weight (1, 2 and 3)
 * that the player does not already carry, so the balance can always be tried.
 */
public final class BowlOfStonesBlock extends Block {
    /**
     * A low bowl, 12 sixteenths wide and 6 high, inset by 2 on each side.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 6, 14);

    public BowlOfStonesBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide) {
            // Tracks whether any stone was handed out, so the sound plays only then.
            boolean took = false;
            // Weights 1, 2 and 3 are fetched from NefertitiRegistry.deben one at a time.
            for (int weight = 1; weight <= 3; weight++) {
                DebenStoneItem stone = NefertitiRegistry.deben(weight);
                // A weight already in the inventory is skipped, so repeated uses do not pile up
                // stones.
                if (!player.getInventory().contains(new ItemStack(stone))) {
                    ItemStack stack = new ItemStack(stone);
                    // If add cannot fit the stone, it is dropped at the player instead.
                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }
                    // Set whether the stone went into the inventory or was dropped.
                    took = true;
                }
            }
            if (took) {
                // With a null player, the sound is sent to every nearby player, the user included.
                level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.8F, 1.2F);
            }
        }
        // Success on the client swings the hand; the server returns consume.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
