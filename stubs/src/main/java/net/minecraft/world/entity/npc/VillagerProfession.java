// Stand-in for Minecraft's VillagerProfession: a profession's name, job-site tests, wanted items and work sound.
package net.minecraft.world.entity.npc;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, @Nullable SoundEvent workSound) {
    public static final VillagerProfession NONE = register("none");
    public static final VillagerProfession CLERIC = register("cleric");
    public static final VillagerProfession LIBRARIAN = register("librarian");

    /**
     * Every profession here gets job-site tests that match nothing, no wanted items and no work
     * sound, unlike Minecraft's.
     */
    private static VillagerProfession register(String name) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null));
    }

    @Override
    public String toString() { return name; }
}
