// Stand-in for Minecraft's BlockItem: the item form of a block (registered in Item.BY_BLOCK).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return place(new net.minecraft.world.item.context.BlockPlaceContext(context));
    }

    /**
     * Places the block as the game does: the placement state, setBlock, the block entity data, setPlacedBy, then
     * NeoForge's EntityPlaceEvent (cancelling it puts the old block back); the stack loses one unless in creative.
     */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) {
        if (!context.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.world.level.Level level = context.getLevel();
        // Only survival is checked here; Minecraft's BlockItem also refuses a state whose
        // collision box is obstructed by an entity.
        if (state == null || !state.canSurvive(level, pos)) return net.minecraft.world.InteractionResult.FAIL;
        net.neoforged.neoforge.common.util.BlockSnapshot snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level, pos);
        net.minecraft.world.level.block.state.BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE)) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.entity.player.Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        net.minecraft.world.level.block.state.BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (!level.isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, player)).isCanceled()) {
            level.setBlock(pos, snapshot.getState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        // No place sound or game event here, unlike Minecraft's BlockItem, which plays the block's
        // place sound and emits a block-place game event.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }

    protected boolean updateCustomBlockEntityTag(net.minecraft.core.BlockPos pos, net.minecraft.world.level.Level level,
                                                 @javax.annotation.Nullable net.minecraft.world.entity.player.Player player, ItemStack stack,
                                                 net.minecraft.world.level.block.state.BlockState state) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        // Loads on either side with no operator check; Minecraft loads only where a server exists,
        // and for op-only block entities only when the player can use game-master blocks.
        if (data == null || be == null) return false;
        be.loadCustomOnly(data.copyTag(), level.registryAccess());
        be.setChanged();
        return true;
    }

    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        net.minecraft.resources.ResourceLocation id = BlockEntityType.getKey(type);
        if (id != null) copy.putString("id", id.toString());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(copy));
    }
}
