package com.jalmerel.item;

import com.jalmerel.client.SpearOfVladClient;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * The Spear of Vlad the Impaler: the key to Castle Dracul's spear lock, held and thrust as drawn by
 * {@link SpearOfVladClient}.
 */
public final class SpearOfVladItem extends Item {
    public SpearOfVladItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // A dropped artifact never despawns on age.
        return Integer.MAX_VALUE;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Arm pose and thrust rendering while held come from SpearOfVladClient.
        consumer.accept(SpearOfVladClient.itemExtensions());
    }
}
