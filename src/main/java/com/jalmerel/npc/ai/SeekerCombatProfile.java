package com.jalmerel.npc.ai;

import com.jalmerel.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How a single Seeker fights: the spells it knows and how they are weighted, its fighting style,
 * combos and behavioural rules, graded by a {@link SkillTier}.
 */
public record SeekerCombatProfile(
        String id,
        SkillTier tier,
        int seekerLevel,
        Set<SpellDefinition> known,
        Map<SpellDefinition, Double> weights,
        double preferredRange,
        double meleePreference,
        double aggression,
        double defensiveBias,
        double controlBias,
        double supportBias,
        double energyReserve,
        double titanUsageBias,
        double retreatThreshold,
        List<Combo> combos,
        Set<Rule> rules) {

    /**
     * A Seeker's own craft; each grade carries its own tuning values.
     */
    public enum SkillTier {
        /**
         * Columns are interval, looseness, discipline, comboSense and targetStability; higher
         * grades think more often and hold targets for fewer ticks.
         */
        NORMAL(10, 0.55, 0.65d, 0.45d, 40),
        TRAINED(8, 0.4, 0.8d, 0.65d, 30),
        EXPERT(7, 0.28, 0.9d, 0.8d, 24),
        MASTER(6, 0.18, 1.0d, 0.92d, 18);

        /**
         * Base think interval in ticks.
         */
        public final int interval;

        public final double looseness;

        public final double discipline;

        public final double comboSense;

        /**
         * Target stability, in ticks.
         */
        public final int targetStability;

        SkillTier(final int interval, final double looseness, final double discipline, final double comboSense,
                final int targetStability) {
            this.interval = interval;
            this.looseness = looseness;
            this.discipline = discipline;
            this.comboSense = comboSense;
            this.targetStability = targetStability;
        }
    }

    /**
     * A discrete behavioural fact about an archetype that a weight cannot express.
     *
     * @see #has
     */
    public enum Rule {
        AVOIDS_MELEE,
        FIGHTS_FROM_BEHIND,
        RESTLESS,
        TITAN_BUFFER,
        SCRIPTED_TITANS,
        NO_RETREAT
    }

    /**
     * After casting {@code after}, raise {@code boost}'s weight (or take the melee opener) within
     * {@code windowTicks}.
     */
    public record Combo(SpellDefinition after, SpellDefinition boost, double bonus, int windowTicks) {
        /**
         * A null boost marks a melee follow-up rather than a spell boost; meleeCombo builds these
         * with bonus 0.
         */
        public boolean meleeFollowUp() {
            return boost == null;
        }
    }

    /**
     * Spells with no explicit weight count as 1, so weighting one spell at 2 doubles it against
     * every unweighted spell.
     */
    public double weight(SpellDefinition spell) {
        return weights.getOrDefault(spell, 1d);
    }

    /**
     * Whether this profile carries the given rule.
     */
    public boolean has(final Rule rule) {
        return rules.contains(rule);
    }

    public static Builder builder(String id, SkillTier tier, int seekerLevel) {
        return new Builder(id, tier, seekerLevel);
    }

    public static final class Builder {
        private final String id;
        private final SkillTier tier;
        private final int seekerLevel;
        private final EnumSet<SpellDefinition> known = EnumSet.noneOf(SpellDefinition.class);
        private final EnumMap<SpellDefinition, Double> weights = new EnumMap<>(SpellDefinition.class);
        private final List<Combo> combos = new ArrayList<>();
        private final EnumSet<Rule> rules = EnumSet.noneOf(Rule.class);
        /**
         * Defaults used when style, energy, titans or retreatAt is never called.
         */
        private double range = 10, melee = 0.4, aggression = 0.5, defensive = 0.5;
        private double control = 0.5, support = 0.3, reserve = 0.2, titan = 0.5, retreat = 0.2;

        private Builder(String id, SkillTier tier, int seekerLevel) {
            this.id = id;
            this.tier = tier;
            this.seekerLevel = seekerLevel;
        }

        /**
         * Duplicates collapse, since known is an enum set.
         */
        public Builder knows(SpellDefinition... spells) {
            Collections.addAll(known, spells);
            return this;
        }

        public Builder knows(Iterable<SpellDefinition> spells) {
            for (final SpellDefinition spell : spells) {
                known.add(spell);
            }
            return this;
        }

        /**
         * Weight for a spell, or several of them.
         */
        public Builder w(double weight, SpellDefinition... spells) {
            // A later call for the same spell overwrites its earlier weight.
            for (SpellDefinition spell : spells) {
                weights.put(spell, weight);
            }
            return this;
        }

        public Builder style(double preferredRange, double meleePreference, double aggression,
                double defensiveBias, double controlBias, double supportBias) {
            this.range = preferredRange;
            this.melee = meleePreference;
            this.aggression = aggression;
            this.defensive = defensiveBias;
            this.control = controlBias;
            this.support = supportBias;
            return this;
        }

        public Builder energy(double reserve) {
            this.reserve = reserve;
            return this;
        }

        public Builder titans(double titanUsageBias) {
            this.titan = titanUsageBias;
            return this;
        }

        public Builder retreatAt(double threshold) {
            this.retreat = threshold;
            return this;
        }

        /**
         * Boost {@code boost} if {@code after} was just cast.
         */
        public Builder combo(SpellDefinition after, SpellDefinition boost, double bonus, int windowTicks) {
            combos.add(new Combo(after, boost, bonus, windowTicks));
            return this;
        }

        /**
         * After {@code after}, take the melee opener within {@code windowTicks}: a combo with no boost.
         * See {@link Combo#meleeFollowUp}.
         */
        public Builder meleeCombo(SpellDefinition after, int windowTicks) {
            // Boost is null on purpose; Combo.meleeFollowUp reads that as the melee opener.
            combos.add(new Combo(after, null, 0, windowTicks));
            return this;
        }

        /**
         * Discrete behavioural facts - see {@link Rule}.
         */
        public Builder rules(Rule... rules) {
            Collections.addAll(this.rules, rules);
            return this;
        }

        public SeekerCombatProfile build() {
            // An empty builder never yields an empty profile: with no known spells it knows
            // BOLTFLARE alone, and with no weights BOLTFLARE gets weight 1. Everything is copied,
            // so later builder calls do not change a built profile.
            return new SeekerCombatProfile(id, tier, seekerLevel,
                    Collections.unmodifiableSet(EnumSet.copyOf(known.isEmpty() ? EnumSet.of(SpellDefinition.BOLTFLARE) : known)),
                    Collections.unmodifiableMap(new EnumMap<>(weights.isEmpty() ? Map.of(SpellDefinition.BOLTFLARE, 1d) : weights)),
                    range, melee, aggression, defensive, control, support, reserve, titan, retreat,
                    List.copyOf(combos),
                    Collections.unmodifiableSet(rules.isEmpty() ? EnumSet.noneOf(Rule.class) : EnumSet.copyOf(rules)));
        }
    }
}
