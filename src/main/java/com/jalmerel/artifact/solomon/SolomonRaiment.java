package com.jalmerel.artifact.solomon;

import com.jalmerel.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The raiment family and the gear-side checks: the Solomon set is four registered items, the
 * <b>Sheba Raiment</b> is whatever the four {@code sheba_raiment} item tags hold.
 */
public final class SolomonRaiment {
    private SolomonRaiment() {}

    /** Item tags naming the Sheba pieces, one per armor slot. */
    public static final TagKey<Item> SHEBA_HEAD = tag("sheba_raiment/head");
    public static final TagKey<Item> SHEBA_CHEST = tag("sheba_raiment/chest");
    public static final TagKey<Item> SHEBA_LEGS = tag("sheba_raiment/legs");
    public static final TagKey<Item> SHEBA_FEET = tag("sheba_raiment/feet");

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("huntik", path));
    }

    /** True when the entity wears all four Solomon slots — the complete-set gate. */
    public static boolean isWearingFullSolomonRaiment(LivingEntity wearer) {
        // The exact four registered items are required; items of the Sheba set or other raiment do
        // not count.
        return wearer.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.SOLOMON_CROWN.get())
                && wearer.getItemBySlot(EquipmentSlot.CHEST).is(ModItems.SOLOMON_RAIMENT.get())
                && wearer.getItemBySlot(EquipmentSlot.LEGS).is(ModItems.SOLOMON_ROBES.get())
                && wearer.getItemBySlot(EquipmentSlot.FEET).is(ModItems.SOLOMON_SANDALS.get());
    }

    /** True when all four Sheba slots hold the tagged items. */
    public static boolean isWearingFullShebaRaiment(LivingEntity wearer) {
        // Each slot must hold an item from that slot's own tag; a chest-tagged item on the head
        // does not match.
        return wearer.getItemBySlot(EquipmentSlot.HEAD).is(SHEBA_HEAD)
                && wearer.getItemBySlot(EquipmentSlot.CHEST).is(SHEBA_CHEST)
                && wearer.getItemBySlot(EquipmentSlot.LEGS).is(SHEBA_LEGS)
                && wearer.getItemBySlot(EquipmentSlot.FEET).is(SHEBA_FEET);
    }

    /** True when the stack is a raiment item of the Solomon set. */
    public static boolean isSolomonPiece(ItemStack stack) {
        // Checks the set value, so a raiment item of another set is not a Solomon piece.
        return stack.getItem() instanceof SolomonRaimentItem r && r.set() == SolomonRaimentItem.Set.SOLOMON;
    }

    /** True when the stack is in one of the four Sheba tags. */
    public static boolean isShebaPiece(ItemStack stack) {
        // Membership in any tag counts, whatever slot the piece would fit.
        return stack.is(SHEBA_HEAD) || stack.is(SHEBA_CHEST)
                || stack.is(SHEBA_LEGS) || stack.is(SHEBA_FEET);
    }

    /** True when any armor slot holds a ceremonial raiment piece; a single worn piece counts. */
    public static boolean wearsAnyCeremonialPiece(LivingEntity living) {
        // Hand slots are not checked.
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (living.getItemBySlot(s).getItem() instanceof SolomonRaimentItem) return true;
        return false;
    }

    /**
     * Dress the entity in the Sheba Raiment: the first item of each Sheba tag goes into its armor
     * slot, and a mob gets a zero drop chance for those slots. Returns false without changing anything
     * when any tag is empty.
     */
    public static boolean dressAsSheba(LivingEntity wearer) {
        ItemStack[] wanted = new ItemStack[] {
                firstOrEmptyTag(SHEBA_HEAD), firstOrEmptyTag(SHEBA_CHEST),
                firstOrEmptyTag(SHEBA_LEGS), firstOrEmptyTag(SHEBA_FEET) };
        // All tags are checked before any slot changes, so a missing tag never leaves a
        // half-dressed wearer.
        for (var s : wanted) if (s.isEmpty()) return false;
        EquipmentSlot[] armor = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < armor.length; i++) {
            wearer.setItemSlot(armor[i], wanted[i]);
        }
        if (wearer instanceof Mob m) {
            // A zero drop chance keeps a killed mob from dropping the pieces.
            for (EquipmentSlot s : armor) m.setDropChance(s, 0F);
        }
        return true;
    }

    private static ItemStack firstOrEmptyTag(TagKey<Item> tag) {
        // The first item depends on the tag's iteration order; the tag is looked up twice, once to
        // test and once to read.
        return BuiltInRegistries.ITEM.getTagOrEmpty(tag).iterator().hasNext()
                ? new ItemStack(BuiltInRegistries.ITEM.getTagOrEmpty(tag).iterator().next())
                : ItemStack.EMPTY;
    }

}
