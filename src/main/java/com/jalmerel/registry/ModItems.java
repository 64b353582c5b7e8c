/*
 * Declares every item in the huntik namespace as a deferred entry. Fixed fields cover the weapons,
 * artifacts, two armour sets, block items and conjured items. A static block then adds spawn eggs,
 * one amulet per titan, and spell items and books by looping over the titan and spell enums. All
 * entries, plus the two armour materials, are queued in ITEMS and ARMOR_MATERIALS while the class
 * initialises, so they are in place before register attaches both registers to the mod bus. The
 * lookup methods resolve the stored holders to items, and the map views they expose are read-only.
 */
package com.jalmerel.registry;

import com.jalmerel.artifact.solomon.SolomonRaimentItem;
import com.jalmerel.item.AmuletOfWillItem;
import com.jalmerel.item.ArmorforgeShieldItem;
import com.jalmerel.item.ConjuredItem;
import com.jalmerel.item.EathonJournalItem;
import com.jalmerel.item.EathonJournalPageItem;
import com.jalmerel.item.HeartOfVladItem;
import com.jalmerel.item.HolotomeBlockItem;
import com.jalmerel.item.MjolnirItem;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.item.NostradamusScryingGlassItem;
import com.jalmerel.item.OsLusiadasItem;
import com.jalmerel.item.PiedPipeItem;
import com.jalmerel.item.SceptreOfNefertitiItem;
import com.jalmerel.item.SpearOfVladItem;
import com.jalmerel.item.SpellBookItem;
import com.jalmerel.item.SpellItem;
import com.jalmerel.item.SwordOfSaintGeorgeItem;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.item.WillbladeDisplayBlockItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Huntik's item registry: the Willblade, artifacts, armour sets, block items, titan amulets,
 *  spell items and spawn eggs. */
