/*
 * Defines a fixed catalogue of Titans as enum constants and computes their stats, labels and
 * render sizes from them. Base stats come from constructor arguments, while powerbond stats,
 * willpower cost, scales and hitboxes come from per-constant switches inside methods. Several
 * methods fall back on others: preview width uses hitbox width, visual and eye height use hitbox
 * height, and classification uses legendary aspect and type. Health is passed to
 * SeekerProgression.titanMaxHealth with a defense value. String lookup goes through id(), the
 * lowercased constant name, which also builds the powerbond texture path and the acquisition
 * translation key; all instance fields are final.
 */
package com.jalmerel.titan;

import com.jalmerel.seeker.SeekerProgression;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Each constant passes, in order: display name, attack, defense, energy cost, placeholder colour,
 * acquisition text and Titan type. The switch expressions below that cover every constant have no
 * default, so a new constant will not compile until each of them gets a case.
 */
public enum TitanDefinition {
    FREELANCER("Freelancer", 3, 3, 20, 0x8C8C8C, "Dante Vale / Huntik Foundation", TitanType.DRACO),
    MARAUDER("Marauder", 4, 2, 25, 0x8B1A1A, "Blood Spiral Seeker", TitanType.HECTO),
    SABRIEL("Sabriel", 3, 2, 20, 0xD8D8EA, "Casterwill Seeker", TitanType.DRACO),
    CALIBAN("Caliban", 5, 4, 55, 0x6E2C2C, "Dante Vale", TitanType.MESO),
    KILTHANE("Kilthane", 3, 3, 25, 0x314A5A, "Ancient City loot", TitanType.DRACO),
    VIGILANTE("Vigilante", 4, 2, 25, 0x59346B, "Woodland Mansion loot", TitanType.DRACO),
    UNDERGOLEM("Undergolem", 4, 4, 35, 0x63594E, "Professor's Castle", TitanType.LITHO),
    REDCAP("Redcap", 3, 2, 20, 0xA62C2C, "Organization Seeker", TitanType.SWARA),
    HARLEKIN("Harlekin", 3, 1, 15, 0xD87822, "Blood Spiral Seeker", TitanType.DRACO),
    GAREON("Gareon", 1, 3, 15, 0x4E7249, "Master Cleric trade", TitanType.YAMA),
    METAGOLEM("Metagolem", 5, 3, 40, 0x4F6F85, "Trail Ruins archaeology", TitanType.LITHO),
    ICARUS("Icarus", 2, 2, 15, 0xE3B33D, "Casterwill Seeker", TitanType.KRONO),
    STRIX("Strix", 2, 1, 8, 0x473D69, "Organization Seeker", TitanType.SWARA),
    SOLWING("Solwing", 1, 1, 8, 0xD6C36E, "Master Cleric or Dante's House loot", TitanType.KRONO),
    ANTEDELUVIAN("Antedeluvian", 4, 5, 40, 0x31545E, "Woodland Mansion Evoker", TitanType.DRACO),
    WARDEN("Warden", 6, 10, 80, 0xFFB8FF, "Naturally summoned Warden", TitanType.LEGENDARY),
    ANUBIAN("Anubian", 5, 6, 45, 0xC89422, "Rassimov", TitanType.HECTO),
    PELLINORE("Pellinore", 4, 2, 25, 0x1ABDC0, "Casterwill Seeker", TitanType.KRONO),
    LINDORM("Lindorm", 4, 3, 35, 0x7CBF4D, "Sword of Saint George", TitanType.GAIA),
    ENFORCER("Enforcer", 3, 3, 25, 0x4B3B2B, "Organization Suit", TitanType.SWARA),
    JERICHO("Jericho", 3, 5, 35, 0x9B4B2B, "Tantras", TitanType.HECTO),
    BRAHE("Brahe", 4, 5, 40, 0x2B4B6B, "Klaus", TitanType.LITHO),
    ARAKNOS("Araknos", 7, 5, 45, 0x6B1B1B, "Professor", TitanType.LEGENDARY),
    DENDRAS("Dendras", 2, 2, 40, 0x1B6B2B, "Jungle Relic", TitanType.MESO),
    PENDRAGON("Pendragon", 6, 6, 80, 0xD4AF37, "Avalon Willblade", TitanType.LEGENDARY),
    QUETZALCOATL("Quetzalcoatl", 8, 6, 80, 0xD9A514, "Casterwill Seeker", TitanType.LEGENDARY),
    KIPPERIN("Kipperin", 3, 3, 25, 0x4A8505, "Lok Lambert", TitanType.GAIA),
    IRON_GOLEM("Iron Golem", 4, 2, 35, 0xD8D8D8, "Village Protector Seeker", TitanType.LITHO),
    MINDRONE("Mindrone", 3, 2, 20, 0x5B6B3A, "Organization", TitanType.SWARA),
    YMIR("Ymir", 6, 5, 50, 0x6292C6, "Temple of Thor / Guardians of Thor", TitanType.LITHO),
    GREMLOW("Gremlow", 1, 1, 10, 0x5C3F86, "Hamelin infestation", TitanType.LITHO),
    ADAMASTOR("Adamastor", 7, 7, 70, 0x145D65, "Cape of Storms", TitanType.LEGENDARY),
    BEHEMOTH("Behemoth", 7, 4, 60, 0x7A6E62, "Amazon Warriors", TitanType.LEGENDARY),
    HEARTHWARDEN("Hearthwarden", 4, 6, 45, 0x507298, "Portugal — Battle of Aljubarrota", TitanType.DRACO),
    BASELAIRD("Baselaird", 4, 3, 30, 0xD9A441, "Temple of Poseidon / Atlantis", TitanType.KRONO),
    PALAMEDES("Palamedes", 4, 2, 25, 0xE0B020, "Creative inventory", TitanType.KRONO),
    BONELASHER("Bonelasher", 3, 3, 25, 0x8A7A5A, "Organization", TitanType.SWARA),
    SHAKRIT("Shakrit", 6, 6, 60, 0x5E7A3A, "Blood Spiral / Wind", TitanType.SWARA),
    VULCANA("Vulcana", 4, 4, 35, 0xE0601A, "Blood Spiral / Kiel", TitanType.YAMA),
    TAO("Tao", 6, 4, 80, 0x7FB8E8, "King Solomon's Mines", TitanType.LEGENDARY),
    CAVALIER("Cavalier", 3, 3, 25, 0x6B6A3A, "Lancelot's Mausoleum, Paris", TitanType.DRACO),
    GYBOLG("Gybolg", 4, 3, 35, 0x4C763A, "Newgrange Passage Tomb, Ireland", TitanType.GAIA),
    BREAKER("Breaker", 4, 5, 45, 0xA08A64, "Organization / Grier", TitanType.MESO),
    CONQUISTADOR("Conquistador", 6, 5, 50, 0xC0401A, "Hernán Cortés' Vault", TitanType.MESO),
    OVERLOS("Overlos", 10, 10, 100, 0xE8B830, "Ritual of Araknos + Behemoth + Tao + the Amulet of Will", TitanType.LEGENDARY),
    THORNMENT("Thornment", 2, 2, 20, 0x6E1A24, "Ancient Egypt / Rassimov", TitanType.HECTO),
    KOPESH("Kopesh", 5, 4, 35, 0x1E7884, "Ancient Egypt / Rassimov", TitanType.HECTO),
    DARK_PHARAOH("Dark Pharaoh", 5, 3, 30, 0xC8A860, "Ancient Egypt / Blood Spiral / Rassimov", TitanType.HECTO),
    PSIKOFEN("Psikofen", 5, 3, 30, 0xB8952A, "Blood Spiral / Marduk / Casterwill Hunters", TitanType.HECTO),
    SEKHMET("Sekhmet", 2, 3, 25, 0x6E5A9E, "Ancient Egypt / Organization / Rassimov", TitanType.HECTO),
    SENTRY_TRICLOPS("Sentry Triclops", 10, 8, 60, 0x7E6E55, "Nostradamus' Tower / Nikola Tesla's Workshop", TitanType.LITHO),
    HOPLITE("Hoplite", 2, 1, 12, 0xD4A537, "Shipwreck chests", TitanType.KRONO),
    FENRIS("Fenris", 4, 4, 35, 0x5B6B86, "Temple of Thor", TitanType.LITHO),
    MEDUSA("Medusa", 3, 3, 25, 0x8F9A4E, "Medusa's Cave / Medusa's Island", TitanType.KRONO);

