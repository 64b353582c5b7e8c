/*
 * Carries a field-free request from client to server, meaning the sending player accepts Dante's
 * offer, and passes that player to DanteFoundationTrade.accept on the server thread.
 */
package com.jalmerel.network;

import com.jalmerel.npc.DanteFoundationTrade;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: the player accepts Dante's offer. */
public record DanteAcceptPayload() implements CustomPacketPayload {
    public static final DanteAcceptPayload INSTANCE = new DanteAcceptPayload();
    public static final Type<DanteAcceptPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "dante_accept"));
    /**
     * The unit codec writes no bytes and every decode yields INSTANCE, so the packet consists of
     * its type id alone.
     */
    public static final StreamCodec<ByteBuf, DanteAcceptPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final DanteAcceptPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender reaches the trade; any other context player is ignored.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                DanteFoundationTrade.accept(serverPlayer);
            }
        });
    }
}
