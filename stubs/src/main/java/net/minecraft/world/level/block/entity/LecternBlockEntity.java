// Stand-in for Minecraft's LecternBlockEntity: a lectern holding one book.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;
    private int page;

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.LECTERN, pos, state); }

    public ItemStack getBook() { return book; }

    public void setBook(ItemStack stack) {
        this.book = stack;
        this.page = 0;
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        book = tag.contains("Book") ? ItemStack.parse(registries, tag.getCompound("Book")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        // The page is taken as stored; Minecraft clamps it to the book's page range.
        page = tag.getInt("Page");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!book.isEmpty()) {
            tag.put("Book", book.save(registries));
            tag.putInt("Page", page);
        }
    }
}
