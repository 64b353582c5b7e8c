/*
 * Client request that names a quick-access slot. On a server player, it calls
 * QuickAccessService.activate with that number.
 */
package com.jalmerel.network;

import com.jalmerel.quickaccess.QuickAccessService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuickAccessPayload(int slot) implements CustomPacketPayload {
    public static final Type<QuickAccessPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("huntik", "quick_access"));

    /**
     * The whole packet is one VAR_INT holding the slot number.
     */
    public static final StreamCodec<ByteBuf, QuickAccessPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, QuickAccessPayload::slot,
                    QuickAccessPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final QuickAccessPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The slot number is passed to activate unchanged; this handler checks only the player
            // type.
            if (context.player() instanceof ServerPlayer player) {
                QuickAccessService.activate(player, payload.slot());
            }
        });
    }
}
