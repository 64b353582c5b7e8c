/*
 * Tells a client that an entity, named by its network id, started or stopped sword blocking. The
 * id is a VAR_INT and the flag a BOOL, written in that order by the composite codec. handle passes
 * the whole record to the client payload handler on the game thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an entity's sword-block state changed, handled by
 * {@code ClientPayloadHandler}.
 */
public record SwordBlockStatePayload(int entityId, boolean blocking) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SwordBlockStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "sword_block_state"));

    /**
     * Field order sets the byte order on the wire: entity id first, then the one-byte flag; the
     * decoder reads them back in the same order for the constructor.
     */
    public static final StreamCodec<ByteBuf, SwordBlockStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SwordBlockStatePayload::entityId,
            ByteBufCodecs.BOOL, SwordBlockStatePayload::blocking,
            SwordBlockStatePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SwordBlockStatePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ClientPayloadHandler.handleSwordBlockState(payload));
    }
}
