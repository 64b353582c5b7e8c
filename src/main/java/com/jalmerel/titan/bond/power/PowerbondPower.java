package com.jalmerel.titan.bond.power;

import com.jalmerel.titan.TitanDefinition;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * One Bond Power of a Titan. {@code id} names the resource keys ({@code bond.huntik.power.<id>});
 * {@code canon} marks a canon Power rather than an original.
 */
public record PowerbondPower(TitanDefinition titan, String id, boolean canon, Trigger trigger, int cooldownTicks) {

    /** How the Power fires. */
    public enum Trigger { REACTIVE, ON_HIT, COMBAT, PASSIVE, SEEKER_LINKED, UPGRADE }

    /**
     * Resource key for this Power's name; the description key and the translated name both derive
     * from it, so renaming the prefix moves every lookup.
     */
    public String nameKey() { return "bond.huntik.power." + id; }

    public String descriptionKey() { return nameKey() + ".desc"; }

    public Component name() { return Component.translatable(nameKey()); }

    /**
     * Locale.ROOT keeps the lowercase stable under locales with special case rules, e.g. REACTIVE
     * always becomes "reactive".
     */
    public String triggerName() { return trigger.name().toLowerCase(Locale.ROOT); }
}