public final class ModItems {
    /**
     * Every item in this class is queued here under the huntik namespace, and nothing reaches the
     * game registry until register hands this to the mod bus. registerItem passes the Properties
     * given alongside to the factory as p.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("huntik");

    // ── The Willblade, and its accoutrements ───────────────────────────────
    public static final DeferredItem<WillbladeItem> WILLBLADE = ITEMS.registerItem("willblade",
            p -> new WillbladeItem(Tiers.NETHERITE, p),
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    /**
     * Same pattern as the Willblade, but on the diamond tier and with rare rarity. Like the
     * Willblade it is not fire-resistant.
     */
    public static final DeferredItem<SwordOfSaintGeorgeItem> SWORD_OF_SAINT_GEORGE = ITEMS.registerItem("sword_of_saint_george",
            p -> new SwordOfSaintGeorgeItem(Tiers.DIAMOND, p),
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /**
     * fireResistant keeps a dropped stack from burning up in fire or lava, which the two swords
     * above do not get.
     */
    public static final DeferredItem<HeartOfVladItem> HEART_OF_VLAD = ITEMS.registerItem("heart_of_vlad_dracul",
            HeartOfVladItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /**
     * Single-stack and rare, with no fire protection.
     */
    public static final DeferredItem<PiedPipeItem> PIED_PIPE = ITEMS.registerItem("pied_pipe",
            PiedPipeItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    // ── Artifacts: every one is stacks-to-1 and fire-resistant.
    public static final DeferredItem<SceptreOfNefertitiItem> SCEPTRE_OF_NEFERTITI = ITEMS.registerItem("sceptre_of_nefertiti",
            SceptreOfNefertitiItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    /**
     * Artifacts share one property set: epic rarity, single stack and fire resistance. Only the
     * item class differs.
     */
    public static final DeferredItem<NecklaceOfTutankhamunItem> NECKLACE_OF_TUTANKHAMUN = ITEMS.registerItem("necklace_of_tutankhamun",
            NecklaceOfTutankhamunItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    public static final DeferredItem<NostradamusScryingGlassItem> NOSTRADAMUS_SCRYING_GLASS = ITEMS.registerItem("nostradamus_scrying_glass",
            NostradamusScryingGlassItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    /**
     * A plain method reference is enough here, because the class takes just the Properties.
     */
    public static final DeferredItem<AmuletOfWillItem> AMULET_OF_WILL = ITEMS.registerItem("amulet_of_will",
            AmuletOfWillItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    // ── Eathon's Journal and its loose pages ─────────────────────────────
    public static final DeferredItem<EathonJournalItem> EATHON_JOURNAL = ITEMS.registerItem("eathon_journal",
            EathonJournalItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    /**
     * Pages stack to 1 like the journal, so each page takes its own slot. They are rare where the
     * journal is epic.
     */
    public static final DeferredItem<EathonJournalPageItem> EATHON_JOURNAL_PAGE = ITEMS.registerItem("eathon_journal_page",
            EathonJournalPageItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());

    // ── Solomon's Raiment: a four-piece armour set sharing one material. ──
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "huntik");

    /**
     * Every slot, BODY included, maps to zero defense. Enchantability, toughness and knockback
     * resistance are also zero, and the repair supplier returns Ingredient.EMPTY. The single layer
     * id huntik:solomon is what the worn texture is looked up from. The Map.of call fails at
     * construction if a slot key is repeated.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SOLOMON_MATERIAL = ARMOR_MATERIALS.register("solomon",
            () -> new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 0, ArmorItem.Type.CHESTPLATE, 0,
                    ArmorItem.Type.LEGGINGS, 0, ArmorItem.Type.BOOTS, 0, ArmorItem.Type.BODY, 0),
                    0, SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("huntik", "solomon"))), 0.0F, 0.0F));

    /**
     * Each call queues one piece under its own id, and the slot argument decides where it is worn.
     * The four ids must differ, because DeferredRegister rejects a duplicate name.
     */
    public static final DeferredItem<SolomonRaimentItem> SOLOMON_CROWN = solomon("solomon_crown", ArmorItem.Type.HELMET);
    public static final DeferredItem<SolomonRaimentItem> SOLOMON_RAIMENT = solomon("solomon_raiment", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SolomonRaimentItem> SOLOMON_ROBES = solomon("solomon_robes", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SolomonRaimentItem> SOLOMON_SANDALS = solomon("solomon_sandals", ArmorItem.Type.BOOTS);

    /** One of Solomon's Raiment pieces, wired to the shared material and rarity. */
    private static DeferredItem<SolomonRaimentItem> solomon(String id, ArmorItem.Type slot) {
        // Uses a plain supplier instead of registerItem because the Properties are built inside.
        // SOLOMON_MATERIAL is read when the supplier runs. The item receives the holder, not the
        // resolved material.
        return ITEMS.register(id, () -> new SolomonRaimentItem(SOLOMON_MATERIAL, slot, new Item.Properties()
                .stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    }

    // ── Sheba's Raiment: a second four-piece set built on the same
    //    {@link SolomonRaimentItem} class, with its own material. ──
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SHEBA_MATERIAL = ARMOR_MATERIALS.register("sheba",
            () -> new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 0, ArmorItem.Type.CHESTPLATE, 0,
                    ArmorItem.Type.LEGGINGS, 0, ArmorItem.Type.BOOTS, 0, ArmorItem.Type.BODY, 0),
                    0, SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("huntik", "sheba"))), 0.0F, 0.0F));

    /**
     * The sheba helper reads SHEBA_MATERIAL inside its supplier, so the material holder is
     * declared above these fields.
     */
    public static final DeferredItem<SolomonRaimentItem> SHEBA_CROWN = sheba("sheba_crown", ArmorItem.Type.HELMET);
    public static final DeferredItem<SolomonRaimentItem> SHEBA_RAIMENT = sheba("sheba_raiment", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<SolomonRaimentItem> SHEBA_SKIRT = sheba("sheba_skirt", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<SolomonRaimentItem> SHEBA_SANDALS = sheba("sheba_sandals", ArmorItem.Type.BOOTS);

    /**
     * Same as solomon apart from two things: it uses the Sheba material, and it passes the SHEBA
     * set marker to the shared item class. solomon passes no marker.
     */
    private static DeferredItem<SolomonRaimentItem> sheba(String id, ArmorItem.Type slot) {
        return ITEMS.register(id, () -> new SolomonRaimentItem(SHEBA_MATERIAL, slot, new Item.Properties()
                .stacksTo(1).rarity(Rarity.EPIC).fireResistant(), SolomonRaimentItem.Set.SHEBA));
    }

    /**
     * A bare Item with no behaviour class of its own, so only its properties set it apart.
     */
    public static final DeferredItem<Item> JODIS_LORES_KEY = ITEMS.registerSimpleItem("jodis_lores_key",
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());

    /**
     * Rare rather than epic, but fire-resistant and single-stack like the artifacts.
     */
    public static final DeferredItem<OsLusiadasItem> OS_LUSIADAS = ITEMS.registerItem("os_lusiadas",
            OsLusiadasItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());

    /**
     * Epic, fire-resistant and single-stack. The item class supplies the rest.
     */
    public static final DeferredItem<MjolnirItem> MJOLNIR = ITEMS.registerItem("mjolnir",
            MjolnirItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /**
     * The registry name spear_of_vlad_the_impaler differs from the field name.
     */
    public static final DeferredItem<SpearOfVladItem> SPEAR_OF_VLAD = ITEMS.registerItem("spear_of_vlad_the_impaler",
            SpearOfVladItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    // ── Castle Dracul blocks ──
    public static final DeferredItem<BlockItem> VLAD_SPEAR_LOCK = ITEMS.registerSimpleBlockItem("vlad_spear_lock",
            ModBlocks.VLAD_SPEAR_LOCK);
    /**
     * registerSimpleBlockItem builds a plain BlockItem with default properties for the matching
     * ModBlocks entry. Unlike the items above, these use the normal stack size and rarity.
     */
    public static final DeferredItem<BlockItem> VLAD_CASTLE_GATE = ITEMS.registerSimpleBlockItem("vlad_castle_gate",
            ModBlocks.VLAD_CASTLE_GATE);

    // ── Builder blocks ──
    public static final DeferredItem<BlockItem> RELIC_DISPLAY = ITEMS.registerSimpleBlockItem("relic_display",
            ModBlocks.RELIC_DISPLAY);
    /**
     * The block is looked up through its ModBlocks holder, so the item name must match a block
     * queued there.
     */
    public static final DeferredItem<BlockItem> GUARDIAN_ANCHOR = ITEMS.registerSimpleBlockItem("guardian_anchor",
            ModBlocks.GUARDIAN_ANCHOR);
    public static final DeferredItem<BlockItem> GUARDIAN_GATE = ITEMS.registerSimpleBlockItem("guardian_gate",
            ModBlocks.GUARDIAN_GATE);
    public static final DeferredItem<BlockItem> THOR_TRIAL_STEP = ITEMS.registerSimpleBlockItem("thor_trial_step",
            ModBlocks.THOR_TRIAL_STEP);
    /**
     * Same default-property block item as the others in this group.
     */
    public static final DeferredItem<BlockItem> QUATRAIN_STONE = ITEMS.registerSimpleBlockItem("quatrain_stone",
            ModBlocks.QUATRAIN_STONE);
    /**
     * The id is the bare word lock, so no other item here may use it.
     */
    public static final DeferredItem<BlockItem> LOCK = ITEMS.registerSimpleBlockItem("lock",
            ModBlocks.LOCK);

    /** The Holotome block item. Stack size 1, rare. */
    public static final DeferredItem<HolotomeBlockItem> HOLOTOME = ITEMS.register("holotome",
            () -> new HolotomeBlockItem(ModBlocks.HOLOTOME.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /** The Willblade display block item. Stack size 1, rare. */
    public static final DeferredItem<WillbladeDisplayBlockItem> WILLBLADE_DISPLAY = ITEMS.register("willblade_display",
            () -> new WillbladeDisplayBlockItem(ModBlocks.WILLBLADE_DISPLAY.get(),
                    WillbladeDisplayBlockItem.defaultProperties(
                            new Item.Properties().stacksTo(1).rarity(Rarity.RARE))));

    /**
     * Single-stack and rare, with no fire protection.
     */
    public static final DeferredItem<ArmorforgeShieldItem> ARMORFORGE_SHIELD = ITEMS.registerItem("armorforge_shield",
            ArmorforgeShieldItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    // ── Conjured items: four kinds sharing one class. ──
    public static final DeferredItem<ConjuredItem> BATTLEFORGE_BLADE = ITEMS
            .registerItem("battleforge_blade", p -> new ConjuredItem(ConjuredItem.Kind.BATTLEFORGE_BLADE, p),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    /**
     * Same class as the blade above; only the Kind constant passed in tells the four apart. Each
     * still needs its own registry name.
     */
    public static final DeferredItem<ConjuredItem> THORNSTAFF = ITEMS
            .registerItem("thornstaff", p -> new ConjuredItem(ConjuredItem.Kind.THORNSTAFF, p),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    /**
     * Like the blade and the staff, it takes the Kind constant and the Properties given here.
     */
    public static final DeferredItem<ConjuredItem> LOGOSBOOK = ITEMS
            .registerItem("logosbook", p -> new ConjuredItem(ConjuredItem.Kind.LOGOSBOOK, p),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    /**
     * The last of the four Kind values registered here.
     */
    public static final DeferredItem<ConjuredItem> CYPHERDEX = ITEMS
            .registerItem("cypherdex", p -> new ConjuredItem(ConjuredItem.Kind.CYPHERDEX, p),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    // ── Titan amulets: one per titan ──────────────────────────────────────
    private static final EnumMap<TitanDefinition, DeferredItem<TitanAmuletItem>> AMULETS =
            new EnumMap<>(TitanDefinition.class);

    // ── Spells: a spell book where the definition has one, and a spell item per spell ─
    private static final EnumMap<SpellDefinition, DeferredItem<SpellBookItem>> SPELL_BOOKS =
            new EnumMap<>(SpellDefinition.class);
    /**
     * Unlike SPELL_BOOKS, the static block fills this for every SpellDefinition. That is why
     * spell() calls get() without a null check.
     */
    private static final EnumMap<SpellDefinition, DeferredItem<SpellItem>> SPELLS =
            new EnumMap<>(SpellDefinition.class);

    /**
     * Every TitanDefinition value has an entry once the class has loaded. A null definition makes
     * the EnumMap return null, and the call then throws NullPointerException.
     */
    public static TitanAmuletItem amulet(TitanDefinition definition) {
        // get() resolves the deferred holder, so call this only after item registration has run.
        return AMULETS.get(definition).get();
    }

    /** The spell book for a spell, or null if the spell has none. */
    @Nullable
    public static SpellBookItem spellBook(SpellDefinition definition) {
        // A missing key means hasSpellBook was false for that spell when the static block ran.
        var holder = SPELL_BOOKS.get(definition);
        // The holder is resolved only when it exists. Like the other lookups, it must wait until
        // registration has run.
        return holder == null ? null : holder.get();
    }

    public static SpellItem spell(SpellDefinition definition) {
        // Never null for a non-null definition, because every spell is put into SPELLS.
        return SPELLS.get(definition).get();
    }

    public static Map<TitanDefinition, DeferredItem<TitanAmuletItem>> amulets() {
        // A read-only view, not a copy. Iteration follows TitanDefinition's declaration order
        // because the backing map is an EnumMap.
        return Collections.unmodifiableMap(AMULETS);
    }

    public static Map<SpellDefinition, DeferredItem<SpellBookItem>> spellBooks() {
        // Holds only spells that have a book, so it can have fewer entries than spells().
        return Collections.unmodifiableMap(SPELL_BOOKS);
    }

    public static Map<SpellDefinition, DeferredItem<SpellItem>> spells() {
        // Covers every SpellDefinition, in enum declaration order.
        return Collections.unmodifiableMap(SPELLS);
    }

    /**
     * No instances; all state is static.
     */
    private ModItems() {}

    // ── Spawn eggs, keyed by entity id ────────────────────────────────────
    private static final Map<String, DeferredItem<DeferredSpawnEggItem>> SPAWN_EGGS = new LinkedHashMap<>();

    static {
        // Spawn eggs only for titans that have an entity and are summonable.
        for (TitanDefinition titan : TitanDefinition.inCreativeOrder()) {
            // SPAWN_EGGS, AMULETS, SPELL_BOOKS and SPELLS are declared above this block, so they
            // are already built when it runs. Moving a declaration below the block would leave it
            // null here.
            var titanHolder = ModEntities.titans().get(titan);
            // A titan gets an egg only when ModEntities holds an entity type for it and it is
            // summonable. Failing either check skips it.
            if (titanHolder == null || !titan.isSummonable()) continue;
            // The titan id doubles as the egg key. An id x gives the key x and the item
            // x_spawn_egg. Eggs follow inCreativeOrder, not enum order.
            egg(titan.id(), titanHolder);
        }
        // Spawn eggs for the NPCs.
        egg("blood_spiral_seeker", ModNpcEntities.BLOOD_SPIRAL_SEEKER);
        // NPC eggs are added after the titan eggs, so spawnEggs lists them last. None of these
        // keys may equal a titan id, or the item names would clash in ITEMS.
        egg("organization_seeker", ModNpcEntities.ORGANIZATION_SEEKER);
        egg("organization_suit", ModNpcEntities.ORGANIZATION_SUIT);
        // The egg is named from the key, not the holder, so this item is
        // organization_enforcer_suit_spawn_egg even though the holder is ENFORCER_SUIT.
        egg("organization_enforcer_suit", ModNpcEntities.ENFORCER_SUIT);
        egg("organization_desert_seeker", ModNpcEntities.DESERT_SEEKER);
        egg("organization_pharaoh_suit", ModNpcEntities.PHARAOH_SUIT);
        egg("organization_bonelasher_suit", ModNpcEntities.BONELASHER_SUIT);
        egg("casterwill_hunter", ModNpcEntities.CASTERWILL_HUNTER);
        egg("rassimov", ModNpcEntities.RASSIMOV);
        egg("tantras", ModNpcEntities.TANTRAS);
        egg("kiel", ModNpcEntities.KIEL);
        egg("grier", ModNpcEntities.GRIER);
        egg("klaus", ModNpcEntities.KLAUS);
        egg("zalia_moon", ModNpcEntities.ZALIA_MOON);
        egg("lok_lambert", ModNpcEntities.LOK_LAMBERT);
        egg("scarlet_byrne", ModNpcEntities.SCARLET_BYRNE);
        egg("shauna", ModNpcEntities.SHAUNA);
        egg("wind", ModNpcEntities.WIND);
        egg("harrison_fears", ModNpcEntities.HARRISON_FEARS);
        egg("den_fears", ModNpcEntities.DEN_FEARS);
        egg("dante", ModNpcEntities.DANTE);
        egg("casterwill_seeker", ModNpcEntities.CASTERWILL_SEEKER);
        egg("sophie_casterwill", ModNpcEntities.SOPHIE_CASTERWILL);
        egg("village_protector", ModNpcEntities.VILLAGE_PROTECTOR);
        // The last egg added, so it ends spawnEggs' iteration.
        egg("human", ModNpcEntities.HUMAN);

        // ── Amulets: one per titan. Legendary titans get epic rarity. ────────
        for (TitanDefinition titan : TitanDefinition.values()) {
            // Legendary titans get epic amulets and all others uncommon. Every amulet is
            // single-stack and fire-resistant.
            var rarity = titan.isLegendary() ? Rarity.EPIC : Rarity.UNCOMMON;
            // The loop variable is a fresh effectively-final value on each pass, so each lambda
            // builds the amulet for its own titan. The item name is the titan id plus _amulet.
            AMULETS.put(titan, ITEMS.registerItem(titan.id() + "_amulet",
                    p -> new TitanAmuletItem(titan, p),
                    new Item.Properties().stacksTo(1).rarity(rarity).fireResistant()));
        }
        // ── Spell books (where the spell has one) + spell items (every spell) ────────
        for (SpellDefinition spell : SpellDefinition.values()) {
            // A book is queued only for spells whose definition reports one. That is why spellBook
            // may return null.
            if (spell.hasSpellBook()) {
                // Books stack to 16 at uncommon rarity. A spell id s yields the item s_spell_book.
                SPELL_BOOKS.put(spell, ITEMS.registerItem(spell.id() + "_spell_book",
                        p -> new SpellBookItem(spell, p),
                        new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
            }
            // Queued for every spell whether or not it has a book. The id s yields s_spell, a
            // single-stack rare item.
            SPELLS.put(spell, ITEMS.registerItem(spell.id() + "_spell",
                    p -> new SpellItem(spell, p),
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        }
    }

    /** All registered spawn eggs, in registration order. */
    public static Map<String, DeferredItem<DeferredSpawnEggItem>> spawnEggs() {
        // A read-only view of the LinkedHashMap, so iteration keeps insertion order: titan eggs in
        // creative order, then the NPC eggs.
        return Collections.unmodifiableMap(SPAWN_EGGS);
    }

    /**
     * Stores the holder under the bare id while registering the item as id plus _spawn_egg. A
     * repeated id would replace the map entry and be rejected by DeferredRegister.
     */
    private static void egg(String id, Supplier<? extends EntityType<? extends Mob>> type) {
        // Both colours are 0xFFFFFF, so the egg's two layers share one tint. The entity type is
        // passed as a supplier, so it is resolved only when the egg item is built.
        SPAWN_EGGS.put(id, ITEMS.register(id + "_spawn_egg",
                () -> new DeferredSpawnEggItem(type, 0xFFFFFF, 0xFFFFFF, new Item.Properties())));
    }

    /**
     * Calling this first loads the class, which queues every entry above before either register is
     * attached. Each register can be attached to only one bus, so call this once.
     */
    public static void register(IEventBus modBus) {
        // The armour materials live in their own register. The Solomon and Sheba pieces only exist
        // in the game once this register is attached too.
        ARMOR_MATERIALS.register(modBus);
        ITEMS.register(modBus);
    }
}
