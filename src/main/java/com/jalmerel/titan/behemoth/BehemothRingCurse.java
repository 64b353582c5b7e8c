package com.jalmerel.titan.behemoth;

import com.jalmerel.story.DiscoveryService;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;

/**
 * The Behemoth ring curse: Weakness and Mining Fatigue for a while on an unprotected player.
 * Gated on the Amulet of Will existing as a real protector.
 */
public final class BehemothRingCurse {
    /** Items in this tag protect their carrier from the curse. */
    public static final TagKey<Item> AMULET_OF_WILL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("huntik", "amulet_of_will"));
    /**
     * 12,000 ticks is ten minutes at 20 ticks per second.
     */
    public static final int CURSE_TICKS = 12_000;

    private BehemothRingCurse() {
    }

    /** True once at least one item carries the Amulet of Will tag. */
    public static boolean protectionImplemented() {
        // An absent tag and an empty tag both count as no protection existing.
        return BuiltInRegistries.ITEM.getTag(AMULET_OF_WILL).map(tag -> tag.size() > 0).orElse(false);
    }

    /**
     * Scans every container slot, armour and offhand included; one tagged item anywhere is enough.
     */
    public static boolean isProtected(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(AMULET_OF_WILL)) {
                return true;
            }
        }
        return false;
    }

    /** The curse applies only when protection exists and the player carries none. */
    public static boolean wouldCurse(ServerPlayer player) {
        // While no item carries the tag, nobody is cursed, so the curse cannot fall on players who
        // have no way to avoid it.
        return protectionImplemented() && !isProtected(player);
    }

    /** Lift the curse's effects. Returns whether anything was lifted. */
    public static boolean lift(ServerPlayer player) {
        // Checked before removal, since afterwards both effects would read as absent.
        boolean lifted = player.hasEffect(MobEffects.WEAKNESS) || player.hasEffect(MobEffects.DIG_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.DIG_SLOWDOWN);
        return lifted;
    }

    /**
     * Amplifier 0 is level I. Applies unconditionally; callers are expected to check wouldCurse
     * first.
     */
    public static void apply(ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CURSE_TICKS, 0));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, CURSE_TICKS, 0));
        DiscoveryService.discover(player, "huntik:curse/behemoth_ring/triggered");
        player.sendSystemMessage(Component.translatable("message.huntik.behemoth_ring.cursed")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
