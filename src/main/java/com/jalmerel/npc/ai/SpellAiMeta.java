/*
 * Builds, once during class initialization, a Meta record of AI-facing attributes for each
 * SpellDefinition constant and serves it through of(). The static block chains SpellBuilder
 * setters, often starting from the bolt shortcut, and ends each chain with put(). put() freezes
 * the builder's fields into a Meta and stores it in the shared META map. A closing loop gives each
 * constant still missing a non-combat UTILITY entry aimed at SELF, so every constant ends up with
 * exactly one entry. Explicit rows must come before that loop, and a spell put twice keeps only
 * its last entry, because put() replaces by key.
 */
package com.jalmerel.npc.ai;

import com.jalmerel.spell.SpellDefinition;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Catalog-level combat metadata: how each spell relates to the generic NPC, titan and duel AI.
 *
 * This is intentionally a data table rather than hard-coded branches in the brain.  The AI can
 * filter the whole catalog by intent, range, energy, requirements and risk in one pass, while newly
 * added spells still have safe defaults until they are explicitly classified.
 */
public final class SpellAiMeta {

    /**
     * A Meta has one primary category plus an optional set of extra categories. Meta.is checks
     * both, so filtering by a category also finds spells that list it only as an extra.
     */
    public enum Cat {
        OFFENSIVE_SINGLE,
        OFFENSIVE_AOE,
        OFFENSIVE_MELEE,
        OFFENSIVE_STREAM,
        DEFENSIVE_PERSONAL,
        DEFENSIVE_GROUP,
        MOBILITY_CHASE,
        MOBILITY_ESCAPE,
        MOBILITY_VERTICAL,
        HEALING,
        RESTRAINT,
        MENTAL,
        ANTI_MAGIC,
        ANTI_SHIELD,
        POWER_UP_SELF,
        POWER_UP_ALLY,
        POWER_UP_TITAN,
        SENSORY,
        ILLUSION,
        PORTAL,
        CONJURING,
        UTILITY
    }

    /** Conditions the use site will test before committing the spell. */
    public enum Req {
        /**
         * Requirement flags are only stored here; nothing in this class evaluates them. A spell
         * may carry several, e.g. SHIELDBREAKER needs both LOS and SHIELDED_TARGET.
         */
        LOS,
        GROUNDED_TARGET,
        AIRBORNE_TARGET,
        WATER,
        SHIELDED_TARGET,
        BUFFED_TARGET,
        DEBUFFED_SELF_OR_ALLY,
        INJURED_ALLY,
        OWN_TITAN,
        TWO_OWN_TITANS,
        ENEMY_TITAN_OWNED,
        DEFEATED_TITAN,
        FALLING,
        FIRE_THREAT,
        MENTAL_THREAT,
        PROJECTILE_THREAT,
        PROJECTILE_FOLLOWUP,
        MELEE_WEAPON,
        SEEKER_TARGET,
        NOT_TITAN_TARGET,
        MELEE_THREAT,
        LOW_ENERGY,
        OBSTACLE
    }

    /**
     * Every builder call passes an Aim explicitly and there is no default; the fallback loop uses
     * SELF.
     */
    public enum Aim {
        SELF,
        ENEMY,
        ALLY_OR_SELF,
        ALLY_ONLY,
        OWN_TITAN
    }

