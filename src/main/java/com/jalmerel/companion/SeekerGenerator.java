/*
 * Randomly builds a companion NPC's identity and, for seekers, their level, stats, titan bonds and
 * spells. rollIdentity fills CompanionData from a background rolled by rollBackground, and
 * generateSeeker then writes progression into the entity's SeekerData attachment and picks titans
 * and spells from pools chosen by the companion's origin. pick draws uniformly by index, so pool
 * weighting comes from repeated entries. All randomness flows through the RandomSource passed in.
 */
package com.jalmerel.companion;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;

/**
 * Генератор NPC: личность, потенциал, уровень, статы, тайтаны и заклинания по пулам origin'а.
 */
public final class SeekerGenerator {

    /**
     * FREELANCER and VIGILANTE each appear twice in eight entries, so each is drawn with odds 2/8
     * against 1/8 for the others.
     */
    private static final List<TitanDefinition> INDEPENDENT_TITANS = List.of(
        TitanDefinition.FREELANCER, TitanDefinition.KILTHANE, TitanDefinition.VIGILANTE,
        TitanDefinition.SOLWING, TitanDefinition.GAREON, TitanDefinition.KIPPERIN,
        TitanDefinition.FREELANCER, TitanDefinition.VIGILANTE // веса через повторы
    );
    /**
     * SABRIEL appears twice in five entries, giving it 2/5 odds per draw.
     */
    private static final List<TitanDefinition> CASTERWILL_TITANS = List.of(
        TitanDefinition.SABRIEL, TitanDefinition.PALAMEDES, TitanDefinition.PELLINORE,
        TitanDefinition.KILTHANE, TitanDefinition.SABRIEL
    );
    /**
     * REDCAP appears twice in six entries, giving it 1/3 odds per draw.
     */
    private static final List<TitanDefinition> ORGANIZATION_TITANS = List.of(
        TitanDefinition.REDCAP, TitanDefinition.STRIX, TitanDefinition.ENFORCER,
        TitanDefinition.GAREON, TitanDefinition.REDCAP, TitanDefinition.MINDRONE
    );
    /**
     * MARAUDER fills two of four entries, so half of all draws land on it.
     */
    private static final List<TitanDefinition> BLOOD_SPIRAL_TITANS = List.of(
        TitanDefinition.MARAUDER, TitanDefinition.HARLEKIN, TitanDefinition.MARAUDER,
        TitanDefinition.JERICHO
    );
    /**
     * Extra pool for seekers of level 25 and up; generateSeeker may append one of these to the
     * origin pool.
     */
    private static final List<TitanDefinition> RARE_TITANS = List.of(
        TitanDefinition.METAGOLEM, TitanDefinition.JERICHO, TitanDefinition.KIPPERIN
    );

    /**
     * This and the three spell pools below hold no duplicates, so each spell is equally likely per
     * draw; npcUsable filters them later in generateSeeker.
     */
    private static final List<SpellDefinition> INDEPENDENT_SPELLS = List.of(
        SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE, SpellDefinition.HYPERSTRIDE,
        SpellDefinition.HONORGUARD, SpellDefinition.AUGERFROST, SpellDefinition.BRISTLEBIND,
        SpellDefinition.BUBBLELIFT, SpellDefinition.TOUCHRAM, SpellDefinition.ARMORBRAND,
        SpellDefinition.EVERHEAL, SpellDefinition.LIGHTCOAT, SpellDefinition.KINDLESTRIKE,
        SpellDefinition.POWERSTRIDE, SpellDefinition.SPIDERTOUCH);
    private static final List<SpellDefinition> CASTERWILL_SPELLS = List.of(
        SpellDefinition.RAYPULSE, SpellDefinition.AUGERFROST, SpellDefinition.HONORGUARD,
        SpellDefinition.HYPERSTRIDE, SpellDefinition.SACROBLADE, SpellDefinition.LIGHTBURST,
        SpellDefinition.FLASHBULB, SpellDefinition.EVERHEAL, SpellDefinition.LIGHTCOAT,
        SpellDefinition.BUBBLELIFT);
    private static final List<SpellDefinition> ORGANIZATION_SPELLS = List.of(
        SpellDefinition.AUGERFROST, SpellDefinition.BOLTFLARE, SpellDefinition.RAYPULSE,
        SpellDefinition.SHADOWKNIFE, SpellDefinition.DARKFOG, SpellDefinition.ARMORBRAND,
        SpellDefinition.MAGICNET, SpellDefinition.STOPGLUE, SpellDefinition.HYPERSTRIDE);
    private static final List<SpellDefinition> BLOOD_SPIRAL_SPELLS = List.of(
        SpellDefinition.NULLCURSE, SpellDefinition.DARKWAVE, SpellDefinition.SHADOWKNIFE,
        SpellDefinition.SHADOWPOINT, SpellDefinition.POISONFANG, SpellDefinition.VENOMHAND,
        SpellDefinition.SHADOWLOCK, SpellDefinition.UNDERFEAR, SpellDefinition.HYPERSTRIDE);

