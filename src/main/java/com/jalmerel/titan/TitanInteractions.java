package com.jalmerel.titan;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Table-driven rules for how Titans react to particular damage types.
 */
public final class TitanInteractions {
    public enum Result { NONE, FORCE_RETURN }

    /** Damage tag for Mjolnir's full-power strike. */
    public static final TagKey<DamageType> MJOLNIR_FULL_POWER = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_full_power"));
    /** Persistent-data flag that marks a direct entity as a full-power strike. */
    public static final String FULL_POWER_MARK = "huntik:mjolnir_full_power";

    private record Rule(TitanDefinition titan, TagKey<DamageType> attack, Result result) {}

    /** Per-Titan rules, checked before the full-power default. */
    private static final List<Rule> RULES = List.of(
            new Rule(TitanDefinition.YMIR, MJOLNIR_FULL_POWER, Result.FORCE_RETURN));

    /** Titans exempt from the full-power default. */
    public static final Set<TitanDefinition> MJOLNIR_IMMUNE = EnumSet.noneOf(TitanDefinition.class);

    private TitanInteractions() {}

    public static Result resultFor(TitanDefinition defender, DamageSource damage) {
        // The first matching rule wins, so a Titan's own rule overrides the full-power default and
        // the immune set.
        for (Rule rule : RULES) if (rule.titan == defender && matches(rule.attack, damage)) return rule.result;
        // Any Titan not exempt is forced to return by a full-power strike.
        if (!MJOLNIR_IMMUNE.contains(defender) && matches(MJOLNIR_FULL_POWER, damage))
            return Result.FORCE_RETURN;
        return Result.NONE;
    }

    private static boolean matches(TagKey<DamageType> type, DamageSource damage) {
        if (damage.is(type)) return true;
        // A strike also counts as full power when its direct entity carries the persistent-data
        // mark, even without the damage tag.
        if (type == MJOLNIR_FULL_POWER && damage.getDirectEntity() != null)
            return damage.getDirectEntity().getPersistentData().getBoolean(FULL_POWER_MARK);
        return false;
    }

    /** A human-readable summary of a Titan's rules. */
    public static String describe(TitanDefinition titan) {
        StringBuilder b = new StringBuilder();
        for (Rule rule : RULES) {
            if (rule.titan != titan) continue;
            if (b.length() > 0) b.append(", ");
            b.append(rule.attack.location()).append(" -> ").append(rule.result);
        }
        // Without an own rule, a non-exempt Titan shows the full-power default.
        if (!MJOLNIR_IMMUNE.contains(titan) && b.length() == 0)
            b.append(MJOLNIR_FULL_POWER.location()).append(" -> FORCE_RETURN");
        return b.length() == 0 ? "none" : b.toString();
    }
}
