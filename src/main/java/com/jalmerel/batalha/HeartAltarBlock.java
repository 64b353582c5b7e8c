/*
 * Gives each player a Hearthwarden amulet from this block, with the server deciding every use. On
 * the server, a right-click asks DiscoveryService.discover with a fixed key whether to hand it
 * over. A true result puts the amulet in the inventory, or drops it at the player's feet, then
 * plays a chime and a dust burst and shows a gold line. A false result shows only a grey "empty"
 * line. The block also has a fixed low outline that is the same for every state.
 */
package com.jalmerel.batalha;

import com.jalmerel.registry.ModItems;
import com.jalmerel.story.DiscoveryService;
import com.jalmerel.titan.TitanDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Altar that hands out the Hearthwarden amulet. The {@link DiscoveryService#discover discovery}
 * gate makes it a one-time gift per player; later uses only show a message.
 */
public final class HeartAltarBlock extends Block {

    /**
     * Key passed to DiscoveryService.discover on every use; that call's boolean result is the only
     * thing that picks between the gift branch and the empty branch.
     */
    public static final String RECEIVED = "huntik:batalha/hearthwarden_received";

    public HeartAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server-side player enters this block; on the client the method goes straight to
        // the return, so gifts and messages are decided once, by the server.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!DiscoveryService.discover(serverPlayer, RECEIVED)) {
                // The true argument shows the text on the action bar above the hotbar instead of
                // in chat.
                serverPlayer.displayClientMessage(
                        Component.translatable("message.huntik.batalha.altar_empty")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            } else {
                ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.HEARTHWARDEN));
                // Inventory.add returns false when the stack cannot be stored, for example when
                // the inventory is full; the amulet is then dropped at the player so the gift is
                // not lost.
                if (!serverPlayer.getInventory().add(amulet)) {
                    serverPlayer.drop(amulet, false);
                }
                // A null player sends the chime to everyone nearby, the user included; the
                // ServerLevel cast just below holds because this branch only runs for a
                // ServerPlayer, that is, on the server.
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.BLOCKS, 1.0f, 1.4f);
                ((ServerLevel) level).sendParticles(
                        new DustParticleOptions(new Vector3f(0.85f, 0.62f, 0.72f), 1.4f),
                        pos.getX() + 0.5, pos.getY() + 0.45, pos.getZ() + 0.5,
                        16, 0.25, 0.1, 0.25, 0.0);
                serverPlayer.displayClientMessage(
                        Component.translatable("message.huntik.batalha.altar_take")
                                .withStyle(ChatFormatting.GOLD), true);
            }
        }
        // Reports SUCCESS on the client and CONSUME on the server, so the hand swings and the
        // click goes no further on either side.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Box in sixteenths of a block: x 1..15, y 0..5.5, z 2..14, so about 0.875 wide, 0.34 tall and
     * 0.75 deep.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 2, 15, 5.5, 14);

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // One constant shape for every state; by default the collision shape is also taken from
        // here.
        return SHAPE;
    }
}