    private SeekerGenerator() { }

    /** Потенциал по весам из конфига. */
    public static CompanionData.Potential rollPotential(RandomSource random) {
        // The weights need not sum to one, because the roll is scaled by their total.
        double low = CompanionConfig.get(CompanionConfig.POTENTIAL_LOW, 0.25);
        double normal = CompanionConfig.get(CompanionConfig.POTENTIAL_NORMAL, 0.5);
        double high = CompanionConfig.get(CompanionConfig.POTENTIAL_HIGH, 0.2);
        double exceptional = CompanionConfig.get(CompanionConfig.POTENTIAL_EXCEPTIONAL, 0.05);
        double sum = low + normal + high + exceptional;
        // A non-positive total is replaced by 1; if every weight is zero, each comparison fails
        // and the result is EXCEPTIONAL.
        if (sum <= 0) sum = 1;
        // With the defaults (total 1.0), a roll of 0.6 is not below 0.25 but is below 0.75, giving
        // NORMAL; 0.97 passes 0.95 and gives EXCEPTIONAL.
        double roll = random.nextDouble() * sum;
        if (roll < low) return CompanionData.Potential.LOW;
        if (roll < low + normal) return CompanionData.Potential.NORMAL;
        if (roll < low + normal + high) return CompanionData.Potential.HIGH;
        return CompanionData.Potential.EXCEPTIONAL;
    }

    /**
     * Uniform draw by index; the list must be non-empty.
     */
    public static <T> T pick(RandomSource random, List<T> list) {
        return list.get(random.nextInt(list.size()));
    }

    /** Идентичность/предрасположенность компаньона. */
    public static void rollIdentity(CompanionData data, RandomSource random, CompanionData.Background bg) {
        // Gender is rolled first because the first name and skin depend on it.
        data.female = random.nextBoolean();
        data.firstName = HumanNames.first(random, data.female);
        data.surname = HumanNames.surname(random);
        data.skin = HumanSkins.pick(random, bg, data.female);
        data.background = bg;
        // Drawn uniformly from every enum value; generateSeeker later uses it to steer stat
        // spending.
        data.personality = pick(random, List.of(CompanionData.Personality.values()));
        data.potential = rollPotential(random);
        // Любимый дар — по профессии + капелька Huntik-предпочтения.
        data.taste = switch (bg) {
            case SCHOLAR -> CompanionData.GiftTaste.BOOKS;
            case WORKER, GUARD -> CompanionData.GiftTaste.TOOLS;
            case EXPLORER -> CompanionData.GiftTaste.GEMS;
            // Backgrounds without a fixed taste, such as CIVILIAN and MEDIC from rollBackground,
            // get HUNTIK_ITEMS 30% of the time and FOOD otherwise.
            default -> random.nextFloat() < 0.3f
                ? CompanionData.GiftTaste.HUNTIK_ITEMS : CompanionData.GiftTaste.FOOD;
        };
    }

    public static CompanionData.Background rollBackground(RandomSource r) {
        // Cumulative thresholds give CIVILIAN 40%, WORKER 15%, GUARD 15%, SCHOLAR 12%, EXPLORER
        // 10% and MEDIC 8%; a roll of 0.60 lands in GUARD.
        float roll = r.nextFloat();
        if (roll < 0.40f) return CompanionData.Background.CIVILIAN;
        if (roll < 0.55f) return CompanionData.Background.WORKER;
        if (roll < 0.70f) return CompanionData.Background.GUARD;
        if (roll < 0.82f) return CompanionData.Background.SCHOLAR;
        if (roll < 0.92f) return CompanionData.Background.EXPLORER;
        return CompanionData.Background.MEDIC;
    }

    /** Уровень 1-60: 45% — 1-10, 35% — 11-25, 15% — 26-40, 5% — 41-60. */
    public static int rollLevel(RandomSource r) {
        float t = r.nextFloat();
        // nextInt(n) returns 0 to n-1, so each band's bounds are inclusive, matching the ranges in
        // the doc comment.
        if (t < 0.45f) return 1 + r.nextInt(10);
        if (t < 0.80f) return 11 + r.nextInt(15);
        if (t < 0.95f) return 26 + r.nextInt(15);
        return 41 + r.nextInt(20);
    }

    /** Сколько заклинаний реально «осело» у мага такого уровня. */
    public static int spellCountFor(int level) {
        // Thresholds are exclusive, so level 10 already gets 3. Level 60 gives 6 + 20/20 = 7.
        if (level < 10) return 2;
        if (level < 20) return 3;
        if (level < 30) return 4;
        if (level < 40) return 5;
        return 6 + (level - 40) / 20; // 40 → 6, 50 → 6... кап ниже в применении
    }

