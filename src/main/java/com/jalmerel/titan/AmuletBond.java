/*
 * Keeps an amulet's identity and its bound owner as entries in the item stack's custom-data
 * component. Readers copy that tag and leave the stack untouched. Writers go through
 * CustomData.update, which sets the changed tag back onto the stack. The amulet ID is made once
 * and then reused, and binding an owner overwrites any earlier owner.
 */
package com.jalmerel.titan;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class AmuletBond {
    /**
     * Keys inside the custom-data tag; both bind methods always write the owner UUID and name
     * together.
     */
    private static final String OWNER_UUID = "huntik_owner_uuid"; private static final String OWNER_NAME = "huntik_owner_name"; private static final String AMULET_ID = "huntik_amulet_id";
    private AmuletBond() {}
    /** Returns the amulet's stored identifier, creating and storing a new one if absent. */
    public static UUID getOrCreateAmuletId(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Returning the stored ID keeps it stable, so later calls and amuletId see the same value.
        if (tag.hasUUID(AMULET_ID)) return tag.getUUID(AMULET_ID);
        UUID id = UUID.randomUUID(); CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putUUID(AMULET_ID, id)); return id;
    }

    public static Optional<UUID> amuletId(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(AMULET_ID) ? Optional.of(tag.getUUID(AMULET_ID)) : Optional.empty();
    }

    public static Optional<Owner> owner(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Ownership is judged by the UUID key alone; the name is read only once the UUID is
        // present.
        if (!tag.hasUUID(OWNER_UUID)) return Optional.empty();
        return Optional.of(new Owner(tag.getUUID(OWNER_UUID), tag.getString(OWNER_NAME)));
    }

    public static void bind(ItemStack stack, ServerPlayer player) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> { tag.putUUID(OWNER_UUID, player.getUUID()); tag.putString(OWNER_NAME, player.getGameProfile().getName()); });
    }
    /** Assigns an owner to the amulet by UUID and name. */
    public static void bindTo(ItemStack stack, UUID uuid, String name) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> { tag.putUUID(OWNER_UUID, uuid); tag.putString(OWNER_NAME, name); });
    }
    public record Owner(UUID uuid, String name) {}
}
