/*
 * Handles a vault built from three blocks that talk only through their block-state properties.
 * Using the Key block on the server scans a box around it for relic drawers. If any drawer is
 * shut, all of them are opened, and every closed hatch close to the key is opened and given a
 * scheduled tick that shuts it again. If every drawer is already open, they are all closed. An
 * open drawer hands out its flask first and then its spear, one per click, clearing a flag for
 * each.
 */
package com.jalmerel.klaus;

import com.jalmerel.amazon.FacingShapeBlock;
import com.jalmerel.registry.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gold vault: relic drawers that hand out the green flask and the Spear of Vlad,
 * the Vault Key that opens or closes all nearby drawers, and hatches the key opens
 * for a short time.
 */
public final class KlausVaultBlocks {

    /** Hatch blocks within this radius (X/Z) of the key open together. */
    public static final int HATCH_REACH = 6;
    /** How far (X/Z) the Vault Key reaches to find the drawers. */
    public static final int DRAWER_REACH = 16;
    /** Hatch auto-close delay, in ticks. */
    public static final int HATCH_TICKS = 80;

    /**
     * Only a holder for the nested block classes, so it is never instantiated.
     */
    private KlausVaultBlocks() {}

    // ===== Relic drawer ========================================================

    /** A drawer holding relics; once opened by the key, right-click to take them one at a time. */
    public static final class RelicDrawer extends KlausShelfBlocks.Facing {
        public static final MapCodec<RelicDrawer> CODEC = simpleCodec(RelicDrawer::new);
        /**
         * OPEN is changed here only by Key, which never touches FLASK or SPEAR, so closing and
         * reopening a drawer does not restock it.
         */
        public static final BooleanProperty OPEN = BooleanProperty.create("open");
        public static final BooleanProperty FLASK = BooleanProperty.create("flask");
        public static final BooleanProperty SPEAR = BooleanProperty.create("spear");

