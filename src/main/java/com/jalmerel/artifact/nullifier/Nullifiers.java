package com.jalmerel.artifact.nullifier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Classification of Nullifiers.
 *
 * <p>Nullifiers are NOT required to implement {@link NullifierProfile}: without that interface the
 * entity is classified by entity type tags — {@code huntik:nullifiers} for "is a Nullifier" and
 * the tier tags for the control tier.
 *
 * <p>Tag fallback order: {@link #UNCONTROLLABLE}, {@link #SOVEREIGN}, {@link #GREATER},
 * {@link #LESSER}, otherwise STANDARD.
 */
public final class Nullifiers {
    private Nullifiers() {}

    /** Base tag: marks an entity type as a Nullifier. */
    public static final TagKey<EntityType<?>> NULLIFIERS = tag("nullifiers");

    // Tier tags, consulted when the entity does not implement NullifierProfile.
    public static final TagKey<EntityType<?>> LESSER = tag("nullifier_lesser");
    /**
     * STANDARD has no tag; it is what an untagged Nullifier falls back to.
     */
    public static final TagKey<EntityType<?>> GREATER = tag("nullifier_greater");
    public static final TagKey<EntityType<?>> SOVEREIGN = tag("nullifier_sovereign");
    public static final TagKey<EntityType<?>> UNCONTROLLABLE = tag("nullifier_uncontrollable");

    /** Items that count as a nullifier control artifact. */
    public static final TagKey<Item> CONTROL_ARTIFACTS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("huntik", "nullifier_control_artifacts"));

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("huntik", path));
    }

    /** True if this entity is any Nullifier — by interface or by base entity type tag. */
    public static boolean isNullifier(Entity entity) {
        // Either the base tag or implementing the profile is enough; the interface need not be
        // paired with the tag.
        return entity.getType().is(NULLIFIERS) || entity instanceof NullifierProfile;
    }

    /** Control tier — interface first, tag fallback, ordinary {@link NullifierTier#STANDARD}. */
    public static NullifierTier tier(Entity entity) {
        // An implemented profile is used even if the type also carries tier tags.
        if (entity instanceof NullifierProfile profile) {
            return profile.nullifierControlTier();
        }
        EntityType<?> t = entity.getType();
        // Checked strongest first, so a type in several tier tags takes the highest:
        // UNCONTROLLABLE beats SOVEREIGN beats GREATER beats LESSER.
        if (t.is(UNCONTROLLABLE)) return NullifierTier.UNCONTROLLABLE;
        if (t.is(SOVEREIGN)) return NullifierTier.SOVEREIGN;
        if (t.is(GREATER)) return NullifierTier.GREATER;
        if (t.is(LESSER)) return NullifierTier.LESSER;
        return NullifierTier.STANDARD;
    }

    /** Ticks this Nullifier stays controlled: its own override, else the GREATER or standard config duration. */
    public static int controlTicks(Entity entity, NullifierTier tier) {
        // Only a positive override is used; 0 or less falls through to the config.
        if (entity instanceof NullifierProfile profile && profile.nullifierControlTicks() > 0) {
            return profile.nullifierControlTicks();
        }
        // SOVEREIGN and UNCONTROLLABLE also get the standard duration here, by default 600 ticks
        // versus 300 for GREATER.
        return tier == NullifierTier.GREATER ? NecklaceConfig.greaterDurationTicks()
                : NecklaceConfig.durationTicks();
    }

    /** True if the stack is in the control artifact tag. */
    public static boolean isControlArtifact(ItemStack stack) {
        return stack.is(CONTROL_ARTIFACTS);
    }
}
