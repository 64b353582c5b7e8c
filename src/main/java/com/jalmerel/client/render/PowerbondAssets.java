/*
 * Builds the resource locations for a Titan's powerbond model, animations and texture from its
 * definition. It answers whether those assets are present, and maps each bonding role to an aura
 * colour. File lookups go through a shared static cache, while the GeckoLib checks read the
 * library's baked-model and baked-animation maps directly. texture() and hasModel() combine these
 * helpers so that callers fall back to normal assets when bonded ones are absent.
 */
package com.jalmerel.client.render;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.bond.BondingRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;

/** Cached resource checks for powerbond assets. */
public final class PowerbondAssets {
    /**
     * Caches both found and missing results per location, so each resource is looked up in the
     * resource manager once until clear() empties the map.
     */
    private static final Map<ResourceLocation, Boolean> EXISTS = new HashMap<>();
    private PowerbondAssets() {}

    /**
     * Until this runs, every earlier answer stands, including "missing", even if the resource set
     * has since changed.
     */
    public static void clear() { EXISTS.clear(); }
    /**
     * computeIfAbsent stores the Optional-presence result on the first query, and later calls
     * return the stored Boolean without touching the resource manager.
     */
    public static boolean exists(ResourceLocation loc) {
        return EXISTS.computeIfAbsent(loc, l -> Minecraft.getInstance().getResourceManager().getResource(l).isPresent());
    }
    /**
     * True only once GeckoLib has baked a model under exactly this location, so it depends on the
     * path geo() produces.
     */
    public static boolean geckoModelLoaded(ResourceLocation geo) { return GeckoLibCache.getBakedModels().containsKey(geo); }
    public static boolean geckoAnimationsLoaded(ResourceLocation animation) { return GeckoLibCache.getBakedAnimations().containsKey(animation); }

    /**
     * The model path is derived from the definition id, for example id "x" gives
     * "geo/entity/titan/powerbond/x.geo.json" in the fixed namespace.
     */
    public static ResourceLocation geo(TitanDefinition d) {
        return ResourceLocation.fromNamespaceAndPath("huntik", "geo/entity/titan/powerbond/" + d.id() + ".geo.json");
    }
    public static ResourceLocation animations(TitanDefinition d) {
        return ResourceLocation.fromNamespaceAndPath("huntik", "animations/entity/titan/powerbond/" + d.id() + ".animation.json");
    }
    /**
     * Returns the fallback both for unbonded Titans and for bonded Titans whose powerbondTexture()
     * file is not present, so the caller never receives a missing texture.
     */
    public static ResourceLocation texture(TitanEntity e, ResourceLocation fallback) {
        if (!e.isPowerbonded()) return fallback;
        ResourceLocation bonded = e.definition().powerbondTexture();
        return exists(bonded) ? bonded : fallback;
    }
    public static boolean hasModel(TitanDefinition d) { return geckoModelLoaded(geo(d)); }

    /**
     * The switch expression has no default, so every role needs a case for it to compile. The
     * values are plain 0xRRGGBB with no alpha byte, and callers add their own.
     */
    public static int auraColor(TitanDefinition d) {
        return switch (BondingRegistry.profile(d).role()) {
            case WARRIOR -> 0xFF5A3C;
            case GUARDIAN -> 0x4FA8FF;
            case ASSASSIN -> 0xB25AFF;
            case SCOUT -> 0x4FFFD2;
            case TRANSPORT -> 0x9FE6FF;
            case SORCERER -> 0xFF5AD2;
            case CONTROLLER -> 0x7CFF5A;
            case SUPPORT -> 0xFFF4C8;
            case LEGENDARY -> 0xFFD86E;
        };
    }
}