        public RelicDrawer(BlockBehaviour.Properties props) {
            super(props);
            // A new drawer starts shut with both relics inside.
            registerDefaultState(this.stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                    .setValue(FLASK, true).setValue(SPEAR, true));
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, OPEN, FLASK, SPEAR);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // The client returns at once without changing anything; the server changes the state,
            // and flag 3 sends that change to clients.
            if (level.isClientSide) return InteractionResult.SUCCESS;
            // The checks run in a fixed order, so on an open, full drawer the first click gives
            // the flask, the second the spear, and the third reports it empty.
            if (!state.getValue(OPEN)) {
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_drawer_locked"), true);
            } else if (state.getValue(FLASK)) {
                ItemStack flask = new ItemStack(KlausRegistry.KLAUS_GREEN_FLASK.get());
                // If the item cannot be added to the inventory, it is dropped by the player
                // instead of being lost.
                if (!player.getInventory().add(flask)) player.drop(flask, false);
                level.setBlock(pos, state.setValue(FLASK, false), 3);
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1f, 0.8f);
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_flask")
                        .withStyle(ChatFormatting.GREEN), true);
            } else if (state.getValue(SPEAR)) {
                ItemStack spear = new ItemStack(ModItems.SPEAR_OF_VLAD.get());
                if (!player.getInventory().add(spear)) player.drop(spear, false);
                level.setBlock(pos, state.setValue(SPEAR, false), 3);
                level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.BLOCKS, 1f, 0.9f);
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_spear")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_drawer_empty"), true);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // About one animate tick in three while open; the 0.55 step puts the particle just
            // past the front face, e.g. facing south gives z + 1.05.
            if (state.getValue(OPEN) && random.nextInt(3) == 0) {
                Direction f = state.getValue(FACING);
                level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                        pos.getX() + 0.5 + f.getStepX() * 0.55, pos.getY() + 0.4 + random.nextDouble() * 0.3,
                        pos.getZ() + 0.5 + f.getStepZ() * 0.55, 0, 0.01, 0);
            }
        }
    }

    // ===== Vault hatch =========================================================

    /** Hatch the key opens; it closes again on its scheduled tick. */
    public static final class Hatch extends Block {
        public static final MapCodec<Hatch> CODEC = simpleCodec(Hatch::new);
        /**
         * Set to true only by Key, and back to false only by tick.
         */
        public static final BooleanProperty OPEN = BooleanProperty.create("open");

        public Hatch(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(this.stateDefinition.any().setValue(OPEN, false));
        }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(OPEN);
        }

        /**
         * Runs when the tick scheduled by Key comes due, HATCH_TICKS after the hatch opened.
         */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // A hatch that is already closed stays silent and unchanged.
            if (state.getValue(OPEN)) {
                level.setBlock(pos, state.setValue(OPEN, false), 3);
                level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.4f, 0.6f);
            }
        }
    }

    // ===== The Vault Key: toggles the drawers, opens the hatches ===============

    /** Right-click: find the relic drawers nearby. If any is shut, open them all and
     *  open every vault hatch nearby; otherwise close all drawers. */
    public static final class Key extends KlausShelfBlocks.Facing {
        public static final MapCodec<Key> CODEC = simpleCodec(Key::new);

        /**
         * Holds one rotation of the key shape for each horizontal facing, filled once in the
         * constructor, so getShape is a plain lookup.
         */
        private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

        public Key(BlockBehaviour.Properties props) {
            super(props);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                shapes.put(d, FacingShapeBlock.rotate(KlausShapes.VAULT_KEY, d));
            }
            registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }
        @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return shapes.get(s.getValue(FACING));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // The scan and scheduleTick need a ServerLevel; the client only reports success.
            if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
            // Scan from a little below the key up to well above it.
            BlockPos from = pos.offset(-DRAWER_REACH, -4, -DRAWER_REACH);
            BlockPos to = pos.offset(DRAWER_REACH, 12, DRAWER_REACH);

            // Collect the drawers.
            boolean open = false;
            List<BlockPos> drawers = new ArrayList<>();
            for (BlockPos sp : BlockPos.betweenClosed(from, to)) {
                BlockState at = sl.getBlockState(sp);
                if (at.getBlock() instanceof RelicDrawer) {
                    // betweenClosed yields one reused mutable position, so a copy must be stored,
                    // or every entry would end up holding the last position.
                    drawers.add(sp.immutable());
                    // The action is chosen by whether any drawer is shut: with three drawers and
                    // one shut, all three open; only when all are open does open stay false and
                    // all close.
                    if (!at.getValue(RelicDrawer.OPEN)) open = true;   // any still shut -> open them all
                }
            }
            // With no drawer in range, nothing changes: no sound plays and no hatch opens.
            if (drawers.isEmpty()) {
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_key_nothing"), true);
                return InteractionResult.SUCCESS;
            }

            // Open/close every drawer.
            for (BlockPos sp : drawers) {
                // The state is read again here so that setValue applies to the drawer as it
                // currently stands.
                BlockState at = sl.getBlockState(sp);
                sl.setBlock(sp, at.setValue(RelicDrawer.OPEN, open), 3);
            }
            sl.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6f, 1.6f);
            // The door sound plays only at the first drawer in scan order, not at each one.
            sl.playSound(null, drawers.get(0), open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0f, 0.8f);

            // When opening, also open the vault hatches around the key.
            if (open) {
                // Hatches are handled only when opening; closing the drawers leaves any open hatch
                // to close on its own tick.
                int opened = 0;
                // This box runs from 2 below to 1 above the key and 6 out on X and Z, 13 x 4 x 13
                // = 676 positions.
                for (BlockPos hp : BlockPos.betweenClosed(
                        pos.offset(-HATCH_REACH, -2, -HATCH_REACH),
                        pos.offset(HATCH_REACH, 1, HATCH_REACH))) {
                    BlockState hs = sl.getBlockState(hp);
                    // A hatch that is already open is skipped, so a second opening within 80 ticks
                    // does not push back its closing.
                    if (hs.getBlock() instanceof Hatch && !hs.getValue(Hatch.OPEN)) {
                        sl.setBlock(hp, hs.setValue(Hatch.OPEN, true), 3);
                        // 80 ticks is four seconds at the usual 20 ticks per second.
                        sl.scheduleTick(hp, hs.getBlock(), HATCH_TICKS);
                        opened++;
                    }
                }
                if (opened > 0) sl.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.8f, 0.6f);
                // The open message is sent even when no hatch was found; only the piston sound
                // depends on opened.
                player.displayClientMessage(Component.translatable("huntik.klaus.vault_key_open"), true);
            }
            // Every server path reports success, whether the drawers opened, closed or none were
            // found.
            return InteractionResult.SUCCESS;
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // About one animate tick in five, a spark rises from 0.8 above the base, shifted up to
            // 0.2 either way on X and Z.
            if (random.nextInt(5) == 0) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.8,
                        pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.4, 0, 0.02, 0);
            }
        }
    }
}
