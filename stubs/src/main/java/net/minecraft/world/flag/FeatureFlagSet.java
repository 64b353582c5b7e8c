// Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags (only the default set exists).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {}
}