    /**
     * damage, control and defense are small integer weights set by dmg/ctl/def and default to 0.
     * minRange and maxRange default to 0.0, so self-cast rows without range() report a 0 to 0
     * band. friendlyFire can be non-zero while aoe is false, because ff() sets it without the
     * flag: BLADEWAVE gives aoe false and friendlyFire 0.3. combat is false only for entries built
     * through utility().
     */
    public record Meta(
        SpellDefinition spell,
        Cat primary,
        Set<Cat> cats,
        Aim aim,
        double minRange,
        double maxRange,
        Set<Req> req,
        int damage,
        int control,
        int defense,
        boolean aoe,
        double friendlyFire,
        boolean heavy,
        boolean emergency,
        boolean combat
    ) {
        /**
         * True when c is the primary or one of the extras; e.g. ABYSSALFALL matches OFFENSIVE_AOE,
         * RESTRAINT and PORTAL. put() stores the primary apart from cats, so checking cats alone
         * would miss it.
         */
        public boolean is(Cat c) { return primary == c || cats.contains(c); }
        /**
         * Plain set membership. Rows with no req() call have an empty set, so needs() is false for
         * every Req.
         */
        public boolean needs(Req r) { return req.contains(r); }
        /**
         * Energy cost and cooldown ticks are read from the SpellDefinition on each call rather
         * than stored in the table, so they follow the catalog values.
         */
        public int energyCost() { return spell.energyCost(); }
        public int cooldown() { return spell.cooldownTicks(); }
        /**
         * True only for the five self-enchant rows built in the loop below. LIGHTEDGE is excluded
         * because its primary is POWER_UP_SELF. THUNDERCUT is excluded because it aims at ENEMY
         * and lists OFFENSIVE_MELEE only as an extra.
         */
        public boolean meleeBuff() { return primary == Cat.OFFENSIVE_MELEE && aim == Aim.SELF; }
    }

    /**
     * Written only by SpellBuilder.put() inside the static initializer and read by of(). Because
     * all writes happen during class initialization, the language's initialization rules make them
     * visible to any thread that later calls of().
     */
    private static final Map<SpellDefinition, Meta> META = new EnumMap<>(SpellDefinition.class);

    private SpellAiMeta() {}

    /**
     * Returns the spell's entry. Because the fallback loop at the end of the static block fills
     * every constant, a lookup for any SpellDefinition constant finds a Meta.
     */
    public static Meta of(SpellDefinition spell) {
        return META.get(spell);
    }

    /**
     * Mutable accumulator for one entry. Each fluent setter returns this, so a table row is one
     * chained expression. Nothing reaches META until put() runs, so a chain that omits put() is
     * discarded.
     */
    private static final class SpellBuilder {
        final SpellDefinition spell;
        final Cat primary;
        /**
         * Holds only the extra categories; the primary lives in primary and is not copied in here.
         */
        final EnumSet<Cat> cats = EnumSet.noneOf(Cat.class);
        /**
         * aim is set only by the constructor. min and max stay 0.0 unless range() is called.
         */
        Aim aim; double min = 0.0; double max = 0.0;
        final EnumSet<Req> req = EnumSet.noneOf(Req.class);
        /**
         * Weights default to 0 and flags to false, except combat. combat starts true, so every
         * entry counts as a combat spell until utility() clears it.
         */
        int dmg; int ctl; int def; boolean aoe; boolean heavy; boolean emergency; boolean combat = true; double ff;

        SpellBuilder(SpellDefinition spell, Cat primary, Aim aim) {
            this.spell = spell;
            this.primary = primary;
            this.aim = aim;
        }

        /**
         * Sets both bounds at once and stores them as given, with no check that lo <= hi; e.g.
         * range(2, 16) gives 2.0 to 16.0.
         */
        SpellBuilder range(double lo, double hi) { min = lo; max = hi; return this; }
        /**
         * EnumSet ignores duplicates, and repeated calls add to the set rather than replace it.
         */
        SpellBuilder also(Cat... cats) { for (Cat c : cats) this.cats.add(c); return this; }
        SpellBuilder req(Req... reqs) { for (Req r : reqs) this.req.add(r); return this; }
        SpellBuilder dmg(int value) { dmg = value; return this; }
        SpellBuilder ctl(int value) { ctl = value; return this; }
        SpellBuilder def(int value) { def = value; return this; }
        /**
         * Marks the entry as area-of-effect and records its friendly-fire factor in one step; e.g.
         * aoe(0.6) gives aoe true and friendlyFire 0.6.
         */
        SpellBuilder aoe(double friendly) { aoe = true; ff = friendly; return this; }
        /**
         * Sets friendly fire without the aoe flag. BLADEWAVE, RIPTIDE and WINDRUSH use this, so
         * they stay aoe false with a non-zero friendlyFire.
         */
        SpellBuilder ff(double value) { ff = value; return this; }
        SpellBuilder heavy() { heavy = true; return this; }
        SpellBuilder emergency() { emergency = true; return this; }
        /**
         * The only way to clear combat; used by the explicit non-combat rows and by the fallback
         * loop.
         */
        SpellBuilder utility() { combat = false; return this; }