    /**
     * Any other origin falls back to the independent pool. The returned lists are immutable and
     * shared, so generateSeeker copies them before adding to them.
     */
    public static List<TitanDefinition> titanPool(CompanionData.Origin origin) {
        return switch (origin) {
            case CASTERWILL -> CASTERWILL_TITANS;
            case ORGANIZATION -> ORGANIZATION_TITANS;
            case BLOOD_SPIRAL -> BLOOD_SPIRAL_TITANS;
            default -> INDEPENDENT_TITANS;
        };
    }

    public static List<SpellDefinition> spellPool(CompanionData.Origin origin) {
        return switch (origin) {
            case CASTERWILL -> CASTERWILL_SPELLS;
            case ORGANIZATION -> ORGANIZATION_SPELLS;
            case BLOOD_SPIRAL -> BLOOD_SPIRAL_SPELLS;
            default -> INDEPENDENT_SPELLS;
        };
    }

    /** Делает NPC Seeker'ом: уровень, статы, энергия, тайтаны, выученные и активные заклинания. */
    public static void generateSeeker(SeekerNpcEntity entity, CompanionData data, RandomSource random, int level,
                                      TitanDefinition starterTitan) {
        data.seeker = true;
        data.awakening = CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100);
        SeekerData seekerData = entity.getData(ModAttachments.SEEKER_DATA);
        // ── Уровень + авто-слив статов по характеру.
        seekerData.setSeekerXpDirect(SeekerProgression.xpForLevel(SeekerProgression.clampLevel(level)));
        // Spends one point per step, choosing the stat from the personality; the 40-step cap
        // bounds the loop even if a spend leaves availableStatPoints unchanged.
        for (int i = 0; i < 40 && seekerData.availableStatPoints() > 0; i++) {
            seekerData.spendStatPointDirect(CompanionService.autoStat(data.personality, random));
        }
        // Read after stat spending, so the seeker starts full against the maximum that holds once
        // the points are spent.
        seekerData.setEnergyDirect(seekerData.maxEnergy());
        // ── Тайтаны: ключи связей — случайные UUID вместо реальных амулетов.
        List<TitanDefinition> pool = new ArrayList<>(titanPool(data.origin));
        // From level 25 there is a 35% chance to add one rare titan to the copied pool.
        if (level >= 25 && random.nextFloat() < 0.35f) pool.add(pick(random, RARE_TITANS));
        // The cap is 1, plus one each at levels 12, 30 and 50, limited by maxTitanBonds; level 35
        // gives 3.
        int bondCap = Math.min(seekerData.maxTitanBonds(), 1 + (level >= 12 ? 1 : 0)
            + (level >= 30 ? 1 : 0) + (level >= 50 ? 1 : 0));
        List<TitanDefinition> picked = new ArrayList<>();
        // The starter titan, when given, is kept first and counts toward the cap.
        if (starterTitan != null) picked.add(starterTitan);
        // Up to 24 draws with duplicates discarded, so a small pool can end below the cap.
        for (int i = 0; i < 24 && picked.size() < bondCap; i++) {
            TitanDefinition titan = pick(random, pool);
            if (!picked.contains(titan)) picked.add(titan);
        }
        for (TitanDefinition titan : picked) {
            // A titan whose willpower cost no longer fits is skipped rather than ending the loop,
            // so a cheaper later pick can still bond.
            if (seekerData.willpowerUsed() + titan.willpowerCost() > seekerData.maxWillpower()) continue;
            if (seekerData.bondedTitans().size() >= seekerData.maxTitanBonds()) break;
            // Each bond key is this UUID's string form, the key NpcTitanService parses back when
            // summoning.
            UUID fakeAmulet = UUID.randomUUID();
            seekerData.addBondedAmulet(fakeAmulet);
            seekerData.setBondedTypePublic(fakeAmulet.toString(), titan.id());
        }
        // ── Заклинания ──
        List<SpellDefinition> spellPool = new ArrayList<>(spellPool(data.origin));
        // Level 35 gives 5 spells unless maxLearnedSpells is lower.
        int spellCount = Math.min(spellCountFor(level), seekerData.maxLearnedSpells());
        List<SpellDefinition> chosen = new ArrayList<>();
        // Up to 40 draws; duplicates and spells rejected by npcUsable are dropped, so fewer may be
        // chosen.
        for (int i = 0; i < 40 && chosen.size() < spellCount; i++) {
            SpellDefinition spell = pick(random, spellPool);
            if (!chosen.contains(spell) && CompanionSpellAi.npcUsable(spell)) chosen.add(spell);
        }
        for (SpellDefinition spell : chosen) seekerData.learnSpellDirect(spell.id());
        // ── Активные заклинания (4 слота) — заполняем сколько выучено ──
        for (int slot = 0; slot < CompanionData.ACTIVE_SPELL_SLOTS; slot++) {
            // Slots past the chosen count are set to null, clearing old entries; the order spells
            // were chosen in decides which ones become active.
            data.activeSpells[slot] = slot < chosen.size() ? chosen.get(slot).id() : null;
        }
    }
}
