/*
 * Registers nine block entity types under the huntik namespace. Each is built from its block
 * entity's constructor reference and bound to exactly one block from ModBlocks. The builder
 * suppliers call ModBlocks holders, so they may only run after blocks are registered. The game's
 * registry order provides that when both deferred registers are attached to the mod bus through
 * their register methods.
 */
package com.jalmerel.registry;

import com.jalmerel.block.entity.GuardianAnchorBlockEntity;
import com.jalmerel.block.entity.GuardianGateBlockEntity;
import com.jalmerel.block.entity.HolotomeBlockEntity;
import com.jalmerel.block.entity.QuatrainStoneBlockEntity;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.block.entity.TaoDoorBlockEntity;
import com.jalmerel.block.entity.ThorTrialStepBlockEntity;
import com.jalmerel.block.entity.VladSpearLockBlockEntity;
import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Public so other code can reach the register itself; the holders below are only usable after
     * register has been given the bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "huntik");

    /**
     * Builder.of lists the blocks this type is valid on, so a block entity of this type only
     * counts as valid on a holotome block. build(null) registers no data-fixer type for it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HolotomeBlockEntity>> HOLOTOME =
            TYPES.register(
                    "holotome",
                    () -> BlockEntityType.Builder.of(HolotomeBlockEntity::new, ModBlocks.HOLOTOME.get()).build(null));

    /**
     * Same pattern as above: the supplier defers ModBlocks.WILLBLADE_DISPLAY.get() until
     * registration, because calling it while this class initializes would fail before blocks
     * exist.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WillbladeDisplayBlockEntity>> WILLBLADE_DISPLAY =
            TYPES.register(
                    "willblade_display",
                    () -> BlockEntityType.Builder.of(
                            WillbladeDisplayBlockEntity::new,
                            ModBlocks.WILLBLADE_DISPLAY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VladSpearLockBlockEntity>> VLAD_SPEAR_LOCK =
            TYPES.register(
                    "vlad_spear_lock",
                    () -> BlockEntityType.Builder.of(
                            VladSpearLockBlockEntity::new,
                            ModBlocks.VLAD_SPEAR_LOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RelicDisplayBlockEntity>> RELIC_DISPLAY =
            TYPES.register(
                    "relic_display",
                    () -> BlockEntityType.Builder.of(
                            RelicDisplayBlockEntity::new,
                            ModBlocks.RELIC_DISPLAY.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuatrainStoneBlockEntity>> QUATRAIN_STONE =
            TYPES.register(
                    "quatrain_stone",
                    () -> BlockEntityType.Builder.of(
                            QuatrainStoneBlockEntity::new,
                            ModBlocks.QUATRAIN_STONE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ThorTrialStepBlockEntity>> THOR_TRIAL_STEP =
            TYPES.register(
                    "thor_trial_step",
                    () -> BlockEntityType.Builder.of(
                            ThorTrialStepBlockEntity::new,
                            ModBlocks.THOR_TRIAL_STEP.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TaoDoorBlockEntity>> TAO_DOOR =
            TYPES.register(
                    "tao_door",
                    () -> BlockEntityType.Builder.of(
                            TaoDoorBlockEntity::new,
                            ModBlocks.TAO_DOOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuardianAnchorBlockEntity>> GUARDIAN_ANCHOR =
            TYPES.register(
                    "guardian_anchor",
                    () -> BlockEntityType.Builder.of(
                            GuardianAnchorBlockEntity::new,
                            ModBlocks.GUARDIAN_ANCHOR.get()).build(null));

    /**
     * Last of the nine. Adding a new block entity means a new block in ModBlocks first, then a
     * holder here naming that block in Builder.of.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuardianGateBlockEntity>> GUARDIAN_GATE =
            TYPES.register(
                    "guardian_gate",
                    () -> BlockEntityType.Builder.of(
                            GuardianGateBlockEntity::new,
                            ModBlocks.GUARDIAN_GATE.get()).build(null));

    private ModBlockEntities() {
    }

    /**
     * Attaches TYPES to the mod bus; call once during setup, alongside ModBlocks.register, or
     * every holder here stays unbound.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