        /**
         * Snapshots the builder into a Meta and stores it under the spell, replacing any earlier
         * entry for that key. Set.copyOf gives the record unmodifiable sets, so later changes to
         * this builder's EnumSets do not reach the stored Meta.
         */
        void put() {
            META.put(spell, new Meta(
                spell,
                primary,
                Set.copyOf(cats.isEmpty() ? EnumSet.noneOf(Cat.class) : cats),
                aim,
                min,
                max,
                Set.copyOf(req.isEmpty() ? EnumSet.noneOf(Req.class) : req),
                dmg,
                ctl,
                def,
                aoe,
                ff,
                heavy,
                emergency,
                combat
            ));
        }
    }

    /**
     * Adds no defaults beyond the constructor's, so rows read as builder(...).setters().put().
     */
    private static SpellBuilder builder(SpellDefinition spell, Cat primary, Aim aim) {
        return new SpellBuilder(spell, primary, aim);
    }

    /**
     * Template for single-target projectile rows: OFFENSIVE_SINGLE aimed at ENEMY, range from 3 to
     * the given maximum, LOS required, and the given damage. Callers chain more settings; e.g.
     * bolt(DARKWAVE, 22, 9).ctl(2).heavy() yields range 3 to 22, damage 9, control 2 and heavy.
     */
    private static SpellBuilder bolt(SpellDefinition spell, double range, int damage) {
        return builder(spell, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, range).req(Req.LOS).dmg(damage);
    }

