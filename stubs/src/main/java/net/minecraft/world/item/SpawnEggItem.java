// Stand-in for Minecraft's SpawnEggItem: an egg naming an entity type and two colours; used on a block it spawns that type.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    @Nullable
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    protected EntityType<?> getDefaultType() { return defaultType; }

    public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }

    /** Spawns the egg's type against the clicked face, as the game does, and uses up the egg. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // Unlike the game, spawners are not retyped and spawning always uses the neighbouring
        // block.
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        if (getType(stack).spawn(level, context.getClickedPos().relative(context.getClickedFace()),
                net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) != null) stack.shrink(1);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    public int getColor(int layer) { return layer == 0 ? backgroundColor : highlightColor; }
}
