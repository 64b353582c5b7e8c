/*
 * Declares the mod's eleven custom blocks on a huntik block register, each with a constructor
 * reference and a property set that fixes hardness, sound, drops, piston behaviour and light. The
 * fixed structure pieces use strength -1 with resistance 3,600,000 and no loot table, so survival
 * players cannot break them or get drops from them. The rest can be mined normally. Block entity
 * types in ModBlockEntities look these holders up, so this register must be attached to the bus as
 * well.
 */
package com.jalmerel.registry;

import com.jalmerel.block.GuardianAnchorBlock;
import com.jalmerel.block.GuardianGateBlock;
import com.jalmerel.block.HolotomeBlock;
import com.jalmerel.block.LockBlock;
import com.jalmerel.block.QuatrainStoneBlock;
import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.TaoDoorBlock;
import com.jalmerel.block.ThorTrialStepBlock;
import com.jalmerel.block.VladCastleGateBlock;
import com.jalmerel.block.VladSpearLockBlock;
import com.jalmerel.block.WillbladeDisplayBlock;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * createBlocks provides registerBlock, which passes the built Properties into each constructor
     * reference below.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("huntik");

    /**
     * Hardness 0.2 makes it break almost at once. noOcclusion stops it from culling neighbouring
     * faces, so faces behind it still render.
     */
    public static final DeferredBlock<HolotomeBlock> HOLOTOME = BLOCKS.registerBlock(
            "holotome",
            HolotomeBlock::new,
            BlockBehaviour.Properties.of()
                    .strength(0.2f)
                    .sound(SoundType.METAL)
                    .noOcclusion());

    /**
     * Copies every anvil property, including hardness, sound and tool requirement, then turns off
     * occlusion.
     */
    public static final DeferredBlock<WillbladeDisplayBlock> WILLBLADE_DISPLAY = BLOCKS.registerBlock(
            "willblade_display",
            WillbladeDisplayBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.ANVIL).noOcclusion());

    /**
     * Hardness -1 makes the block unbreakable, resistance 3,600,000 keeps explosions from
     * destroying it, and noLootTable means it drops nothing. PushReaction.BLOCK stops pistons from
     * moving it. Later fixed pieces reuse this same set.
     */
    public static final DeferredBlock<VladSpearLockBlock> VLAD_SPEAR_LOCK = BLOCKS.registerBlock(
            "vlad_spear_lock",
            VladSpearLockBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.POLISHED_DEEPSLATE)
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<VladCastleGateBlock> VLAD_CASTLE_GATE = BLOCKS.registerBlock(
            "vlad_castle_gate",
            VladCastleGateBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.CHAIN)
                    .noLootTable()
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<TaoDoorBlock> TAO_DOOR = BLOCKS.registerBlock(
            "tao_door",
            TaoDoorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.METAL)
                    .noLootTable()
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Light follows the LIT state property, 7 when lit and 0 otherwise. GuardianAnchorBlock must
     * declare LIT in its state definition, or getValue throws.
     */
    public static final DeferredBlock<GuardianAnchorBlock> GUARDIAN_ANCHOR = BLOCKS.registerBlock(
            "guardian_anchor",
            GuardianAnchorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(6.0f, 1200.0f)
                    .sound(SoundType.LODESTONE)
                    .requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(GuardianAnchorBlock.LIT) ? 7 : 0));

    /**
     * Breakable, unlike the fixed pieces, with hardness 6 and resistance 1200.
     * requiresCorrectToolForDrops means it only drops when mined with a tool its tags accept.
     */
    public static final DeferredBlock<GuardianGateBlock> GUARDIAN_GATE = BLOCKS.registerBlock(
            "guardian_gate",
            GuardianGateBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(6.0f, 1200.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Hardness 3 and resistance 6 make it mineable at ordinary stone range. No push reaction is
     * set, so pistons use the default behaviour.
     */
    public static final DeferredBlock<RelicDisplayBlock> RELIC_DISPLAY = BLOCKS.registerBlock(
            "relic_display",
            RelicDisplayBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.POLISHED_DEEPSLATE)
                    .noOcclusion()
                    .requiresCorrectToolForDrops());

    /**
     * Emits a constant light level of 4 in every state.
     */
    public static final DeferredBlock<QuatrainStoneBlock> QUATRAIN_STONE = BLOCKS.registerBlock(
            "quatrain_stone",
            QuatrainStoneBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.STONE)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(state -> 4)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Light is 12 while CHARGED is true and 0 otherwise, so the step lights up as that property
     * changes.
     */
    public static final DeferredBlock<ThorTrialStepBlock> THOR_TRIAL_STEP = BLOCKS.registerBlock(
            "thor_trial_step",
            ThorTrialStepBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.STONE)
                    .noLootTable()
                    .lightLevel(state -> state.getValue(ThorTrialStepBlock.CHARGED) ? 12 : 0)
                    .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<LockBlock> LOCK = BLOCKS.registerBlock(
            "lock",
            LockBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops());

    private ModBlocks() {
    }

    /**
     * Attach to the mod bus once during setup; ModBlockEntities resolves these holders when its
     * own types are built.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