    static {
        // Elemental bolts, launchers and sustained elemental sources.
        bolt(SpellDefinition.BOLTFLARE, 28, 5).put();
        bolt(SpellDefinition.RAYPULSE, 28, 4).ctl(1).put();
        bolt(SpellDefinition.AUGERFROST, 28, 4).ctl(2).put();
        bolt(SpellDefinition.NULLCURSE, 28, 7).also(Cat.ANTI_SHIELD).put();
        bolt(SpellDefinition.DARKWAVE, 22, 9).ctl(2).heavy().put();
        // DARKVOID starts from the bolt template but also counts as OFFENSIVE_AOE and sets aoe
        // with friendly fire 0.4. Single-target and area filters can therefore both select it.
        bolt(SpellDefinition.DARKVOID, 24, 4).ctl(3).also(Cat.OFFENSIVE_AOE).aoe(0.4).heavy().put();
        bolt(SpellDefinition.ACIDHEART, 26, 4).ctl(1).put();
        bolt(SpellDefinition.SHADOWKNIFE, 26, 3).put();
        bolt(SpellDefinition.SHADOWPOINT, 30, 4).put();
        bolt(SpellDefinition.BLADEWAVE, 26, 5).also(Cat.OFFENSIVE_AOE).ff(0.3).put();

        // Battlefield control and precise shielded-target breaking.
        builder(SpellDefinition.SHIELDBREAKER, Cat.ANTI_SHIELD, Aim.ENEMY).range(3, 26).req(Req.LOS, Req.SHIELDED_TARGET).dmg(2).put();
        builder(SpellDefinition.BLADESTORM, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(4, 24).req(Req.LOS).dmg(6).aoe(0.5).put();
        builder(SpellDefinition.FIRESWARM, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(4, 26).req(Req.LOS).dmg(5).aoe(0.3).put();
        builder(SpellDefinition.ROCKFORCE, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(6, 22).dmg(6).aoe(0.7).put();
        // Unlike bolt() rows, THUNDERCUT starts at range 0. It lists OFFENSIVE_MELEE only as an
        // extra category, so meleeBuff() is false for it.
        builder(SpellDefinition.THUNDERCUT, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).also(Cat.OFFENSIVE_MELEE).range(0, 16).req(Req.LOS).dmg(5).ctl(1).put();
        builder(SpellDefinition.KINDLESTRIKE, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, 30).req(Req.LOS).dmg(5).put();
        builder(SpellDefinition.DRYBITE, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(2, 20).req(Req.LOS).dmg(7).ctl(2).put();
        builder(SpellDefinition.STORMFLARE, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, 24).req(Req.LOS).dmg(8).put();
        builder(SpellDefinition.SHOCKLASH, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(2, 16).req(Req.LOS).dmg(9).put();
        builder(SpellDefinition.HOPESHATTER, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, 30).req(Req.LOS).dmg(10).heavy().put();
        builder(SpellDefinition.SLAMCANNON, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, 20).req(Req.LOS).dmg(6).ctl(1).put();
        builder(SpellDefinition.POISONFANG, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(2, 16).req(Req.LOS).dmg(3).ctl(1).put();
        builder(SpellDefinition.POISONHEAT, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(2, 16).req(Req.LOS).dmg(4).ctl(1).put();
        builder(SpellDefinition.HYDROLASH, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(2, 10).req(Req.LOS).dmg(3).ctl(1).put();
        builder(SpellDefinition.RIPPLEBURST, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(3, 22).req(Req.LOS).dmg(8).aoe(0.6).put();
        builder(SpellDefinition.ENDERFLAME, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(1, 8).req(Req.LOS).dmg(7).aoe(0.8).put();
        builder(SpellDefinition.RIPTIDE, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(1, 10).req(Req.LOS).dmg(3).ctl(1).ff(0.5).put();
        builder(SpellDefinition.WINDRUSH, Cat.OFFENSIVE_STREAM, Aim.ENEMY).range(1, 10).req(Req.LOS).dmg(1).ctl(2).ff(0.5).put();
        // AURAFORCE, SACROBLADE and ROCKFORCE above have no req() call, so unlike the rows around
        // them they carry no LOS requirement.
        builder(SpellDefinition.AURAFORCE, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(0, 8).dmg(3).ctl(2).aoe(0.6).put();
        builder(SpellDefinition.SACROBLADE, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(0, 7).dmg(7).aoe(0.7).put();
        // The MENTAL-primary area rows set control and aoe but no damage, so their damage stays 0.
        builder(SpellDefinition.CLATTERBANG, Cat.MENTAL, Aim.ENEMY).also(Cat.OFFENSIVE_AOE).range(0, 8).ctl(2).aoe(0.6).put();
        builder(SpellDefinition.RUNAMOK, Cat.MENTAL, Aim.ENEMY).also(Cat.OFFENSIVE_AOE).range(0, 10).ctl(3).aoe(0.6).put();
        builder(SpellDefinition.FLASHBULB, Cat.MENTAL, Aim.ENEMY).also(Cat.OFFENSIVE_AOE).range(0, 14).ctl(2).aoe(0.3).put();
        builder(SpellDefinition.LIGHTBURST, Cat.MENTAL, Aim.ENEMY).also(Cat.OFFENSIVE_AOE).range(3, 16).ctl(2).aoe(0.6).put();
        // These earth rows require GROUNDED_TARGET instead of LOS.
        builder(SpellDefinition.EARTHRIFT, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(3, 16).req(Req.GROUNDED_TARGET).dmg(7).aoe(0.7).put();
        builder(SpellDefinition.EARTHTIDE, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(3, 14).req(Req.GROUNDED_TARGET).dmg(3).ctl(2).aoe(0.6).put();
        builder(SpellDefinition.STONEBLADE, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).range(3, 14).req(Req.GROUNDED_TARGET).dmg(6).ctl(1).put();
        builder(SpellDefinition.TOUCHRAM, Cat.OFFENSIVE_SINGLE, Aim.ENEMY).also(Cat.MOBILITY_CHASE).range(2, 9).req(Req.LOS).dmg(2).ctl(1).put();
        builder(SpellDefinition.OVERSLAM, Cat.MOBILITY_CHASE, Aim.ENEMY).also(Cat.OFFENSIVE_SINGLE).range(2, 8).req(Req.LOS).dmg(3).ctl(2).put();

        // Melee self-enchantments and default weapon buffs.
        for (SpellDefinition spell : new SpellDefinition[] {
            SpellDefinition.DRAGONFIST,
            SpellDefinition.FIREBRAND,
            SpellDefinition.IRONHAND,
            SpellDefinition.VENOMHAND,
            SpellDefinition.STONEGLOVE
        }) {
            // Each listed spell gets the same SELF melee entry with range 0 to 7. The conditional
            // gives 7 damage to VENOMHAND and DRAGONFIST and 5 to the other three.
            builder(spell, Cat.OFFENSIVE_MELEE, Aim.SELF).range(0, 7).dmg((spell == SpellDefinition.VENOMHAND || spell == SpellDefinition.DRAGONFIST) ? 7 : 5).put();
        }
        // LIGHTEDGE lists OFFENSIVE_MELEE only as an extra and needs MELEE_WEAPON. Its
        // POWER_UP_SELF primary keeps meleeBuff() false.
        builder(SpellDefinition.LIGHTEDGE, Cat.POWER_UP_SELF, Aim.SELF).also(Cat.OFFENSIVE_MELEE).range(0, 8).req(Req.MELEE_WEAPON).dmg(3).put();

        // Defensive-only self and emergency defense.
        builder(SpellDefinition.HONORGUARD, Cat.DEFENSIVE_PERSONAL, Aim.SELF).def(5).emergency().put();
        // The self defenses set no range(), so min and max stay 0.0. Only the rows that call
        // emergency() get the flag, so ARMORBURN, LASTEDGE and LIGHTCOAT stay non-emergency.
        builder(SpellDefinition.ARMORBRAND, Cat.DEFENSIVE_PERSONAL, Aim.SELF).def(5).emergency().put();
        builder(SpellDefinition.STORMSHIELD, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.PROJECTILE_THREAT).def(5).emergency().put();
        builder(SpellDefinition.EARTHBAND, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.PROJECTILE_THREAT).def(4).emergency().put();
        builder(SpellDefinition.BLASTEATER, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.PROJECTILE_THREAT).def(4).emergency().put();
        builder(SpellDefinition.HEADCAGE, Cat.DEFENSIVE_PERSONAL, Aim.SELF).also(Cat.MENTAL).req(Req.MENTAL_THREAT).def(3).emergency().put();
        builder(SpellDefinition.CHILLSKIN, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.FIRE_THREAT).def(3).emergency().put();
        builder(SpellDefinition.ARMORBURN, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.MELEE_THREAT).def(2).dmg(2).put();
        builder(SpellDefinition.LASTEDGE, Cat.DEFENSIVE_PERSONAL, Aim.SELF).req(Req.MELEE_THREAT).def(3).ctl(1).put();
        builder(SpellDefinition.LIGHTCOAT, Cat.DEFENSIVE_PERSONAL, Aim.ALLY_OR_SELF).also(Cat.DEFENSIVE_GROUP).def(3).put();
        // OVERSHIELD has primary DEFENSIVE_GROUP and aims at SELF. LIGHTCOAT above is
        // DEFENSIVE_PERSONAL aimed at ALLY_OR_SELF with DEFENSIVE_GROUP as an extra. Both match
        // is(DEFENSIVE_GROUP).
        builder(SpellDefinition.OVERSHIELD, Cat.DEFENSIVE_GROUP, Aim.SELF).def(6).heavy().emergency().put();
        builder(SpellDefinition.EVERFIGHT, Cat.HEALING, Aim.SELF).def(4).emergency().put();
        // The ALLY_ONLY heals pair INJURED_ALLY with a range of 0 to 12 or 0 to 10; defense 4 is
        // the only weight they set.
        builder(SpellDefinition.EVERHEAL, Cat.HEALING, Aim.ALLY_ONLY).range(0, 12).req(Req.INJURED_ALLY).def(4).emergency().put();
        builder(SpellDefinition.CHANNELMIGHT, Cat.HEALING, Aim.ALLY_ONLY).range(0, 10).req(Req.INJURED_ALLY).def(4).emergency().put();
        // NEWLIFE also matches POWER_UP_TITAN through is() and requires DEFEATED_TITAN.
        builder(SpellDefinition.NEWLIFE, Cat.HEALING, Aim.SELF).also(Cat.POWER_UP_TITAN).req(Req.DEFEATED_TITAN).def(6).heavy().emergency().put();

        // Mobility, portals and anchored restraint.
        builder(SpellDefinition.HYPERSTRIDE, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.MOBILITY_ESCAPE, Cat.MOBILITY_VERTICAL).emergency().put();
        // These mobility rows set no weights and no range, so damage, control and defense are 0
        // and the range is 0 to 0. Only emergency() tells some of them apart.
        builder(SpellDefinition.SHADOWSPEED, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.MOBILITY_ESCAPE).emergency().put();
        builder(SpellDefinition.CUTRACE, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.MOBILITY_ESCAPE).put();
        builder(SpellDefinition.NIMBLEFIRE, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.MOBILITY_ESCAPE).put();
        builder(SpellDefinition.SLITHERFOOT, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.MOBILITY_ESCAPE).put();
        builder(SpellDefinition.POWERSTRIDE, Cat.MOBILITY_VERTICAL, Aim.SELF).also(Cat.MOBILITY_ESCAPE).emergency().put();
        builder(SpellDefinition.FEATHERDROP, Cat.MOBILITY_VERTICAL, Aim.SELF).req(Req.FALLING).emergency().put();
        // NEWFURY requires LOW_ENERGY, the same flag SOULBURN uses further down.
        builder(SpellDefinition.NEWFURY, Cat.MOBILITY_CHASE, Aim.SELF).also(Cat.POWER_UP_SELF).req(Req.LOW_ENERGY).put();
        builder(SpellDefinition.OCEANKIND, Cat.MOBILITY_CHASE, Aim.SELF).req(Req.WATER).put();
        // Unlike the self-cast mobility rows around it, SPIDERTOUCH aims at an ENEMY within 5 to
        // 18 with LOS and also counts as RESTRAINT.
        builder(SpellDefinition.SPIDERTOUCH, Cat.MOBILITY_CHASE, Aim.ENEMY).also(Cat.RESTRAINT).range(5, 18).req(Req.LOS).ctl(2).put();
        builder(SpellDefinition.SLIPSTREAM, Cat.PORTAL, Aim.SELF).also(Cat.MOBILITY_ESCAPE).emergency().put();
        builder(SpellDefinition.FIREPORT, Cat.PORTAL, Aim.SELF).also(Cat.MOBILITY_ESCAPE).emergency().put();
        builder(SpellDefinition.GHOSTWALK, Cat.PORTAL, Aim.SELF).req(Req.OBSTACLE).put();
        // ABYSSALFALL adds RESTRAINT and PORTAL to its OFFENSIVE_AOE primary and needs
        // GROUNDED_TARGET but not LOS.
        builder(SpellDefinition.ABYSSALFALL, Cat.OFFENSIVE_AOE, Aim.ENEMY).also(Cat.RESTRAINT, Cat.PORTAL).range(3, 18).req(Req.GROUNDED_TARGET).dmg(8).ctl(3).aoe(0.6).heavy().put();
        // Each row pairs a spell with its maximum range. All rows share a minimum of 2, the LOS
        // requirement and control 4.
        for (Object[] row : new Object[][] {
            {SpellDefinition.MAGICNET, 18.0},
            {SpellDefinition.SKINGRIP, 14.0},
            {SpellDefinition.SUNLOCK, 14.0},
            {SpellDefinition.SHADOWLOCK, 16.0},
            {SpellDefinition.TRAPCAGE, 16.0},
            {SpellDefinition.TYPHOONBIND, 16.0},
            {SpellDefinition.STOPGLUE, 12.0},
            {SpellDefinition.BRISTLEBIND, 14.0}
        }) {
            SpellDefinition spell = (SpellDefinition) row[0];
            // The ranges are written as double literals so they box to Double. An int literal such
            // as 18 would box to Integer, and this cast would then throw ClassCastException during
            // class initialization.
            double range = (Double) row[1];
            builder(spell, Cat.RESTRAINT, Aim.ENEMY).range(2, range).req(Req.LOS).ctl(4).put();
        }
        // BUBBLELIFT matches the looped restraint rows but adds defense 2. SLIPSNARE has no LOS
        // requirement and a range of 3 to 12.
        builder(SpellDefinition.BUBBLELIFT, Cat.RESTRAINT, Aim.ENEMY).range(2, 16).req(Req.LOS).ctl(4).def(2).put();
        builder(SpellDefinition.SLIPSNARE, Cat.RESTRAINT, Aim.ENEMY).range(3, 12).ctl(3).put();

        // Mind control, mental interruption and anti-magic denial.
        builder(SpellDefinition.DARKSLEEP, Cat.MENTAL, Aim.ENEMY).also(Cat.RESTRAINT).range(2, 12).req(Req.LOS, Req.NOT_TITAN_TARGET).ctl(5).put();
        // DARKSLEEP, SIMPLEMIND and TERRORSIGHT carry NOT_TITAN_TARGET; UNDERFEAR and the mental
        // rows after it do not.
        builder(SpellDefinition.SIMPLEMIND, Cat.MENTAL, Aim.ENEMY).range(2, 12).req(Req.LOS, Req.NOT_TITAN_TARGET).ctl(3).put();
        builder(SpellDefinition.TERRORSIGHT, Cat.MENTAL, Aim.ENEMY).range(2, 14).req(Req.LOS, Req.NOT_TITAN_TARGET).ctl(3).put();
        builder(SpellDefinition.UNDERFEAR, Cat.MENTAL, Aim.ENEMY).range(2, 14).req(Req.LOS).ctl(3).put();
        builder(SpellDefinition.OVERSIGHT, Cat.MENTAL, Aim.ENEMY).also(Cat.ILLUSION).range(2, 16).req(Req.LOS).ctl(2).def(3).put();
        builder(SpellDefinition.WEAKENSHADE, Cat.MENTAL, Aim.ENEMY).range(2, 16).req(Req.LOS).ctl(3).put();
        builder(SpellDefinition.MINDSIGHT, Cat.POWER_UP_SELF, Aim.SELF).also(Cat.SENSORY).def(2).put();
        builder(SpellDefinition.BANEBOUND, Cat.ANTI_MAGIC, Aim.ENEMY).range(2, 16).req(Req.LOS, Req.BUFFED_TARGET).ctl(3).put();
        // HEXKILL has no req() call, so unlike the other ENEMY anti-magic rows it needs neither
        // LOS nor a buffed target.
        builder(SpellDefinition.HEXKILL, Cat.ANTI_MAGIC, Aim.ENEMY).range(0, 16).ctl(2).put();
        // BREAKSPELL is the only ANTI_MAGIC row aimed at ALLY_OR_SELF and the only one marked
        // emergency.
        builder(SpellDefinition.BREAKSPELL, Cat.ANTI_MAGIC, Aim.ALLY_OR_SELF).range(0, 12).req(Req.DEBUFFED_SELF_OR_ALLY).def(3).emergency().put();
        builder(SpellDefinition.POWERDRAIN, Cat.ANTI_MAGIC, Aim.ENEMY).range(2, 14).req(Req.LOS, Req.SEEKER_TARGET).ctl(1).put();
        builder(SpellDefinition.SORROWBOND, Cat.ANTI_MAGIC, Aim.ENEMY).range(2, 16).req(Req.LOS, Req.ENEMY_TITAN_OWNED).ctl(4).put();

        // Sensory affliction and area storms.
        builder(SpellDefinition.DARKFOG, Cat.ILLUSION, Aim.ENEMY).also(Cat.SENSORY).range(0, 16).ctl(2).def(2).aoe(0.2).put();
        // Both storms have minRange 5. FIRESTORM's friendly fire of 0.9 is the highest in the
        // table.
        builder(SpellDefinition.SANDSTORM, Cat.OFFENSIVE_AOE, Aim.ENEMY).also(Cat.RESTRAINT).range(5, 16).dmg(3).ctl(3).aoe(0.8).put();
        builder(SpellDefinition.FIRESTORM, Cat.OFFENSIVE_AOE, Aim.ENEMY).range(5, 16).dmg(6).aoe(0.9).put();

        // Titan power and power learning.
        builder(SpellDefinition.STRIKEMODE, Cat.POWER_UP_ALLY, Aim.ALLY_OR_SELF).also(Cat.POWER_UP_TITAN, Cat.POWER_UP_SELF).range(0, 12).put();
        // STRIKEMODE, OVERMODE and POWERMARK all match both POWER_UP_SELF and POWER_UP_ALLY
        // through is(). They differ only in primary, extra categories and the heavy flag.
        builder(SpellDefinition.OVERMODE, Cat.POWER_UP_SELF, Aim.ALLY_OR_SELF).also(Cat.POWER_UP_ALLY).range(0, 12).heavy().put();
        builder(SpellDefinition.POWERMARK, Cat.POWER_UP_ALLY, Aim.ALLY_OR_SELF).also(Cat.POWER_UP_SELF).range(0, 12).put();
        // COPYKIND and POWERLOCK aim at OWN_TITAN and require OWN_TITAN. BLOODRANK instead
        // requires TWO_OWN_TITANS.
        builder(SpellDefinition.COPYKIND, Cat.POWER_UP_SELF, Aim.OWN_TITAN).range(0, 16).req(Req.OWN_TITAN).put();
        builder(SpellDefinition.BLOODRANK, Cat.POWER_UP_TITAN, Aim.OWN_TITAN).req(Req.TWO_OWN_TITANS).heavy().put();
        builder(SpellDefinition.POWERLOCK, Cat.POWER_UP_SELF, Aim.OWN_TITAN).req(Req.OWN_TITAN).heavy().put();

        // Explicit utility/resource decisions. Unrelated world-management and creative
        // commands deliberately receive a utility default below instead of fight budget.
        builder(SpellDefinition.SOULBURN, Cat.UTILITY, Aim.SELF).req(Req.LOW_ENERGY).heavy().put();
        // SOULBURN, DOUBLESPELL and TARGETFIND are UTILITY but omit utility(), so combat stays
        // true for them, unlike the rows from TELEKINESIS on.
        builder(SpellDefinition.DOUBLESPELL, Cat.UTILITY, Aim.SELF).put();
        // TARGETFIND requires LOS and PROJECTILE_FOLLOWUP, and its range starts at 6.
        builder(SpellDefinition.TARGETFIND, Cat.UTILITY, Aim.ENEMY).range(6, 30).req(Req.LOS, Req.PROJECTILE_FOLLOWUP).put();
        builder(SpellDefinition.CAMOFORGE, Cat.ILLUSION, Aim.SELF).also(Cat.MOBILITY_ESCAPE).def(3).put();
        builder(SpellDefinition.HIDESIGHT, Cat.ILLUSION, Aim.SELF).also(Cat.MOBILITY_ESCAPE).def(3).put();
        builder(SpellDefinition.THOUGHTSPECTER, Cat.ILLUSION, Aim.SELF).def(3).ctl(2).put();
        // FOG_MONSTER is the only CONJURING entry, with defense 3 and damage 3.
        builder(SpellDefinition.FOG_MONSTER, Cat.CONJURING, Aim.SELF).def(3).dmg(3).put();
        // From here each row is a non-combat SELF entry, identical in content to the one the
        // fallback loop would create.
        builder(SpellDefinition.TELEKINESIS, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.FARSLIP, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.FRIENDFACE, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.POWERSCAN, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.LOGOSBOOK, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.CYPHERCALL, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.CYPHERSUMMON, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.KNOWLEDGELOCK, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.FINDSHAPE, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.NEVERLOST, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.OATHMAKER, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.CLONEMASK, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.DOPPLEMORPH, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.ROPETRICK, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.ARMORFORGE, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.BATTLEFORGE, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.THORNSTAFF, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.SEASHIFT, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.REARVIEW, Cat.UTILITY, Aim.SELF).utility().put();
        builder(SpellDefinition.STOPSCAN, Cat.UTILITY, Aim.SELF).utility().put();

        // Keep every current and future catalog entry usable even before a richer
        // classification is added. Specific strong defaults above still override this fallback.
        for (SpellDefinition spell : SpellDefinition.values()) {
            // Fills only the gaps: containsKey skips every spell already put above, so the
            // fallback never overwrites an explicit row. Constants added to SpellDefinition later
            // get a SELF, UTILITY, non-combat entry with range 0 to 0 and all weights 0.
            if (!META.containsKey(spell)) {
                builder(spell, Cat.UTILITY, Aim.SELF).utility().put();
            }
        }
    }
}
