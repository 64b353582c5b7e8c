/*
 * Holds an invisible marker that spawns a Rassimov NPC once a player reaches the chamber, then
 * removes itself. The block has no render, shape or collision and exists to carry a Marker block
 * entity. On the server, that entity checks once a second for a non-spectator player in range whom
 * LancelotGallery.inChamber accepts. It then spawns and tags the NPC facing FACING, records the
 * first AMULET_CONSOLE found nearby, and replaces itself with air.
 */
package com.jalmerel.lancelot;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModNpcEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RassimovMarkerBlock extends BaseEntityBlock {

    public static final MapCodec<RassimovMarkerBlock> CODEC = simpleCodec(RassimovMarkerBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public RassimovMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Without a getStateForPlacement override, a hand-placed marker keeps this EAST facing,
        // and that value becomes the NPC's yaw.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE draws nothing, so only the spawned NPC is seen.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Marker(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null
                : createTickerHelper(type, LancelotRegistry.RASSIMOV_MARKER_BE.get(), Marker::tick);
    }

    public static final class Marker extends BlockEntity {

        public Marker(BlockPos pos, BlockState state) {
            super(LancelotRegistry.RASSIMOV_MARKER_BE.get(), pos, state);
        }

        static void tick(Level level, BlockPos pos, BlockState state, Marker be) {
            // Runs only on game ticks divisible by 20, once a second at the normal rate.
            if (!(level instanceof ServerLevel sl) || level.getGameTime() % 20 != 0) {
                return;
            }
            // The search reaches 24 blocks sideways and 16 up or down, and the player must also
            // pass LancelotGallery.inChamber.
            if (sl.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(pos).inflate(24, 16, 24),
                    p -> !p.isSpectator() && LancelotGallery.inChamber(sl, p.blockPosition())).isEmpty()) {
                return;
            }
            SeekerNpcEntity npc = ModNpcEntities.RASSIMOV.get().create(sl);
            // If no entity is created, nothing changes and the marker tries again a second later.
            if (npc == null) {
                return;
            }
            float yaw = state.getValue(RassimovMarkerBlock.FACING).toYRot();
            // Centres the NPC on the block with its feet at the block's y, and uses one yaw for
            // head and body so it spawns facing FACING.
            npc.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
            npc.setYHeadRot(yaw);
            npc.setYBodyRot(yaw);
            npc.getPersistentData().putBoolean("huntik.lancelot_pendragon", true);
            npc.setPersistenceRequired();
            npc.finalizeSpawn(sl, sl.getCurrentDifficultyAt(pos),
                    MobSpawnType.STRUCTURE, null);
            // Writing the tag again after finalizeSpawn makes sure it is true once spawn setup has
            // run.
            npc.getPersistentData().putBoolean("huntik.lancelot_pendragon", true);
            // Scans 41 x 7 x 41 blocks and stores the first console found as a packed long. If no
            // console is found, the key is left unset.
            for (BlockPos c : BlockPos.betweenClosed(pos.offset(-20, -3, -20), pos.offset(20, 3, 20))) {
                if (sl.getBlockState(c).is(LancelotRegistry.AMULET_CONSOLE.get())) {
                    npc.getPersistentData().putLong("huntik.lancelot_cushion", c.asLong());
                    break;
                }
            }
            sl.addFreshEntity(npc);
            // Turning the marker into air removes its block entity and ticker, so each marker
            // spawns one NPC.
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
