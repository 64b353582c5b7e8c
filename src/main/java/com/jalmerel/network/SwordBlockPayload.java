/*
 * Reports to the server whether the sending player is holding a sword block. One boolean goes
 * through a composite codec, and handle applies it to that player on the server game thread.
 */
package com.jalmerel.network;

import com.jalmerel.combat.SwordBlocking;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: this player's sword-block state (see {@code SwordBlocking}). */
public record SwordBlockPayload(boolean blocking) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SwordBlockPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "sword_block"));

    /**
     * BOOL is written as a single byte.
     */
    public static final StreamCodec<ByteBuf, SwordBlockPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SwordBlockPayload::blocking, SwordBlockPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SwordBlockPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only acts when the context player is a ServerPlayer, so the state is set for the
            // player whose connection sent the packet.
            if (context.player() instanceof ServerPlayer sp) {
                SwordBlocking.setBlocking(sp, payload.blocking());
            }
        });
    }
}
