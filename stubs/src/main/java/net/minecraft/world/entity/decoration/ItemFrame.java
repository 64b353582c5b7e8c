// Stand-in for Minecraft's ItemFrame: a frame on a block face (the item it shows is not kept).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private Direction direction = Direction.SOUTH;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityType.ITEM_FRAME, level);
        this.direction = direction;
        setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    /**
     * The stack is dropped here, unlike Minecraft, which shows it in the frame and syncs it.
     */
    public void setItem(ItemStack stack, boolean update) {
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No item is saved here, unlike Minecraft's Item tag.
        tag.putByte("Facing", (byte) direction.get3DDataValue());
        tag.putByte("ItemRotation", (byte) rotation);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        direction = Direction.from3DDataValue(tag.getByte("Facing"));
        rotation = tag.getByte("ItemRotation");
    }
}
