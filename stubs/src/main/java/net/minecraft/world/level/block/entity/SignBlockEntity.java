// Stand-in for Minecraft's SignBlockEntity: front and back SignText and a waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public SignText getFrontText() { return frontText; }

    public SignText getBackText() { return backText; }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        setChanged();
        return true;
    }

    public boolean isWaxed() { return waxed; }

    public boolean setWaxed(boolean waxed) {
        this.waxed = waxed;
        return true;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { waxed = tag.getBoolean("is_waxed"); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.putBoolean("is_waxed", waxed); }
}
