package com.jalmerel.titan.bond;

import net.minecraft.network.chat.Component;

/**
 * One bonding feat of a Titan, on its mastery or trust path, with a target and an optional
 * extra value for its description.
 */
public record BondingFeat(String id, String titanId, boolean mastery, FeatType type, int target, int extra) {
    public String nameKey() {
        return "bond.huntik.feat." + id;
    }

    public Component name() {
        return Component.translatable(nameKey());
    }

    /**
     * With extra at 0 or below, the plain key with only the target is used; otherwise the key with
     * an ".extra" suffix takes both.
     */
    public Component description() {
        return extra > 0
                ? Component.translatable(type.descriptionKey() + ".extra", target, extra)
                : Component.translatable(type.descriptionKey(), target);
    }
}
