/*
 * Rewrites a sign block entity's saved data so its front side carries the given text, color and
 * glow, marks it waxed, and loads the result back; the other saved fields keep the sign's current
 * values.
 */
package com.jalmerel.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/** Writes text onto the front of an already placed sign and waxes it. */
public final class WorldgenSigns {
    private WorldgenSigns() {
    }

    public static void write(final LevelAccessor level, final BlockPos position, final SignText text) {
        // Positions without a sign block entity are skipped without any change.
        if (!(level.getBlockEntity(position) instanceof final SignBlockEntity sign)) {
            return;
        }
        final RegistryAccess registries = level.registryAccess();
        // Starting from the sign's full save keeps every field not replaced below, such as the
        // back text.
        final CompoundTag tag = sign.saveWithoutMetadata(registries);
        final ListTag messages = new ListTag();
        // Each of the four lines is serialized to a JSON string from its non-filtered message.
        for (int i = 0; i < 4; i++) {
            messages.add(StringTag.valueOf(Component.Serializer.toJson(text.getMessage(i, false), registries)));
        }
        final CompoundTag front = new CompoundTag();
        front.put("messages", messages);
        front.putString("color", text.getColor().getName());
        front.putBoolean("has_glowing_text", text.hasGlowingText());
        tag.put("front_text", front);
        tag.putBoolean("is_waxed", true);
        // Loading the edited tag applies it to the sign, and setChanged marks the block entity so
        // the change is saved.
        sign.loadWithComponents(tag, registries);
        sign.setChanged();
    }
}
