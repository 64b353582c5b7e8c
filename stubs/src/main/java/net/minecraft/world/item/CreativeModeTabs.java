// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla creative tabs the mod names, and the spawn-egg tab it adds to, registered at bootstrap.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    /**
     * Only three of the game's tab keys are defined here.
     */
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");

    static {
        // The game's bootstrap registers its tabs: here the spawn-egg tab the mod adds to, with no vanilla eggs to list.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SPAWN_EGGS.location(),
                CreativeModeTab.builder().title(Component.translatable("itemGroup.spawnEggs")).build());
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }
}
