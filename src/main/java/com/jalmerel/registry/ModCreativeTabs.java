/*
 * Registers four creative tabs, titans, spells, items and blocks, chained in that order with
 * withTabsBefore, and also adds every spawn egg to the vanilla spawn egg tab. The icon and
 * displayItems lambdas run only when a tab's contents are built. By then, the item holders they
 * call from ModItems and the area registries are bound. Titan content comes from TitanDefinition,
 * spell content from ModItems maps, and item and block content from fixed lists. A new item
 * therefore only shows in a tab once it is added to one of these lambdas or maps.
 */
package com.jalmerel.registry;

import com.jalmerel.amazon.AmazonRegistry;
import com.jalmerel.atlantis.AtlantisRegistry;
import com.jalmerel.batalha.BatalhaRegistry;
import com.jalmerel.cottage.CottageBlocks;
import com.jalmerel.joanina.JoaninaRegistry;
import com.jalmerel.klaus.KlausRegistry;
import com.jalmerel.lancelot.LancelotRegistry;
import com.jalmerel.nefertiti.NefertitiRegistry;
import com.jalmerel.newgrange.NewgrangeRegistry;
import com.jalmerel.nostradamus.NostradamusRegistry;
import com.jalmerel.poseidon.PoseidonRegistry;
import com.jalmerel.thor.ThorRegistry;
import com.jalmerel.titan.TitanDefinition;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "huntik");

    /**
     * Built once at class load from every TitanDefinition. It tells titan spawn eggs apart from
     * the rest, so an egg keyed by any titan's id is listed only in the ordered second pass.
     */
    private static final Set<String> TITAN_IDS = Arrays.stream(TitanDefinition.values())
            .map(TitanDefinition::id)
            .collect(Collectors.toSet());

    /**
     * Placed first; the later tabs name it in withTabsBefore.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TITANS = TABS.register(
            "titans",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.huntik.titans"))
                    .icon(() -> ModItems.amulet(TitanDefinition.FREELANCER).getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The first pass lists amulets in creative order. A definition with no
                        // amulet in the map adds nothing, since get returns null.
                        TitanDefinition.inCreativeOrder().forEach(definition -> {
                            DeferredItem<?> item = ModItems.amulets().get(definition);
                            if (item != null) {
                                output.accept(item.get());
                            }
                        });
                        // The second pass lists spawn eggs keyed by each definition's id, in the
                        // same order, so each titan's egg comes after all the amulets rather than
                        // next to its own amulet.
                        TitanDefinition.inCreativeOrder().forEach(definition -> {
                            DeferredItem<?> item = ModItems.spawnEggs().get(definition.id());
                            if (item != null) {
                                output.accept(item.get());
                            }
                        });
                        // The last pass picks up eggs whose id matches no titan, in the map's own
                        // iteration order. For example, with titans a and b and eggs for a, b and
                        // c, the tab shows a and b from the pass above and c here, never a or b
                        // twice.
                        ModItems.spawnEggs().forEach((id, item) -> {
                            if (!TITAN_IDS.contains(id)) {
                                output.accept(item.get());
                            }
                        });
                    })
                    .build());

    /**
     * withTabsBefore puts this tab after TITANS in the creative screen.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SPELLS = TABS.register(
            "spells",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.huntik.spells"))
                    .withTabsBefore(TITANS.getId())
                    .icon(() -> ModItems.spellBooks().values().stream()
                            .findFirst()
                            .map(item -> item.get().asItem().getDefaultInstance())
                            .orElse(Items.BOOK.getDefaultInstance()))
                    .displayItems((parameters, output) -> {
                        // Spell books come before individual spell items, each group in map order.
                        ModItems.spellBooks().values().forEach(item -> output.accept(item.get()));
                        ModItems.spells().values().forEach(item -> output.accept(item.get()));
                    })
                    .build());

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ITEMS = TABS.register(
            "items",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.huntik.items"))
                    .withTabsBefore(SPELLS.getId())
                    .icon(() -> ModItems.SPEAR_OF_VLAD.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items are listed by hand in this order; a new relic must be added here
                        // to appear in the tab.
                        output.accept(ModItems.WILLBLADE.get());
                        output.accept(ModItems.SWORD_OF_SAINT_GEORGE.get());
                        output.accept(ModItems.SPEAR_OF_VLAD.get());
                        output.accept(ModItems.PIED_PIPE.get());
                        output.accept(ModItems.HEART_OF_VLAD.get());
                        output.accept(ModItems.SCEPTRE_OF_NEFERTITI.get());
                        output.accept(ModItems.NECKLACE_OF_TUTANKHAMUN.get());
                        output.accept(ModItems.NOSTRADAMUS_SCRYING_GLASS.get());
                        output.accept(ModItems.MJOLNIR.get());
                        output.accept(ModItems.AMULET_OF_WILL.get());
                        output.accept(ModItems.EATHON_JOURNAL.get());
                        output.accept(ModItems.OS_LUSIADAS.get());
                        output.accept(ModItems.JODIS_LORES_KEY.get());
                        output.accept(ModItems.SOLOMON_CROWN.get());
                        output.accept(ModItems.SOLOMON_RAIMENT.get());
                        output.accept(ModItems.SOLOMON_ROBES.get());
                        output.accept(ModItems.SOLOMON_SANDALS.get());
                        output.accept(ModItems.SHEBA_CROWN.get());
                        output.accept(ModItems.SHEBA_RAIMENT.get());
                        output.accept(ModItems.SHEBA_SKIRT.get());
                        output.accept(ModItems.SHEBA_SANDALS.get());
                    })
                    .build());

    /**
     * Last tab, after ITEMS; it mixes block items from ModItems with blocks and items from the
     * area registries.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCKS = TABS.register(
            "blocks",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.huntik.blocks"))
                    .withTabsBefore(ITEMS.getId())
                    .icon(() -> ModItems.HOLOTOME.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Core mod blocks come first, then each area registry's full block list in
                        // turn.
                        output.accept(ModItems.HOLOTOME.get());
                        output.accept(ModItems.WILLBLADE_DISPLAY.get());
                        output.accept(ModItems.RELIC_DISPLAY.get());
                        output.accept(ModItems.GUARDIAN_ANCHOR.get());
                        output.accept(ModItems.GUARDIAN_GATE.get());
                        output.accept(ModItems.VLAD_SPEAR_LOCK.get());
                        output.accept(ModItems.VLAD_CASTLE_GATE.get());
                        output.accept(ModItems.QUATRAIN_STONE.get());
                        output.accept(ModItems.LOCK.get());
                        PoseidonRegistry.RUIN_BLOCKS.forEach(block -> output.accept(block.get()));
                        PoseidonRegistry.TEMPLE_BLOCKS.forEach(block -> output.accept(block.get()));
                        CottageBlocks.ALL.forEach(block -> output.accept(block.get()));
                        CottageBlocks.EXTRA_ITEMS.forEach(item -> output.accept(item.get()));
                        AtlantisRegistry.ALL.forEach(block -> output.accept(block.get()));
                        output.accept(AtlantisRegistry.CYLINDER.get());
                        NefertitiRegistry.ALL.forEach(block -> output.accept(block.get()));
                        LancelotRegistry.ALL.forEach(block -> output.accept(block.get()));
                        BatalhaRegistry.ALL.forEach(block -> output.accept(block.get()));
                        JoaninaRegistry.ALL.forEach(block -> output.accept(block.get()));
                        AmazonRegistry.ALL.forEach(block -> output.accept(block.get()));
                        ThorRegistry.ALL.forEach(block -> output.accept(block.get()));
                        KlausRegistry.ALL.forEach(block -> output.accept(block.get()));
                        NostradamusRegistry.ALL.forEach(block -> output.accept(block.get()));
                        NewgrangeRegistry.ALL.forEach(block -> output.accept(block.get()));
                        // Loose items from the area registries come after all the area blocks,
                        // grouped by area rather than by type.
                        output.accept(KlausRegistry.KLAUS_FILE.get());
                        output.accept(KlausRegistry.KLAUS_GREEN_FLASK.get());
                        output.accept(ThorRegistry.GLEIPNIR.get());
                        output.accept(BatalhaRegistry.CHRONICLE.get());
                        output.accept(AmazonRegistry.RITE.get());
                        output.accept(AmazonRegistry.METZ_KEY.get());
                        output.accept(AmazonRegistry.WEDDING_PHOTO.get());
                        output.accept(AmazonRegistry.WEDDING_DRESS.get());
                        output.accept(NefertitiRegistry.DEBEN_1.get());
                        output.accept(NefertitiRegistry.DEBEN_2.get());
                        output.accept(NefertitiRegistry.DEBEN_3.get());
                        output.accept(NefertitiRegistry.SKETCH.get());
                        // The Thor trial step item is listed last, apart from the other core
                        // blocks at the top.
                        output.accept(ModItems.THOR_TRIAL_STEP.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }

    /**
     * Call once with the mod bus; it registers the tabs and adds a listener for tab contents.
     */
    public static void register(IEventBus bus) {
        TABS.register(bus);
        // This listener runs for every tab, including the vanilla ones; the check limits it to the
        // spawn egg tab.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
                // Every spawn egg, titan or not, is added here too, so eggs appear both in this
                // tab and in the titans tab.
                ModItems.spawnEggs().values().forEach(item -> event.accept(item.get()));
            }
        });
    }
}