    /**
     * Read only by isGeckoLib for FREELANCER. Being a compile-time constant, other classes that
     * read it get its value copied in when they are compiled.
     */
    public static final boolean FREELANCER_GECKOLIB_MODEL = false;

    private final String displayName;
    private final int attack;
    private final int defense;
    private final int energyCost;
    /**
     * Six-digit hex with no alpha byte, e.g. 0x8C8C8C for FREELANCER.
     */
    private final int placeholderColor;
    /**
     * Free text shown as-is; acquisitionKey gives a separate translation key rather than deriving
     * anything from this string.
     */
    private final String acquisition;
    private final TitanType titanType;

    TitanDefinition(String displayName, int attack, int defense, int energyCost, int placeholderColor,
                    String acquisition, TitanType titanType) {
        this.displayName = displayName;
        this.attack = attack;
        this.defense = defense;
        this.energyCost = energyCost;
        this.placeholderColor = placeholderColor;
        this.acquisition = acquisition;
        this.titanType = titanType;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so IRON_GOLEM
     * always becomes "iron_golem". byId, the texture path and the acquisition key all depend on
     * this exact form.
     */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    public int attack() {
        return attack;
    }

    public int defense() {
        return defense;
    }

    /**
     * Uses the constructor defense, not the powerbond defense; powerbondMaxHealth is the powerbond
     * counterpart.
     */
    public float maxHealth() {
        return SeekerProgression.titanMaxHealth(defense);
    }

    /**
     * Lookup keyed by constant rather than by any stat, so cost is not derived from attack,
     * defense or energy. For example CALIBAN returns 9 and MINDRONE returns 6. Values across all
     * constants range from 4 (HARLEKIN, STRIX, SOLWING) to 20 (PENDRAGON, OVERLOS).
     */
    public int willpowerCost() {
        return switch (this) {
            case FREELANCER, REDCAP, GAREON -> 5;
            case MARAUDER, KILTHANE, VIGILANTE, ICARUS -> 6;
            case HARLEKIN, STRIX, SOLWING -> 4;
            case SABRIEL, PELLINORE, PALAMEDES, CAVALIER, THORNMENT, SEKHMET -> 7;
            case CALIBAN, METAGOLEM, DENDRAS, KIPPERIN, BASELAIRD, VULCANA, GYBOLG,
                 KOPESH, DARK_PHARAOH, PSIKOFEN, FENRIS -> 9;
            case UNDERGOLEM, ENFORCER, IRON_GOLEM, BONELASHER -> 8;
            case ANTEDELUVIAN, LINDORM, JERICHO -> 10;
            case WARDEN, SHAKRIT -> 14;
            case ANUBIAN, CONQUISTADOR -> 12;
            case BRAHE, HEARTHWARDEN, BREAKER -> 11;
            case ARAKNOS, QUETZALCOATL, ADAMASTOR, BEHEMOTH, TAO -> 18;
            case PENDRAGON, OVERLOS -> 20;
            case MINDRONE -> 6;
            case YMIR -> 13;
            case GREMLOW -> 5;
            case SENTRY_TRICLOPS -> 14;
            case HOPLITE -> 5;
            case MEDUSA -> 8;
        };
    }

    /**
     * Five damage per attack point, e.g. MARAUDER with attack 4 gives 20.0.
     */
    public float basicDamage() {
        return attack * 5.0f;
    }

    /**
     * Returns a new two-element array on each call, holding the powerbond attack at index 0 and
     * the powerbond defense at index 1. Callers may change the array without affecting later
     * calls. These values are separate from the constructor stats: FREELANCER has 3/3 normally but
     * {5, 6} here.
     */
    private int[] powerbondProfile() {
        return switch (this) {
            case FREELANCER -> new int[]{5, 6};
            case MARAUDER -> new int[]{6, 3};
            case SABRIEL -> new int[]{4, 4};
            case CALIBAN -> new int[]{7, 5};
            case KILTHANE -> new int[]{5, 4};
            case VIGILANTE -> new int[]{6, 3};
            case UNDERGOLEM -> new int[]{5, 6};
            case REDCAP -> new int[]{5, 3};
            case HARLEKIN -> new int[]{5, 2};
            case GAREON -> new int[]{3, 4};
            case METAGOLEM -> new int[]{6, 5};
            case ICARUS -> new int[]{4, 3};
            case STRIX -> new int[]{3, 2};
            case SOLWING -> new int[]{2, 2};
            case ANTEDELUVIAN -> new int[]{6, 6};
            case WARDEN -> new int[]{7, 11};
            case ANUBIAN -> new int[]{6, 8};
            case PELLINORE -> new int[]{5, 4};
            case LINDORM -> new int[]{6, 4};
            case ENFORCER -> new int[]{5, 4};
            case JERICHO -> new int[]{5, 6};
            case BRAHE -> new int[]{5, 6};
            case ARAKNOS -> new int[]{8, 6};
            case DENDRAS -> new int[]{3, 3};
            case PENDRAGON -> new int[]{7, 7};
            case QUETZALCOATL -> new int[]{9, 7};
            case KIPPERIN -> new int[]{4, 4};
            case IRON_GOLEM -> new int[]{5, 4};
            case MINDRONE -> new int[]{4, 3};
            case YMIR -> new int[]{7, 6};
            case GREMLOW -> new int[]{2, 2};
            case ADAMASTOR -> new int[]{8, 8};
            case BEHEMOTH -> new int[]{8, 5};
            case HEARTHWARDEN -> new int[]{5, 8};
            case BASELAIRD -> new int[]{7, 6};
            case PALAMEDES -> new int[]{5, 4};
            case BONELASHER -> new int[]{5, 4};
            case SHAKRIT -> new int[]{8, 7};
            case VULCANA -> new int[]{5, 5};
            case TAO -> new int[]{7, 5};
            case CAVALIER -> new int[]{5, 4};
            case GYBOLG -> new int[]{6, 4};
            case BREAKER -> new int[]{8, 5};
            case CONQUISTADOR -> new int[]{8, 6};
            case OVERLOS -> new int[]{10, 11};
            case THORNMENT -> new int[]{3, 3};
            case KOPESH -> new int[]{7, 5};
            case DARK_PHARAOH -> new int[]{6, 4};
            case PSIKOFEN -> new int[]{6, 4};
            case SEKHMET -> new int[]{4, 4};
            case SENTRY_TRICLOPS -> new int[]{10, 10};
            case HOPLITE -> new int[]{4, 2};
            case FENRIS -> new int[]{6, 5};
            case MEDUSA -> new int[]{4, 4};
        };
    }

    /**
     * Builds the whole profile array only to read its first slot, so each call allocates.
     */
    public int powerbondAttack() {
        return powerbondProfile()[0];
    }

    public int powerbondDefense() {
        return powerbondProfile()[1];
    }

    /**
     * Returns true for every constant, since powerbondProfile has a case for each one.
     */
    public boolean hasPowerbondProfile() {
        return true;
    }

    /**
     * Uses the same five-per-point factor as basicDamage, but on the powerbond attack. For example
     * FREELANCER gives 5 × 5 = 25.0.
     */
    public float powerbondDamage() {
        return powerbondAttack() * 5.0f;
    }

    /**
     * Same path as powerbondTexturePath, placed in the "huntik" namespace.
     */
    public ResourceLocation powerbondTexture() {
        return ResourceLocation.fromNamespaceAndPath("huntik", powerbondTexturePath());
    }

    /**
     * The file name is the id, e.g. DARK_PHARAOH gives
     * "textures/entity/powerbond/dark_pharaoh.png", so renaming a constant changes the expected
     * texture file.
     */
    public String powerbondTexturePath() {
        return "textures/entity/powerbond/" + id() + ".png";
    }

    /**
     * Same health formula as maxHealth, but fed the second slot of the powerbond profile; for
     * WARDEN that is 11 instead of 10.
     */
    public float powerbondMaxHealth() {
        return SeekerProgression.titanMaxHealth(powerbondDefense());
    }

    /**
     * Returns the constant itself for every Titan.
     */
    public TitanDefinition visualProxy() {
        return this;
    }

    public int energyCost() {
        return energyCost;
    }

    /**
     * Two seconds per energy point, e.g. WARDEN with energy cost 80 gives 160 seconds and STRIX
     * with 8 gives 16.
     */
    public int forcedReturnCooldownSeconds() {
        return energyCost * 2;
    }

    /**
     * The integer sum is widened to float, e.g. OVERLOS gives 10 + 10 = 20.0 and GAREON gives 1 +
     * 3 = 4.0.
     */
    public float backlashDamage() {
        return attack + defense;
    }

    public int placeholderColor() {
        return placeholderColor;
    }

    public String acquisition() {
        return acquisition;
    }

    /**
     * Builds the translation key from the id, e.g. "titan.huntik.iron_golem.source". It does not
     * use the acquisition string.
     */
    public String acquisitionKey() {
        return "titan.huntik." + id() + ".source";
    }

    /**
     * Titans that hover or fly in their model/animations.
     */
    public boolean isFlying() {
        // Membership is an explicit list of constants, independent of titanType. For example TAO
        // and OVERLOS are LEGENDARY and flying, while WARDEN, also LEGENDARY, is not.
        return this == DENDRAS || this == ICARUS || this == STRIX || this == SOLWING
            || this == ANTEDELUVIAN || this == ENFORCER || this == PENDRAGON
            || this == QUETZALCOATL || this == KIPPERIN || this == JERICHO
            || this == SHAKRIT || this == VULCANA || this == TAO || this == CAVALIER
            || this == OVERLOS || this == DARK_PHARAOH || this == KOPESH;
    }

    public TitanType titanType() {
        return titanType;
    }

    /** Sorted by the titan type's creative order, then by display name. */
    public static List<TitanDefinition> inCreativeOrder() {
        // The primary key comes from TitanType.creativeOrder. Titans of the same type are then
        // ordered by display name ignoring case, so "Iron Golem" sorts between "Icarus" and
        // "Jericho". Stream.toList gives a list that cannot be modified.
        return Arrays.stream(values())
            .sorted(Comparator.comparingInt((TitanDefinition definition) -> definition.titanType.creativeOrder())
                .thenComparing(TitanDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    public float previewWidth() {
        // Listed Titans get a fixed preview width that can be much larger than their hitbox, e.g.
        // SHAKRIT previews at 30.0 against an 8.0 hitbox. Every other Titan uses entityWidth.
        return this == PENDRAGON ? 28.0f : this == YMIR ? 9.8f : this == GREMLOW ? 1.65f
            : this == ADAMASTOR ? 10.7f : this == BEHEMOTH ? 15.0f
            : this == SHAKRIT ? 30.0f : this == OVERLOS ? 14.3f : this == TAO ? 6.15f
            : this == CAVALIER ? 7.0f : this == BREAKER ? 3.9f
            : entityWidth();
    }

    public String classification() {
        // The aspect is checked first, so BEHEMOTH, ARAKNOS and TAO get an aspect title even
        // though their type is LEGENDARY.
        return switch (legendaryAspect()) {
            case BODY -> "Legendary Titan of Body";
            case MIND -> "Legendary Titan of Mind";
            case SPIRIT -> "Legendary Titan of Spirit";
            // With no aspect, OVERLOS gets its own title. Any other LEGENDARY-type Titan (e.g.
            // WARDEN) gets "Legendary Titan". HEARTHWARDEN, a DRACO, gets "Guardian Titan", and
            // all the rest get "Titan".
            case NONE -> this == OVERLOS ? "Legendary Titan of Immortality"
                : isLegendary() ? "Legendary Titan" : this == HEARTHWARDEN ? "Guardian Titan" : "Titan";
        };
    }

    /** Overlos is forged from the three aspects, but is not itself one of them. */
    public LegendaryAspect legendaryAspect() {
        // Only three constants map to an aspect; everything else, including OVERLOS and the other
        // LEGENDARY Titans, returns NONE.
        return this == BEHEMOTH ? LegendaryAspect.BODY
            : this == ARAKNOS ? LegendaryAspect.MIND
            : this == TAO ? LegendaryAspect.SPIRIT
            : LegendaryAspect.NONE;
    }

    /**
     * True only for BEHEMOTH, ARAKNOS and TAO, since eligibility is simply having an aspect.
     */
    public boolean overlosRitualEligible() {
        return legendaryAspect() != LegendaryAspect.NONE;
    }

    /**
     * The role in the ritual is the same value as legendaryAspect, so NONE means the Titan has no
     * role.
     */
    public LegendaryAspect overlosRitualRole() {
        return legendaryAspect();
    }

    public String heightDescription() {
        // The three fixed strings are not taken from visualHeight; BEHEMOTH reads "12 blocks"
        // while visualHeight gives 16.6. Other Titans get the float's default text, e.g. YMIR
        // gives "12.75 blocks" and MARAUDER gives "4.0 blocks".
        return this == DENDRAS ? "8 ft"
            : this == ADAMASTOR ? "15 blocks" : this == BEHEMOTH ? "12 blocks"
            : visualHeight() + " blocks";
    }

    public float visualHeight() {
        // Overrides the height for listed Titans, e.g. YMIR 12.75 versus a 12.25 hitbox. Everyone
        // else falls back to entityHeight, and heightDescription builds its text from this value.
        return this == YMIR ? 12.75f : this == ADAMASTOR ? 15.0f : this == BEHEMOTH ? 16.6f
            : this == MEDUSA ? 5.0f
            : this == SHAKRIT ? 22.5f : this == TAO ? 9.5f : this == OVERLOS ? 17.5f : entityHeight();
    }

    /** Leg restraint data for Ymir; null for every other Titan. */
    public float[][] restraintLegs() {
        // A new array is built on each call, with two rows of four floats that differ only in the
        // sign of the first value. Callers must check for null, because every Titan except YMIR
        // returns null.
        return this == YMIR ? new float[][]{
            {1.91f, 0.05f, 1.0f, 4.2f},
            {-1.91f, 0.05f, 1.0f, 4.2f},
        } : null;
    }

    public String sizeClass() {
        // Unlisted Titans, such as MARAUDER or WARDEN, get an empty string rather than a size
        // label, so callers need to handle "".
        return switch (this) {
            case YMIR, ADAMASTOR, BEHEMOTH, SHAKRIT, CONQUISTADOR, OVERLOS -> "Colossal";
            case TAO, GYBOLG, BREAKER, FENRIS, MEDUSA, SENTRY_TRICLOPS -> "Large";
            case BASELAIRD, BONELASHER, VULCANA -> "Medium";
            case GREMLOW -> "Tiny";
            case CAVALIER, THORNMENT, KOPESH, DARK_PHARAOH, PSIKOFEN, SEKHMET, HOPLITE -> "Average";
            default -> "";
        };
    }

    public boolean isCasterwill() {
        // Independent of titanType and acquisition text; for example QUETZALCOATL is LEGENDARY and
        // included, while SABRIEL is DRACO and included.
        return this == SABRIEL || this == ICARUS || this == PELLINORE
            || this == PENDRAGON || this == QUETZALCOATL;
    }

    /**
     * QUETZALCOATL is the only constant excluded, matching hasModel.
     */
    public boolean isSummonable() {
        return this != QUETZALCOATL;
    }

    /**
     * Same rule as isSummonable; the two are kept as separate methods.
     */
    public boolean hasModel() {
        return this != QUETZALCOATL;
    }

    public boolean isGeckoLib() {
        return switch (this) {
            // FREELANCER follows the flag, which is currently false. Any Titan not listed in the
            // next case, such as MARAUDER, WARDEN or IRON_GOLEM, falls to the default of false.
            case FREELANCER -> FREELANCER_GECKOLIB_MODEL;
            case ANUBIAN, PELLINORE, LINDORM, ENFORCER, JERICHO, BRAHE, ARAKNOS,
                 DENDRAS, PENDRAGON, KIPPERIN,
                 MINDRONE, YMIR, GREMLOW, ADAMASTOR, BEHEMOTH, HEARTHWARDEN, BASELAIRD, PALAMEDES,
                 BONELASHER, SHAKRIT, VULCANA, TAO, CAVALIER, GYBOLG, BREAKER, CONQUISTADOR,
                 OVERLOS, THORNMENT, KOPESH, DARK_PHARAOH, PSIKOFEN,
                 SEKHMET, SENTRY_TRICLOPS, HOPLITE, FENRIS, MEDUSA -> true;
            default -> false;
        };
    }

    /**
     * Render scale per Titan.
     */
    public float renderScale() {
        // No default branch, so each constant needs its own scale. The values are independent of
        // the hitbox sizes below, e.g. STRIX renders at 0.141026 while UNDERGOLEM renders at
        // 2.26915.
        return switch (this) {
            case FREELANCER     -> 1.034483f;
            case MARAUDER       -> 1.365f;
            case SABRIEL        -> 1.243421f;
            case CALIBAN        -> 1.086842f;
            case KILTHANE       -> 1.468421f;
            case VIGILANTE      -> 1.243421f;
            case UNDERGOLEM     -> 2.26915f;
            case REDCAP         -> 1.068421f;
            case HARLEKIN       -> 1.132895f;
            case GAREON         -> 0.25f;
            case METAGOLEM      -> 2.139189f;
            case ICARUS         -> 1.151316f;
            case STRIX          -> 0.141026f;
            case SOLWING        -> 0.822368f;
            case ANTEDELUVIAN   -> 1.435897f;
            case WARDEN         -> 1.0f;
            case ANUBIAN        -> 1.564636f;
            case PELLINORE      -> 0.969697f;
            case LINDORM        -> 1.612403f;
            case ENFORCER       -> 1.342933f;
            case JERICHO        -> 1.207847f;
            case BRAHE          -> 1.592852f;
            case ARAKNOS        -> 2.531311f;
            case DENDRAS        -> 0.978573f;
            case PENDRAGON      -> 3.509f;
            case QUETZALCOATL   -> 1.0f;
            case KIPPERIN       -> 1.0f;
            case IRON_GOLEM     -> 1.0f;
            case MINDRONE       -> 1.12f;
            case YMIR             -> 1.195177f;
            case GREMLOW        -> 0.433136f;
            case ADAMASTOR      -> 2.792321f;
            case BEHEMOTH       -> 2.321847f;
            case HEARTHWARDEN   -> 1.769912f;
            case BASELAIRD      -> 1.128505f;
            case BONELASHER     -> 1.309805f;
            case SHAKRIT        -> 2.115407f;
            case VULCANA        -> 0.652662f;
            case TAO            -> 1.165466f;
            case CAVALIER       -> 0.716962f;
            case PALAMEDES      -> 0.969697f;
            case GYBOLG         -> 1.643648f;
            case BREAKER        -> 0.655022f;
            case CONQUISTADOR   -> 1.665221f;
            case OVERLOS        -> 2.233567f;
            case THORNMENT      -> 1.185185f;
            case KOPESH         -> 0.98781f;
            case DARK_PHARAOH   -> 1.224626f;
            case PSIKOFEN       -> 1.101928f;
            case SEKHMET        -> 0.923677f;
            case SENTRY_TRICLOPS-> 2.211055f;
            case HOPLITE        -> 0.918108f;
            case FENRIS         -> 0.84f;
            case MEDUSA         -> 0.798085f;
        };
    }

    /**
     * Multiplier for body thickness. Lets each Titan adjust
     * its body thickness without changing overall size.
     */
    public float thickness() {
        // Only TAO, THORNMENT and KOPESH differ from the neutral value of 1.0; values below 1 make
        // the body thinner and values above 1 make it thicker.
        return switch (this) {
            case TAO       -> 0.9f;
            case THORNMENT -> 1.19f;
            case KOPESH    -> 1.43f;
            default        -> 1.0f;
        };
    }

    /**
     * Entity hitbox width (blocks).
     */
    public float entityWidth() {
        // No default branch, so adding a Titan requires a width here. previewWidth falls back to
        // this value for Titans without a preview override.
        return switch (this) {
            case MARAUDER       -> 1.8f;
            case SABRIEL        -> 1.151316f;
            case STRIX          -> 0.307692f;
            case SOLWING        -> 0.921053f;
            case ANTEDELUVIAN   -> 2.564103f;
            case HARLEKIN       -> 1.151316f;
            case CALIBAN        -> 1.427632f;
            case REDCAP         -> 1.151316f;
            case FREELANCER     -> 1.8f;
            case VIGILANTE      -> 1.151316f;
            case KILTHANE       -> 1.835526f;
            case GAREON         -> 0.583333f;
            case ICARUS         -> 1.657895f;
            case METAGOLEM      -> 4.791444f;
            case UNDERGOLEM     -> 5.368421f;
            case WARDEN         -> 0.9f;
            case LINDORM        -> 4.03f;
            case ENFORCER       -> 2.0f;
            case ANUBIAN        -> 3.16f;
            case PELLINORE      -> 1.8f;
            case BRAHE          -> 3.5f;
            case JERICHO        -> 2.2f;
            case ARAKNOS        -> 7.32f;
            case DENDRAS        -> 1.8f;
            case PENDRAGON      -> 4.5f;
            case QUETZALCOATL   -> 1.0f;
            case KIPPERIN       -> 3.2f;
            case IRON_GOLEM     -> 1.4f;
            case MINDRONE       -> 1.26f;
            case YMIR             -> 6.3f;
            case GREMLOW        -> 0.45f;
            case ADAMASTOR      -> 5.0f;
            case BEHEMOTH       -> 7.5f;
            case HEARTHWARDEN   -> 1.7f;
            case BASELAIRD      -> 1.6f;
            case PALAMEDES      -> 1.8f;
            case BONELASHER     -> 1.9f;
            case SHAKRIT        -> 8.0f;
            case VULCANA        -> 1.2f;
            case TAO            -> 2.8f;
            case CAVALIER       -> 1.4f;
            case GYBOLG         -> 3.2f;
            case BREAKER        -> 2.6f;
            case CONQUISTADOR   -> 5.28f;
            case OVERLOS        -> 5.5f;
            case THORNMENT      -> 1.3f;
            case KOPESH         -> 1.4f;
            case DARK_PHARAOH   -> 2.0f;
            case PSIKOFEN       -> 1.2f;
            case SEKHMET        -> 1.0f;
            case SENTRY_TRICLOPS-> 4.4f;
            case HOPLITE        -> 1.8f;
            case FENRIS         -> 1.45f;
            case MEDUSA         -> 1.3f;
        };
    }

    /**
     * Entity hitbox height (blocks).
     */
    public float entityHeight() {
        // No default branch. visualHeight, heightDescription and eyeHeight fall back to this value
        // for Titans without an override.
        return switch (this) {
            case MARAUDER       -> 4.0f;
            case SABRIEL        -> 3.5f;
            case SOLWING        -> 1.25f;
            case ANTEDELUVIAN   -> 4.0f;
            case CALIBAN        -> 3.5f;
            case VIGILANTE      -> 3.5f;
            case ICARUS         -> 3.5f;
            case KILTHANE       -> 4.5f;
            case METAGOLEM      -> 8.5f;
            case STRIX          -> 0.5f;
            case ANUBIAN        -> 6.0f;
            case PELLINORE      -> 4.0f;
            case ENFORCER       -> 2.5f;
            case BRAHE          -> 7.25f;
            case ARAKNOS        -> 9.15f;
            case PENDRAGON      -> 12.5f;
            case YMIR             -> 12.25f;
            case ADAMASTOR      -> 14.0f;
            case BEHEMOTH       -> 12.0f;
            case HEARTHWARDEN   -> 5.0f;
            case PALAMEDES      -> 4.0f;
            case SHAKRIT        -> 10.0f;
            case UNDERGOLEM     -> 9.0f;
            case VULCANA        -> 4.0f;
            case TAO            -> 8.15f;
            case HARLEKIN       -> 3.5f;
            case DENDRAS        -> 3.5f;
            case CAVALIER       -> 4.0f;
            case JERICHO        -> 4.0f;
            case FREELANCER     -> 3.75f;
            case BONELASHER     -> 4.5f;
            case REDCAP         -> 3.5f;
            case GAREON         -> 0.75f;
            case CONQUISTADOR   -> 12.0f;
            case WARDEN         -> 2.9f;
            case LINDORM        -> 6.5f;
            case GYBOLG         -> 9.0f;
            case BREAKER        -> 4.5f;
            case OVERLOS        -> 15.0f;
            case THORNMENT      -> 4.4f;
            case KOPESH         -> 3.9f;
            case DARK_PHARAOH   -> 4.6f;
            case PSIKOFEN       -> 4.0f;
            case SEKHMET        -> 3.4f;
            case SENTRY_TRICLOPS-> 11.0f;
            case HOPLITE        -> 4.25f;
            case FENRIS         -> 2.6f;
            case MEDUSA         -> 4.1f;
            case QUETZALCOATL   -> 1.0f;
            case KIPPERIN       -> 3.9f;
            case IRON_GOLEM     -> 2.7f;
            case MINDRONE       -> 3.5f;
            case GREMLOW        -> 0.9f;
            case BASELAIRD      -> 3.9f;
        };
    }

    /**
     * Eye (head) height relative to entity feet. Defaults to slightly below
     * the physical entity top.
     */
    public float eyeHeight() {
        // The listed Titans use fixed eye heights that are not tied to 0.85 of their hitbox; for
        // example YMIR uses 10.45 against a 12.25 hitbox.
        if (this == YMIR) {
            return 10.45f;
        }
        if (this == ADAMASTOR) {
            return 12.3f;
        }
        if (this == BEHEMOTH) {
            return 10.5f;
        }
        if (this == HEARTHWARDEN) {
            return 4.14f;
        }
        if (this == BASELAIRD) {
            return 3.29f;
        }
        if (this == HOPLITE) {
            return 3.56f;
        }
        if (this == FENRIS) {
            return 2.00f;
        }
        if (this == MEDUSA) {
            return 3.83f;
        }
        if (this == MINDRONE) {
            return 3.08f;
        }
        // Default is 85% of hitbox height, e.g. MARAUDER gives 4.0 × 0.85 = 3.4 and GAREON gives
        // 0.75 × 0.85 = 0.6375.
        return entityHeight() * 0.85f;
    }

    public String role() {
        // Explicit groups by constant; anything not listed, including FREELANCER, MARAUDER and
        // OVERLOS, falls back to "Warrior".
        return switch (this) {
            case SENTRY_TRICLOPS -> "Sentinel";
            case MEDUSA -> "Sorcerer";
            case HARLEKIN -> "Trickster";
            case REDCAP -> "Spy";
            case GAREON, IRON_GOLEM, UNDERGOLEM, METAGOLEM, BRAHE, WARDEN, JERICHO, HEARTHWARDEN -> "Guardian";
            case ICARUS, STRIX, KIPPERIN, GREMLOW -> "Scout";
            case VIGILANTE -> "Hunter";
            case SOLWING -> "Healer";
            case QUETZALCOATL, SHAKRIT, VULCANA, TAO -> "Blaster";
            case ARAKNOS, DENDRAS, PSIKOFEN -> "Controller";
            default -> "Warrior";
        };
    }

    public boolean isLegendary() {
        // Based only on the constructor type, so BEHEMOTH, WARDEN and OVERLOS all qualify
        // regardless of their aspect.
        return titanType == TitanType.LEGENDARY;
    }

    public static Optional<TitanDefinition> byId(String id) {
        // Linear scan comparing against the lowercased id, so "IRON_GOLEM" or "Iron Golem" finds
        // nothing and only "iron_golem" matches. An unknown or null id gives an empty Optional,
        // because equals returns false for both.
        return Arrays.stream(values()).filter(definition -> definition.id().equals(id)).findFirst();
    }
}
