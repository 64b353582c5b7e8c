/*
 * Handles a client request to place an item stack into one of the sending player's seven
 * quick-access slots. It is honoured only for a server player in creative mode. The server checks
 * the slot index and the stack, caps the count, writes the item into SeekerData, and then calls
 * SeekerManager.sync for that player.
 */
package com.jalmerel.network;

import com.jalmerel.quickaccess.QuickAccessSlot;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuickAccessCreativePayload(int slot, ItemStack stack) implements CustomPacketPayload {
    public static final Type<QuickAccessCreativePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "quick_access_creative"));

    /**
     * OPTIONAL_STREAM_CODEC also carries empty stacks, and the registry-aware buffer type is
     * required for item stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuickAccessCreativePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, QuickAccessCreativePayload::slot,
                    ItemStack.OPTIONAL_STREAM_CODEC, QuickAccessCreativePayload::stack,
                    QuickAccessCreativePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final QuickAccessCreativePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // A request is silently ignored unless it comes from a server player who is in
            // creative mode.
            if (!(context.player() instanceof ServerPlayer player) || !player.isCreative()) return;
            int slot = payload.slot();
            // Valid slot indexes are 0 to 6; any other index ends the handler without a change.
            if (slot < 0 || slot >= 7) return;
            // The count is capped at one: a stack of 16 becomes a copy of count 1, and a count of
            // 0 stays 0. A null stack is treated as empty.
            ItemStack stack = payload.stack() == null
                    ? ItemStack.EMPTY
                    : payload.stack().copyWithCount(Math.min(1, payload.stack().getCount()));
            // The stack is checked after the count is capped, so QuickAccessSlot.accepts sees the
            // stack exactly as it will be stored.
            if (!QuickAccessSlot.accepts(slot, stack)) return;

            SeekerData data = player.getData(ModAttachments.SEEKER_DATA);
            // The active quick item is cleared only when the slot being written is the active one,
            // and this happens before the slot is overwritten.
            if (data.activeQuickSlot() == slot) data.clearActiveQuickItem();
            data.setQuickAccessItem(slot, stack);
            // The sync runs only after a successful write; every early return above sends nothing.
            SeekerManager.sync(player);
        });
    }
}
