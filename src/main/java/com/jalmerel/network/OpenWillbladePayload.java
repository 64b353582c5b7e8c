/*
 * A request with no fields. On the receiving server, it makes WillbladeItem.openAmuletSlot act for
 * the player who sent it.
 */
package com.jalmerel.network;

import com.jalmerel.item.WillbladeItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenWillbladePayload() implements CustomPacketPayload {
    public static final OpenWillbladePayload INSTANCE = new OpenWillbladePayload();
    public static final Type<OpenWillbladePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "open_willblade"));
    /**
     * StreamCodec.unit writes no bytes and decodes to the shared INSTANCE, so every received
     * packet is that one object.
     */
    public static final StreamCodec<ByteBuf, OpenWillbladePayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final OpenWillbladePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The pattern match skips the call whenever the context player is not a ServerPlayer.
            if (context.player() instanceof ServerPlayer sp) WillbladeItem.openAmuletSlot(sp);
        });
    }
}
