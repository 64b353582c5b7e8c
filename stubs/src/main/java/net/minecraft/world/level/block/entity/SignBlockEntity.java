// Stand-in for Minecraft's SignBlockEntity: a waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Saves only the waxed flag; Minecraft also saves front and back text.
 */
public class SignBlockEntity extends BlockEntity {
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { waxed = tag.getBoolean("is_waxed"); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.putBoolean("is_waxed", waxed); }
}
