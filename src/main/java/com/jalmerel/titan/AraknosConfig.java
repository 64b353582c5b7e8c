/*
 * Holds the Araknos control settings as one NeoForge config spec under the araknos section, plus
 * the rule for which Titans that control cannot affect. The static block defines each duration,
 * cooldown, range and health threshold, then builds SPEC. The immune method combines four checks
 * in order: legendary definitions, two fixed definition IDs, the IMMUNE entity-type tag, and the
 * configurable IMMUNE_IDS list.
 */
package com.jalmerel.titan;

import com.jalmerel.entity.TitanEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance defaults for the legendary Araknos controller. All time values are
 * server ticks; 20 ticks equal one second, so the default 60 seconds is
 * represented as 1200 ticks.
 */
public final class AraknosConfig {

    /** Thematic immunity is data-driven through the {@code araknos_control_immune} entity tag. */
    public static final TagKey<EntityType<?>> IMMUNE = TagKey.create(
            Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("huntik", "araknos_control_immune"));

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue DURATION;
    public static final ModConfigSpec.IntValue COOLDOWN;
    public static final ModConfigSpec.IntValue MAX_TARGETS;
    public static final ModConfigSpec.IntValue HUMANOID_WEB_DURATION;
    public static final ModConfigSpec.IntValue HUMANOID_WEB_COOLDOWN;
    public static final ModConfigSpec.IntValue DEFENSIVE_WEB_COOLDOWN;
    public static final ModConfigSpec.DoubleValue RANGE;
    /** Safety-only release distance between a controlled Titan and Araknos. */
    public static final ModConfigSpec.DoubleValue HARD_RELEASE_DISTANCE;
    public static final ModConfigSpec.DoubleValue HUMANOID_WEB_RANGE;
    public static final ModConfigSpec.DoubleValue DEFENSIVE_WEB_RADIUS;
    public static final ModConfigSpec.DoubleValue DEFENSIVE_HEALTH_THRESHOLD;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IMMUNE_IDS;

    private AraknosConfig() {}

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The comment is attached to the section itself before push opens it.
        b.comment("Legendary Mastermind balance, independent of Dendras. All durations are server ticks.").push("araknos");
        // The default of 1200 ticks is 60 seconds; the upper bound of 72,000 is one hour.
        DURATION = b.comment("A successful Titan-control web lasts 60 seconds by default.").defineInRange("controlDurationTicks", 1200, 1, 72_000);
        COOLDOWN = b.comment("Delay between new Titan-control webs. Existing webs remain active.").defineInRange("controlCooldownTicks", 120, 1, 72_000);
        // Defined with no comment; it allows 1 to 16 controlled Titans at once, with 4 by default.
        MAX_TARGETS = b.defineInRange("maximumControlledTitans", 4, 1, 16);
        // The default of 40 blocks sits well below the 96-block HARD_RELEASE_DISTANCE default,
        // leaving a wide gap before the safety release applies.
        RANGE = b.comment("Maximum distance of an attached Titan-control web. Line of sight is only required when it is fired.").defineInRange("maximumControlRange", 40.0D, 4.0D, 96.0D);
        HARD_RELEASE_DISTANCE = b.comment("Safety net only: an established web is released if Titan and Araknos end up this far apart.")
                .defineInRange("hardReleaseDistance", 96.0D, 16.0D, 512.0D);
        HUMANOID_WEB_DURATION = b.comment("Player/Seeker disruption web: 70 ticks = 3.5 seconds.").defineInRange("playerWebDurationTicks", 70, 20, 400);
        HUMANOID_WEB_COOLDOWN = b.comment("Cooldown between player/Seeker disruption webs: 200 ticks = 10 seconds.").defineInRange("playerWebCooldownTicks", 200, 20, 1200);
        HUMANOID_WEB_RANGE = b.defineInRange("humanoidWebRange", 32.0D, 4.0D, 64.0D);
        DEFENSIVE_WEB_COOLDOWN = b.comment("Web Burst cooldown: 300 ticks = 15 seconds.").defineInRange("webBurstCooldownTicks", 300, 40, 2400);
        DEFENSIVE_WEB_RADIUS = b.defineInRange("defensiveWebBurstRadius", 8.0D, 2.0D, 20.0D);
        // At the 0.30 default, 200 max health puts the threshold at 60 health.
        DEFENSIVE_HEALTH_THRESHOLD = b.comment("Web Burst becomes available below this share of max health.").defineInRange("webBurstHealthThreshold", 0.30D, 0.05D, 0.95D);
        // Empty by default; the supplier gives the value for newly added entries, and the
        // validator accepts any string.
        IMMUNE_IDS = b.comment("Additional immune Titan definition IDs or entity registry IDs. Use the entity-type tag for entire future families.")
                .<String>defineListAllowEmpty("additionalImmuneTitanIds", List.of(), () -> "huntik:albion", value -> value instanceof String);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Returns on the first check that matches, so a legendary definition is immune whatever the
     * tag or list say.
     */
    public static boolean immune(TitanEntity entity) {
        if (entity.definition().isLegendary()) return true;
        String definitionId = entity.definition().id();
        if (definitionId.equals("albion") || definitionId.equals("ignatius")) return true;
        if (entity.getType().is(IMMUNE)) return true;
        // Each entry may be a bare definition ID, matched against definition().id(), or a full
        // registry ID such as huntik:albion, matched against the entity type's key string.
        return IMMUNE_IDS.get().contains(definitionId) || IMMUNE_IDS.get().contains(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }
}
